/*
 * Shows one entry of a more tab in a WebView, either by loading a link or by rendering stored
 * HTML. setValues takes the title plus type, description and value from a ContentValues row;
 * onCreateView then loads value for the "link" type, or writes description to a cache file and
 * loads that file for the "detail" type. The WebViewClient set in showWebView sends mailto and tel
 * links to other apps, routes PDFs through an online viewer, hands meglink and meg- URLs to
 * FragmentLauncher and loads other links in place while toggling the progress bar. The back key
 * steps through the web history before the host handles it.
 */
package com.meldavo.fragments;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class MoreTabFragment extends BaseFragment {

    /**
     * Type values are compared case-insensitively in onCreateView, where only TYPE_LINK and
     * TYPE_DETAIL lead to a page load.
     */
    public static final String TYPE_MARKET = "market";
    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_LINK = "link";
    public static final String TYPE_DETAIL = "detail";
    public static final String TYPE_PHONE = "phone";
    
    private String title;
    private String description;
    private String type;
    /**
     * For the link type this is the URL to load; it is saved under the key "link".
     */
    private String value;
    ContentValues moreTabValues;
    /**
     * Must be set through setUseWideViewPort before the view is created; it picks both the
     * viewport mode and the default zoom in showWebView.
     */
    boolean useWideViewPort = false;
    
    WebView webView;

    @Override
    public void setValues(String titleArg, ContentValues values) {
        this.moreTabValues = values;
        // type must be set here or by restoreInstanceState before onCreateView, which calls
        // equalsIgnoreCase on it directly.
        this.type = values.getAsString(EntityColumns.MORE_TAB.TYPE);
        this.description = values.getAsString(EntityColumns.MORE_TAB.DESCRIPTION);
        this.title = titleArg;
        this.value = values.getAsString(EntityColumns.MORE_TAB.VALUE);
    }
    
    
    public void setUseWideViewPort(boolean useWideViewPort){
        this.useWideViewPort = useWideViewPort;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    /**
     * Inflates the layout and loads the link or the description into the web view
     */    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.more_tab_item, container, false);
        
        ProgressBar progressBar = (ProgressBar) root.findViewById(R.id.progressBar);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
        webView = (WebView) root.findViewById(R.id.more_tab_webview);
        webView.setInitialScale(0);
        // Any other type loads nothing and leaves the progress bar visible.
        if (type.equalsIgnoreCase(TYPE_LINK)) {
            showWebView(progressBar, value);
        } else if (type.equalsIgnoreCase(TYPE_DETAIL)){
            if (description != null) {
                showWebView(progressBar, getDescriptionUrl(getActivity(), description));
            }
            else if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
            }
        }
        
        return root;
    }

    private void showWebView(final ProgressBar progressBar, String link) {

        
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(useWideViewPort);
        webView.setFocusableInTouchMode(true);
        // Wide viewport pages start zoomed out with FAR; otherwise MEDIUM is used.
        if( useWideViewPort) {
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.FAR);
        }else{
            webView.getSettings().setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        }
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setDefaultTextEncodingName("utf-8");
        webView.loadUrl(link);
        webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Because the method always returns true, every navigation is decided here: mailto
                // and tel links go to an external app, and if none exists the web view stays on
                // its current page.
                if (url.startsWith("mailto:") || url.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    try {
                        startActivity(intent);
                    } catch (ActivityNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                else if (url.endsWith("pdf") || url.endsWith("PDF")) {
                    // PDFs are shown through the Google Docs viewer
                    if (!(url.startsWith("http://docs.google") || url.startsWith("https://docs.google"))) {
                        url = "http://docs.google.com/gview?embedded=true&url=" + url;
                        webView.loadUrl(url);
                    }
                    else {
                        webView.loadUrl(url);
                    }

                }
                else if (url.startsWith("meglink") || url.startsWith("meg-")){
                    // In-app links are passed with an empty title and leave the web view on its
                    // current page.
                    FragmentLauncher.handleMeglink(getActivity(), "", url, 0, null);
                }
                else {
                    // All other URLs load into the same view, so they stay inside the fragment and
                    // join the back history that onKey walks.
                    webView.loadUrl(url);
                }
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                super.onPageStarted(view, url, favicon);
                // progressBar is the one captured from onCreateView; it is shown here and hidden
                // in onPageFinished for every page load.
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onReceivedSslError(WebView view, final SslErrorHandler sslErrorHandler, SslError error) {

                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getActivity().getResources().getString(R.string.ssl_error_title))
                        .setMessage(getActivity().getResources().getString(R.string.ssl_error_message))
                        .setPositiveButton(LocalizationManager.getString("continue"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sslErrorHandler.proceed();
                            }
                        }).setNegativeButton(LocalizationManager.getString("cancel"), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                sslErrorHandler.cancel();
                                view.clearSslPreferences();
                            }
                        });
                builder.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    public void saveInstanceState(Bundle toSave) {
        // Only these four strings are saved, so restoreInstanceState repopulates title,
        // description, type and value but neither moreTabValues nor useWideViewPort.
        super.saveInstanceState(toSave);
        toSave.putString(EntityColumns.MORE_TAB.TITLE, this.title);
        toSave.putString("description", this.description);
        toSave.putString("type", this.type);
        toSave.putString("link", this.value);
        
        
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            this.title = savedInstanceState.getString(EntityColumns.MORE_TAB.TITLE);
            this.description = savedInstanceState.getString("description");
            this.type = savedInstanceState.getString("type");
            this.value = savedInstanceState.getString("link");
        }
    }
    

    private String getDescriptionUrl(Context context, String description) {
        // The fixed name in the cache directory is reused, so each call overwrites the previous
        // description. If writing fails, the file URL is still returned and points at whatever
        // that file held before, or at no file.
        File file = new File(context.getCacheDir(), "description.html");
        FileWriter writer;
        try {
            writer = new FileWriter(file);
            writer.write(description);
            writer.flush();
            writer.close();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        return "file://" + file.getAbsolutePath();
    }
    
    @Override
    public void onResume() {
        
        if (isTitleUpdateAllowed()) {
            // Shows the title from setValues or the restored state, only when the base class
            // allows title updates.
            getActivity().setTitle(this.title);
        }
        
        super.onResume();
    }
    
    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        
        super.onCreateOptionsMenu(menu, inflater);
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }
    
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key release is handled, so one press steps back one page; the press is consumed
        // only when the web view had a page to go back to, otherwise false lets the host handle
        // back.
        if(keyCode==KeyEvent.KEYCODE_BACK && event.getAction()==KeyEvent.ACTION_UP) {
            if(this.getView() != null){
                WebView wv = (WebView) this.getView().findViewById(R.id.more_tab_webview);
                if(wv != null && wv.canGoBack()){
                    wv.goBack();
                    return true;
                }
            }
        }
        return false;
    }
    
}
