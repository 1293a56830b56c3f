/*
 * Starts an OAuth 1.0a login with XING. A request token is fetched in the background and turned
 * into an authorization URL. On the main thread, the token's "oauth_token" and
 * "oauth_token_secret" are written to the app's shared preferences before the URL is opened. The
 * URL goes either through FragmentLauncher.handleMeglink or to an external ACTION_VIEW intent,
 * depending on whether app-level login is enabled.
 */
package com.meldavo.nativenetworking.communication;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import androidx.fragment.app.FragmentActivity;

import com.github.scribejava.core.model.OAuth1RequestToken;
import com.github.scribejava.core.model.Token;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.FragmentUtils;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutionException;

public class OpenXingLoginPageTask extends AsyncTask<Void, Void, Void> {

    private WeakReference<Context> context;
    private OAuth10aService xingOAuthService;
    private String authorizationUrl;
    /**
     * Kept as a field so onPostExecute can read the token parameters; it is null when the token
     * request failed.
     */
    private Token requestToken;

    public OpenXingLoginPageTask(Context context, OAuth10aService xingOAuthService) {
        super();
        this.context = new WeakReference<>(context);
        this.xingOAuthService = xingOAuthService;
    }

    @Override
    protected Void doInBackground(Void... params) {
        try {
            // Each of the three checked failures is only printed. requestToken then stays null, so
            // no authorization URL is built.
            requestToken = xingOAuthService.getRequestToken();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            e.printStackTrace();
        } catch (ExecutionException e) {
            e.printStackTrace();
        }

        if (requestToken != null) {
            // The cast relies on getRequestToken returning an OAuth1RequestToken.
            authorizationUrl = xingOAuthService.getAuthorizationUrl((OAuth1RequestToken) requestToken);
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void aVoid) {
        super.onPostExecute(aVoid);

        // Nothing is saved or opened unless a token exists and the context is still alive.
        if (requestToken != null && context.get() != null) {
            String oAuthToken = requestToken.getParameter("oauth_token");
            if(oAuthToken != null) {
                // Each value is written only when present, so a missing parameter leaves any
                // previously stored value under that key unchanged; apply() writes asynchronously.
                ApplicationManager.getAppSharedPreferences(context.get()).edit().putString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN", oAuthToken).apply();
            }

            String oAuthSecret = requestToken.getParameter("oauth_token_secret");
            if(oAuthSecret != null) {
                ApplicationManager.getAppSharedPreferences(context.get()).edit().putString("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET", oAuthSecret).apply();
            }

            if (authorizationUrl != null) {
                // With app-level login off, the networking fragment is removed and the URL goes to
                // handleMeglink. Otherwise it is opened by whatever activity handles ACTION_VIEW
                // for that URL, such as a browser.
                if(!EventsManager.getInstance().isAppLevelLoginEnabled()) {
                    FragmentUtils.removeLastNetworkingFragmentFromStack((FragmentActivity) context.get());
                    FragmentLauncher.handleMeglink(((FragmentActivity)context.get()), "", Uri.parse(authorizationUrl).toString(), 0, null);
                } else {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(authorizationUrl));
                    context.get().startActivity(i);
                }
            }
        }
    }
}
