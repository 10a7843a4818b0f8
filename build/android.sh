#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AndroidX and other AARs that
# maven-dependency-plugin copied to target/aars, puts their classes on the class path
# (target/classes), makes R and the resource apk with Debian's aapt, writes Robolectric's
# test_config.properties and compiles the native stand-in (stubs/native) with gcc.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/aar $T/classes/com/android/tools $T/generated-sources/r $T/native
res_args=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    # aapt v1 rejects <id name="x"/> in values files
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} + 2>/dev/null || true
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes -x 'META-INF/*' 2>/dev/null || true
  done
  if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" \
  -I $FRAMEWORK -J $T/generated-sources/r -F $T/resources.ap_ \
  ${extra:+--extra-packages "$extra"}
cat > $T/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.mirera.android.droidproxyclient2
PROPS
JAVA_HOME=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(which javac)")")")}
gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  -o $T/native/libdroidproxy.so stubs/native/droidproxy.c -lpthread
# The stand-in servers' certificate for the app's host names (the feed, the provisioning server
# and the aliveness monitor), and a trust store for the tests' JVM: the JDK's own CA certificates
# and that one.
mkdir -p $T/stubs
if [ ! -f $T/stubs/servers.jks ]; then
  keytool -genkeypair -keystore $T/stubs/servers.jks -storepass changeit -keypass changeit -alias servers \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=feed.example -noprompt \
    -ext SAN=dns:feed.example,dns:www.provisioning.example,dns:www.provisioning-test.example >/dev/null 2>&1
  keytool -exportcert -keystore $T/stubs/servers.jks -storepass changeit -alias servers -file $T/stubs/servers.crt >/dev/null 2>&1
  cp "$JAVA_HOME/lib/security/cacerts" $T/stubs/truststore.jks
  chmod u+w $T/stubs/truststore.jks
  keytool -importcert -keystore $T/stubs/truststore.jks -storepass changeit -alias servers -file $T/stubs/servers.crt -noprompt >/dev/null 2>&1
fi
