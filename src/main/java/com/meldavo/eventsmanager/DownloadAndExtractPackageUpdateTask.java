/*
 * Downloads one package update for an event into that package's update directory, extracts it
 * there, then either applies it at once or announces it as ready to install. The update check
 * starts it with (key, version, url) and shares the packageUpdatesInProgress table with it. When
 * it completes, it removes its own key and, if the table is then empty, broadcasts success or
 * error based only on this task's result. A failed download or extraction deletes the package's
 * update directory.
 */
package com.meldavo.eventsmanager;

import android.content.Context;
import android.os.AsyncTask;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.FileUtils;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Hashtable;

import javax.net.ssl.HttpsURLConnection;

import org.apache.commons.io.FilenameUtils;

public class DownloadAndExtractPackageUpdateTask extends AsyncTask<Object, Void, Boolean> {
	Context context;
	Event event = null;
	String packageName;
	String packageUrl;
	File packageUpdateDownloadPath;
	Hashtable<String, PackageUpdateInfo> packageUpdatesInProgress = new Hashtable<String, PackageUpdateInfo>();

	public DownloadAndExtractPackageUpdateTask(Context context, Event event, Hashtable<String, PackageUpdateInfo> packageUpdatesInProgress) {
		this.context = context;
		this.event = event;
		this.packageUpdatesInProgress = packageUpdatesInProgress;
	}

	@Override
	protected Boolean doInBackground(Object... params) {
		boolean doContinue = true;
		// Reads the key at index 0 and the URL at index 2 of the (key, version, url) parameters.
		packageName = (String) params[0];
		packageUrl = (String) params[2];
		// With no event, it returns false before any broadcast or file work.
		doContinue = event != null;
		if (!doContinue) {
			return doContinue;
		}
		// Notify that there are updates in progress.
		EventsManager.getInstance().sendEventPackagesUpdateInProgressBroadcast();
		doContinue = downloadPackageUpdate();
		if (!doContinue) {
			return doContinue;
		}
		doContinue = extractPackageUpdate();
		if (!doContinue) {
			return doContinue;
		}
		// There is a different flow for the android_data package.
		// The other packages are applied right away and their temporary files are deleted,
		// for the android_data package a ready-to-install broadcast is sent instead.
		if (!packageName.equals("android_data")) {
			event.applyDownloadedUpdateForPackage(packageName);
			event.deleteTmpAndUpdatePackageFiles(packageName);
		} else {
			EventsManager.getInstance().sendEventPackageUpdateReadyToInstallBroadcast(event.getIdentifier(), packageName);
		}
		return doContinue;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		super.onPostExecute(result);
		// Frees this key so a later check starts a new download instead of comparing with this
		// task.
		if (packageUpdatesInProgress.containsKey(packageName)) {
			packageUpdatesInProgress.remove(packageName);
		}
		// Only this last task's result picks the broadcast: if an earlier task failed but the last
		// one succeeds, "finished" is sent.
		if (packageUpdatesInProgress.size() == 0) {
			// This is the last background task. It needs to notify the UI that there are no updates in progress at this moment.
			if (result) {
				EventsManager.getInstance().sendEventPackagesUpdateFinishedBroadcast();
			} else {
				EventsManager.getInstance().sendEventPackagesUpdateErrorBroadcast();
			}
		}
		LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' update finished successfully ? ( %s ).", packageName, result), null);
	}

	@Override
	protected void onCancelled() {
		// For a cancelled task, onPostExecute does not run, so nothing is removed from the table
		// here.
		super.onCancelled();
		LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' update cancelled.", packageName), null);
	}

	private boolean downloadPackageUpdate(){
		boolean downloadSuccessful = false;
		String packageDownloadedName = FilenameUtils.getName(packageUrl);
		// The target folder is derived from the event identifier and the package name.
		File packageFolder = PackageManager.getInstance().createSubpackageUpdateDirectory(event.getIdentifier(), packageName);
		packageUpdateDownloadPath = new File(packageFolder, packageDownloadedName);
		InputStream is = null;
		DataOutputStream outStream = null;
		try{
			URL url = new URL(packageUrl.replaceAll(" ", "%20"));
			HttpURLConnection ucon = (HttpURLConnection) url.openConnection();
			if (ucon instanceof HttpsURLConnection) {
				HttpsURLConnection httpsURLConnection = (HttpsURLConnection) ucon;
				httpsURLConnection.setHostnameVerifier(HttpsNetworkManager.DO_VERIFY(context));
			}
			ucon.setRequestProperty("User-agent", "Mozilla/4.0");
			ucon.connect();
			is = ucon.getInputStream();
			outStream = new DataOutputStream(new FileOutputStream(packageUpdateDownloadPath));
			byte[] buffer = new byte[1024];
			int len1 = 0;
			// Stops at end of stream (-1); a zero-byte read would also end the loop.
			while ((len1 = is.read(buffer)) > 0) {
				// Write to the local file
				outStream.write(buffer, 0, len1);
				if (isCancelled()) {
					break;
				}
			}
			outStream.flush();
			outStream.close();
			is.close();
			// A cancelled download counts as failed, and its partial file is not deleted.
			downloadSuccessful = !isCancelled();
		}catch (Exception e) {
			downloadSuccessful = false;
			LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' download failed!", packageName), e);
			// Removes the whole update directory of the package, not only the downloaded file.
			if (packageUpdateDownloadPath.getParentFile().exists()) {
				FileUtils.deleteRecursive(packageUpdateDownloadPath.getParentFile());
			}
		}finally {
			try { if (outStream != null) outStream.close(); } catch (Exception e) { }
			try { if (is != null) is.close(); } catch (Exception e) { }
		}
		if (downloadSuccessful) {
			LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' downloaded.", packageName), null);
		}
		return downloadSuccessful;
	}

	private boolean extractPackageUpdate(){
		boolean extractSuccessful = false;
		try {
			// Extracts the zip into the folder the zip is contained in
			PackageManager.getInstance().extractPackageToDirectory(packageUpdateDownloadPath, packageUpdateDownloadPath.getParentFile(), false);
			extractSuccessful = true;
		}catch (Exception e) {
			extractSuccessful = false;
			LoggingUtils.loge(String.format("UPDATES LOG: Package '%s' extraction failed!", packageName), e);
			if (packageUpdateDownloadPath.getParentFile().exists()) {
				FileUtils.deleteRecursive(packageUpdateDownloadPath.getParentFile());
			}
		}
		if (extractSuccessful) {
			LoggingUtils.logMessage(String.format("UPDATES LOG: Package '%s' extracted.", packageName), null);
		}
		return extractSuccessful;
	}
}
