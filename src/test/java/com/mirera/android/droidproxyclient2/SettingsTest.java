package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreference;

import com.mirera.android.droidproxyclient2.stubs.ProvisioningServer;
import com.mirera.android.droidproxyclient2.stubs.StandIns;
import com.mirera.android.droidproxyclient2.stubs.VpnDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends AppTestSupport {

    /**
     * Set by testModeSwitch and used for onBackPressed and for the amt button.
     */
    private SettingsActivity settings;

    /**
     * Kept so that a test can drive the settings screen through pause, stop and restart.
     */
    private ActivityController<SettingsActivity> controller;

    /**
     * Builds a fresh SettingsActivity on each call and overwrites both fields. The preference
     * fragment sits in the R.id.settings container, and the switch is the preference keyed
     * "testMode".
     */
    private SwitchPreference testModeSwitch() {
        controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        settings = controller.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);
        return fragment.findPreference("testMode");
    }

    /**
     * Scans every recorded request for an exact host and path match. Order is not checked here;
     * the order of the off steps is checked with index lookups further down.
     */
    private static boolean sentTo(String host, String path) {
        for (ProvisioningServer.Request request : StandIns.provisioning.requests) {
            if (request.host.equals(host) && request.path.equals(path)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void testModeIsRefusedWhileOnWithoutTheToolsAppAndWithoutConnectivity() {
        SwitchPreference testMode = testModeSwitch();
        // the screen left and come back to still reacts to the switch
        controller.pause().stop().restart().start().resume();
        // Status 0 gets the turn-OFF toast, and the refused switch is left unchecked with
        // SettingsActivity.testMode false.
        DroidProxyActivity.service_status = 0;
        testMode.setChecked(true);
        assertEquals("Please turn OFF Acceleration service first. ", ShadowToast.getTextOfLatestToast());
        assertFalse(testMode.isChecked());
        assertFalse(SettingsActivity.testMode);

        // With status -1 and the tools app not installed, the install message follows.
        DroidProxyActivity.service_status = -1;
        testMode.setChecked(true);
        assertEquals("Please install Example Mobile Tools App from Play Store", ShadowToast.getTextOfLatestToast());
        assertFalse(testMode.isChecked());

        // The tools app is still missing here, yet the connectivity message is the one shown, so
        // no connectivity takes precedence over the missing app.
        DroidProxyService.vpn_no_connectivity = true;
        testMode.setChecked(true);
        assertEquals("Please check your internet connectivity, TestMode configuration can't be changed", ShadowToast.getTextOfLatestToast());
        assertFalse(testMode.isChecked());
    }

    @Test
    public void testModeRoutesOnlyTheToolsAppThroughTheTestServerAndSwitchingOffRestores() {
        installApp(SettingsActivity.packageName, "Tools");
        installApp("com.example.game", "Game");
        VPNOnOffActivity main = openMainScreen();
        // Test mode needs provisioning done and the main list built before it starts.
        system.runUntil(() -> VPNOnOffActivity.isProvisioned && VPNOnOffActivity.mRecyclerView.getAdapter() != null, 10000);
        // The game stands for the user's own selection, which test mode must put back when it
        // ends.
        InstalledAppsAdapter.AppInfo game = new InstalledAppsAdapter.AppInfo();
        game.setAppPackage("com.example.game");
        DroidProxyActivity.selected_app_list.add(game);
        // Clears the recorded requests and the iperf byte count, so the checks below see only what
        // switching test mode on and off causes.
        StandIns.provisioning.requests.clear();
        StandIns.provisioning.iperfBytes = 0;

        SwitchPreference testMode = testModeSwitch();
        testMode.setChecked(true);
        // Up to 30 s for the service to come up again through the test server.
        assertTrue(system.runUntil(() -> DroidProxyActivity.service_status == 0 && VPNOnOffActivity.isEstablished == 0, 30000));
        // The production address is released, the test host is provisioned and activated, and
        // iperf traffic reached the server.
        assertTrue(sentTo("www.provisioning.example", "/mirera/provision/mobile/off"));
        assertTrue(sentTo("www.provisioning-test.example", "/mirera/provision/mobile"));
        assertTrue(sentTo("www.provisioning-test.example", "/mirera/provision/active/on"));
        assertTrue(StandIns.provisioning.iperfBytes > 0);
        // Only the tools app is routed through the VPN while test mode is on; the game is left
        // out.
        assertEquals(List.of(SettingsActivity.packageName), VpnDevice.allowedApplications);
        settings.onBackPressed();
        assertEquals("Please turn OFF Test Mode to go back", ShadowToast.getTextOfLatestToast());

        testMode.setChecked(false);
        assertTrue(system.runUntil(() -> DroidProxyActivity.service_status == -1 && VPNOnOffActivity.isServiceStopped, 30000));
        // the test address is brought down before the provisioning steps
        List<String> paths = StandIns.provisioning.paths();
        // The on phase also sent mobile/off and mobile, so lastIndexOf picks the off-phase
        // entries. For example, with paths [mobile/off, mobile, active/on, active/off, mobile/off,
        // mobile], down is 3, the last mobile/off is 4 and the last mobile is 5, so the check
        // holds. A missing active/off gives -1 and fails 0 <= down.
        int down = paths.lastIndexOf("/mirera/provision/active/off");
        assertTrue(0 <= down && down < paths.lastIndexOf("/mirera/provision/mobile/off") && down < paths.lastIndexOf("/mirera/provision/mobile"));
        assertTrue(sentTo("www.provisioning-test.example", "/mirera/provision/active/off"));
        assertTrue(sentTo("www.provisioning.example", "/mirera/provision/mobile"));
        // The user's selection is restored after test mode ends.
        assertEquals("com.example.game", DroidProxyActivity.selected_app_list.get(0).getAppPackage());

        // test mode on, the service stopped meanwhile: switching it off restores the apps too
        testMode.setChecked(true);
        assertTrue(system.runUntil(() -> DroidProxyActivity.service_status == 0 && VPNOnOffActivity.isEstablished == 0, 30000));
        // The main screen's button stops the service while test mode is still on.
        main.findViewById(R.id.vpnOnOffButton).performClick();
        assertTrue(system.runUntil(() -> DroidProxyActivity.service_status == -1, 15000));
        testMode.setChecked(false);
        // Waits for the selection to be back to exactly the game.
        assertTrue(system.runUntil(() -> DroidProxyActivity.selected_app_list.size() == 1
                && DroidProxyActivity.selected_app_list.get(0).getAppPackage().equals("com.example.game"), 15000));

        // The amt button leads to the store page of the tools app.
        settings.findViewById(R.id.amt).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://play.google.com/store/apps/details?id=com.adara.networktools",
                shadowOf(main).getNextStartedActivity().getDataString());
    }
}
