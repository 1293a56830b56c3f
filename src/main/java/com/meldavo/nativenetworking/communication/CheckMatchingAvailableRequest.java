/*
 * A Volley JSON request that sends the current session token as an X-Session-Token header and uses
 * a fixed retry policy; the caller supplies the method, URL, body and listeners.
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

public class CheckMatchingAvailableRequest extends JsonObjectRequest {

    private WeakReference<Context> context;

    public CheckMatchingAvailableRequest(Context context, int method, String url, JSONObject jsonRequest, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
        this.context = new WeakReference<Context>(context);
        // The first attempt times out after 10000 ms, with one retry and a backoff multiplier of
        // 1. The retry therefore gets 10000 + 10000×1 = 20000 ms.
        DefaultRetryPolicy dr = new DefaultRetryPolicy(10000, 1, 1);
        this.setRetryPolicy(dr);
    }

    @Override
    public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // With the Context collected, the request goes out with no headers at all.
        if(this.context.get() != null){
            headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
        }
        return headers;
    }
}
