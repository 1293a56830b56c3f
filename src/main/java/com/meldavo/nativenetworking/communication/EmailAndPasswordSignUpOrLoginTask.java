/*
 * Signs up or logs in with email and password in the background, choosing the endpoint, headers
 * and reply handling by authenticationType, then broadcasts the outcome under an action tied to
 * that type. performRequest posts the credentials as JSON, and handleResponse runs only if that
 * POST completed. A login 200 stores the session token, parses permissions and sets the login
 * flag. A sign-up 200 only sets the sign-up and login flags. For login types, onPostExecute also
 * requests a fetch of the logged attendee. A type that is neither sign-up nor login gets no
 * broadcast.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NativeNetworkingManager.NetworkingAuthenticationType;
import com.meldavo.nativenetworking.NetworkingConstants.EmailAndPasswordResult;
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

public class EmailAndPasswordSignUpOrLoginTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context>  context;
    private HttpResponse            response        = null;
    private String                  email;
    private String                  password;
    NetworkingAuthenticationType    authenticationType;
    /**
     * Stays Undefined on a 200 reply when the Context has been collected, because those branches
     * assign only while it is alive; in that case no broadcast is sent either.
     */
    private EmailAndPasswordResult result           = EmailAndPasswordResult.Undefined;

    public EmailAndPasswordSignUpOrLoginTask(Context context, String email, String password, NetworkingAuthenticationType type){
        this.context = new WeakReference<Context>(context);
        this.email = email;
        this.password = password;
        this.authenticationType = type;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        signUpOrLoginWithEmailAndPassword();
        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        String intentAction = null;
        if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
            intentAction = "BROADCAST_SIGN_UP_WITH_EMAIL_AND_PASSWORD_FINISHED";
        }
        else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
            // Login types request the attendee fetch whatever the result, including on failure.
            if (context.get() != null)
                NativeNetworkingManager.getInstance(context.get()).fetchLoggedAttendeeDetailsFromServer(false);
            intentAction = "BROADCAST_LOGIN_WITH_EMAIL_AND_PASSWORD_FINISHED";
        }

        // A null action means the type is neither sign-up nor login, so nothing is broadcast.
        if (intentAction != null) {
            if (this.context.get() != null) {
                Intent i = new Intent(intentAction);
                i.putExtra("BROADCAST_PARAM_RESULT", result);
                this.context.get().sendBroadcast(i);
            }
        }
    }

    private void signUpOrLoginWithEmailAndPassword(){
        if (performRequest()) {
            handleResponse();
        }
    }

    private boolean performRequest()
    {
        // If the Context has already been collected, nothing is sent but true is returned.
        // handleResponse then sees a null response and sets RequestFailed.
        if (!(this.context.get() == null)) {
            JSONObject signUpOrLoginJSON = getRequestJSON();
            HttpClient httpclient = HttpsNetworkManager.getDefaultHttpClient();

            // Set the timeout in milliseconds until a connection is established.
            int timeoutConnection = 10000;
            HttpParams httpParameters = httpclient.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
            // Stays null for a type that is neither sign-up nor login. The HttpPost constructor
            // inside the try then throws, giving RequestFailed.
            String urlString = null;
            if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                urlString = String.format("%s/v1/networks/%s/auth/email_add", NativeNetworkingManager.getInstance(context.get()).getApiHost(), NativeNetworkingManager.getInstance(context.get()).getApiKey());
            }
            else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
                urlString = String.format("%s/v1/networks/%s/auth/email_login", NativeNetworkingManager.getInstance(context.get()).getApiHost(), NativeNetworkingManager.getInstance(context.get()).getApiKey());
            }
            try {
                HttpPost request = new HttpPost(urlString);
                if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                    // Only sign-up sends the current session token; login goes out without one.
                    request.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
                }
                StringEntity postEntity = new StringEntity(signUpOrLoginJSON.toString(), HTTP.UTF_8);
                postEntity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));
                request.setEntity(postEntity);
                response = httpclient.execute(request);
            } catch (Exception e) {
                result = EmailAndPasswordResult.RequestFailed;
                return false;
            }
        }
        return true;
    }

    private void handleResponse()
    {
        try {
            if (this.response != null) {
                int statusCode = this.response.getStatusLine().getStatusCode();
                switch (statusCode) {
                    case HttpStatus.SC_OK : {
                        // For sign-up, the 200 body is not read. No token is stored; only the
                        // sign-up and login flags are set.
                        if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                            if (context.get() != null) {
                                result = EmailAndPasswordResult.Succeeded;
                                ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).apply();
                                ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
                            }
                        }
                        else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
                            if (context.get() != null) {
                                // Get the session container json
                                JSONObject sessionContainerJson = NetworkingUtils.getJSONObjectFromResponseBody(response);
                                // Get the session token from the received session container json
                                String newToken = NetworkingUtils.getSessionTokenFromJSONObject(sessionContainerJson);
                                // An empty or missing token gives RequestFailed and leaves the
                                // stored token unchanged.
                                if (!TextUtils.isEmpty(newToken)) {
                                    // Save the new token
                                    NativeNetworkingManager.getInstance(context.get()).setSessionToken(newToken);
                                    // Get the json object describing the attendee permissions and parse it
                                    JSONObject userPermissionsJsonObject = NetworkingUtils.getPermissionsFromJsonObject(sessionContainerJson);
                                    PermissionsManager.getInstance(context.get()).parsePermissions(userPermissionsJsonObject);
                                    // Save in shared preference that the user made authentication
                                    ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
                                    result = EmailAndPasswordResult.Succeeded;
                                }
                                else {
                                    // No token present as response
                                    result = EmailAndPasswordResult.RequestFailed;
                                }
                            }
                        }
                    } break;
                    // A 401 maps to Invalid for both sign-up and login.
                    case HttpStatus.SC_UNAUTHORIZED : {
                        result = EmailAndPasswordResult.Invalid;
                    } break;
                    // A 422 defaults to RequestFailed. For sign-up, the body's code refines it:
                    // "signup_failure_email_already_taken" gives EmailTaken, while
                    // "missing_fields" or any other code keeps RequestFailed. If the code is null,
                    // equals throws, and the catch below also yields RequestFailed.
                    case 422 : {
                        result = EmailAndPasswordResult.RequestFailed;
                        if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
                            String code = NetworkingUtils.getCodeFromResponseBody(response);
                            if (code.equals("signup_failure_email_already_taken")) {
                                result = EmailAndPasswordResult.EmailTaken;
                            }
                            else if (code.equals("missing_fields")) {
                                result = EmailAndPasswordResult.RequestFailed;
                            }
                        }

                    } break;
                    default : {
                        result = EmailAndPasswordResult.RequestFailed;
                    }
                }
            } else {	// Request failed
                result = EmailAndPasswordResult.RequestFailed;
            }
        } catch (Exception e) {
            // Any exception while reading the reply or storing the session ends as RequestFailed.
            result = EmailAndPasswordResult.RequestFailed;
        }
    }

    /**
     * Null email or password values are dropped by put. The method returns null only on
     * JSONException, and then performRequest's toString throws and the request ends as
     * RequestFailed.
     */
    private JSONObject getRequestJSON(){
        JSONObject json = new JSONObject();
        try {
            // Json sign up example
            /*
            * {
            *    "email" : email,
            *    "password" : password
            * }
            * */
            json.put("email", this.email);
            json.put("password", this.password);
            return json;
        } catch (JSONException e) {
            return null;
        }
    }

}
