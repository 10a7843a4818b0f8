/*
 * Lets the user pick favourite apps from a four-column grid of installed apps, narrowed by the
 * search box, and saves the picks. The save button walks
 * InstalledAppsFavoriteAdapter.allInstalledApps for selected entries and adds each one to
 * DroidProxyActivity's static favourite list and uid map. It then writes the picks to
 * favoriteApps_file.dat as "uid:name|" records and returns to VPNOnOffActivity. onCreate resets
 * sizeCheckFavApps to 0, and a save goes ahead only once that counter is non-zero.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class FavoriteAppsActivity extends AppCompatActivity {

    private RecyclerView pickAppsRecyclerViewFavoriteApps;
    private ArrayList<InstalledAppsFavoriteAdapter.AppInfo> installedApps;
    private InstalledAppsFavoriteAdapter.AppsManager appManager;
    /**
     * This value is used only in the text of the too-many-selections toast.
     */
    public static int noOfFavAppSelections = 1;
    public static TextView noOfAppSelectionsTextFavoriteApps;
    public static InstalledAppsFavoriteAdapter adapter;
    public static int sizeCheckFavApps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_favorite_apps);

        installedApps = new ArrayList<>();
        pickAppsRecyclerViewFavoriteApps = findViewById(R.id.recycleViewFavoriteApps);
        noOfAppSelectionsTextFavoriteApps = findViewById(R.id.noOfAppSelectionsTextFavoriteApps);
        noOfAppSelectionsTextFavoriteApps.setText(String.format("Only 1 application can be selected"));

        GridLayoutManager mLayoutManager = new GridLayoutManager(this, 4);
        pickAppsRecyclerViewFavoriteApps.setLayoutManager(mLayoutManager);

        appManager = new InstalledAppsFavoriteAdapter.AppsManager(this);
        installedApps = appManager.getApps();

        // The adapter is kept in a static field so the search listener in onCreateOptionsMenu can
        // filter it.
        adapter = new InstalledAppsFavoriteAdapter(getApplicationContext(), installedApps);
        pickAppsRecyclerViewFavoriteApps.setBackground(getDrawable(R.drawable.grey_dialog_bg));
        pickAppsRecyclerViewFavoriteApps.setAdapter(adapter);

        Button saveAppList=findViewById(R.id.saveFavoriteApps);
        saveAppList.setOnClickListener(new FavoriteAppsActivity.saveAppListListener());
        sizeCheckFavApps = 0;
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();

        // When the picker was opened while creating a profile, going back resets the spinner to
        // its first entry and hides the list on VPNOnOffActivity.
        if (VPNOnOffActivity.isFromCreateProfileSelection) {
            VPNOnOffActivity.isFromCreateProfileSelection = false;
            VPNOnOffActivity.spinnerProfiles.setSelection(0);
            VPNOnOffActivity.mRecyclerView.setVisibility(View.GONE);
        }

        VPNOnOffActivity.isEditFromExistingProfile=false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.pick_apps_activity_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) menuItem.getActionView();

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // The list is filtered on every keystroke. Returning false leaves the SearchView's
                // default handling in place.
                adapter.getFilter().filter(s);
                return false;
            }
        });

        return true;
    }

    public class saveAppListListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A zero count means nothing was picked, so the else branch only shows a toast.
            if(sizeCheckFavApps != 0) {
                Log.e("Favorite Apps Activity","going back ....");
                StringBuilder stringBuilderApps = new StringBuilder();
                for (int i = 0; i < InstalledAppsFavoriteAdapter.allInstalledApps.size(); i++) {
                    InstalledAppsFavoriteAdapter.AppInfo appInfo = InstalledAppsFavoriteAdapter.allInstalledApps.get(i);

                    if (InstalledAppsFavoriteAdapter.allInstalledApps.get(i).isSelected) {
                        // The static list and map are added to and never cleared here, so the size
                        // checks below count whatever they already held. Entries added before a
                        // rejected save also stay in them.
                        DroidProxyActivity.favorite_selected_app_list.add(appInfo);
                        DroidProxyActivity.selected_uid_list_fav.put(appInfo.getAppUID(), appInfo.getAppName());
                        // For example, uid 10123 with the name "Notes" gives the record
                        // "10123:Notes|".
                        stringBuilderApps.append(appInfo.getAppUID() + ":" + appInfo.getAppName() + "|");
                    }
                }

                // More than three entries, or none, ends with a toast before anything is written,
                // and the screen stays open.
                if (DroidProxyActivity.favorite_selected_app_list.size() > 3) {
                    Toast.makeText(getApplicationContext(), String.format("Only %d app selections are allowed", noOfFavAppSelections), Toast.LENGTH_SHORT).show();
                    return;
                }

                else if (DroidProxyActivity.favorite_selected_app_list.size() == 0) {
                    Toast.makeText(getApplicationContext(), "Select atleast 1 Application", Toast.LENGTH_SHORT).show();
                    return;
                }

                // A write failure is only printed, and the app still returns to VPNOnOffActivity.
                try {
                    FileOutputStream fos = FavoriteAppsActivity.this.openFileOutput("favoriteApps_file.dat", Context.MODE_PRIVATE);
                    fos.write(stringBuilderApps.toString().getBytes());
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The static flag is set before startActivity, so VPNOnOffActivity can read it
                // when it starts.
                VPNOnOffActivity.isFromPickAppsActivity = true;
                Intent intent = new Intent(FavoriteAppsActivity.this, VPNOnOffActivity.class);
                startActivity(intent);
            }
            else{
                Toast.makeText(getApplicationContext(), "Select atleast 1 Application", Toast.LENGTH_SHORT).show();
            }
        }
    }
}
