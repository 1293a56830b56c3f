/*
 * Builds a Volley POST to the speed-meeting endpoint, asking the server to create a meeting with
 * an invitee without a time slot. It stores the returned meeting and its remote party locally.
 * createRequest assembles the URL, body and session header. The parse hook then writes the meeting
 * via MeetingQueries and the attendee via AttendeeQueries before notifying observers of the
 * meeting uuid and of "allMeetings". Unlike CreateCustomMeetingRequest, it holds its context
 * strongly, so there is no cleared-context case to skip.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@Deprecated
public class CreateMeetingRequest extends JsonObjectRequest {

    /**
     * A strong reference, always the application context when built through createRequest, so the
     * parse hook always has a context for storage.
     */
    private Context context;
    /**
     * The remote party of the created meeting; null until a response is parsed while someone is
     * logged in.
     */
    private Attendee attendee;
    private Meeting meeting;

    private CreateMeetingRequest(Context context,
                                 String url,
                                 JSONObject jsonObject,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener){
        super(url, jsonObject, listener, errorListener);
        this.context = context;
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        // Storage builds on the base parse. The response itself is returned unchanged, including
        // when there is no body or no logged-in attendee.
        Response<JSONObject> realResponse = super.parseNetworkResponseUnpacked(response);
        JSONObject jsonObject = realResponse.result;
        if(jsonObject != null){
            JSONObject meetingJSONObject = jsonObject.optJSONObject("meeting");
            // Only a gate on being logged in. This local shadows the field, which ends up holding
            // the remote attendee.
            Attendee attendee = EventsManager.getInstance().getLoggedAttendee();
            if (attendee != null) {
                meeting = Meeting.fromJsonObject(meetingJSONObject);
                ContentValues values = meeting.toContentValues();
                MeetingQueries.getInstance(context).insertMeetingRequest(values);
                // The attendee is saved before observers are notified, so listeners see both the
                // meeting and attendee rows.
                insertRemoteAttendeeFromMeeting(meeting, meetingJSONObject);
                UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(meeting.getUuid());
                UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread("allMeetings");
            }
        }
        return realResponse;
    }

    private void insertRemoteAttendeeFromMeeting(Meeting meeting, JSONObject jsonObjectMeeting){
        JSONObject attendeeJSONObject;
        // Whichever side is remote is saved: the initiator if the remote side started the meeting,
        // else the invitee.
        if (meeting.isInitiatedByRemoteAttendee()){
            attendeeJSONObject = jsonObjectMeeting.optJSONObject("initiator");
        } else {
            attendeeJSONObject = jsonObjectMeeting.optJSONObject("invitee");
        }
        try {
            attendee = Attendee.attendeeFromJSON(context, attendeeJSONObject, null);
            AttendeeQueries.getInstance(context).insertAttendee(attendee);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public Attendee getAttendee() {
        return attendee;
    }

    public Meeting getMeeting() {
        return meeting;
    }

    /**
     * Returns null for a null context or when no event is current. With host H and key K the URL
     * is H/v1/networks/K/meetings/speed, and the body carries only event_uuid and invitee_uuid.
     */
    public static CreateMeetingRequest createRequest(Context context,
                                                     String inviteeUuid,
                                                     Response.Listener listener,
                                                     Response.ErrorListener errorListener){
        if (context == null){
            return null;
        }
        String apiHost = NativeNetworkingManager.getInstance(context.getApplicationContext()).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context.getApplicationContext()).getApiKey();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String url = String.format("%s/v1/networks/%s/meetings/speed", apiHost, apiKey);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_uuid", currentEvent.getUuid());
                jsonObject.put("invitee_uuid", inviteeUuid);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            CreateMeetingRequest custRequest = new CreateMeetingRequest(context.getApplicationContext(),
                    url,
                    jsonObject,
                    listener,
                    errorListener);
            Map<String, String> customHeaders = new HashMap<>();
            // The token is read once here, at build time.
            customHeaders.put("X-Session-Token", NativeNetworkingManager.getInstance(context.getApplicationContext()).getSessionToken());
            custRequest.setHeaders(customHeaders);
            return custRequest;
        } else {
            return null;
        }
    }
}
