/*
 * Fetches a Facebook OAuth 2.0 authorization URL on a background thread, then either passes it to
 * the app's link handler or shows it in a WebView inside an alert dialog. doInBackground stores
 * the URL in a field, and onPostExecute reads that field once the background work has finished. In
 * the dialog, the WebView watches each navigation for a URL containing "facebook_import". It takes
 * the "code" value from that URL's parameters and passes it to NativeNetworkingManager as a SIGNUP
 * authentication, then cancels the dialog.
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

public class OpenFacebookLoginPageTask extends AsyncTask<Void, Void, Void> {

    /**
     * Held weakly so a running task does not keep a destroyed activity alive; each block that uses
     * it first checks get() for null.
     */
    private WeakReference<Context> context;
    private OAuth20Service facebookOAuthService;
    /**
     * Written only by doInBackground. It stays null if the service call throws, and then
     * onPostExecute does nothing.
     */
    private String authorizationUrl;

    public OpenFacebookLoginPageTask(Context context, OAuth20Service facebookOAuthService) {
        super();
        this.context = new WeakReference<>(context);
        this.facebookOAuthService = facebookOAuthService;
    }

    @Override
    protected void onPreExecute() {
    }

    @Override
    protected Void doInBackground(Void... params) {

        try {
            // Any exception is printed and swallowed, so a failure here is seen later only as a
            // null URL.
            authorizationUrl = facebookOAuthService.getAuthorizationUrl();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Skips all UI when no URL was produced or the context has already been collected.
        if (authorizationUrl != null && context.get() != null) {
            // With app-level login off, the current networking fragment is popped and the URL goes
            // to handleMeglink; otherwise the login runs in the dialog. The casts assume the
            // constructor received a FragmentActivity.
            if(!EventsManager.getInstance().isAppLevelLoginEnabled()) {
                FragmentUtils.removeLastNetworkingFragmentFromStack((FragmentActivity) context.get());
                FragmentLauncher.handleMeglink(((FragmentActivity)context.get()), "", Uri.parse(authorizationUrl).toString(), 0, null);
            } else {
                openLoginDialog();
            }
        }
    }

    private void openLoginDialog() {
        if(context.get() != null) {
            final AlertDialog.Builder builder = new AlertDialog.Builder(context.get());
            builder.setTitle(LocalizationManager.getString("import_dialog_title"));

            // Reporting the view as a text editor lets the input method attach to the login form's
            // fields while the WebView sits inside a dialog.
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

            // The dialog is shown first so the returned reference can be captured by the
            // WebViewClient below and cancelled from there.
            final AlertDialog alertDialog = builder.show();

            wv.loadUrl(authorizationUrl);
            wv.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                    // Every navigation is loaded in this same WebView, and true is returned, so no
                    // page leaves the dialog. A URL containing "facebook_import" is also passed to
                    // triggerImport, and the dialog is cancelled whether or not a code was found.
                    view.loadUrl(url);
                    if(url != null && url.contains("facebook_import")) {
                        triggerImport(url);
                        if(alertDialog != null) {
                            alertDialog.cancel();
                        }
                    }
                    return true;
                }
            });
        }
    }

    private void triggerImport(String url) {
        // Nothing happens unless the parsed parameters contain "code". The value is copied under
        // "authorizationCode", so the map passed to signUpOrLoginWithFacebook carries both keys.
        Hashtable<String, String> megLinkParameters = MeglinkUtils.getMegLinkParameters(url);
        if(megLinkParameters != null && megLinkParameters.get("code") != null && context.get() != null) {
            megLinkParameters.put("authorizationCode", megLinkParameters.get("code"));

            NativeNetworkingManager.getInstance(context.get())
                    .signUpOrLoginWithFacebook(context.get(), megLinkParameters,
                            NativeNetworkingManager.NetworkingAuthenticationType.SIGNUP);
        }
    }


}
