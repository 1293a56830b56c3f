/*
 * Shows either a web page or a block of HTML inside a WebView, with a progress bar that follows
 * page loads. newInstance picks the content, onCreateView sets up the view and starts the load,
 * and a custom WebViewClient routes each clicked link. Mail and phone links go to other apps, PDFs
 * go through the Google Docs viewer, meglinks go to the app's own launcher, and everything else
 * loads in the same view. The back key walks the WebView history before leaving the fragment, and
 * the link and HTML are kept in the saved state bundle.
 */
package com.meldavo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.SslErrorHandler;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

/**
 * Webview fragment displaying given link inside a web view.
 */
public class WebviewFragment extends BaseFragment {

    /**
     * Created in onCreateView and set to null in onDestroyView, so onKey checks it for null before
     * use.
     */
    WebView webView;
    ProgressBar progressBar;
    /**
     * link and htmlString are alternative sources of content; setWebViewPreferences loads the link
     * when it is non-empty and uses the HTML only otherwise.
     */
    private String link = null;
    private String title = null;

    /**
     * Some of our Meglinks might contain html.
     * In such a case, we save the string in htmlString.
     */
    private String htmlString = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Null arguments leave the matching field null; a non-null link wins, and htmlContent is then
     * dropped.
     */
    public static WebviewFragment newInstance(String title, String link, String htmlContent) {
        WebviewFragment webviewFragment = new WebviewFragment();
        if (title != null) {
            webviewFragment.title = title;
        }

        if (link != null) {
            webviewFragment.link = link;
        } else if (htmlContent != null) {
            webviewFragment.htmlString = htmlContent;
        }

        return webviewFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.webview_fragment, container, false);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // Shown right away so the bar is visible before the first onPageStarted callback arrives.
        progressBar.setVisibility(View.VISIBLE);

        webView = (WebView) view.findViewById(R.id.webview);

        // setWebViewPreferences starts loading the content, so webView must already be found
        // before this call.
        setWebViewPreferences();
        setWebviewClient();

        return view;
    }

    @Override
    public void onResume() {
        // The title is a localization key resolved through LocalizationManager; a null or empty
        // title leaves the activity title as it is.
        if (isTitleUpdateAllowed() && !TextUtils.isEmpty(title)) {
            getActivity().setTitle(LocalizationManager.getString(title));
        }
        super.onResume();
    }

    @Override
    public void onDestroyView() {
        if (webView != null) {
            // Swapping in a plain client stops the anonymous client, which touches progressBar and
            // webView, from getting callbacks for a view that is being torn down.
            webView.setWebViewClient(new WebViewClient());
        }
        webView = null;
        super.onDestroyView();
    }

    @Override
    public boolean onKey(View view, int keyCode, KeyEvent event) {
        // Only the key release is handled, so one press moves back one page.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getAction() == KeyEvent.ACTION_UP) {
            if (webView != null && webView.canGoBack()) {
                WebBackForwardList history = webView.copyBackForwardList();
                // The previous entry is read before goBack, because goBack moves the current
                // index.
                WebHistoryItem previous = history.getItemAtIndex(history.getCurrentIndex() - 1);
                webView.goBack();
                if (!TextUtils.isEmpty(htmlString)) {
                    // HTML loaded by loadDataWithBaseURL with a null history URL is recorded as
                    // about:blank, so going back to that entry would show a blank page; the HTML
                    // is loaded again in its place.
                    if (previous != null && "about:blank".equalsIgnoreCase(previous.getUrl())) {
                        webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
                    }
                }
                return true;
            }
        }
        // Returning false for any other key, or when no history is left, lets back leave the
        // fragment as usual.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if(EventsManager.getInstance().isHomeButtonVisibleInApp())
        {
            addHomeMenuItem(menu);
        }
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        super.saveInstanceState(outState);
        // Only the content sources are stored; restoreInstanceState reads them back under the same
        // keys.
        outState.putString("link", link);
        outState.putString("htmlString", htmlString);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            link = savedInstanceState.getString("link");
            htmlString = savedInstanceState.getString("htmlString");
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void setWebViewPreferences() {
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        // JavaScript and DOM storage are turned on so that script-driven pages work.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.setFocusableInTouchMode(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");

        CookieSyncManager.createInstance(getActivity());
        CookieManager cookieManager = CookieManager.getInstance();
        // All WebView cookies are cleared each time the view is built, so every page starts
        // without a stored session.
        cookieManager.removeAllCookie();
        if (!TextUtils.isEmpty(link)) {
            // Only remote pages get a wide viewport, so that wide sites fit the screen together
            // with overview mode.
            webView.getSettings().setUseWideViewPort(true);
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            webView.loadUrl(link);
        } else if (!TextUtils.isEmpty(htmlString)) {
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
            // The null base URL is what makes the history entry about:blank, which onKey depends
            // on.
            webView.loadDataWithBaseURL(null, htmlString, "text/html", "utf-8", null);
        }
    }

    private void setWebviewClient() {
        webView.setWebViewClient(new WebViewClient() {

            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                // mailto: and tel: links go to the system and the page stays as it is; when no app
                // can take the link, nothing happens.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        // No installed app handles this link; nothing to open.
                    }

                } else if (url.endsWith("pdf") || url.endsWith("PDF")) {
                    if (url.startsWith("http://docs.google") || url.startsWith("https://docs.google")) {
                        webView.loadUrl(url);
                    } else {
                        String googleViewUrl = "http://docs.google.com/gview?embedded=true&url=" + url;
                        webView.loadUrl(googleViewUrl);
                    }
                } else if (url.startsWith("meglink") || url.startsWith("meg-")) {
                    // meglink and meg- links open app screens through FragmentLauncher with an
                    // empty title instead of loading in the WebView.
                    FragmentLauncher.handleMeglink(getActivity(), "", url, 0, null);
                } else {
                    webView.loadUrl(url);
                }
                // Returning true for every URL means the WebView never navigates on its own; each
                // load here goes through the explicit calls above.
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The bar comes back on the next load through onPageStarted.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onReceivedSslError(final WebView view, final SslErrorHandler sslErrorHandler, SslError error) {
                // Leaves certificate errors to the default WebViewClient handling, which cancels
                // the load.
                super.onReceivedSslError(view, sslErrorHandler, error);
            }
        });
    }
}
