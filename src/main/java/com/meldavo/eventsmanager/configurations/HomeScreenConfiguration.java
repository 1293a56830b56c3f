/*
 * Configures an event's home screen from the "config" object under "android_home_screen":
 * background and shortcut colours, and the list of menu shortcuts parsed by MenuParser. The first
 * shortcut entry decides the menu version, and in version 2 that entry is dropped before parsing.
 * getShortcuts filters the parsed list through PermissionsManager for the current event whenever
 * that event has menu permissions. The logo image is read from "home_screen.png" in the package.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.menu.MenuParser;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.utils.Utils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenConfiguration extends EventConfiguration {

    private int backgroundColor;
    private String backgroundColorString;

    private int shortcutsBackgroundColor;
    private int shortcutsForegroundColor;
    private String shortcutsBackgroundColorString;
    private String shortcutsForegroundColorString;

    private ArrayList<MenuShortcutItem> shortcutsList = new ArrayList<MenuShortcutItem>();
    private int version;

    public HomeScreenConfiguration(String identifier) {
        super(identifier);
        this.packageName = "android_home_screen";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (configuration != null) {
            JSONObject config = configuration.getJSONObject("config");
            // "background_color", "shortcuts_background_color" and "shortcuts" are required here,
            // because getString and getJSONArray throw JSONException when a key is absent.
            backgroundColorString = config.getString("background_color");
            backgroundColor = Color.parseColor(backgroundColorString);

            shortcutsBackgroundColorString = config.getString("shortcuts_background_color");
            shortcutsBackgroundColor = Color.parseColor(config.getString("shortcuts_background_color"));
            // Only the string form is reset. When "shortcuts_foreground_color" is absent the int
            // keeps its earlier value, 0 on the first pass, so callers can check the string for
            // null to detect the missing key.
            shortcutsForegroundColorString = null;
            if (config.has("shortcuts_foreground_color")) {
                shortcutsForegroundColorString = config.getString("shortcuts_foreground_color");
                shortcutsForegroundColor = Color.parseColor(config.getString("shortcuts_foreground_color"));
            }
            JSONArray shortcutsConfig = config.getJSONArray("shortcuts");
            // The version must be set before parsing, because it decides whether the first element
            // is stripped. getJSONObject(0) throws if "shortcuts" is empty or its first element is
            // not an object.
            setVersion(shortcutsConfig);
            // version 2 menus carry the version entry as the first array element
            shortcutsList = MenuParser.parseShortcutItems(version == 2 ? getMenuItemsArrayWithoutVersion(shortcutsConfig) : shortcutsConfig);
        }
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public String getBackgroundColorString() {
        return backgroundColorString;
    }

    public int getShortcutsBackgroundColor() {
        return shortcutsBackgroundColor;
    }

    public int getShortcutsForegroundColor() {
        return shortcutsForegroundColor;
    }

    public String getShortcutsBackgroundColorString() {
        return shortcutsBackgroundColorString;
    }

    public String getShortcutsForegroundColorString() {
        return shortcutsForegroundColorString;
    }

    public Bitmap getEventLogoImage() {
        File eventImageFile = PackageManager.getInstance().getFile(eventIdentifier, packageName, "home_screen.png");
        if (eventImageFile == null) {
            return null;
        }
        return Utils.getDecodedBitmapFromFile(eventImageFile.getAbsolutePath());
    }

    /**
     * Copies every element after index 0, so [versionEntry, a, b] becomes [a, b]. The input array
     * is left unchanged.
     */
    private JSONArray getMenuItemsArrayWithoutVersion(JSONArray shortcutsConfig) throws JSONException {
        JSONArray splicedArray = new JSONArray();
        for (int i = 1; i < shortcutsConfig.length(); i++) {
            splicedArray.put(shortcutsConfig.get(i));
        }
        return splicedArray;
    }

    private void setVersion(JSONArray menuItems) throws JSONException {
        version = MenuParser.getMenuShortcutsVersion(menuItems.getJSONObject(0));
    }

    /**
     * Re-reads the current event and permissions on each call, so the result can change without a
     * new populate pass.
     */
    public ArrayList<MenuShortcutItem> getShortcuts() {
        ArrayList<MenuShortcutItem> allShortcutItems = shortcutsList;
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        PermissionsManager permissionsManager = PermissionsManager.getInstance(MultiEventsApplication.getAppContext());

        // Without a current event or without menu permissions for its UUID, the full parsed list
        // is returned unfiltered.
        if (currentEvent != null && permissionsManager.menuPermissionsExistForEvent(currentEvent.getUuid())) {
            ArrayList<MenuShortcutItem> allowedShortcutItems = permissionsManager.getAccessibleMenuItems(currentEvent, allShortcutItems);
            return allowedShortcutItems;
        }

        return allShortcutItems;
    }

    public int getVersion() {
        return version;
    }
}
