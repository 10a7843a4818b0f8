/*
 * Binds the speed-boost and ultra-mode controls of an activity's layout and keeps them in step
 * with saved preferences, the subscription tier and the shared flags on VPNOnOffActivity and
 * DroidProxyActivity. setupSpeedBoost looks the views up once, then on every call restores the
 * on/off look, reattaches the listeners and reloads the saved values. Each seek bar is paired with
 * a number picker: moving either one sets the other, and the seek bar listener writes the value to
 * SharedPreferences. Ultra-mode values are capped by tier before they are saved. The on/off switch
 * either prompts for a subscription, snaps back while service_status is 0, or hands off to
 * setupSpeedBoostUIstate to apply the on or off look.
 */
package com.mirera.android.droidproxyclient2;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.github.sshadkany.shapes.CircleView;
import com.shawnlin.numberpicker.NumberPicker;

import io.feeeei.circleseekbar.CircleSeekBar;

import java.text.DecimalFormat;

public class SpeedBoost{

    /*COMBINED SPEED CONTROLLER AND SPEED BOOST HOLDER*/
    // Keys to access Share preferences for memory setting
    public static final String PREF_SELECTED_MEMORY_KEY = "SELECTED_MEMORY";
    // Key to access Share Preferences
    public static final String PREF_SELECTED_QSRATE_KEY = "SELECTED_QSRATE";
    //Memory variables
    public static TextView speedBoostSelectedMemoryText;
    public static Thread memoryReportingThread = null;

    private static final String TAG = "SpeedBoost";

    //UI Elements
    SeekBar speedBoostSeekBar;
    public static TextView ultraModeStatusText;
    SeekBar ultraModeSeekBar;
    private NumberPicker numberPicker;
    private NumberPicker numberPickerUltraMode;

    //UI Elements
    public static SwitchCompat speedBoostOnOffSwitch;
    public static SwitchCompat speedIncreaseOnOffSwitch;
    public static CircleSeekBar circleSeekBar;


    CircleView speedBoostStatusCircleView = null;
    public static TextView speedBoostStatus;
    CircleView bandwidthBoostStatusCircleView = null;
    public static TextView bandwidthBoostStatusText;
    CircleView latencyReductionStatusCircleView = null;
    public static TextView latencyReductionStatusText;
    ImageView modeSelectorStatusIndicatorView = null;
    public static TextView modeSelectorStatusIndicatorTextView;

    // SharedPreferences reference
    public static SharedPreferences prefSelectedMemory;
    /**
     * Opened with the same preferences name and mode as prefSelectedMemory, so both keys live in
     * one store.
     */
    public static SharedPreferences prefSelectedQSRate;
    public static int selectedMemoryInt = 0;
    public static String selectedMemoryText;

    /**
     * Held per instance, so a new SpeedBoost looks the views up again and the static view fields
     * are reassigned to the views of the activity it was given.
     */
    boolean isSpeedBoostInitialized = false;

    public void setupSpeedBoost(final Activity activity){
        // Only the view lookups are guarded; everything after this block runs on every call, so
        // listeners are replaced and saved values are reloaded each time.
        if (!isSpeedBoostInitialized) {
            // Initialize SharedPreferences
            prefSelectedMemory = activity.getSharedPreferences(VPNOnOffActivity.thisAppName, activity.MODE_PRIVATE);
            prefSelectedQSRate = activity.getSharedPreferences(VPNOnOffActivity.thisAppName, activity.MODE_PRIVATE);

            //initialize number format
            DecimalFormat format=new DecimalFormat("#");


            speedBoostSeekBar = activity.findViewById(R.id.speedBoostSeekBar);
            ultraModeSeekBar = activity.findViewById(R.id.seek_bar_ultra_mode);
            ultraModeStatusText = activity.findViewById(R.id.ultra_mode_status_text);

            speedBoostSelectedMemoryText = activity.findViewById(R.id.speedBoostSelectedMemoryText);
            numberPicker = activity.findViewById(R.id.number_picker);
            numberPickerUltraMode = activity.findViewById(R.id.number_picker_ultra_mode);

            speedBoostOnOffSwitch = activity.findViewById(R.id.speedBoostOnOffSwitch);
            speedIncreaseOnOffSwitch = activity.findViewById(R.id.speedIncreaseSwitch1);

            speedBoostStatusCircleView = activity.findViewById(R.id.speed_boost_status_circle);
            speedBoostStatus = activity.findViewById(R.id.speed_boost_status);
            bandwidthBoostStatusCircleView = activity.findViewById(R.id.bandwidth_boost_status_circle);
            bandwidthBoostStatusText = activity.findViewById(R.id.bandwidth_boost_status);
            latencyReductionStatusCircleView = activity.findViewById(R.id.latency_reduction_status_circle);
            latencyReductionStatusText = activity.findViewById(R.id.latency_reduction_status);
            modeSelectorStatusIndicatorView = activity.findViewById(R.id.mode_selector_status_indicator);
            modeSelectorStatusIndicatorTextView = activity.findViewById(R.id.mode_selector_status_indicator_text);



            isSpeedBoostInitialized = true;
        }

        // Toggle Speed Boost Button
        if(VPNOnOffActivity.isSpeedBoostOn) {
            speedBoostOnOffSwitch.setChecked(true);

            // The memory seek bar and picker are locked at half opacity while boost is on;
            // setupSpeedBoostUIstate unlocks them when boost is turned off.
            speedBoostSeekBar.setEnabled(false);
            speedBoostSeekBar.setAlpha(0.5f);
            numberPicker.setScrollerEnabled(false);
            numberPicker.setAlpha(0.5f);
            numberPicker.setEnabled(false);

            VPNOnOffActivity.isSpeedBoostOn = true;
            VPNOnOffActivity.isSpeedBoostTurnedOff = false;
            speedBoostStatusCircleView.setVisibility(View.VISIBLE);
            speedBoostStatus.setText(R.string.status_on);
            modeSelectorStatusIndicatorView.setImageResource(R.drawable.ic_baseline_power_settings_new_24);
            modeSelectorStatusIndicatorTextView.setText(R.string.status_on);
        }

        // Every change, whether from a drag or from setProgress, updates the percent label, saves
        // the value under PREF_SELECTED_MEMORY_KEY and mirrors it into the number picker.
        speedBoostSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {
                        speedBoostSelectedMemoryText.setText(progress + "%");

                        Log.w(TAG,"CVM 2 in saving speed boost rate = "+progress);
                        // commit() writes synchronously and runs on each progress step, not only
                        // when the drag ends.
                        prefSelectedMemory.edit().putInt(PREF_SELECTED_MEMORY_KEY,progress).commit();

                        // If the picker reports this change back, its listener calls setProgress
                        // with the same value, which SeekBar ignores, so the two controls do not
                        // loop.
                        numberPicker.setValue(progress);

                        // The ranges overlap at 33 and 66, and the first matching branch wins: 33
                        // is green, 66 is orange and 67 is red. Progress 0 matches no branch, so
                        // the previous filter stays.
                        if(1 <= progress && progress <= 33) {
                            seekBar.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.accelerator_status_green), android.graphics.PorterDuff.Mode.MULTIPLY);
                        } else if(33 <= progress && progress <= 66) {
                            seekBar.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.orange), android.graphics.PorterDuff.Mode.MULTIPLY);
                        } else if(66 <= progress && progress <= 100) {
                            seekBar.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.accelerator_status_red), android.graphics.PorterDuff.Mode.MULTIPLY);
                        }
                    }
                });

        // Initialize the seek bar with Shared Preferences
        if (prefSelectedMemory != null) {
            // The listener above is already attached, so restoring a value that differs from the
            // current progress saves it back and updates the label and picker. If both values are
            // 0, no callback fires and the label is not set here.
            int savedProgress = prefSelectedMemory.getInt(
                    PREF_SELECTED_MEMORY_KEY, 0);
            speedBoostSeekBar.setProgress(savedProgress);
        }


        if(prefSelectedQSRate != null) {

            int savedProgress = prefSelectedQSRate.getInt(
                    PREF_SELECTED_QSRATE_KEY, 0);
            // On the first call the ultra-mode listener is not attached yet, so the saved value is
            // shown without the tier cap or a status text update. On later calls the listener from
            // the previous call handles it.
            ultraModeSeekBar.setProgress(savedProgress);
            numberPickerUltraMode.setValue(savedProgress);

            VPNOnOffActivity.quicStartRate = "500000000";
            if (VPNOnOffActivity.quicStartRate.equals("0")){
                VPNOnOffActivity.quicStartRate = "500000000";
            }

            // Re-syncs the memory picker with the seek bar, which covers the case where
            // setProgress fired no callback.
            numberPicker.setValue(speedBoostSeekBar.getProgress());

            ultraModeSeekBar.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.light_blue), android.graphics.PorterDuff.Mode.MULTIPLY);

        }


        // Caps the value by tier before saving it: without Gold or Platinum the limit is 6, with
        // Gold only it is 14, and with Platinum there is no cap. For example, a free user dragging
        // to 10 gets the bar and picker reset to 6, a toast, and 6 saved.
        ultraModeSeekBar.setOnSeekBarChangeListener(
                new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress,
                                                  boolean fromUser) {

                        if (!DroidProxyActivity.isGoldTierSubscribed && !DroidProxyActivity.isPlatinumTierSubscribed) {
                            // SHOW THE ACTIVITY AND PROMPT USER TO SUBSCRIBE
                            if (progress > 6) {
                                // This setProgress re-enters the listener with 6, which passes the
                                // check and saves 6; the outer call then saves 6 again.
                                ultraModeSeekBar.setProgress(6);
                                numberPickerUltraMode.setValue(6);
                                progress = 6;
                                Toast.makeText(activity, "Please subscribe to Gold or Platinum to get higher speeds", Toast.LENGTH_SHORT).show();
                            }
                        }

                        if(DroidProxyActivity.isGoldTierSubscribed && !DroidProxyActivity.isPlatinumTierSubscribed){
                            if (progress > 14){
                                ultraModeSeekBar.setProgress(14);
                                numberPickerUltraMode.setValue(14);
                                progress = 14;
                                Toast.makeText(activity, "Please subscribe to Platinum to get higher speeds", Toast.LENGTH_SHORT).show();
                            }
                        }



                        // The capped value, not the dragged one, is what gets stored, so the next
                        // setupSpeedBoost restores a value within the tier.
                        prefSelectedQSRate.edit().putInt(PREF_SELECTED_QSRATE_KEY,progress).commit();

                        // Every tier's picker and status text follow the (capped) value.
                        numberPickerUltraMode.setValue(progress);
                        ultraModeStatusText.setText("  " + progress + "%");

                        VPNOnOffActivity.quicStartRate ="500000000";
                        if (VPNOnOffActivity.quicStartRate.equals("0")){
                            VPNOnOffActivity.quicStartRate = "500000000";
                        }


                        seekBar.getProgressDrawable().setColorFilter(activity.getResources().getColor(R.color.light_blue), android.graphics.PorterDuff.Mode.MULTIPLY);

                    }
                });

        // There are three outcomes. Without a subscription, the switch is forced off and the
        // subscription dialog opens. With a subscription but service_status 0, the switch is put
        // back to match isSpeedBoostOn and a toast is shown. Otherwise setupSpeedBoostUIstate
        // applies the switch's new state.
        speedBoostOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {

                if (!DroidProxyActivity.isGoldTierSubscribed && !DroidProxyActivity.isPlatinumTierSubscribed) {

                    // SHOW THE ACTIVITY AND PROMPT USER TO SUBSCRIBE

                    speedBoostOnOffSwitch.setChecked(false);
                    VPNOnOffActivity.getInstance().subscriptionDialog(activity.getResources().getString(R.string.purchase_gold_platinum), activity, "gold_susbcription");

                }else{

                    // While service_status is 0 the switch cannot change isSpeedBoostOn; it is
                    // always snapped back to that flag.
                    if(DroidProxyActivity.service_status == 0) {
                        if(!VPNOnOffActivity.isSpeedBoostOn){
                            speedBoostOnOffSwitch.setChecked(false);
                        }else{
                            speedBoostOnOffSwitch.setChecked(true);
                        }
                        // the switch put back calls here once more: that call shows nothing
                        if (isChecked != VPNOnOffActivity.isSpeedBoostOn) {
                            Toast.makeText(activity, activity.getResources().getString(R.string.speed_boost_inactive), Toast.LENGTH_LONG).show();
                        }
                    }else{
                        // setupSpeedBoostUIstate reads the switch's checked state, which already
                        // holds the new value at this point.
                        setupSpeedBoostUIstate();
                    }
                }
            }
        });

        // Both branches check and lock the speed-increase switch; only Platinum also shows the
        // bandwidth and latency circles and marks them on.
        if (DroidProxyActivity.isPlatinumTierSubscribed) {

            speedIncreaseOnOffSwitch.setChecked(true);
            speedIncreaseOnOffSwitch.setEnabled(false);

            latencyReductionStatusCircleView.setVisibility(View.VISIBLE);
            bandwidthBoostStatusCircleView.setVisibility(View.VISIBLE);

            modeSelectorStatusIndicatorView.setImageResource(R.drawable.ic_baseline_power_settings_new_24);
            modeSelectorStatusIndicatorTextView.setText(R.string.status_on);

            bandwidthBoostStatusText.setText(R.string.status_on);
            latencyReductionStatusText.setText(R.string.status_on);

        }else {

            speedIncreaseOnOffSwitch.setChecked(true);
            speedIncreaseOnOffSwitch.setEnabled(false);
        }

        // The listener does nothing, and the switch has been disabled in both branches above.
        speedIncreaseOnOffSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(
                    CompoundButton buttonView, boolean isChecked) {
            }
        });


        numberPicker.setDividerColor(ContextCompat.getColor(activity, R.color.light_blue));
        numberPicker.setDividerColorResource(R.color.light_blue);
        numberPicker.setFormatter(activity.getResources().getString(R.string.number_picker_formatter));
        numberPicker.setFormatter(R.string.number_picker_formatter);
        numberPicker.setSelectedTextColor(ContextCompat.getColor(activity, R.color.light_blue));
        numberPicker.setSelectedTextColorResource(R.color.light_blue);
        numberPicker.setSelectedTextSize(activity.getResources().getDimension(R.dimen.selected_text_size));
        numberPicker.setSelectedTextSize(R.dimen.selected_text_size);
        numberPicker.setSelectedTypeface(Typeface.create(activity.getResources().getString(R.string.roboto_light), Typeface.NORMAL));
        numberPicker.setSelectedTypeface(activity.getResources().getString(R.string.roboto_light), Typeface.NORMAL);
        numberPicker.setSelectedTypeface(activity.getResources().getString(R.string.roboto_light));
        numberPicker.setSelectedTypeface(R.string.roboto_light, Typeface.NORMAL);
        numberPicker.setSelectedTypeface(R.string.roboto_light);
        numberPicker.setTextColor(ContextCompat.getColor(activity, R.color.dark_grey));
        numberPicker.setTextColorResource(R.color.dark_grey);
        numberPicker.setTextSize(activity.getResources().getDimension(R.dimen.text_size));
        numberPicker.setTextSize(R.dimen.text_size);
        numberPicker.setTypeface(Typeface.create(activity.getResources().getString(R.string.roboto_light), Typeface.NORMAL));
        numberPicker.setTypeface(activity.getResources().getString(R.string.roboto_light), Typeface.NORMAL);
        numberPicker.setTypeface(activity.getResources().getString(R.string.roboto_light));
        numberPicker.setTypeface(R.string.roboto_light, Typeface.NORMAL);
        numberPicker.setTypeface(R.string.roboto_light);
        // The range 0 to 100 matches the percentages the seek bar listener colours.
        numberPicker.setMaxValue(100);
        numberPicker.setMinValue(0);
        numberPicker.setFadingEdgeEnabled(false);
        numberPicker.setScrollerEnabled(true);
        // With wrapping on, scrolling past 100 returns to 0, and the listeners below push that
        // value to the seek bar.
        numberPicker.setWrapSelectorWheel(true);
        numberPicker.setAccessibilityDescriptionEnabled(true);

        numberPicker.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click on current value");
            }
        });

        // Picker changes drive the seek bar, whose listener then saves the value; this is the only
        // way picker input gets persisted.
        numberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, final int newVal) {
                speedBoostSeekBar.setProgress(newVal);
            }
        });

        // Each scroll-state change also pushes the picker's current value to the seek bar, which
        // catches the value the picker settles on.
        numberPicker.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                speedBoostSeekBar.setProgress(view.getValue());
            }
        });


        numberPickerUltraMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Click on current value");
            }
        });

        // Ultra-mode picker input goes through the ultra seek bar listener, so it is capped by
        // tier like a drag, and the picker is then set back to the capped value.
        numberPickerUltraMode.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, final int newVal) {
                ultraModeSeekBar.setProgress(newVal);
            }
        });

        numberPickerUltraMode.setOnScrollListener(new NumberPicker.OnScrollListener() {
            @Override
            public void onScrollStateChange(NumberPicker view, int scrollState) {
                ultraModeSeekBar.setProgress(view.getValue());
            }
        });
    }




    /**
     * Applies the on or off look from the switch's current state and sets isSpeedBoostOn and
     * isSpeedBoostTurnedOff to match. It is called only from the switch listener when
     * service_status is not 0.
     */
    private void setupSpeedBoostUIstate(){
        if(speedBoostOnOffSwitch.isChecked() == true) {
            // Turn on Speed Boost
            speedBoostSeekBar.setEnabled(false);
            speedBoostSeekBar.setAlpha(0.5f);
            numberPicker.setScrollerEnabled(false);
            numberPicker.setAlpha(0.5f);
            numberPicker.setEnabled(false);

            VPNOnOffActivity.isSpeedBoostOn = true;
            VPNOnOffActivity.isSpeedBoostTurnedOff = false;
            speedBoostStatusCircleView.setVisibility(View.VISIBLE);
            speedBoostStatus.setText(R.string.status_on);
            modeSelectorStatusIndicatorView.setImageResource(R.drawable.ic_baseline_power_settings_new_24);
            modeSelectorStatusIndicatorTextView.setText(R.string.status_on);
        } else {
            // Turn off Speed Boost
            speedBoostOnOffSwitch.setChecked(false);
            // Unlocks the seek bar and picker at full opacity so the memory percentage can be
            // changed again while boost is off.
            speedBoostSeekBar.setEnabled(true);
            speedBoostSeekBar.setAlpha(1f);
            numberPicker.setScrollerEnabled(true);
            numberPicker.setAlpha(1f);
            numberPicker.setEnabled(true);

            VPNOnOffActivity.isSpeedBoostOn = false;
            VPNOnOffActivity.isSpeedBoostTurnedOff = true;
            // The status circle stays visible in both states; only its text and the indicator icon
            // change.
            speedBoostStatusCircleView.setVisibility(View.VISIBLE);
            speedBoostStatus.setText(R.string.status_off);
            modeSelectorStatusIndicatorView.setImageResource(R.drawable.ic_baseline_power_settings_new_24_off);
            modeSelectorStatusIndicatorTextView.setText(R.string.status_off);

        }
    }

}
