/*
 * Stand-in for org.florescu.android.rangeseekbar.RangeSeekBar: the served 0.3.0 has none of the
 * members the app calls. Written from its callers (VideoDecodeFragment, SpeedValueSeekBarView): a
 * bar with two thumbs the user drags, each showing its value through the text formatter, and a
 * label at either end.
 */
package org.florescu.android.rangeseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar<T extends Number> extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float thumbRadius, textSize, gap;
    private T absoluteMin, absoluteMax;
    // Thumb positions from 0 (absoluteMin) to 1 (absoluteMax).
    private double normalizedMin = 0d, normalizedMax = 1d;
    // Longest span the thumbs may enclose, in values; 0 leaves it open.
    private int rangeLength = 0;
    private String leftLabel, rightLabel;
    private OnRangeSeekBarChangeListener<T> listener;
    private TextFormatterAdapter textFormatter;
    // Which thumb the current touch drags.
    private boolean minThumbPressed;

    public RangeSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        thumbRadius = 10 * density;
        textSize = 12 * density;
        gap = 4 * density;
        paint.setTextSize(textSize);
    }

    /**
     * Sets the values the bar spans; the whole span becomes selected.
     */
    public void setRangeValues(T min, T max) {
        absoluteMin = min;
        absoluteMax = max;
        normalizedMin = 0d;
        normalizedMax = 1d;
        invalidate();
    }

    public void setSelectedMinValue(T value) {
        normalizedMin = Math.max(0d, Math.min(toNormalized(value), normalizedMax));
        invalidate();
    }

    public void setSelectedMaxValue(T value) {
        normalizedMax = Math.min(1d, Math.max(toNormalized(value), normalizedMin));
        invalidate();
    }

    public T getSelectedMinValue() {
        return toValue(normalizedMin);
    }

    public T getSelectedMaxValue() {
        return toValue(normalizedMax);
    }

    public void setNormalizedRangLength(int length) {
        rangeLength = length;
    }

    public void setLeftLabel(String label) {
        leftLabel = label;
        invalidate();
    }

    public void setRightLabel(String label) {
        rightLabel = label;
        invalidate();
    }

    public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
        this.listener = listener;
    }

    public void setTextFormatterAdapter(TextFormatterAdapter formatter) {
        textFormatter = formatter;
        invalidate();
    }

    private double span() {
        return absoluteMax.doubleValue() - absoluteMin.doubleValue();
    }

    private double toNormalized(T value) {
        // An empty span (a clip under one second) keeps both thumbs at the start.
        return span() == 0 ? 0d : (value.doubleValue() - absoluteMin.doubleValue()) / span();
    }

    @SuppressWarnings("unchecked")
    private T toValue(double normalized) {
        double value = absoluteMin.doubleValue() + normalized * span();
        // Only Integer keeps its type; any other Number comes back as Float, whereas the library
        // keeps the type of the range values, Long, Double, Short, Byte and BigDecimal included.
        if (absoluteMin instanceof Integer) {
            return (T) Integer.valueOf((int) Math.round(value));
        }
        return (T) Float.valueOf((float) value);
    }

    private float barLeft() {
        return getPaddingLeft() + thumbRadius;
    }

    private float barRight() {
        return getWidth() - getPaddingRight() - thumbRadius;
    }

    private float toX(double normalized) {
        return (float) (barLeft() + normalized * (barRight() - barLeft()));
    }

    private String formatValue(T value) {
        String text = String.valueOf(value);
        return textFormatter == null ? text : textFormatter.format(text);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = resolveSize((int) (200 * getResources().getDisplayMetrics().density), widthMeasureSpec);
        int height = resolveSize((int) (getPaddingTop() + getPaddingBottom() + 2 * (textSize + gap + thumbRadius) + gap), heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float barY = getPaddingTop() + textSize + gap + thumbRadius;
        float minX = toX(normalizedMin);
        float maxX = toX(normalizedMax);
        paint.setStrokeWidth(thumbRadius / 2);
        paint.setColor(0xFFBDBDBD);
        canvas.drawLine(barLeft(), barY, barRight(), barY, paint);
        paint.setColor(0xFF3F51B5);
        canvas.drawLine(minX, barY, maxX, barY, paint);
        canvas.drawCircle(minX, barY, thumbRadius, paint);
        canvas.drawCircle(maxX, barY, thumbRadius, paint);

        paint.setColor(0xFF424242);
        paint.setTextAlign(Paint.Align.CENTER);
        drawValue(canvas, formatValue(getSelectedMinValue()), minX);
        drawValue(canvas, formatValue(getSelectedMaxValue()), maxX);
        float labelY = barY + thumbRadius + gap + textSize;
        if (leftLabel != null) {
            paint.setTextAlign(Paint.Align.LEFT);
            canvas.drawText(leftLabel, getPaddingLeft(), labelY, paint);
        }
        if (rightLabel != null) {
            paint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(rightLabel, getWidth() - getPaddingRight(), labelY, paint);
        }
    }

    /**
     * Draws a thumb's value centred over it, moved in where it would pass an edge of the view.
     */
    private void drawValue(Canvas canvas, String text, float x) {
        float half = paint.measureText(text) / 2;
        x = Math.max(getPaddingLeft() + half, Math.min(x, getWidth() - getPaddingRight() - half));
        canvas.drawText(text, x, getPaddingTop() + textSize, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The thumb nearer the touch follows it; on a tie the side of the touch decides.
            float minX = toX(normalizedMin), maxX = toX(normalizedMax);
            float toMin = Math.abs(x - minX), toMax = Math.abs(x - maxX);
            // Any touch on the view grabs the nearer thumb and moves it there; the library moves a
            // thumb only when the touch lands on that thumb.
            minThumbPressed = toMin < toMax || (toMin == toMax && x < minX);
            getParent().requestDisallowInterceptTouchEvent(true);
            trackTouch(x);
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE) {
            trackTouch(x);
        }
        return true;
    }

    private void trackTouch(float x) {
        double n = Math.max(0d, Math.min(1d, (x - barLeft()) / (barRight() - barLeft())));
        double maxSpan = rangeLength > 0 ? rangeLength / span() : 1d;
        if (minThumbPressed) {
            normalizedMin = Math.max(Math.min(n, normalizedMax), normalizedMax - maxSpan);
        } else {
            normalizedMax = Math.min(Math.max(n, normalizedMin), normalizedMin + maxSpan);
        }
        invalidate();
        // The listener hears every down and move; the library, by default, tells it only when the
        // finger lifts, unless notifyWhileDragging is set.
        if (listener != null) {
            listener.onRangeSeekBarValuesChanged(this, getSelectedMinValue(), getSelectedMaxValue());
        }
    }

    /**
     * Told the selected values whenever a thumb moves.
     */
    public interface OnRangeSeekBarChangeListener<T extends Number> {
        void onRangeSeekBarValuesChanged(RangeSeekBar<T> bar, T minValue, T maxValue);
    }

    /**
     * Turns the text of a thumb's value into the text drawn at that thumb.
     */
    public interface TextFormatterAdapter {
        String format(String text);
    }
}
