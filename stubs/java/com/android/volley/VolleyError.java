/*
 * Stand-in for com.android.volley.VolleyError of the modified Volley the app was written against
 * (not served by the registry). Carries the server's response when there was one.
 */
package com.android.volley;

public class VolleyError extends Exception {

    /** The response the server sent, or null when no response arrived (timeout, no connection). */
    public final NetworkResponse networkResponse;

    public VolleyError() {
        networkResponse = null;
    }

    public VolleyError(String message) {
        super(message);
        networkResponse = null;
    }

    public VolleyError(Throwable cause) {
        super(cause);
        networkResponse = null;
    }

    public VolleyError(NetworkResponse response) {
        super("HTTP " + response.statusCode);
        networkResponse = response;
    }
}
