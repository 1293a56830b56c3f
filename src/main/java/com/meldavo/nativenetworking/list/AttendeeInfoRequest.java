/*
 * Builds a request for attendee metadata of the current event. While parsing the response it
 * stores the returned JSON array as attendee sections through AttendeeSectionQueries, then hands
 * the same array on to the listener.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.android.volley.toolbox.JsonArrayRequest;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

public class AttendeeInfoRequest extends JsonArrayRequest {

	private Context context;
	
	public static AttendeeInfoRequest newRequest(Context context, Listener<JSONArray> listener, ErrorListener errorListener) {
		
		// Two URL templates, each filled in order with API host, API key and event UUID;
		// isMEAEvent picks the first one.
		String qs = "%s/v1/networks/%s/events/%s/mea_attendees?meta_data_only=1";
		String qs2 = "%s/v1/networks/%s/attendees?event_uuid=%s&meta_data_only=1";
		String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
		String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
		Event event = EventsManager.getInstance().getCurrentEvent();
		if (event != null) {
			String eventUuid = event.getUuid();
			String url;
			if(event.isMEAEvent()){
				url = String.format(qs, apiHost, apiKey, eventUuid);
			}else{
				url = String.format(qs2, apiHost, apiKey, eventUuid);
			}
			AttendeeInfoRequest request = new AttendeeInfoRequest(url, listener, errorListener);
			request.setContext(context);

			// custom headers
			Map<String, String> header = new HashMap<String, String>();
			// Every request built here carries the current session token in the X-Session-Token
			// header.
			header.put("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
			request.setHeaders(header);

			// return
			return request;
		}
		// Without a current event no request is built, so callers receive null and must check for
		// it.
		return null;
	}
	
	public AttendeeInfoRequest(String url, Listener<JSONArray> listener, ErrorListener errorListener) {
		super(url, listener, errorListener);
		// Responses are not cached, so each send fetches fresh data.
		setShouldCache(false);
	}
	
	@Override
	protected Response<JSONArray> parseNetworkResponseUnpacked(NetworkResponse response) {
		Response<JSONArray> superResponse = super.parseNetworkResponseUnpacked(response);
		// Uses the context from setContext, so a request built through the constructor alone needs
		// setContext before a response is parsed; newRequest does this. Sections are stored before
		// the parsed array is returned for delivery.
		AttendeeSectionQueries.getInstance(context).insertAttendeeSections(superResponse.result);
		return superResponse;
	}
	
	public void setContext(Context context) {
		this.context = context;
	}
}
