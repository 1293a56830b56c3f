/*
 * Stand-in for com.android.volley.Response of the modified Volley (not served by the registry).
 * Its listeners get the request and this Response along with the result; isCachedResponse() tells
 * a copy read from the queue's cache (delivered before the network answer) from a network one.
 */
package com.android.volley;

public class Response<T> {

    public interface Listener<T> {
        void onResponse(Request<T> request, T response, Response<T> fullResponse);
    }

    public interface ErrorListener {
        void onErrorResponse(Request<?> request, VolleyError error);
    }

    public final T result;
    public final VolleyError error;
    /** Set by the queue when this response was parsed from its cache. */
    boolean cached;

    private Response(T result, VolleyError error) {
        this.result = result;
        this.error = error;
    }

    public static <T> Response<T> success(T result) {
        return new Response<>(result, null);
    }

    public static <T> Response<T> error(VolleyError error) {
        return new Response<>(null, error);
    }

    public boolean isSuccess() {
        return error == null;
    }

    public boolean isCachedResponse() {
        return cached;
    }
}
