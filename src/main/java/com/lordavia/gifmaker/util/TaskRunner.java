/*
 * One static entry point through which the app's AsyncTasks are started, with no arguments passed
 * to doInBackground.
 */
package com.lordavia.gifmaker.util;

import android.os.AsyncTask;

/**
 * Starts AsyncTasks on the shared thread pool, so a long task (a GIF decode or save) does not hold
 * back the others. Must be called on the main thread, like AsyncTask.execute.
 */
public class TaskRunner {

    @SuppressWarnings("unchecked")
    public static void execute(AsyncTask task) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
}
