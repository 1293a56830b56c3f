/*
 * Reads the maps package's "config" JSON into feature flags, a logo zoom level and two text
 * colors, each with a default used when its key is absent. Every key is optional. An empty config
 * object gives navigation, favorites and logos off, booth info on, zoom level 10 and black text.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Color;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Configuration of Maps package.
 *
 */
public class MapsConfiguration extends EventConfiguration {
	
	// Configs
	private boolean navigationEnabled;
	private boolean favoritesEnabled;
	private boolean exhibitorInfoEnabled;
	/**
	 * Colors are stored as the packed ARGB ints that Color.parseColor returns.
	 */
	private int exhibitorInfoTitleColor;
	private int exhibitorInfoLocationColor;
	private int exhibitorLogoZoomLevel;
	private boolean exhibitorLogoEnabled;

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			// Each field is set to its default before the optional override, so a key missing from
			// this config cannot keep a value from an earlier parse.
			JSONObject configObject = configuration.getJSONObject("config");
			
			this.navigationEnabled = false;
			if (configObject.has("navigation_enabled")) this.navigationEnabled = configObject.getBoolean("navigation_enabled");
			this.favoritesEnabled = false;
			if (configObject.has("favorites_enabled")) this.favoritesEnabled = configObject.getBoolean("favorites_enabled");
			this.exhibitorLogoEnabled = false;
			if (configObject.has("exhibitor_logo_enabled")) this.exhibitorLogoEnabled = configObject.getBoolean("exhibitor_logo_enabled");
			this.exhibitorLogoZoomLevel = 10;
			if (configObject.has("exhibitor_logo_zoom_level")) this.exhibitorLogoZoomLevel = configObject.getInt("exhibitor_logo_zoom_level");
			
			this.exhibitorInfoEnabled = true;
			// The booth_info_* keys feed the exhibitorInfo* fields.
			if (configObject.has("booth_info_enabled")) {
				this.exhibitorInfoEnabled = configObject.getBoolean("booth_info_enabled");
			}
			
			this.exhibitorInfoTitleColor = Color.parseColor("#000000");
			if (configObject.has("booth_info_top_text_color")) {
				// Color.parseColor accepts forms such as "#RRGGBB". It throws
				// IllegalArgumentException on text it cannot parse, and that exception is
				// unchecked and is not a JSONException.
				this.exhibitorInfoTitleColor = Color.parseColor(configObject.getString("booth_info_top_text_color"));
			}
			
			this.exhibitorInfoLocationColor = Color.parseColor("#000000");
			if (configObject.has("booth_info_bottom_text_color")) {
				this.exhibitorInfoLocationColor = Color.parseColor(configObject.getString("booth_info_bottom_text_color"));
			}
		}
	}
	
	public MapsConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		this.packageName = "android_maps";
	}
	
	public boolean isNavigationEnabled() {
		return this.navigationEnabled;
	}
	
	public boolean isFavoritesNavigationEnabled() {
		return this.navigationEnabled;
	}
	
	public boolean isFavoritesEnabled() {
		return this.favoritesEnabled;
	}
	
	public boolean isExhibitorInfoEnabled() {
		return this.exhibitorInfoEnabled;
	}
	
	public int getExhibitorInfoTitleColor() {
		return this.exhibitorInfoTitleColor;
	}
	
	public int getExhibitorInfoLocationColor() {
		return this.exhibitorInfoLocationColor;
	}
	
	public int getExhibitorLogoZoomLevel() {
		return exhibitorLogoZoomLevel;
	}

	public boolean isExhibitorLogoEnabled() {
		return exhibitorLogoEnabled;
	}
}
