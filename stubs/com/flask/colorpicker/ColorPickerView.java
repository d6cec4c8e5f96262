// Stand-in for the QuadFlask colorpicker (com.flask.colorpicker), which is not served here:
// a colour wheel written from the calls of this app.
package com.flask.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.flask.colorpicker.slider.LightnessSlider;

/**
 * A hue and saturation wheel: the angle of a touch picks the hue, its distance from the centre
 * the saturation. The lightness comes from the attached LightnessSlider.
 */
public class ColorPickerView extends View {
    private final Paint huePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint saturationPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint shadePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint markerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float[] hsv = {0f, 0f, 1f};
    private int alpha = 0xFF;
    private LightnessSlider lightnessSlider;

    public ColorPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        markerPaint.setStyle(Paint.Style.STROKE);
        markerPaint.setStrokeWidth(4);
    }

    public void setLightnessSlider(LightnessSlider slider) {
        lightnessSlider = slider;
        slider.setColorPicker(this);
        slider.setColor(getSelectedColor());
    }

    /**
     * Sets the colour the picker starts from. With updateSlider the slider shows its lightness.
     */
    public void setInitialColor(int color, boolean updateSlider) {
        alpha = Color.alpha(color);
        Color.colorToHSV(color, hsv);
        if (updateSlider && lightnessSlider != null) {
            lightnessSlider.setColor(color);
        }
        invalidate();
    }

    public int getSelectedColor() {
        return Color.HSVToColor(alpha, hsv);
    }

    /**
     * Called by the slider with a lightness from 0 to 1.
     */
    public void setLightness(float lightness) {
        hsv[2] = lightness;
        invalidate();
    }

    private float radius() {
        return Math.min(getWidth(), getHeight()) / 2f;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        int[] hues = new int[7];
        for (int i = 0; i < hues.length; i++) {
            hues[i] = Color.HSVToColor(new float[]{i * 60f % 360f, 1f, 1f});
        }
        huePaint.setShader(new SweepGradient(w / 2f, h / 2f, hues, null));
        if (radius() > 0) {
            saturationPaint.setShader(new RadialGradient(w / 2f, h / 2f, radius(), Color.WHITE,
                    Color.TRANSPARENT, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        canvas.drawCircle(cx, cy, r, huePaint);
        canvas.drawCircle(cx, cy, r, saturationPaint);
        // Darkens the wheel as the lightness goes down.
        shadePaint.setColor(Color.argb(Math.round((1f - hsv[2]) * 255), 0, 0, 0));
        canvas.drawCircle(cx, cy, r, shadePaint);
        double angle = Math.toRadians(hsv[0]);
        float mx = cx + (float) Math.cos(angle) * hsv[1] * r;
        float my = cy + (float) Math.sin(angle) * hsv[1] * r;
        markerPaint.setColor(hsv[2] > 0.5f ? Color.BLACK : Color.WHITE);
        canvas.drawCircle(mx, my, 12, markerPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_MOVE
                || action == MotionEvent.ACTION_UP) {
            // This stub maps the touch straight to a continuous hue (angle) and saturation
            // (distance over the radius, capped at 1), unlike the QuadFlask picker, which snaps to
            // the nearest of its drawn colour circles and, on release, calls its colour-selected
            // listeners; this stub keeps no listeners, so only the slider hears of the change.
            float dx = event.getX() - getWidth() / 2f;
            float dy = event.getY() - getHeight() / 2f;
            float hue = (float) Math.toDegrees(Math.atan2(dy, dx));
            hsv[0] = hue < 0 ? hue + 360f : hue;
            hsv[1] = Math.min(1f, (float) Math.hypot(dx, dy) / Math.max(1f, radius()));
            if (lightnessSlider != null) {
                lightnessSlider.setColor(getSelectedColor());
            }
            invalidate();
            return true;
        }
        return super.onTouchEvent(event);
    }
}
