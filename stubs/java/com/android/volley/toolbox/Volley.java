/*
 * Stand-in for com.android.volley.toolbox.Volley of the modified Volley the app was written against
 * (not served by the registry): builds a RequestQueue whose disk cache lives in its own directory
 * under the app's cache dir.
 */
package com.android.volley.toolbox;

import android.content.Context;

import com.android.volley.RequestQueue;

import java.io.File;

public class Volley {

    /**
     * @param context       any context; its cache dir holds the queue's cache
     * @param cacheDirName  name of the cache directory, one per queue
     * @param cacheSizeInMB size limit of that cache
     * @param flag1         a flag of the modified Volley's factory that every caller passes as
     *                      false; it has no effect here
     * @param flag2         likewise
     * @return a queue that still has to be started
     */
    public static RequestQueue newRequestQueue(Context context, String cacheDirName, int cacheSizeInMB, boolean flag1, boolean flag2) {
        File cacheDir = new File(context.getCacheDir(), cacheDirName);
        return new RequestQueue(cacheDir, cacheSizeInMB * 1024L * 1024L);
    }
}
