/*
 * Exchanges a LinkedIn authorization code for an access token, posts it to the app's API to sign
 * up or log in, and broadcasts the outcome. doInBackground runs retrieveAccessCode and then
 * signUpOrLoginWithAccessToken, which chains performRequest and handleResponse. The three share
 * accessToken, response and result, and onPostExecute reads result on the main thread. The
 * authentication type decides the endpoint, whether the stored session token is sent, what is
 * saved on success and which broadcast action is used.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.github.scribejava.core.model.OAuth2AccessToken;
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

public class LinkedinSingupAndLoginTask extends AsyncTask<String, Void, Void> {

	private HttpResponse response = null;
	private WeakReference<Context> context;
	NativeNetworkingManager.NetworkingAuthenticationType authenticationType;
	private OAuth20Service linkedinOAuthService;
	private String accessToken;
	private String authorizationCode;

	/**
	 * Sent as the broadcast extra. It stays Undefined when the token exchange fails or the token
	 * string is null, since no later step assigns it.
	 */
	private NetworkingConstants.LinkedinAccessTokenResult result = NetworkingConstants.LinkedinAccessTokenResult.Undefined;

	public LinkedinSingupAndLoginTask(Context context,
			OAuth20Service linkedinOAuthService,
			String authorizationCode,
			NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
		this.context = new WeakReference<Context>(context);
		this.linkedinOAuthService = linkedinOAuthService;
		this.authorizationCode = authorizationCode;
		this.authenticationType = authenticationType;
	}

	/**
	 * The varargs are unused. The API call happens only after a successful token exchange;
	 * otherwise control goes straight to onPostExecute.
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
		String action = null;
		// Sign-up and login each have their own action. Any other authentication type leaves
		// action null, so no broadcast is sent.
		if (NativeNetworkingManager
				.isSignUpAuthenticationType(authenticationType))
			action = "BROADCAST_SIGN_UP_WITH_LINKEDIN_FINISHED";
		else if (NativeNetworkingManager
				.isLoginAuthenticationType(authenticationType))
			action = "BROADCAST_LOGIN_WITH_LINKEDIN_FINISHED";

		if (action == null || context.get() == null)
			return;
		// report results
		Intent intent = new Intent(action);
		intent.putExtra("BROADCAST_PARAM_RESULT", this.result);
		context.get().sendBroadcast(intent);
	}

	/**
	 * Exceptions from the exchange, including a null token object, are swallowed and returned as
	 * false.
	 */
	private boolean retrieveAccessCode() {
		boolean success = false;
		try {
			OAuth2AccessToken token = null;
			token = linkedinOAuthService
					.getAccessToken(authorizationCode);

			this.accessToken = token.getAccessToken();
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

		// Returning true with no response lets handleResponse run and set RequestFailed instead of
		// leaving result Undefined.
		if (context.get() == null) 
			return true;
		
		JSONObject json = getRequestJSON();
		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

		String apiHost = NativeNetworkingManager.getInstance(
				context.get()).getApiHost();

		String apiKey = NativeNetworkingManager.getInstance(context.get())
				.getApiKey();

		// With host h and key k, sign-up posts to h/v1/networks/k/auth/linkedin_v2_add and login
		// to .../linkedin_v2_login. Any other type leaves serverUrl null.
		String method = null;
		if (NativeNetworkingManager
				.isSignUpAuthenticationType(authenticationType))
			method = "linkedin_v2_add";
		else if (NativeNetworkingManager
				.isLoginAuthenticationType(authenticationType))
			method = "linkedin_v2_login";

		String serverUrl = null;
		if (method != null)
			serverUrl = String.format("%s/v1/networks/%s/auth/%s", apiHost,
					apiKey, method);

		try {
			HttpPost httpPost = new HttpPost(serverUrl);
			// Only sign-up sends the stored session token; login reads a fresh one from the
			// response.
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
			// Any exception while building or sending the request, such as a null body from
			// getRequestJSON, ends here and skips handleResponse.
			result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
			return false;
		}

		return true;
	}

	private void handleResponse() {
		try {

			if (response == null) {
				result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
				return;
			}

			int statusCode = response.getStatusLine().getStatusCode();

			switch (statusCode) {
			case 200:
				result = NetworkingConstants.LinkedinAccessTokenResult.Succeeded;

				// This context check covers both branches. If the context has been collected,
				// result stays Succeeded but nothing is stored.
				if (context.get() != null) {
					// Sign-up success writes both the sign-up and login flags.
					if (NativeNetworkingManager
							.isSignUpAuthenticationType(authenticationType)) {

						ApplicationManager
								.getAppSharedPreferences(context.get())
								.edit()
								.putBoolean(
										"SHARED_PREFERENCE_SIGNUP_SUCCESSFULL",
										true).apply();

						ApplicationManager
								.getAppSharedPreferences(context.get())
								.edit()
								.putBoolean(
										"SHARED_PREFERENCE_LOGIN_SUCCESSFULL",
										true).apply();
					} else if (NativeNetworkingManager
							.isLoginAuthenticationType(authenticationType)) {
						// Login needs a session token in the response body. The token is stored,
						// the permissions object from the same JSON is parsed, and then the login
						// flag is set.
						JSONObject json = NetworkingUtils.getJSONObjectFromResponseBody(response);
						String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject(json);
						// An empty or missing token turns the 200 into RequestFailed. Parse
						// exceptions reach the outer catch with the same result.
						if (TextUtils.isEmpty(sessionToken)) {
							result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
						} else {
							NativeNetworkingManager.getInstance(context.get())
									.setSessionToken(sessionToken);

							JSONObject network = NetworkingUtils.getPermissionsFromJsonObject(json);
							PermissionsManager.getInstance(context.get())
									.parsePermissions(network);

							ApplicationManager
									.getAppSharedPreferences(context.get())
									.edit()
									.putBoolean(
											"SHARED_PREFERENCE_LOGIN_SUCCESSFULL",
											true).apply();
						}
					}
				}
				break;

			// 401 maps to Invalid; every other non-200 status, including 422, maps to
			// RequestFailed.
			case 401:
				result = NetworkingConstants.LinkedinAccessTokenResult.Invalid;
				break;
			case 422:
				result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
				break;
			default:
				result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
			}
		} catch (Exception e) {
			result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;
		}
	}

	/**
	 * Returns {"access_token": token}, or null if the put fails.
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
