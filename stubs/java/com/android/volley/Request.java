/*
 * Stand-in for com.android.volley.Request of the modified Volley the app was written against (not
 * served by the registry). Subclasses parse in parseNetworkResponseUnpacked, which gets the response
 * after unpackData has removed any gzip encoding; the listeners get the request with the result.
 */
package com.android.volley;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.io.ByteArrayInputStream;

public abstract class Request<T> {

    public interface Method {
        int GET = 0;
        int POST = 1;
        int PUT = 2;
        int DELETE = 3;
    }

    private final int method;
    private final String url;
    private final Response.Listener<T> listener;
    private final Response.ErrorListener errorListener;
    private Map<String, String> headers = Collections.emptyMap();
    private Object tag;
    private boolean shouldCache = true;
    private volatile boolean canceled;
    private RetryPolicy retryPolicy = new DefaultRetryPolicy();

    public Request(int method, String url, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        this.method = method;
        this.url = url;
        this.listener = listener;
        this.errorListener = errorListener;
    }

    public int getMethod() {
        return method;
    }

    public String getUrl() {
        return url;
    }

    /** Key of the cached copy: the URL for GET, method and URL otherwise. */
    public String getCacheKey() {
        return method == Method.GET ? url : method + ":" + url;
    }

    public Request<?> setTag(Object tag) {
        this.tag = tag;
        return this;
    }

    public Object getTag() {
        return tag;
    }

    public final Request<?> setShouldCache(boolean shouldCache) {
        this.shouldCache = shouldCache;
        return this;
    }

    public final boolean shouldCache() {
        return shouldCache;
    }

    public Request<?> setRetryPolicy(RetryPolicy retryPolicy) {
        this.retryPolicy = retryPolicy;
        return this;
    }

    public RetryPolicy getRetryPolicy() {
        return retryPolicy;
    }

    /** Headers sent with the request; getHeaders() returns them unless a subclass overrides it. */
    public void setHeaders(Map<String, String> headers) {
        this.headers = headers != null ? new HashMap<>(headers) : Collections.<String, String>emptyMap();
    }

    public Map<String, String> getHeaders() throws AuthFailureError {
        return headers;
    }

    /** The body to send, or null for none. */
    public byte[] getBody() throws AuthFailureError {
        return null;
    }

    public String getBodyContentType() {
        return "application/x-www-form-urlencoded; charset=UTF-8";
    }

    public void cancel() {
        canceled = true;
    }

    public boolean isCanceled() {
        return canceled;
    }

    /**
     * Sets processedData on the response (and returns it): the body with its gzip content
     * encoding removed, or the body as it came when it is not gzipped.
     */
    public static NetworkResponse unpackData(NetworkResponse response) {
        if (response.processedData != null) {
            return response;
        }
        byte[] data = response.data;
        String encoding = response.headers.get("Content-Encoding");
        boolean gzipMagic = data.length > 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b;
        if ((encoding != null && encoding.toLowerCase().contains("gzip")) || gzipMagic) {
            try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
                data = out.toByteArray();
            } catch (IOException e) {
                // Not valid gzip after all: the body is used as it came.
            }
        }
        response.processedData = data;
        return response;
    }

    /** Called by the queue on a worker thread: unpacks the body, then lets the subclass parse it. */
    public Response<T> parseNetworkResponse(NetworkResponse response) {
        return parseNetworkResponseUnpacked(unpackData(response));
    }

    protected abstract Response<T> parseNetworkResponseUnpacked(NetworkResponse response);

    /** Called on the main thread with a successful response. */
    protected void deliverResponse(Response<T> response) {
        if (listener != null) {
            listener.onResponse(this, response.result, response);
        }
    }

    /** Called on the main thread with the error that ended the request. */
    public void deliverError(VolleyError error) {
        if (errorListener != null) {
            errorListener.onErrorResponse(this, error);
        }
    }

    /** Charset named by the Content-Type header, UTF-8 when none is named. */
    protected static String parseCharset(Map<String, String> headers) {
        String contentType = headers.get("Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].equalsIgnoreCase("charset")) {
                    return pair[1].trim();
                }
            }
        }
        return "UTF-8";
    }
}
