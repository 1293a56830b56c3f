/*
 * Stand-in for com.artifex.mupdf.AsyncTask (MuPDF's copy of Android's AsyncTask; the MuPDF module
 * is not served): it is Android's AsyncTask.
 */
package com.artifex.mupdf;

public abstract class AsyncTask<Params, Progress, Result> extends android.os.AsyncTask<Params, Progress, Result> {
}
