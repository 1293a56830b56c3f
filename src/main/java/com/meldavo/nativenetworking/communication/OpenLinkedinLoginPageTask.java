/*
 * Obtains a LinkedIn OAuth 2.0 authorization URL in the background and, on the main thread, either
 * routes it to FragmentLauncher.handleMeglink or opens it in a WebView inside an alert dialog. The
 * URL passes between the two phases through a field written in doInBackground and read in
 * onPostExecute. In the dialog, each navigation containing "linkedin_import" is parsed for a
 * "code" parameter. That code goes to NativeNetworkingManager.loginAndImportWithLinkedIn as an
 * IMPORT, and the dialog closes only when such a code was found.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import com.artifex.mupdf.AsyncTask;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.meldavo.LocalizationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;

import java.lang.ref.WeakReference;
import java.util.Hashtable;

public class OpenLinkedinLoginPageTask extends AsyncTask<Void, Void, Void> {

    /**
     * Weak reference, so the task does not hold the activity alive; callers check get() before
     * using it.
     */
    private WeakReference<Context> context;
    private OAuth20Service linkedinOAuthService;
    /**
     * Stays null when the service call throws, which makes onPostExecute skip both login paths.
     */
    private String authorizationUrl;

    public OpenLinkedinLoginPageTask(Context context, OAuth20Service linkedinOAuthService) {
        super();
        this.context = new WeakReference<>(context);
        this.linkedinOAuthService = linkedinOAuthService;
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // Exceptions are only printed; the failure is visible to the rest of the task as a
            // null authorizationUrl.
            authorizationUrl = linkedinOAuthService.getAuthorizationUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Only the handleMeglink branch checks the activity here; openLoginDialog performs its own
        // null check on the context.
        if (authorizationUrl != null) {
            if(!EventsManager.getInstance().isAppLevelLoginEnabled()) {
                // The cast assumes the context given to the constructor is a FragmentActivity.
                FragmentActivity activity = (FragmentActivity) context.get();
                if (activity == null) {
                    return;
                }
                FragmentUtils.removeLastNetworkingFragmentFromStack(activity);
                FragmentLauncher.handleMeglink(activity, "", Uri.parse(authorizationUrl).toString(), 0, null);
            } else {
                openLoginDialog();
            }
        }
    }

    private void openLoginDialog() {
        if(context.get() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
            builder.setTitle(LocalizationManager.getString("import_dialog_title"));

            final WebView wv = new WebView(context.get()){
                @Override
                public boolean onCheckIsTextEditor() {
                    return true;
                }
            };

            builder.setView(wv);
            builder.setNegativeButton(LocalizationManager.getString("cancel"), new DialogInterface.OnClickListener(){
                @Override
                public void onClick(final DialogInterface dialog, final int id) {
                    dialog.dismiss();
                }
            });

            final AlertDialog alertDialog = builder.show();

            // The WebView cache, including disk files, and its history are cleared before the
            // authorization page loads, so earlier cached pages are not reused for this login.
            wv.clearCache(true);
            wv.clearHistory();

            wv.loadUrl(authorizationUrl);
            wv.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Every navigation stays in this WebView because true is returned. On a
                    // "linkedin_import" URL, the dialog is cancelled only when triggerImport found
                    // a code; otherwise it stays open until the user presses cancel.
                    view.loadUrl(url);
                    if(url != null && url.contains("linkedin_import")) {
                        if(alertDialog != null) {
                            if(triggerImport(url)) {
                                alertDialog.cancel();
                            }
                        }
                    }
                    return true;
                }
            });
        }
    }

    /**
     * Returns true only when the parameters parse, the context is still alive and a "code" value
     * exists. Only the code string, not the whole map, is passed on to the manager.
     */
    private boolean triggerImport(String url) {
        Hashtable<String, String> megLinkParameters = MeglinkUtils.getMegLinkParameters(url);
        if(megLinkParameters != null && context.get() != null) {
            String code = megLinkParameters.get("code");

            if(code != null) {
                NativeNetworkingManager.getInstance(context.get())
                        .loginAndImportWithLinkedIn(context.get(), code,
                                NativeNetworkingManager.NetworkingAuthenticationType.IMPORT);
                return true;
            }
        }

        return false;
    }
}
