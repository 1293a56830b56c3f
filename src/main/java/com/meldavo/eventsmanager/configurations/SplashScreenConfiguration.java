/*
 * Reads the splash screen package's "config" JSON into a required enabled flag, an optional link
 * and an optional duration, and loads splash_screen.png from the package when asked.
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
 * Configuration of Splash Screen package.
 *
 */
public class SplashScreenConfiguration extends EventConfiguration {
	
	// Configs
	private boolean enabled;
	private String link;
	private int duration;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			JSONObject configObject = configuration.getJSONObject("config");
			// A missing "enabled" key throws JSONException, while missing "link" and "duration"
			// keys fall back to an empty string and 0.
			this.enabled = configObject.getBoolean("enabled");
			this.link = "";
			if ( configObject.has("link") ) {this.link = configObject.getString("link");}
			this.duration = 0;
			if ( configObject.has("duration") ) {this.duration = configObject.getInt("duration");}
		}
	}
	
	public SplashScreenConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_splash_screen";
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public String getLink() {
		return this.link;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public Bitmap getImage() {
		String imageFileName = "splash_screen.png";
		// PackageManager finds the file by event identifier, package name and file name; if the
		// file is missing, getImage returns null.
		File image = PackageManager.getInstance().getFile(eventIdentifier, this.packageName, imageFileName);
		if (image == null) {return null;}
		// The bitmap is decoded again on each call, and nothing is cached.
		Bitmap bitmap = Utils.getDecodedBitmapFromFile(image.getAbsolutePath());
		return bitmap;
	}
}
