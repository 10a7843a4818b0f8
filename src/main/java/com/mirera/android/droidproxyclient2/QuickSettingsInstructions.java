/*
 * Shows the instruction screen for adding the quick settings tile. Two images each open a how-to
 * video URL, and proceed returns to VPNOnOffActivity after flagging that the launch came from this
 * screen.
 */
package com.mirera.android.droidproxyclient2;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

public class QuickSettingsInstructions extends AppCompatActivity {

    ImageView v5gHowToQuickSettings = null;
    ImageView v5gHowToQuickSettings_13 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_quic_settings_ins);

        v5gHowToQuickSettings = findViewById(R.id.v5glogoQuickSettings);
        v5gHowToQuickSettings_13 = findViewById(R.id.v5glogoQuickSettings_13);

        // Both listeners build the same kind of intent and differ only in the video file they
        // open.
        v5gHowToQuickSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent urlIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://media.example/android/QuickSettings.mp4"));
                // The new-task flag lets the viewer start in a task of its own.
                urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Chrome is asked for first. If it is missing, the package restriction is cleared
                // and the same intent goes to any app that handles the URL.
                urlIntent.setPackage("com.android.chrome");
                try {
                    startActivity(urlIntent);
                } catch (ActivityNotFoundException e) {
                    // Chrome is not installed
                    urlIntent.setPackage(null);
                    startActivity(urlIntent);
                }
            }
        });

        v5gHowToQuickSettings_13.setOnClickListener(new View.OnClickListener() {
             @Override
            public void onClick(View view) {
                Intent urlIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://media.example/android/QuickSettings13.mp4"));
                urlIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                urlIntent.setPackage("com.android.chrome");
                try {
                    startActivity(urlIntent);
                } catch (ActivityNotFoundException e) {
                    // Chrome is not installed
                    urlIntent.setPackage(null);
                    startActivity(urlIntent);
                }
            }
        });
    }

    /**
     * The (View) signature is the form Android takes for click handlers named in layout XML.
     */
    public void proceed(View view){
        // The flag is set before VPNOnOffActivity is started, so it is already in place when that
        // activity is created.
        VPNOnOffActivity.isFromInstructionsActivity = true;
        startActivity(new Intent(this,VPNOnOffActivity.class));
    }

}
