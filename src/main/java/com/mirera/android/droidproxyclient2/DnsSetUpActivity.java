package com.mirera.android.droidproxyclient2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

/**
 * Shown on the first open after install; proceeding records that first open and opens the main
 * screen.
 */
public class DnsSetUpActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dns_set_up);
    }

    public void proceed(View view){
        DroidProxyActivity.recordFirstOpen(this);
        Intent intent = new Intent(DnsSetUpActivity.this, VPNOnOffActivity.class);
        startActivity(intent);
    }
}
