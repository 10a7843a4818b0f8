/*
 * Drives VPNOnOffActivity through Robolectric. The tests cover the app tray, the app, phone and
 * profile modes, profiles in the spinner, the speed controls, the boost switch and the network
 * callbacks. Before opening the screen, tests set up installed apps, the saved selection, shared
 * preferences, subscription flags on DroidProxyActivity and fields of StandIns.provisioning. They
 * read results from static fields, saved files, dialogs, toasts and started intents. Opening the
 * screen again within a test checks what the activity restores from stored state. Setting
 * DroidProxyActivity.service_status to 0 makes mode, delete and boost changes refuse with a toast.
 */
package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.mirera.android.droidproxyclient2.stubs.StandIns;
import com.mirera.android.droidproxyclient2.stubs.VpnDevice;
import com.shawnlin.numberpicker.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest extends AppTestSupport {

    private static final String APP = "com.example.maps";

    /**
     * Casts to the androidx AlertDialog, so a dialog of another class throws ClassCastException,
     * and the result is null when no dialog was shown.
     */
    private static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Reads and consumes the next intent this activity started; it throws NullPointerException
     * when nothing was started, so each call must follow exactly one expected start.
     */
    private static String startedScreen(VPNOnOffActivity main) {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    /**
     * With one saved app, phone mode stored in preferences and a server message flagged for
     * display, opening shows a one-row tray with Select Apps hidden, phone mode ON, app mode OFF
     * and a dialog with the message; the wait covers both the tray adapter and the dialog.
     */
    @Test
    public void openingShowsTheSavedTrayTheModesAndTheServerMessage() throws Exception {
        installApp(APP, "Maps");
        // Saved selections hold one entry per app in the form uid:name|.
        saveSelection(uid(APP) + ":Maps|");
        RuntimeEnvironment.getApplication().getSharedPreferences(VPNOnOffActivity.thisAppName, Context.MODE_PRIVATE)
                .edit().putString("appMode", "phoneMode").commit();
        StandIns.provisioning.message = "Maintenance tonight";
        StandIns.provisioning.display = "on";
        try {
            VPNOnOffActivity main = openMainScreen();
            assertTrue(system.runUntil(() -> VPNOnOffActivity.mRecyclerView.getAdapter() != null && ShadowDialog.getLatestDialog() != null, 10000));
            assertEquals(1, VPNOnOffActivity.mRecyclerView.getAdapter().getItemCount());
            assertEquals(View.VISIBLE, VPNOnOffActivity.mRecyclerView.getVisibility());
            assertEquals(View.GONE, VPNOnOffActivity.addApps.getVisibility());
            assertEquals("ON", text(main, R.id.phoneModeTextIndicator));
            assertEquals("OFF", text(main, R.id.appModeTextIndicator));
            assertEquals("Maintenance tonight", ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        } finally {
            // display goes back to off so that later tests do not get the message dialog.
            StandIns.provisioning.display = "off";
        }
    }

    /**
     * An empty saved selection shows the Select Apps button, which starts PickAppsActivity.
     * Setting isFromPickAppsActivity before reopening marks the return from picking, and the tray
     * then reloads from the new one-app selection.
     */
    @Test
    public void anEmptySelectionOffersToSelectAppsAndAReturnFromPickingReloadsTheTray() throws Exception {
        saveSelection("");
        VPNOnOffActivity main = openMainScreen();
        assertTrue(system.runUntil(() -> VPNOnOffActivity.mRecyclerView.getAdapter() != null, 10000));
        assertEquals("(+) Select Apps", VPNOnOffActivity.addApps.getText().toString());
        assertEquals(View.VISIBLE, VPNOnOffActivity.addApps.getVisibility());
        VPNOnOffActivity.addApps.performClick();
        assertEquals(PickAppsActivity.class.getName(), startedScreen(main));

        installApp(APP, "Maps");
        saveSelection(uid(APP) + ":Maps|");
        VPNOnOffActivity.isFromPickAppsActivity = true;
        openMainScreen();
        assertTrue(system.runUntil(() -> VPNOnOffActivity.mRecyclerView.getAdapter() != null
                && VPNOnOffActivity.mRecyclerView.getAdapter().getItemCount() == 1, 10000));
    }

    /**
     * App mode turns on and starts picking. Phone mode turns app mode off and sets selected_all.
     * Profile mode without a subscription shows the purchase dialog and stays off, also after
     * reopening, with the profile spinner disabled. With service_status 0 a mode change shows the
     * retry toast, and even a gold subscription leaves profile mode off.
     */
    @Test
    public void modesSwitchTheIndicatorsAndAreRefusedWhileOn() {
        VPNOnOffActivity main = openMainScreen();
        main.findViewById(R.id.appModeLayout).performClick();
        assertEquals("ON", text(main, R.id.appModeTextIndicator));
        assertEquals(PickAppsActivity.class.getName(), startedScreen(main));

        main.findViewById(R.id.phoneModeLayout).performClick();
        assertEquals("ON", text(main, R.id.phoneModeTextIndicator));
        assertEquals("OFF", text(main, R.id.appModeTextIndicator));
        assertTrue(DroidProxyActivity.selected_all);

        main.findViewById(R.id.profileModeLayout).performClick();
        assertEquals(main.getString(R.string.purchase_gold_platinum),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());
        assertEquals("OFF", text(main, R.id.profileModeTextIndicator));
        // opened again: the mode that the purchase check refused stays off
        main = openMainScreen();
        assertEquals("OFF", text(main, R.id.profileModeTextIndicator));
        assertEquals("ON", text(main, R.id.phoneModeTextIndicator));
        assertFalse(VPNOnOffActivity.spinnerProfiles.isEnabled());

        DroidProxyActivity.service_status = 0;
        main.findViewById(R.id.appModeLayout).performClick();
        main.findViewById(R.id.phoneModeLayout).performClick();
        assertEquals(main.getString(R.string.toast_retry), ShadowToast.getTextOfLatestToast());
        assertEquals("OFF", text(main, R.id.phoneModeTextIndicator));
        DroidProxyActivity.isGoldTierSubscribed = true;
        main.findViewById(R.id.profileModeLayout).performClick();
        assertEquals("OFF", text(main, R.id.profileModeTextIndicator));
    }

    /**
     * Choosing the create row starts picking; on the return with one saved app, a name dialog
     * saves the selection to Travel_file.dat and adds Travel at position 3. Choosing it reloads
     * its app. Deleting leaves three rows and sets isDeletionActive, and undo restores Travel and
     * clears the flag. With service_status 0, delete shows the retry toast.
     */
    @Test
    public void profilesAreCreatedChosenDeletedAndRestored() throws Exception {
        DroidProxyActivity.isGoldTierSubscribed = true;
        installApp(APP, "Maps");
        VPNOnOffActivity main = openMainScreen();
        main.findViewById(R.id.profileModeLayout).performClick();
        assertEquals("ON", text(main, R.id.profileModeTextIndicator));
        // Position 1 is the create row, given the fixed rows' order of select, create, undo,
        // followed by saved profile names.
        VPNOnOffActivity.spinnerProfiles.setSelection(1);
        // Idling the main looper lets the spinner's posted selection callback run before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(PickAppsActivity.class.getName(), startedScreen(main));

        saveSelection(uid(APP) + ":Maps|");
        VPNOnOffActivity.isFromPickAppsActivity = true;
        main = openMainScreen();
        AlertDialog name = latestDialog();
        // The name field is taken as the first EditText found in the dialog's view tree.
        editText(name.getWindow().getDecorView()).setText("Travel");
        name.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(uid(APP) + ":Maps|", fileText("Travel_file.dat"));
        assertEquals("Travel", profileName(3));

        // Emptying the saved selection means the one app counted next can only come from the
        // profile's file.
        saveSelection("");
        VPNOnOffActivity.spinnerProfiles.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(system.runUntil(() -> DroidProxyActivity.selected_app_list.size() == 1, 10000));

        // getDropDownView builds row 3 fresh in a throwaway parent, so its delete icon can be
        // clicked as if the dropdown were open.
        View row = VPNOnOffActivity.spinnerProfiles.getAdapter().getDropDownView(3, null, new FrameLayout(main));
        row.findViewById(R.id.delete_icon_spinnner).performClick();
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Three rows means only the fixed rows remain after the single profile is deleted.
        assertEquals(3, VPNOnOffActivity.spinnerProfiles.getCount());
        assertTrue(VPNOnOffActivity.isDeletionActive);

        // Position 2 is the undo row.
        VPNOnOffActivity.spinnerProfiles.setSelection(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Travel", profileName(3));
        assertFalse(VPNOnOffActivity.isDeletionActive);

        DroidProxyActivity.service_status = 0;
        row = VPNOnOffActivity.spinnerProfiles.getAdapter().getDropDownView(3, null, new FrameLayout(main));
        row.findViewById(R.id.delete_icon_spinnner).performClick();
        assertEquals(main.getString(R.string.toast_retry), ShadowToast.getTextOfLatestToast());
        // With service_status 0, choosing the create row leaves the spinner back at position 0.
        VPNOnOffActivity.spinnerProfiles.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, VPNOnOffActivity.spinnerProfiles.getSelectedItemPosition());
    }

    /**
     * With three installed apps and one saved, phone mode fills selected_app_list with all three,
     * and turning on passes exactly those three packages to VpnDevice.allowedApplications.
     */
    @Test
    public void phoneModeRoutesEveryListedAppAlsoAfterReopening() throws Exception {
        installApp(APP, "Maps");
        installApp("com.example.radio", "Radio");
        installApp("com.example.weather", "Weather");
        saveSelection(uid("com.example.radio") + ":Radio|");
        VPNOnOffActivity main = openMainScreen();
        assertTrue(system.runUntil(() -> VPNOnOffActivity.isProvisioned && DroidProxyActivity.selected_app_list.size() == 1, 10000));
        main.findViewById(R.id.phoneModeLayout).performClick();
        assertTrue(system.runUntil(() -> DroidProxyActivity.selected_app_list.size() == 3, 10000));
        assertTrue(turnOn(main));
        assertEquals(Set.of(APP, "com.example.radio", "com.example.weather"), new HashSet<>(VpnDevice.allowedApplications));

        // the next start of the app: the restored phone mode loads every app again
        DroidProxyActivity.selected_app_list.clear();
        // selected_all is cleared too, so the three rows after reopening cannot come from the flag
        // set by the earlier click.
        DroidProxyActivity.selected_all = false;
        main = openMainScreen();
        assertEquals("ON", text(main, R.id.phoneModeTextIndicator));
        assertTrue(system.runUntil(() -> DroidProxyActivity.selected_app_list.size() == 3, 10000));
    }

    /**
     * Work starts with Radio. Editing it from the dropdown opens the picker through the intent the
     * main screen started. Tapping row 1 and saving rewrites Work_file.dat to Weather, and
     * choosing Work afterwards loads Weather, not the earlier Radio.
     */
    @Test
    public void anEditedProfileChosenAgainGivesTheEditedApp() throws Exception {
        DroidProxyActivity.isGoldTierSubscribed = true;
        installApp("com.example.radio", "Radio");
        installApp("com.example.weather", "Weather");
        // The stored list puts Work at position 3, after the three fixed rows.
        RuntimeEnvironment.getApplication().getSharedPreferences(VPNOnOffActivity.thisAppName, Context.MODE_PRIVATE).edit()
                .putString("profileList", "[\"Select/Create a Profile\",\"+ Create Profile\",\"Undo Deletion\",\"Work\"]").commit();
        saveFile("Work_file.dat", uid("com.example.radio") + ":Radio|");
        VPNOnOffActivity main = openMainScreen();
        // the tray's loading renews the shared app list: it is over before the picking starts
        assertTrue(system.runUntil(() -> VPNOnOffActivity.mRecyclerView.getAdapter() != null, 10000));
        main.findViewById(R.id.profileModeLayout).performClick();
        View row = VPNOnOffActivity.spinnerProfiles.getAdapter().getDropDownView(3, null, new FrameLayout(main));
        row.findViewById(R.id.edit_spinnner).performClick();
        PickAppsActivity pick = open(PickAppsActivity.class, shadowOf(main).getNextStartedActivity());
        // Row 1 is Weather, because the picker lists apps by name with Radio first.
        tap(pick.findViewById(R.id.recycleView), 1, R.id.packageImage);
        pick.findViewById(R.id.save).performClick();
        // The main screen is opened from the intent the save started, and the file is read after
        // that.
        open(VPNOnOffActivity.class, shadowOf(pick).getNextStartedActivity());
        assertEquals(uid("com.example.weather") + ":Weather|", fileText("Work_file.dat"));

        saveSelection("");
        VPNOnOffActivity.spinnerProfiles.setSelection(3);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(system.runUntil(() -> DroidProxyActivity.selected_app_list.size() == 1
                && DroidProxyActivity.selected_app_list.get(0).getAppName().equals("Weather"), 10000));
    }

    /**
     * Gaming is a prebuilt profile and only platinum is set, so clicking its edit icon must start
     * nothing. Drawing row 4 after row 3 checks that the click uses its own row's profile and not
     * the state left by the last row drawn.
     */
    @Test
    public void editingAPrebuiltProfileAsksForGoldWhateverRowWasDrawnLast() {
        DroidProxyActivity.isPlatinumTierSubscribed = true;
        VPNOnOffActivity.prebuiltProfileNameList.add("Gaming");
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences(VPNOnOffActivity.thisAppName, Context.MODE_PRIVATE).edit()
                    .putString("profileList", "[\"Select/Create a Profile\",\"+ Create Profile\",\"Undo Deletion\",\"Gaming\",\"Work\"]").commit();
            VPNOnOffActivity main = openMainScreen();
            main.findViewById(R.id.profileModeLayout).performClick();
            View gaming = VPNOnOffActivity.spinnerProfiles.getAdapter().getDropDownView(3, null, new FrameLayout(main));
            VPNOnOffActivity.spinnerProfiles.getAdapter().getDropDownView(4, null, new FrameLayout(main));
            // Clears intents started while opening, so the null check below sees only what the
            // edit click starts.
            shadowOf(main).clearNextStartedActivities();
            gaming.findViewById(R.id.edit_spinnner).performClick();
            assertNull(shadowOf(main).getNextStartedActivity());
        } finally {
            // prebuiltProfileNameList is static, so Gaming is removed for the tests that follow.
            VPNOnOffActivity.prebuiltProfileNameList.clear();
        }
    }

    /**
     * Both tray adapters bind one holder to Maps, the designatedApp, which must give a background,
     * then rebind it to Radio, which must drop it; without that, a reused row would keep the
     * border.
     */
    @Test
    public void aTrayRowReusedForAnotherAppLosesTheDesignatedAppsBorder() {
        VPNOnOffActivity main = openMainScreen();
        ArrayList<InstalledAppsAdapter.AppInfo> apps = new ArrayList<>();
        for (String name : new String[] {"Maps", "Radio"}) {
            InstalledAppsAdapter.AppInfo app = new InstalledAppsAdapter.AppInfo();
            app.setAppName(name);
            app.setAppPackage("com.example." + name.toLowerCase());
            apps.add(app);
        }
        VPNOnOffActivity.designatedApp = "com.example.maps";
        try {
            for (RecyclerView.Adapter<RecyclerView.ViewHolder> tray : List.of(
                    new SelectionAppTrayAdapter(VPNOnOffActivity.mRecyclerView, main, apps),
                    new FavAppTrayAdapter(VPNOnOffActivity.mRecyclerView, main, apps))) {
                // One holder is created and then bound twice, in the way RecyclerView reuses a row
                // for another position.
                RecyclerView.ViewHolder row = tray.onCreateViewHolder(VPNOnOffActivity.mRecyclerView, tray.getItemViewType(0));
                tray.onBindViewHolder(row, 0);
                assertNotNull(row.itemView.getBackground());
                tray.onBindViewHolder(row, 1);
                assertNull(row.itemView.getBackground());
            }
        } finally {
            // designatedApp is static and is reset for later tests.
            VPNOnOffActivity.designatedApp = null;
        }
    }

    /**
     * Depth-first search that returns the first EditText or null; the loop condition also ends at
     * once for a view that is not a ViewGroup.
     */
    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((android.view.ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * The spinner adapter's item is cast to ProfileItem, so an item of another class throws
     * ClassCastException.
     */
    private static String profileName(int position) {
        return ((ProfileItem) VPNOnOffActivity.spinnerProfiles.getAdapter().getItem(position)).getProfileName();
    }

    /**
     * The boost seek bar and the number picker follow each other both ways and set the percent
     * text. The ultra seek bar is capped by tier, so asking for 20 gives 6 without a subscription
     * and 14 with gold. Reopening shows 25, 25 and 14, so all three values are stored.
     */
    @Test
    public void speedControlsStayInStepAreSavedAndCappedByTheSubscription() {
        VPNOnOffActivity main = openMainScreen();
        SeekBar boost = main.findViewById(R.id.speedBoostSeekBar);
        NumberPicker picker = main.findViewById(R.id.number_picker);
        boost.setProgress(40);
        assertEquals(40, picker.getValue());
        assertEquals("40%", text(main, R.id.speedBoostSelectedMemoryText));
        // The picker's listener is fetched by reflection and called with old 40 and new 25, as a
        // user scroll would, to drive the picker-to-seek-bar path.
        picker.setValue(25);
        ((NumberPicker.OnValueChangeListener) getListener(picker)).onValueChange(picker, 40, 25);
        assertEquals(25, boost.getProgress());

        SeekBar ultra = main.findViewById(R.id.seek_bar_ultra_mode);
        ultra.setProgress(20);
        assertEquals(6, ultra.getProgress());
        DroidProxyActivity.isGoldTierSubscribed = true;
        ultra.setProgress(20);
        assertEquals(14, ultra.getProgress());

        VPNOnOffActivity again = openMainScreen();
        assertEquals(25, ((SeekBar) again.findViewById(R.id.speedBoostSeekBar)).getProgress());
        assertEquals(25, ((NumberPicker) again.findViewById(R.id.number_picker)).getValue());
        assertEquals(14, ((SeekBar) again.findViewById(R.id.seek_bar_ultra_mode)).getProgress());
    }

    /**
     * Reads the picker's private mOnValueChangeListener field by reflection; the field name must
     * match the library's.
     */
    private static Object getListener(NumberPicker picker) {
        return org.robolectric.util.ReflectionHelpers.getField(picker, "mOnValueChangeListener");
    }

    /**
     * Without a subscription the switch flips back off and the purchase dialog shows. With gold it
     * sets isSpeedBoostOn and shows ON. With service_status 0, turning it off is refused: the
     * switch stays checked and the inactive toast shows.
     */
    @Test
    public void theBoostSwitchAsksForASubscriptionAndIsRefusedWhileOn() {
        VPNOnOffActivity main = openMainScreen();
        SwitchCompat boost = main.findViewById(R.id.speedBoostOnOffSwitch);
        boost.setChecked(true);
        assertFalse(boost.isChecked());
        assertEquals(main.getString(R.string.purchase_gold_platinum),
                ((TextView) latestDialog().findViewById(android.R.id.message)).getText().toString());

        DroidProxyActivity.isGoldTierSubscribed = true;
        boost.setChecked(true);
        assertTrue(VPNOnOffActivity.isSpeedBoostOn);
        assertEquals("ON", text(main, R.id.speed_boost_status));
        DroidProxyActivity.service_status = 0;
        boost.setChecked(false);
        assertTrue(boost.isChecked());
        assertEquals(main.getString(R.string.speed_boost_inactive), ShadowToast.getTextOfLatestToast());
        // isSpeedBoostOn is static and is reset by hand for later tests.
        VPNOnOffActivity.isSpeedBoostOn = false;
    }

    @Test
    public void regainingTheNetworkReprovisionsAndSaysSo() {
        openMainScreen();
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Takes the first network callback the activity registered with the connectivity manager.
        ConnectivityManager.NetworkCallback callback = shadowOf(cm).getNetworkCallbacks().iterator().next();
        // Losing the network sets both no-connectivity flags on DroidProxyService.
        callback.onLost(cm.getActiveNetwork());
        assertTrue(DroidProxyService.vpn_no_connectivity);
        assertTrue(DroidProxyService.no_wifi_connectivity);
        // Clearing the recorded requests first means the path check sees only calls made after the
        // network returns.
        StandIns.provisioning.requests.clear();
        callback.onAvailable(cm.getActiveNetwork());
        // Regaining the network must show the connected toast, call the mobile provisioning path
        // and clear vpn_no_connectivity.
        assertTrue(system.runUntil(() -> ShadowToast.showedToast("Connected to the Network"), 10000));
        assertTrue(StandIns.provisioning.paths().contains("/mirera/provision/mobile"));
        assertFalse(DroidProxyService.vpn_no_connectivity);
    }
}
