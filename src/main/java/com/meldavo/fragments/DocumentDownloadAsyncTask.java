/*
 * Downloads one document in the background into the external event assets directory and then, on
 * the main thread, hands the saved file to a listener or opens it. doInBackground takes the URL
 * and a relative file name, strips ':' from the name, refuses names that resolve outside the
 * assets directory, fetches the bytes with Utils.getAssetBinaryFromUrl and writes them.
 * onPostExecute dismisses the progress dialog it was given, then either calls the listener after
 * checking the file again or, with no listener, opens the file through
 * DocumentDownloadProgressFragment.documentPostAvailabilityAction. Failures end in an error toast.
 */
package com.meldavo.fragments;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.utils.Utils;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

class DocumentDownloadAsyncTask extends AsyncTask<String, Long, String> {

    Context context;
    private DocumentDownloadProgressFragment.OnAssetDownloadListener listener;
    private ProgressDialog dialog;
    private String url;
    private String title;
    /**
     * Kept after the colons are removed, so onPostExecute rebuilds the same File the background
     * step wrote.
     */
    private String filePath;

    public DocumentDownloadAsyncTask(Context context,
            DocumentDownloadProgressFragment.OnAssetDownloadListener listener, String title,
            ProgressDialog dialog) {
        this.context = context;
        this.listener = listener;
        this.title = title;
        this.dialog = dialog;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected String doInBackground(String... params) {
        // params must hold the URL at index 0 and the relative file name at index 1, as
        // DocumentDownloadProgressFragment passes them.
        this.url = params[0];
        this.filePath = params[1];
        this.filePath = filePath.replaceAll(":", "");
        File assetsDirectory = new File(MultiEventsApplication.getInstance()
                .getExternalEventAssetsStoragePath());
        File newFile = new File(assetsDirectory, filePath);
        if (!isInsideDirectory(assetsDirectory, newFile)) {
            return null;
        }
        byte[] bytes = Utils.getAssetBinaryFromUrl(url);
        if (bytes != null) {
            try {
                // writeByteArrayToFile creates missing parent directories, which the nested names
                // above rely on.
                FileUtils.writeByteArrayToFile(newFile, bytes);
            }
            catch (IOException e) {
                e.printStackTrace();
                return null;
            }
        }
        else {
            return null;
        }
        // Null is returned when nothing was fetched or the write failed. onPostExecute also
        // checks existence and size before reporting to the listener.
        return newFile.getAbsolutePath();
    }

    @Override
    protected void onPostExecute(String path) {
        dialog.dismiss();
        if (path != null && path.equals("")) {
            return;
        }
        if (path != null) {
            if (listener != null) {
                File assetsDirectory = new File(MultiEventsApplication.getInstance()
                        .getExternalEventAssetsStoragePath());
                File newFile = new File(assetsDirectory, filePath);
                if (newFile.exists() && newFile.length() > 0) {
                    listener.onAssetDownloaded(url, filePath, newFile.getAbsolutePath());
                }
                else if (context != null){
                    Toast.makeText(context, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
                }
            }
            else {                
                // No listener means the task came from openDocument, so the file is opened
                // directly; the MIME type comes from the URL extension, and context must be a
                // FragmentActivity for this cast.
                DocumentDownloadProgressFragment.documentPostAvailabilityAction((FragmentActivity) context, title,
                        path, MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                                MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase()));
            }
        }
        else if (context != null){
            Toast.makeText(context, LocalizationManager.getString("error_occured"), Toast.LENGTH_SHORT).show();
        }

    }

    @Override
    protected void onCancelled() {
    }

    private static boolean isInsideDirectory(File directory, File file) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing. The separator is
            // appended so a sibling with the same prefix fails: with base "/a/assets/",
            // "/a/assets2/f" is rejected while "/a/assets/f" passes. An IOException counts as
            // outside.
            String base = directory.getCanonicalPath();
            if (!base.endsWith(File.separator)) {
                base = base + File.separator;
            }
            return file.getCanonicalPath().startsWith(base);
        }
        catch (IOException e) {
            return false;
        }
    }
}
