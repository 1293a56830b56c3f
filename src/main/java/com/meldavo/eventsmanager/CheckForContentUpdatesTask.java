/*
 * Asks the server, on a background thread, which content packages of one event have newer versions
 * than the ones on the device, then acts on the answer. doInBackground first posts the event's
 * package keys and versions and stores the parsed reply in responseJSON, then
 * handleCheckForUpdatesResponse reads that field, so the two steps must run in this order.
 * Depending on the flags, it reports that nothing was found, reports that updates exist, or starts
 * one DownloadAndExtractPackageUpdateTask per package. The packageUpdatesInProgress table is
 * shared with those download tasks, which remove their own entry when they finish.
 */
package com.meldavo.eventsmanager;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.service.HttpsNetworkManager;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicHeader;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("UseValueOf")
public class CheckForContentUpdatesTask extends AsyncTask<Void, Void, Void> {
	Context mContext;
	/**
	 * Carries the parsed reply from the request step to the response step; null means the request
	 * failed, and handleCheckForUpdatesResponse then does nothing.
	 */
	JSONArray responseJSON = null;
	/**
	 * When false, found updates are only announced by broadcast; when true, a download starts for
	 * each one.
	 */
	boolean automaticallyDownload;
	/**
	 * Only decides whether an empty result is broadcast.
	 */
	boolean updateRequestedByUser;
	Event event = null;
	/**
	 * Keyed by package key; the constructor replaces this empty table with the caller's, so
	 * changes made here are seen by the caller and by every download task.
	 */
	Hashtable<String, PackageUpdateInfo> packageUpdatesInProgress = new Hashtable<String, PackageUpdateInfo>();

	public CheckForContentUpdatesTask(Context context, boolean automaticallyDownload, Hashtable<String, PackageUpdateInfo> packageUpdatesInProgress, Event event, boolean updateRequestedByUser) {
		this.automaticallyDownload = automaticallyDownload;
		mContext = context;
		this.packageUpdatesInProgress = packageUpdatesInProgress;
		this.event = event;
		this.updateRequestedByUser = updateRequestedByUser;
	}

	@Override
	protected Void doInBackground(Void... params) {
		performCheckForUpdatesRequest();
		// Runs second because it depends on responseJSON as set by the request.
		handleCheckForUpdatesResponse();
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);

	}
	@Override
	protected void onCancelled() {
		super.onCancelled();
	}

	private void performCheckForUpdatesRequest() {
		JSONObject checkForUpdatesRequestContent = getCheckForUpdatesRequestContent();
		LoggingUtils.logd(String.format("UPDATES LOG: Checking for package updates using JSON string: %s", checkForUpdatesRequestContent.toString()) + " (The app did not crash.)");

		// With no event, the UUID segment of the path is left empty.
		String eventUuid = "";
		if (event != null) {
			eventUuid = event.getUuid();
		}

		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
		// Connection timeout in milliseconds, so 10000 is ten seconds.
		HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit

		// For server URL S and UUID abc, this gives S + "/v1/events/abc/files/check_status".
		String url = String.format("%s%s/events/%s/files/check_status", EventsManager.getInstance().getServerUrl(), "/v1", eventUuid);
		LoggingUtils.logd("url is "+url);

		try {
			HttpPost post = new HttpPost(url);

			StringEntity se = new StringEntity(checkForUpdatesRequestContent.toString());
			se.setContentType(new BasicHeader("Content-Type", "application/json"));
			post.setEntity(se);

			HttpResponse httpResponse = client.execute(post);

			// Only status 200 is read as a reply; any other status goes to the error path.
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200) {
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"),8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				try {
					while ((line = reader.readLine()) != null) {
						sb.append(line + "\n");
					}
				} finally {
					reader.close();
				}
				// The reply must be a JSON array; an object or bad text throws and is handled by
				// the catch below.
				responseJSON = new JSONArray(sb.toString());
				LoggingUtils.logd(String.format("UPDATES LOG: Received response JSON string: %s", responseJSON.toString()));
			} else {
				if (httpResponse != null && httpResponse.getEntity() != null) {
					// Reads the rest of the body so the connection can be released.
					httpResponse.getEntity().consumeContent();
				}
				errorMessage();
			}
		}catch (Exception e) {
			// Any failure (network, parse) broadcasts an error and then logs the exception once
			// for each package key that was sent.
			errorMessage();
			try {
				JSONArray eventFileInfo = checkForUpdatesRequestContent.getJSONArray("event_file_info");
				for (int i = 0; i < eventFileInfo.length(); i++) {
					JSONObject packageInfo = (JSONObject) eventFileInfo.get(i);
					Object packageKey = packageInfo.get("key");
					LoggingUtils.loge("Error checking for Update " + packageKey, e);
				}
			} catch (JSONException jSONException) {
				// Reached when the request had no "event_file_info", for example when event is
				// null, so the exception is logged once without keys.
				LoggingUtils.loge("Error checking for Update - COULD NOT read package key", e);
			}
		}
	}

	private void errorMessage() {
		EventsManager.getInstance().sendEventPackagesUpdateErrorBroadcast();
		// Clearing the reply makes the response step return early after a failure.
		responseJSON = null;
	}

	private void handleCheckForUpdatesResponse() {
		if (responseJSON == null) {
			return;
		}
		// The server always responds with an array of available new packages updates
		if (responseJSON.length() == 0) {
			LoggingUtils.logd("UPDATES LOG: No updates found" + " (The app did not crash.)");
			// Report "no updates" only when the check was requested by the user
			if(updateRequestedByUser) {
				EventsManager.getInstance().sendEventPackagesNoUpdatesFoundBroadcast();
			}
		} else {
			if (!automaticallyDownload) {
				EventsManager.getInstance().sendEventUpdateCheckedBroadcast();
			} else {
				try {
					LoggingUtils.logd(String.format("UPDATES LOG: %d package updates found.", responseJSON.length()));
					for (int i = 0; i < responseJSON.length(); i++) {
						// Each element needs "key", "version" and "url"; if one is missing, the
						// loop stops, and packages started before it keep running.
						JSONObject array = responseJSON.getJSONObject(i);
						String packageKey = array.getString("key");
						Integer packageVersion = array.getInt("version");
						String packageUrl = array.getString("url");
						// Log data for debugging mostly.
						LoggingUtils.logd(String.format("UPDATES LOG: Attempting to start an update for package '%s' (version: %d)", packageKey, packageVersion));
						if (packageUpdatesInProgress.containsKey(packageKey)) { // there is an update in progress for the same package
							LoggingUtils.logd(String.format("UPDATES LOG: An update for package '%s' is already in progress.", packageKey));
							// Get the version of the on-going package update
							int packageUpdateInProgress = packageUpdatesInProgress.get(packageKey).packageVersion;
							// Example: with version 5 in progress, a new 5 (or 4) is skipped,
							// while a new 6 cancels the running task and starts again.
							if (packageVersion <= packageUpdateInProgress) {
								// The new package update has the same or lesser version with the package update in progress.
								// In this case, let the on-going update to continue...
								LoggingUtils.logd(String.format("UPDATES LOG: The new package update for package '%s' has a same version (%d) with the package update in progress (%d). Letting the package update in progress to complete execution.", packageKey, packageVersion, packageUpdateInProgress));
								continue;
							} else {
								// The new package update has a greater version than the package update in progress.
								// In this case, cancel the on-going update...
								LoggingUtils.logd(String.format("UPDATES LOG: The new package update for package '%s' has a greater version (%d) than the package update in progress (%d). Cancelling the package update in progress (in order to start the new one).", packageKey, packageVersion, packageUpdateInProgress));
								// cancel(true) may interrupt the running download; the entry is
								// removed here because a cancelled task does not reach its own
								// cleanup in onPostExecute.
								packageUpdatesInProgress.get(packageKey).downloadAndExtractPackageUpdateTask.cancel(true);
								// Remove the on-going update
								packageUpdatesInProgress.remove(packageKey);
							}
						}
						// No package update in progress for this package (any version). Start the package update.
						LoggingUtils.logd(String.format("UPDATES LOG: Package '%s' update started.", packageKey));
						// The new task gets the same shared table, so it can remove its own entry
						// when it is done.
						DownloadAndExtractPackageUpdateTask downloadAndExtractPackageUpdateTask = new DownloadAndExtractPackageUpdateTask(mContext, event, packageUpdatesInProgress);
						// The order must be key, version, url, because the task reads these by
						// position.
						downloadAndExtractPackageUpdateTask.execute(packageKey, packageVersion, packageUrl);
						// Add the new update to on-going background task
						packageUpdatesInProgress.put(packageKey, new PackageUpdateInfo(packageVersion, downloadAndExtractPackageUpdateTask));
					}
				} catch (JSONException e) {
					LoggingUtils.loge("UPDATES LOG: Invalid server response JSON", e);
				}
			}
		}
	}

	/**
	 * Builds {"event_file_info":[{"key":name,"version":"3"}, ...]} with each version as a string;
	 * with a null event it returns an empty object.
	 */
	private JSONObject getCheckForUpdatesRequestContent() {
		JSONObject requestContentJson = new JSONObject();

		JSONArray jsonArray = new JSONArray();

		try {
			if (event != null) {
				for (EventConfiguration eventConfig: event.getEventConfigurations()) {
					JSONObject jsonObject = new JSONObject();
					jsonObject.put("key", eventConfig.packageName);
					jsonObject.put("version", Integer.toString(eventConfig.version));
					jsonArray.put(jsonObject);
				}
				requestContentJson.put("event_file_info", jsonArray);
			}
		} catch (JSONException e) {
			LoggingUtils.loge("UPDATES LOG: Check for Updates Request Content error (The app did not crash.)", e);
		}
		return requestContentJson;
	}
}
