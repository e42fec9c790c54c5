package jp.ne.wi2.psa.view;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatSeekBar;

/**
 * SeekBar with a lower bound on every API level. getProgress() returns the value in
 * [min, max], so listeners read the value itself (e.g. 1 to 5 for the RSSI level).
 */
public class CustomSeekBar extends AppCompatSeekBar {

    /** Lower bound kept here below API 26, where SeekBar has no setMin. */
    private int minValue = 0;

    public CustomSeekBar(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    /**
     * Call before setMaxValue.
     */
    public void setMinValue(int min) {
        // From API 26 the bar keeps the bound itself and minValue stays 0, so the shifts below add
        // nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setMin(min);
        } else {
            this.minValue = min;
        }
    }

    /**
     * Below API 26 this reads minValue, so a later setMinValue leaves the range wrong. Example,
     * min 1 and max 5: bar range 0 to 4.
     */
    public void setMaxValue(int max) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setMax(max);
        } else {
            // Below API 26 the bar runs from 0, so it is shifted down by the lower bound.
            setMax(max - minValue);
        }
    }

    /**
     * Moves the bar to value, clamped by the bar to [min, max]; animate only from API 24.
     */
    public void setProgressValue(int value, boolean animate) {
        // Example below API 26 with min 1: value 3 becomes progress 2, and getProgress returns 2 +
        // 1 = 3.
        int progress = value - minValue;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            setProgress(progress, animate);
        } else {
            setProgress(progress);
        }
    }

    @Override
    public synchronized int getProgress() {
        return super.getProgress() + minValue;
    }
}
