/*
 * Shows the speed-test description screen, and its proceed button sets
 * VPNOnOffActivity.isFromInstructionsActivity and opens VPNOnOffActivity.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

public class SpeedTestDescription extends AppCompatActivity {

    Button testDescriptionProceedButton = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_speed_test_description);



        testDescriptionProceedButton = findViewById(R.id.testDescriptionProceedButton);

        testDescriptionProceedButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before startActivity, so it already holds true when
                // VPNOnOffActivity starts. This screen is not finished, so going back returns
                // here.
                VPNOnOffActivity.isFromInstructionsActivity = true;
                Intent intent = new Intent(SpeedTestDescription.this, VPNOnOffActivity.class);
                startActivity(intent);
            }
        });
    }
}
