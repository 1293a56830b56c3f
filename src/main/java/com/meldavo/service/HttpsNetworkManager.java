package com.meldavo.service;

import android.content.Context;

import org.apache.http.client.HttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;

/**
 * HTTP access shared by the server tasks: a fresh Apache client per request, the host name
 * check for HTTPS downloads, and a plain URL-to-file copy.
 */
public class HttpsNetworkManager {

    /** Connect and read timeout (ms) that callers expect; they may set their own on getParams(). */
    private static final int TIMEOUT = 10000;

    /**
     * A new client per call. Its params (getParams()) start with 10 s connect and socket
     * timeouts, which callers may change.
     */
    public static HttpClient getDefaultHttpClient() {
        DefaultHttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();
        HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, TIMEOUT);
        return client;
    }

    /**
     * Host name verifier for HTTPS connections: the platform's standard check (the host must
     * match the certificate).
     */
    public static HostnameVerifier DO_VERIFY(Context context) {
        return HttpsURLConnection.getDefaultHostnameVerifier();
    }

    /**
     * Downloads urlString into destination (overwritten). Throws IOException on a non-2xx
     * answer or a transport failure; the partial file is deleted then.
     */
    public static void copyUrlToFile(Context context, String urlString, File destination) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(urlString.replaceAll(" ", "%20")).openConnection();
        if (connection instanceof HttpsURLConnection) {
            ((HttpsURLConnection) connection).setHostnameVerifier(DO_VERIFY(context));
        }
        connection.setConnectTimeout(TIMEOUT);
        connection.setReadTimeout(TIMEOUT);
        connection.setRequestProperty("User-agent", "Mozilla/4.0");
        try {
            int code = connection.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + urlString);
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(destination);
            try {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
            } catch (IOException e) {
                out.close();
                destination.delete();
                throw e;
            } finally {
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }
}
