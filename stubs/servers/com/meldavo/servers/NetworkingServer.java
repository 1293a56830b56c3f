/*
 * Requests pass through the synchronized handle(), so one request at a time reads or changes the
 * maps; it answers /oauth_callback and /images/ itself, gives 404 to paths outside the seeded
 * network key, and hands route() the method plus the rest of the path. route() answers the login
 * calls without a session; any other call needs an X-Session-Token that sessions maps to an
 * activated attendee, and its handler then changes that attendee's JSON record in place. start()
 * keeps one instance per process and calls reset() on every call, so earlier changes are lost.
 * Code in the same process can read outbox, attendees, meetings and images directly, and can
 * change sessions and permissions through the public synchronized methods.
 */
package com.meldavo.servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;

/**
 * Replacement for the app maker's networking server (REST API under /v1/networks/{key}/): attendees with
 * e-mail/password and access codes, session tokens, sign-in with the social stand-in's tokens, profiles and
 * photos, tags, survey answers, permissions, devices, favourites (myplan/{event}), attendee sections,
 * meetings and availabilities. State lives in memory, seeded from stubs/servers/networking-seed.json. Mails the real
 * server would send are kept in {@link #outbox}.
 */
public class NetworkingServer {

    /** The port of "networking.api_host" in the bundled app configuration. */
    public static final int PORT = 8766;
    private static NetworkingServer instance;

    private final HttpServer http;
    private String key;
    /** Event uuid → event (start_time, end_time, interval seconds, locations [[name, id]], tags). */
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    /** Attendee uuid → attendee record (public profile fields plus private ones, see seed file). */
    public final Map<String, JSONObject> attendees = new LinkedHashMap<>();
    private final Map<String, String> sessions = new LinkedHashMap<>();
    public final Map<String, JSONObject> meetings = new LinkedHashMap<>();
    public final Map<String, byte[]> images = new LinkedHashMap<>();
    /** Mails sent: {to, subject, body}. */
    public final List<JSONObject> outbox = new ArrayList<>();

    /**
     * Starts the server once per process on 127.0.0.1:{@link #PORT} (idempotent) and resets its state. While
     * another process holds the port (a parallel test run) it waits for it, at most a minute.
     */
    public static synchronized NetworkingServer start() throws IOException, InterruptedException {
        for (int attempt = 0; instance == null; attempt++) {
            try {
                instance = new NetworkingServer();
                instance.http.start();
            } catch (java.net.BindException e) {
                if (attempt == 120) throw e;
                Thread.sleep(500);
            }
        }
        instance.reset();
        return instance;
    }

    public static void main(String[] args) throws Exception {
        start();
        SocialLoginStandIn.start();
        System.out.println("networking server on http://127.0.0.1:" + PORT);
    }

    private NetworkingServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        http.createContext("/", this::handle);
    }

    /** Forgets all state and loads the seed file again. */
    public synchronized void reset() {
        try {
            JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/servers/networking-seed.json")), StandardCharsets.UTF_8));
            key = seed.getString("network_key");
            events.clear(); attendees.clear(); sessions.clear(); meetings.clear(); images.clear(); outbox.clear();
            JSONArray e = seed.getJSONArray("events");
            for (int i = 0; i < e.length(); i++) events.put(e.getJSONObject(i).getString("uuid"), e.getJSONObject(i));
            JSONArray a = seed.getJSONArray("attendees");
            for (int i = 0; i < a.length(); i++) attendees.put(a.getJSONObject(i).getString("uuid"), a.getJSONObject(i));
        } catch (IOException | JSONException ex) {
            throw new IllegalStateException("cannot read the seed file", ex);
        }
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + PORT;
    }

    // ------------------------------------------------------------------ dispatch

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getRawPath();
            if (path.equals("/oauth_callback")) {
                callback(ex);
                return;
            }
            if (path.startsWith("/images/")) {
                byte[] img = images.get(path.substring(8));
                send(ex, img == null ? 404 : 200, img == null ? new byte[0] : img, "image/jpeg", null);
                return;
            }
            String prefix = "/v1/networks/" + key + "/";
            if (!path.startsWith(prefix)) {
                send(ex, 404, "{}");
                return;
            }
            route(ex, ex.getRequestMethod() + " " + path.substring(prefix.length()), query(ex), body(ex));
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "{\"code\":\"server_error\"}");
        }
    }

    private void route(HttpExchange ex, String call, Map<String, String> q, JSONObject body) throws Exception {
        String[] p = call.split(" ", 2)[1].split("/");
        switch (call) {
            case "POST auth/access_code_login": accessCodeLogin(ex, body); return;
            case "PUT auth/access_code_resend": resend(ex, body, "access_code"); return;
            case "PUT auth/password_reset": resend(ex, body, "password"); return;
            case "POST auth/email_login": emailLogin(ex, body); return;
            case "POST auth/email_add": emailAdd(ex, body); return;
            case "POST auth/xing_login": case "POST auth/linkedin_v2_login": case "POST auth/facebook_v2_login":
                socialLogin(ex, p[1].replace("_login", ""), body); return;
            case "POST auth/xing_add": case "POST auth/linkedin_v2_add": case "POST auth/facebook_v2_add":
                socialAdd(ex, p[1].replace("_add", ""), body); return;
            default:
        }
        JSONObject me = sessions.containsKey(header(ex, "X-Session-Token")) ? attendees.get(sessions.get(header(ex, "X-Session-Token"))) : null;
        if (me == null) { send(ex, 401, "{\"code\":\"invalid_session_token\"}"); return; }
        if (!me.optBoolean("activated")) { send(ex, 403, "{\"code\":\"attendee_not_activated\"}"); return; }
        String uuid = me.getString("uuid");
        String first = p[0], method = ex.getRequestMethod();
        if (first.equals("me") && method.equals("GET")) {
            sendEtagged(ex, attendeeJson(me, true).toString());
        } else if (first.equals("mypermissions")) {
            sendEtagged(ex, new JSONObject().put("permissions", new JSONObject().put("events", permissionsOf(me))).toString());
        } else if (first.equals("register_device") || first.equals("unregister_device")) {
            JSONArray devices = me.optJSONArray("devices") != null ? me.getJSONArray("devices") : new JSONArray();
            JSONArray kept = new JSONArray();
            for (int i = 0; i < devices.length(); i++) if (!devices.getString(i).equals(body.optString("arn"))) kept.put(devices.get(i));
            if (first.equals("register_device")) kept.put(body.getString("arn"));
            me.put("devices", kept);
            send(ex, 200, "{}");
        } else if (first.equals("myplan") && p.length == 2) {
            String k = "favorites_" + p[1];
            if (method.equals("POST") || method.equals("PUT")) me.put(k, body.optJSONArray("favorites"));
            send(ex, 200, new JSONObject().put("favorites", me.optJSONArray(k) != null ? me.get(k) : new JSONArray()).toString());
        } else if (first.equals("tags") && p.length == 2) {
            JSONObject tags = new JSONObject().put("available", event(p[1]).getJSONArray("tags"))
                    .put("selected", tagsOf(me).optJSONArray(p[1]) != null ? tagsOf(me).getJSONArray(p[1]) : new JSONArray());
            send(ex, 200, new JSONObject().put("tags", tags).toString());
        } else if (first.equals("surveys") && p.length == 3 && p[2].equals("answers")) {
            JSONObject answers = me.optJSONObject("survey_answers") != null ? me.getJSONObject("survey_answers") : new JSONObject();
            JSONObject mine = answers.optJSONObject(p[1]) != null ? answers.getJSONObject(p[1]) : new JSONObject();
            if (method.equals("POST")) {
                JSONObject posted = new JSONObject(body.getJSONObject("survey_answer").getString("answers_json"));
                for (Iterator<String> it = posted.keys(); it.hasNext(); ) { String k = it.next(); mine.put(k, posted.get(k)); }
                me.put("survey_answers", answers.put(p[1], mine));
            }
            send(ex, 200, mine.toString());
        } else if (first.equals("attendees") && p.length == 1) {
            attendeeSections(ex, q);
        } else if (first.equals("attendees") && method.equals("GET")) {
            JSONObject other = attendees.get(p[1]);
            if (other == null || !other.optBoolean("activated")) send(ex, 404, "{}");
            else sendEtagged(ex, attendeeJson(other, true).toString());
        } else if (first.equals("attendees") && method.equals("PUT")) {
            if (!p[1].equals(uuid)) { send(ex, 401, "{}"); return; }
            updateAttendee(me, body);
            send(ex, 200, attendeeJson(me, true).toString());
        } else if (first.equals("blocked_times")) {
            if (method.equals("PUT")) me.put("blocked_time_spans_" + p[1], body.getJSONObject("availability").getJSONArray("blocked_time_spans"));
            JSONObject ev = event(p[1]);
            JSONArray span = new JSONArray().put(new JSONObject().put("start_time", ev.getLong("start_time")).put("end_time", ev.getLong("end_time")).put("interval", ev.getInt("interval")));
            send(ex, 200, new JSONObject().put("availability", new JSONObject().put("event_time_spans", span).put("blocked_time_spans", blocked(me, p[1]))).toString());
        } else if (first.equals("meetings")) {
            meetings(ex, me, p, q, body);
        } else {
            send(ex, 404, "{}");
        }
    }

    // ------------------------------------------------------------------ auth

    private void accessCodeLogin(HttpExchange ex, JSONObject body) throws Exception {
        JSONObject a = find("access_code", body.optString("access_code"));
        if (a == null) send(ex, 401, "{\"code\":\"invalid_access_code\"}");
        else if (a.optBoolean("activated")) send(ex, 403, "{\"code\":\"already_activated\"}");
        else send(ex, 200, session(a).toString());
    }

    private void resend(HttpExchange ex, JSONObject body, String what) throws Exception {
        JSONObject a = find("email", body.optString("email"));
        if (a == null) { send(ex, 404, "{\"code\":\"email_not_found\"}"); return; }
        if (what.equals("password")) a.put("password", UUID.randomUUID().toString().substring(0, 10));
        outbox.add(new JSONObject().put("to", a.getString("email")).put("subject", what).put("body", a.getString(what)));
        send(ex, 200, "{}");
    }

    private void emailLogin(HttpExchange ex, JSONObject body) throws Exception {
        JSONObject a = find("email", body.optString("email"));
        if (a == null || !a.optBoolean("activated") || !body.optString("password").equals(a.optString("password")))
            send(ex, 401, "{\"code\":\"invalid_credentials\"}");
        else send(ex, 200, session(a).toString());
    }

    private void emailAdd(HttpExchange ex, JSONObject body) throws Exception {
        JSONObject a = attendees.get(sessions.get(header(ex, "X-Session-Token")));
        JSONObject other = find("email", body.optString("email"));
        if (a == null) send(ex, 401, "{}");
        else if (body.optString("email").isEmpty() || body.optString("password").isEmpty()) send(ex, 422, "{\"code\":\"missing_fields\"}");
        else if (other != null && other != a) send(ex, 422, "{\"code\":\"signup_failure_email_already_taken\"}");
        else {
            a.put("email", body.getString("email")).put("password", body.getString("password")).put("activated", true);
            send(ex, 200, "{}");
        }
    }

    /** The provider user the stand-in issued the posted token for, or null. */
    private String providerUser(String service, JSONObject body) {
        return service.equals("xing") ? SocialLoginStandIn.userForXingToken(body.optString("oauth_token"), body.optString("oauth_secret"))
                : SocialLoginStandIn.userForToken(service.replace("_v2", ""), body.optString("access_token"));
    }

    private void socialLogin(HttpExchange ex, String service, JSONObject body) throws Exception {
        String user = providerUser(service, body);
        JSONObject a = user == null ? null : find(service.replace("_v2", "") + "_user", user);
        if (a == null || !a.optBoolean("activated")) send(ex, 401, "{\"code\":\"invalid_credentials\"}");
        else send(ex, 200, session(a).toString());
    }

    private void socialAdd(HttpExchange ex, String service, JSONObject body) throws Exception {
        JSONObject a = attendees.get(sessions.get(header(ex, "X-Session-Token")));
        String user = providerUser(service, body);
        if (a == null || user == null) { send(ex, 401, "{}"); return; }
        a.put(service.replace("_v2", "") + "_user", user).put("activated", true);
        send(ex, 200, "{}");
    }

    private JSONObject session(JSONObject a) throws JSONException {
        String token = UUID.randomUUID().toString();
        sessions.put(token, a.getString("uuid"));
        return new JSONObject().put("session_token", token).put("permissions", new JSONObject().put("events", permissionsOf(a)));
    }

    /** The attendee uuid a session token belongs to, or null. */
    public synchronized String attendeeOfSession(String token) {
        return sessions.get(token);
    }

    /** Ends every session of the attendee (e.g. the token expired on the server). */
    public synchronized void invalidateSessions(String attendeeUuid) {
        sessions.values().removeIf(attendeeUuid::equals);
    }

    /** Redirects the provider's callback to the app's scheme, keeping all parameters (the app reads them). */
    private void callback(HttpExchange ex) throws IOException {
        Map<String, String> q = query(ex);
        StringBuilder link = new StringBuilder(q.get("scheme")).append("://networking/callback?");
        for (Map.Entry<String, String> e : q.entrySet())
            link.append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8")).append('&');
        ex.getResponseHeaders().set("Location", link.substring(0, link.length() - 1));
        send(ex, 302, "");
    }

    // ------------------------------------------------------------------ attendees

    private JSONObject attendeeJson(JSONObject a, boolean details) throws JSONException {
        JSONObject j = new JSONObject();
        for (String f : new String[]{"uuid", "title", "first_name", "last_name", "company", "position"}) j.put(f, a.optString(f));
        j.put("url", baseUrl() + "/v1/networks/" + key + "/attendees/" + a.getString("uuid"));
        j.put("tags", tagsOf(a).toString());
        JSONObject payload = new JSONObject();
        JSONObject surveys = a.optJSONObject("survey_answers");
        for (Iterator<String> it = surveys == null ? new ArrayList<String>().iterator() : surveys.keys(); it.hasNext(); ) {
            JSONObject s = surveys.getJSONObject(it.next());
            for (Iterator<String> k = s.keys(); k.hasNext(); ) { String n = k.next(); payload.put(n, s.get(n)); }
        }
        // The app's format: an array whose first element holds the answers object as an "answers_json" string.
        j.put("survey_answer_json_payload", payload.length() == 0 ? "[]" : new JSONArray().put(new JSONObject().put("answers_json", payload.toString())).toString());
        String image = a.optString("image");
        if (!image.isEmpty()) j.put("meg_table_image_full_url", baseUrl() + "/images/" + image);
        if (details) {
            for (String f : new String[]{"about_me", "about_my_company", "phone", "email", "twitter", "xing", "linkedin"}) j.put(f, a.optString(f));
            j.put("websites", a.optJSONArray("websites") != null ? a.getJSONArray("websites") : new JSONArray());
            if (!image.isEmpty()) j.put("image_full_url", baseUrl() + "/images/" + image).put("meg_basic_detail_image_full_url", baseUrl() + "/images/" + image);
        }
        return j;
    }

    private void updateAttendee(JSONObject a, JSONObject body) throws JSONException {
        for (String f : new String[]{"title", "first_name", "last_name", "company", "position", "about_me", "about_my_company", "phone", "email", "twitter", "xing", "linkedin"})
            if (body.has(f)) a.put(f, body.optString(f));
        if (body.has("websites")) a.put("websites", body.getJSONArray("websites"));
        String event = events.keySet().iterator().next();
        if (body.has("tags")) {
            JSONArray t = new JSONArray();
            for (String s : body.optString("tags").split("\\|")) if (!s.isEmpty()) t.put(s);
            a.put("tags", tagsOf(a).put(event, t));
        }
        if (body.has("image")) {
            JSONObject img = body.optJSONObject("image");
            if (img == null) a.remove("image");
            else {
                String name = a.getString("uuid") + "-" + images.size() + ".jpg";
                images.put(name, Base64.getMimeDecoder().decode(img.getString("base64_encoded_data")));
                a.put("image", name);
            }
        }
    }

    /** Sections are the initials of the last names: S1 lists them, S2 gives a section's attendees. */
    private void attendeeSections(HttpExchange ex, Map<String, String> q) throws Exception {
        TreeSet<String> labels = new TreeSet<>();
        for (JSONObject a : attendees.values()) if (a.optBoolean("activated")) labels.add(initial(a));
        if (q.containsKey("meta_data_only")) {
            JSONArray sections = new JSONArray();
            for (String l : labels) sections.put(new JSONObject().put("label", l).put("pageCount", 1)
                    .put("url", baseUrl() + "/v1/networks/" + key + "/attendees?event_id=" + q.get("event_uuid") + "&section=" + l));
            send(ex, 200, sections.toString());
            return;
        }
        JSONArray items = new JSONArray();
        for (JSONObject a : attendees.values())
            if (a.optBoolean("activated") && initial(a).equals(q.get("section"))) items.put(attendeeJson(a, false));
        sendEtagged(ex, new JSONObject().put("items", items).put("pageCount", 1).put("URL", ex.getRequestURI().toString()).toString());
    }

    private static String initial(JSONObject a) {
        String n = a.optString("last_name", "?");
        return n.isEmpty() ? "?" : n.substring(0, 1).toUpperCase();
    }

    // ------------------------------------------------------------------ permissions

    private JSONObject permissionsOf(JSONObject a) throws JSONException {
        if (a.optJSONObject("permissions") != null) return a.getJSONObject("permissions");
        JSONObject all = new JSONObject();
        for (String e : events.keySet()) all.put(e, new JSONObject());
        return all;
    }

    /** Hides the given ids of an entity (e.g. "SESSION") of an event from the attendee. */
    public synchronized void blacklist(String attendeeUuid, String eventUuid, String entity, String... ids) throws JSONException {
        JSONObject perms = permissionsOf(attendees.get(attendeeUuid));
        JSONObject ev = perms.optJSONObject(eventUuid) != null ? perms.getJSONObject(eventUuid) : new JSONObject();
        JSONObject entities = ev.optJSONObject("entities") != null ? ev.getJSONObject("entities") : new JSONObject();
        entities.put(entity, new JSONObject().put("type", "blacklist").put("ids", new JSONArray(ids)));
        attendees.get(attendeeUuid).put("permissions", perms.put(eventUuid, ev.put("entities", entities)));
    }

    /** Takes an event out of the attendee's accessible events. */
    public synchronized void revokeEvent(String attendeeUuid, String eventUuid) throws JSONException {
        JSONObject perms = permissionsOf(attendees.get(attendeeUuid));
        perms.remove(eventUuid);
        attendees.get(attendeeUuid).put("permissions", perms);
    }

    // ------------------------------------------------------------------ meetings and availability

    private JSONObject event(String uuid) {
        return events.containsKey(uuid) ? events.get(uuid) : events.values().iterator().next();
    }

    private JSONObject tagsOf(JSONObject a) throws JSONException {
        if (a.optJSONObject("tags") == null) a.put("tags", new JSONObject());
        return a.getJSONObject("tags");
    }

    private JSONArray blocked(JSONObject a, String event) {
        return a.optJSONArray("blocked_time_spans_" + event) != null ? a.optJSONArray("blocked_time_spans_" + event) : new JSONArray();
    }

    /** Time slot id = slot index * 100 + location index. */
    private long slotStart(JSONObject ev, int slotId) throws JSONException {
        return ev.getLong("start_time") + (long) (slotId / 100) * ev.getInt("interval");
    }

    private boolean busy(JSONObject a, String event, long start, long end) throws JSONException {
        JSONArray b = blocked(a, event);
        for (int i = 0; i < b.length(); i++)
            if (b.getJSONObject(i).getLong("start_time") < end && start < b.getJSONObject(i).getLong("end_time")) return true;
        for (JSONObject m : meetings.values()) {
            boolean mine = m.getString("initiator").equals(a.getString("uuid")) || m.getString("invitee").equals(a.getString("uuid"));
            if (mine && m.getString("event_uuid").equals(event) && (m.getString("state").equals("pending") || m.getString("state").equals("accepted"))
                    && m.getLong("start_time") < end && start < m.getLong("end_time")) return true;
        }
        return false;
    }

    private boolean locationTaken(String event, long start, String location) throws JSONException {
        for (JSONObject m : meetings.values())
            if (m.getString("event_uuid").equals(event) && m.getLong("start_time") == start && m.getString("location").equals(location)
                    && (m.getString("state").equals("pending") || m.getString("state").equals("accepted"))) return true;
        return false;
    }

    private void meetings(HttpExchange ex, JSONObject me, String[] p, Map<String, String> q, JSONObject body) throws Exception {
        String uuid = me.getString("uuid"), method = ex.getRequestMethod();
        if (p.length == 2 && p[1].equals("availabilities")) {
            JSONObject ev = event(q.get("event_uuid")), invitee = attendees.get(q.get("invitee_uuid"));
            JSONArray locations = ev.getJSONArray("locations");
            // day and time of a slot as shown at the event (its time zone)
            SimpleDateFormat day = utc("yyyy-MM-dd"), time = utc("HH:mm");
            day.setTimeZone(TimeZone.getTimeZone(ev.optString("time_zone", "Europe/Berlin")));
            time.setTimeZone(day.getTimeZone());
            JSONObject av = new JSONObject();
            int interval = ev.getInt("interval");
            for (int s = 0; invitee != null && ev.getLong("start_time") + (long) (s + 1) * interval <= ev.getLong("end_time"); s++) {
                long start = ev.getLong("start_time") + (long) s * interval;
                if (busy(me, ev.getString("uuid"), start, start + interval) || busy(invitee, ev.getString("uuid"), start, start + interval)) continue;
                JSONArray free = new JSONArray();
                for (int l = 0; l < locations.length(); l++)
                    if (!locationTaken(ev.getString("uuid"), start, locations.getString(l)))
                        free.put(new JSONArray().put(locations.getString(l)).put(String.valueOf(s * 100 + l)));
                if (free.length() == 0) continue;
                String d = day.format(new Date(start * 1000));
                if (!av.has(d)) av.put(d, new JSONObject());
                av.getJSONObject(d).put(time.format(new Date(start * 1000)), free);
            }
            send(ex, 200, new JSONObject().put("availabilities", av).toString());
        } else if (p.length == 1 && method.equals("POST")) {
            JSONObject invitee = attendees.get(body.optString("invitee_uuid"));
            JSONObject ev = event(body.optString("event_uuid"));
            if (invitee == null) { send(ex, 404, "{}"); return; }
            for (JSONObject m : meetings.values())
                if (m.getString("event_uuid").equals(ev.getString("uuid")) && m.getString("state").matches("pending|accepted")
                        && ((m.getString("initiator").equals(uuid) && m.getString("invitee").equals(invitee.getString("uuid")))
                        || (m.getString("invitee").equals(uuid) && m.getString("initiator").equals(invitee.getString("uuid"))))) {
                    send(ex, 422, new JSONObject().put("code", "meeting_already_exists").put("uuid", m.getString("uuid")).toString());
                    return;
                }
            if (!body.has("time_slot_id")) { send(ex, 422, "{\"code\":\"no_matching_time_found\"}"); return; }
            int slot = body.getInt("time_slot_id");
            long start = slotStart(ev, slot), end = start + ev.getInt("interval");
            String location = ev.getJSONArray("locations").optString(slot % 100, null);
            if (location == null || end > ev.getLong("end_time") || busy(me, ev.getString("uuid"), start, end)
                    || busy(invitee, ev.getString("uuid"), start, end) || locationTaken(ev.getString("uuid"), start, location)) {
                send(ex, 422, "{\"code\":\"time_no_longer_available\"}");
                return;
            }
            JSONObject m = new JSONObject().put("uuid", UUID.randomUUID().toString()).put("event_uuid", ev.getString("uuid"))
                    .put("initiator", uuid).put("invitee", invitee.getString("uuid")).put("state", "pending")
                    .put("start_time", start).put("end_time", end).put("location", location);
            meetings.put(m.getString("uuid"), m);
            send(ex, 200, new JSONObject().put("meeting", meetingJson(m)).toString());
        } else if (p.length == 1) {
            JSONArray list = new JSONArray();
            for (JSONObject m : meetings.values())
                if ((m.getString("initiator").equals(uuid) || m.getString("invitee").equals(uuid)) && m.getString("event_uuid").equals(q.getOrDefault("event_uuid", m.getString("event_uuid")))
                        && (!q.containsKey("state") || m.getString("state").equals(q.get("state")))) list.put(meetingJson(m));
            send(ex, 200, list.toString());
        } else {
            JSONObject m = meetings.get(p[1]);
            if (m == null || !(m.getString("initiator").equals(uuid) || m.getString("invitee").equals(uuid))) { send(ex, 404, "{}"); return; }
            if (p.length == 3 && method.equals("PUT")) {
                boolean open = m.getString("state").equals("pending") || (p[2].equals("cancel") && m.getString("state").equals("accepted"));
                if (!open || (p[2].equals("accept") && !m.getString("invitee").equals(uuid)) || !p[2].matches("accept|cancel")) {
                    send(ex, 422, "{\"code\":\"action_not_allowed\"}");
                    return;
                }
                m.put("state", p[2].equals("accept") ? "accepted" : "cancelled");
            }
            send(ex, 200, new JSONObject().put("meeting", meetingJson(m)).toString());
        }
    }

    private JSONObject meetingJson(JSONObject m) throws JSONException {
        return new JSONObject().put("uuid", m.getString("uuid")).put("state", m.getString("state"))
                .put("start_time", m.getLong("start_time")).put("end_time", m.getLong("end_time"))
                .put("location_en", m.getString("location")).put("location_de", m.getString("location"))
                .put("initiator", attendeeJson(attendees.get(m.getString("initiator")), false))
                .put("invitee", attendeeJson(attendees.get(m.getString("invitee")), false));
    }

    // ------------------------------------------------------------------ helpers

    private JSONObject find(String field, String value) {
        for (JSONObject a : attendees.values()) if (!value.isEmpty() && value.equalsIgnoreCase(a.optString(field))) return a;
        return null;
    }

    private static SimpleDateFormat utc(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f;
    }

    private static String header(HttpExchange ex, String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    static Map<String, String> query(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        if (raw != null) for (String kv : raw.split("&")) {
            String[] p = kv.split("=", 2);
            q.put(URLDecoder.decode(p[0], "UTF-8"), p.length > 1 ? URLDecoder.decode(p[1], "UTF-8") : "");
        }
        return q;
    }

    static String bodyText(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toString("UTF-8");
    }

    private static JSONObject body(HttpExchange ex) throws IOException {
        String text = bodyText(ex);
        try {
            return text.trim().startsWith("{") ? new JSONObject(text) : new JSONObject();
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    /** 200 with an ETag made from the body, or 304 when the client's If-None-Match equals it. */
    private static void sendEtagged(HttpExchange ex, String body) throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(body.getBytes(StandardCharsets.UTF_8));
        StringBuilder etag = new StringBuilder("\"");
        for (byte b : digest) etag.append(String.format("%02x", b));
        etag.append('"');
        if (etag.toString().equals(ex.getRequestHeaders().getFirst("If-None-Match"))) send(ex, 304, new byte[0], null, etag.toString());
        else send(ex, 200, body.getBytes(StandardCharsets.UTF_8), "application/json", etag.toString());
    }

    static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, body.getBytes(StandardCharsets.UTF_8), "application/json", null);
    }

    private static void send(HttpExchange ex, int status, byte[] body, String type, String etag) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        if (etag != null) ex.getResponseHeaders().set("ETag", etag);
        boolean empty = status == 304 || body.length == 0;
        ex.sendResponseHeaders(status, empty ? -1 : body.length);
        if (!empty) try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        ex.close();
    }
}
