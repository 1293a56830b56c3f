/*
 * Shows a web page inside a WebView and keeps all link handling inside the fragment. newInstance
 * resolves the starting URL and remembers its host. onCreateView configures the WebView and its
 * client, and onActivityCreated builds the two device headers and makes the first load. Every
 * later link passes through shouldOverrideUrlLoading: app deep links, tel: and mailto: become app
 * actions, and everything else goes to loadPage, which picks the cache mode, saves the last
 * visited URL and decides whether to send headers. The options menu shows back and forward only
 * while the WebView history allows them, and is rebuilt after each page.
 */
package com.meldavo.fragments;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.DeviceUuidFactory;
import com.meldavo.utils.Utils;

import java.net.URLDecoder;
import java.util.HashMap;

@SuppressLint("SetJavaScriptEnabled")
public class SerokiFragment extends BaseFragment {

	
	/**
	 * Created in onCreateView; isConnected fetches it again if it is still null.
	 */
	private ConnectivityManager cm = null;
	String urlToLoad;
	String deviceToken;
	String deviceApid; 
	static final String LAST_VISITED_SEROKI_URL = "LAST_VISITED_SEROKI_URL";
	/**
	 * Device headers. They are sent only to extraHeadersHost, the host of the URL given to
	 * newInstance, so other sites never receive them.
	 */
	private HashMap<String, String> extraHeaders;
	private String extraHeadersHost;
	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// This runs after onCreateView, so getView() already holds the WebView configured there.
		deviceToken = DeviceUuidFactory.getDeviceUuid(getActivity());
		// Falls back to the device UUID when no push id has been stored, so both headers then
		// carry the same value.
		deviceApid = EventsManager.getEventSharedPreferences(getActivity()).getString("deviceApid", DeviceUuidFactory.getDeviceUuid(getActivity()));
	
		extraHeaders = new HashMap<String, String>();
		extraHeaders.put("X-MEG-Device-Token", deviceToken);
		extraHeaders.put("X-MEG-Push-Token", deviceApid);

		WebView webView = (WebView) getView().findViewById(R.id.webView);
		String host = hostOf(urlToLoad);
		// The host compare ignores case. A URL with no host, or a null URL, gets no headers.
		if (host != null && host.equalsIgnoreCase(extraHeadersHost)) {
			webView.loadUrl(urlToLoad, extraHeaders);
		} else {
			webView.loadUrl(urlToLoad);
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = View.inflate(getActivity(), R.layout.seroki_fragment, null);

		final WebView webView = (WebView) view.findViewById(R.id.webView);

		cm = (ConnectivityManager) getActivity().getSystemService(
				Context.CONNECTIVITY_SERVICE);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setUseWideViewPort(true);

		webView.requestFocus(View.FOCUS_DOWN);
		webView.getSettings().setDomStorageEnabled(true);
		webView.getSettings().setAppCacheMaxSize(8 * 1024 * 1024);
		webView.getSettings().setAppCachePath(
				getActivity().getCacheDir().getAbsolutePath());
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setAppCacheEnabled(true);

		// The client methods touch getActivity() and getView(), which are null once the fragment
		// is detached. That is why most of them are wrapped in try/catch.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				try {
					// Rebuilds the menu so the back and forward items match the new history. The
					// WebView and its overlays appear only after the first page finishes.
					getActivity().supportInvalidateOptionsMenu();
					webView.setVisibility(View.VISIBLE);
					getView().findViewById(R.id.progressBar).setVisibility(
							View.GONE);
					getView().findViewById(R.id.feathresImage).setVisibility(
							View.GONE);
					view.requestFocus();

				} catch (Exception e) {}
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try {
					
					if (url.startsWith("meglink://") || url.startsWith("meg-")) {
						String deeplinkUrl = url.replace("meglink://", "");
						Intent intent = new Intent("changeCurrentTab");
						intent.putExtra(
								"targetList",
								deeplinkUrl.substring(0, deeplinkUrl.indexOf("/")));
						intent.putExtra(EntityColumns.UUID,
								deeplinkUrl.substring(deeplinkUrl.indexOf("/") + 1));
						getActivity().sendBroadcast(intent);
					} else if (url.startsWith("tel:")) {
						Utils.callNumber(getActivity(), url.replace("tel:", ""));
					} else if (url.startsWith("mailto:")) {
						String recipient = null;
						String subject = null;
						
						String baseURL = url.replace("mailto:", "");
						int indexOfQuestionMark = baseURL.indexOf('?');
						
						recipient = indexOfQuestionMark < 0 ? baseURL : baseURL.substring(0, indexOfQuestionMark);
						subject = indexOfQuestionMark < 0 ? "" : baseURL.substring(indexOfQuestionMark + 1).replace("subject=", "");
		
						
						subject = URLDecoder.decode(subject, "UTF-8");
						
						
						Utils.sendEmail(getActivity(), recipient, subject, null);

					} else {
						loadPage(url);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}

				return true;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				try {
					getView().findViewById(R.id.progressBar).setVisibility(
							View.VISIBLE);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void onReceivedSslError(final WebView view,
					final SslErrorHandler sslErrorHandler, SslError error) {

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(getActivity().getResources().getString(R.string.ssl_error_title))
						.setMessage(getActivity().getResources().getString(R.string.ssl_error_message))
						.setPositiveButton(LocalizationManager.getString("continue"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										sslErrorHandler.proceed();
									}
								})
						.setNegativeButton(LocalizationManager.getString("cancel"),
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										sslErrorHandler.cancel();
										view.clearSslPreferences();
									}
								});
				builder.show();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {

				// While online, a failed page is replaced by the last URL saved in loadPage. If
				// that URL is the failing one, or none was saved (the default is failingUrl),
				// nothing is reloaded, which avoids a reload loop.
				if (isConnected()) {

					view.stopLoading();

					String lastVisitedSerokiUrl = EventsManager
							.getEventSharedPreferences(getActivity()).getString(
									LAST_VISITED_SEROKI_URL, failingUrl);

					if (!TextUtils.equals(lastVisitedSerokiUrl, failingUrl)) {
						loadPage(lastVisitedSerokiUrl);
					}

				} else {
					Toast.makeText(getActivity(),
							"No Internet Connection or " + description,
							Toast.LENGTH_SHORT).show();
				}
			}

		});
		return view;
	}
	
	@Override
	public void onResume() {
		// Set before super.onResume().
		getActivity().setTitle(LocalizationManager.getString("menu_section_your_event_matchmaking"));
		super.onResume();
	}
	

	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		WebView webview = (WebView) getView().findViewById(R.id.webView);
		// Both items use group 1 and order Menu.FIRST. Each is added only while the WebView
		// history allows that direction, and loadPage and onPageFinished rebuild the menu to keep
		// this in step.
		if (webview.canGoBack()) {
			menu.add(
					1,
					R.id.left,
					Menu.FIRST,
					LocalizationManager.getString("back"))
					.setIcon(R.drawable.action_back)
					.setTitle(LocalizationManager.getString("back"))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
		if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
			addHomeMenuItem(menu);
		}
		
		if (webview.canGoForward()) {
			menu.add(
					1,
					R.id.right,
					Menu.FIRST,
					LocalizationManager.getString("next"))
					.setIcon(R.drawable.action_forward)
					.setTitle(LocalizationManager.getString("next"))
					.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Back and forward are always reported as handled, even when the history has nothing left
		// in that direction.
		boolean result = true;
		if (item.getItemId() == R.id.left) {
			WebView webview = (WebView) getView().findViewById(R.id.webView);
			if (webview.canGoBack()) {
				((WebView) getView().findViewById(R.id.webView)).goBack();
			}
		} else if (item.getItemId() == R.id.right) {
			WebView webview = (WebView) getView().findViewById(R.id.webView);
			if (webview.canGoForward()) {
				((WebView) getView().findViewById(R.id.webView)).goForward();
			}
		} else {
			result = super.onOptionsItemSelected(item);
		}
		return result;
	}

	@Override
	public void onDestroy() {		
		super.onDestroy();
	}

	public static SerokiFragment newInstance(String urlToLoad) {
		SerokiFragment serokiFragment = new SerokiFragment();

		// An empty URL, or one that points at the general seroki section, is replaced by the
		// event's configured link. The host of the final URL becomes the only host that gets the
		// device headers.
		if (TextUtils.isEmpty(urlToLoad)
				|| urlToLoad.contains("general/seroki")) {
			urlToLoad = CurrentEventConfigurationProvider.getSerokiLink();
		}
		serokiFragment.urlToLoad = urlToLoad;
		serokiFragment.extraHeadersHost = hostOf(urlToLoad);

		return serokiFragment;
	}

	/**
	 * Must be called while the view exists, because it reads the WebView through getView().
	 */
	public void loadPage(String urlToLoad) {
		this.urlToLoad = urlToLoad;
		// Online pages load normally and become the fallback that onReceivedError uses. Offline
		// pages load only from the cache, and the saved URL is left unchanged.
		if (isConnected()) {
			((WebView) getView().findViewById(R.id.webView)).getSettings()
					.setCacheMode(WebSettings.LOAD_DEFAULT);
			EventsManager
					.getEventSharedPreferences(getActivity())
					.edit()
					.putString(LAST_VISITED_SEROKI_URL, this.urlToLoad).apply();
		} else {
			((WebView) getView().findViewById(R.id.webView)).getSettings()
					.setCacheMode(WebSettings.LOAD_CACHE_ONLY);
		}
		String host = hostOf(this.urlToLoad);
		if (host != null && host.equalsIgnoreCase(extraHeadersHost)) {
			((WebView) getView().findViewById(R.id.webView)).loadUrl(this.urlToLoad, extraHeaders);
		} else {
			((WebView) getView().findViewById(R.id.webView)).loadUrl(this.urlToLoad);
		}
		getActivity().supportInvalidateOptionsMenu();
	}

	private static String hostOf(String url) {
		return url == null ? null : Uri.parse(url).getHost();
	}

	private boolean isConnected() {

		if (cm == null) {
			cm = (ConnectivityManager) getActivity().getSystemService(
					Context.CONNECTIVITY_SERVICE);
		}
		// Counts as connected only when an active network exists and reports itself connected.
		if (cm.getActiveNetworkInfo() != null
				&& cm.getActiveNetworkInfo().isConnected()) {
			return true;
		}
		return false;
	}
}
