package com.meldavo.eventsmanager;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;

import org.json.JSONException;
import org.json.JSONObject;

public class EventConfiguration {
    protected String eventIdentifier;
    protected int version;
    protected String packageName;
    protected JSONObject configuration;
    protected boolean resetVersion;
    
    public EventConfiguration(String eventIdentifier) {
        this.eventIdentifier = eventIdentifier;
        this.packageName = null;
        this.configuration = null;
        this.resetVersion = false;
    }
    
    public void update() {
        loadConfigurationFile();
        setConfigurationVersion();
        try {
            populateConfigurationValues();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /** 
     * Loads the configuration file for the current package and event
     */
    private void loadConfigurationFile() {
        configuration = PackageManager.getInstance().getSubpackageConfiguration(eventIdentifier, packageName);
    }
    
    /**
     * Sets the configuration file version for the current package and event.
     * If reset_version flag is set the version is not set, and a default value of 0 is set.
     */
    private void setConfigurationVersion() {
        // fall back to a default version (being 0)
        if (configuration != null) {
            if (resetVersion == false) {
                version = getVersionFromConfiguration(configuration);
            }
            else {
                version = 0;
                resetVersion = false;
            }
        }
        else {
            version = 0;
        }
    }
    
    /**
     * Method to retrieve the version from a given configuration.
     * 
     * @param jsonObject
     *        the @JSONObject representing the event configuration.
     * @return
     *        the version.
     */
    private int getVersionFromConfiguration(JSONObject jsonObject) {
        int version = 0;
        try {
            version = jsonObject.getInt("version");            
        } catch (JSONException e) {
            LoggingUtils.logMessage("Error Get Event Configuration Version", e);
        }
        
        return version;
    }
    
    /**
     * Makes the version of this configuration be set to 0 on the next update.
     */
    public void resetVersion() {
        resetVersion = true;
    }
    
    /**
     * Called after the loadConfigurationFile() and setConfigurationVersion() methods in order to properly populate
     * the fields of each configuration. Subclasses override it to read their own values.
     * @throws JSONException 
     */
    protected void populateConfigurationValues() throws JSONException {
        
    }    
}
