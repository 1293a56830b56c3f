/*
 * Holds the EULA screen settings for an event from the package "android_eula_screen": a required
 * "enabled" flag in "config", and the "eula.html" file resolved through PackageManager.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class EulaScreenConfiguration extends EventConfiguration {

    private boolean enabled;

    public EulaScreenConfiguration(String identifier) {
        super(identifier);
        this.packageName = "android_eula_screen";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (configuration != null) {
            JSONObject config = configuration.getJSONObject("config");
            // getBoolean throws JSONException if "enabled" is missing, so the EULA config must
            // always carry it.
            enabled = config.getBoolean("enabled");
        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Returns the resolved "eula.html" file, or null when PackageManager finds none.
     */
    public File getFile() {
        File eventMainCSSFile = PackageManager.getInstance().getFile((eventIdentifier), packageName, "eula.html");
        if (eventMainCSSFile == null) {
            return null;
        }
        return eventMainCSSFile;
    }

}
