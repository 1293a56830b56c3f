/*
 * Exchanges an OAuth authorization code for a Facebook access token, posts that token to the app's
 * API to sign up or log in, then broadcasts the outcome. doInBackground runs retrieveAccessCode,
 * then signUpOrLoginWithAccessToken, which chains performRequest and handleResponse. These share
 * the accessToken, response and result fields, and onPostExecute reads result on the main thread.
 * The authentication type picks the endpoint, whether the stored session token is sent, what is
 * saved on success and which broadcast action is used.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.service.HttpsNetworkManager;

import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSingupAndLoginTask extends AsyncTask<String, Void, Void> {

	/**
	 * Written by performRequest and read by handleResponse. It stays null when the request was
	 * skipped because the context was collected, and handleResponse reports that as RequestFailed.
	 */
	private HttpResponse response = null;
	private WeakReference<Context> context;
	NativeNetworkingManager.NetworkingAuthenticationType authenticationType;
	private OAuth20Service facebookOAuthService;
	private String accessToken;
	private String authorizationCode;

	/**
	 * Sent as the broadcast extra. It stays Undefined when the token exchange fails or yields a
	 * null token, since neither path assigns it.
	 */
	private NetworkingConstants.FacebookAccessTokenResult result = NetworkingConstants.FacebookAccessTokenResult.Undefined;

	public FacebookSingupAndLoginTask(Context context,
			OAuth20Service facebookOAuthService,
			String authorizationCode,
			NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
		this.context = new WeakReference<Context>(context);
		this.facebookOAuthService = facebookOAuthService;
		this.authorizationCode = authorizationCode;
		this.authenticationType = authenticationType;
	}

	/**
	 * The varargs are not read; every input comes from the constructor. A failed token exchange
	 * skips the API call, and the task goes straight to onPostExecute.
	 */
	protected Void doInBackground(String... params) {

		boolean accessCodeRetrieved;
		accessCodeRetrieved = retrieveAccessCode();

		if (accessCodeRetrieved)
			signUpOrLoginWithAccessToken();

		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// report results
		String action = null;
		// Sign-up and login map to separate broadcast actions. Any other authentication type
		// leaves action null, and nothing is broadcast.
		if (NativeNetworkingManager
				.isSignUpAuthenticationType(authenticationType))
			action = "BROADCAST_SIGN_UP_WITH_FACEBOOK_FINISHED";
		else if (NativeNetworkingManager
				.isLoginAuthenticationType(authenticationType))
			action = "BROADCAST_LOGIN_WITH_FACEBOOK_FINISHED";

		if (action == null || context.get() == null)
			return;

		Intent intent = new Intent(action);
		intent.putExtra("BROADCAST_PARAM_RESULT", this.result);
		context.get().sendBroadcast(intent);
	}

	/**
	 * Any exception from the exchange, including a null token object, is swallowed and returned as
	 * false. The cause is not kept.
	 */
	private boolean retrieveAccessCode() {
		boolean success = false;
		try {
			this.accessToken = facebookOAuthService.getAccessToken(authorizationCode).getAccessToken();
			success = true;
		} catch (Exception e) {

		}

		return success;
	}

	private void signUpOrLoginWithAccessToken() {

		boolean requestPerformed = false;
		if (accessToken != null)
			requestPerformed = performRequest();

		if (requestPerformed)
			handleResponse();

	}

	private boolean performRequest() {

		// Returning true without a response makes handleResponse run and record RequestFailed,
		// rather than leaving result Undefined.
		if (context.get() == null) 
			return true;
		
		JSONObject json = getRequestJSON();
		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

		String apiHost = NativeNetworkingManager.getInstance(
				context.get()).getApiHost();

		String apiKey = NativeNetworkingManager.getInstance(context.get()).getApiKey();

		// For example, a sign-up type with host h and key k gives
		// h/v1/networks/k/auth/facebook_v2_add. A type that is neither sign-up nor login leaves
		// serverUrl null.
		String method = null;
		if (NativeNetworkingManager
				.isSignUpAuthenticationType(authenticationType))
			method = "facebook_v2_add";
		else if (NativeNetworkingManager
				.isLoginAuthenticationType(authenticationType))
			method = "facebook_v2_login";

		String serverUrl = null;
		if (method != null)
			serverUrl = String.format("%s/v1/networks/%s/auth/%s", apiHost,
					apiKey, method);

		try {
			HttpPost httpPost = new HttpPost(serverUrl);
			// Only sign-up sends the stored session token. Login instead reads a new token from
			// the response in handleResponse.
			if (NativeNetworkingManager
					.isSignUpAuthenticationType(authenticationType))
				httpPost.setHeader("X-Session-Token",
						NativeNetworkingManager.getInstance(context.get())
								.getSessionToken());

			StringEntity params = new StringEntity(json.toString(), "UTF-8");
			params.setContentType(new BasicHeader("Content-Type",
					"application/json"));

			httpPost.setEntity(params);
			response = client.execute(httpPost);
		} catch (Exception e) {
			// Any exception while building or executing the request lands here, such as
			// json.toString() on a null body from getRequestJSON. The false return keeps
			// handleResponse from running.
			result = NetworkingConstants.FacebookAccessTokenResult.RequestFailed;
			return false;
		}

		return true;
	}

	private void handleResponse() {
		try {

			if (response == null) {
				result = NetworkingConstants.FacebookAccessTokenResult.RequestFailed;
				return;
			}

			int statusCode = response.getStatusLine().getStatusCode();

			// Only 200 can yield Succeeded. 401 maps to Invalid, and every other status, including
			// 422, maps to RequestFailed.
			switch (statusCode) {
			case 200:
				result = NetworkingConstants.FacebookAccessTokenResult.Succeeded;

				// Sign-up success sets both the sign-up and login flags. If the context has been
				// collected, result stays Succeeded but neither flag is written.
				if (NativeNetworkingManager
						.isSignUpAuthenticationType(authenticationType)
						&& context.get() != null) {
					ApplicationManager
							.getAppSharedPreferences(context.get())
							.edit()
							.putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL",
									true).apply();

					ApplicationManager
							.getAppSharedPreferences(context.get())
							.edit()
							.putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL",
									true).apply();
				} else if (NativeNetworkingManager
						.isLoginAuthenticationType(authenticationType)) {
					// Login succeeds only if the body carries a non-empty session token. That
					// token is stored, the permissions object from the same JSON is parsed, and
					// the login flag is set. An empty token downgrades the result to
					// RequestFailed, and a parse exception reaches the outer catch with the same
					// result.
					JSONObject json = NetworkingUtils.getJSONObjectFromResponseBody(response);
					String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(json);
					if (TextUtils.isEmpty(sessionToken)) {
						result = NetworkingConstants.FacebookAccessTokenResult.RequestFailed;
					} else {
						NativeNetworkingManager.getInstance(context.get())
								.setSessionToken(sessionToken);

						JSONObject network = NetworkingUtils.getPermissionsFromJsonObject(json);
						PermissionsManager.getInstance(context.get())
								.parsePermissions(network);

						ApplicationManager
								.getAppSharedPreferences(context.get())
								.edit()
								.putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL",
										true).apply();
					}
				}

				break;
			case 401:
				result = NetworkingConstants.FacebookAccessTokenResult.Invalid;
				break;
			case 422:
				result = NetworkingConstants.FacebookAccessTokenResult.RequestFailed;
				break;
			default:
				result = NetworkingConstants.FacebookAccessTokenResult.RequestFailed;
			}
		} catch (Exception e) {
			result = NetworkingConstants.FacebookAccessTokenResult.RequestFailed;
		}
	}

	/**
	 * Builds the body {"access_token": token}, or returns null if the put fails.
	 */
	private JSONObject getRequestJSON() {
		JSONObject json = new JSONObject();

		try {
			json.put("access_token", accessToken);
		} catch (JSONException e) {
			json = null;
		}

		return json;
	}
}
