/*
 * Asks Play Core's AppUpdateManager for this package's update state and, when an update is
 * reported available, shows a dialog whose two buttons both open the app's store page. The second
 * button also sets DroidProxyActivity.isTroubleUpdatingClicked before leaving. Any other
 * availability, and a failed query, are only logged.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Asks the store whether a newer version exists and, if so, offers its store page.
 */
public class AppUpdateChecker {

    private static final String TAG = "AppUpdateChecker";
    private final Activity activity;

    public AppUpdateChecker(Activity activity) {
        this.activity = activity;
    }

    public void checkForUpdate() {
        AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(activity);
        appUpdateManager.getAppUpdateInfo()
                .addOnSuccessListener(info -> {
                    // Values other than UPDATE_AVAILABLE, such as no update or an update already
                    // in progress, fall through to the log.
                    if (info.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE) {
                        offerUpdate();
                    } else {
                        Log.w(TAG, "no update available");
                    }
                })
                .addOnFailureListener(e -> Log.w(TAG, "update check failed: " + e));
    }

    private void offerUpdate() {
        // The answer arrives asynchronously, possibly after the activity has begun finishing; a
        // dialog on a finishing activity may fail to attach to its window, so the offer is
        // dropped.
        if (activity.isFinishing()) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.update_available)
                .setPositiveButton(R.string.update, (dialog, which) -> openStorePage())
                .setNegativeButton(R.string.trouble_updating, (dialog, which) -> {
                    DroidProxyActivity.isTroubleUpdatingClicked = true;
                    openStorePage();
                })
                .show();
    }

    private void openStorePage() {
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + activity.getPackageName())));
    }
}
