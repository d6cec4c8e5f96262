package com.lordavia.watermark.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.RadioButton;

import com.lordavia.gifmaker.R;

/**
 * 实现RadioButton的按钮图标水平居中显示
 *
 */
public class RadioButtonCenter extends RadioButton {
    Drawable indicator;
	/**
	 * Reads the button drawable from the android:button attribute, then swaps in a transparent one.
	 * The superclass then draws no indicator, and onDraw draws the saved one centered
	 * horizontally.
	 */
	public RadioButtonCenter(Context context, AttributeSet attrs) {
		super(context,attrs);
        indicator = context.obtainStyledAttributes(attrs, R.styleable.CompoundButton, 0,0)
                .getDrawable(R.styleable.CompoundButton_android_button);
        setButtonDrawable(android.R.color.transparent);
	}
	
	@Override
	protected void onDraw(Canvas canvas){
		super.onDraw(canvas);
        if (indicator != null) {
            // Copies the view's drawable state so the indicator follows checked and pressed
            // states.
            indicator.setState(getDrawableState());
            int height = indicator.getIntrinsicHeight();
            int width = indicator.getIntrinsicWidth();
            int verticalGravity = getGravity() & Gravity.VERTICAL_GRAVITY_MASK;
            int top = 0;
            // Only BOTTOM and CENTER_VERTICAL move the indicator. Every other gravity keeps top at
            // 0.
            switch (verticalGravity) {
                case Gravity.BOTTOM:
                    // Align it with the bottom of the TextView
                    top = getHeight() - height;
                    break;
                case Gravity.CENTER_VERTICAL:
                    // Center it vertically
                    top = (getHeight() - height) / 2;
                    break;
            }
            int left = (getWidth() - width) / 2;

            indicator.setBounds(left, top, left + width, top + height);
            indicator.draw(canvas);

        }
	}

}
