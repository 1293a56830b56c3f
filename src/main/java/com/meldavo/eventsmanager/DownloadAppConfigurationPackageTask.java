/*
 * Runs in the background to ask the server whether a newer app configuration package exists and,
 * if so, downloads it into the external app-config folder. doInBackground reads two Boolean flags
 * from its arguments and broadcasts a start intent. It then calls
 * checkForUpdatedAppConfigurationPackage, and calls downloadAppConfigurationPackage only when that
 * check succeeds and reports a newer version. The check stores its result in
 * updatedAppConfigurationPackageExists and packageDownloadUrl, which the download step reads, so
 * the two must run in that order. A final broadcast reports either finished, with whether an
 * update existed, or failed.
 */
package com.meldavo.eventsmanager;

import android.content.Context;
import android.content.Intent;

import com.artifex.mupdf.AsyncTask;
import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.service.HttpsNetworkManager;
import com.meldavo.utils.FileUtils;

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
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpConnectionParams;
import org.json.JSONObject;

public class DownloadAppConfigurationPackageTask extends AsyncTask<Object, Void, Void> {
    Context context;
    String packageDownloadUrl = null;
    /**
     * Set by the download step to the package's file name inside the external app-config folder;
     * the file is deleted again if the download is cancelled.
     */
    File packageDownloadPath = null;

    /**
     * Set only by the check step, when the server's version is higher than the stored
     * configuration version; stays false when the server answers 404 or the version is not newer.
     */
    boolean updatedAppConfigurationPackageExists = false;
    boolean configurationUpdateRequestedByUser = false;
    boolean configurationUpdateRequestedAfterFailedExtraction = false;

    public DownloadAppConfigurationPackageTask(Context c) {
        context = c;
    }

    @Override
    protected Void doInBackground(Object... objects) {
        // The caller must pass at least two Boolean arguments: whether the user asked for the
        // update, and whether it follows a failed extraction. A missing or non-Boolean argument
        // throws here, before any broadcast is sent.
        configurationUpdateRequestedByUser = (Boolean)objects[0];
        configurationUpdateRequestedAfterFailedExtraction = (Boolean)objects[1];

        // inform everybody that configuration file check and download has started
        Intent startedIntent = new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_STARTED");
        startedIntent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", configurationUpdateRequestedByUser);
        context.sendBroadcast(startedIntent);

        boolean checkSuccessful = checkForUpdatedAppConfigurationPackage();
        // Starts equal to the check result, so a successful check with no newer version counts as
        // success and leads to the finished broadcast, while a failed check goes straight to the
        // failed broadcast.
        boolean downloadSuccessful = checkSuccessful;
        if(checkSuccessful) {
            // if there is a need for a configuration update
            if(updatedAppConfigurationPackageExists) {
                // download the package
                downloadSuccessful = downloadAppConfigurationPackage();
            }
        }

        if(downloadSuccessful) {
            // inform everybody that there is an updated app configuration and that the download has been completed/was unnecessary
            Intent finishedIntent = new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED");
            finishedIntent.putExtra("BROADCAST_PARAM_ACTION_UPDATE_EXISTS", updatedAppConfigurationPackageExists);
            finishedIntent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", configurationUpdateRequestedAfterFailedExtraction);
            context.sendBroadcast(finishedIntent);
        }
        else {
            // inform everybody that app configuration download has failed
            Intent failedIntent = new Intent("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FAILED");
            failedIntent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_USER", configurationUpdateRequestedByUser);
            failedIntent.putExtra("BROADCAST_PARAM_ACTION_TRIGGERED_BY_EXTRACTION_FAIL", configurationUpdateRequestedAfterFailedExtraction);
            context.sendBroadcast(failedIntent);
        }

        return null;
    }

    /**
     * Returns true when the server answered usefully: either 200 with a parsed version, marking an
     * update only if it is newer, or 404, which is treated as no update. Any other status, a null
     * response, or any exception returns false. Exceptions include a bad URI, a network error, or
     * JSON without "version" (or without "url" when the version is newer).
     */
    private boolean checkForUpdatedAppConfigurationPackage() {
        HttpClient httpClient = HttpsNetworkManager.getDefaultHttpClient();
        // The connection timeout is 10000 ms, i.e. 10 seconds.
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 10000);

        String apiKey = ApplicationManager.getInstance(context).getApiKey();
        // The URL is the server URL followed by /v1/apps/<apiKey>/files/android_app_config; e.g.
        // server URL S and key K give S/v1/apps/K/files/android_app_config.
        String format = String.format("%s%s/apps/%s/files/android_app_config", EventsManager.getInstance().getServerUrl(), "/v1", apiKey);

        JSONObject json;
        try {
            HttpGet httpGet = new HttpGet();
            httpGet.setURI(new URI(format));

            HttpResponse response = httpClient.execute(httpGet);

            if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                // Reads the whole body line by line into one string, adding a newline after each
                // line, then parses it as a single JSON object.
                BufferedReader reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8);
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                json = new JSONObject(sb.toString());

                int currentVersion = json.getInt("version");
                // Strictly greater: equal versions mean no update. E.g. server 5 against stored 5
                // leaves the flag false, while server 6 sets it and reads the url.
                if (currentVersion > EventsManager.getInstance().getAppConfigurationVersion()) {
                    updatedAppConfigurationPackageExists = true;
                    packageDownloadUrl = json.getString("url");
                }
                return true;
            }
            else if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_NOT_FOUND) {
                return true;
            }
            else {
                return false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Streams the URL recorded by the check into a file named after the last path segment of that
     * URL. Returns true on a full download, and false on cancellation or any exception.
     */
    private boolean downloadAppConfigurationPackage() {
        String packageName = FilenameUtils.getName(packageDownloadUrl);

        File appConfigurationFolder = new File(MultiEventsApplication.getInstance().getExternalAppConfigStoragePath());
        packageDownloadPath = new File(appConfigurationFolder, packageName);

        try {
            // Any earlier file or folder with the same name is removed first, so the new download
            // does not mix with old content.
            if(packageDownloadPath.exists()) {
                FileUtils.deleteRecursive(packageDownloadPath);
            }

            // Spaces in the URL are encoded as %20 before opening; other characters are passed
            // through unchanged.
            HttpURLConnection connection = (HttpURLConnection) new URL(packageDownloadUrl.replaceAll(" ", "%20")).openConnection();
            if (connection instanceof HttpsURLConnection) {
                ((HttpsURLConnection) connection).setHostnameVerifier(HttpsNetworkManager.DO_VERIFY(context));
            }

            connection.setRequestProperty("User-agent", "Mozilla/4.0");
            connection.connect();

            InputStream input = connection.getInputStream();
            OutputStream output = null;
            boolean cancelled = false;
            try {
                output = new FileOutputStream(packageDownloadPath);

                byte data[] = new byte[1024];
                int count;
                // Copies 1024 bytes at a time and checks for cancellation after each write; on
                // cancel the loop stops and the partial file is deleted below.
                while ((count = input.read(data)) != -1) {
                    output.write(data, 0, count);
                    if (isCancelled()) {
                        cancelled = true;
                        break;
                    }
                }

                output.flush();
            } finally {
                // Nested finally blocks close the output first, and still close the input even if
                // closing the output throws.
                try {
                    if (output != null) {
                        output.close();
                    }
                } finally {
                    input.close();
                }
            }
            if (cancelled) {
                FileUtils.deleteRecursive(packageDownloadPath);
                return false;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
