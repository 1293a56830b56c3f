/*
 * Stand-in for com.android.volley.RequestQueue of the modified Volley the app was written against
 * (not served by the registry). A working queue: requests are sent over HTTP (HttpURLConnection) on
 * a pool of background threads, timeouts and retries follow each request's RetryPolicy, GET
 * responses of requests that should be cached are kept in a disk cache (a stale copy is delivered
 * first, marked isCachedResponse(), then the network answer), and every result or error is
 * delivered on the main thread.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class RequestQueue {

    public interface RequestFilter {
        boolean apply(Request<?> request);
    }

    private static final int THREAD_POOL_SIZE = 4;
    /**
     * Only four method codes are mapped to verbs in this stub. A request whose getMethod() is past
     * DELETE throws ArrayIndexOutOfBoundsException in send, and process turns that into a
     * VolleyError. Volley also sends HEAD, OPTIONS, TRACE and PATCH.
     */
    private static final String[] METHODS = {"GET", "POST", "PUT", "DELETE"};

    private final File cacheDir;
    private final long maxCacheBytes;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Set<Request<?>> currentRequests = new HashSet<>();
    private final List<Request<?>> waiting = new ArrayList<>();
    private ExecutorService executor;

    /**
     * @param cacheDir      directory of the disk cache, or null for no cache
     * @param maxCacheBytes size above which the oldest cache files are dropped
     */
    public RequestQueue(File cacheDir, long maxCacheBytes) {
        this.cacheDir = cacheDir;
        this.maxCacheBytes = maxCacheBytes;
    }

    /** Starts the worker threads; requests added before are sent now. */
    public synchronized void start() {
        // A second call while running is ignored in this stub, unlike Volley, whose start() first
        // stops the running dispatchers and then starts new ones.
        if (executor == null) {
            // Idle workers end after a while, so queues that are no longer used hold no threads.
            ThreadPoolExecutor pool = new ThreadPoolExecutor(THREAD_POOL_SIZE, THREAD_POOL_SIZE, 30, TimeUnit.SECONDS,
                    new LinkedBlockingQueue<Runnable>(), runnable -> {
                Thread thread = new Thread(runnable, "volley-worker");
                thread.setDaemon(true);
                return thread;
            });
            pool.allowCoreThreadTimeOut(true);
            executor = pool;
            for (Request<?> request : waiting) {
                submit(request);
            }
            waiting.clear();
        }
    }

    public synchronized void stop() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }

    public synchronized <T> Request<T> add(Request<T> request) {
        currentRequests.add(request);
        if (executor != null) {
            submit(request);
        } else {
            waiting.add(request);
        }
        return request;
    }

    /** Cancels every queued or running request the filter accepts; they deliver nothing. */
    public synchronized void cancelAll(RequestFilter filter) {
        for (Request<?> request : currentRequests) {
            if (filter.apply(request)) {
                request.cancel();
            }
        }
    }

    /** Cancels every request whose tag equals the given one. */
    public void cancelAll(final Object tag) {
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelAll(request -> tag.equals(request.getTag()));
    }

    private void submit(final Request<?> request) {
        executor.execute(() -> process(request));
    }

    private <T> void process(Request<T> request) {
        try {
            if (request.isCanceled()) {
                return;
            }
            boolean cacheable = cacheDir != null && request.shouldCache() && request.getMethod() == Request.Method.GET;
            CacheEntry entry = cacheable ? readCache(request.getCacheKey()) : null;
            boolean intermediateDelivered = false;
            if (entry != null) {
                Response<T> cached = request.parseNetworkResponse(new NetworkResponse(200, entry.data, entry.headers));
                if (cached != null && cached.isSuccess()) {
                    cached.cached = true;
                    post(request, cached, null);
                    if (entry.expires > System.currentTimeMillis()) {
                        // Still fresh: the cached copy is the answer.
                        return;
                    }
                    intermediateDelivered = true;
                }
            }
            NetworkResponse networkResponse = perform(request, entry);
            if (networkResponse.statusCode == HttpURLConnection.HTTP_NOT_MODIFIED && intermediateDelivered) {
                // The cached copy already delivered is current.
                return;
            }
            Response<T> response = request.parseNetworkResponse(networkResponse);
            if (response == null) {
                throw new VolleyError("No result parsed from " + request.getUrl());
            }
            if (response.isSuccess() && cacheable && networkResponse.statusCode != HttpURLConnection.HTTP_NOT_MODIFIED) {
                writeCache(request.getCacheKey(), networkResponse);
            }
            post(request, response, response.error);
        } catch (VolleyError error) {
            post(request, null, error);
        } catch (RuntimeException e) {
            post(request, null, new VolleyError(e));
        } finally {
            synchronized (this) {
                currentRequests.remove(request);
            }
        }
    }

    private <T> void post(final Request<T> request, final Response<T> response, final VolleyError error) {
        mainHandler.post(() -> {
            if (request.isCanceled()) {
                return;
            }
            if (error != null) {
                request.deliverError(error);
            } else {
                request.deliverResponse(response);
            }
        });
    }

    /** Sends the request, retrying timeouts as its RetryPolicy allows. */
    private NetworkResponse perform(Request<?> request, CacheEntry entry) throws VolleyError {
        RetryPolicy policy = request.getRetryPolicy();
        int retries = 0;
        while (true) {
            try {
                // In this stub only socket timeouts are retried. Volley's network layer also
                // retries 401 and 403 answers through the same RetryPolicy.
                return send(request, entry, policy.getCurrentTimeout());
            } catch (SocketTimeoutException e) {
                VolleyError timeout = new VolleyError(e);
                policy.retry(timeout);
                // A policy that does not count its retries stops after the count it reports.
                if (++retries > policy.getCurrentRetryCount()) {
                    throw timeout;
                }
                if (request.isCanceled()) {
                    throw timeout;
                }
            } catch (IOException e) {
                throw new VolleyError(e);
            }
        }
    }

    private NetworkResponse send(Request<?> request, CacheEntry entry, int timeoutMs) throws IOException, VolleyError {
        HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            connection.setConnectTimeout(timeoutMs);
            connection.setReadTimeout(timeoutMs);
            connection.setUseCaches(false);
            connection.setRequestMethod(METHODS[request.getMethod()]);
            // Bodies are unpacked by Request.unpackData, so gzip is asked for explicitly.
            connection.setRequestProperty("Accept-Encoding", "gzip");
            Map<String, String> headers = request.getHeaders();
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey() != null && header.getValue() != null) {
                    connection.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // For a cached copy, this stub sends only If-None-Match. Volley also sends
            // If-Modified-Since, taken from the entry's Last-Modified date.
            if (entry != null && entry.headers.get("ETag") != null && connection.getRequestProperty("If-None-Match") == null) {
                connection.setRequestProperty("If-None-Match", entry.headers.get("ETag"));
            }
            byte[] body = request.getBody();
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", request.getBodyContentType());
                connection.setFixedLengthStreamingMode(body.length);
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(body);
                }
            }
            int status = connection.getResponseCode();
            if (status == -1) {
                throw new IOException("No valid HTTP response from " + request.getUrl());
            }
            Map<String, String> responseHeaders = new HashMap<>();
            for (Map.Entry<String, List<String>> header : connection.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    responseHeaders.put(header.getKey(), String.join(", ", header.getValue()));
                }
            }
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            byte[] data = readAll(in);
            if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                if (entry == null) {
                    return new NetworkResponse(status, data, responseHeaders);
                }
                Map<String, String> merged = new HashMap<>(entry.headers);
                merged.putAll(responseHeaders);
                return new NetworkResponse(status, entry.data, merged);
            }
            NetworkResponse response = new NetworkResponse(status, data, responseHeaders);
            if (status < 200 || status > 299) {
                throw new VolleyError(response);
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        try (InputStream input = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = input.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    // ---- disk cache: one file per cache key ----

    private static final class CacheEntry {
        long expires;
        Map<String, String> headers = new HashMap<>();
        byte[] data;
    }

    private File cacheFile(String key) {
        return new File(cacheDir, Integer.toHexString(key.hashCode()) + "-" + key.length());
    }

    private synchronized CacheEntry readCache(String key) {
        File file = cacheFile(key);
        if (!file.exists()) {
            return null;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            if (!key.equals(in.readUTF())) {
                return null;
            }
            CacheEntry entry = new CacheEntry();
            entry.expires = in.readLong();
            for (int i = in.readInt(); i > 0; i--) {
                entry.headers.put(in.readUTF(), in.readUTF());
            }
            entry.data = new byte[in.readInt()];
            in.readFully(entry.data);
            return entry;
        } catch (IOException e) {
            file.delete();
            return null;
        }
    }

    private synchronized void writeCache(String key, NetworkResponse response) {
        String cacheControl = response.headers.get("Cache-Control");
        long expires = 0;
        // This stub reads only Cache-Control. Volley also derives expiry from the Expires and Date
        // headers when there is no max-age, and it keeps a separate stale-while-revalidate window.
        if (cacheControl != null) {
            for (String token : cacheControl.split(",")) {
                token = token.trim().toLowerCase();
                if (token.equals("no-store")) {
                    return;
                } else if (token.startsWith("max-age=")) {
                    try {
                        expires = System.currentTimeMillis() + Long.parseLong(token.substring(8)) * 1000;
                    } catch (NumberFormatException ignored) {
                        // An unreadable max-age leaves the copy stale.
                    }
                } else if (token.equals("no-cache") || token.equals("must-revalidate")) {
                    expires = 0;
                    break;
                }
            }
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return;
        }
        File file = cacheFile(key);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeUTF(key);
            out.writeLong(expires);
            out.writeInt(response.headers.size());
            for (Map.Entry<String, String> header : response.headers.entrySet()) {
                out.writeUTF(header.getKey());
                out.writeUTF(header.getValue());
            }
            out.writeInt(response.data.length);
            out.write(response.data);
        } catch (IOException e) {
            file.delete();
        }
        pruneCache();
    }

    /** Drops the least recently written files while the cache is larger than its limit. */
    private void pruneCache() {
        File[] files = cacheDir.listFiles();
        if (files == null) {
            return;
        }
        long total = 0;
        for (File file : files) {
            total += file.length();
        }
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (int i = 0; i < files.length && total > maxCacheBytes; i++) {
            total -= files[i].length();
            files[i].delete();
        }
    }
}
