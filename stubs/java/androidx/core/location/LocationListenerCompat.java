package androidx.core.location;

import android.location.LocationListener;

/**
 * Stand-in for androidx.core.location.LocationListenerCompat of androidx.core 1.7, which the car
 * app library's AppManager names: the core versions that have it do not link with Debian's aapt
 * (shared/android-build.md), so the build keeps core 1.6. On the SDK that the app runs on,
 * LocationListener already holds the default methods that this interface adds.
 */
public interface LocationListenerCompat extends LocationListener {
}
