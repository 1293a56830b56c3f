/*
 * Sends an access code to the backend in the background, reads the HTTP reply and announces the
 * outcome by broadcast. The constructor builds the login URL from the networking manager's API
 * host and key. doInBackground runs performRequest, and runs handleResponse only if the POST
 * completed. onPostExecute broadcasts whatever is left in the result field. A 200 reply with a
 * token also stores the session token, parses the permissions and sets an authentication flag in
 * shared preferences. A 403 reply sets the authentication and sign-up flags.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants.AccessCodeAuthenticationResult;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.HTTP;
import org.json.JSONException;
import org.json.JSONObject;

public class AccessCodeAuthorizationTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so the Context can be collected while the task runs; every use calls get() again
     * and checks it for null.
     */
    private WeakReference<Context>      context;
    private HttpResponse                response        = null;
    private String                      urlString;
    private String                      accessCode;
    /**
     * Every path through performRequest and handleResponse assigns this field, so the broadcast
     * never carries Undefined.
     */
    private AccessCodeAuthenticationResult result       = AccessCodeAuthenticationResult.Undefined;

    public AccessCodeAuthorizationTask(Context context, String code){
        this.context = new WeakReference<Context>(context);
        this.accessCode = code;
        this.urlString = String.format("%s/v1/networks/%s/auth/access_code_login",
                                        NativeNetworkingManager.getInstance(context).getApiHost(),
                                        NativeNetworkingManager.getInstance(context).getApiKey());
    }

    @Override
    protected Void doInBackground(Void... voids) {
        performAccessCodeAuthorization();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);
        // If the Context has been collected, no broadcast is sent, so receivers hear nothing about
        // this attempt.
        if(this.context.get() != null){
            Intent i = new Intent("BROADCAST_ACCESS_CODE_AUTHENTICATION_FINISHED");
            i.putExtra("BROADCAST_PARAM_RESULT", result);
            this.context.get().sendBroadcast(i);
        }
    }

    private void performAccessCodeAuthorization() {
        // When execute threw, performRequest has already set RequestFailed, so no response is
        // parsed.
        if(performRequest()) {
            handleResponse();
        }
    }

    private boolean performRequest()
    {
        // If this is null, the toString call inside the try below throws, and the request ends as
        // RequestFailed.
        JSONObject accessCodeAuthJSON = getRequestJSON();
        HttpClient httpclient = HttpsNetworkManager.getDefaultHttpClient();

        // Set the timeout in milliseconds until a connection is established.
        int timeoutConnection = 10000;
        HttpParams httpParameters = httpclient.getParams();
        // Only connection setup is bounded by this value; the time to receive the reply keeps
        // whatever the client already has.
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);

        try {
            HttpPost request = new HttpPost(urlString);

            StringEntity postEntity = new StringEntity(accessCodeAuthJSON.toString(), HTTP.UTF_8);
            postEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
            request.setEntity(postEntity);
            response = httpclient.execute(request);
        } catch (Exception e)
        {
            // Any exception, such as a connect timeout or an I/O error, maps to RequestFailed and
            // returns false so handleResponse is skipped.
            result = AccessCodeAuthenticationResult.RequestFailed;
            return false;
        }

        return true;
    }

    private void handleResponse()
    {
        try {
            if(response != null){
                int statusCode = response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_OK : {
                        // The 200 body is the session container; it holds both the new token and
                        // the permissions object.
                        JSONObject sessionContainerJson = NetworkingUtils.getJSONObjectFromResponseBody(response);
                        String newToken = NetworkingUtils.getSessionTokenFromJSONObject(sessionContainerJson);
                        // An empty token or a collected Context both end as RequestFailed, and
                        // nothing is stored.
                        if(!TextUtils.isEmpty(newToken) && context.get() != null){
                            // The token is saved before the permissions are parsed. If parsing or
                            // the preference write throws, the token stays saved but the catch
                            // below reports RequestFailed.
                            NativeNetworkingManager.getInstance(context.get()).setSessionToken(newToken);
                            // Get the json object describing the access code attendee permissions and parse it
                            JSONObject userPermissionsJsonObject = NetworkingUtils.getPermissionsFromJsonObject(sessionContainerJson);
                            PermissionsManager.getInstance(context.get()).parsePermissions(userPermissionsJsonObject);
                            // Save in shared preference that the user made authentication
                            ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", true).apply();
                            result = AccessCodeAuthenticationResult.Succeeded;
                        } else { // No token provided as response
                            result = AccessCodeAuthenticationResult.RequestFailed;
                        }
                    } break;

                    case HttpStatus.SC_UNAUTHORIZED : {
                        result = AccessCodeAuthenticationResult.Failed;
                    } break;

                    // A 403 is reported as AlreadyActivated, and both the authentication and
                    // sign-up flags are set; with the Context gone, only the result is set.
                    case HttpStatus.SC_FORBIDDEN : {
                        if(context.get() != null){
                            ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", true).apply();
                            ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).apply();
                        }
                        result = AccessCodeAuthenticationResult.AlreadyActivated;
                    } break;

                    // A 422 maps to RequestFailed, exactly like the default branch.
                    case 422 : {
                        result = AccessCodeAuthenticationResult.RequestFailed;
                    } break;

                    default : {
                        result = AccessCodeAuthenticationResult.RequestFailed;
                    }
                }
            } else {	// Request failed
                result = AccessCodeAuthenticationResult.RequestFailed;
            }
        } catch (Exception e) {
            // Any exception while reading the status or the body also ends as RequestFailed, so
            // nothing escapes doInBackground from here.
            result = AccessCodeAuthenticationResult.RequestFailed;
        }
    }

    /**
     * A null code makes put remove the key, so the body becomes "{}". The method returns null only
     * if put throws JSONException.
     */
    private JSONObject getRequestJSON() {
        JSONObject json = new JSONObject();
        try {
            // Json example
            /*{ "access_code" : "123456" }*/
            json.put("access_code", this.accessCode);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

}
