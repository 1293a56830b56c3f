/*
 * Accepts each TCP connection on its own daemon thread and takes it through STARTTLS, SASL PLAIN
 * and resource binding. Stanzas are then routed between the bound clients kept in online, and
 * every routed message is also appended to archive for later queries and test checks. It handles
 * only a narrow set of stanzas: rosters come back empty, presence is dropped, and any other
 * unmatched get or set iq gets service-unavailable.
 */
package com.meldavo.servers;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiPredicate;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Replacement for the app maker's XMPP messaging server (127.0.0.1:5222, domain 127.0.0.1): STARTTLS
 * (required), SASL PLAIN with (attendee uuid, session token of the networking server), resource binding,
 * routing of messages and IQs between users (stanzas kept as sent, "from" stamped), and the message
 * archive query of namespace urn:xmpp:mam:tmp, answered with the archived messages wrapped in
 * result/forwarded elements. Its TLS certificate is generated at start with the JDK's keytool into
 * target/ and made the JVM's trust store, so it is never checked in.
 */
public class XmppServer {

    public static final int PORT = 5222;
    public static final String DOMAIN = "127.0.0.1";
    private static XmppServer instance;

    private final ServerSocket serverSocket;
    private final SSLContext tls;
    private volatile BiPredicate<String, String> login;
    private volatile boolean refusing;
    private final Map<String, List<Client>> online = new ConcurrentHashMap<>();
    /** Every routed message: {time ms, bare from, bare to, stanza xml}. */
    public final List<Object[]> archive = new CopyOnWriteArrayList<>();

    /** Starts the server once per process (idempotent), checking logins against the networking server's sessions, and empties it. */
    public static synchronized XmppServer start(NetworkingServer networking) throws Exception {
        if (instance == null) {
            instance = new XmppServer();
            Thread t = new Thread(instance::acceptLoop, "xmpp-server");
            t.setDaemon(true);
            t.start();
        }
        instance.login = (user, token) -> user.equals(networking.attendeeOfSession(token));
        instance.archive.clear();
        instance.refusing = false;
        instance.disconnectAll();
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start(NetworkingServer.start());
        System.out.println("xmpp server on " + DOMAIN + ":" + PORT);
        Thread.currentThread().join();
    }

    private XmppServer() throws Exception {
        File store = new File("target", "xmpp-server.p12");
        store.getParentFile().mkdirs();
        store.delete();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", store.getPath(),
                "-storetype", "PKCS12", "-storepass", "changeit", "-keypass", "changeit", "-alias", "xmpp", "-keyalg", "RSA", "-keysize", "2048",
                "-validity", "2", "-dname", "CN=" + DOMAIN, "-ext", "san=ip:" + DOMAIN).inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            ks.load(in, "changeit".toCharArray());
        }
        // Clients of this JVM trust the generated certificate (set before any default trust manager is made).
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("xmpp", ks.getCertificate("xmpp"));
        File trustStore = new File("target", "xmpp-trust.p12");
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(trustStore)) {
            trust.store(out, "changeit".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        // Robolectric's TLS provider (Conscrypt) keeps the default trust it made before: make it read the store again.
        try {
            Class<?> params = Class.forName("org.conscrypt.SSLParametersImpl");
            for (String cached : new String[]{"defaultX509TrustManager", "defaultParameters"}) {
                java.lang.reflect.Field f = params.getDeclaredField(cached);
                f.setAccessible(true);
                f.set(null, null);
            }
        } catch (ReflectiveOperationException notConscrypt) {
            // the JDK's provider reads the trust store property each time
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
        kmf.init(ks, "changeit".toCharArray());
        tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        serverSocket = new ServerSocket(PORT, 50, InetAddress.getByName(DOMAIN));
    }

    /** While refusing, every connection is closed at once (the message server is unreachable). */
    public void setRefusing(boolean refusing) {
        this.refusing = refusing;
        if (refusing) disconnectAll();
    }

    public void disconnectAll() {
        for (List<Client> clients : online.values()) for (Client c : clients) c.close();
        online.clear();
    }

    public boolean isOnline(String user) {
        List<Client> clients = online.get(user);
        return clients != null && !clients.isEmpty();
    }

    /** Messages archived for or from the user, as stanza xml. */
    public List<String> messagesOf(String user) {
        List<String> out = new ArrayList<>();
        for (Object[] m : archive) if (user.equals(m[1]) || user.equals(m[2])) out.add((String) m[3]);
        return out;
    }

    /** Routes a message stanza as if the user "from" had sent it (another attendee's device). */
    public void sendAs(String from, String messageXml) throws Exception {
        route(from, from + "@" + DOMAIN + "/device", messageXml);
    }

    private void acceptLoop() {
        while (true) {
            try {
                Socket s = serverSocket.accept();
                if (refusing) {
                    s.close();
                    continue;
                }
                Thread t = new Thread(new Client(s)::run, "xmpp-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static Element parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
    }

    private static Element child(Element e, String name) {
        for (org.w3c.dom.Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name)) return (Element) n;
        return null;
    }

    private static String bare(String jid) {
        int at = jid.indexOf('@');
        return at < 0 ? jid : jid.substring(0, at);
    }

    /** The stanza with its "from" attribute set (any given one dropped). */
    private static String stamp(String xml, String from) {
        int end = xml.indexOf('>');
        if (xml.charAt(end - 1) == '/') end--;
        String start = xml.substring(0, end).replaceAll("\\sfrom\\s*=\\s*(\"[^\"]*\"|'[^']*')", "");
        return start + " from='" + from + "'" + xml.substring(end);
    }

    private void route(String user, String fullJid, String xml) throws Exception {
        Element e = parse(xml);
        String to = e.getAttribute("to");
        String stamped = stamp(xml, fullJid);
        if (e.getNodeName().equals("message")) archive.add(new Object[]{System.currentTimeMillis(), user, bare(to), stamped});
        List<Client> clients = online.get(bare(to));
        // Here an iq sent to a bare JID is written to every bound resource of that user, while a
        // standard XMPP server answers such an iq itself on the user's behalf and does not deliver
        // it. An iq sent to a full JID reaches only that resource, and messages go to all
        // resources.
        if (clients != null) for (Client c : clients)
            if (!to.contains("/") || to.equals(c.jid) || !e.getNodeName().equals("iq")) c.write(stamped);
    }

    private static String utc(long ms) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(ms));
    }

    private static long parseUtc(String s) {
        try {
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss" + (s.contains(".") ? ".SSS" : "") + "X");
            return f.parse(s.trim()).getTime();
        } catch (Exception e) {
            return 0;
        }
    }

    private class Client {
        Socket socket;
        Reader in;
        OutputStream out;
        String user;
        String jid;

        Client(Socket socket) throws IOException {
            this.socket = socket;
            in = new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8);
            out = socket.getOutputStream();
        }

        synchronized void write(String s) {
            try {
                out.write(s.getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
            if (user != null && online.get(user) != null) online.get(user).remove(this);
        }

        void openStream(String features) {
            write("<?xml version='1.0'?><stream:stream xmlns='jabber:client' xmlns:stream='http://etherx.jabber.org/streams' from='" + DOMAIN
                    + "' id='" + UUID.randomUUID() + "' version='1.0' xml:lang='en'><stream:features>" + features + "</stream:features>");
        }

        void run() {
            try {
                String el;
                while ((el = next()) != null) {
                    if (el.startsWith("<stream:stream")) {
                        if (socket instanceof SSLSocket && user == null)
                            openStream("<mechanisms xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><mechanism>PLAIN</mechanism></mechanisms>");
                        else if (user == null)
                            openStream("<starttls xmlns='urn:ietf:params:xml:ns:xmpp-tls'><required/></starttls>");
                        else openStream("<bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'/>");
                    } else if (el.startsWith("</stream:stream")) {
                        write("</stream:stream>");
                        break;
                    } else {
                        handle(el);
                    }
                }
            } catch (Exception e) {
                if (!socket.isClosed()) e.printStackTrace();
            }
            close();
        }

        void handle(String xml) throws Exception {
            Element e = parse(xml);
            String name = e.getNodeName();
            if (name.equals("starttls")) {
                write("<proceed xmlns='urn:ietf:params:xml:ns:xmpp-tls'/>");
                SSLSocket ssl = (SSLSocket) tls.getSocketFactory().createSocket(socket, DOMAIN, socket.getPort(), true);
                ssl.setUseClientMode(false);
                ssl.startHandshake();
                socket = ssl;
                in = new InputStreamReader(ssl.getInputStream(), StandardCharsets.UTF_8);
                out = ssl.getOutputStream();
            } else if (name.equals("auth")) {
                String[] plain = new String(Base64.getDecoder().decode(e.getTextContent().trim()), StandardCharsets.UTF_8).split("\0", -1);
                if (plain.length == 3 && login.test(plain[1], plain[2])) {
                    user = plain[1];
                    write("<success xmlns='urn:ietf:params:xml:ns:xmpp-sasl'/>");
                } else {
                    write("<failure xmlns='urn:ietf:params:xml:ns:xmpp-sasl'><not-authorized/></failure>");
                }
            } else if (user == null || (jid == null && !name.equals("iq"))) {
                write("<stream:error><not-authorized xmlns='urn:ietf:params:xml:ns:xmpp-streams'/></stream:error></stream:stream>");
                close();
            } else if (name.equals("iq")) {
                iq(e, xml);
            } else if (name.equals("message")) {
                route(user, jid, xml);
            }
            // presence: nobody subscribes; ignored
        }

        void iq(Element e, String xml) throws Exception {
            String id = e.getAttribute("id"), to = e.getAttribute("to");
            Element bind = child(e, "bind"), query = child(e, "query");
            if (bind != null) {
                Element res = child(bind, "resource");
                // A resource that another session of the same user already holds is not refused,
                // and neither session is ended. A standard server resolves such a conflict, but
                // here both clients share the full JID and both receive iqs sent to it.
                jid = user + "@" + DOMAIN + "/" + (res != null ? res.getTextContent() : UUID.randomUUID().toString());
                online.computeIfAbsent(user, k -> new CopyOnWriteArrayList<>()).add(this);
                write("<iq type='result' id='" + id + "'><bind xmlns='urn:ietf:params:xml:ns:xmpp-bind'><jid>" + jid + "</jid></bind></iq>");
            } else if (child(e, "time") != null && e.getAttribute("type").equals("get")) {
                // entity time (XEP-0202): the server's clock, whoever is asked
                write("<iq type='result' id='" + id + "' from='" + (to.isEmpty() ? DOMAIN : to) + "' to='" + jid
                        + "'><time xmlns='urn:xmpp:time'><tzo>+00:00</tzo><utc>" + utc(System.currentTimeMillis()) + "</utc></time></iq>");
            } else if (!to.isEmpty() && !to.equals(DOMAIN) && !to.equals(user + "@" + DOMAIN)) {
                route(user, jid, xml);
            } else if (query != null && "urn:xmpp:mam:tmp".equals(query.getAttribute("xmlns"))) {
                // Only the start element filters the archive. The end, with and paging elements of
                // a real archive query are ignored, so every matching message since start comes
                // back in one batch, and the closing iq result carries no result-set element.
                Element start = child(query, "start");
                long since = start == null ? 0 : parseUtc(start.getTextContent());
                for (Object[] m : archive)
                    if ((long) m[0] >= since && (user.equals(m[1]) || user.equals(m[2]))) {
                        String msg = (String) m[3];
                        if (!msg.contains("xmlns='jabber:client'")) msg = "<message xmlns='jabber:client'" + msg.substring("<message".length());
                        write("<message to='" + jid + "' from='" + user + "@" + DOMAIN + "'><result xmlns='urn:xmpp:mam:tmp' id='" + UUID.randomUUID()
                                + "'><forwarded xmlns='urn:xmpp:forward:0'><delay xmlns='urn:xmpp:delay' stamp='" + utc((long) m[0]) + "'/>"
                                + msg + "</forwarded></result></message>");
                    }
                write("<iq type='result' id='" + id + "' to='" + jid + "'/>");
            } else if (query != null && "jabber:iq:roster".equals(query.getAttribute("xmlns"))) {
                // The roster is always returned empty and no roster pushes are sent, unlike a real
                // server, which returns the user's stored contacts.
                write("<iq type='result' id='" + id + "' to='" + jid + "'><query xmlns='jabber:iq:roster'/></iq>");
            } else if (e.getAttribute("type").matches("get|set")) {
                write("<iq type='error' id='" + id + "' to='" + jid + "'><error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/></error></iq>");
            }
        }

        /** The next top-level element of the stream as text (the stream's own open/close tag counts as one). */
        String next() throws IOException {
            StringBuilder sb = new StringBuilder();
            int depth = 0;
            while (true) {
                int c = in.read();
                if (c < 0) return null;
                if (sb.length() == 0 && c != '<') continue;
                sb.append((char) c);
                if (c != '<') continue;
                // a tag: read to its end
                StringBuilder tag = new StringBuilder("<");
                char quote = 0;
                while (true) {
                    int d = in.read();
                    if (d < 0) return null;
                    tag.append((char) d);
                    if (quote != 0) { if (d == quote) quote = 0; }
                    else if (d == '"' || d == '\'') quote = (char) d;
                    else if (d == '>') break;
                }
                sb.setLength(sb.length() - 1);
                sb.append(tag);
                String t = tag.toString();
                if (t.startsWith("<?")) { sb.setLength(0); continue; }
                if (t.startsWith("<stream:stream") || t.startsWith("</stream:stream")) return t;
                if (t.startsWith("</")) depth--;
                else if (!t.endsWith("/>")) depth++;
                if (depth == 0) return sb.toString();
            }
        }
    }
}
