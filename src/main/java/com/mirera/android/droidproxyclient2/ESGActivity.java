/*
 * Shows one screen whose proceed button marks VPNOnOffActivity as coming from instructions and
 * then opens it.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class ESGActivity extends AppCompatActivity {

    Button esgProceedButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_esgactivity);

        esgProceedButton = findViewById(R.id.esgProceedButton);

        esgProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The static flag is set before startActivity, so it is already in place when
                // VPNOnOffActivity starts.
                VPNOnOffActivity.isFromInstructionsActivity = true;
                Intent intent = new Intent(ESGActivity.this, VPNOnOffActivity.class);
                startActivity(intent);
            }
        });

    }
}
