/*
 * Stand-in for com.arasthel.asyncjob.AsyncJob (the AsyncJob library, not served by the registry):
 * runs a job on a background thread (or a given executor) and posts jobs to the main thread.
 */
package com.arasthel.asyncjob;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.FutureTask;

public class AsyncJob {

    public interface OnBackgroundJob {
        void doOnBackground();
    }

    public interface OnMainThreadJob {
        void doInUIThread();
    }

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /** Runs the job on a new background thread. */
    public static void doInBackground(final OnBackgroundJob job) {
        new Thread(job::doOnBackground, "AsyncJob").start();
    }

    /** Runs the job on the executor; the returned task can be cancelled. */
    public static FutureTask<Void> doInBackground(final OnBackgroundJob job, ExecutorService executor) {
        FutureTask<Void> task = new FutureTask<>(job::doOnBackground, null);
        executor.submit(task);
        return task;
    }

    /** Runs the job on the main thread: at once when called there, otherwise posted. */
    public static void doOnMainThread(final OnMainThreadJob job) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            job.doInUIThread();
        } else {
            MAIN.post(job::doInUIThread);
        }
    }
}
