package com.meldavo.nativenetworking.list;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

/**
 * This class is used to manage volley request queues.
 */
public class VolleyNetworkQueue {

    private RequestQueue requestQueue;
    private static volatile VolleyNetworkQueue instance;
    private ImageLoader imageLoader;
    private RequestQueue imageQueue;

    /**
     * Get a VolleyNetworkQueue instance.
     *
     * @param context for getting the request queues from.
     * @return VolleyNetworkQueue instance
     */
    public static VolleyNetworkQueue getInstance(final Context context) {
        // The next two if statements provide a check for singleton as well as "double-checking".
        if (instance == null) {
            // The lock is taken only while the instance is missing. The second null check stops
            // two threads that both saw null from building two sets of queues.
            synchronized (VolleyNetworkQueue.class) {
                if (instance == null) {
                    // The application context is kept, so the singleton holds no Activity.
                    instance = new VolleyNetworkQueue(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Clear the instance of the VolleyNetworkQueue.
     */
    public static void clearInstance() {
        // Pending requests on the responses queue are cancelled, and both queues are stopped.
        if (instance != null && instance.requestQueue != null) {
            instance.requestQueue.cancelAll(new RequestQueue.RequestFilter() {
                @Override
                public boolean apply(Request<?> request) {
                    // Cancel all requests.
                    return true;
                }
            });
            instance.requestQueue.stop();
        }
        if (instance != null && instance.imageQueue != null) {
            instance.imageQueue.stop();
        }

        // The next getInstance call builds fresh queues.
        instance = null;
    }

    /**
     * Constructor.
     *
     * @param context to retrieve the volley request queues with.
     */
    private VolleyNetworkQueue(final Context context) {
        // JSON requests and image downloads use separate queues, so images do not wait behind API
        // calls.
        requestQueue = Volley.newRequestQueue(context.getApplicationContext(), "responses", 10, false, false);
        // Each queue is started right away; requests added later run without another start call.
        requestQueue.start();

        final RequestQueue queue = Volley.newRequestQueue(context.getApplicationContext(), "images", 10, false, false);
        queue.start();
        imageQueue = queue;

        // Images are loaded through their own queue.
        final ImageCacheManager cache = new ImageCacheManager();
        // Images are cached in memory by URL through ImageCacheManager, up to 20 MB of bitmap
        // data.
        imageLoader = new ImageLoader(queue, cache);
    }

    /**
     * Get the image loader.
     *
     * @return imageLoader.
     */
    public ImageLoader getImageLoader() {
        return imageLoader;
    }

    /**
     * Send a JSON request to the server.
     *
     * @param jsonRequest Request to be send.
     */
    public void sendJSONRequest(final Request<?> jsonRequest) {
        // Null requests, and calls made while no queue exists, are ignored silently.
        if (requestQueue != null && jsonRequest != null) {
            requestQueue.add(jsonRequest);
        }
    }

    /**
     * @param tag A given tag object.
     */
    public void cancelAllWithTag(final Object tag) {
        // Cancels only on the responses queue; image requests are unaffected.
        requestQueue.cancelAll(tag);
    }
}
