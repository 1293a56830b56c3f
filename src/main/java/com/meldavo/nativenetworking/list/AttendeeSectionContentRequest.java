/*
 * Fetches one attendee section of the current event from the networking API and mirrors it into
 * the local database. newRequest builds the GET request with the session token and an
 * If-None-Match header and keeps the etag it was given. When the response is parsed, the section
 * row and its attendees are written to storage and observers are told, unless the returned ETag
 * matches the stored one. Parsing relies on the same context and current event as creation, and
 * returns null if no event is current by then.
 */
package com.meldavo.nativenetworking.list;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeSectionContentRequest extends JsonObjectRequest {

    private Context context;
    private String etag;
    private final String sectionLabel;

    public static AttendeeSectionContentRequest newRequest(Context context, final String sectionLabel, String eTag, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener, Object tag) {
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();

        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String eventUuid = currentEvent.getUuid();
            // MEA events use the events path with mea_attendees; others use the attendees path
            // with an event_id query. Uri.encode escapes the label, so "A & B" is sent as
            // "A%20%26%20B".
            String url = currentEvent.isMEAEvent() ? String.format("%s/v1/networks/%s/events/%s/mea_attendees?section=%s", apiHost, apiKey, eventUuid, Uri.encode(sectionLabel)) :
                                      String.format("%s/v1/networks/%s/attendees?event_id=%s&section=%s", apiHost, apiKey, eventUuid, Uri.encode(sectionLabel));
            AttendeeSectionContentRequest request = new AttendeeSectionContentRequest(context, url, sectionLabel, listener, errorListener);
            Map<String, String> params = new HashMap<>();
            params.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            params.put("If-None-Match", eTag);
            // Kept on the request so the parse step can tell whether a conditional fetch was made.
            request.etag = eTag;
            request.setTag(tag);
            request.setHeaders(params);
            return request;
        }

        return null;
    }

    public AttendeeSectionContentRequest(Context context, String url, String sectionLabel, Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        // With a null body and no method given, JsonObjectRequest issues a GET.
        super(url, (JSONObject) null, listener, errorListener);
        this.context = context;
        this.sectionLabel = sectionLabel;
        // Volley's response cache is off; freshness is judged instead by comparing ETags with the
        // database row.
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONObject> parsed = super.parseNetworkResponseUnpacked(response);
        String newEtag = response.headers.get("ETag");
        ContentValues sectionContentValues = AttendeeSectionQueries.getInstance(context).getSection(sectionLabel);
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String eventUuid = currentEvent.getUuid();
            // Section rows are keyed per event, e.g. event "e1" and label "Speakers" give
            // "e1_Speakers".
            String sectionUuid = eventUuid + "_" + sectionLabel;
            JSONObject result = parsed.result;
            // Only store the content when there was no previous etag or the section's stored etag differs
            if (TextUtils.isEmpty(etag) || newEtag == null || !newEtag.equalsIgnoreCase(sectionContentValues.getAsString("ETAG"))) {
                // A non-empty items array replaces the section's attendees.
                if (!result.isNull("items") && result.optJSONArray("items").length() > 0) {
                    sectionContentValues.put("UUID", sectionUuid);
                    sectionContentValues.put("URL", result.optString("URL"));
                    sectionContentValues.put("ITEMS_COUNT", result.optString("pageCount"));
                    // The row is first saved without an etag, so it carries none until the
                    // attendee insert has finished.
                    sectionContentValues.putNull("ETAG");
                    AttendeeSectionQueries.getInstance(context).updateSection(sectionContentValues, false);

                    JSONArray data = result.optJSONArray("items");
                    LoggingUtils.logd("BO: attendee section items " + result.toString());
                    AttendeeQueries databaseQueries = null;
                    try {
                        databaseQueries = AttendeeQueries.getInstance(context != null ? context.getApplicationContext() : null);
                        databaseQueries.insertAttendees(sectionUuid, sectionLabel, data, false);
                    } catch (JSONException jSONException) {
                        jSONException.printStackTrace();
                        // No etag is stored for content written only in part, so the next
                        // request fetches the section again.
                        newEtag = null;
                    }
                    // Saved only after the insert, so a stored etag always belongs to a completed
                    // write.
                    sectionContentValues.put("ETAG", newEtag);
                    AttendeeSectionQueries.getInstance(context.getApplicationContext()).updateSection(sectionContentValues, true);
                    UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(sectionLabel);
                } else if (!result.isNull("items")) {
                    sectionContentValues.put("UUID", sectionUuid);
                    sectionContentValues.put("EVENT_UUID", eventUuid);
                    sectionContentValues.put("URL", result.optString("URL"));
                    sectionContentValues.put("ITEMS_COUNT", 0);
                    sectionContentValues.put("ETAG", newEtag);
                    AttendeeQueries.getInstance(context).deleteAttendeesByLabel(sectionLabel, null);
                    AttendeeSectionQueries.getInstance(context).updateSection(sectionContentValues, true);
                    UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(sectionLabel);
                    // Also notifies "sectionInfo" listeners, because the section's count changed
                    // to zero.
                    UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("sectionInfo");
                }
            }
            // The parsed response is returned whether or not anything was stored.
            return parsed;
        }
        return null;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    /**
     * The etag supplied when the request was built, not the one in the response.
     */
    public String getEtag() {
        return etag;
    }

    /**
     * Replaces the context the parse step uses for database access and notifications.
     */
    public void setContext(Context context) {
        this.context = context;
    }
}
