package io.feeeei.circleseekbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/**
 * Stand-in for io.feeeei.circleseekbar.CircleSeekBar, which no registry here serves. The app only
 * declares a field of this type (SpeedBoost.circleSeekBar) and calls none of its members.
 */
public class CircleSeekBar extends View {
    public CircleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
