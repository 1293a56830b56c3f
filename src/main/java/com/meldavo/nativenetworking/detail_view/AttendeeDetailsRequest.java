/*
 * Builds an authenticated Volley GET for one attendee's networking details. While parsing the
 * reply, it writes the attendee into the local database when the reply's ETag differs from the one
 * the caller already had. newRequest assembles the URL and the session and If-None-Match headers,
 * and records the sent ETag. parseNetworkResponseUnpacked later compares that recorded ETag
 * against the response header.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.VolleyError;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeDetailsRequest extends JsonObjectRequest
{
    /**
     * Used during parsing to build the Attendee and to reach the database.
     */
    private Context context;
    /**
     * ETag sent as If-None-Match; newRequest sets it after construction because the private
     * constructor does not take it.
     */
    private String requestEtag;

    /**
     * @param url           URL to fetch the JSON from
     * @param listener      Listener to receive the JSON response
     * @param errorListener Error listener
     */
    private AttendeeDetailsRequest(Context context, String url, Response.Listener<?> listener, Response.ErrorListener errorListener)
    {
        // The listener is cast unchecked to a JSONObject listener, and the null body makes
        // JsonObjectRequest issue a GET.
        super(url, null, (Response.Listener<JSONObject>) listener, errorListener);
        this.context = context;
        // Volley keeps no cached copy of the response, so each call goes to the network.
        this.setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse networkResponse)
    {
        Response<JSONObject> response = super.parseNetworkResponseUnpacked(networkResponse);
        String etag = networkResponse.headers.get("ETag");

        // only if etag has changed do we update the attendee details in the db
        if (TextUtils.isEmpty(requestEtag) || !requestEtag.equals(etag))
        {
            try
            {
                // the response's details are stored also when it carries no ETag header
                Attendee attendee = Attendee.attendeeFromJSON(context, response.result, etag == null ? "" : etag);
                // Replaces any stored record of this attendee with the full parsed one.
                AttendeeQueries.getInstance(context).insertOrReplaceFullAttendee(attendee, null, true);
            } catch (JSONException e)
            {
                // A parse failure is printed and delivered to the error listener.
                e.printStackTrace();
                return Response.error(new VolleyError(e));
            }
        }

        return response;
    }

    public static AttendeeDetailsRequest newRequest(Context context, String attendeeId, String etag, Response.Listener<?> listener, Response.ErrorListener errorListener)
    {
        String host = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();

        // With a host, key, id and current event this gives
        // host/v1/networks/key/attendees/id?event_id=eventUuid; without a current event the query
        // part is left off.
        String url = String.format("%s/v1/networks/%s/attendees/%s", host, apiKey, attendeeId);
        if (currentEvent != null) {
            url = String.format("%s/v1/networks/%s/attendees/%s?event_id=%s", host, apiKey, attendeeId, currentEvent.getUuid());
        }

        AttendeeDetailsRequest request = new AttendeeDetailsRequest(context, url, listener, errorListener);

        HashMap<String, String> headers = new HashMap<>();
        // The session token from NativeNetworkingManager authenticates the call.
        headers.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
        headers.put("If-None-Match", etag);

        request.setHeaders(headers);
        request.requestEtag = etag;

        return request;
    }
}
