package com.meldavo.nativenetworking.editprofile;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Background task implementing sync behavior from server to device.
 *
 */
public class FetchLoggedAttendeeDetailsFromServerTask extends AsyncTask<Void, Void, Void> {
	/**
	 * Each task instance runs once, and its flags below are only ever set to true, never cleared,
	 * so they add up across both requests.
	 */
	private Context context;

	private boolean taskTriggeredByEditProfile;
	private Attendee loggedAttendee;
	private Attendee fetchedAttendee;
	private JSONObject fetchedAttendeeJSON;
	private HttpResponse response;
	
	private boolean sessionTokenInvalid;
	private boolean attendeeNotActivated;
	private boolean communicationFailed;
	private boolean detailViewRequestSent;

	private boolean attendeeContentNotModified;

	/**
	 * Task returns the details of the logged attendee and updates the logged attendees details accordingly
	 * 
	 * @param loggedAttendee the logged in attendee
	 * @param context Context receiving the result of the request
	 */
    public FetchLoggedAttendeeDetailsFromServerTask(Attendee loggedAttendee, Context context, boolean taskTriggeredByEditProfile) {
        this.loggedAttendee = loggedAttendee;
        this.context = context;
        this.taskTriggeredByEditProfile = taskTriggeredByEditProfile;
    }

    /**
     * Both requests share the response field and the flags. The second checkResponse sees only the
     * second response, while flags set by the first stay set. A 200 on the second request replaces
     * fetchedAttendee from the first.
     */
    @Override
    protected Void doInBackground(Void... params) {
    	if (performRequest()) {
    		checkResponse();
    	}
    	if (performRequest2()) {
    		checkResponse();
    	}
        return null;
    }
    

    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
    	// fetchedAttendee is non-null only after a 200 whose ETag and body parsed, so a 304 or any
    	// failure leaves the stored logged attendee as it was.
    	if (fetchedAttendee != null) {
    		
    		//if the fetched attendee has no survey answers, keep the locally stored ones
        	if (fetchedAttendee.getSurveyAnswerJsonPayload() == null) {
	        	Attendee existingAttendee = AttendeeQueries.getInstance(context).getAttendee(fetchedAttendee.getUuid());
	    		if (existingAttendee != null) {
	    			fetchedAttendee.setSurveyAnswerJsonPayload(existingAttendee.getSurveyAnswerJsonPayload());
	    		}
        	}
    		
            EventsManager.getInstance().setLoggedAttendee(fetchedAttendee, fetchedAttendeeJSON);
            // The matching scores are calculated from the logged attendee's answers, so they are
            // recalculated with the fetched ones.
            AttendeeQueries.getInstance(context).doSomethingIfLoggedAttendee(fetchedAttendee);
            
            // When edit profile triggered the task, the messaging connection is left alone.
            if (!taskTriggeredByEditProfile) {
	            //connect the logged attendee to the messaging server
	            NNMessagingManager.getInstance(context).connectToMessagingServerImmediate();
            }
    	}
    	
    	// communicationFailed alone picks the success or failure branch. On failure, an invalid
    	// token outranks a not-activated attendee, which outranks a generic failure.
    	Intent broadcast;
    	if (!communicationFailed) {
    		if (attendeeContentNotModified && fetchedAttendee == null) {
    			broadcast = new Intent("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_UNCHANGED");
    		} else { // X-Session-Token was accepted, and logged attendee got fetched from server
    			broadcast = new Intent("DEBUG_BROADCAST_LOGGED_ATTENDEE_DETAILS_FETCHED_FROM_SERVER");
    		}
    		broadcast.putExtra("BROADCAST_PARAM_TASK_TRIGGERED_BY_EDIT_PROFILE", taskTriggeredByEditProfile);
    	} else {
    		if (sessionTokenInvalid) { // X-Session-Token was NOT accepted
    			broadcast = new Intent("BROADCAST_SESSION_TOKEN_INVALID");
    		} else {
    			if (attendeeNotActivated) { // X-Session-Token was accepted, but logged attendee is not activated
    				broadcast = new Intent("BROADCAST_ATTENDEE_NOT_ACTIVATED");
    			} else { // X-Session-Token was accepted, but sync failed
    				broadcast = new Intent("BROADCAST_LOGGED_ATTENDEE_DETAILS_NOT_FETCHED_FROM_SERVER_FAILURE");
    			}
    		}
    	}
    	context.sendBroadcast(broadcast);
    }
    
    private boolean performRequest() {
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		//timeout for 10 secs
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String eventId = NativeNetworkingManager.getInstance(context).getApiKey();
		HttpGet getAttendee;
		
		try {
			//v1/networks/<NETWORK_ID>/me
			String urlString = String.format("%s/v1/networks/%s/me", apiHost, eventId);

			getAttendee = new HttpGet(urlString);
            getAttendee.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            // Sending the stored ETag lets the server answer 304 when nothing changed, which sets
            // attendeeContentNotModified instead of fetching.
            if (loggedAttendee != null) {
            	getAttendee.setHeader("If-None-Match", loggedAttendee.getEtag());
            }
			// Any exception, including an invalid URL, ends as a communication failure, and
			// checkResponse is then skipped.
			response = httpClient.execute(getAttendee);
		} catch (Exception e) {
			communicationFailed = true;
			e.printStackTrace();
			return false;
		}
    	return true;
    }

    private boolean performRequest2() {
		HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
		//timeout for 10 secs
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);
        String apiHost = NativeNetworkingManager.getInstance(context).getApiHost();
        String eventId = NativeNetworkingManager.getInstance(context).getApiKey();
		HttpGet getAttendeeDetailData;
		
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		
		// On the first login there is no stored attendee yet; the one /me returned gives the uuid.
		// With neither, getUuid throws inside this try, which ends as a communication failure.
		try {
			String uuid = (loggedAttendee != null ? loggedAttendee : fetchedAttendee).getUuid();
			//v1/networks/<NETWORK_ID>/attendees/<ATTENDEE_ID>
			String urlString = String.format("%s/v1/networks/%s/attendees/%s", apiHost, eventId, uuid);
			//v1/networks/<NETWORK_ID>/attendees/<ATTENDEE_ID>[?event_id=<EVENT_ID>]
			if (currentEvent != null) {
				// The event_id query parameter is added only while a current event is set.
				urlString = String.format("%s/v1/networks/%s/attendees/%s?event_id=%s", apiHost, eventId, uuid, currentEvent.getUuid());
			}

			getAttendeeDetailData = new HttpGet(urlString);
			getAttendeeDetailData.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
            if (loggedAttendee != null) {
            	getAttendeeDetailData.setHeader("If-None-Match", loggedAttendee.getEtag());
            }
			response = httpClient.execute(getAttendeeDetailData);
		} catch (Exception e) {
			communicationFailed = true;
			e.printStackTrace();
			return false;
		}
    	return true;
    }

    /**
     * Decide whether the response was OK and process it
     */
    private void checkResponse() {
    	try {
        	
    		// A failed execute returns before assigning, so response can still hold the first
    		// request's result here.
    		if (response == null) {
    			//there was no response, communication failed -> do nothing
    			communicationFailed = true;
    			System.err.println("Received null response in FetchLoggedAttendeeDetailsFromServerTask request.");
    			return;
    		}

    		int statusCode = response.getStatusLine().getStatusCode();
			switch (statusCode) {
				case 200:
	                processResponse(response);
			
	                break;
	                
				case 304:
					//Not Modified
	            	attendeeContentNotModified = true;
	                break;
					
				case 401:
					//Unauthorized. This X-Session-Token was not accepted, user should log in
					communicationFailed = true;
					sessionTokenInvalid = true;
					System.err.println("Received response with status 401 (session token not sent) in FetchLoggedAttendeeDetailsFromServerTask request.");
					break;
					
				case 403:
					//Logged Attendee is not activated
					communicationFailed = true;
					attendeeNotActivated = true;
					System.err.println("Received response with status 403 (attendee not activated) in FetchLoggedAttendeeDetailsFromServerTask.");
					break;
					
				default:
	    			System.err.println(String.format("Received response with unknown status code (%s) in FetchLoggedAttendeeDetailsFromServerTask request.", statusCode));
	    			communicationFailed = true;
			}
			
        } catch (Exception e) {
        	communicationFailed = true;
            e.printStackTrace();
        }
    }
    
    /**
     * Process server response and build the attendee from the JSON response body
     */
    private void processResponse(HttpResponse response) {
    	
        // getFirstHeader returns null when there is no ETag header. The resulting exception is
        // caught in checkResponse and counts as a communication failure.
        String etag = response.getFirstHeader("ETag").getValue();

        //build JSON object from the response body 
        fetchedAttendeeJSON = NetworkingUtils.getJSONObjectFromResponseBody(response);
        try {
			fetchedAttendee = Attendee.attendeeFromJSON(context, fetchedAttendeeJSON, etag);
		} catch (JSONException e) {
			communicationFailed = true;
			e.printStackTrace();
		}
    }
}
