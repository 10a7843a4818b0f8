/*
 * Shows the splash layout, runs DroidProxyActivity.setUp, and after 3000 ms opens DnsSetUpActivity
 * on the first open after install, or VPNOnOffActivity otherwise, then closes itself. A click
 * handler opens a store page in a browser when the tapped view is the second splash text.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class SplashScreen extends AppCompatActivity {

    private static final String TAG = "SplashScreenActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash_screen);
        // Called before the delayed task is posted, so anything it sets is already in place when
        // the 3000 ms check reads the DroidProxyActivity flags.
        DroidProxyActivity.setUp(this);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(0xFF00468B));

        // The Handler is created on the UI thread in onCreate, so run executes on that thread's
        // looper after the delay.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // When isTroubleUpdatingClicked is set, or the user has already left the splash,
                // no next screen is started, but the splash still closes.
                if (!DroidProxyActivity.isTroubleUpdatingClicked && !isFinishing()) {
                    Intent i = null;
                    if(DroidProxyActivity.firstOpenAfterInstall){
                        i = new Intent(SplashScreen.this, DnsSetUpActivity.class);
                    } else {
                        i = new Intent(SplashScreen.this, VPNOnOffActivity.class);
                    }
                    startActivity(i);
                }
                SplashScreen.this.finish();
            }
        }, 3000L);
    }

    /**
     * Takes a View so it can act as a click handler; only the view with id textViewSplash2 opens
     * the link, and any other view does nothing.
     */
    public void amt_click(View v){
        TextView textViewSplash2 = findViewById(R.id.textViewSplash2);

        if (v==textViewSplash2){
            goToUrl("https://play.google.com/store/apps/details?id=com.adara.networktools");
        }
    }

    /**
     * Opens the URL with an ACTION_VIEW intent; startActivity throws ActivityNotFoundException if
     * no installed app can handle it.
     */
    public void goToUrl (String url) {
        Uri uriUrl = Uri.parse(url);
        Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
        startActivity(launchBrowser);
    }
}
