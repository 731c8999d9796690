package com.pelvalia.util;

import android.os.AsyncTask;

/**
 * Support for setting the priority on threads.
 * Use instead of an AsyncTask.
 *
 */
public abstract class PriorityAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    /**
     * Set by subclasses that run at another priority; applied to the worker thread in
     * doInBackground.
     */
    protected int threadPriority = Thread.NORM_PRIORITY;

    @Override
    protected final Result doInBackground(Params... objects) {
        // AsyncTask runs on pooled threads, so the name and priority set here stay on the thread
        // for later tasks.
        Thread current = Thread.currentThread();
        // threadName is called twice and should return the same value both times.
        if (threadName() != null) {
            current.setName(threadName());
        }
        current.setPriority(threadPriority);
        return runInBackground(objects);
    }

    /**
     * Returns a name for the thread, or null to leave it unchanged.
     */
    protected abstract String threadName();

    protected abstract Result runInBackground(Params... objects);
}
