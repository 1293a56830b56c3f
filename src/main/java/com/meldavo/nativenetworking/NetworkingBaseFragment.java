package com.meldavo.nativenetworking;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuInflater;
import android.view.View;
import android.widget.TextView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.login.LoginScreenManager;

import java.net.HttpURLConnection;

public abstract class NetworkingBaseFragment extends BaseFragment {
	
	@Override
	public void onViewCreated(View contentView, Bundle savedInstanceState) {
		super.onViewCreated(contentView, savedInstanceState);
		
		// The cached state is Unknown until the first update, which counts as not online, so the
		// banner shows until connectivity is reported.
		boolean isOnline = NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Online;
		View notConnectedLayout = getView().findViewById(R.id.layout_not_connected);
		if (notConnectedLayout != null) {
			notConnectedLayout.setVisibility(isOnline ? View.GONE : View.VISIBLE);
		}
		
		TextView txtNotConnected = (TextView) contentView.findViewById(R.id.txt_not_connected);
		if (txtNotConnected != null) {
			txtNotConnected.setText(LocalizationManager.getString("no_internet_connection"));
		}
	}
	
	@Override
	public void onCreateOptionsMenu(ActionBarMenu actionBarMenu, MenuInflater inflater) {
		super.onCreateOptionsMenu(actionBarMenu, inflater);
		
		// Each time the menu is built, a missing token logs the user out and redirects.
		checkSessionTokenExists();
	}
	
	@Override
	protected void handleNetworkStateChange(boolean isPreviouslyOnline, boolean isCurrentlyOnline) {
		if (getView() != null) {
			View notConnectedLayout = getView().findViewById(R.id.layout_not_connected);
			if (notConnectedLayout != null) {
				notConnectedLayout.setVisibility(isCurrentlyOnline ? View.GONE : View.VISIBLE);
			}
		}
	}
	
	/**
	 * Listener for request failures with a response object and message included.
	 * 
	 * A 403 error logs the attendee out completely and shows the access code screen,
	 * a 401 error or a missing authentication challenge logs the attendee out
	 * and shows the social login screen of the event.
	 * 
	 * @param request The request that produced the error
	 * @param error The volley error
	 */
	@Override
	public void onErrorResponse(Request request, VolleyError error) {
		super.onErrorResponse(request, error);
		
		// Other HTTP status codes fall through with no logout.
		NetworkResponse networkResponse = error.networkResponse;
		if (networkResponse != null) {
			if (networkResponse.statusCode == HttpURLConnection.HTTP_FORBIDDEN) {
				attendeeNotActivated();
			}
			else if (networkResponse.statusCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
				sessionTokenInvalid();
			}
		}
		else if (error.getMessage() != null && error.getMessage().contains("No authentication challenges found")) {
			sessionTokenInvalid();
		}
		else {
			// A failure with no response still logs out if the session token has been cleared
			// meanwhile.
			checkSessionTokenExists();
		}
		
	}

	/*************************************************************************/
	/*************************************** Helper Methods *********************************************/
	/*************************************************************************/

	protected boolean checkSessionTokenExists() {

		// An empty token is treated the same as a missing one.
		boolean sessionTokenExists = !TextUtils.isEmpty(NativeNetworkingManager.getInstance(getActivity()).getSessionToken());
		
		if (!sessionTokenExists) {
			sessionTokenInvalid();
		}

		return sessionTokenExists;
	}

	/**
	 * With app-level login the whole app restarts. Otherwise the social login screen opens,
	 * returning to the fragment's link or to the attendee list.
	 */
	private void sessionTokenInvalid() {
		NetworkingUtils.logoutUser(getActivity());
		
		//If the networking is done at appLevel, restart the whole app
		if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
			MultiEventsApplication.getInstance().restartApplication(getActivity());
		}
		//otherwise open the event's login screen
		else {
			String redirectUrl = getRedirectMeglink();
			if (TextUtils.isEmpty(redirectUrl)) {
				redirectUrl = "meglink://attendees/collection";
			}
			LoginScreenManager.getInstance(getActivity()).openSocialLoginScreen(getActivity(), redirectUrl);
		}
	}

	/**
	 * A 403 always returns to the attendee list after the access code screen, ignoring the
	 * fragment's own redirect link.
	 */
	private void attendeeNotActivated() {
		NetworkingUtils.logoutUserCompletely(getActivity());
		
		//If the networking is done at appLevel, restart the whole app
		if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
			MultiEventsApplication.getInstance().restartApplication(getActivity());
		}
		//otherwise open the event's access code screen
		else {
			String redirectUrl = "meglink://attendees/collection";
			LoginScreenManager.getInstance(getActivity()).openAccessCodeScreen(getActivity(), redirectUrl);
		}
	}

}
