/*
 * Pins the results of SizeFormatter and ImageUtils with small worked inputs, each checked straight
 * against the returned string, bitmap or array.
 */
package com.lordavia.gifmaker.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The size, time and count labels, the GIF frame scaling and the sticker layer's view bounds.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilRulesTest {

    @Test
    public void fileSizesStepUpThroughTheUnits() {
        // 1023 is below one KB and stays in whole bytes; 1536 / 1024 = 1.5, printed with two
        // decimals.
        assertEquals("1023 B", SizeFormatter.formatSize(1023L));
        assertEquals("1.50 KB", SizeFormatter.formatSize(1536L));
        assertEquals("5.00 MB", SizeFormatter.formatSize(5L * 1024 * 1024));
    }

    @Test
    public void secondsReadAsMinutesAndHours() {
        // 75 s is 1 min 15 s; 3725 s is 1 h 2 min 5 s, with the hour unpadded.
        assertEquals("00:00", SizeFormatter.formatTime(0));
        assertEquals("01:15", SizeFormatter.formatTime(75));
        assertEquals("1:02:05", SizeFormatter.formatTime(3725));
    }

    @Test
    public void countIsEmptyWhenThereIsNothingToCount() {
        assertEquals("", SizeFormatter.formatCount(0.0));
        assertEquals("1,234", SizeFormatter.formatCount(1234.0));
    }

    @Test
    public void photoFramesKeepTheirRatioAndGifThumbnailsTakeTheExactSize() {
        Bitmap square = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        // Fitting 400x400 into 400x300 takes the smaller factor, 300/400, for both sides, which
        // gives 300x300.
        Bitmap fitted = ImageUtils.scaleBitmap(square, 400, 300, true);
        assertEquals(300, fitted.getWidth());
        assertEquals(300, fitted.getHeight());
        Bitmap exact = ImageUtils.scaleBitmap(square, 80, 60, false);
        assertEquals(80, exact.getWidth());
        assertEquals(60, exact.getHeight());
        // An equal size gives back the same bitmap instance rather than a copy.
        assertSame(square, ImageUtils.scaleBitmap(square, 400, 400, true));
    }

    @Test
    public void viewBoundsAreTheFittedImageInsideThePadding() {
        ImageView view = new ImageView(RuntimeEnvironment.getApplication());
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        view.setPadding(10, 20, 10, 20);
        view.setImageBitmap(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        view.measure(View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(440, View.MeasureSpec.EXACTLY));
        // Padding leaves 400x400; the 200x100 image scales by 2 to 400x200, so the top is 20 +
        // (400 - 200) / 2 = 120, and the array reads left, top, width, height.
        view.layout(0, 0, 420, 440);
        // 400x400 content: the 2:1 image fills the width and is centered vertically.
        assertArrayEquals(new int[]{10, 120, 400, 200}, ImageUtils.getViewBounds(view));
    }
}
