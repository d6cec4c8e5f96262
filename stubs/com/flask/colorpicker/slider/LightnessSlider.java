// Stand-in for the QuadFlask colorpicker (com.flask.colorpicker), which is not served here:
// the lightness bar, written from the calls of this app.
package com.flask.colorpicker.slider;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.ColorPickerView;

/**
 * A bar from black on the left to the picked colour at full lightness on the right. A touch sets
 * the lightness of the attached ColorPickerView.
 */
public class LightnessSlider extends View {
    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private ColorPickerView colorPicker;
    private int brightColor = Color.WHITE;
    private float lightness = 1f;

    public LightnessSlider(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePaint.setStyle(Paint.Style.STROKE);
        handlePaint.setStrokeWidth(6);
    }

    public void setColorPicker(ColorPickerView colorPicker) {
        this.colorPicker = colorPicker;
    }

    /**
     * Shows the colour's hue and saturation along the bar and its lightness at the handle.
     */
    public void setColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        lightness = hsv[2];
        hsv[2] = 1f;
        brightColor = Color.HSVToColor(hsv);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        barPaint.setShader(new LinearGradient(0, 0, getWidth(), 0, Color.BLACK, brightColor,
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, getWidth(), getHeight(), barPaint);
        float x = lightness * getWidth();
        handlePaint.setColor(lightness > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawLine(x, 0, x, getHeight(), handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            lightness = Math.max(0f, Math.min(1f, event.getX() / Math.max(1, getWidth())));
            if (colorPicker != null) {
                colorPicker.setLightness(lightness);
            }
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
