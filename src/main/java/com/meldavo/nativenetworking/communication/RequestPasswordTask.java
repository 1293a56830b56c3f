/*
 * Asks the backend to send a password to an email address. It PUTs {"email": address} as JSON to
 * the networks "password_reset" endpoint and broadcasts a PasswordResendResult. The request and
 * the status handling run in doInBackground and leave their outcome in the result field.
 * onPostExecute sends "BROADCAST_PASSWORD_RESEND_FINISHED" carrying that field under
 * "BROADCAST_PARAM_RESULT", but only while the context is still alive.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.PasswordResendResult;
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

public class RequestPasswordTask extends AsyncTask<Void, Void, Void> {
    /**
     * Weak reference to the caller's context, used only for the final broadcast.
     */
    private WeakReference<Context> context;
    /**
     * Holds the raw response between performRequest and handleResponse.
     */
    private HttpResponse response = null;
    /**
     * Starts as Undefined; a failed request or a parsed status always replaces it before
     * onPostExecute runs.
     */
    private PasswordResendResult result = PasswordResendResult.Undefined;
    private String emailAddress;
    private String urlString;

    public RequestPasswordTask(Context context, String emailAddress) {
        super();
        this.context = new WeakReference<>(context);
        this.emailAddress = emailAddress;
        // Built once from the manager's API host and key: host "H" and key "K" give
        // "H/v1/networks/K/auth/password_reset".
        urlString = String.format("%s/v1/networks/%s/auth/password_reset",
                                    NativeNetworkingManager.getInstance(context).getApiHost(),
                                    NativeNetworkingManager.getInstance(context).getApiKey());
    }

    @Override
    protected Void doInBackground(Void... params) {
        performRequestPassword();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        if(context.get() != null) {
            Intent intent = new Intent("BROADCAST_PASSWORD_RESEND_FINISHED");
            // The result enum is added as a Serializable extra; receivers need
            // getSerializableExtra to read it.
            intent.putExtra("BROADCAST_PARAM_RESULT", result);
            context.get().sendBroadcast(intent);
        }
    }

    /******************************************************************************************************************
     * Method responsible with requesting the password to be send to the user email.
     ******************************************************************************************************************/
    private void performRequestPassword() {
        // Response handling runs only when execute returned without throwing; otherwise result
        // already holds RequestFailed.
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
        // 10000 ms limits only establishing the connection; the read timeout is left as configured
        // by HttpsNetworkManager.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        try {
            HttpPut httpPut = new HttpPut(urlString);
            // A null JSON object from getRequestJSON throws on toString, and that exception is
            // caught below like any request failure.
            StringEntity entity = new StringEntity(requestJSON.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            httpPut.setEntity(entity);

            // Any exception from building or sending the PUT sets RequestFailed and returns false,
            // which skips handleResponse.
            response = httpClient.execute(httpPut);
            return true;
        } catch (Exception e) {
            result = PasswordResendResult.RequestFailed;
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
                result = PasswordResendResult.RequestFailed;
            } else {
                int statusCode = response.getStatusLine().getStatusCode();
                // 200 maps to Succeeded and 404 to EmailNotFound; 422 and every other status map
                // to RequestFailed.
                switch (statusCode) {
                    case HttpStatus.SC_OK : {
                        result = PasswordResendResult.Succeeded;
                        break;
                    }
                    case HttpStatus.SC_NOT_FOUND : {
                        result = PasswordResendResult.EmailNotFound;
                        break;
                    }
                    case HttpStatus.SC_UNPROCESSABLE_ENTITY : {
                        result = PasswordResendResult.RequestFailed;
                        break;
                    }
                    default : {
                        result = PasswordResendResult.RequestFailed;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            result = PasswordResendResult.RequestFailed;
        }
    }

    /**
     * Returns {"email": address}, or null only when put throws JSONException. A null address
     * leaves the object empty, since org.json drops keys whose value is null.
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
