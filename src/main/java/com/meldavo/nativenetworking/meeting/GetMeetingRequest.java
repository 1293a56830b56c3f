/*
 * Builds a Volley GET for a single meeting by uuid within the current event, refreshes its local
 * copy, and can forward the meeting to the remote party over XMPP. The parse hook reads the stored
 * copy before overwriting it. This lets sendMeetingCreatedNotification compare old and new status
 * and send only when the meeting is new locally or its status changed. createRequest sets the
 * sendNotificationToRemote flag after construction, and the parse hook later reads it.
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
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.user_database.UserDatabaseHelper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GetMeetingRequest extends JsonObjectRequest {

    /**
     * Held weakly; once cleared, the parse hook stores and notifies nothing.
     */
    private WeakReference<Context> context;
    /**
     * Defaults to false; only createRequest sets it, before returning the request for queueing.
     */
    private boolean sendNotificationToRemote;

    private GetMeetingRequest(Context context,
                              String url,
                              Response.Listener<JSONObject> listener,
                              Response.ErrorListener errorListener){
        // A null body makes Volley's JsonObjectRequest issue a GET. Caching is left at the Volley
        // default here, unlike the create and list requests.
        super(url, null, listener, errorListener);
        this.context = new WeakReference<>(context);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {
        Response<JSONObject> realResponse = super.parseNetworkResponseUnpacked(response);
        JSONObject jsonObject = realResponse.result;
        if(jsonObject != null && context.get() != null){
            JSONObject meetingJSONObject = jsonObject.optJSONObject("meeting");
            Attendee attendee = EventsManager.getInstance().getLoggedAttendee();
            if (attendee != null) {
                Meeting meeting = Meeting.fromJsonObject(meetingJSONObject);
                ContentValues values = meeting.toContentValues();
                // Read before the insert below, so the status comparison uses the stored state as
                // it was before this response.
                Meeting oldMeeting = MeetingQueries.getInstance(context.get()).getMeetingWithUUID(meeting.getUuid());
                MeetingQueries.getInstance(context.get()).insertMeetingRequest(values);
                UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread(meeting.getUuid());
                insertRemoteAttendeeFromMeeting(meeting, meetingJSONObject);
                if (sendNotificationToRemote) {
                    sendMeetingCreatedNotification(oldMeeting, meeting);
                }
            }
            // Sent whenever a context and a body are present, even when no one is logged in and
            // nothing was stored.
            UserDatabaseHelper.getInstance(context.get()).notifyObserversOnUIThread("allMeetings");
        }
        return realResponse;
    }

    private void insertRemoteAttendeeFromMeeting(Meeting meeting, JSONObject jsonObjectMeeting){
        JSONObject attendeeJSONObject;
        // Saves the remote party: the initiator when the remote side started the meeting,
        // otherwise the invitee.
        if (meeting.isInitiatedByRemoteAttendee()){
            attendeeJSONObject = jsonObjectMeeting.optJSONObject("initiator");
        } else {
            attendeeJSONObject = jsonObjectMeeting.optJSONObject("invitee");
        }
        try {
            Attendee attendee = Attendee.attendeeFromJSON(context.get(), attendeeJSONObject, null);
            AttendeeQueries.getInstance(context.get()).insertAttendee(attendee);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * If a stored copy exists with the same status as the new one, it returns early and sends no
     * message. If there is no stored copy, or the status differs, it sends newMeeting through
     * NNMessagingManager using the application context.
     */
    private void sendMeetingCreatedNotification(final Meeting oldMeeting, final Meeting newMeeting){
        //be sure that we compare and send the notification just in case there was an update
        if (oldMeeting != null && oldMeeting.getStatus() == newMeeting.getStatus()) {
            return;
        }
        // The weak reference can be cleared by the time this runs; in that case nothing is sent.
        if (context.get() != null){
            NNMessagingManager.getInstance(context.get().getApplicationContext()).sendMeetingViaXMPP(context.get().getApplicationContext(), newMeeting, null);
        }
    }

    /**
     * Returns null when no event is current. For host H, key K, meeting uuid U and event E the URL
     * is H/v1/networks/K/meetings/U?event_uuid=E.
     */
    public static GetMeetingRequest createRequest(Context context,
                                                  String uuid,
                                                  Response.Listener<JSONObject> listener,
                                                  Response.ErrorListener errorListener,
                                                  boolean sendNotificationToRemote){
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String url = String.format("%s/v1/networks/%s/meetings/%s?event_uuid=%s",
                    apiHost,
                    apiKey,
                    uuid,
                    currentEvent.getUuid()
            );
            GetMeetingRequest meetingRequest = new GetMeetingRequest(context,
                    url,
                    listener,
                    errorListener);
            Map<String, String> customHeaders = new HashMap<>();
            customHeaders.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            meetingRequest.setHeaders(customHeaders);
            meetingRequest.sendNotificationToRemote = sendNotificationToRemote;
            return meetingRequest;
        } else {
            return null;
        }
    }
}
