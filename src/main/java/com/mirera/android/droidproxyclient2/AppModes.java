/*
 * Switches between three mutually exclusive modes (app, phone and profile) for the VPN screen.
 * Each switch sets static flags on VPNOnOffActivity, saves the choice under the "appMode"
 * preference key, and swaps the on/off icon and text of the three mode indicators. Every view and
 * preference it touches is a static field of VPNOnOffActivity, so these methods depend on that
 * activity having set them up first. Phone and profile modes do nothing but show a toast while
 * DroidProxyActivity.service_status is 0. Profile mode also requires a gold or platinum
 * subscription.
 */
package com.mirera.android.droidproxyclient2;

import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.appModeImageIndicator;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.appModeTextIndicator;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.getInstance;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.phoneModeImageIndicator;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.phoneModeTextIndicator;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.prefModeSelection;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.profileModeImageIndicator;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.profileModeTextIndicator;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.setSpinnerSelection;
import static com.mirera.android.droidproxyclient2.VPNOnOffActivity.spinnerProfiles;

import android.content.Context;
import android.widget.Toast;

import java.io.FileOutputStream;
import java.io.IOException;

public class AppModes {

    /**
     * The context is used for toasts, string resources and the private apps file.
     */
    private Context mContext;

    public AppModes(Context context){

        mContext = context;

    }

    /**
     * Unlike the other two modes, app mode has no service_status check. It always saves the
     * choice, updates the indicators and resets the profile spinner.
     */
    public void appModeClicked(){

        // The saved values are "appMode", "phoneMode" and "profileMode", all stored under the same
        // key.
        prefModeSelection.edit().putString("appMode", "appMode").apply();

        VPNOnOffActivity.isAppModeClicked = true;
        VPNOnOffActivity.isPhoneModeClicked = false;
        VPNOnOffActivity.isProfileModeClicked = false;

        appModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24);
        appModeTextIndicator.setText(R.string.status_on);

        profileModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24_off);
        profileModeTextIndicator.setText(R.string.status_off);

        phoneModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24_off);
        phoneModeTextIndicator.setText(R.string.status_off);

        spinnerProfiles.setSelection(0);

        // Both branches clear selected_all and call onInterstitialshowed, so the result is the
        // same whatever the subscription flags hold.
        if(DroidProxyActivity.isGoldTierSubscribed && DroidProxyActivity.isPlatinumTierSubscribed) {
            DroidProxyActivity.selected_all = false;
            getInstance().onInterstitialshowed();
        }
        else{
            DroidProxyActivity.selected_all = false;
            getInstance().onInterstitialshowed();
        }
    }


    public void phoneModeClicked(){

        // The spinner reset happens before the status check, so it takes place even when the
        // switch is refused.
        spinnerProfiles.setSelection(0);

        // While the service status is 0, only a retry toast is shown. No flags, preferences, file
        // or indicators change.
        if(DroidProxyActivity.service_status == 0) {
        Toast.makeText(mContext, R.string.toast_retry, Toast.LENGTH_SHORT).show();
        }
        else {
        VPNOnOffActivity.isAppModeClicked = false;
        VPNOnOffActivity.isPhoneModeClicked = true;
        VPNOnOffActivity.isProfileModeClicked = false;
        DroidProxyActivity.selected_all = true;
        prefModeSelection.edit().putString("appMode", "phoneMode").apply();
        // every app, in the form that PickAppsActivity saves for an all-apps choice
        try (FileOutputStream fos = mContext.openFileOutput("apps_list_file.dat", Context.MODE_PRIVATE)) {
            fos.write("SELECTED_ALL".getBytes());
        } catch (IOException e) {
            e.printStackTrace();
        }
        // The launcher task starts only after the try-with-resources block has written and closed
        // the file.
        new LauncherAsyncTask(mContext).execute();


        appModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24_off);
        appModeTextIndicator.setText(R.string.status_off);

        profileModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24_off);
        profileModeTextIndicator.setText(R.string.status_off);

        phoneModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24);
        phoneModeTextIndicator.setText(R.string.status_on);

        }
    }

    public void profileModeClicked(){

        // An unsubscribed user gets the purchase dialog and an early return before the status
        // check, so the dialog appears even while the service is off.
        if(!DroidProxyActivity.isGoldTierSubscribed && !DroidProxyActivity.isPlatinumTierSubscribed) {
            getInstance().subscriptionDialog(mContext.getResources().getString(R.string.purchase_gold_platinum),mContext,"gold_susbcription");
            return;

        }
        if(DroidProxyActivity.service_status == 0) {
        Toast.makeText(mContext, R.string.toast_retry, Toast.LENGTH_SHORT).show();
        }
        else {
        VPNOnOffActivity.isAppModeClicked = false;
        VPNOnOffActivity.isPhoneModeClicked = false;
        VPNOnOffActivity.isProfileModeClicked = true;
        prefModeSelection.edit().putString("appMode", "profileMode").apply();
        // The spinner is enabled and its selection restored through setSpinnerSelection before the
        // indicators change.
        spinnerProfiles.setEnabled(true);
        setSpinnerSelection();
        appModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24_off);
        appModeTextIndicator.setText(R.string.status_off);

        profileModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24);
        profileModeTextIndicator.setText(R.string.status_on);

        phoneModeImageIndicator.setImageResource(R.drawable.ic_baseline_power_settings_new_24_off);
        phoneModeTextIndicator.setText(R.string.status_off);

        }
    }
}
