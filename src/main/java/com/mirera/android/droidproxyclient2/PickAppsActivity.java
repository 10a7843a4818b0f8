/*
 * Lets the user choose which installed apps go through the proxy, and saves that choice. onCreate
 * loads the app list through InstalledAppsAdapter.AppsManager into a four-column grid backed by
 * the static adapter. The action-bar search drives that adapter's filter, and its AppInfo entries
 * in InstalledAppsAdapter.myApps carry the isSelected flags. setCurrentAppSelection copies the
 * tray's selection onto those flags, and it must run after onCreate has set adapter. Saving reads
 * the flags back into DroidProxyActivity's static lists and into apps_list_file.dat, then opens
 * VPNOnOffActivity; the back key is refused, so the save button is the exit this class offers.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.FileOutputStream;
import java.util.ArrayList;

public class PickAppsActivity extends AppCompatActivity {

    private static final String TAG = "PickAppsActivity";
    /**
     * Starts true and is not reassigned in this class, so onCreate takes the single-app branch.
     */
    private Boolean oneAppMode = true;
    boolean flag = true;
    /**
     * Static and replaced on each onCreate; setCurrentAppSelection and the search filter both act
     * on it, so calls made before the first onCreate find it null.
     */
    public static InstalledAppsAdapter adapter;
    private RecyclerView pickAppsRecyclerView;
    public static int sizeCheck ;
    private RecyclerView.LayoutManager mLayoutManager;
    private RecyclerView.Adapter mAdapter;
    private ArrayList<InstalledAppsAdapter.AppInfo> installedApps;
    private InstalledAppsAdapter.AppInfo appInfo;
    private InstalledAppsAdapter.AppsManager appManager;
    private static PickAppsActivity instance;

    /**
     * Returns the activity most recently created, or null before any onCreate; nothing here clears
     * it when the activity finishes.
     */
    public static PickAppsActivity getInstance() {
        return instance;
    }

    /**
     * Marks the apps of the tray's current selection as the selected ones of this list.
     */
    public void setCurrentAppSelection(Context context) {
        // An app ends up selected only if its package name equals that of some tray entry; the
        // inner loop ORs every match, so duplicates in the tray change nothing and an empty tray
        // clears all flags.
        for (InstalledAppsAdapter.AppInfo app : InstalledAppsAdapter.myApps) {
            app.isSelected = false;
            for (InstalledAppsAdapter.AppInfo selected : SelectionAppTrayAdapter.currentSelectionAppList) {
                app.isSelected |= selected.getAppPackage().equals(app.getAppPackage());
            }
        }
        // Redraws the grid so the new flags show.
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ia_pick_apps);
        instance = this;

        installedApps = new ArrayList<>();

        pickAppsRecyclerView = findViewById(R.id.recycleView);

        int mNoOfColumns = 4;
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, mNoOfColumns);
        pickAppsRecyclerView.setLayoutManager(gridLayoutManager);

        appManager = new InstalledAppsAdapter.AppsManager(this);
        // The list from AppsManager replaces the empty one made above, and adapter wraps it.
        installedApps = appManager.getApps();
        adapter = new InstalledAppsAdapter(getApplicationContext(),installedApps);

        pickAppsRecyclerView.setBackground(getDrawable(R.drawable.grey_dialog_bg));

        mAdapter = new InstalledAppsAdapter(getApplicationContext(), installedApps);

        // Only adapter is attached to the view; the search filter and notifyDataSetChanged act on
        // this same object.
        pickAppsRecyclerView.setAdapter(adapter);

        Button selectAllButton = findViewById(R.id.selectAll_Button);
        Button clearAllButton = findViewById(R.id.clearAll_Button);

        // With oneAppMode at its initial true, Select All is hidden and the relabelled clear
        // button gets a clear_all_ClickListener built with true; the other branch would wire
        // Select All instead.
        if(!oneAppMode){
            selectAllButton.setOnClickListener(new InstalledAppsAdapter.clear_all_ClickListener(false));
        } else {
            selectAllButton.setVisibility(View.GONE);
            clearAllButton.setText("Clear selection");
            clearAllButton.setOnClickListener(new InstalledAppsAdapter.clear_all_ClickListener(true));
        }

        Button done = findViewById(R.id.save);
        done.setOnClickListener(new saveAppListListener());

        // sizeCheck is 1 when exactly one app was already selected, else 0.
        sizeCheck = DroidProxyActivity.selected_app_list.size()==1 ? 1 : 0;
    }

    @Override
    public void onBackPressed(){
        // Back is swallowed because super.onBackPressed is not called, so the activity stays until
        // the selection is saved.
        final Toast error_show = Toast.makeText(getApplicationContext(), "You must save your selection", Toast.LENGTH_SHORT);
        error_show.show();
    }



    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.pick_apps_activity_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // filter recycler view when text is changed
                adapter.getFilter().filter(newText);
                // Returning false leaves the SearchView's default handling in place; filtering
                // runs on every keystroke, and an empty query is passed on too.
                return false;
            }
        });
        return true;
    }

    public class saveAppListListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            Log.e(TAG, "going back ....");
            // Both static lists are cleared first, so they end up holding exactly what this walk
            // over myApps finds, even when the save is then refused below.
            DroidProxyActivity.selected_app_list.clear();
            DroidProxyActivity.selected_uid_list.clear();
            String uid_string = "";
            InstalledAppsAdapter.AppInfo ai;
            for(int i=0; i< InstalledAppsAdapter.myApps.size(); i++){
                ai= InstalledAppsAdapter.myApps.get(i);
                if(InstalledAppsAdapter.myApps.get(i).isSelected){
                    DroidProxyActivity.selected_app_list.add(ai);
                    DroidProxyActivity.selected_uid_list.put(ai.getAppUID(),ai.getAppName());
                    // Each selected app adds a uid:name| entry; for example, UID 10123 named Maps
                    // gives "10123:Maps|", and two apps simply concatenate.
                    uid_string += String.valueOf(ai.getAppUID())+":"+ai.getAppName()+"|";
                } else {
                    // Any unselected app clears selected_all, and nothing here sets it true, so it
                    // stays true only if it already was and every app is selected.
                    DroidProxyActivity.selected_all = false;
                }
            }

            // More than one selection is rejected with a toast: nothing is written and no
            // navigation happens, but the lists above already hold the multiple apps.
            if(DroidProxyActivity.selected_app_list.size()>1){

                final Toast error_show = Toast.makeText(getApplicationContext(), "Only one app selection is allowed", Toast.LENGTH_SHORT);
                error_show.show();
            }else {

                // When everything is selected, the file gets SELECTED_ALL instead of the per-app
                // entries, and the UID map is emptied.
                if(DroidProxyActivity.selected_all){
                    DroidProxyActivity.selected_uid_list.clear();
                    uid_string = "SELECTED_ALL";
                }
                try {
                    // MODE_PRIVATE replaces any earlier contents, so the file holds only this
                    // save; with no app selected, an empty string is written.
                    FileOutputStream fos = openFileOutput("apps_list_file.dat", Context.MODE_PRIVATE);
                    Log.e(TAG, "write uids: " + uid_string);
                    fos.write(uid_string.getBytes());
                    fos.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Set before startActivity so VPNOnOffActivity can see it was opened from here.
                VPNOnOffActivity.isFromPickAppsActivity =true;

                Intent intent = new Intent(PickAppsActivity.this, VPNOnOffActivity.class);
                // Passes the caller's EDIT_POSITION through, defaulting to 0 when it is absent.
                intent.putExtra("EDIT_POSITION", getIntent().getIntExtra("EDIT_POSITION", 0));
                startActivity(intent);
            }
        }
    }
}
