/*
 * Base class for the app tests: before each test it starts StandIns, clears the server's recorded
 * requests and statuses and puts the static flags the app shares between its activities and
 * service back to starting values, so tests do not leak into each other through that state. After
 * each test it closes the aliveness client and stops the service, lwIP and the AsyncTask queue.
 * The helpers install apps into the package manager, write the app's private files and drive
 * screens, with turnOn leaving the proxy connected.
 */
package com.mirera.android.droidproxyclient2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.mirera.android.droidproxyclient2.stubs.AndroidSystem;
import com.mirera.android.droidproxyclient2.stubs.StandIns;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;

/** Starts the stand-ins, resets the app's shared state and stops what a test left running. */
public abstract class AppTestSupport {
    public AndroidSystem system;

    @Before
    public void startStandIns() throws Exception {
        StandIns.start();
        StandIns.provisioning.requests.clear();
        StandIns.provisioning.provisioningStatus = 200;
        StandIns.provisioning.activationStatus = 200;
        StandIns.aliveness.received.clear();
        system = new AndroidSystem();
        // A null prepare result means the VPN permission counts as already granted, so no consent
        // screen is started.
        ShadowVpnService.setPrepareResult(null);
        DroidProxyActivity.service_status = -1;
        DroidProxyActivity.selected_app_list.clear();
        DroidProxyActivity.selected_uid_list.clear();
        DroidProxyActivity.selected_all = false;
        DroidProxyActivity.isGoldTierSubscribed = false;
        DroidProxyActivity.isPlatinumTierSubscribed = false;
        VPNOnOffActivity.isProvisioned = false;
        VPNOnOffActivity.isVpnIpActivated = false;
        // 1 is the not-established value; tests wait for 0 after turning on.
        VPNOnOffActivity.isEstablished = 1;
        VPNOnOffActivity.proxyState = null;
        VPNOnOffActivity.remapRetryCounter = 0;
        VPNOnOffActivity.isFromErrorState = false;
        VPNOnOffActivity.isMsgFromHandler = false;
        DroidProxyService.shutdown_requested = false;
        JNIHandler.vpnService = null;
        DroidProxyService.vpn_no_connectivity = false;
        SettingsActivity.testMode = false;
    }

    @After
    public void stopAll() {
        if (AlivenessMonitorClient.webSocketClient != null) {
            AlivenessMonitorClient.webSocketClient.close();
            AlivenessMonitorClient.webSocketClient = null;
        }
        DroidProxyService.almt = null;
        // a remap or a recovery may still be starting the service again: stop until it stays off
        for (int round = 0; round < 5 && system.isRunning(DroidProxyService.class); round++) {
            // Each round asks the service to shut down and the native proxy to stop, waits up to 8
            // s for the stopped status, stops the service and waits 2 s more; at most 5 rounds
            // run.
            DroidProxyService.shutdown_requested = true;
            DroidProxyJNILib.stopProxy();
            system.runUntil(() -> DroidProxyActivity.service_status == -1, 8000);
            RuntimeEnvironment.getApplication().stopService(new Intent(RuntimeEnvironment.getApplication(), DroidProxyService.class));
            system.runUntil(() -> false, 2000);
        }
        DroidProxyJNILib.stopLWIp();
        // the tasks still queued end here, not in the next test
        CountDownLatch queued = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs tasks one at a time in order, so when this task counts down every
        // task queued before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(queued::countDown);
        system.runUntil(() -> queued.getCount() == 0, 20000);
        // Ten seconds of looper time run the main-thread work those tasks posted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** Installs a launchable app that may use the network. */
    protected static void installApp(String packageName, CharSequence label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label.toString();
        info.applicationInfo.nonLocalizedLabel = label;
        // The uid falls in 10000..19999; abs is applied to the remainder, which lies in
        // -9999..9999, so it cannot overflow.
        info.applicationInfo.uid = 10000 + Math.abs(packageName.hashCode() % 10000);
        info.requestedPermissions = new String[] {"android.permission.INTERNET"};
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
        // A launcher activity is registered so code querying launchable apps finds the package.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(packageName);
        android.content.pm.ResolveInfo resolve = new android.content.pm.ResolveInfo();
        resolve.activityInfo = new android.content.pm.ActivityInfo();
        resolve.activityInfo.packageName = packageName;
        resolve.activityInfo.name = packageName + ".Main";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(launch, resolve);
    }

    public VPNOnOffActivity openMainScreen() {
        return Robolectric.buildActivity(VPNOnOffActivity.class).setup().get();
    }

    protected static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lays out a list and taps the given view of one of its rows. */
    protected static void tap(RecyclerView list, int position, int view) {
        shadowOf(Looper.getMainLooper()).idle();
        // View holders exist only for laid-out rows, so the list is laid out at 1080 by 1920
        // first; a position outside that area gives null here.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(view).performClick();
    }

    /** Saves the app selection as PickAppsActivity writes it. */
    protected static void saveSelection(String content) throws Exception {
        saveFile("apps_list_file.dat", content);
    }

    /** Writes one of the app's private files. */
    protected static void saveFile(String name, String content) throws Exception {
        // Mode 0 is MODE_PRIVATE, which replaces any earlier content.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }

    protected static int uid(String packageName) throws Exception {
        return RuntimeEnvironment.getApplication().getPackageManager().getPackageUid(packageName, 0);
    }

    /** The text of one of the app's private files. */
    protected static String fileText(String name) throws Exception {
        return new String(Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), name).toPath()), StandardCharsets.UTF_8);
    }

    /** Clicks the main screen's ON control and lets the app connect until the proxy is up. */
    protected boolean turnOn(VPNOnOffActivity main) {
        main.findViewById(R.id.vpnOnOffButton).performClick();
        // The click only records the intent for the connect screen, which is built here by hand;
        // the result tells whether within 20 s the service reports 0 and the proxy is established.
        Intent connect = shadowOf(main).getNextStartedActivity();
        open(DroidProxyActivity.class, connect);
        return system.runUntil(() -> DroidProxyActivity.service_status == 0 && VPNOnOffActivity.isEstablished == 0, 20000);
    }
}
