/*
 * Runs the main screen and carries, in static fields, much of the state that tasks, services and
 * other screens read and write. Events from those tasks arrive on mhandler as string resource ids
 * and go to the live instance. The instance updates proxyState and the ON/OFF button, and on
 * established it starts the foreground service and the aliveness monitor. onCreate wires the
 * views, restores the chosen mode, starts provisioning when the service is not on, launches the
 * message, feed and launcher tasks, and watches the default network. Profiles are stored as a JSON
 * array of names in shared preferences, and each named profile's apps sit in NAME_file.dat, which
 * is copied to or from apps_list_file.dat.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mirera.android.droidproxyclient2.RSS.RSSCategoriesListAdapter;
import com.mirera.android.droidproxyclient2.RSS.RSSCategoryHttpThread;
import com.mirera.android.droidproxyclient2.RSS.RSSEntriesListAdapter;
import com.mirera.android.droidproxyclient2.RSS.RSSFeedListAdapter;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

/**
 * The main screen: the ON/OFF control, the app modes, the profiles, the app tray, the speed
 * controls and the news feed.
 */
public class VPNOnOffActivity extends AppCompatActivity {

    private static final String TAG = "VPNOnOffActivity";
    /**
     * Also names the shared preferences file that DroidProxyActivity reads, so both classes share
     * the profile, mode and first-open keys.
     */
    public static final String thisAppName = "DroidProxyClient2";
    private static final String PROFILE_LIST_KEY = "profileList";
    private static final String SELECTED_PROFILE_KEY = "selectedProfile";
    /**
     * These labels are stored as list entries and recognised by their text in
     * ProfileSelectionListener, so renaming them changes which entries act as commands.
     */
    private static final String CREATE_PROFILE = "+ Create Profile";
    private static final String SELECT_PROFILE = "Select/Create a Profile";
    private static final int IPERF_PORT = 5201;

    /**
     * Set in onCreate and cleared in onDestroy, so static code can reach the screen only while one
     * exists.
     */
    private static VPNOnOffActivity instance;

    // packages of the suite itself, never offered for acceleration
    public static String[] adaraSuiteList = {"com.mirera.android.droidproxyclient2", SettingsActivity.packageName};
    public static ArrayList<String> prebuiltProfileNameList = new ArrayList<>();
    public static String designatedApp;
    public static String quicStartRate = "500000000";
    public static String proxyState;

    public static SharedPreferences prefModeSelection;
    public static RecyclerView mRecyclerView;
    public static TextView addApps;
    public static TextView editAppList;
    public static ImageView appModeImageIndicator, phoneModeImageIndicator, profileModeImageIndicator;
    public static TextView appModeTextIndicator, phoneModeTextIndicator, profileModeTextIndicator;
    public static Spinner spinnerProfiles;
    public static Dialog shutDownDialog;

    public static ArrayList<RSSCategoriesListAdapter.RSSCategoryInfo> rssCategoriesList = new ArrayList<>();
    public static ArrayList<RSSEntriesListAdapter.RSSEntryInfo> rssEntriesList = new ArrayList<>();
    public static ArrayList<RSSFeedListAdapter.RSSFeedInfo> rssFeedList = new ArrayList<>();
    public static RecyclerView rssCategoriesRecyclerView, rssEntriesRecyclerView, rssFeedRecyclerView;

    public static boolean isAppModeClicked, isPhoneModeClicked, isProfileModeClicked;
    public static boolean isDeletionActive, isEditFromExistingProfile, isFromCreateProfileSelection;
    public static boolean isFromAlivenessMonitor, isFromErrorState, isFromInstructionsActivity;
    public static boolean isFromOnSave, isFromPickAppsActivity, isFromStartService;
    public static boolean isLwipStopped, isProxyStopped, isServiceStopped, isMsgFromHandler;
    public static boolean isProvisioned, isVpnIpActivated, isSpeedBoostOn, isSpeedBoostTurnedOff;
    /**
     * 0 means the proxy has reached that state and 1 that it has not; handle sets them, and
     * showServiceState reads isEstablished.
     */
    public static int isEstablished = 1, isProxyInitialized = 1;
    public static int remapRetryCounter = 0;
    public static String deleteProfileName, deleteProfileFileName;
    public static int deleteProfilePosition;

    private static ArrayList<ProfileItem> profileList;
    private static ProfileAdapter profileAdapter;
    private Button vpnOnOffButton;
    private TextView vpnStatusText;
    private ConnectivityManager.NetworkCallback networkCallback;

    // msg.what is the id of the string that tells what happened
    public static Handler mhandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while no screen exists are dropped.
            if (instance != null) {
                instance.handle(msg.what);
            }
        }
    };

    public static VPNOnOffActivity getInstance() {
        return instance;
    }

    private static String requestMode() {
        // SettingsActivity.testMode picks the mode string passed to the provisioning and message
        // tasks.
        return SettingsActivity.testMode ? "TEST" : "PROD";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vpnon_off);
        // Set before any task starts, because task results come back through mhandler and need the
        // instance.
        instance = this;
        DroidProxyActivity.setUp(this);
        // Static methods such as setSpinnerSelection read keys through this shared reference, so
        // it must be set before they run.
        prefModeSelection = getSharedPreferences(thisAppName, MODE_PRIVATE);

        vpnOnOffButton = findViewById(R.id.vpnOnOffButton);
        vpnStatusText = findViewById(R.id.vpnStatusText);
        vpnOnOffButton.setOnClickListener(v -> onOffClicked());

        appModeImageIndicator = findViewById(R.id.appModeImageIndicator);
        appModeTextIndicator = findViewById(R.id.appModeTextIndicator);
        phoneModeImageIndicator = findViewById(R.id.phoneModeImageIndicator);
        phoneModeTextIndicator = findViewById(R.id.phoneModeTextIndicator);
        profileModeImageIndicator = findViewById(R.id.profileModeImageIndicator);
        profileModeTextIndicator = findViewById(R.id.profileModeTextIndicator);
        AppModes appModes = new AppModes(this);
        findViewById(R.id.appModeLayout).setOnClickListener(v -> appModes.appModeClicked());
        findViewById(R.id.phoneModeLayout).setOnClickListener(v -> appModes.phoneModeClicked());
        findViewById(R.id.profileModeLayout).setOnClickListener(v -> appModes.profileModeClicked());

        mRecyclerView = findViewById(R.id.appTrayRecyclerView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        addApps = findViewById(R.id.addApps);
        editAppList = findViewById(R.id.editAppList);
        addApps.setOnClickListener(v -> startActivity(new Intent(this, PickAppsActivity.class)));
        editAppList.setOnClickListener(v -> startActivity(new Intent(this, PickAppsActivity.class)));

        rssCategoriesRecyclerView = findViewById(R.id.rssCategoriesRecyclerView);
        rssEntriesRecyclerView = findViewById(R.id.rssEntriesRecyclerView);
        rssFeedRecyclerView = findViewById(R.id.rssFeedRecyclerView);
        rssCategoriesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rssEntriesRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rssFeedRecyclerView.setLayoutManager(new LinearLayoutManager(this));

        spinnerProfiles = findViewById(R.id.spinnerProfiles);
        profileList = getArrayList(PROFILE_LIST_KEY, this);
        profileAdapter = new ProfileAdapter(this, profileList);
        spinnerProfiles.setAdapter(profileAdapter);
        spinnerProfiles.setOnItemSelectedListener(new ProfileSelectionListener());

        // Must follow the spinner lookup, because it enables spinnerProfiles only in profile mode.
        restoreModeIndicators();
        new SpeedBoost().setupSpeedBoost(this);
        showServiceState();

        // Provisioning and the OVSDB handler thread start when the service is not on, or after a
        // save that set isFromOnSave.
        if (isFromOnSave || DroidProxyActivity.service_status != 0) {
            Thread ovsdbHandlerThread = new Thread(new ovsdbHandler());
            ovsdbHandlerThread.setName("ovsdbHandler");
            ovsdbHandlerThread.start();
            new productionModeAsyncTask(this, false, requestMode(), "initialProvisioning").execute(null, null);
        }
        new MessageRequestAsyncTask(this, requestMode()).execute(null, null);
        // The list is emptied before the feed thread refills it; handle attaches it to the view on
        // the setupRSSFeed message.
        rssCategoriesList.clear();
        new Thread(new RSSCategoryHttpThread(this)).start();
        new LauncherAsyncTask(this).execute();
        // The callback is kept so that onDestroy can unregister it.
        registerNetworkCallback();

        // PickAppsActivity leaves its flags for this step. A create request asks for a name, and
        // an edit copies the picked apps into the profile at EDIT_POSITION; the default of 0 is a
        // fixed entry, which saveSelectionToProfile skips.
        if (isFromPickAppsActivity) {
            isFromPickAppsActivity = false;
            if (isFromCreateProfileSelection) {
                askProfileName();
            } else if (isEditFromExistingProfile) {
                isEditFromExistingProfile = false;
                saveSelectionToProfile(getIntent().getIntExtra("EDIT_POSITION", 0));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (networkCallback != null) {
            ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
        // A newer screen may already have replaced instance, so only a match is cleared and the
        // newer one stays reachable.
        if (instance == this) {
            instance = null;
        }
    }

    private void onOffClicked() {
        // Turning off closes the monitor's web socket and stops its thread; nulling almt lets the
        // next established event start a new one.
        if (DroidProxyActivity.service_status == 0) {
            if (AlivenessMonitorClient.webSocketClient != null) {
                AlivenessMonitorClient.webSocketClient.close();
            }
            if (DroidProxyService.almt != null) {
                DroidProxyService.almt.interrupt();
                DroidProxyService.almt = null;
            }
            new vpnIpActivationAsyncTask(this, false, requestMode()).execute(null, null);
            new StopServiceAsyncTask(this).execute(null, null);
        } else {
            // Turning on goes through DroidProxyActivity, which obtains VPN consent before
            // starting the service.
            startActivity(new Intent(this, DroidProxyActivity.class));
        }
    }

    /** Shows ON while the service runs and the proxy is established, else OFF. */
    public void showServiceState() {
        // Both values must read 0, so a running service whose proxy has not yet reported
        // established still shows OFF.
        boolean on = DroidProxyActivity.service_status == 0 && isEstablished == 0;
        vpnOnOffButton.setText(on ? R.string.status_on : R.string.status_off);
        vpnOnOffButton.setBackgroundColor(getResources().getColor(on ? R.color.accelerator_status_green : R.color.grey));
        // proxyState holds the text of the last event; before any event the label is empty.
        vpnStatusText.setText(proxyState == null ? "" : proxyState);
    }

    private void handle(int what) {
        // The first three ids are handled separately; any other id is treated as a proxy state,
        // and its text becomes proxyState.
        if (what == R.string.setupRSSFeed) {
            rssCategoriesRecyclerView.setAdapter(new RSSCategoriesListAdapter(this, rssCategoriesList));
        } else if (what == R.string.delete_profile) {
            Toast.makeText(this, getString(R.string.delete_profile) + ": " + deleteProfileName, Toast.LENGTH_SHORT).show();
            spinnerProfiles.setSelection(0);
        } else if (what == R.string.messsage_from_provisioning_server) {
            Log.w(TAG, "nothing to show from the provisioning server");
        } else if (what == R.string.disconnected) {
            // On disconnect isEstablished returns to 1, so the button shows OFF.
            proxyState = getString(what);
            isEstablished = 1;
            showServiceState();
            Toast.makeText(this, what, Toast.LENGTH_LONG).show();
            // The recovery request goes out after the screen already shows OFF.
            new productionModeAsyncTask(this, false, requestMode(), "requestForRecoveryCase").execute(null, null);
        } else {
            proxyState = getString(what);
            if (what == R.string.initialized) {
                // isProxyInitialized goes to 0 on the initialized event and is not reset in this
                // class.
                isProxyInitialized = 0;
            } else if (what == R.string.established) {
                isEstablished = 0;
                // The foreground service receives the state text in inputExtra.
                Intent foreground = new Intent(this, ForegroundService.class);
                foreground.putExtra("inputExtra", getString(R.string.app_name) + ": " + proxyState);
                startService(foreground);
                // almt is null when no monitor runs, so repeated established events do not start a
                // second thread.
                if (DroidProxyService.almt == null) {
                    DroidProxyActivity.deviceIDFromUtils = new Utils().getDeviceId(this);
                    DroidProxyService.almt = new Thread(new AlivenessMonitorClient(this), "AlivenessMonitor");
                    DroidProxyService.almt.start();
                }
            }
            showServiceState();
            Toast.makeText(this, proxyState, Toast.LENGTH_SHORT).show();
        }
    }

    private void restoreModeIndicators() {
        // appMode holds one of three mode names; the empty default turns all three indicators OFF
        // and disables the spinner.
        String mode = prefModeSelection.getString("appMode", "");
        showMode(appModeImageIndicator, appModeTextIndicator, mode.equals("appMode"));
        showMode(phoneModeImageIndicator, phoneModeTextIndicator, mode.equals("phoneMode"));
        showMode(profileModeImageIndicator, profileModeTextIndicator, mode.equals("profileMode"));
        spinnerProfiles.setEnabled(mode.equals("profileMode"));
    }

    private static void showMode(ImageView image, TextView text, boolean on) {
        image.setImageResource(on ? R.drawable.ic_baseline_power_settings_new_24 : R.drawable.ic_baseline_power_settings_new_24_off);
        text.setText(on ? R.string.status_on : R.string.status_off);
    }

    private void registerNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        networkCallback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // onAvailable also fires for the network already present at registration; acting
                // only while the no-connectivity flag is set, as onLost sets it, makes this a
                // reconnect handler.
                if (!DroidProxyService.vpn_no_connectivity) {
                    return;
                }
                NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                // Missing capabilities count as cellular, and the choice selects the message key
                // sent to the provisioning task.
                boolean wifi = capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI);
                DroidProxyService.vpn_no_connectivity = false;
                DroidProxyService.no_wifi_connectivity = false;
                DroidProxyService.no_cellular_connectivity = false;
                // Network callbacks run on a ConnectivityManager thread, so the task is started
                // from the main thread.
                runOnUiThread(() -> new productionModeAsyncTask(VPNOnOffActivity.this, false, requestMode(),
                        wifi ? "connectedToNetworkMsgWiFi" : "connectedToNetworkMsgCellular").execute(null, null));
            }

            @Override
            public void onLost(Network network) {
                Log.w(TAG, "network lost");
                DroidProxyService.vpn_no_connectivity = true;
                DroidProxyService.no_wifi_connectivity = true;
                DroidProxyService.no_cellular_connectivity = true;
            }
        };
        cm.registerDefaultNetworkCallback(networkCallback);
    }

    // ---- dialogs and links

    public static void showMessageFromProvisioningServer(String message, Context context) {
        // A null listener on OK just dismisses the dialog.
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton("OK", null)
                .show();
    }

    public void subscriptionDialog(String msg, Context context, String sku) {
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, (dialog, which) -> {
                    // BillingActivity reads this extra once billing connects and starts the
                    // purchase flow for sku.
                    Intent intent = new Intent(context, BillingActivity.class);
                    intent.putExtra(BillingActivity.EXTRA_SKU, sku);
                    context.startActivity(intent);
                })
                .setNegativeButton(R.string.no, null)
                .show();
    }

    public void onInterstitialshowed() {
        startActivity(new Intent(this, PickAppsActivity.class));
    }

    public void goToUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Shows the progress dialog while the service stops, until StopServiceAsyncTask marks the
     * service stopped; then the main screen shows OFF.
     */
    public void shuttingDownProgress(Activity activity, String msg) {
        // The poll below ends when isServiceStopped becomes true, so the flag is reset before the
        // dialog appears.
        isServiceStopped = false;
        shutDownDialog = new Dialog(activity);
        shutDownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Because the dialog cannot be cancelled, it closes only through the poll.
        shutDownDialog.setCancelable(false);
        shutDownDialog.setContentView(R.layout.dialog);
        shutDownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        ((TextView) shutDownDialog.findViewById(R.id.dialog_text)).setText(msg);
        ((ProgressBar) shutDownDialog.findViewById(R.id.progress_bar)).setIndeterminate(true);
        if (!activity.isFinishing()) {
            shutDownDialog.show();
        }
        shutDownDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        Handler handler = new Handler(Looper.getMainLooper());
        // Polls every 200 ms with no limit, and the runnable reposts itself until the flag is set.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!isServiceStopped) {
                    handler.postDelayed(this, 200);
                    return;
                }
                if (shutDownDialog != null) {
                    shutDownDialog.dismiss();
                    shutDownDialog = null;
                }
                // The screen shown by then may be a different instance from the one that opened
                // the dialog.
                if (instance != null) {
                    instance.showServiceState();
                }
            }
        }, 200);
    }

    public void recoveringServiceFromErrorState() {
        isFromErrorState = true;
        new StartServiceAsyncTask(this, false).execute(null, null);
    }

    /**
     * Measures the throughput to the test server before test-mode provisioning or activation:
     * sends one megabyte to its iperf port and logs the rate.
     */
    public static void doIperf() {
        // Sixteen chunks of 64 KiB give 1,048,576 bytes; sent in 0.5 s, that logs 8,388,608 bits /
        // 0.5 / 1e6 ≈ 16.8 Mbit/s.
        byte[] chunk = new byte[64 * 1024];
        int total = 16 * chunk.length;
        // This is blocking socket I/O, so callers must be off the main thread, where Android
        // rejects network calls.
        try (Socket socket = new Socket()) {
            // Connecting may wait up to 5000 ms; on failure the error is logged and no rate is
            // reported.
            socket.connect(new InetSocketAddress(httpthread.testProvisioningIp, IPERF_PORT), 5000);
            long start = System.nanoTime();
            OutputStream out = socket.getOutputStream();
            for (int sent = 0; sent < total; sent += chunk.length) {
                out.write(chunk);
            }
            out.flush();
            // The time runs until the writes and the flush return, that is, until the data is
            // handed to the socket; a minimum of 1 ns keeps the division finite.
            double seconds = Math.max(System.nanoTime() - start, 1) / 1e9;
            Log.w(TAG, String.format("iperf: %d bytes in %.3f s, %.1f Mbit/s", total, seconds, total * 8 / seconds / 1e6));
        } catch (IOException e) {
            Log.w(TAG, "iperf to the test server failed: " + e);
        }
    }

    // ---- profiles

    public static void saveArrayList(ArrayList<ProfileItem> list, String key, Activity activity) {
        // Only profile names are kept here; each profile's apps sit in its own file.
        JSONArray names = new JSONArray();
        for (ProfileItem item : list) {
            names.put(item.getProfileName());
        }
        activity.getSharedPreferences(thisAppName, MODE_PRIVATE).edit().putString(key, names.toString()).apply();
    }

    public static ArrayList<ProfileItem> getArrayList(String key, Activity activity) {
        ArrayList<ProfileItem> list = new ArrayList<>();
        // A missing or unreadable value yields the default list: the three fixed entries at
        // positions 0 to 2, then prebuiltProfileNameList.
        String saved = activity.getSharedPreferences(thisAppName, MODE_PRIVATE).getString(key, null);
        if (saved != null) {
            try {
                JSONArray names = new JSONArray(saved);
                for (int i = 0; i < names.length(); i++) {
                    list.add(new ProfileItem(names.getString(i)));
                }
                return list;
            } catch (JSONException e) {
                Log.w(TAG, "profile list unreadable: " + e);
                // Entries parsed before the error are dropped, so the default list is built from
                // empty.
                list.clear();
            }
        }
        list.add(new ProfileItem(SELECT_PROFILE));
        list.add(new ProfileItem(CREATE_PROFILE));
        list.add(new ProfileItem(activity.getString(R.string.undo_deletion)));
        for (String name : prebuiltProfileNameList) {
            list.add(new ProfileItem(name));
        }
        return list;
    }

    public static void setSpinnerSelection() {
        int saved = prefModeSelection.getInt(SELECTED_PROFILE_KEY, 0);
        // A stored index past the end, for example 7 with 5 entries, falls back to the prompt at
        // 0.
        spinnerProfiles.setSelection(saved < spinnerProfiles.getCount() ? saved : 0);
    }

    private class ProfileSelectionListener implements AdapterView.OnItemSelectedListener {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            String name = profileList.get(position).getProfileName();
            // Position 0 is the prompt entry, and choosing it does nothing.
            if (position == 0) {
                return;
            }
            // Profiles cannot change while the service is on, so the spinner returns to the
            // prompt.
            if (DroidProxyActivity.service_status == 0) {
                Toast.makeText(VPNOnOffActivity.this, R.string.toast_retry, Toast.LENGTH_SHORT).show();
                spinnerProfiles.setSelection(0);
            } else if (name.equals(CREATE_PROFILE)) {
                isFromCreateProfileSelection = true;
                startActivity(new Intent(VPNOnOffActivity.this, PickAppsActivity.class));
            } else if (name.equals(getString(R.string.undo_deletion))) {
                if (isDeletionActive) {
                    isDeletionActive = false;
                    // Puts the deleted name back at its old index, clamped to the size: deleted at
                    // 5 from a list now 4 long, it lands at 4.
                    profileList.add(Math.min(deleteProfilePosition, profileList.size()), new ProfileItem(deleteProfileName));
                    saveArrayList(profileList, PROFILE_LIST_KEY, VPNOnOffActivity.this);
                    profileAdapter.notifyDataSetChanged();
                    spinnerProfiles.setSelection(deleteProfilePosition);
                }
            } else {
                // Remembers the index, makes this profile's file the active app list, then reloads
                // through LauncherAsyncTask.
                prefModeSelection.edit().putInt(SELECTED_PROFILE_KEY, position).apply();
                // Profile files are named by appending _file.dat to the profile name.
                copyFile(name + "_file.dat", "apps_list_file.dat");
                new LauncherAsyncTask(VPNOnOffActivity.this).execute();
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    // asks a name for the profile made of the apps just picked
    private void askProfileName() {
        EditText input = new EditText(this);
        new AlertDialog.Builder(this)
                .setTitle(CREATE_PROFILE)
                .setView(input)
                .setPositiveButton(R.string.save, (dialog, which) -> {
                    isFromCreateProfileSelection = false;
                    String name = input.getText().toString().trim();
                    // Empty names, and names matched by the list's contains check, return the
                    // spinner to the prompt without saving.
                    if (name.isEmpty() || profileList.contains(new ProfileItem(name))) {
                        spinnerProfiles.setSelection(0);
                        return;
                    }
                    profileList.add(new ProfileItem(name));
                    saveArrayList(profileList, PROFILE_LIST_KEY, this);
                    profileAdapter.notifyDataSetChanged();
                    // The new profile is last in the list and takes a copy of the apps just
                    // picked.
                    saveSelectionToProfile(profileList.size() - 1);
                    spinnerProfiles.setSelection(profileList.size() - 1);
                })
                .setNegativeButton(R.string.no, (dialog, which) -> {
                    isFromCreateProfileSelection = false;
                    spinnerProfiles.setSelection(0);
                })
                .show();
    }

    private void saveSelectionToProfile(int position) {
        // Positions 0 to 2 are the fixed command entries and have no file.
        if (position > 2 && position < profileList.size()) {
            copyFile("apps_list_file.dat", profileList.get(position).getProfileName() + "_file.dat");
        }
    }

    private void copyFile(String from, String to) {
        // If the source cannot be opened, the target is not opened either and the error is only
        // logged; both streams close at the end.
        try (FileInputStream in = openFileInput(from); FileOutputStream out = openFileOutput(to, MODE_PRIVATE)) {
            byte[] buffer = new byte[4096];
            int read;
            // read returns -1 at end of file, which ends the loop.
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
        } catch (IOException e) {
            Log.w(TAG, "copy " + from + " to " + to + " failed: " + e);
        }
    }
}
