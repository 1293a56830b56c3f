/*
 * Supplies the ordered section keys for each kind of detail screen, plus two display flags, read
 * from the "config" object under "android_detail_screens". Each tab array starts from the default
 * order declared on its field. A comma-separated string in the config replaces that order, after
 * toSegmentsArray strips the spaces. Getters hand out the stored arrays themselves, so a caller
 * that changes an element changes the configuration.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.eventsmanager.EventConfiguration;

import org.json.JSONException;
import org.json.JSONObject;

public class DetailScreensConfiguration extends EventConfiguration {

    // default tabs order for config
    private String[] exhibitorTabs = { "image", "title", "static_buttons", "contact_details", "description", "locations",
            "related_products", "related_people", "related_sessions", "related_documents", "related_categories",
            "brands", "note" };
    /**
     * Like the arrays around it, this default order applies only while the config lacks the
     * matching key. Sections are listed top to bottom in the order they appear.
     */
    private String[] sessionTabs = { "image", "title", "static_buttons", "session_info", "survey", "description",
            "locations", "related_companies", "related_people", "related_sessions", "related_documents", "note" };
    private String[] productTabs = { "image", "title", "static_buttons", "contact_details",
            "description", "locations", "related_companies", "related_sessions", "related_documents", "note" };
    private String[] personTabs = {"image_title", "static_buttons", "survey", "contact_details", "description", "related_sessions", "related_documents", "note" };
    private String[] locationTabs = {"related_sessions", "static_buttons", "note" };
    private String[] attendeesTabs = {"ImageAndTitle", "Topics", "NetworkingButtons", "Separator", "Tags", "AboutMe",
            "AboutMyCompany", "AttendeeContactDetails", "note" };

    /**
     * These two flags are reset to their defaults on every pass, unlike the tab arrays.
     */
    private boolean sectionHeaderShadingEnabled;
    private boolean showDescriptionInWebviewEnabled;

    public DetailScreensConfiguration(String identifier) {
        super(identifier);
        this.packageName = "android_detail_screens";
    }

    @Override
    protected void populateConfigurationValues() throws JSONException {
        if (configuration != null) {
            JSONObject config = configuration.getJSONObject("config");
            // A missing key leaves the array as it is, which after an earlier pass may be an
            // earlier override rather than the declared default.
            if (config.has("company_tabs")) {
                exhibitorTabs = toSegmentsArray(config.getString("company_tabs"));
            }
            if (config.has("session_tabs")) {
                sessionTabs = toSegmentsArray(config.getString("session_tabs"));
            }
            if (config.has("product_tabs")) {
                productTabs = toSegmentsArray(config.getString("product_tabs"));
            }
            if (config.has("person_tabs")) {
                personTabs = toSegmentsArray(config.getString("person_tabs"));
            }
            if (config.has("location_tabs")) {
                locationTabs = toSegmentsArray(config.getString("location_tabs"));
            }
            if (config.has("attendee_sections")) {
                attendeesTabs = toSegmentsArray(config.getString("attendee_sections"));
            }
            // Shading defaults to on and the webview description defaults to off when the keys are
            // absent.
            sectionHeaderShadingEnabled = true;
            if (config.has("section_header_shading_enabled")) {
                sectionHeaderShadingEnabled = config.getBoolean("section_header_shading_enabled");
            }
            showDescriptionInWebviewEnabled = false;
            if (config.has("description_in_webview_enabled")) {
                showDescriptionInWebviewEnabled = config.getBoolean("description_in_webview_enabled");
            }
        }
    }

    public String[] getExhibitorTabs() {
        return exhibitorTabs;
    }

    public String[] getSessionTabs() {
        return sessionTabs;
    }

    public String[] getProductTabs() {
        return productTabs;
    }

    public String[] getPersonTabs() {
        return personTabs;
    }

    public String[] getLocationTabs() {
        return locationTabs;
    }

    public String[] getAttendeesTabs() {
        return attendeesTabs;
    }

    public boolean isSectionHeaderShadingEnabled() {
        return sectionHeaderShadingEnabled;
    }

    public boolean isShowDescriptionInWebviewEnabled() {
        return showDescriptionInWebviewEnabled;
    }

    /**
     * Removes every space and splits on commas, so "image, title ,note" becomes
     * ["image","title","note"]. Case is kept as written, and an empty string yields a single empty
     * entry.
     */
    static String[] toSegmentsArray(String key) {
        return key.replaceAll(" ", "").split(",");
    }
}
