/*
 * Reads session list settings from the sessions package's "config" JSON: a reminder flag and
 * interval, title ordering, and several display toggles. Every key is optional. Reminders, title
 * ordering and subsessions-in-locations default to off, while the star, date selector and speaker
 * toggles default to on.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of Sessions package.
 *
 */
public class SessionsScreenConfiguration extends EventConfiguration {
	
	// Configs
	private boolean reminderEnabled;
	/**
	 * Filled from the reminders_interval key, and stays 0 when that key is absent.
	 */
	private int reminderDuration;
	private boolean orderByTitleEnabled;
	private boolean showSubsessionsInLocation;
	private boolean showStarInList;
	private boolean showDateSelector;
	private boolean showSpeakersInList;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			JSONObject configObject = configuration.getJSONObject("config");
			
			// Each field is set to its default first, so a key absent in this config cannot leave
			// a value from an earlier parse.
			this.reminderEnabled = false;
			if (configObject.has("reminders_enabled")) {this.reminderEnabled = configObject.getBoolean("reminders_enabled");}
			
			this.reminderDuration = 0;
			// The interval is read as a string and converted with Integer.parseInt, so "15" gives
			// 15. Non-numeric text throws NumberFormatException, which is unchecked and separate
			// from the declared JSONException.
			if (configObject.has("reminders_interval")) {this.reminderDuration = Integer.parseInt(configObject.getString("reminders_interval"));}
			
			this.orderByTitleEnabled = false;
			if (configObject.has("sessions_ordered_by_title")) {this.orderByTitleEnabled = configObject.getBoolean("sessions_ordered_by_title");}
			
			this.showSubsessionsInLocation = false;
			if ( configObject.has("show_subsessions_in_locations") ) {this.showSubsessionsInLocation = configObject.getBoolean("show_subsessions_in_locations");}
			
			this.showStarInList = true;
			if ( configObject.has("show_star_in_list") ) {this.showStarInList = configObject.getBoolean("show_star_in_list");}
			
			this.showDateSelector = true;
			if ( configObject.has("show_date_selector") ) {this.showDateSelector = configObject.getBoolean("show_date_selector");}
			
			this.showSpeakersInList = true;
			if ( configObject.has("show_speakers_in_list") ) {this.showSpeakersInList = configObject.getBoolean("show_speakers_in_list");}
		}
	}
	
	public SessionsScreenConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_sessions_screen";
	}
	
	public boolean isReminderEnabled() {
		return reminderEnabled;
	}
	
	/**
	 * Returns the interval as parsed, with no unit conversion here.
	 */
	public int getReminderDuration() {
		return reminderDuration;
	}
	
	public boolean isOrderByTitleEnabled() {
		return orderByTitleEnabled;
	}

	/**
	 * Whether subsessions are shown in their locations.
	 */
	public boolean isShowSubsessionsInLocationEnabled() {
		return showSubsessionsInLocation;
	}
	
	/**
	 * Whether a star is shown for sessions in the list.
	 */
	public boolean isShowStarInListEnabled() {
		return showStarInList;
	}

	public boolean isShowSpeakersInListEnabled() {
		return showSpeakersInList;
	}
	
	/**
	 * Whether the date selector is shown.
	 */
	public boolean isShowDateSelectorEnabled() {
		return showDateSelector;
	}
}
