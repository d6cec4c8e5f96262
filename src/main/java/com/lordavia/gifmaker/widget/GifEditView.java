/*
 * Plays an animation in an image view by fetching frames on a worker thread and posting them to
 * the main thread. play and playFrom start the worker, which loops: fetch the frame at frameIndex
 * from the FrameSourceAdapter, post showFrameTask, step the index, then sleep for the header's
 * delay less the fetch time. halt ends the loop and interrupts the sleep; stop also drops the
 * current frame. The header must be set before play, since the worker reads it on every pass.
 */
package com.lordavia.gifmaker.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.util.Log;

public class GifEditView extends AppCompatImageView implements Runnable {

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private long fixedDelay = -1;
    private volatile boolean stopping;
    /**
     * playing asks the worker to keep looping; pending makes it show at least one frame after play
     * even if halt comes first, and is cleared after that first pass.
     */
    private volatile boolean playing, pending;
    private volatile Thread animThread;
    private Bitmap currentFrame;
    // The index of currentFrame, which frameIndex has already left behind when the frame shows.
    private volatile int shownIndex;
    private OnAnimationStopListener stopListener = null;
    private OnAnimationStartListener startListener = null;
    private OnFrameReadListener frameReadListener;

    private FrameSourceAdapter frameSource;

    /**
     * loopCount counts passes over the frames; frameIndex is the next frame the worker fetches.
     */
    private int loopCount = 0, frameIndex = 0;
    private GifEditHeader header = null;

    public GifEditView(Context context) {
        super(context);
    }

    public GifEditView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


    public interface FrameSourceAdapter {
        Bitmap getFrame(int index);
    }

    /**
     * True only when playback is requested and no worker exists, so a running worker is reused.
     */
    private boolean needsThread() {
        return (playing || pending) && animThread == null;
    }

    private boolean hasMoreFrames() {
        boolean playFurther = false;
        // Counts a pass each time the last frame comes up; a single-frame header plays once.
        // Otherwise play goes on while header loopCount is 0, meaning no limit, or the count has
        // not passed it: with 3 frames and loopCount 2 the count reaches 3 on the third pass, so
        // the frames play three times.
        if (getGifEditHeader().frameCount > 0) {
            if (frameIndex == getGifEditHeader().frameCount - 1) {
                loopCount ++;
                if (getGifEditHeader().frameCount == 1) {
                    return false;
                }
            }
            playFurther = getGifEditHeader().loopCount == 0 ||
                    loopCount <= getGifEditHeader().loopCount;
        }

        return  playFurther;
    }

    /**
     * Synchronized so two calls cannot both see no worker and start two threads.
     */
    private synchronized void startThread() {
        if (needsThread()) {
            animThread = new Thread(this);
            animThread.start();
        }
    }

    public void play(int startIndex) {
        // Set even while already playing, so a running worker continues from startIndex; loopCount
        // is kept, unlike in playFrom.
        frameIndex = startIndex;
        if (!playing) {
            playing = true;
            pending = true;
            startThread();
        }
    }

    public boolean isPlaying() {
        return playing;
    }

    public void halt() {
        playing = false;
        // Dropping the reference lets a later play start a new worker at once; the old one exits
        // after its sleep and leaves the stop notice to the new one.
        if (animThread != null) {
            animThread.interrupt();
            animThread = null;
        }
    }

    public void playFrom(int startIndex) {
        loopCount = 0;
        play(startIndex);
    }

    public void stop() {
        playing = false;
        pending = false;
        stopping = true;
        halt();
        // Forgets the frame and resets stopping on the main thread; the worker posts the same task
        // when it exits with stopping set.
        mainHandler.post(clearFrameTask);
    }

    public GifEditHeader getGifEditHeader() {
        return header;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Ends playback so the worker stops fetching frames for a detached view.
        stop();
    }

    /**
     * Runs on the main thread and reads currentFrame and shownIndex when it runs, not when it is
     * posted.
     */
    private final Runnable showFrameTask = new Runnable() {
        @Override
        public void run() {
            // A bitmap recycled after the fetch is skipped, since drawing a recycled bitmap
            // throws.
            if (currentFrame != null && !currentFrame.isRecycled()) {
                setImageBitmap(currentFrame);
                if (frameReadListener != null) {
                    frameReadListener.onFrameRead(shownIndex);
                }
            }
        }

    };
    private final Runnable clearFrameTask = new Runnable() {
        @Override
        public void run() {
            currentFrame = null;
            animThread = null;
            stopping = false;
        }
    };

    @Override
    public void run() {
        if (startListener != null) {
            mainHandler.post(startNotifier);
        }

        while (playing || pending) {
            final boolean hasNext = hasMoreFrames();

            // Timing starts before the fetch so its cost comes out of the delay: a 100 ms delay
            // with a 30 ms fetch sleeps 70 ms.
            long start = System.nanoTime();

            try {
                if (frameSource != null) {
                    currentFrame = frameSource.getFrame(frameIndex);
                    shownIndex = frameIndex;
                }
                mainHandler.post(showFrameTask);

                if (hasNext) {
                    // Wraps at the end, so with 3 frames index 2 goes to 0; it stays put once
                    // hasNext is false, so the stop listener gets the last shown frame.
                    frameIndex = (frameIndex + 1) % getGifEditHeader().frameCount;
                }

                if (currentFrame == null) {
                    // nothing to show: try again only while still playing
                    if (!playing) {
                        break;
                    }
                    continue;
                }
            } catch (ArrayIndexOutOfBoundsException | IllegalArgumentException e) {
                Log.w("EditGifView", e);
                // The frame that failed is passed over, not fetched again.
                if (hasNext) {
                    frameIndex = (frameIndex + 1) % getGifEditHeader().frameCount;
                }
            }

            final long frameTimeMillis = (System.nanoTime() - start) / 1000000;

            pending = false;
            // Ends after the last frame of the last pass, clearing playing so isPlaying reports
            // false.
            if (!playing || !hasNext) {
                playing = false;
                break;
            }
            try {
                int delay = (int) (getGifEditHeader().delay - frameTimeMillis);
                if (delay > 0) {
                    Thread.sleep(fixedDelay > 0 ? fixedDelay : delay);
                }
            } catch (InterruptedException e) {
                // woken early by halt()
            }

            // A thread that a later play() has replaced stops here too.
            if (!playing || animThread != Thread.currentThread()) {
                break;
            }
        }

        if (stopping) {
            mainHandler.post(clearFrameTask);
        }
        synchronized (this) {
            // The reference and the stop notice belong to the thread that replaced this one.
            if (animThread != null && animThread != Thread.currentThread()) {
                return;
            }
            animThread = null;
        }

        if (stopListener != null) {
            mainHandler.post(stopNotifier);
        }
    }

    public void setFrameSourceAdapter(FrameSourceAdapter frameSource) {
        this.frameSource = frameSource;
    }

    public void setGifEditHeader(GifEditHeader header) {
        this.header = header;
    }

    final Runnable stopNotifier = new Runnable() {
        @Override
        public void run() {
            stopListener.onAnimationStop(frameIndex);
        }
    };

    final Runnable startNotifier = new Runnable() {
        @Override
        public void run() {
            startListener.onAnimationStart();
        }
    };

    public static final class GifEditHeader {
        /**
         * Package-private so the view reads them directly; delay is in milliseconds, since run
         * subtracts the fetch time in ms from it.
         */
        int frameCount = 0, loopCount = 0, delay = 0, width = 0, height = 0;

        public int getDelay() {
            return delay;
        }

        public void setDelay(int delay) {
            this.delay = delay;
        }

        public int getFrameCount() {
            return frameCount;
        }

        public void setFrameCount(int frameCount) {
            this.frameCount = frameCount;
        }

        public int getLoopCount() {
            return loopCount;
        }

        public void setLoopCount(int loopCount) {
            // Negative counts become 0, which hasMoreFrames treats as looping without end.
            if (loopCount <= 0) {
                this.loopCount = 0;
            } else {
                this.loopCount = loopCount;
            }
        }

        public int getHeight() {
            return height;
        }

        public void setHeight(int height) {
            this.height = height;
        }

        public int getWidth() {
            return width;
        }

        public void setWidth(int width) {
            this.width = width;
        }
    }

    public void setOnAnimationStart(OnAnimationStartListener startListener) {
        this.startListener = startListener;
    }

    public void setOnAnimationStop(OnAnimationStopListener stopListener) {
        this.stopListener = stopListener;
    }

    public void setOnFrameRead(OnFrameReadListener frameReadListener) {
        this.frameReadListener = frameReadListener;
    }

    public interface OnAnimationStopListener {
        void onAnimationStop(int lastFrameIndex);
    }

    public interface OnFrameReadListener {
        void onFrameRead(int frameIndex);
    }

    public interface OnAnimationStartListener {
        void onAnimationStart();
    }
}
