/*
 * Shows one item holding a WebView that renders an HTML description taken from one column of the
 * first cursor row. On each bind it reconfigures the WebView and installs a client that routes
 * every link tap out of the WebView. It also sets up a dialog that lets the user choose how SSL
 * errors are handled. Before loading, the HTML is adjusted: the font size is replaced with a value
 * based on the app's font style, and the first two "*" characters become "body".
 */
package com.meldavo.detailview.sections;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.Utils;

import java.util.regex.Pattern;

/**
 * Displays data in the section, which is located in the WebView. 
 */
@SuppressLint("SetJavaScriptEnabled")
public class DescriptionInWebviewSectionAdapter extends MegCursorAdapter {

	Context context;
	/**
	 * Column whose HTML is loaded into the WebView.
	 */
	String databaseColumn;

	public DescriptionInWebviewSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String databaseColumn) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.databaseColumn = databaseColumn;
	}

	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		if (cursor != null && cursor.getCount() > 0) {
			return 1;
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder = null;

		if (convertView == null) { 
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = inflater.inflate(R.layout.detail_view_section_description_item, null);
			viewHolder = new ViewHolderItem();
			viewHolder.webView = (WebView) convertView.findViewById(R.id.webview);			
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// The settings and a new WebViewClient are applied on every bind, so recycled and newly
		// inflated views behave the same.
		viewHolder.webView.getSettings().setJavaScriptEnabled(true);
		viewHolder.webView.getSettings().setDefaultTextEncodingName("utf-8");
		viewHolder.webView.setVerticalScrollBarEnabled(false);
		viewHolder.webView.setHorizontalScrollBarEnabled(false);
		viewHolder.webView.setFocusable(false);//Prevent from scrolling to webview
		viewHolder.webView.setFocusableInTouchMode(false);//Prevent from scrolling to webview
		viewHolder.webView.setScrollContainer(false);//Prevent from scrolling to webview
		viewHolder.webView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {

				// Links containing "meglink" or starting with "meg-" go to FragmentLauncher. Mail
				// and phone links open through the system. All other links also go to
				// FragmentLauncher, so the WebView never navigates away from the description.
				if(url.contains("meglink") || url.startsWith("meg-")){
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", url, 0, null);
				}else if(url.startsWith("mailto:") || url.startsWith("tel:")){
					Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url)); 
					// If no installed app handles the mail or phone intent, the exception is
					// printed and the tap has no effect.
					try {
						context.startActivity(i);
					} catch (ActivityNotFoundException e) {
						e.printStackTrace();
					}
				} else{
					FragmentLauncher.handleMeglink((FragmentActivity) context, "", url, 0, null);
				}

				// Returning true tells the WebView the tap was handled, so the WebView itself does
				// not load the URL.
				return true;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, SslError error) {
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				final String sslErrorTitle = context.getResources().getString(R.string.ssl_error_title);
				final String sslErrorMessage = context.getResources().getString(R.string.ssl_error_message);
				String sslErrorContinue = LocalizationManager.getString("continue");
				String sslErrorCancel = LocalizationManager.getString("cancel");
				
				builder.setTitle(sslErrorTitle).setMessage(sslErrorMessage)
				.setPositiveButton(sslErrorContinue, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {      
						sslErrorHandler.proceed();
					}
				})
				.setNegativeButton(sslErrorCancel, new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						sslErrorHandler.cancel();
						webView.clearSslPreferences();
					}
				});
				builder.show();
			}
		});


		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && (cursor.getCount() > 0)) {
			if (cursor.moveToFirst()) {
				ContentValues cv = new ContentValues();
				DatabaseUtils.copyCursorToContentValues(cursor, cv);
				String descriptionHTML = cv.getAsString(databaseColumn);

				// An empty or null value loads nothing into the WebView.
				if( !TextUtils.isEmpty(descriptionHTML) ){
					final String html = getDescriptionToSupportedHtmlFormat(descriptionHTML);
					// The null base URL loads the HTML without any origin, so relative links in
					// the description have nothing to resolve against.
					viewHolder.webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
				}
			}
		}

		return convertView;
	}	

	private String getDescriptionToSupportedHtmlFormat(String textDescription){
		// The font style tag is appended to "xsmall" to name an integer resource; that resource's
		// value becomes the point size.
		String tag = ApplicationManager.getInstance(context).getFontStyle();
		int fontSize = context.getResources().getInteger(Utils.getResourcesInteger("xsmall".concat(tag)));
		
		System.out.println("Description text font size:" + fontSize);

		// Only the first exact occurrence of "font-size: 11pt;" is replaced; with a resolved size
		// of 14 it becomes "font-size: 14pt;". Descriptions without that exact text keep their own
		// sizes.
		String textDescriptionWithInsertedFontSize = textDescription.replaceFirst(Pattern.quote("font-size: 11pt;"), "font-size: " + fontSize + "pt;");
		// Pattern.quote is needed because "*" is a regex metacharacter. The two calls turn the
		// first two asterisks into "body", so "* {...} * {...}" becomes "body {...} body {...}";
		// later asterisks stay unchanged.
		String fontAndBackgroundColorInserted =  textDescriptionWithInsertedFontSize
				.replaceFirst(Pattern.quote("*"), "body")
				.replaceFirst(Pattern.quote("*"), "body");

		return fontAndBackgroundColorInserted;
	}


	private static class ViewHolderItem {
		WebView webView;
	}
}
