/*
 * Loads the localisation tables of an event from the package "android_i18n". Each name listed in
 * "files" is read from disk, parsed as one JSON object and stored under the name with ".json"
 * removed. The map is rebuilt on each populate pass, and a file that cannot be read or parsed is
 * stored as null under its language.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.packagemanager.PackageManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class I18nConfiguration extends EventConfiguration {

    private HashMap<String, JSONObject> localizations;

    public I18nConfiguration(String identifier) {
        super(identifier);
        this.packageName = "android_i18n";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (configuration != null) {
            JSONArray languages = configuration.getJSONArray("files");
            // A new map per pass, so languages dropped from "files" do not survive a reload. Until
            // the first pass with a configuration, getLocalizations returns null.
            localizations = new HashMap<String, JSONObject>();
            for (int i = 0; i < languages.length(); i++) {
                String languagesFile = languages.getString(i);
                // replace drops every ".json" occurrence, so "en.json" gives the key "en".
                String language = languagesFile.replace(".json", "");
                JSONObject languageMap = getLocalizationsFromFile(PackageManager.getInstance().getFile(eventIdentifier, packageName, languagesFile));
                localizations.put(language, languageMap);
            }
        }
    }

    /**
     * Reads the file line by line and rejoins it with "\n" before parsing. Any exception,
     * including a null file from PackageManager, is logged and turned into a null result.
     */
    private JSONObject getLocalizationsFromFile(File file) {
        try {
            FileInputStream fis = new FileInputStream(file.getPath());
            BufferedReader br = new BufferedReader(new InputStreamReader(fis));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = br.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            br.close();
            fis.close();
            return new JSONObject(sb.toString());
        } catch (Exception e) {
            LoggingUtils.logMessage("Get localizations from file error.", e);
            return null;
        }
    }

    public HashMap<String, JSONObject> getLocalizations() {
        return localizations;
    }

}
