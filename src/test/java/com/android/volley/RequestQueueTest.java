/*
 * Runs a real JsonObjectRequest through the app's VolleyNetworkQueue against a JDK HttpServer on a
 * free loopback port. The server records the session header and answers with a gzip-compressed
 * JSON body. The test then pumps the paused main looper until the listener fires or ten seconds
 * pass. It finally checks the parsed body, the delivery thread, the non-cached flag and the
 * forwarded header.
 */
package com.android.volley;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.GZIPOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RequestQueueTest {

    /** The app's queue sends the request to a local server and hands the unpacked, parsed answer to the three-argument listener on the main thread. */
    @Test
    public void jsonRequestIsSentAndParsedAnswerDeliveredOnMainThread() throws Exception {
        final AtomicReference<String> sentToken = new AtomicReference<>();
        // Port 0 lets the system pick a free port; the URL reads it back from getAddress().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/v1/networks/k/meetings/m1", exchange -> {
            sentToken.set(exchange.getRequestHeaders().getFirst("X-Session-Token"));
            ByteArrayOutputStream gzipped = new ByteArrayOutputStream();
            // The try block closes the GZIPOutputStream before the size is read, so the gzip
            // trailer is written and the length sent with the headers matches the body.
            try (OutputStream gzip = new GZIPOutputStream(gzipped)) {
                gzip.write("{\"meeting\":{\"uuid\":\"m1\"}}".getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
            exchange.getResponseHeaders().add("Content-Encoding", "gzip");
            exchange.sendResponseHeaders(200, gzipped.size());
            exchange.getResponseBody().write(gzipped.toByteArray());
            exchange.close();
        });
        server.start();
        final AtomicReference<JSONObject> delivered = new AtomicReference<>();
        final AtomicReference<Response<JSONObject>> fullResponse = new AtomicReference<>();
        final AtomicReference<Boolean> onMainThread = new AtomicReference<>();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/v1/networks/k/meetings/m1";
            JsonObjectRequest request = new JsonObjectRequest(url, null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(Request<JSONObject> r, JSONObject json, Response<JSONObject> response) {
                    onMainThread.set(Looper.myLooper() == Looper.getMainLooper());
                    fullResponse.set(response);
                    delivered.set(json);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(Request<?> r, VolleyError error) {
                    // Turns an error delivery into an AssertionError instead of waiting silently
                    // until the deadline.
                    throw new AssertionError(error);
                }
            });
            // With caching off the answer has to come from the network, which the isCachedResponse
            // assertion confirms.
            request.setShouldCache(false);
            request.setHeaders(Collections.singletonMap("X-Session-Token", "token-1"));
            VolleyNetworkQueue.getInstance(RuntimeEnvironment.getApplication()).sendJSONRequest(request);

            // Delivery goes through the main looper, which Robolectric runs only when idled, so
            // the loop pumps it while the network thread works; the sleep gives that thread time.
            long deadline = System.currentTimeMillis() + 10000;
            while (delivered.get() == null && System.currentTimeMillis() < deadline) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } finally {
            // Done in finally so the queue singleton does not carry into later tests even when the
            // wait throws.
            VolleyNetworkQueue.clearInstance();
            server.stop(0);
        }
        // Checked after the finally block, so a timeout shows up here as a null delivery.
        assertNotNull(delivered.get());
        assertEquals("m1", delivered.get().getJSONObject("meeting").getString("uuid"));
        assertEquals(Boolean.TRUE, onMainThread.get());
        assertFalse(fullResponse.get().isCachedResponse());
        assertEquals("token-1", sentToken.get());
    }
}
