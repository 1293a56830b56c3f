/*
 * Keeps a process-wide record of whether the device is online, updated from connectivity
 * broadcasts. Each received intent must be passed to updateNetworkState, which moves the current
 * state into previous and asks ConnectivityManager for the active network. It sends a
 * BROADCAST_NETWORK_STATE_CHANGED broadcast carrying both states only when they differ. Other
 * classes read the cached state, while isConnectedToNetwork queries the system directly and
 * changes nothing.
 */
package com.meldavo.nativenetworking;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateManager {
	
	public static final String BROADCAST_NETWORK_STATE_CHANGED = "BROADCAST_NETWORK_STATE_CHANGED";
	public static final String BROADCAST_PARAM_PREVIOUS_NETWORK_STATE = "BROADCAST_PARAM_PREVIOUS_NETWORK_STATE";
	public static final String BROADCAST_PARAM_CURRENT_NETWORK_STATE = "BROADCAST_PARAM_CURRENT_NETWORK_STATE";
	/**
	 * Created lazily by getInstance. Both states start as Unknown, so the first update always
	 * differs from the previous state and broadcasts.
	 */
	static NetworkStateManager sharedInstance = null;
	
	public enum NetworkState {
		Unknown, Online, Offline
	};
	
	private NetworkState currentNetworkState = NetworkState.Unknown;
	private NetworkState previousNetworkState = NetworkState.Unknown;
	
	public static NetworkStateManager getInstance() {
		if (sharedInstance == null) {
			sharedInstance = new NetworkStateManager();
		}
		return sharedInstance;
	}
	
	public NetworkState updateNetworkState(Intent intent, Context context) {
		this.previousNetworkState = this.currentNetworkState;
		
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = cm.getActiveNetworkInfo();
		// The state is Online only when an active network exists and is CONNECTED; a network that
		// is still connecting, or no network at all, counts as Offline.
		if (networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED) {
			this.currentNetworkState = NetworkState.Online;
		}
		else {
			boolean status = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
			if (status == false) {
				this.currentNetworkState = NetworkState.Offline;
			}
			else {
				this.currentNetworkState = NetworkState.Offline;
			}
		}
		
		if (this.currentNetworkState != this.previousNetworkState) {
			Intent broadcastIntent = new Intent(BROADCAST_NETWORK_STATE_CHANGED);
			// Enums are Serializable, so the states travel as extras and receivers read them back
			// with getSerializableExtra.
			broadcastIntent.putExtra(BROADCAST_PARAM_PREVIOUS_NETWORK_STATE, previousNetworkState);
			broadcastIntent.putExtra(BROADCAST_PARAM_CURRENT_NETWORK_STATE, currentNetworkState);
			context.sendBroadcast(broadcastIntent);
		}
		
		return this.currentNetworkState;
	}
	
	public NetworkState getCurrentNetworkState() {
		return currentNetworkState;
	}
	
	public NetworkState getPreviousNetworkState() {
		return previousNetworkState;
	}
	
	public boolean isConnectedToNetwork(Context context) {
		boolean connected = false;
		ConnectivityManager connectivityMananger = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityMananger.getActiveNetworkInfo();
		connected = networkInfo != null && networkInfo.getState() == NetworkInfo.State.CONNECTED;
		
		return connected;
	}
	
}
