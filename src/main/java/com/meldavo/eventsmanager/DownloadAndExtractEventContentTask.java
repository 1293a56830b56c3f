/*
 * Downloads and unpacks the full content bundle of one event on a background thread, keeping the
 * Event's content status and progress fields current and broadcasting start, progress, finish and
 * failure. doInBackground runs three steps in order, each only if the step before returned true:
 * fetch the bundle URL from the server into contentDownloadUrl, stream the file to
 * contentDownloadPath in external event storage, then extract it next to itself. These fields
 * carry each step's output to the next. Errors in any step show a toast on the main thread.
 */
package com.meldavo.eventsmanager;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.service.HttpsNetworkManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FilenameUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class DownloadAndExtractEventContentTask extends AsyncTask<Void, Void, Void> {
	Context context ;
	Event event;
	String contentDownloadUrl = null;
	File contentDownloadPath = null;
	private Intent broadcastIntent;
	public DownloadAndExtractEventContentTask(Context context, Event event){
		this.context = context;
		this.event = event;
	}
	@Override
	protected Void doInBackground(Void... params) {
		// The initial true is always overwritten by the first step's result.
		boolean downloadAndExtractContent = true;
		downloadAndExtractContent = retrieveContentDownloadUrl();
		if(downloadAndExtractContent){
			downloadAndExtractContent = downloadContent();
			if(downloadAndExtractContent){
				downloadAndExtractContent = extractContent();
			}
		}
		// Any false result, including a cancelled download, marks the content as not on the device
		// and sends the failure broadcast, which carries no event identifier.
		if(!downloadAndExtractContent){
			this.event.setContentStatus(Event.EventContentStatus.ContentNotOnDevice);
			broadcastIntent = new Intent("BROADCAST_DOWNLOAD_EVENT_CONTENT_FAILED");
			context.sendBroadcast(broadcastIntent);
		}else{
			this.event.setContentStatus(Event.EventContentStatus.ContentOnDevice);
		}
		// Both progress values are reset to zero whatever the outcome.
		this.event.setContentDownloadProgress(0.0f);
		this.event.setContentExtractionProgress(0.0f);
		return null;
	}
	/**
	 * Returns true only for a 200 reply whose JSON object has a "url" string; every other case
	 * shows the error toast.
	 */
	private boolean retrieveContentDownloadUrl(){
		LoggingUtils.logd("inside retrieveContentDownloadUrl");
		boolean successful = false;
		HttpClient client = HttpsNetworkManager.getDefaultHttpClient();
	    HttpConnectionParams.setConnectionTimeout(client.getParams(), 10000); //Timeout Limit
		// For server S and UUID abc, this gives S + "/v1/events/abc/files/android_event_bundle".
		String url=String.format("%s%s/events/%s/files/android_event_bundle", EventsManager.getInstance().getServerUrl(), "/v1", event.getUuid());
		LoggingUtils.logd("url "+url);
		try {
			HttpGet get = new HttpGet();
			get.setURI(new URI(url));
			HttpResponse httpResponse = client.execute(get);
			if (httpResponse != null && httpResponse.getStatusLine().getStatusCode() == 200){
				BufferedReader reader = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent(), "UTF-8"),8);
				StringBuilder sb = new StringBuilder();
				String line = null;
				while ((line = reader.readLine()) != null) {
					sb.append(line + "\n");
				}
				JSONObject responseJSON = new JSONObject(sb.toString());
				// A missing "url" key throws, and the catch then reports failure.
				contentDownloadUrl = responseJSON.getString("url");
				successful = true;
			}else{
				successful = false;
				errorMessage();

			}
		} catch (Exception e) {
			successful = false;
			errorMessage();
			e.printStackTrace();
		}
		return successful;
	}
	/**
	 * Streams the bundle to disk, updating the event's download progress and broadcasting it after
	 * each read; returns false on error or cancellation.
	 */
	private boolean downloadContent(){
		boolean downloadSuccessful = false;
		this.event.setContentStatus(Event.EventContentStatus.Downloading);
		this.event.setContentDownloadProgress(0.0f);
		broadcastIntent = new Intent("BROADCAST_DOWNLOAD_EVENT_CONTENT_STARTED");
		broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", this.event.getIdentifier());
		context.sendBroadcast(broadcastIntent);

		// Uses the last path segment of the URL as the local file name, e.g. ".../bundle.zip"
		// becomes "bundle.zip".
		String packageName = FilenameUtils.getName(contentDownloadUrl);
		File packageFolder = new File(MultiEventsApplication.getInstance().getExternalEventContentStoragePath());
		if (! packageFolder.exists()) {
			packageFolder.mkdir();
		}
		contentDownloadPath = new File(packageFolder, packageName);
		HttpURLConnection ucon = null;
		InputStream is = null;
		OutputStream outStream = null;
		try{
			// Only spaces are encoded, as %20; other characters pass through unchanged.
			URL url = new URL(contentDownloadUrl.replaceAll(" ", "%20"));
			ucon = (HttpURLConnection) url.openConnection();
			if (ucon instanceof HttpsURLConnection) {
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) ucon;
				httpsURLConnection.setHostnameVerifier(HttpsNetworkManager.DO_VERIFY(context));
			}
			ucon.setRequestProperty("User-agent", "Mozilla/4.0");
			ucon.connect();
			// Is -1 when the server sends no length.
			int fileSize = ucon.getContentLength();
			is = ucon.getInputStream();

			outStream = new FileOutputStream(contentDownloadPath);
			byte[] buffer = new byte[1024];
			int len1 = 0;
			long totalDownload = 0;
			while ((len1 = is.read(buffer)) != -1) {
				totalDownload += len1;
				// Example: 512 of 2048 bytes gives 0.25; with an unknown size the progress stays
				// 0, but broadcasts are still sent.
				if(fileSize > 0){
					this.event.setContentDownloadProgress((float)totalDownload/(float)fileSize);
				}

				broadcastIntent = new Intent("BROADCAST_DOWNLOAD_EVENT_CONTENT_PROGRESS_INFO");
				broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", this.event.getIdentifier());
				broadcastIntent.putExtra("BROADCAST_PARAM_PROGRESS", this.event.getContentDownloadProgress());
				context.sendBroadcast(broadcastIntent);
				outStream.write(buffer, 0, len1);
				// Cancellation is checked after each chunk is written, so a partial file stays on
				// disk.
				if(isCancelled()){
					break;
				}
			}
			outStream.flush();
			outStream.close();
			is.close();
			// A cancelled download returns false with no finished broadcast and no toast.
			if(isCancelled()){
				return false;
			}
			downloadSuccessful = true;
			broadcastIntent = new Intent("BROADCAST_DOWNLOAD_EVENT_CONTENT_FINISHED");
			broadcastIntent.putExtra("BROADCAST_PARAM_EVENT_IDENTIFIER", this.event.getIdentifier());
			context.sendBroadcast(broadcastIntent);

		}catch (Exception e) {
			downloadSuccessful = false;
			errorMessage();
			e.printStackTrace();
		}finally{
			// The streams may already be closed above; a second close is attempted and its
			// exception ignored.
			try { if(outStream != null) outStream.close(); } catch (Exception e) { }
			try { if(is != null) is.close(); } catch (Exception e) { }
			if(ucon != null) ucon.disconnect();
		}
		return downloadSuccessful;
	}
	private boolean extractContent(){
		boolean extractSuccessful = false;
		try {
			// Extracts the zip into the folder the zip is contained in
			PackageManager.getInstance().extractPackageToDirectory(contentDownloadPath, contentDownloadPath.getParentFile(), true);
			extractSuccessful = true;
		}catch (Exception e) {
			extractSuccessful = false;
			errorMessage();
			// doInBackground sets this same status again after this step returns false.
			this.event.setContentStatus(Event.EventContentStatus.ContentNotOnDevice);
			LoggingUtils.loge(LocalizationManager.getString("event_content_download_error"), e);

		}
		return extractSuccessful;
	}

	private void errorMessage(){
		// The toast is posted to the main looper because this code runs on the worker thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable(){
			public void run() {
				Toast.makeText(context, LocalizationManager.getString("event_content_download_error"), Toast.LENGTH_SHORT).show();
			}
		});
	}

}
