/*
 * Builds an authenticated PUT request that applies a button action to one meeting. createRequest
 * assembles the URL from the networking manager's API host and key, the meeting UUID and the
 * button segment. It sends the current event's UUID as the JSON body and attaches the session
 * token header. The separate action string is kept on the request, so whoever handles the response
 * can read it back through getAction.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingUpdateRequest extends JsonObjectRequest {

    public static final String KEY_ACTION_ACCEPT = "accept";
    public static final String KEY_ACTION_CANCEL = "cancel";

    /**
     * Set only by createRequest. In the shown code it is not sent to the server, neither in the
     * URL nor in the body.
     */
    private String buttonAction;

    private MeetingUpdateRequest(String url, JSONObject requestBody, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        super(Method.PUT, url, requestBody, responseListener, errorListener);
        // Responses to this PUT are not stored in Volley's cache.
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {

        return super.parseNetworkResponseUnpacked(response);
    }

    public String getAction() {

        return buttonAction;
    }

    //region Create request

    public static MeetingUpdateRequest createRequest(Context context, String meetingUUID, String button, String action, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        // Without a context the method returns null and builds no request, so callers must check
        // for null before queueing.
        if (context == null) {

            return null;
        }

        String apiHost = NativeNetworkingManager.getInstance(context.getApplicationContext()).getApiHost();
        String networkUUID = NativeNetworkingManager.getInstance(context.getApplicationContext()).getApiKey();

        // Example: button "accept" with host H, key K and meeting M gives
        // H/v1/networks/K/meetings/M/accept. The button becomes the last path segment, while
        // action is only remembered locally.
        String url = String.format("%s/v1/networks/%s/meetings/%s/%s", apiHost, networkUUID, meetingUUID, button);
        JSONObject requestBody = new JSONObject();
        try {

            // If put throws, the body stays empty but the request is still built and returned.
            requestBody.put("event_uuid",  EventsManager.getInstance().getCurrentEvent().getUuid());
        } catch (JSONException e) {

            e.printStackTrace();
        }
        MeetingUpdateRequest request = new MeetingUpdateRequest(url, requestBody, responseListener, errorListener);
        request.buttonAction = action;

        Map<String, String> header = new HashMap<>();
        // The token is read each time a request is created, so a changed token applies to every
        // request built after the change.
        header.put("X-Session-Token", NativeNetworkingManager.getInstance(context.getApplicationContext()).getSessionToken());
        request.setHeaders(header);

        return request;
    }

    //endregion
}
