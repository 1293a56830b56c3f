/*
 * A Volley JSON object request that sends the current session token from NativeNetworkingManager
 * in an "X-Session-Token" header. It uses a 10-second initial timeout with Volley's default retry
 * count and backoff multiplier.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.nativenetworking.NativeNetworkingManager;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/********************************************************************************************************************
                                        * JSON object request required for Survey. Having separate
                                        * class is required in order to add the X-Session-Token to the headers
                                        * of the request.
 ********************************************************************************************************************/
public class SurveyJsonObjectRequest extends JsonObjectRequest {
    /**
     * Weak reference, so a queued request does not keep the context alive; without it, no token
     * header can be added.
     */
    private WeakReference<Context> context;

    public SurveyJsonObjectRequest(Context context, int method, String url, JSONObject jsonRequest,
                                   Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.context = new WeakReference<>(context);

        // 10000 ms is the initial timeout; DefaultRetryPolicy grows it by the backoff multiplier
        // on each retry.
        setRetryPolicy(new DefaultRetryPolicy(10000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        // A new map replaces the base request's headers, so only the session token is sent. When
        // the context has been collected, the request goes out with no headers at all.
        Map<String, String> params = new HashMap<String, String>();

        if(context.get() != null) {
            params.put("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
        }

        return params;
    }
}
