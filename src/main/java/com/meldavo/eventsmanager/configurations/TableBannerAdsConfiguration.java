/*
 * Reads the table banner ad package's "config" JSON into a required enabled flag and an optional
 * link, and loads table_banner_ad.png from the package as a bitmap when asked.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of Table Banner Ads package.
 *
 */
public class TableBannerAdsConfiguration extends EventConfiguration {
	
	// Configs
	private boolean enabled;
	private String link;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			JSONObject configObject = configuration.getJSONObject("config");
			this.enabled = configObject.getBoolean("enabled");
			// An absent "link" leaves the empty string, so getLink does not return null once a
			// configuration has been parsed.
			this.link = "";
			if ( configObject.has("link") ) {this.link = configObject.getString("link");}
		}
	}
	
	public TableBannerAdsConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_table_banner_ads";
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public String getLink() {
		return this.link;
	}
	
	public Bitmap getImage() {
		String imageFileName = "table_banner_ad.png";
		File image = PackageManager.getInstance().getFile(eventIdentifier, this.packageName, imageFileName);
		// Returns null when the package holds no such file, before any decoding is attempted.
		if (image == null) {return null;}
		Bitmap bitmap = Utils.getDecodedBitmapFromFile(image.getAbsolutePath());
		return bitmap;
	}
}
