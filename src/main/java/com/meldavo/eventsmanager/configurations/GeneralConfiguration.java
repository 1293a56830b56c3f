/*
 * Holds the event-wide settings from the "config" object under "android_general": display name,
 * feature flags, the favorites tab order and the theme colours. The event icon and main menu logo
 * images are loaded from the package's files on each call. Every flag, string and colour is first
 * set to its default and then overridden only when its key is present. The favorites tab order is
 * the exception: it keeps its last value, and its getter normalises entries in place.
 */
package com.meldavo.eventsmanager.configurations;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.utils.Utils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralConfiguration extends EventConfiguration {

    // default display name is empty String, if not present in appConfig
    private String displayName;
    /**
     * Each boolean below mirrors one JSON key whose name differs from the field, for example this
     * one comes from "favorites_notes_deletion_enabled".
     */
    private boolean deleteMyFavoritesEnabled;
    private boolean actionBarIconEnabled;
    private boolean favoritesFilterEnabled;
    private boolean documentsListIconsEnabled;
    private boolean searchInDescriptionsEnabled;
    private boolean rssImagesEnabled;
    private boolean ngnMyplanSyncEnabled;
    private boolean exhibitorsLocationFilterEnabled;
    /**
     * The default favorites tab order, upper-case so that it matches what toSegmentsArray produces
     * from the config.
     */
    private String[] favoritesListTabsOrderArray = new String[] {"BOOTH", "SESSION", "DOCUMENT", "PRODUCT",
            "PERSON", "BRAND", "ATTENDEES"};
    private boolean isNetworkingMeetingsEnabled;
    private boolean isNetworkingMessagesEnabled;
    /**
     * Read from "seroki_link", and "" when absent.
     */
    private String serokiUrl;

    /**
     * Colours are stored as parsed Android colour ints. The primary colour is also kept as its
     * source string.
     */
    private int primaryColor;
    private String primaryColorString;
    private int secondaryColor;
    private int fontColor;
    private int backgroundColor;

    public GeneralConfiguration(String identifier) {
        super(identifier);
        this.packageName = "android_general";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (configuration != null) {
            JSONObject config = configuration.getJSONObject("config");
            // Defaults set here mean a missing key never leaves a value from an earlier pass.
            displayName = "";
            if (config.has("display_name")) {
                displayName = config.getString("display_name");
            }
            deleteMyFavoritesEnabled = false;
            if (config.has("favorites_notes_deletion_enabled")) {
                deleteMyFavoritesEnabled = config.getBoolean("favorites_notes_deletion_enabled");
            }
            actionBarIconEnabled = false;
            if (config.has("action_bar_icon_enabled")) {
                actionBarIconEnabled = config.getBoolean("action_bar_icon_enabled");
            }
            documentsListIconsEnabled = true;
            if (config.has("documents_list_icons_enabled")) {
                documentsListIconsEnabled = config.getBoolean("documents_list_icons_enabled");
            }
            searchInDescriptionsEnabled = true;
            if (config.has("search_in_description_enabled")) {
                searchInDescriptionsEnabled = config.getBoolean("search_in_description_enabled");
            }
            rssImagesEnabled = true;
            if (config.has("news_list_icons_enabled")) {
                rssImagesEnabled = config.getBoolean("news_list_icons_enabled");
            }
            ngnMyplanSyncEnabled = false;
            if (config.has("ngn_sync_enabled")) {
                ngnMyplanSyncEnabled = config.getBoolean("ngn_sync_enabled");
            }
            serokiUrl = "";
            if (config.has("seroki_link")) {
                serokiUrl = config.getString("seroki_link");
            }
            // Default primary colour. When "primary_event_color" is present, the string and the
            // int are both taken from it. Color.parseColor throws IllegalArgumentException for a
            // string it cannot parse, which aborts the rest of this pass.
            primaryColorString = "#0074c8";
            primaryColor = Color.parseColor("#0074c8");
            if (config.has("primary_event_color")) {
                primaryColorString = config.getString("primary_event_color");
                primaryColor = Color.parseColor(config.getString("primary_event_color"));
            }
            // The secondary colour defaults to "#f6ce3c", and the font and background colours both
            // default to white.
            secondaryColor = Color.parseColor("#f6ce3c");
            if (config.has("secondary_event_color")) {
                secondaryColor = Color.parseColor(config.getString("secondary_event_color"));
            }
            fontColor = Color.parseColor("#ffffff");
            if (config.has("default_font_color")) {
                fontColor = Color.parseColor(config.getString("default_font_color"));
            }
            backgroundColor = Color.parseColor("#ffffff");
            if (config.has("default_background_color")) {
                backgroundColor = Color.parseColor(config.getString("default_background_color"));
            }
            favoritesFilterEnabled = false;
            if (config.has("favorites_filter_enabled")) {
                favoritesFilterEnabled = config.getBoolean("favorites_filter_enabled");
            }
            // Not reset when the key is absent, so the array keeps either the declared default or
            // the last override.
            if (config.has("favorites_list_tab_order")) {
                favoritesListTabsOrderArray = toSegmentsArray(config.getString(
                        "favorites_list_tab_order"));
            }
            exhibitorsLocationFilterEnabled = false;
            if (config.has("location_filter_enabled")) {
                exhibitorsLocationFilterEnabled = config.getBoolean("location_filter_enabled");
            }
            isNetworkingMeetingsEnabled = true;
            if (config.has("meetings_enabled")) {
                isNetworkingMeetingsEnabled = config.getBoolean("meetings_enabled");
            }
            isNetworkingMessagesEnabled = true;
            if (config.has("messaging_enabled")) {
                isNetworkingMessagesEnabled = config.getBoolean("messaging_enabled");
            }
        }
    }

    /**
     * Rewrites any "session_related" entry, in any case, to "SESSION" in the stored array itself
     * and returns that array. For example ["BOOTH","SESSION_RELATED"] becomes ["BOOTH","SESSION"],
     * and later calls find nothing more to change.
     */
    public String[] getFavoritesListTabsOrderArray() {
        for(int i = 0; i < favoritesListTabsOrderArray.length; i++) {
            if (favoritesListTabsOrderArray[i].equalsIgnoreCase("session_related")) {
                favoritesListTabsOrderArray[i] = "SESSION";
            }
        }
        return favoritesListTabsOrderArray;
    }

    /**
     * Decodes "icon.png" from the event package, or returns null when the file cannot be resolved.
     */
    public Bitmap getEventIcon() {
        File eventImageFile = PackageManager.getInstance().getFile(eventIdentifier, packageName, "icon.png");
        if (eventImageFile == null) {
            return null;
        }
        return Utils.getDecodedBitmapFromFile(eventImageFile.getAbsolutePath());
    }

    /**
     * Resolves the same "icon.png" as getEventIcon but returns only its absolute path, or null.
     */
    public String getEventIconFilePath() {
        File eventImageFile = PackageManager.getInstance().getFile(eventIdentifier, packageName, "icon.png");
        if (eventImageFile == null) {
            return null;
        }
        return eventImageFile.getAbsolutePath();
    }

    /**
     * Loads "main_menu_logo.png" the same way, returning null when it is missing.
     */
    public Bitmap getMainMenuLogoImage() {
        File mainMenuLogoImageFile = PackageManager.getInstance().getFile(eventIdentifier, packageName, "main_menu_logo.png");
        if (mainMenuLogoImageFile == null) {
            return null;
        }
        return Utils.getDecodedBitmapFromFile(mainMenuLogoImageFile.getAbsolutePath());
    }

    public boolean isDeleteMyFavoritesEnabled() {
        return deleteMyFavoritesEnabled;
    }

    public boolean isDocumentsListIconsEnabled() {
        return documentsListIconsEnabled;
    }

    public boolean isSearchInDescriptionsEnabled() {
        return searchInDescriptionsEnabled;
    }

    public boolean isRssImagesEnabled() {
        return rssImagesEnabled;
    }

    public boolean isNgnMyplanSyncEnabled() {
        return ngnMyplanSyncEnabled;
    }

    public String getSerokiUrl() {
        return serokiUrl;
    }

    public int getPrimaryColor() {
        return primaryColor;
    }

    public String getPrimaryColorString() {
        return primaryColorString;
    }

    public int getSecondaryColor() {
        return secondaryColor;
    }

    public int getFontColor() {
        return fontColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public boolean isActionBarIconEnabled() {
        return actionBarIconEnabled;
    }

    public boolean isFavoritesFilterEnabled() {
        return favoritesFilterEnabled;
    }

    public boolean isExhibitorLocationFilterEnabled() {
        return exhibitorsLocationFilterEnabled;
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Upper-cases, removes spaces and splits on commas, so "booth, session_related" becomes
     * ["BOOTH","SESSION_RELATED"]. This differs from the DetailScreensConfiguration version, which
     * keeps case.
     */
    static String[] toSegmentsArray(String key) {
        return key.toUpperCase().replaceAll(" ", "").split(",");
    }

    public boolean isNetworkingMeetingsEnabled() {
        return isNetworkingMeetingsEnabled;
    }

    public boolean isNetworkingMessagesEnabled() {
        return isNetworkingMessagesEnabled;
    }

}
