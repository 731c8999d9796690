/*
 * One static helper: it chooses executeOnExecutor with THREAD_POOL_EXECUTOR or plain execute by
 * SDK level and passes the params on unchanged.
 */
package com.pelvalia.util;

import android.os.AsyncTask;
import android.os.Build;

/**
 * Runs an AsyncTask on the shared thread pool where the API allows it, so tasks do not wait for
 * each other on the serial executor.
 */
public class TaskExecutor {

    public static <P> void execute(AsyncTask<P, ?, ?> task, P... params) {
        // executeOnExecutor is only available from Honeycomb onwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        } else {
            // Older levels only have execute, whose executor the platform chooses.
            task.execute(params);
        }
    }
}
