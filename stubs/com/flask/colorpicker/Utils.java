// Stand-in for the QuadFlask colorpicker (com.flask.colorpicker), which is not served here:
// the colour helper, written from the calls of this app.
package com.flask.colorpicker;

import android.graphics.Color;

public class Utils {

    /**
     * Lightness of a colour from 0 (black) to 1, the brightness of its HSV form, the same value
     * LightnessSlider sets.
     */
    public static float lightnessOfColor(int color) {
        float[] hsv = new float[3];
        Color.colorToHSV(color, hsv);
        return hsv[2];
    }
}
