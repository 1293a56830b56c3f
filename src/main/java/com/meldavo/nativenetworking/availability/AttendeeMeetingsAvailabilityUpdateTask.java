/*
 * Sends the attendee's blocked meeting times for the current event to the server as one PUT
 * request and broadcasts the outcome. The task runs off the main thread: the block list becomes
 * JSON, is sent, and the status code is mapped to a result value. onPostExecute then puts that
 * result in a broadcast. Any exception along the way becomes RequestFailed rather than escaping
 * the task.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.service.HttpsNetworkManager;

import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AttendeeMeetingsAvailabilityUpdateTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private ArrayList<AvailableTime> blockedTimesList;
    private HttpResponse response = null;
    /**
     * Stays Undefined until the background step sets it; it is written on the worker thread and
     * read in onPostExecute, which AsyncTask runs after doInBackground.
     */
    private NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult result = NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.Undefined;

    public AttendeeMeetingsAvailabilityUpdateTask(Context context, ArrayList<AvailableTime> blockedTimesList) {
        this.context = context;
        this.blockedTimesList = blockedTimesList;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        performAttendeeAvailableTimesUpdate();
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        // The broadcast is sent whatever the outcome, so receivers must check the result extra;
        // the enum value travels as a Serializable extra.
        Intent intent = new Intent("BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED");
        intent.putExtra("BROADCAST_PARAM_RESULT", this.result);
        context.sendBroadcast(intent);
    }

    /**
     * The response is only examined when the request itself completed; otherwise performRequest
     * has already set RequestFailed.
     */
    private void performAttendeeAvailableTimesUpdate() {
        if (performRequest()) {
            handleResponse();
        }
    }

    /**
     * Builds the body before the try, but a null body only fails at toString inside the try, where
     * it is caught and reported as RequestFailed.
     */
    private boolean performRequest() {
        JSONObject jsonRequest = getRequestJSON();

        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();

        // Set up the connection timeout
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();

        try {
            // Uses the same blocked_times URL that the fetch task reads with GET; a missing
            // current event throws here and is caught as RequestFailed.
            String url = String.format("%s/v1/networks/%s/blocked_times/%s", apiHost, apiKey, EventsManager.getInstance().getCurrentEvent().getUuid());
            HttpPut httpRequest = new HttpPut(url);
            httpRequest.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());

            StringEntity s = new StringEntity(jsonRequest.toString(), "UTF-8");
            s.setContentType(new BasicHeader("Content-Type", "application/json"));
            httpRequest.setEntity(s);

            // Returns true for any HTTP status, including errors; the status is judged later in
            // handleResponse.
            response = httpClient.execute(httpRequest);
            return true;
        } catch (Exception e) {
            result = NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.RequestFailed;
            return false;
        }
    }

    private void handleResponse() {
        try {
            if (response == null) {
                result = NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.RequestFailed;
            }
            else {
                int responseStatus = response.getStatusLine().getStatusCode();

                // Only 200 counts as success and 401 maps to Invalid; 404 and every other code
                // give RequestFailed.
                switch (responseStatus) {
                    case 200:
                        result = NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.Succeeded;
                        break;
                    case 401:
                        result = NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.Invalid;
                        break;
                    case 404:
                        result = NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.RequestFailed;
                        break;
                    default:
                        result = NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.RequestFailed;
                        break;
                }
            }
        } catch (Exception e) {
            result = NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult.RequestFailed;
        }
    }

    /**
     * Produces {"availability":{"blocked_time_spans":[{"start_time":s,"end_time":e},...]}} with
     * times in whole seconds; an empty list gives an empty array.
     */
    private JSONObject getRequestJSON() {
        JSONObject jsonRequest = new JSONObject();

        try {
            JSONObject jsonAvailabilityRequest = new JSONObject();
            JSONArray jsonTimeSpans = new JSONArray();
            JSONObject jsonTimeSpan;

            for(AvailableTime blockedTime : blockedTimesList) {
                jsonTimeSpan = new JSONObject();
                // Integer division truncates, so 90500 ms becomes 90 seconds.
                jsonTimeSpan.put("start_time", blockedTime.getStartTimeMillis()/1000);
                jsonTimeSpan.put("end_time", blockedTime.getEndTimeMillis()/1000);
                jsonTimeSpans.put(jsonTimeSpan);
            }

            jsonAvailabilityRequest.put("blocked_time_spans", jsonTimeSpans);
            jsonRequest.put("availability", jsonAvailabilityRequest);
        } catch (JSONException e) {
            // A null return here makes the later toString throw, which performRequest turns into
            // RequestFailed.
            jsonRequest = null;
        }

        return jsonRequest;
    }
}
