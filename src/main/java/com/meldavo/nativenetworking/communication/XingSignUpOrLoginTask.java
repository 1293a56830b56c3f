/*
 * Exchanges an OAuth 1.0a request token and verifier for a Xing access token, posts that token and
 * its secret as JSON to the server's Xing sign-up or login endpoint, and broadcasts the outcome.
 * On a worker thread, doInBackground runs retrieveAccessToken, then performRequest and
 * handleResponse. Each step writes the shared result field, and the request step also writes
 * response. onPostExecute then reads result on the main thread and sends it as a broadcast extra.
 * authenticationType chooses the endpoint, the session header, how the reply is handled and which
 * broadcast action is used.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.Token;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.meldavo.ApplicationManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NativeNetworkingManager.NetworkingAuthenticationType;
import com.meldavo.nativenetworking.NetworkingConstants.XingAccessTokenResult;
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

public class XingSignUpOrLoginTask extends AsyncTask<String, Void, Void> {
	/**
	 * Held weakly so the Context can be collected while the request runs; every use calls get()
	 * and checks it for null first.
	 */
	private WeakReference<Context> context;
	private OAuth10aService xingOAuthService;
	private Token requestToken;
	private Token accessToken;
	private String verifierString;
	
	/**
	 * Set by performRequest and read by handleResponse on the same background thread.
	 */
	private HttpResponse response = null;
	/**
	 * Stays Undefined when no branch assigns it, for example a 200 reply whose authentication type
	 * is neither sign-up nor login.
	 */
	private XingAccessTokenResult result = XingAccessTokenResult.Undefined;
	NetworkingAuthenticationType authenticationType;
	
	public XingSignUpOrLoginTask(Context context, OAuth10aService xingOAuthService, Token requestToken, String verifierString, NetworkingAuthenticationType authenticationType) {
		this.context = new WeakReference<Context>(context);
		this.xingOAuthService = xingOAuthService;
		this.requestToken = requestToken;
		this.verifierString = verifierString;
		this.authenticationType = authenticationType;
	}
	
	@Override
	protected Void doInBackground( String... params ) {
		// Any exception during the token exchange is caught inside retrieveAccessToken and leaves
		// accessToken null, which skips the server call entirely.
		retrieveAccessToken();
		if (accessToken != null) {
			signUpOrLoginWithAccessToken();
		} else {
			result = XingAccessTokenResult.RequestFailed;
		}
	    return null;
	}
	
	@Override
	protected void onPostExecute( Void dummy ) {
		// If the Context has been collected, no broadcast is sent, so listeners get nothing for
		// this attempt.
		if (context.get() != null) {
			String action = null;

			if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
				action = "BROADCAST_SIGN_UP_WITH_XING_FINISHED";
			} else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
				// For login, fetching the logged attendee's details is started before the finish
				// broadcast goes out.
				NativeNetworkingManager.getInstance(context.get()).fetchLoggedAttendeeDetailsFromServer(false);
				action = "BROADCAST_LOGIN_WITH_XING_FINISHED";
			}
			
			Intent intent = new Intent(action);
			// The enum result travels as a Serializable extra under BROADCAST_PARAM_RESULT.
			intent.putExtra( "BROADCAST_PARAM_RESULT", result );
			context.get().sendBroadcast( intent );
		}
	}

	
	private void retrieveAccessToken() {
		try {
			// The stored Token is cast to OAuth1RequestToken for the exchange; any exception
			// leaves accessToken null.
			accessToken = xingOAuthService.getAccessToken((OAuth1RequestToken) requestToken, verifierString);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void signUpOrLoginWithAccessToken() {
		// handleResponse runs only when the POST did not throw.
		if (performRequest()) {
			handleResponse();
		}
	}
	
	private boolean performRequest() {
		if (context.get() != null) {
			JSONObject json = getRequestJSON();
			
			HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
			// Sets a 10-second connect timeout on the client's params before the request is built.
			HttpConnectionParams.setConnectionTimeout( httpClient.getParams(), 10000 );
	
			String apiHost = NativeNetworkingManager.getInstance(context.get()).getApiHost();
			String apiKey = NativeNetworkingManager.getInstance(context.get()).getApiKey();
			
			String url = null; 
			
			// Both URLs embed host and key; host H and key K give H/v1/networks/K/auth/xing_login
			// for login.
			if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
				url = String.format("%s/v1/networks/%s/auth/xing_add", apiHost, apiKey);
			} else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
				url = String.format("%s/v1/networks/%s/auth/xing_login", apiHost, apiKey);
			}

			try {
				HttpPost httpPost = new HttpPost(url);
				
				// Sign-up sends the current session token as X-Session-Token, while login sends
				// none and receives one in the reply.
				if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
					httpPost.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context.get()).getSessionToken());
				}
				
				// The body is the oauth_token and oauth_secret JSON object, encoded as UTF-8.
				StringEntity bodyEntity = new StringEntity( json.toString(), "UTF-8" );
				bodyEntity.setContentType( new BasicHeader("Content-Type", "application/json") );
				httpPost.setEntity( bodyEntity );
	
				// Execute request
				response = httpClient.execute( httpPost );
			} catch (Exception e) {
				result = XingAccessTokenResult.RequestFailed;
				return false;
			}
		}
		return true;

	}
	
	private void handleResponse() {
		try {
			// A null response here means the request step did not run because the Context was
			// gone.
			if (response == null) {
				result = XingAccessTokenResult.RequestFailed;
				return;
			}
			
			int statusCode = response.getStatusLine().getStatusCode();
			switch( statusCode ) {
			case 200:
				if (context.get() != null) {
					// Sign-up sets both the sign-up and login flags in shared preferences without
					// reading the reply body.
					if (NativeNetworkingManager.isSignUpAuthenticationType(authenticationType)) {
							result = XingAccessTokenResult.Succeeded;
							ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", true).apply();
							ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
					} else if (NativeNetworkingManager.isLoginAuthenticationType(authenticationType)) {
						// Login reads the session token from the body. Only a non-empty token is
						// stored, followed by the returned permissions and the login flag;
						// otherwise the result is RequestFailed.
						JSONObject responseJSON = NetworkingUtils.getJSONObjectFromResponseBody( response );
						String sessionToken = NetworkingUtils.getSessionTokenFromJSONObject( responseJSON );

						if(!TextUtils.isEmpty( sessionToken )) {
							NativeNetworkingManager.getInstance(context.get()).setSessionToken(sessionToken);

							JSONObject jsonPermissions = NetworkingUtils.getPermissionsFromJsonObject(responseJSON);
							PermissionsManager.getInstance(context.get()).parsePermissions(jsonPermissions);
							ApplicationManager.getAppSharedPreferences(context.get()).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();
							result = XingAccessTokenResult.Succeeded;
							
						} else {
							result = XingAccessTokenResult.RequestFailed;
						}
						
					}
				}
				break;
				
			// 401 maps to Invalid; 422 and every other status map to RequestFailed.
			case 401:
				result = XingAccessTokenResult.Invalid;
				break;
				
			case 422:
				result = XingAccessTokenResult.RequestFailed;
				break;
				
			default:
				result = XingAccessTokenResult.RequestFailed;
				break;
			}
			
		} catch (Exception e) {
			// Any exception while reading the body or storing data gives RequestFailed, and steps
			// already done before it stay done.
			result = XingAccessTokenResult.RequestFailed;
		}
	}
	
	private JSONObject getRequestJSON() {
		JSONObject requestJSON = new JSONObject();
		
		try {
			// The server field is named oauth_secret but is filled from the token's
			// oauth_token_secret parameter.
			requestJSON.put("oauth_token", accessToken.getParameter("oauth_token"));
			requestJSON.put("oauth_secret", accessToken.getParameter("oauth_token_secret"));
		} catch (JSONException e) {
			requestJSON = null;
		}
		return requestJSON;
	}

}
