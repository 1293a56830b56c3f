/*
 * Runs the networking server against the app and checks how the app handles three server-side
 * changes. A session invalidated on the server logs the user out on the next attendee refetch. A
 * blacklisted person has its stored access set to 0, and the permissions ETag is saved to
 * preferences. Revoking the event ends the session when app-level login is on. A reflective call
 * checks that an unreadable permissions answer keeps the previous ETag.
 */
package com.meldavo.nativenetworking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.database.Cursor;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.permissions.FetchPermissionsFromServerTask;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.testing.TestApp;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHttpResponse;
import org.apache.http.message.BasicStatusLine;
import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Method;

/**
 * Server-side changes seen by the app in the opened event: an ended session and new permissions.
 */
public class SessionAndPermissionsTest extends NetworkingTestBase {

    /**
     * The event uuid the server uses for the bundled event; it is passed to blacklist and
     * revokeEvent.
     */
    private static final String SUMMIT = "11111111-aaaa-4bbb-8ccc-000000000001";

    @Test
    public void invalidSessionTokenLogsTheUserOut() throws Exception {
        loginAs("anna.berger@example.com", "anna-secret");
        server.invalidateSessions("att-anna");

        TestApp.openBundledEvent();   // on resume the app refetches the logged attendee: 401

        // The session token is cleared asynchronously after the 401, so the test waits for it
        // before checking the logged-in flag.
        waitFor(() -> NativeNetworkingManager.getInstance(app).getSessionToken() == null);
        assertFalse(NativeNetworkingManager.getInstance(app).isUserLoggedIn());
    }

    @Test
    public void blacklistedEntityIsHidden() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        server.blacklist("att-anna", SUMMIT, "person", "person-ben");

        PermissionsManager.getInstance(main).checkForPermissionsUpdates();

        // Ben's access must drop to 0 while Anna's stays 1. The ETag returned by the manager must
        // match the raw PERMISSIONS_ETAG preference.
        waitFor(() -> access("person-ben") == 0);
        assertEquals(1, access("person-anna"));
        assertEquals(pref("PERMISSIONS_ETAG"), PermissionsManager.getInstance(main).getPermissionsEtag());
    }

    @Test
    public void eventNoLongerAccessibleLogsOut() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        // Reflection reaches the private appConfiguration JSON and edits it in place. It turns on
        // app-level login and turns off the events list, the setting in which losing access to the
        // event is expected to end the session.
        java.lang.reflect.Field config = EventsManager.class.getDeclaredField("appConfiguration");
        config.setAccessible(true);
        ((JSONObject) config.get(EventsManager.getInstance())).put("app_level_login_enabled", true).put("events_list_enabled", false);
        server.revokeEvent("att-anna", SUMMIT);

        PermissionsManager.getInstance(main).checkForPermissionsUpdates();

        waitFor(() -> NativeNetworkingManager.getInstance(app).getSessionToken() == null);
        assertFalse(NativeNetworkingManager.getInstance(app).isUserLoggedIn());
    }

    /**
     * Reads the "access" column of the person row with the given uuid through the content
     * resolver. The try-with-resources block closes the cursor.
     */
    private int access(String personUuid) {
        try (Cursor c = app.getContentResolver().query(com.meldavo.database.DatabaseUtils.getContentUri(
                com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases.PERSON), new String[]{"access"}, "uuid=?", new String[]{personUuid}, null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    @Test
    public void anUnreadableAnswerKeepsTheOldEtagSoTheNextRequestFetchesAgain() throws Exception {
        // Stores the ETag "old", then builds a 200 response with the ETag "new" and an empty body.
        PermissionsManager.getInstance(app).setPermissionsEtag("\"old\"");
        BasicHttpResponse empty = new BasicHttpResponse(new BasicStatusLine(HttpVersion.HTTP_1_1, 200, "OK"));
        empty.setHeader("ETag", "\"new\"");
        empty.setEntity(new StringEntity(""));

        // processResponse is private, so it is reached by reflection. The ETag must stay "old", so
        // the next request still asks for the full permissions.
        Method process = FetchPermissionsFromServerTask.class.getDeclaredMethod("processResponse", HttpResponse.class);
        process.setAccessible(true);
        process.invoke(new FetchPermissionsFromServerTask(app), empty);
        assertEquals("\"old\"", PermissionsManager.getInstance(app).getPermissionsEtag());
    }
}
