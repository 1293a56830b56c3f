/*
 * Serves the three providers' OAuth steps from one in-process HTTP server, keeping request tokens,
 * codes and access tokens in shared maps guarded by the class lock, and it checks far less than
 * the real services do.
 */
package com.meldavo.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for the sign-in services XING (OAuth 1.0a), LinkedIn and Facebook (OAuth 2): answers their
 * request-token, authorization and token steps for one signed-in provider user each, on 127.0.0.1.
 * scribejava's Api classes name the real hosts, so {@link #start()} sets the JVM's https URL handler to send
 * api.xing.com, www.linkedin.com, www.facebook.com and graph.facebook.com here (other hosts are untouched).
 * The authorization step approves at once and redirects to the app's callback with the code/verifier.
 */
public class SocialLoginStandIn {

    private static final String[] HOSTS = {"api.xing.com", "www.linkedin.com", "www.facebook.com", "graph.facebook.com"};
    /** Provider → [client id, client secret] registered for the app (same values as the app configuration). */
    public static final Map<String, String[]> CLIENTS = new HashMap<>();
    /** Provider → id of the user signed in at the provider. */
    public static final Map<String, String> SIGNED_IN_USER = new HashMap<>();
    private static final Map<String, String[]> grants = new HashMap<>();   // code/request token → [provider, user, secret, callback]
    private static final Map<String, String[]> tokens = new HashMap<>();   // access token → [provider, user, secret]
    private static int port;

    static {
        CLIENTS.put("xing", new String[]{"meldavo-xing-consumer", "xing-consumer-secret"});
        CLIENTS.put("linkedin", new String[]{"meldavo-linkedin-client", "linkedin-client-secret"});
        CLIENTS.put("facebook", new String[]{"meldavo-facebook-app", "facebook-app-secret"});
        SIGNED_IN_USER.put("xing", "xing-ben");
        SIGNED_IN_USER.put("linkedin", "li-anna");
        SIGNED_IN_USER.put("facebook", "fb-clara");
    }

    public static synchronized void start() throws IOException {
        if (port != 0) return;
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", SocialLoginStandIn::handle);
        http.start();
        port = http.getAddress().getPort();
        final URL jdkHttps = new URL("https://127.0.0.1/"), jdkHttp = new URL("http://127.0.0.1/");
        URL.setURLStreamHandlerFactory(protocol -> !protocol.equals("https") ? null : new URLStreamHandler() {
            @Override
            protected URLConnection openConnection(URL u) throws IOException {
                for (String host : HOSTS)
                    if (host.equals(u.getHost())) return new URL(jdkHttp, "http://127.0.0.1:" + port + u.getFile()).openConnection();
                return new URL(jdkHttps, u.toExternalForm()).openConnection();
            }
        });
    }

    /** The provider user behind an OAuth 2 access token of the provider, or null. */
    public static synchronized String userForToken(String provider, String accessToken) {
        String[] t = tokens.get(accessToken);
        return t != null && t[0].equals(provider) ? t[1] : null;
    }

    /** The XING user behind an access token and its secret, or null. */
    public static synchronized String userForXingToken(String token, String secret) {
        String[] t = tokens.get(token);
        return t != null && t[0].equals("xing") && t[2].equals(secret) ? t[1] : null;
    }

    private static synchronized void handle(HttpExchange ex) throws IOException {
        Map<String, String> p = NetworkingServer.query(ex);
        for (String kv : NetworkingServer.bodyText(ex).split("&")) putPair(p, kv);
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        if (auth != null && auth.startsWith("OAuth ")) for (String kv : auth.substring(6).split(",\\s*")) putPair(p, kv.replace("\"", ""));
        String path = ex.getRequestURI().getPath();
        String provider = path.startsWith("/v1/") ? "xing" : path.startsWith("/oauth/v2/") ? "linkedin" : "facebook";
        String[] client = CLIENTS.get(provider);
        String user = SIGNED_IN_USER.get(provider);
        if (path.equals("/v1/request_token")) {
            // Only the consumer key is compared. The real OAuth 1.0a services also verify
            // oauth_signature, the timestamp and the nonce, and this stub reads none of them, so a
            // request that is unsigned or wrongly signed still gets a token.
            if (!client[0].equals(p.get("oauth_consumer_key"))) { reply(ex, 401, "invalid consumer"); return; }
            String rt = UUID.randomUUID().toString(), rs = UUID.randomUUID().toString();
            grants.put(rt, new String[]{"xing", user, rs, p.get("oauth_callback")});
            reply(ex, 200, "oauth_token=" + rt + "&oauth_token_secret=" + rs + "&oauth_callback_confirmed=true");
        } else if (path.equals("/v1/authorize")) {
            String[] g = grants.get(p.get("oauth_token"));
            if (g == null) { reply(ex, 400, "unknown request token"); return; }
            String verifier = UUID.randomUUID().toString();
            g[2] = g[2] + " " + verifier;
            redirect(ex, g[3], "oauth_token=" + p.get("oauth_token") + "&oauth_verifier=" + verifier);
        } else if (path.equals("/v1/access_token")) {
            String[] g = grants.remove(p.get("oauth_token"));
            if (g == null || !g[2].endsWith(" " + p.get("oauth_verifier"))) { reply(ex, 401, "invalid verifier"); return; }
            String at = UUID.randomUUID().toString(), as = UUID.randomUUID().toString();
            tokens.put(at, new String[]{"xing", g[1], as});
            reply(ex, 200, "oauth_token=" + at + "&oauth_token_secret=" + as + "&user_id=" + g[1]);
        } else if (path.endsWith("/authorization") || path.endsWith("/dialog/oauth")) {
            if (!client[0].equals(p.get("client_id"))) { reply(ex, 400, "invalid client_id"); return; }
            String code = UUID.randomUUID().toString();
            grants.put(code, new String[]{provider, user, null, p.get("redirect_uri")});
            redirect(ex, p.get("redirect_uri"), "code=" + code + "&state=" + URLEncoder.encode(p.getOrDefault("state", ""), "UTF-8"));
        } else if (path.endsWith("/accessToken") || path.endsWith("/oauth/access_token")) {
            String[] g = grants.remove(p.get("code"));
            if (g == null || !g[0].equals(provider) || !client[0].equals(p.get("client_id")) || !client[1].equals(p.get("client_secret"))
                    || !g[3].equals(p.get("redirect_uri"))) {
                reply(ex, 400, "{\"error\":\"invalid_grant\"}");
                return;
            }
            String at = UUID.randomUUID().toString();
            tokens.put(at, new String[]{provider, g[1], null});
            // The expires_in value is only reported. Entries in tokens are never removed, so
            // userForToken keeps accepting an access token from this stub for the life of the
            // process, unlike the real providers' tokens.
            reply(ex, 200, "{\"access_token\":\"" + at + "\",\"token_type\":\"bearer\",\"expires_in\":5183999}");
        } else {
            reply(ex, 404, "");
        }
    }

    private static void putPair(Map<String, String> p, String kv) throws IOException {
        String[] s = kv.split("=", 2);
        if (s.length == 2) p.put(URLDecoder.decode(s[0], "UTF-8"), URLDecoder.decode(s[1], "UTF-8"));
    }

    private static void redirect(HttpExchange ex, String target, String params) throws IOException {
        ex.getResponseHeaders().set("Location", target + (target.contains("?") ? "&" : "?") + params);
        reply(ex, 302, "");
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", body.startsWith("{") ? "application/json" : "application/x-www-form-urlencoded");
        NetworkingServer.send(ex, status, body);
    }
}
