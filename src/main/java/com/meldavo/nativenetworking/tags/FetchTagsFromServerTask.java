/*
 * Fetches the current event's tags from the networking API on a background thread and reports the
 * outcome as a broadcast. doInBackground runs performRequest, and runs checkResponse only if the
 * request went out without an exception. Both methods record their outcome in the instance fields,
 * which onPostExecute reads on the main thread to choose the broadcast. A success broadcast
 * carries the tags object as a JSON string. Failures are split into invalid session token,
 * attendee not activated and a general failure.
 */
package com.meldavo.nativenetworking.tags;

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
import org.json.JSONException;
import org.json.JSONObject;

public class FetchTagsFromServerTask extends AsyncTask<Void, Void, Void> {

    /**
     * Supplies the API settings and sends the result broadcast.
     */
    private Context context;
    private HttpResponse response;
    /**
     * Set on any failure; the two flags below refine it and are only set together with it.
     */
    private boolean communicationFailed;
    private boolean sessionTokenInvalid;
    private boolean attendeeNotActivated;
    private String fetchedTagsString;

    public FetchTagsFromServerTask(Context context){
        this.context = context;
    }

    @Override
    protected Void doInBackground(Void... arg) {
        if(performRequest()) {
            checkResponse();
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void param) {
        super.onPostExecute(param);

        Intent responseMessage;

        // A 401 maps to the session-token action, a 403 to the not-activated action, and every
        // other failure to the generic failure action.
        if (!communicationFailed) {

            responseMessage = new Intent("BROADCAST_TAGS_FETCHED_FROM_SERVER");
            // fetchedTagsString can still be null here when a 200 body had no tags object or
            // failed to parse, because that path does not mark the fetch as failed.
            responseMessage.putExtra("BROADCAST_PARAM_RESULT", fetchedTagsString);

        } else {
            if (sessionTokenInvalid) {
                responseMessage = new Intent("BROADCAST_SESSION_TOKEN_INVALID");
            } else if (attendeeNotActivated){
                responseMessage = new Intent("BROADCAST_ATTENDEE_NOT_ACTIVATED");
            } else {
                responseMessage = new Intent("BROADCAST_TAGS_FETCHED_FROM_SERVER_FAILURE");
            }
        }

        context.sendBroadcast(responseMessage);
    }

    private boolean performRequest()
    {
        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        // Only the connection timeout is set here, at 10 seconds; reading the response follows the
        // client's own settings.
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        String host = NativeNetworkingManager.getInstance(context).getApiHost();
        String networkApiKey = NativeNetworkingManager.getInstance(context).getApiKey();

        try {
            // The path is built from the API host, the network API key and the current event's
            // UUID; an exception from any of these lookups or from the request lands in the catch
            // and counts as a communication failure.
            String tagsURl = String.format("%s/v1/networks/%s/tags/%s", host, networkApiKey, EventsManager.getInstance().getCurrentEvent().getUuid());
            HttpGet getRequest = new HttpGet(tagsURl);
            // The session token travels in this header; a 401 reply is reported as an invalid
            // session.
            getRequest.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            response = client.execute(getRequest);

            return true;

        } catch (Exception e) {
            communicationFailed = true;
            e.printStackTrace();
            return false;
        }
    }

    private void checkResponse()
    {
        try {
            if (response != null) {
                // Any status other than 200, 401 or 403 is a general failure; 200 leaves
                // communicationFailed false even if the body turns out unusable.
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    case 200:
                        // success;
                        processResponse(response);
                        break;
                    case 401:
                        // session token invalid
                        communicationFailed = true;
                        sessionTokenInvalid = true;
                        System.err.println("Received response with status 401 (session token not sent) in FetchTagsFromServerTask request.");
                        break;
                    case 403:
                        // attendee not activated
                        communicationFailed = true;
                        attendeeNotActivated = true;
                        System.err.println("Received response with status 403 (attendee not activated) in FetchTagsFromServerTask.");
                        break;
                    default:
                        System.err.println(String.format("Received response with unknown status code (%s) in FetchTagsFromServerTask request.", statusCode));
                        communicationFailed = true;
                        return;
                }
            } else {
                communicationFailed = true;
                System.err.println("Received null response in FetchTagsFromServerTask request.");
            }
        } catch (Exception e) {
            communicationFailed = true;
            e.printStackTrace();
        }
    }

    private void processResponse(HttpResponse response) {

        // Only the tags member of the body is kept, serialized back to a string for the broadcast
        // extra; a missing body, missing key or non-object value leaves the field null.
        JSONObject answer = NetworkingUtils.getJSONObjectFromResponseBody(response);

        if (answer != null && answer.has("tags")) {
            try {
                fetchedTagsString = answer.getJSONObject("tags").toString();
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
