/*
 * Sends a JSON PUT with the user's email to the networks "access_code_resend" endpoint and reports
 * the outcome as a broadcast. The endpoint is built from the API host and key of
 * NativeNetworkingManager. doInBackground runs the request and, only if it completed, maps the
 * HTTP status to an AccessCodeResendResult kept in a field. onPostExecute then sends
 * "BROADCAST_ACCESS_CODE_RESEND_FINISHED" with that result under "BROADCAST_PARAM_RESULT". Every
 * path through the request overwrites the initial Undefined, so a finished task reports Succeeded,
 * EmailNotFound or RequestFailed.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

/********************************************************************************************************************
 * Background task responsible with requesting new access code to our systems.
 ********************************************************************************************************************/
public class RequestAccessCodeTask extends AsyncTask<Void, Void, Void> {
    /**
     * Weak reference, so a finished screen can be collected; the broadcast is skipped when it is
     * gone.
     */
    private WeakReference<Context> context;
    /**
     * Written by performRequest and read only afterwards by handleResponse, both on the background
     * thread.
     */
    private HttpResponse response = null;
    /**
     * Placeholder value; it is replaced on every path through performRequestAccessCode.
     */
    private NetworkingConstants.AccessCodeResendResult result = NetworkingConstants.AccessCodeResendResult.Undefined;
    private String emailAddress;
    private String urlString;

    public RequestAccessCodeTask(Context context, String emailAddress) {
        super();
        this.context = new WeakReference<>(context);
        this.emailAddress = emailAddress;
        // The URL is fixed at construction: host "H" and key "K" give
        // "H/v1/networks/K/auth/access_code_resend". Later changes to the host or key do not
        // affect this task.
        urlString = String.format("%s/v1/networks/%s/auth/access_code_resend",
                                    NativeNetworkingManager.getInstance(context).getApiHost(),
                                    NativeNetworkingManager.getInstance(context).getApiKey());
    }


    @Override
    protected Void doInBackground(Void... params) {
        performRequestAccessCode();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(context.get() != null) {
            Intent intent = new Intent("BROADCAST_ACCESS_CODE_RESEND_FINISHED");
            // The enum travels as a Serializable extra, so receivers read it back with
            // getSerializableExtra.
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }

     /******************************************************************************************************************
      * Perform the request to access code.
      ******************************************************************************************************************/
    private void performRequestAccessCode() {
        // handleResponse runs only after execute returned. When performRequest threw, it has
        // already set RequestFailed, and there is no response to read.
        if (performRequest()) {
            handleResponse();
        }
    }

    /******************************************************************************************************************
     * Method to perform the actual request.
     ******************************************************************************************************************/
    private boolean performRequest() {
        JSONObject requestJSON = getRequestJSON();

        // create client with timeout
        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
        // Only the connection timeout is set, to 10000 ms; the socket read timeout keeps whatever
        // the default client has.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        try {
            HttpPut httpPut = new HttpPut(urlString);
            // If getRequestJSON returned null, toString throws here, and the catch below reports
            // RequestFailed just as it does for a network error.
            StringEntity entity = new StringEntity(requestJSON.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            httpPut.setEntity(entity);

            // Any exception while building or executing the request becomes RequestFailed.
            // Returning false makes the caller skip response handling.
            response = httpClient.execute(httpPut);
            return true;
        } catch (Exception e) {
            result = NetworkingConstants.AccessCodeResendResult.RequestFailed;
            return false;
        }
    }

    /******************************************************************************************************************
     * Method to handle the server response.
     ******************************************************************************************************************/
    private void handleResponse() {
        try {
            // if response is null the request failed
            if (response == null) {
                result = NetworkingConstants.AccessCodeResendResult.RequestFailed;
            } else {
                int statusCode = response.getStatusLine().getStatusCode();
                // Status mapping: 200 gives Succeeded and 404 gives EmailNotFound; 422, like every
                // other code, gives RequestFailed.
                switch (statusCode) {
                    case HttpStatus.SC_OK : {
                        result = NetworkingConstants.AccessCodeResendResult.Succeeded;
                        break;
                    }
                    case HttpStatus.SC_NOT_FOUND : {
                        result = NetworkingConstants.AccessCodeResendResult.EmailNotFound;
                        break;
                    }
                    case HttpStatus.SC_UNPROCESSABLE_ENTITY : {
                        result = NetworkingConstants.AccessCodeResendResult.RequestFailed;
                        break;
                    }
                    default : {
                        result = NetworkingConstants.AccessCodeResendResult.RequestFailed;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            result = NetworkingConstants.AccessCodeResendResult.RequestFailed;
        }
    }

    /**
     * Builds {"email": address} and returns null only if put throws JSONException. A null address
     * yields an empty object, because org.json removes a key whose value is null.
     */
    private JSONObject getRequestJSON() {
        JSONObject requestJSON = new JSONObject();

        try {
            requestJSON.put("email", emailAddress);
        } catch (JSONException e) {
            requestJSON = null;
        }
        return requestJSON;
    }
}
