/*
 * Reads the welcome video package's required "enabled" flag and finds the path of
 * welcome_video.mp4 inside that package.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of Welcome Video package.
 *
 */
public class WelcomeVideoConfiguration extends EventConfiguration {
	
	// Configs
	private boolean enabled;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			JSONObject configObject = configuration.getJSONObject("config");
			// A missing "enabled" key makes getBoolean throw JSONException.
			this.enabled = configObject.getBoolean("enabled");
		}
	}
	
	public WelcomeVideoConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_welcome_video";
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public String getFilePath() {
		String videoFileName = "welcome_video.mp4";
		File video = PackageManager.getInstance().getFile(eventIdentifier, this.packageName, videoFileName);
		// Returns null when the package has no such file. Otherwise it returns the path as the
		// File holds it, through getPath rather than getAbsolutePath.
		if (video == null) {return null;}
		return video.getPath();
	}
}
