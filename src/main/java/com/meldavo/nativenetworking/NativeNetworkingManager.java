/*
 * Serves as the single process-wide entry point for the networking feature. It starts the async
 * server tasks for access codes, passwords, device registration and profile or availability
 * fetches, and it runs the social sign-in round trip. For Xing, LinkedIn and Facebook,
 * loginToSocialNetworkAndReturnToApplication builds a callback URL, stores a new OAuth service in
 * a field and hands it to the matching open-login-page task. The matching signUpOrLoginWith
 * method, or loginAndImportWithLinkedIn, later passes that same service object to the task that
 * completes the sign-in. The session token and the login, signup and authentication flags live in
 * the app's shared preferences, and the status checks read them from there.
 */
package com.meldavo.nativenetworking;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import com.github.scribejava.apis.FacebookApi;
import com.github.scribejava.apis.LinkedInApi20;
import com.github.scribejava.apis.XingApi;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuth1RequestToken;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.availability.FetchLoggedAttendeeMeetingsAvailabilityFromServerTask;
import com.meldavo.nativenetworking.communication.AccessCodeAuthorizationTask;
import com.meldavo.nativenetworking.communication.FacebookSingupAndLoginTask;
import com.meldavo.nativenetworking.communication.LinkedInLoginAndImportTask;
import com.meldavo.nativenetworking.communication.LinkedinSingupAndLoginTask;
import com.meldavo.nativenetworking.communication.NetworkingDeviceTask;
import com.meldavo.nativenetworking.communication.OpenFacebookLoginPageTask;
import com.meldavo.nativenetworking.communication.OpenLinkedinLoginPageTask;
import com.meldavo.nativenetworking.communication.OpenXingLoginPageTask;
import com.meldavo.nativenetworking.communication.RequestAccessCodeTask;
import com.meldavo.nativenetworking.communication.RequestPasswordTask;
import com.meldavo.nativenetworking.communication.XingSignUpOrLoginTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.editprofile.FetchLoggedAttendeeDetailsFromServerTask;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Hashtable;

import org.apache.commons.lang3.RandomStringUtils;

public class NativeNetworkingManager {
	
	/**
	 * The lower-cased name is sent as the "service" query parameter of the callback, so LINKEDIN
	 * becomes "linkedin" and renaming a constant changes what the server receives.
	 */
	public enum NetworkingAuthenticationService {
		LINKEDIN,
		XING,
		FACEBOOK
	};
	
	/**
	 * The lower-cased name is sent as the "redirectScreen" query parameter (LOGIN becomes
	 * "login"), and the static is...Type helpers compare against these constants.
	 */
	public enum NetworkingAuthenticationType {
		LOGIN,
		SIGNUP,
		IMPORT
	};
	
	private static NativeNetworkingManager instance;
	/**
	 * Held weakly so the singleton doesn't keep the first caller's context alive; once it is
	 * cleared, the methods that check it return early, doing nothing or answering false or null.
	 */
	private WeakReference<Context> weakContext;
	
	/**
	 * These are replaced on every login attempt by the loginTo...Server helpers and read back when
	 * the provider answers, so the same instance must handle both halves; they are kept only in
	 * memory, not in preferences.
	 */
	com.github.scribejava.core.oauth.OAuth10aService xingOAuthService;
	com.github.scribejava.core.oauth.OAuth20Service linkedinOAuthService;
	com.github.scribejava.core.oauth.OAuth20Service facebookOAuthService;
	
	private NativeNetworkingManager(Context context) {
		weakContext = new WeakReference<Context>(context);
	}
	
	/**
	 * Double-checked locking: only the first call creates the instance, so only the first context
	 * passed in is kept and later context arguments are ignored.
	 */
	public static NativeNetworkingManager getInstance(Context context) {
		if (instance == null) {
			synchronized (NativeNetworkingManager.class){
				if (instance == null) {
					instance = new NativeNetworkingManager(context);
				}
			}
		}
		return instance;
	}
	
	/**
	 * Like the four methods after it, this does nothing if the stored context has been collected,
	 * with no error reported to the caller.
	 */
	public void performAccessCodeAuthorization(String accessCode) {
		if (weakContext.get() == null) {
			return;
		}
		
		new AccessCodeAuthorizationTask(weakContext.get(), accessCode).execute();
	}
	
	public void performRequestAccessCodeTask(String attendeeEmail) {
		if (weakContext.get() == null) {
			return;
		}
		
		new RequestAccessCodeTask(weakContext.get(), attendeeEmail).execute();
	}
	
	public void performRequestPasswordTask(String attendeeEmail) {
		if (weakContext.get() == null) {
			return;
		}
		
		new RequestPasswordTask(weakContext.get(), attendeeEmail).execute();
	}
	
	public void registerDeviceToNetworking() {
		if (weakContext.get() == null) {
			return;
		}
		
		new NetworkingDeviceTask(weakContext.get(), NetworkingDeviceTask.ACTION.REGISTER).execute();
	}
	
	public void unregisterDeviceFromNetworking() {
		if (weakContext.get() == null) {
			return;
		}
		
		new NetworkingDeviceTask(weakContext.get(), NetworkingDeviceTask.ACTION.UNREGISTER).execute();
	}
	
	public void loginToSocialNetworkAndReturnToApplication(Context context, NetworkingAuthenticationService service, NetworkingAuthenticationType type, String redirectMeglink) {
		
		String eventIdentifier = null;
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null)
		{
			eventIdentifier = currentEvent.getIdentifier();
		}
		// Falls back to the default event when there is no current event or it has no identifier;
		// if both are missing, eventIdentifier stays null.
		if (eventIdentifier == null)
		{
			Event defaultEvent = EventsManager.getInstance().getDefaultEvent();
			if (defaultEvent != null) {
				eventIdentifier = defaultEvent.getIdentifier();
			}
		}
		
		String callbackUrl = null;
		if (service.equals(NetworkingAuthenticationService.XING)) {
			callbackUrl = EventsManager.getInstance().getNetworkingXingCallBackUrl();
		}
		else if (service.equals(NetworkingAuthenticationService.LINKEDIN)) {
			callbackUrl = EventsManager.getInstance().getNetworkingLinkedinCallBackUrl();
		}
		else if (service.equals(NetworkingAuthenticationService.FACEBOOK)) {
			callbackUrl = EventsManager.getInstance().getNetworkingFacebookCallBackUrl();
		}

		if (callbackUrl != null && callbackUrl.contains("/")) {
			String scheme = callbackUrl.substring(0, callbackUrl.indexOf("/")-1);
			if (TextUtils.isEmpty(scheme)) {
				scheme = "https";
			}
			String authority = callbackUrl.substring(callbackUrl.indexOf("/")+2, callbackUrl.lastIndexOf("/"));
			String path = callbackUrl.substring(callbackUrl.lastIndexOf("/")+1, callbackUrl.length());
			String encodedRedirectMeglink = null;
			if (!TextUtils.isEmpty(redirectMeglink)) {
				// URLEncoder form-encodes the link here, and appendQueryParameter percent-encodes
				// that result again, so the value arrives encoded twice.
				encodedRedirectMeglink = URLEncoder.encode(redirectMeglink);
			}
			android.net.Uri.Builder builder = new android.net.Uri.Builder();
			// The authority is taken as written, so a port stays "host:port".
			builder.scheme(scheme)
			.encodedAuthority(authority)
			.appendPath(path)
			.appendQueryParameter("scheme", getApplicationScheme())
			.appendQueryParameter("eventIdentifier", eventIdentifier)
			.appendQueryParameter("redirectScreen", type.name().toLowerCase())
			.appendQueryParameter("redirectMeglink", encodedRedirectMeglink)
			.appendQueryParameter("service", service.name().toLowerCase());
			callbackUrl = builder.build().toString();
			
			if (service.equals(NetworkingAuthenticationService.XING)) {
				loginToXingServer(context, callbackUrl);
			}
			else if (service.equals(NetworkingAuthenticationService.LINKEDIN)) {
				loginToLinkedinServer(context, callbackUrl);
			}
			else if (service.equals(NetworkingAuthenticationService.FACEBOOK)) {
				loginToFacebookServer(context, callbackUrl);
			}

		} else {
			// Reached when the service has no callback URL configured or the URL contains no
			// slash; no login page is opened.
			Toast.makeText(context, "Failed to create callback", Toast.LENGTH_SHORT).show();
		}
		
	}
	
	/**
	 * Variant of the method above with three differences: there is no fallback to the default
	 * event, only Xing and LinkedIn are handled, and everything after "//" goes into the authority
	 * with no separate path. For Facebook, callbackUrl stays null and the method returns without a
	 * toast.
	 */
	public void loginToSocialNetworkAndReturnToApplication2(Context context, NetworkingAuthenticationService service, NetworkingAuthenticationType type, String redirectMeglink) {
		
		String eventIdentifier = null;
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null)
		{
			eventIdentifier = currentEvent.getIdentifier();
		}
		
		String callbackUrl = null;
		if (service.equals(NetworkingAuthenticationService.XING)) {
			callbackUrl = EventsManager.getInstance().getNetworkingXingCallBackUrl();
		}
		else if (service.equals(NetworkingAuthenticationService.LINKEDIN)) {
			callbackUrl = EventsManager.getInstance().getNetworkingLinkedinCallBackUrl();
		}
		
		if (callbackUrl != null) {
			String scheme = callbackUrl.substring(0, callbackUrl.indexOf("/")-1);
			if (TextUtils.isEmpty(scheme)) {
				scheme = "https";
			}
			String authority = callbackUrl.substring(callbackUrl.indexOf("/")+2, callbackUrl.length());
			String encodedRedirectMeglink = null;
			if (!TextUtils.isEmpty(redirectMeglink)) {
				encodedRedirectMeglink = URLEncoder.encode(redirectMeglink);
			}
			android.net.Uri.Builder builder = new android.net.Uri.Builder();
			builder.scheme(scheme)
			.authority(authority)
			.appendQueryParameter("scheme", getApplicationScheme())
			.appendQueryParameter("eventIdentifier", eventIdentifier)
			.appendQueryParameter("redirectScreen", type.name().toLowerCase())
			.appendQueryParameter("redirectMeglink", encodedRedirectMeglink)
			.appendQueryParameter("service", service.name().toLowerCase());
			callbackUrl = builder.build().toString();
			
			if (service.equals(NetworkingAuthenticationService.XING)) {
				loginToXingServer(context, callbackUrl);
			}
			else if (service.equals(NetworkingAuthenticationService.LINKEDIN)) {
				loginToLinkedinServer(context, callbackUrl);
			}
		}
		
	}
	
	/**
	 * Clears the Xing in-progress flag first, so it is reset even when parameters is null and no
	 * task starts.
	 */
	public void signUpOrLoginWithXing(Context context, Hashtable<String, String> parameters, NetworkingAuthenticationType networkAuthenticationType) {
		ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS", false).apply();
		
		if (parameters != null) {
			String oAuthVerifier = parameters.get("oauth_verifier");
			SharedPreferences preferences = ApplicationManager.getAppSharedPreferences(context);
			// Rebuilds the request token from the token and secret stored in preferences under
			// these keys. xingOAuthService is assigned only in loginToXingServer, so without that
			// call on this instance the task receives null.
			OAuth1RequestToken requestToken = new OAuth1RequestToken(preferences.getString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN", null),
					preferences.getString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET", null));
			
			new XingSignUpOrLoginTask(context, xingOAuthService, requestToken, oAuthVerifier, networkAuthenticationType).execute();
		}
	}
	
	public void signUpOrLoginWithLinkedin(Context context, Hashtable<String, String> parameters, NetworkingAuthenticationType networkAuthenticationType) {
		ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS", false).apply();
		
		if (parameters != null) {
			// The code is read from the "authorizationCode" entry; a missing entry passes null to
			// the task.
			String authorizationCode = parameters.get("authorizationCode");
			
			new LinkedinSingupAndLoginTask(context, linkedinOAuthService, authorizationCode, networkAuthenticationType).execute();
		}
	}
	
	public void signUpOrLoginWithFacebook(Context context, Hashtable<String, String> parameters, NetworkingAuthenticationType networkAuthenticationType) {
		ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_FACEBOOK_AUTHORIZATION_IN_PROGRESS", false).apply();
		
		if (parameters != null) {
			String authorizationCode = parameters.get("authorizationCode");
			
			new FacebookSingupAndLoginTask(context, facebookOAuthService, authorizationCode, networkAuthenticationType).execute();
		}
	}
	
	/**
	 * Unlike the signUpOrLogin methods, this takes the code directly and starts the task without a
	 * null check, after clearing the LinkedIn import flag.
	 */
	public void loginAndImportWithLinkedIn(Context context, String authorizationCode, NetworkingAuthenticationType networkAuthenticationType) {
		ApplicationManager.getAppSharedPreferences(context).edit().putBoolean("SHARED_PREFERENCE_LINKEDIN_IMPORT_IN_PROGRESS", false).apply();
		
		new LinkedInLoginAndImportTask(context, linkedinOAuthService, authorizationCode, networkAuthenticationType).execute();
	}
	
	/**
	 * Each of these three checks reads a preference flag that defaults to false, and each also
	 * answers false once the context is gone.
	 */
	public boolean isUserLoggedIn() {
		if (weakContext.get() == null) {
			return false;
		}
		return ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", false);
	}
	
	public boolean isUserSignedUp() {
		if (weakContext.get() == null) {
			return false;
		}
		return ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false);
	}
	
	public boolean isUserAuthenicated() {
		if (weakContext.get() == null) {
			return false;
		}
		return ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL", false);
	}
	
	public void fetchLoggedAttendeeDetailsFromServer(boolean showFullDetails) {
		if (!userIsLogged()) {
			return;
		}
		
		// userIsLogged has just confirmed the context, which is why weakContext.get() is
		// dereferenced here without a check; the task receives the application context rather than
		// the caller's.
		new FetchLoggedAttendeeDetailsFromServerTask(EventsManager.getInstance().getLoggedAttendee(), weakContext.get().getApplicationContext(), showFullDetails).execute();
	}
	
	public void fetchLoggedAttendeeAvailableMeetingTimesFromServer(Context context) {
		if (!userIsLogged()) {
			return;
		}
		
		new FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(context).execute();
	}
	
	/**
	 * Needs both a stored session token and either the signup or the login flag; for example, a
	 * token with both flags false gives false. An empty token string still counts as present here.
	 */
	public boolean userIsLogged() {
		if (weakContext.get() == null) {
			return false;
		}
		
		String sessionToken = getSessionToken();
		boolean isSignupSuccessfull = ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL", false);
		boolean isLoginSuccessfull = ApplicationManager.getAppSharedPreferences(weakContext.get()).getBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", false);
		
		return sessionToken != null && (isSignupSuccessfull || isLoginSuccessfull);
	}
	
	/**
	 * Matches by UUID; the result is false when either attendee is null or no attendee is logged
	 * in.
	 */
	public boolean isLoggedAttendee(Attendee attendee) {
		Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
		
		return attendee != null && loggedAttendee != null && loggedAttendee.getUuid().equals(attendee.getUuid());
		
	}
	
	public boolean isLoggedAttendee(String uuid) {
		Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
		
		return uuid != null && loggedAttendee != null && loggedAttendee.getUuid().equals(uuid);
		
	}
	
	/**
	 * The argument must not be null, since equals is called on it; the two helpers below have the
	 * same requirement.
	 */
	public static boolean isSignUpAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
		return networkingAuthenticationType.equals(NetworkingAuthenticationType.SIGNUP);
	}
	
	public static boolean isLoginAuthenticationType(NetworkingAuthenticationType networkingAuthenticationType) {
		return networkingAuthenticationType.equals(NetworkingAuthenticationType.LOGIN);
	}
	
	public static boolean isImportType(NetworkingAuthenticationType networkingAuthenticationType) {
		return networkingAuthenticationType.equals(NetworkingAuthenticationType.IMPORT);
	}
	
	/*******************************************************************/
	/*************************************** HELPER METHODS *********************************************/
	/*******************************************************************/
	
	private void loginToXingServer(Context context, String callbackUrl) {
		
		// Builds an OAuth 1.0a service from the event's consumer key and secret. The service is
		// passed to OpenXingLoginPageTask, and signUpOrLoginWithXing later reuses this same
		// object.
		xingOAuthService = new ServiceBuilder(EventsManager.getInstance().getXingConsumerKey())
		.apiSecret(EventsManager.getInstance().getXingConsumerSecretKey())

		.callback(callbackUrl)
		.build(XingApi.instance());
		
		new OpenXingLoginPageTask(context, xingOAuthService).execute();
	}
	
	private void loginToLinkedinServer(Context context, String callbackUrl) {
		String state = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCE_LINKEDIN_STATE", null);
		if (TextUtils.isEmpty(state)) {
			// The state is generated only when none is stored, as 21 ASCII letters and digits from
			// SecureRandom. It is then persisted and reused on every later LinkedIn login until
			// the preference is cleared.
			state = RandomStringUtils.random(21, 0, 0, true, true, null, new SecureRandom());
			ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_LINKEDIN_STATE", state).apply();
		}
		
		String key = EventsManager.getInstance().getLinkedinConsumerKey();
		String secret = EventsManager.getInstance().getLinkedinConsumerSecretKey();
		
		// Each call builds a new service with scope r_basicprofile and replaces the field that
		// signUpOrLoginWithLinkedin and loginAndImportWithLinkedIn later read.
		linkedinOAuthService = new ServiceBuilder(key)
		.scope("r_basicprofile")
		.state(state)
		.apiSecret(secret)

		.callback(callbackUrl)
		.build(LinkedInApi20.instance());
		
		new OpenLinkedinLoginPageTask(context, linkedinOAuthService).execute();
	}
	
	/**
	 * Follows the same pattern as the LinkedIn helper, with its own stored state, the email scope,
	 * and the facebookOAuthService field.
	 */
	private void loginToFacebookServer(Context context, String callbackUrl) {
		String state = ApplicationManager.getAppSharedPreferences(context).getString("SHARED_PREFERENCE_FACEBOOK_STATE", null);
		if (TextUtils.isEmpty(state)) {
			state = RandomStringUtils.random(21, 0, 0, true, true, null, new SecureRandom());
			ApplicationManager.getAppSharedPreferences(context).edit().putString("SHARED_PREFERENCE_FACEBOOK_STATE", state).apply();
		}
		
		String key = EventsManager.getInstance().getFacebookConsumerKey();
		String secret = EventsManager.getInstance().getFacebookConsumerSecretKey();
		facebookOAuthService = new ServiceBuilder(key)
		.scope("email")
		.state(state)
		.apiSecret(secret)

		.callback(callbackUrl)
		.build(FacebookApi.instance());
		
		new OpenFacebookLoginPageTask(context, facebookOAuthService).execute();
	}
	
	public String getApplicationScheme() {
		// Produces "meg-" followed by the application name, for example "meg-demo" for an app
		// named "demo"; the value is sent as the "scheme" callback parameter.
		return String.format("%s-%s", "meg", NetworkingUtils.getApplicationName());
	}

	public String getSessionToken() {
		if (weakContext.get() == null) {
			return null;
		}
		return ApplicationManager.getAppSharedPreferences(weakContext.get()).getString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", null);
	}

	public void setSessionToken(String sessionToken) {
		if (weakContext.get() == null) {
			return;
		}
		// apply() writes asynchronously, and SharedPreferences treats a null value as removing the
		// key; nothing is written if the context is gone.
		ApplicationManager.getAppSharedPreferences(weakContext.get()).edit().putString("SHARED_PREFERENCE_KEY_SESSION_TOKEN", sessionToken).apply();
	}
	
	public String getApiHost() {
		return EventsManager.getInstance().getNetworkApiHost();
	}
	
	public String getApiKey() {
		return EventsManager.getInstance().getNetworkApiKey();
	}
	
}
