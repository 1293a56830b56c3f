/*
 * Fetches one invitee's meeting availabilities for the current event and keeps the parsed result
 * on the request. createRequest builds the URL from the networking manager's host and key plus the
 * invitee and event UUIDs, passes a null body (so Volley sends a GET), adds the session token
 * header and installs a custom retry policy. When the response is parsed, the "availabilities"
 * object is turned into an AvailabilitiesContainer, which callers read back through
 * getAvailabilitiesContainer.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class MeetingsAvailabilitiesRequest extends JsonObjectRequest {

    /**
     * Null until a parsed response contains an "availabilities" object; it is written during
     * parsing and read through the getter.
     */
    private AvailabilitiesContainer availabilitiesContainer;

    private MeetingsAvailabilitiesRequest(String url, JSONObject requestBody, Response.Listener<JSONObject> responseListener, Response.ErrorListener errorListener) {

        super(url, requestBody, responseListener, errorListener);
        setShouldCache(false);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponseUnpacked(NetworkResponse response) {

        // The parent's response is returned unchanged, so this override only adds the side effect
        // of filling the container. A missing result or a missing key leaves the field as it was,
        // which is null on a fresh request.
        Response<JSONObject> superResponse = super.parseNetworkResponseUnpacked(response);

        JSONObject result = superResponse.result;
        if(result != null) {

            JSONObject availabilitiesJSON = result.optJSONObject("availabilities");
            if(availabilitiesJSON != null) {

                availabilitiesContainer = AvailabilitiesContainer.fromJsonObject(availabilitiesJSON);
            }
        }

        return superResponse;
    }

    public AvailabilitiesContainer getAvailabilitiesContainer() {

        return availabilitiesContainer;
    }

    //region Create request

    public static MeetingsAvailabilitiesRequest createRequest(Context context, String userUUID, Response.Listener responseListener, Response.ErrorListener errorListener) {

        // Null is returned both when there is no context and when there is no current event, so
        // callers must handle null in either case.
        if(context == null) {

            return null;
        }

        String apiHost = NativeNetworkingManager.getInstance(context.getApplicationContext()).getApiHost();
        String networkUUID = NativeNetworkingManager.getInstance(context.getApplicationContext()).getApiKey();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {

            String url = String.format("%s/v1/networks/%s/meetings/availabilities?invitee_uuid=%s&event_uuid=%s", apiHost, networkUUID, userUUID, currentEvent.getUuid());
            MeetingsAvailabilitiesRequest request = new MeetingsAvailabilitiesRequest(url, null, responseListener, errorListener);
            Map<String, String> header = new HashMap<>();
            header.put("X-Session-Token", NativeNetworkingManager.getInstance(context.getApplicationContext()).getSessionToken());
            request.setHeaders(header);
            // Overwrite retry policy
            RetryPolicy retryPolicy = new RetryPolicy() {
                // Each request gets its own anonymous policy, so this counter is never shared
                // between requests.
                private int retries = 0;

                @Override
                public int getCurrentTimeout() {
                    // Every attempt uses the same 15-second timeout; it does not grow between
                    // tries.
                    return 15000;
                }

                @Override
                public int getCurrentRetryCount() {
                    return retries;
                }

                // Throwing ends the request and delivers the error, while returning lets Volley
                // try again. An AuthFailureError ends the request at once. For any other error the
                // counter is incremented before the check, so failures one to three are retried
                // and the fourth is thrown, which gives at most four attempts in total.
                @Override
                public void retry(VolleyError error) throws VolleyError {
                    // 401/403 are not retried, timeouts at most 3 times
                    if (error instanceof com.android.volley.AuthFailureError || ++retries > 3) {
                        throw error;
                    }
                }
            };
            request.setRetryPolicy(retryPolicy);
            return request;
        } else {

            return null;
        }
    }

    //endregion
}
