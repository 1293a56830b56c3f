/*
 * Reads the Google Analytics key for one event from the "config" object of the JSON held in the
 * inherited configuration, under the package name "android_analytics". populateConfigurationValues
 * fills the key and getGoogleAnalyticsKey returns it, so the getter returns null until a pass has
 * run with a non-null configuration.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsConfiguration extends EventConfiguration {

    private String googleAnalyticsKey;

    public AnalyticsConfiguration(String identifier) {
        super(identifier);
        this.packageName = "android_analytics";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (configuration != null) {
            JSONObject config = configuration.getJSONObject("config");
            // Reset on each pass, so a JSON without "google_analytics_key" yields "" rather than a
            // key left over from an earlier pass.
            googleAnalyticsKey = "";

            if (config.has("google_analytics_key")) {
                System.out.println("config.getString(EventsManagerConstants.ANALYTICS_GOOGLE_ANALYTICS_CONFIG_KEY):" + config.getString("google_analytics_key"));
                googleAnalyticsKey = config.getString("google_analytics_key");
            }
        }
    }

    public String getGoogleAnalyticsKey() {
        return googleAnalyticsKey;
    }
}
