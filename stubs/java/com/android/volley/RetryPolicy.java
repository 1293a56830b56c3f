/*
 * Stand-in for com.android.volley.RetryPolicy of the modified Volley (not served by the registry).
 */
package com.android.volley;

public interface RetryPolicy {

    /** Timeout in ms for the next attempt (connect and read). */
    int getCurrentTimeout();

    /** Retries made so far. */
    int getCurrentRetryCount();

    /** Prepares the next attempt, or throws the error when no retry is left. */
    void retry(VolleyError error) throws VolleyError;
}
