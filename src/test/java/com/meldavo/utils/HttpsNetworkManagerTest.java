/*
 * Starts a JDK HttpServer on a free local port before each test and checks
 * HttpsNetworkManager.copyUrlToFile against it: a 200 body lands in the file byte for byte, and a
 * 404 makes the call throw IOException. Only /favorites.xml is answered with content, and every
 * other path gets an empty 404.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.fail;

import com.meldavo.service.HttpsNetworkManager;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class HttpsNetworkManagerTest {

    private static final byte[] XML = "<favorites><booths/></favorites>".getBytes(StandardCharsets.UTF_8);

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 makes the system pick any free port, which url() reads back from the running
        // server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                boolean found = exchange.getRequestURI().getPath().equals("/favorites.xml");
                // A length of -1 tells HttpServer that no body follows, so the 404 carries none;
                // for a 200 the exact byte count is given.
                exchange.sendResponseHeaders(found ? 200 : 404, found ? XML.length : -1);
                // Closing the response body stream ends the exchange, which is needed even when
                // nothing is written.
                try (OutputStream out = exchange.getResponseBody()) {
                    if (found) {
                        out.write(XML);
                    }
                }
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        // A delay of 0 closes the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    @Test
    public void copyUrlToFileWritesTheBody() throws Exception {
        File file = temp.newFile();
        // Null is passed as the first argument, and the download to the file still succeeds over
        // plain http.
        HttpsNetworkManager.copyUrlToFile(null, url("/favorites.xml"), file);
        assertArrayEquals(XML, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void copyUrlToFileFailsOnAnErrorStatus() throws Exception {
        try {
            // Only an IOException passes; a normal return reaches fail(), and any other exception
            // fails the test.
            HttpsNetworkManager.copyUrlToFile(null, url("/missing.xml"), temp.newFile());
            fail("a 404 must not count as a download");
        } catch (IOException expected) {
        }
    }
}
