/*
 * Stand-in for com.android.volley.toolbox.JsonArrayRequest of the modified Volley (not served by
 * the registry): a GET whose unpacked answer is parsed as a JSONArray.
 */
package com.android.volley.toolbox;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;

public class JsonArrayRequest extends Request<JSONArray> {

    public JsonArrayRequest(String url, Response.Listener<JSONArray> listener, Response.ErrorListener errorListener) {
        super(Method.GET, url, listener, errorListener);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        try {
            return Response.success(new JSONArray(new String(response.processedData, parseCharset(response.headers))));
        } catch (UnsupportedEncodingException | JSONException e) {
            return Response.error(new VolleyError(e));
        }
    }
}
