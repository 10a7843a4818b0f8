/*
 * Builds the one car-display pane that shows whether the VPN service is up and offers one primary
 * button to switch it. The state comes from the shared static DroidProxyActivity.service_status,
 * where 0 counts as connected. A press either starts the stop tasks and polls until the status
 * reads -1, or opens DroidProxyActivity on the phone and, for platinum subscribers, polls until it
 * reads 0. Each polling thread then calls invalidate(), so the host calls onGetTemplate again and
 * the pane is rebuilt. The static isFromAndroidAuto flag is set before the launch and cleared once
 * a disconnect wait ends.
 */
package com.mirera.android.droidproxyclient2.auto;

import android.content.Intent;
import android.content.res.AssetManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.CarToast;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.CarIcon;
import androidx.car.app.model.Pane;
import androidx.car.app.model.PaneTemplate;
import androidx.car.app.model.Row;
import androidx.car.app.model.Template;
import androidx.core.graphics.drawable.IconCompat;

import com.mirera.android.droidproxyclient2.AlivenessMonitorClient;
import com.mirera.android.droidproxyclient2.DroidProxyActivity;
import com.mirera.android.droidproxyclient2.DroidProxyService;
import com.mirera.android.droidproxyclient2.R;
import com.mirera.android.droidproxyclient2.StopServiceAsyncTask;
import com.mirera.android.droidproxyclient2.VPNOnOffActivity;
import com.mirera.android.droidproxyclient2.ovsdbHandler;
import com.mirera.android.droidproxyclient2.vpnIpActivationAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CarScreen extends Screen {
    private static final String TAG = "CarScreen";
    /**
     * Public and static, so it is shared beyond this screen; set true by a connect press here and
     * reset to false when a disconnect wait started here finishes.
     */
    public static boolean isFromAndroidAuto = false;
    /**
     * Protected, but CarSession can still create it because it is in the same package.
     */
    protected CarScreen(@NonNull CarContext carContext) {
        super(carContext);
    }
    @NonNull
    @Override
    public Template onGetTemplate() {
        // A service status of 0 means the VPN is connected
        boolean isConnected = DroidProxyActivity.service_status == 0;
        // The pane is rebuilt on every call with one image, one status row and one action, so its
        // text follows service_status each time the host asks.
        Pane.Builder carPaneBuilder = new Pane.Builder();
        CarContext carContext = getCarContext();
        CarIcon carIcon = new CarIcon.Builder(IconCompat.createWithResource(carContext, R.drawable.image_5g_square)).build();
        carPaneBuilder.setImage(carIcon);

        carPaneBuilder.addRow(new Row.Builder().setTitle(isConnected?"Connected !":"Disconnected !").build());

        Log.w("TAG","CVM1");
        // The label is fixed when the pane is built, but the listener reads service_status again
        // when pressed, so an outdated pane still acts on the current state.
        carPaneBuilder.addAction(new Action.Builder()
                .setTitle(isConnected?"Click to Disconnect":"Click to Connect").setFlags(Action.FLAG_PRIMARY).setOnClickListener(() -> {
                    if(DroidProxyActivity.service_status==0)
                    {
                        CarToast.makeText(carContext,"Please wait...", CarToast.LENGTH_LONG).show();
                        // The socket is closed and the monitor thread stopped only when both
                        // exist; almt is then cleared so a later check sees no monitor.
                        if(AlivenessMonitorClient.webSocketClient!=null&&DroidProxyService.almt!=null)
                        {
                            AlivenessMonitorClient.webSocketClient.close();
                            DroidProxyService.almt.interrupt();
                            DroidProxyService.almt = null;
                        }
                        // Both tasks run asynchronously, so the status has not reached -1 when
                        // these calls return; the thread below waits for that.
                        new vpnIpActivationAsyncTask(carContext, false, "PROD").execute(null, null);
                        new StopServiceAsyncTask(VPNOnOffActivity.getInstance(), false).execute(null, null);
                        // Wait until the service has stopped, then refresh the screen
                        Thread connectThread = new Thread(new Runnable()
                        {
                            public void run()
                            {
                                // Checks once a second with no timeout, so this thread keeps
                                // running until some other code sets the status to -1.
                                while(DroidProxyActivity.service_status!=-1)
                                {
                                    try
                                    {
                                        Thread.sleep(1000);
                                    }
                                    catch (InterruptedException e) {
                                        throw new RuntimeException(e);
                                    }

                                }
                                isFromAndroidAuto = false;
                                // invalidate() makes the host call onGetTemplate again, which now
                                // shows the disconnected text.
                                invalidate();

                            }
                        });
                        connectThread.start();
                    }else if(DroidProxyActivity.service_status!=0){
                        isFromAndroidAuto = true;
                        Intent intent = new Intent(getCarContext(), DroidProxyActivity.class);
                        // FLAG_ACTIVITY_NEW_TASK is needed because a car context is not an
                        // activity and cannot start one in its own task.
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        getCarContext().startActivity(intent);
                        // Only platinum subscribers get the wait and refresh; for others the
                        // activity is still opened, a toast is shown and the pane stays as it is.
                        if(DroidProxyActivity.isPlatinumTierSubscribed) {
                            CarToast.makeText(carContext, "Please wait...", CarToast.LENGTH_LONG).show();
                            // Wait until the service is connected, then refresh the screen
                            Thread connectThread = new Thread(new Runnable() {
                                public void run() {
                                    // Waits one second at a time until the service reports 0, then
                                    // refreshes the pane to show the connected state.
                                    while (DroidProxyActivity.service_status != 0) {
                                        try {
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            throw new RuntimeException(e);
                                        }

                                    }
                                    invalidate();
                                    Log.w("TAG", "CVM6");
                                }
                            });
                            connectThread.start();
                        }else{
                            CarToast.makeText(carContext, "Please purchase platinum subscription from the connected device", CarToast.LENGTH_LONG).show();
                        }
                    }

                })
                .build());
        Pane carPane = carPaneBuilder.build();

        PaneTemplate.Builder paneTemplateBuilder = new PaneTemplate.Builder(carPane);
        paneTemplateBuilder.setTitle(carContext.getString(R.string.app_name));
        return paneTemplateBuilder.build();
    }

    /**
     * Copies each asset under "arm64-v8a" into the app's files folder. Each is handled in its own
     * try, so a failure on one file is logged and the loop moves on. If listing fails, files stays
     * null and nothing is processed.
     */
    public void CopyAssets()
    {

        AssetManager assetManager = getCarContext().getAssets();
        String[] files = null;
        try {
            files = assetManager.list("arm64-v8a");
        } catch (IOException e) {
            Log.e("CarScreen", e.getMessage());
        }
        // FileOutputStream opens without append, so a file of the same name already in
        // getFilesDir() is overwritten.
        if (files != null) for (String filename : files) {
            InputStream in = null;
            OutputStream out = null;
            try {
                in = assetManager.open("arm64-v8a" + "/" + filename);
                out = new FileOutputStream(new File(getCarContext().getFilesDir(), filename));
                copyFile(in, out);
                in.close();
                in = null;
                out.flush();
                out.close();
                out = null;
            } catch (Exception e) {
                Log.e("CarScreen", e.getMessage());
            }
        }
    }


    /**
     * Copies 1024 bytes at a time until read returns -1 at end of stream, writing only the count
     * just read; a 2500-byte asset goes out as 1024, 1024 and 452 bytes. Neither stream is closed
     * here.
     */
    private void copyFile(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Starts an ovsdbHandler on a new thread named "ovsdbHandler" when
     * VPNOnOffActivity.isFromOnSave is set or the status is not 0; otherwise it does nothing. The
     * thread is not kept, so nothing here can join or stop it.
     */
    public void ovsdbStart()
    {
        if(VPNOnOffActivity.isFromOnSave || DroidProxyActivity.service_status != 0) {
            ovsdbHandler providerOvsdbHandler = new ovsdbHandler();
            Thread ovsdbHandlerThread = new Thread(providerOvsdbHandler);
            ovsdbHandlerThread.setName("ovsdbHandler");
            ovsdbHandlerThread.start();
        }
    }
}
