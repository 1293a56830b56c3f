/*
 * Reads the loading screen package's "config" JSON into an enabled flag and a duration, and loads
 * the package's loading_screen.png as a bitmap when asked. The constructor sets the package name
 * that getImage uses to find the image file.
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
 * Configuration of Loading Screen package.
 *
 */
public class LoadingScreenConfiguration extends EventConfiguration {
	
	// Configs
	private boolean enabled;
	private int duration;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			JSONObject configObject = configuration.getJSONObject("config");
			// "enabled" is required: a missing key makes getBoolean throw JSONException, while a
			// missing "duration" falls back to 0.
			this.enabled = configObject.getBoolean("enabled");
			this.duration = 0;
			if (configObject.has("duration")) {this.duration = configObject.getInt("duration");}
		}
	}
	
	public LoadingScreenConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_loading_screen";
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public int getDuration() {
		return this.duration;
	}
	
	public Bitmap getImage() {
		String imageFileName = "loading_screen.png";
		File image = PackageManager.getInstance().getFile(eventIdentifier, this.packageName, imageFileName);
		// If the package has no image file, the result is null instead of an exception, and no
		// decoding is attempted.
		if (image == null) {return null;}
		Bitmap bitmap = Utils.getDecodedBitmapFromFile(image.getAbsolutePath());
		return bitmap;
	}
}
