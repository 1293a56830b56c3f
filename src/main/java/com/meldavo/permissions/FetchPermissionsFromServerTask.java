package com.meldavo.permissions;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.service.HttpsNetworkManager;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONObject;

/**
 * Fetches the user's permissions with a conditional GET. Flags set on the background thread are
 * read in onPostExecute on the main thread.
 */
public class FetchPermissionsFromServerTask extends AsyncTask<Void, Void, Void> {
	
	private HttpResponse response;
	private Context context;
	
	// Booleans used in onPostExecute()
	private boolean communicationFailed;
	private boolean sessionTokenInvalid;
	private boolean permissionsModified;
		
	/**
	 * Constructor.
	 */
	public FetchPermissionsFromServerTask(Context context){
		this.context = context;
	}
	
	@Override
	protected Void doInBackground(Void... params) {
		// The response is inspected only if the request completed without an exception.
		if(performRequest()){
			checkResponse();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		
		// Broadcast appropriate message based on server response
		if(!communicationFailed){
			
			// If permissions have been updated, broadcast it
			if(permissionsModified)
				PermissionsManager.getInstance(context).sendUpdatedPermissionsBroadcast();

		}else if(sessionTokenInvalid){
			// Broadcast the SESSION_TOKEN_INVALID broadcast
			Intent intent = new Intent("BROADCAST_SESSION_TOKEN_INVALID");
			// Sent only when the request failed with a 401. Other failures end without any
			// broadcast.
			context.sendBroadcast(intent);
		}
	}
	
	/**
	 * Performs a GET /v1/networks/:apiKey/mypermissions request.
	 */
	private boolean performRequest(){
		// Set up parameters to specify the connection timeout period (milliseconds)
		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
		HttpParams httpParameters = client.getParams();
		// Only the connection timeout (10 s) is set here. Reading the response has no limit set in
		// this method.
		HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);

		// Get request parameters
		String networkApiHost = NativeNetworkingManager.getInstance(context).getApiHost();
		String networkApiKey = NativeNetworkingManager.getInstance(context).getApiKey();
		
		// Build get request, set the ETag in request, and set the session token header
		try {
			String urlAsString = String.format("%s/v1/networks/%s/mypermissions", networkApiHost, networkApiKey);
			// The stored ETag is sent in If-None-Match, so an unchanged permission set comes back
			// as 304 with no body.
			HttpGet get = new HttpGet(urlAsString);
			
			// Add session token to header
			get.setHeader("X-Session-Token", NativeNetworkingManager.getInstance(context).getSessionToken());
			
			// Use stored Etag			
			get.setHeader("If-None-Match", PermissionsManager.getInstance(context).getPermissionsEtag());
			
			// Perform get
			response = client.execute(get);
			
		} catch (Exception e) {
			// Makes doInBackground skip checkResponse and leaves onPostExecute silent.
			communicationFailed = true;
			
			// Printing stack trace for detailed exception information
			e.printStackTrace();
			
			return false;
		} 
		
		return true;
	}
	
	/**
	 * Checks the server response and updates permissions and the Etag as needed.
	 */
	private void checkResponse(){
		try{
			// Just a precautionary null-check
			if(response == null){
				communicationFailed = true;
				System.err.println("Received null response in FetchPermissionsFromServerTask request.");
				return;
			}
					
			// Check status code
			int statusCode = response.getStatusLine().getStatusCode();
			// For 200, permissionsModified is set before parsing. If parsing throws, the catch
			// marks the request as failed, and no update broadcast follows.
			switch(statusCode){
			// Status code: 200 (permissions updated)
			case 200:
				permissionsModified = true;
				processResponse(response);
				break;
				
			// Status code: 304 (permissions not modified)
			case 304:
				permissionsModified = false;
				break;
				
			// Status code: 401 (session token not sent)
			case 401:
				communicationFailed = true;
				sessionTokenInvalid = true;
				System.err.println("Received response with status 401 (session token not sent) in FetchPermissionsFromServerTask request.");
				break;
				
			// Unknown response status code
			default:
				System.err.println("Received response with unknown status code (%s) in FetchPermissionsFromServerTask request.");
				communicationFailed = true;
				break;
			}
		}catch(Exception e){
			communicationFailed = true;
			
			// Printing stack trace for detailed exception information
			e.printStackTrace();
		}
	}
	
	/**
	 * Processes server's response and updates the user's new permissions within the PermissionsManager.
	 */
	private void processResponse(HttpResponse response){
		
		// Get the ETag which was returned from the server
		String newETag = response.getFirstHeader("ETag").getValue();

		// The new ETag is stored only after the permissions are parsed. A null body or a parse
		// failure therefore keeps the old ETag, so the next request fetches them again. A response
		// without an ETag header fails here, and the whole request counts as failed.
		JSONObject jsonResponse = NetworkingUtils.getJSONObjectFromResponseBody(response);
		if(jsonResponse != null){
			JSONObject permissionsJSONObject = NetworkingUtils.getPermissionsFromJsonObject(jsonResponse);
			
			// Tries to parse the permissions from the json format
			PermissionsManager.getInstance(context).parsePermissions(permissionsJSONObject);

			// Save the new ETag
			PermissionsManager.getInstance(context).setPermissionsEtag(newETag);
		}
	}
}
