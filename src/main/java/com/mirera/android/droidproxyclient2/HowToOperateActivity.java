/*
 * Shows the instructions layout. proceedFromInstructions marks VPNOnOffActivity as coming from
 * instructions and opens it.
 */
package com.mirera.android.droidproxyclient2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class HowToOperateActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_how_to_operate);
    }

    /**
     * Being public with a single View parameter, this has the signature Android requires of an
     * android:onClick handler.
     */
    public void proceedFromInstructions(View view){
        VPNOnOffActivity.isFromInstructionsActivity = true;
        Intent intent = new Intent(HowToOperateActivity.this, VPNOnOffActivity.class);
        startActivity(intent);
    }
}
