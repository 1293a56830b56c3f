/*
 * Builds a Volley GET for all meetings of the current event, optionally filtered by state, and
 * copies every returned meeting into local storage. The parse hook walks the array, saving each
 * meeting and its remote party and notifying observers of each meeting's uuid. It then sends a
 * single "allMeetings" notification once the loop ends. Nothing is stored when the weakly held
 * context has been cleared, but the parsed array is still returned to the listener.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.text.TextUtils;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GetAllMeetingRequest extends JsonArrayRequest {

    /**
     * Weakly holds whatever context the caller passes; createRequest does not switch it to the
     * application context.
     */
    private WeakReference<Context> context;

    private GetAllMeetingRequest(Context context,
                           String url,
                           Response.Listener<JSONArray> listener,
                           Response.ErrorListener errorListener){
        super(url, listener, errorListener);
        this.context = new WeakReference<>(context);
        setShouldCache(false);
    }

    @Override
    protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONArray> realResponse = super.parseNetworkResponseUnpacked(response);
        // Without a context nothing can be stored, so the response is passed on untouched.
        if (context.get() == null) return realResponse;
        JSONArray jsonArray = realResponse.result;
        if (jsonArray != null){
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject meetingJSONObject = jsonArray.optJSONObject(i);
                // Looked up for each element. With no one logged in, every element is skipped, but
                // "allMeetings" is still notified.
                Attendee attendee = EventsManager.getInstance().getLoggedAttendee();
                if (attendee != null) {
                    Meeting meeting = Meeting.fromJsonObject(meetingJSONObject);
                    ContentValues values = meeting.toContentValues();
                    MeetingQueries.getInstance(context.get()).insertMeetingRequest(values);
                    insertRemoteAttendeeFromMeeting(meeting, meetingJSONObject);
                    UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread(meeting.getUuid());
                }
            }
            // Sent once after the loop, even for an empty array, so list observers refresh after
            // all rows are written rather than once per meeting.
            UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread("allMeetings");
        }
        return realResponse;
    }

    private void insertRemoteAttendeeFromMeeting(Meeting meeting, JSONObject jsonObjectMeeting){
        JSONObject attendeeJSONObject;
        // This version also handles a cleared context and a missing party object, storing nothing
        // in either case.
        if (context.get() == null) return;
        // Saves the remote party: the initiator when the remote side started the meeting,
        // otherwise the invitee.
        if (meeting.isInitiatedByRemoteAttendee()){
            attendeeJSONObject = jsonObjectMeeting.optJSONObject("initiator");
        } else {
            attendeeJSONObject = jsonObjectMeeting.optJSONObject("invitee");
        }
        if (attendeeJSONObject != null) {
            try {
                Attendee attendee = Attendee.attendeeFromJSON(context.get(), attendeeJSONObject, null);
                AttendeeQueries.getInstance(context.get()).insertAttendee(attendee);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns null when no event is current. For host H, key K, event E and state S the URL is
     * H/v1/networks/K/meetings?event_uuid=E&state=S. A null or empty state drops the &state part,
     * and the state is appended as given.
     */
    public static GetAllMeetingRequest createRequest(Context context,
                                                     String state,
                                                     Response.Listener<JSONArray> listener,
                                                     Response.ErrorListener errorListener){
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String url = String.format("%s/v1/networks/%s/meetings?event_uuid=%s",
                    apiHost,
                    apiKey,
                    currentEvent.getUuid()
            );
            if (!TextUtils.isEmpty(state)){
                url = url + "&state=" + state;
            }
            GetAllMeetingRequest meetingRequest = new GetAllMeetingRequest(context,
                    url,
                    listener,
                    errorListener);
            Map<String, String> customHeaders = new HashMap<>();
            customHeaders.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            meetingRequest.setHeaders(customHeaders);
            return meetingRequest;
        } else {
            return null;
        }
    }
}
