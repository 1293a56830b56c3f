/*
 * Tells the app's API to register or unregister this device by posting the stored arn value under
 * the user's session token. The constructor reads everything the request needs: the arn comes from
 * shared preferences, and the session token, login state, host and key come from
 * NativeNetworkingManager. The background work therefore holds no Context. doInBackground posts
 * only when arn is non-empty and the user is logged in, and the response is ignored.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class NetworkingDeviceTask extends AsyncTask<Void, Void, Void> {

    private String arn = null;
    private String sessionToken;
    private boolean isUserLoggedIn;
    private String urlString;

    /**
     * Values are captured once here, so the request does not see later changes to the session
     * token or login state.
     */
    public NetworkingDeviceTask(Context context, ACTION action) {
        NativeNetworkingManager manager = NativeNetworkingManager.getInstance(context);

        SharedPreferences appSharedPreferences = ApplicationManager.getAppSharedPreferences(context);
        this.arn = appSharedPreferences.getString("SHARED_PREFERENCES_AMAZON_PUSH_NOTIFICATION_ARN", null);

        sessionToken = manager.getSessionToken();
        isUserLoggedIn = manager.isUserLoggedIn();
        urlString = makeUrlString(action, manager.getApiHost(), manager.getApiKey());

    }

    /**
     * With host h and key k, REGISTER gives h/v1/networks/k/register_device and UNREGISTER gives
     * h/v1/networks/k/unregister_device.
     */
    private String makeUrlString(NetworkingDeviceTask.ACTION action, String apiHost, String apiKey) {
        return String.format("%s/v1/networks/%s/"
                + (action == ACTION.REGISTER ? "register_device" : "unregister_device")
                , apiHost, apiKey);
    }

    protected Void doInBackground(Void... params) {


        // A null or empty arn, or a logged-out user, skips the request entirely.
        if (!TextUtils.isEmpty(arn) && isUserLoggedIn)
            performRequest();

        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);

    }

    /**
     * Exceptions, including a null body from getRequestJSON, are only printed; the response status
     * is never checked.
     */
    private void performRequest() {
        JSONObject json = getRequestJSON();
        HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
        HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

        try {
            HttpPost httpPost = new HttpPost(urlString);
            httpPost.setHeader("X-Session-Token", sessionToken);

            StringEntity params = new StringEntity(json.toString(), "UTF-8");
            params.setContentType(new BasicHeader("Content-Type",
                    "application/json"));

            httpPost.setEntity(params);
            client.execute(httpPost);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * The body is {"arn": arn}, or null if the put fails.
     */
    private JSONObject getRequestJSON() {
        JSONObject json = new JSONObject();

        try {
            json.put("arn", arn);
        } catch (JSONException e) {
            json = null;
        }

        return json;
    }

    public enum ACTION {REGISTER, UNREGISTER}
}
