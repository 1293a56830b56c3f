/*
 * Builds a JSON list of the favourites of every entity type in ENTITIES and posts it on a new
 * background thread. The checks, the JSON, the URL and the token are all prepared on the calling
 * thread. Only the HTTP request runs on the worker, and its outcome is only logged, with no retry
 * or callback.
 */
package com.meldavo.ngn.services;

import android.content.Context;

import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * Sends the attendee's "my plan" (the current event's favourites) to the networking server, so
 * that it follows the attendee to other devices.
 *
 * POST {apiHost}/v1/networks/{apiKey}/myplan/{eventUuid}, header X-Session-Token, body
 * {"favorites":[{"entity":"SESSION","uuid":"<uuid>","timestamp":"<ISO-8601 time added>"},...]};
 * the whole plan is sent each time (an emptied plan too), so the server keeps the last one sent.
 */
public class SyncMyplanService {

    /**
     * Entity types whose favourites are sent, in this order; each entry's enum name becomes the
     * "entity" value.
     */
    private static final DatabaseEntityAliases[] ENTITIES = {DatabaseEntityAliases.ATTENDEES,
            DatabaseEntityAliases.BOOTH, DatabaseEntityAliases.SESSION, DatabaseEntityAliases.DOCUMENT,
            DatabaseEntityAliases.PRODUCT, DatabaseEntityAliases.PERSON, DatabaseEntityAliases.BRAND};

    /**
     * Posts the plan in the background when an attendee is logged in and the event's NGN sync
     * (android_general ngn_sync_enabled) is on; otherwise does nothing.
     */
    public static void executePostMyPlanIfLoggedIn(Context context) {
        if (context == null) {
            return;
        }
        final NativeNetworkingManager networkingManager = NativeNetworkingManager.getInstance(context);
        final Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null || !networkingManager.userIsLogged() || !CurrentEventConfigurationProvider.isNGNSyncEnabled()) {
            return;
        }
        final String body;
        try {
            // A JSONException while building drops this sync attempt; nothing is queued for later.
            body = getMyPlanJson(FavoritesManager.getInstance(context)).toString();
        } catch (JSONException e) {
            e.printStackTrace();
            return;
        }
        // The format inserts the slash before v1 itself, so the host is joined with no separator
        // of its own.
        final String url = String.format("%s/v1/networks/%s/myplan/%s", networkingManager.getApiHost(),
                networkingManager.getApiKey(), event.getUuid());
        // Read now, so the worker sends the token that was current at the call even if it changes
        // before the request runs.
        final String sessionToken = networkingManager.getSessionToken();

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Any exception, network errors included, is caught and printed. A non-2xx
                    // status is only logged, not treated as a failure.
                    HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
                    HttpPost post = new HttpPost(url);
                    post.setHeader("X-Session-Token", sessionToken);
                    post.setHeader("Content-Type", "application/json");
                    post.setEntity(new StringEntity(body, "UTF-8"));
                    HttpResponse response = client.execute(post);
                    LoggingUtils.logd("my plan sync: " + response.getStatusLine().getStatusCode());
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * For each entity type, collects every favourite uuid with its stored timestamp. A null uuid
     * list counts as empty, and a missing timestamp is sent as an empty string, so the favourite
     * is still listed.
     */
    private static JSONObject getMyPlanJson(FavoritesManager favoritesManager) throws JSONException {
        JSONArray favorites = new JSONArray();
        for (DatabaseEntityAliases entity : ENTITIES) {
            List<String> uuids = favoritesManager.getFavoriteUuidsForEntity(entity);
            for (String uuid : uuids != null ? uuids : Collections.<String>emptyList()) {
                String timestamp = favoritesManager.getFavoriteTimestampForEntity(entity, uuid);
                favorites.put(new JSONObject().put("entity", entity.name()).put("uuid", uuid)
                        .put("timestamp", timestamp != null ? timestamp : ""));
            }
        }
        return new JSONObject().put("favorites", favorites);
    }
}
