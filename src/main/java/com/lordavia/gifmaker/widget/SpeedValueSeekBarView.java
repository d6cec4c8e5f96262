package com.lordavia.gifmaker.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lordavia.gifmaker.R;

import org.florescu.android.rangeseekbar.RangeSeekBar;

/**
 * A panel around a {@link RangeSeekBar} that turns the selected speed percentage into a
 * frame delay in milliseconds.
 */

public class SpeedValueSeekBarView extends LinearLayout {
    protected OnValueChangeListener listener;
    protected RangeSeekBar<Float> rangeSeekBar;
    private float minDelay = 50f, maxDelay = 1000f, minPercent = 10f, maxPercent = 100f;


    public SpeedValueSeekBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(getContext()).inflate(getLayoutId(), this, true);
        setupSeekBar();
    }

    /**
     * Maps a speed percentage to a delay as minDelay + (1 - percent/100) * maxDelay, clamped to
     * [minDelay, maxDelay]. With the defaults, 100% gives 50 ms and 10% gives 950 ms, so a higher
     * speed means a shorter delay.
     */
    private int toDelay(float percent) {
        double correctedDelay = (int) (minDelay + ((1f - percent / 100f) * maxDelay));
        if (correctedDelay > maxDelay) {
            correctedDelay = maxDelay;
        } else if (correctedDelay < minDelay) {
            correctedDelay = minDelay;
        }

        return (int) (correctedDelay);
    }

    protected void setupSeekBar() {
        // The layout must contain R.id.rangeSeekbar1; otherwise findViewById returns null and the
        // next call fails.
        rangeSeekBar = findViewById(R.id.rangeSeekbar1);


        rangeSeekBar.setOnRangeSeekBarChangeListener(new RangeSeekBar.OnRangeSeekBarChangeListener<Float>() {
            @Override
            public void onRangeSeekBarValuesChanged(RangeSeekBar<Float> bar, Float minValue, Float maxValue) {
                if (listener != null) {
                    // Only the selected max value drives the delay.
                    listener.onValueChanged(toDelay(bar.getSelectedMaxValue()));
                }
            }
        });

        rangeSeekBar.setRangeValues(minPercent, maxPercent);

        rangeSeekBar.setLeftLabel(getContext().getString(R.string.slow));
        rangeSeekBar.setRightLabel(getContext().getString(R.string.fast));

        rangeSeekBar.setTextFormatterAdapter(new RangeSeekBar.TextFormatterAdapter() {
            @Override
            public String format(String text) {

                // The label text is parsed as a percentage and shown as its delay, so "100" is
                // shown as "50 ms".
                return Integer.toString(toDelay(Float.parseFloat(text))) + " ms";

            }
        });

    }

    protected int getLayoutId() {
        return R.layout.layout_speed_value_seekbar;

    }

    public void setOnValueChangeListener(OnValueChangeListener listener) {
        this.listener = listener;
    }

    /**
     * Callback interface having {@link #onValueChanged(int)}, which is called whenever the value
     * of this {@link SpeedValueSeekBarView} changes.
     */
    public interface OnValueChangeListener {
        /**
         * Called whenever the value of a {@link SpeedValueSeekBarView} changes.
         *
         * @param value The new value.
         */
        void onValueChanged(int value);
    }

    public void setValue(int value) {
        // The inverse of toDelay, (minDelay + maxDelay - value) * 100 / maxDelay, taken for half a
        // millisecond less so that toDelay's truncation gives value back rather than value - 1.
        rangeSeekBar.setSelectedMaxValue((minDelay + maxDelay - value - 0.5f) * 100f / maxDelay);
    }

}
