/*
 * Shows a spinner dialog while a DocumentDownloadAsyncTask fetches a document, and offers static
 * entry points that use a cached copy when one exists. openDocument opens a stored file or starts
 * a download without a listener, so the task opens the file afterwards. downloadMap derives a file
 * name from the URL, returns a cached map through the listener, otherwise asks
 * SaveMapBinariesToInternalStorage for the map binaries and, if that reports nothing in progress,
 * shows this dialog with the listener. The static methods write url, filePath, title and listener
 * straight into fields of a new instance before show, and onCreateDialog reads them to start the
 * task.
 */
package com.meldavo.fragments;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.utils.SaveMapBinariesToInternalStorage;
import com.meldavo.utils.Utils;

import java.io.File;

public class DocumentDownloadProgressFragment extends DialogFragment {

    private OnAssetDownloadListener listener;
    private String filePath;
    private DocumentDownloadAsyncTask downloadTask;
    private String url;
    private String title;

    
    /**
     * Displays the progress dialog, and starts the asynchronous task to download the document
     * from the given URL
     */
    @Override
    @NonNull
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Light);
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setIndeterminate(false);
        // The fragment itself is the cancel listener, so back or an outside tap on the dialog
        // reaches onCancel and stops the task.
        dialog.setOnCancelListener(this);
        dialog.setMessage(title);
        // Recreated by the system, the fragment has no url or listener: no download starts and the
        // dialog closes.
        if (url == null) {
            dismiss();
            return dialog;
        }
        // The dialog is handed to the task, which dismisses it in onPostExecute once the download
        // ends.
        downloadTask = new DocumentDownloadAsyncTask(getActivity(), listener, title, dialog);
        downloadTask.execute(new String[] {
                url, filePath
        });

        return dialog;
    }

    /**
     * Cancel download
     */
    @Override
    public void onCancel(DialogInterface dialog) {

        super.onCancel(dialog);
        // cancel(true) may interrupt the background thread; a cancelled AsyncTask skips
        // onPostExecute, so neither the listener nor the viewer is reached.
        downloadTask.cancel(true);
    }

    /**
     * Displays the document in a compatible viewer application, or, if none is found, redirects
     * the user to an app store for Adobe Reader download
     * 
     * @param context
     * @param title screen title to be displayed while document is loading
     * @param path path to the document
     * @param type MIME type
     */
    public static void documentPostAvailabilityAction(FragmentActivity context, String title,
            String path, String type) {

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File newFile = new File(path);
            // The authority is the package name plus ".fileProvider" and must match the provider
            // declared for the app; a path outside that provider's configured paths makes
            // getUriForFile throw IllegalArgumentException, which the last catch turns into a
            // toast of its message.
            Uri contentUri = FileProvider.getUriForFile(context,
                    context.getApplicationContext().getPackageName() + ".fileProvider", newFile);
            intent.setDataAndType(contentUri, type);
            // The read grant lets the viewer open the content URI, and NO_HISTORY keeps the viewer
            // out of the back stack once the user leaves it.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION
                    | Intent.FLAG_ACTIVITY_NO_HISTORY);
            context.startActivity(intent);
        }
        catch (ActivityNotFoundException e) {
            try {
                Toast.makeText(context,
                        LocalizationManager.getString("compatible_application_not_found"),
                        Toast.LENGTH_SHORT).show();
                Intent marketIntent = new Intent(Intent.ACTION_VIEW);
                // With no viewer for the type, the user is sent to a store listing for a reader
                // app; if nothing handles market URIs either, the failure is only printed.
                marketIntent.setData(Uri.parse("market://details?id=com.adobe.reader"));
                context.startActivity(marketIntent);
            }
            catch (Exception e1) {
                e1.printStackTrace();
            }
        }
        catch (Exception e) {
            Toast.makeText(context, e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }

    public static void downloadMap(String mapId, FragmentActivity context, String title, String url,
            OnAssetDownloadListener listener) {

        String fileType = MimeTypeMap.getFileExtensionFromUrl(url).toLowerCase();
        String fileName = url.replace("?", "").replace(":", "").replace("%", "") + "."
                + fileType.toLowerCase();
        File asset = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath()
                + "/" + fileName);

        // Only a non-empty file counts as cached, so a zero-length file is fetched again.
        if (asset.exists() && asset.length() > 0) {
            // asset exists in the local storage, return the path
            listener.onAssetDownloaded(url, fileName, asset.getAbsolutePath());
            return;
        }

        boolean isDownloading = false;
        try {
            // Utils.showMapsImages decides whether the map's image or PDF binaries are requested;
            // an exception leaves isDownloading false and falls through to the dialog download.
            if (Utils.showMapsImages()) {
                isDownloading = SaveMapBinariesToInternalStorage.downloadMapImageBinaries(context,
                        mapId);
            }
            else {
                isDownloading = SaveMapBinariesToInternalStorage.downloadMapPdfBinaries(context,
                        mapId);
            }
        }
        catch (Exception e) {

            e.printStackTrace();
        }

        // When the binaries call reports true, the method calls itself, which returns the file
        // through the listener if it now exists and otherwise asks for the binaries again.
        if (isDownloading) {
            // repeat operation
            downloadMap(mapId, context, title, url, listener);
        }
        else {

            DocumentDownloadProgressFragment downloadProgressDialogFragment = new DocumentDownloadProgressFragment();
            downloadProgressDialogFragment.filePath = fileName;
            downloadProgressDialogFragment.url = url;
            downloadProgressDialogFragment.title = title;
            downloadProgressDialogFragment.listener = listener;
            try {
                // show can throw, for example after the activity has saved its state; the
                // exception is printed and no download starts.
                downloadProgressDialogFragment.show(context.getSupportFragmentManager(),
                        "documentDownload");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void openDocument(FragmentActivity context, String title, String url,
            String filePath, String type) {

        // Looked up under the name the download saves, i.e. without ':'.
        File asset = new File(MultiEventsApplication.getInstance().getExternalEventAssetsStoragePath()
                + "/" + filePath.replaceAll(":", ""));

        // Unlike downloadMap, any existing file counts here, even an empty one.
        if (asset.exists()) {
            // asset exists in the local storage, open it
            documentPostAvailabilityAction(context, title, asset.getAbsolutePath(), type);
        }
        else {

            DocumentDownloadProgressFragment downloadProgressDialogFragment = new DocumentDownloadProgressFragment();
            // The name keeps its colons; DocumentDownloadAsyncTask removes them itself, so it
            // writes to the path checked above. No listener is set, which makes the task open the
            // file when done.
            downloadProgressDialogFragment.filePath = filePath;
            downloadProgressDialogFragment.url = url;
            downloadProgressDialogFragment.title = title;
            try {

                downloadProgressDialogFragment.show(context.getSupportFragmentManager(),
                        "documentDownload");
            }
            catch (Exception e) {

                e.printStackTrace();
            }
        }
    }

    public interface OnAssetDownloadListener {

        /**
         * Receives the source URL, the relative file name and the absolute path of a file that
         * exists and is not empty.
         */
        public void onAssetDownloaded(String url, String fileName, String path);
    }
}
