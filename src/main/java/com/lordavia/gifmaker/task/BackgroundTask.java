/*
 * Adapts a two-method callback to AsyncTask, so callers supply only the work and the handling of
 * its result, with no parameters or progress.
 */
package com.lordavia.gifmaker.task;

import android.os.AsyncTask;

/**
 * Runs the callback's compute() off the main thread and hands its result, which may be null, to
 * onLoadFinished on the main thread. Started through TaskRunner.execute.
 */
public class BackgroundTask extends AsyncTask<Object, Object, Object> {

    public interface TaskCallback {
        /**
         * Runs on the task's background thread.
         */
        Object compute();

        /**
         * Runs on the main thread with what compute() returned.
         */
        void onLoadFinished(Object result);
    }

    private final TaskCallback callback;

    public BackgroundTask(TaskCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Object doInBackground(Object... params) {
        // The execute params are ignored; the callback holds whatever input it needs.
        return callback.compute();
    }

    /**
     * If the task is cancelled, AsyncTask skips onPostExecute, so onLoadFinished is not called.
     */
    @Override
    protected void onPostExecute(Object result) {
        callback.onLoadFinished(result);
    }
}
