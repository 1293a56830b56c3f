/*
 * Reads the logged-in attendee's blocked times for the current event from the server with a GET
 * request and broadcasts the raw JSON text. doInBackground sends the request and then checks the
 * response, setting three flags that onPostExecute turns into exactly one broadcast. The result is
 * passed on as a JSON string, not parsed into objects.
 */
package com.meldavo.nativenetworking.availability;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class FetchLoggedAttendeeMeetingsAvailabilityFromServerTask extends AsyncTask<Void, Void, Void> {
    private Context context;
    private HttpResponse response;
    private String fetchedAttendeeAvailableTimes;

    /**
     * Set to true for every kind of failure; the two flags below only refine which failure
     * broadcast is sent.
     */
    private boolean communicationFailed;
    private boolean sessionTokenInvalid;
    private boolean attendeeNotActivated;

    public FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(Context context) {
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        // The response is only checked when execute returned; a thrown exception has already set
        // communicationFailed.
        if (performRequest()) {
            checkResponse();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

        Intent intent;

        // sessionTokenInvalid is checked before attendeeNotActivated, though a single response can
        // set only one of them.
        if (!communicationFailed) {
            intent = new Intent("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER");
            // The extra is the JSON body as text; receivers must parse it themselves.
            intent.putExtra("BROADCAST_PARAM_RESULT", fetchedAttendeeAvailableTimes);
        }
        else {
            if (sessionTokenInvalid) {
                intent = new Intent("BROADCAST_SESSION_TOKEN_INVALID");
            }
            else if (attendeeNotActivated) {
                intent = new Intent("BROADCAST_ATTENDEE_NOT_ACTIVATED");
            }
            else {
                intent = new Intent("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE");
            }
        }

        context.sendBroadcast(intent);
    }

    private boolean performRequest() {
        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();

        // Set up the connection timeout
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();

        try {
            // The same URL the update task writes to with PUT; a missing current event throws and
            // is caught as a communication failure.
            String url = String.format("%s/v1/networks/%s/blocked_times/%s", apiHost, apiKey, EventsManager.getInstance().getCurrentEvent().getUuid());
            HttpGet httpRequest = new HttpGet(url);
            httpRequest.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            response = httpClient.execute(httpRequest);
            return true;
        } catch (Exception e) {
            communicationFailed = true;
            e.printStackTrace();
            return false;
        }
    }

    private void checkResponse() {
        try {
            if(response == null) {
                communicationFailed = true;
                System.err.println("Received null response in FetchLoggedAttendeeAvailableMeetingTimesFromServerTask request.");
            }
            else {
                int responseStatus = response.getStatusLine().getStatusCode();

                // 200 fills the result; 401 and 403 get their own broadcasts, and any other code,
                // such as 404 or 500, gives the general failure broadcast.
                switch (responseStatus) {
                    case 200:
                        processResponse(response);
                        break;
                    case 401:
                        communicationFailed = true;
                        sessionTokenInvalid = true;
                        System.err.println("Received response with status 401 (session token not sent) in FetchLoggedAttendeeAvailableMeetingTimesFromServerTask request.");
                        break;
                    case 403:
                        communicationFailed = true;
                        attendeeNotActivated = true;
                        System.err.println("Received response with status 403 (attendee not activated) in FetchLoggedAttendeeAvailableMeetingTimesFromServerTask.");
                        break;
                    default:
                        System.err.println(String.format("Received response with unknown status code (%s) in FetchLoggedAttendeeAvailableMeetingTimesFromServerTask request.", responseStatus));
                        communicationFailed = true;
                        break;
                }
            }
        } catch (Exception e) {
            communicationFailed = true;
            e.printStackTrace();
        }
    }

    /**
     * Runs inside checkResponse's try, so a body that yields a null JSONObject throws on toString
     * and is reported as a communication failure.
     */
    private void processResponse(HttpResponse response) {
        JSONObject JSONResponse = NetworkingUtils.getJSONObjectFromResponseBody(response);
        fetchedAttendeeAvailableTimes = JSONResponse.toString();
    }
}
