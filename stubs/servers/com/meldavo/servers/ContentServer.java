/*
 * Replacement for the app maker's content server (EventsManager.getServerUrl(), S1-S3 of the core
 * notes), on 127.0.0.1. It hands out the package files found under its directory:
 *   apps/<apiKey>/android_app_config.tar        app configuration (version from android_app_config/config.json)
 *   events/<eventUuid>/<eventIdentifier>.tar.gz  an event's content bundle
 *   events/<eventUuid>/packages/<package>.tar    sub-package updates (version from <package>/config.json)
 * and every file under the directory as /files/<path>.
 */
package com.meldavo.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ContentServer {

    /** The port of "server_url" in the bundled app configuration. */
    public static final int PORT = 8765;

    private static final Pattern APP_CONFIG = Pattern.compile("/v1/apps/([^/]+)/files/android_app_config");
    private static final Pattern EVENT_BUNDLE = Pattern.compile("/v1/events/([^/]+)/files/android_event_bundle");
    private static final Pattern CHECK_STATUS = Pattern.compile("/v1/events/([^/]+)/files/check_status");

    private final HttpServer server;
    private final File root;
    private final String baseUrl;

    public ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Start command: java com.meldavo.servers.ContentServer <directory> [port] */
    public static void main(String[] args) throws IOException {
        new ContentServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : PORT);
        System.out.println("Content server on http://127.0.0.1:" + (args.length > 1 ? args[1] : PORT) + " serving " + args[0]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Matcher m;
            if ((m = APP_CONFIG.matcher(path)).matches()) {
                File archive = file("apps/" + m.group(1) + "/android_app_config.tar");
                if (archive == null) {
                    send(exchange, 404, "{}");
                } else {
                    send(exchange, 200, new JSONObject().put("version", version(archive, "android_app_config"))
                            .put("url", url(archive)).toString());
                }
            } else if ((m = EVENT_BUNDLE.matcher(path)).matches()) {
                File[] bundles = new File(root, "events/" + m.group(1)).listFiles(f -> f.isFile() && f.getName().matches(".*\\.tar(\\.gz)?"));
                if (bundles == null || bundles.length == 0) {
                    send(exchange, 404, "{}");
                } else {
                    Arrays.sort(bundles);
                    send(exchange, 200, new JSONObject().put("url", url(bundles[0])).toString());
                }
            } else if ((m = CHECK_STATUS.matcher(path)).matches() && "POST".equals(exchange.getRequestMethod())) {
                JSONArray installed = new JSONObject(IOUtils.toString(exchange.getRequestBody(), StandardCharsets.UTF_8)).getJSONArray("event_file_info");
                JSONArray updates = new JSONArray();
                for (int i = 0; i < installed.length(); i++) {
                    String key = installed.getJSONObject(i).getString("key");
                    File archive = file("events/" + m.group(1) + "/packages/" + key + ".tar");
                    if (archive != null) {
                        int version = version(archive, key);
                        if (version > Integer.parseInt(installed.getJSONObject(i).getString("version"))) {
                            updates.put(new JSONObject().put("key", key).put("version", version).put("url", url(archive)));
                        }
                    }
                }
                send(exchange, 200, updates.toString());
            } else if (path.startsWith("/files/") && file(path.substring(7)) != null) {
                byte[] data = Files.readAllBytes(file(path.substring(7)).toPath());
                exchange.sendResponseHeaders(200, data.length);
                exchange.getResponseBody().write(data);
            } else {
                send(exchange, 404, "{}");
            }
        } catch (Exception e) {
            send(exchange, 500, "{}");
        } finally {
            exchange.close();
        }
    }

    /** The file at the relative path, or null when missing or outside the directory. */
    private File file(String relativePath) throws IOException {
        File file = new File(root, relativePath).getCanonicalFile();
        return file.isFile() && file.getPath().startsWith(root.getPath() + File.separator) ? file : null;
    }

    private String url(File file) {
        return baseUrl + "/files/" + root.toURI().relativize(file.toURI()).getPath();
    }

    /** The top-level "version" of <folder>/config.json inside the package archive. */
    private static int version(File archive, String folder) throws Exception {
        InputStream in = new BufferedInputStream(new FileInputStream(archive));
        if (archive.getName().endsWith(".gz")) {
            in = new GzipCompressorInputStream(in);
        }
        try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
            TarArchiveEntry entry;
            while ((entry = tar.getNextTarEntry()) != null) {
                if (entry.getName().equals(folder + "/config.json")) {
                    return new JSONObject(IOUtils.toString(tar, StandardCharsets.UTF_8)).getInt("version");
                }
            }
        }
        throw new IOException("No " + folder + "/config.json in " + archive);
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] data = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, data.length);
        OutputStream out = exchange.getResponseBody();
        out.write(data);
    }
}
