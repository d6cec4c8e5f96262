// Stand-in for android-gif-drawable (pl.droidsonroids.gif), whose native libraries cannot load
// here: only the members the app calls.
package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;

import com.lordavia.gifmaker.GifDecoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Plays a GIF decoded by the app's GifDecoder: each frame stays for its delay, and after the last
 * one play starts over at frame 0 and the listeners hear of the finished loop.
 */
public class GifDrawable extends Drawable implements Runnable {

    /** Delays under 20 ms are shown as 100 ms, as browsers do; 0 would spin the main thread. */
    private static final int SHORTEST_DELAY = 20;
    private static final int DEFAULT_DELAY = 100;

    private final GifDecoder decoder = new GifDecoder();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final List<AnimationListener> listeners = new ArrayList<>();
    private Bitmap frame;
    private int frameIndex = 0;
    private int loopNumber = 0;
    private boolean running;

    /**
     * @throws IOException when the bytes are not a GIF or hold no frame
     */
    public GifDrawable(byte[] bytes) throws IOException {
        // Nothing plays until start() is called; the library's drawable begins animating as soon
        // as it is made.
        decoder.read(bytes);
        if (decoder.getFrameCount() == 0) {
            throw new IOException("GIF without frames");
        }
        frame = decoder.decodeFrame(0);
    }

    public int getNumberOfFrames() {
        return decoder.getFrameCount();
    }

    public void addAnimationListener(AnimationListener listener) {
        listeners.add(listener);
    }

    /** A single frame has nothing to play. */
    public void start() {
        if (!running && decoder.getFrameCount() > 1) {
            running = true;
            scheduleNext();
        }
    }

    public void stop() {
        running = false;
        unscheduleSelf(this);
    }

    @Override
    public void run() {
        if (!running) {
            return;
        }
        // Loops without end; the library's drawable stops after the loop count the GIF declares.
        frameIndex = (frameIndex + 1) % decoder.getFrameCount();
        if (frameIndex == 0) {
            for (AnimationListener listener : listeners) {
                listener.onAnimationCompleted(loopNumber);
            }
            loopNumber++;
        }
        frame = decoder.decodeFrame(frameIndex);
        invalidateSelf();
        scheduleNext();
    }

    private void scheduleNext() {
        int delay = decoder.getDelay(frameIndex);
        scheduleSelf(this, SystemClock.uptimeMillis() + (delay < SHORTEST_DELAY ? DEFAULT_DELAY : delay));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(frame, null, getBounds(), paint);
    }

    @Override
    public int getIntrinsicWidth() {
        return decoder.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return decoder.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
