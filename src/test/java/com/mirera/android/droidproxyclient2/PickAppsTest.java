/*
 * Checks PickAppsActivity and FavoriteAppsActivity over three labelled packages and one bare
 * package. The picker keeps its rows in the static InstalledAppsAdapter.myApps and its adapter in
 * PickAppsActivity.adapter. The main screen keeps DroidProxyActivity.selected_app_list. Because
 * these are static, each activity built later in a test sees selections left by the one before.
 * Saving writes the uid:name| form to a file, which the main screen then reads.
 */
package com.mirera.android.droidproxyclient2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.text.SpannableString;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickAppsTest extends AppTestSupport {

    /**
     * Installs a label given as a SpannableString, a plain label, one under
     * SettingsActivity.packageName and a bare PackageInfo with no application entry; of these only
     * Maps and Video are expected in the list.
     */
    private static void installApps() {
        // a label with a style, as some apps give it
        installApp("com.example.video", new SpannableString("Video"));
        installApp("com.example.maps", "Maps");
        installApp(SettingsActivity.packageName, "Tools");
        PackageInfo offline = new PackageInfo();
        offline.packageName = "com.example.offline";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(offline);
    }

    /**
     * Collects the display names in list order, so comparisons also check the sorting.
     */
    private static List<String> names(List<InstalledAppsAdapter.AppInfo> apps) {
        List<String> names = new ArrayList<>();
        for (InstalledAppsAdapter.AppInfo app : apps) {
            names.add(app.getAppName());
        }
        return names;
    }

    /**
     * Only Maps and Video are listed, sorted by name. With Video picked, tapping Maps shows the
     * one-app toast and leaves Maps unselected; after Clear, the tap selects it. Save writes Maps
     * to apps_list_file.dat and starts the main screen, whose tray then shows one row.
     */
    @Test
    public void listsLaunchableNetworkAppsByNameAndSavesThePick() throws Exception {
        installApps();
        PickAppsActivity pick = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        assertEquals(List.of("Maps", "Video"), names(InstalledAppsAdapter.myApps));

        PickAppsActivity.adapter.getFilter().filter("vid");
        // Filter results are posted back to the main looper, so it is idled before the count is
        // read; the query vid leaves one row.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, PickAppsActivity.adapter.getItemCount());
        PickAppsActivity.adapter.getFilter().filter("");
        shadowOf(Looper.getMainLooper()).idle();

        RecyclerView list = pick.findViewById(R.id.recycleView);
        // Row 1 is Video and row 0 is Maps in the sorted list.
        tap(list, 1, R.id.packageImage);
        tap(list, 0, R.id.packageImage);
        assertEquals("Only one application can be selected", ShadowToast.getTextOfLatestToast());
        assertFalse(InstalledAppsAdapter.myApps.get(0).isSelected);
        pick.findViewById(R.id.clearAll_Button).performClick();
        tap(list, 0, R.id.packageImage);
        assertTrue(InstalledAppsAdapter.myApps.get(0).isSelected);

        pick.findViewById(R.id.save).performClick();
        assertEquals(uid("com.example.maps") + ":Maps|", fileText("apps_list_file.dat"));
        assertEquals(VPNOnOffActivity.class.getName(), shadowOf(pick).getNextStartedActivity().getComponent().getClassName());

        VPNOnOffActivity main = openMainScreen();
        assertTrue(system.runUntil(() -> VPNOnOffActivity.mRecyclerView.getAdapter() != null
                && VPNOnOffActivity.mRecyclerView.getAdapter().getItemCount() == 1, 10000));
        assertEquals("Maps", DroidProxyActivity.selected_app_list.get(0).getAppName());

        // an opening that finds one app selected: Clear, then another app can be picked
        PickAppsActivity again = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        assertTrue(InstalledAppsAdapter.myApps.get(0).isSelected);
        again.findViewById(R.id.clearAll_Button).performClick();
        assertFalse(InstalledAppsAdapter.myApps.get(0).isSelected);
        tap(again.findViewById(R.id.recycleView), 1, R.id.packageImage);
        assertTrue(InstalledAppsAdapter.myApps.get(1).isSelected);

        // a later opening with nothing selected takes its first pick
        Robolectric.buildActivity(PickAppsActivity.class).setup();
        // Both selection lists are emptied, so the next build finds nothing selected and its first
        // tap is accepted.
        DroidProxyActivity.selected_app_list.clear();
        DroidProxyActivity.selected_uid_list.clear();
        PickAppsActivity empty = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        tap(empty.findViewById(R.id.recycleView), 1, R.id.packageImage);
        assertTrue(InstalledAppsAdapter.myApps.get(1).isSelected);
    }

    /**
     * Two selections are set directly on myApps, which skips the tap handler's one-pick rule. Save
     * must then refuse with a toast and start nothing. Back must show the must-save toast and
     * leave the activity open.
     */
    @Test
    public void twoPicksAndBackAreRefused() throws Exception {
        installApps();
        PickAppsActivity pick = Robolectric.buildActivity(PickAppsActivity.class).setup().get();
        InstalledAppsAdapter.myApps.get(0).isSelected = true;
        InstalledAppsAdapter.myApps.get(1).isSelected = true;
        pick.findViewById(R.id.save).performClick();
        assertEquals("Only one app selection is allowed", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(pick).getNextStartedActivity());

        pick.onBackPressed();
        assertEquals("You must save your selection", ShadowToast.getTextOfLatestToast());
        assertFalse(pick.isFinishing());
    }

    /**
     * Saving with no favourite is refused with a toast. One tapped favourite sets sizeCheckFavApps
     * to 1, is saved to favoriteApps_file.dat, and the main screen is started.
     */
    @Test
    public void oneFavouriteIsSavedAndNoneIsRefused() throws Exception {
        installApps();
        FavoriteAppsActivity favorites = Robolectric.buildActivity(FavoriteAppsActivity.class).setup().get();
        favorites.findViewById(R.id.saveFavoriteApps).performClick();
        assertEquals("Select atleast 1 Application", ShadowToast.getTextOfLatestToast());

        tap(favorites.findViewById(R.id.recycleViewFavoriteApps), 0, R.id.packageImage);
        assertEquals(1, FavoriteAppsActivity.sizeCheckFavApps);
        favorites.findViewById(R.id.saveFavoriteApps).performClick();
        assertEquals(uid("com.example.maps") + ":Maps|", fileText("favoriteApps_file.dat"));
        Activity next = favorites;
        assertEquals(VPNOnOffActivity.class.getName(), shadowOf(next).getNextStartedActivity().getComponent().getClassName());
    }
}
