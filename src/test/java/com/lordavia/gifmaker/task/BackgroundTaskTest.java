/*
 * Checks that a BackgroundTask run through TaskRunner calls compute on a worker thread and
 * onLoadFinished on the main looper's thread, passing compute's return value along.
 */
package com.lordavia.gifmaker.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lordavia.gifmaker.util.TaskRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    /**
     * volatile because the worker thread writes it and the test thread reads it.
     */
    private volatile Thread computeThread;
    private Thread resultThread;
    private Object result;

    @Test
    public void computesOffTheMainThreadAndDeliversOnIt() throws Exception {
        TaskRunner.execute(new BackgroundTask(new BackgroundTask.TaskCallback() {
            @Override
            public Object compute() {
                computeThread = Thread.currentThread();
                return "albums";
            }

            @Override
            public void onLoadFinished(Object r) {
                resultThread = Thread.currentThread();
                result = r;
            }
        }));
        // Polls up to 500 times at 10 ms, about five seconds; each pass runs what the worker
        // posted to the paused main looper, which is where result gets set.
        for (int i = 0; i < 500 && result == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("albums", result);
        assertNotSame(Looper.getMainLooper().getThread(), computeThread);
        assertSame(Looper.getMainLooper().getThread(), resultThread);
    }
}
