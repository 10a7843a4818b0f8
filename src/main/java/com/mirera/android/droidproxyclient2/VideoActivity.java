package com.mirera.android.droidproxyclient2;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Plays a bundled video, then sends subscribed users to the main screen and others to billing.
 */
public class VideoActivity extends AppCompatActivity {

    private VideoView mVideoView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.activity_video);



        mVideoView = findViewById(R.id.videoView1);

        initializePlayer();
    }


    private void initializePlayer() {
//        raw folder
        Uri videoUri = getMedia("v5g_video");
        mVideoView.setVideoURI(videoUri);

//      Start playing!
        mVideoView.start();

//      Listener for onCompletion() event (runs after media has finished playing).
        mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {

                Intent intent;

                //IF USER IS SUBSCRIBED
                if (DroidProxyActivity.isGoldTierSubscribed || DroidProxyActivity.isPlatinumTierSubscribed) {
                    intent = new Intent(VideoActivity.this, VPNOnOffActivity.class);
                } else {
                    intent = new Intent(VideoActivity.this, BillingActivity.class);
                }

                startActivity(intent);
            }
        });
    }

    private Uri getMedia(String mediaName) {

        // An android.resource URI addresses res/raw by file name without its extension.
        return Uri.parse("android.resource://" + getPackageName() + "/raw/" + mediaName);
    }

    //Release all media-related resources.
    private void releasePlayer() {
        mVideoView.stopPlayback();
    }

    //Make sure to release the MediaPlayer when the Activity is not running.
    @Override
    protected void onStop() {
        super.onStop();
        // Stops playback whenever the activity is no longer visible.
        releasePlayer();
    }

    // Sets the player up again when the user comes back.
    @Override
    protected void onRestart() {
        super.onRestart();
        initializePlayer();
    }
}
