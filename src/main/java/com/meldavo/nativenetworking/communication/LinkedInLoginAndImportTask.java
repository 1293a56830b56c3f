/*
 * Exchanges a LinkedIn authorization code for an access token and posts it to the fixed
 * linkedin_v2_add endpoint, then broadcasts the outcome. doInBackground chains retrieveAccessCode,
 * performRequest and handleResponse through the accessToken, response and result fields.
 * onPostExecute sends result under one action whatever the authentication type. A 200 counts as
 * success only for an import-type task.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingConstants;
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

public class LinkedInLoginAndImportTask extends AsyncTask<String, Void, Void> {

	private HttpResponse response = null;
	private WeakReference<Context> context;
	private NativeNetworkingManager.NetworkingAuthenticationType authenticationType;
	private OAuth20Service linkedinOAuthService;
	private String accessToken;
	private String authorizationCode;

	/**
	 * Stays Undefined when the token exchange fails or returns a null access token string, because
	 * no later step runs to assign it.
	 */
	private NetworkingConstants.LinkedinAccessTokenResult result = NetworkingConstants.LinkedinAccessTokenResult.Undefined;

	public LinkedInLoginAndImportTask(Context context,
			OAuth20Service linkedinOAuthService,
			String authorizationCode,
			NativeNetworkingManager.NetworkingAuthenticationType authenticationType) {
		this.context = new WeakReference<Context>(context);
		this.linkedinOAuthService = linkedinOAuthService;
		this.authorizationCode = authorizationCode;
		this.authenticationType = authenticationType;
	}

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
		if (context.get() != null) {
			Intent intent = new Intent("BROADCAST_IMPORT_LINKEDIN_FINISHED");
			intent.putExtra("BROADCAST_PARAM_RESULT", this.result);
			context.get().sendBroadcast(intent);
		}
	}

	/**
	 * Any exception, including a null token from getAccessToken, makes this return false and
	 * leaves accessToken unset.
	 */
	private boolean retrieveAccessCode() {
		boolean success = false;
		try {
			OAuth2AccessToken token = null;
			token = linkedinOAuthService.getAccessToken(
					authorizationCode);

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

		// A collected context skips the request but returns true. handleResponse then finds
		// response null and sets RequestFailed.
		if (context.get() == null) 
			return true;
		 
		JSONObject json = getRequestJSON();
		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000);

		String apiHost = NativeNetworkingManager.getInstance(
				context.get()).getApiHost();

		String apiKey = NativeNetworkingManager.getInstance(context.get()).getApiKey();

		// The endpoint never varies: with host h and key k, every run posts to
		// h/v1/networks/k/auth/linkedin_v2_add.
		String method = "linkedin_v2_add";
		String serverUrl = String.format("%s/v1/networks/%s/auth/%s", apiHost,
				apiKey, method);

		try {
			HttpPost httpPost = new HttpPost(serverUrl);
			// The stored session token is sent only for import types; other types post without it.
			if (NativeNetworkingManager.isImportType(authenticationType))
				httpPost.setHeader("X-Session-Token",
						NativeNetworkingManager.getInstance(context.get())
								.getSessionToken());

			StringEntity params = new StringEntity(json.toString(), "UTF-8");
			params.setContentType(new BasicHeader("Content-Type",
					"application/json"));

			httpPost.setEntity(params);
			response = client.execute(httpPost);
		} catch (Exception e) {
			// Failures while building or executing the request, such as a null body from
			// getRequestJSON, stop here and skip handleResponse.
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

				// A 200 stays Succeeded only when the task is an import type and the context is
				// alive, and then the import flag is saved. Otherwise it is downgraded to
				// RequestFailed.
				if (NativeNetworkingManager.isImportType(authenticationType)
						&& context.get() != null) {
					ApplicationManager
							.getAppSharedPreferences(context.get())
							.edit()
							.putBoolean(
									"SHARED_PREFERENCE_IMPORT_SUCCESSFULL", true)
							.apply();
				} else
					result = NetworkingConstants.LinkedinAccessTokenResult.RequestFailed;

				break;
			// 401 maps to Invalid; every other non-200 status, and any exception, maps to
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
