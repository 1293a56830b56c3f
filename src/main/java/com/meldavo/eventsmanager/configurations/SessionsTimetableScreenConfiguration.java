/*
 * Reads the timetable package's "config" JSON into a required enabled flag and a location axis
 * flag. The axis flag is taken from location_displayed_horizontally and defaults to true when that
 * key is absent.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of Sessions Timetable Screen package.
 *
 */
public class SessionsTimetableScreenConfiguration extends EventConfiguration {
	
	// Configs
	private boolean enabled;
	private boolean locationYAxisEnabled;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			JSONObject configObject = configuration.getJSONObject("config");
			// A missing "enabled" key makes getBoolean throw JSONException before the axis flag is
			// set.
			this.enabled = configObject.getBoolean("enabled");
			
			this.locationYAxisEnabled = true;
			if ( configObject.has("location_displayed_horizontally") ) {this.locationYAxisEnabled = configObject.getBoolean("location_displayed_horizontally");}
		}
	}
	
	public SessionsTimetableScreenConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_sessions_timetable_screen";
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isLocationYAxisEnabled() {
		return locationYAxisEnabled;
	}
}
