/*
 * Started service that promotes itself to the foreground with a notification showing the
 * "inputExtra" text. Tapping the notification opens VPNOnOffActivity. It does not support binding.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

public class ForegroundService extends Service {
    public static final String CHANNEL_ID = "ForegroundServiceChannel";
    private static final String TAG = "ForeGroundService";

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Because this returns START_NOT_STICKY, the system does not recreate the service with a
        // null intent after killing it, so intent is read directly.
        String input = intent.getStringExtra("inputExtra");
        createNotificationChannel();
        Intent notificationIntent = new Intent(this, VPNOnOffActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this,
                0, notificationIntent, 0);
        Notification notification =  new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentText(input)
                    .setSmallIcon(R.drawable.adara_logo_tra)
                    .setContentIntent(pendingIntent)
                    .build();
        // startForeground needs a non-zero notification id; reusing id 1 replaces the same
        // notification on each start.
        startForeground(1, notification);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void createNotificationChannel() {
        // Notification channels exist only from API 26 onward, and creating an existing channel
        // again has no effect, so calling this on every start is fine.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel serviceChannel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(serviceChannel);
        }
    }
}
