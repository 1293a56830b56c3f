/*
 * Builds a Volley POST that asks the server to create a meeting with an invitee in a chosen time
 * slot. On success it stores the returned meeting and the other party locally. createRequest
 * assembles the URL, body and session header. The overridden parse hook then writes the meeting
 * through MeetingQueries and the remote attendee through AttendeeQueries, and notifies observers
 * of the meeting's uuid and of "allMeetings". The parsed meeting and attendee are kept on the
 * request for getMeeting and getAttendee.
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

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateCustomMeetingRequest extends JsonObjectRequest {

    /**
     * Held weakly so a pending request does not keep the context alive. Once it has been cleared,
     * nothing is stored, but the response is still delivered.
     */
    private WeakReference<Context> context;
    /**
     * The remote party of the created meeting. It is set in insertRemoteAttendeeFromMeeting and
     * stays null until a response is parsed while someone is logged in.
     */
    private Attendee attendee;
    private Meeting meeting;

    private CreateCustomMeetingRequest(Context context,
                                 String url,
                                 JSONObject jsonObject,
                                 Response.Listener<JSONObject> listener,
                                 Response.ErrorListener errorListener){
        super(url, jsonObject, listener, errorListener);
        this.context = new WeakReference<>(context);
        // Caching is disabled so each creation call reaches the server.
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        // The base class parses the body first. Local storage only builds on its result, and the
        // same response object is returned unchanged.
        Response<JSONObject> realResponse = super.parseNetworkResponseUnpacked(response);
        JSONObject jsonObject = realResponse.result;
        if(jsonObject != null && context.get() != null){
            JSONObject meetingJSONObject = jsonObject.optJSONObject("meeting");
            // This local only gates storage on someone being logged in. It shadows the field,
            // which holds the remote attendee instead.
            Attendee attendee = EventsManager.getInstance().getLoggedAttendee();
            if (attendee != null) {
                meeting = Meeting.fromJsonObject(meetingJSONObject);
                ContentValues values = meeting.toContentValues();
                // The meeting and its remote attendee are both written before either notification,
                // so listeners reacting to the uuid or "allMeetings" find both rows stored.
                MeetingQueries.getInstance(context.get()).insertMeetingRequest(values);
                insertRemoteAttendeeFromMeeting(meeting, meetingJSONObject);
                UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread(meeting.getUuid());
                UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread("allMeetings");
            }
        }
        return realResponse;
    }

    private void insertRemoteAttendeeFromMeeting(Meeting meeting, JSONObject jsonObjectMeeting){
        JSONObject attendeeJSONObject;
        // The stored attendee is the other party: the initiator when the remote side started the
        // meeting, otherwise the invitee.
        if (meeting.isInitiatedByRemoteAttendee()){
            attendeeJSONObject = jsonObjectMeeting.optJSONObject("initiator");
        } else {
            attendeeJSONObject = jsonObjectMeeting.optJSONObject("invitee");
        }
        try {
            attendee = Attendee.attendeeFromJSON(context.get(), attendeeJSONObject, null);
            AttendeeQueries.getInstance(context.get()).insertAttendee(attendee);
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
     * Returns null when context is null or no event is current, so callers must check before
     * queueing. With host H and key K the URL is H/v1/networks/K/meetings.
     */
    public static CreateCustomMeetingRequest createRequest(Context context,
                                                           String inviteeUuid,
                                                           Integer timeSlotId,
                                                           Response.Listener listener,
                                                           Response.ErrorListener errorListener){
        if (context == null){
            return null;
        }
        String apiHost = NativeNetworkingManager.getInstance(context.getApplicationContext()).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context.getApplicationContext()).getApiKey();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String url = String.format("%s/v1/networks/%s/meetings", apiHost, apiKey);
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("event_uuid", currentEvent.getUuid());
                jsonObject.put("invitee_uuid", inviteeUuid);
                // If timeSlotId is null, org.json's put removes the key, so the body then carries
                // no time_slot_id.
                jsonObject.put("time_slot_id", timeSlotId);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The application context is passed, so the weak reference points at a long-lived
            // context rather than the caller's.
            CreateCustomMeetingRequest custRequest = new CreateCustomMeetingRequest(context.getApplicationContext(),
                    url,
                    jsonObject,
                    listener,
                    errorListener);
            Map<String, String> customHeaders = new HashMap<>();
            // The token is read once, here at build time, so a token changed later is not seen by
            // this request.
            customHeaders.put("X-Session-Token", NativeNetworkingManager.getInstance(context.getApplicationContext()).getSessionToken());
            custRequest.setHeaders(customHeaders);
            return custRequest;
        } else {
            return null;
        }
    }
}
