package com.bravador.app.helpers;

import android.os.AsyncTask;

/**
 * Starts the sync tasks on the thread pool, so syncs run side by side instead of one after the
 * other on AsyncTask's serial executor.
 */
public class async_tasks {
    public static void execute(AsyncTask<String, ?, ?> task, String... params) {
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
}
