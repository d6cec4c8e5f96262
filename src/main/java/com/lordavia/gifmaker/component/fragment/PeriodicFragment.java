/*
 * Gives subclasses an onTick call once per second on the thread that created the fragment. A
 * single scheduler thread fires every 1000 ms after a 100 ms delay and posts tickRunnable to
 * mainHandler. onStop stops ticking, and onDestroy also shuts the scheduler down, after which
 * startTicking does nothing.
 */
package com.lordavia.gifmaker.component.fragment;

import android.os.Handler;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public abstract class PeriodicFragment extends BaseFragment {


    private final Handler mainHandler = new Handler();

    private final Runnable tickRunnable = new Runnable() {
        @Override
        public void run() {
            onTick();
        }
    };

    private ScheduledFuture<?> tickTask;
    protected final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();


    protected abstract void onTick();

    protected void startTicking() {
        // Cancels any earlier schedule first, so repeated calls never run two schedules at once.
        stopTicking();

        if (!executor.isShutdown()) {
            tickTask = executor.scheduleAtFixedRate(new Runnable() {
                @Override
                public void run() {
                    mainHandler.post(tickRunnable);
                }
            }, 100, 1000, TimeUnit.MILLISECONDS);
        }
    }

    protected void stopTicking() {
        if (tickTask != null) {
            // cancel(false) does not interrupt a run in progress, and a tick already posted to the
            // handler still runs.
            tickTask.cancel(false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopTicking();
        executor.shutdown();
    }

    @Override
    public void onStop() {
        super.onStop();
        stopTicking();
    }
}
