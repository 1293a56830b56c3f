/*
 * Chooses which SQLite database file an event uses, from the "files" list and the "config" object
 * of the package named "android_data". populateConfigurationValues fills the list of available
 * database files and the language defaults. getDatabaseName then picks a file name, and getFile
 * and its wrappers resolve that name through PackageManager. The choice depends on the device
 * language at call time, so the same object can return different files.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DataConfiguration extends EventConfiguration {

    /**
     * Filled from "files" on each pass and emptied again when the config has no
     * "available_languages", so a non-empty list means multi-language databases are in use.
     */
    ArrayList<String> availableDatabases = new ArrayList<String>();
    String defaultLanguage;
    //When available languages are undefined in appConfig, database is expected to be named "database.sqlite".
    String defaultDatabaseName;

    public DataConfiguration(String identifier) {
        super(identifier);
        this.packageName = "android_data";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (configuration != null) {
            JSONArray files = configuration.getJSONArray("files");
            // Cleared first so that repeated passes do not add duplicate entries.
            availableDatabases.clear();
            for (int i = 0; i < files.length(); i++) {
                availableDatabases.add((String) files.get(i));
            }
            JSONObject config = configuration.getJSONObject("config");
            defaultLanguage = "";
            defaultDatabaseName = "database.sqlite";
            // With languages, both "default_language" and an entry for that language inside
            // "available_languages" are required, and getString throws JSONException if either is
            // missing.
            if (config.has("available_languages")) {
                JSONObject languages = config.getJSONObject("available_languages");
                defaultLanguage = config.getString("default_language");
                //Will look through available languages when multiple languages exist
                defaultDatabaseName = languages.getString(defaultLanguage);
            } else {
                //If languages are missing, assume no multiple language support from backend
                availableDatabases.clear();
            }
        }
    }

    public boolean databaseExist() {
        File databaseFile = getFile();
        return databaseFile != null && databaseFile.exists();
    }

    public String getDefaultLanguage() {
        return defaultLanguage;
    }

    public ArrayList<String> getAvailableDatabases() {
        return availableDatabases;
    }

    public String getDefaultDatabaseName() {
        return defaultDatabaseName;
    }

    public String getDatabasePath() {
        return getFile().getPath();
    }

    public File getDatabaseFile() {
        return getFile();
    }

    /**
     * Builds language-specific names from the template "database.sqlite", for example device
     * language "en" gives "database_en.sqlite". If "files" lists that name it is returned.
     * Otherwise the backend default, for example "de", gives "database_de.sqlite", without
     * checking that this name is in the list. An empty list returns "database.sqlite".
     */
    public String getDatabaseName() {
        if (getAvailableDatabases().size() > 0) {
            String deviceLanguageDatabase = "database.sqlite".replace("database", "database_" + Utils.getDeviceDefaultLanguage());
            String defaultDatabase = "database.sqlite".replace("database", "database_" + defaultLanguage);

            if (getAvailableDatabases().contains(deviceLanguageDatabase)) {
                return deviceLanguageDatabase;
            }

            // Attempt to use backend defined default DB as fallback when device language DB isn't available.
            return defaultDatabase;
        }
        return "database.sqlite";
    }

    /**
     * Returns whatever PackageManager resolves for the current getDatabaseName(), or null, so
     * databaseExist, getDatabasePath and getDatabaseFile all follow the same language choice.
     */
    public File getFile() {
        File eventMainCSSFile = PackageManager.getInstance().getFile((eventIdentifier), packageName, getDatabaseName());
        if (eventMainCSSFile == null) {
            return null;
        }
        return eventMainCSSFile;
    }
}
