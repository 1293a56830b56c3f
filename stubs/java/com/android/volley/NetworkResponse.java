/*
 * Stand-in for com.android.volley.NetworkResponse of the modified Volley (not served by the
 * registry). data is the body as received; processedData is the body after Request.unpackData
 * (gzip removed).
 */
package com.android.volley;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

public class NetworkResponse {

    public final int statusCode;
    public final byte[] data;
    /** Response headers; names are matched case-insensitively ("ETag", "Etag", "etag"). */
    public final Map<String, String> headers;
    /** The unpacked body, set by Request.unpackData. */
    public byte[] processedData;

    public NetworkResponse(int statusCode, byte[] data, Map<String, String> headers) {
        this.statusCode = statusCode;
        this.data = data != null ? data : new byte[0];
        Map<String, String> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) {
            map.putAll(headers);
        }
        this.headers = Collections.unmodifiableMap(map);
    }
}
