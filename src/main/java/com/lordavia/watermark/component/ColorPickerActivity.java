/*
 * Lets the user pick a color and hands it back as an int "_color" extra with RESULT_OK. An
 * incoming "_color" extra seeds the picker, and the lightness slider is attached to the picker so
 * both edit the same color. Only the OK button sets a result; every click, OK or cancel, finishes
 * the activity.
 */
package com.lordavia.watermark.component;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;
import com.flask.colorpicker.slider.LightnessSlider;
import com.lordavia.core.CoreApplication;
import com.lordavia.gifmaker.R;
import com.lordavia.gifmaker.component.BaseActivity;

public class ColorPickerActivity extends BaseActivity implements View.OnClickListener {

    private ColorPickerView colorPickerView;
    private LightnessSlider lightnessSlider;

    @Override
    protected int getLayoutRes() {
        return R.layout.activity_color_picker;
    }

    @Override
    public void onClick(View v) {
        // Cancel reaches finish() without setResult, so the caller gets the default canceled
        // result and no color extra.
        if (v.getId() == R.id.btn_ok) {
            int selectedColor = colorPickerView.getSelectedColor();
            Intent intent = new Intent();
            intent.putExtra("_color", selectedColor);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        colorPickerView = findViewById(R.id.color_picker_view);
        lightnessSlider = findViewById(R.id.v_lightness_slider);
        colorPickerView.setLightnessSlider(lightnessSlider);
        if (getIntent() != null && getIntent().hasExtra("_color")) {
            // The WHITE default applies only if the extra exists but is not an int, because
            // hasExtra has already ruled out a missing key.
            int color = getIntent().getExtras().getInt("_color", Color.WHITE);
            colorPickerView.setInitialColor(color, true);
        }
        findViewById(R.id.btn_ok).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);

        // Touches outside the window do not close the picker, so it ends only through the buttons
        // or back.
        setFinishOnTouchOutside(false);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // The start is reported only when the application is a CoreApplication; other application
        // classes are skipped silently.
        if (getApplication() instanceof CoreApplication) {
            ((CoreApplication) getApplication()).markActivityStarted();
        }
    }
}
