package com.meldavo.menu;

import android.text.TextUtils;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds menu sections and shortcut items from JSON. A JSONException from any entry aborts the
 * whole parse.
 */
public class MenuParser {

    public static ArrayList<MenuShortcutItem> parseShortcutItems(JSONArray jsonResults) throws JSONException {
        return getMenuShortcutItems(jsonResults);
    }

    public static ArrayList<MenuSection> parseMenuItems(int menuType, JSONArray jsonResults) throws JSONException {

        ArrayList<MenuSection> list = new ArrayList<>();

        // Starts at index 1, so element 0 is never parsed as a section or item.
        for (int i=1; i < jsonResults.length(); i++) {

            JSONObject jsonObject = jsonResults.getJSONObject(i);

            // Only objects carrying an "expandable" key are read as sections. Any other object is
            // read as a single shortcut item.
            boolean canParsearWithNewJson = canParseNewJSON(jsonObject);

            if(canParsearWithNewJson){
                MenuSection menuSection = getMenuSection(jsonObject);

                JSONArray menuItemsJSONArrayObjects = null;

                boolean hasMenuItems = jsonObject.has("items");

                boolean addMenuSectionToList = true;

                if(hasMenuItems){
                    menuItemsJSONArrayObjects = jsonObject.getJSONArray("items");
                    ArrayList<MenuShortcutItem> menuShortcutItems = getMenuShortcutItems(menuItemsJSONArrayObjects);
                    menuSection.addItems(menuShortcutItems);

                //Check if the section is More
                    if (menuSection.getTitle().equalsIgnoreCase("more") && menuType == 2 && menuShortcutItems.size() == 0){
                        addMenuSectionToList = false;
                    }
                }

                if(addMenuSectionToList){
                    list.add(menuSection);
                }
            }else{
                //We create a fake menu Section with not visible header in order to use the same SHORTCUT ListAdapter
                MenuSection menuSection = new MenuSection("123","",true,true,false);
                ArrayList<MenuShortcutItem> menuShortcutItems = new ArrayList<>();
                menuShortcutItems.add(getMenuShortcutItem(jsonObject));
                menuSection.addItems(menuShortcutItems);
                list.add(menuSection);
            }
        }

        return list;
    }

	/**
	 * Returns 0 when either the "configuration" object or its "version" key is absent.
	 */
	public static int getMenuShortcutsVersion(JSONObject configuration) throws JSONException {
		if(configuration.has("configuration")){
			JSONObject jsonObject = configuration.getJSONObject("configuration");
            if(jsonObject.has("version")){
				return jsonObject.getInt("version");
			}
		}

		return 0;
	}

    private static boolean canParseNewJSON(JSONObject jsonObject) {
        boolean canParseWithNewJson = true;

        if(jsonObject == null){
            canParseWithNewJson = false;
        }else{
            if(!jsonObject.has("expandable")){
                canParseWithNewJson = false;
            }
        }

        return canParseWithNewJson;
    }

    /**
     * Missing flags default to true. The uuid stays null when absent.
     */
    private static MenuSection getMenuSection(JSONObject jsonObject) throws JSONException {

        String uuid = null;
        if(jsonObject.has("uuid")){
            uuid = jsonObject.getString("uuid");
        }

        String title = getMenuSectionOrMenuShortcutItemTitle(jsonObject);
        boolean isExpandable = true;
        if(jsonObject.has("expandable"))
            isExpandable = jsonObject.getBoolean("expandable");

        boolean isExpanded = true;
        if(jsonObject.has("expanded"))
            isExpanded = jsonObject.getBoolean("expanded");

        boolean isHeaderVisible = true;
        if(jsonObject.has("header_visible"))
            isHeaderVisible = jsonObject.getBoolean("header_visible");

        return new MenuSection(uuid, title, isExpandable, isExpanded, isHeaderVisible);
    }

    private static ArrayList<MenuShortcutItem> getMenuShortcutItems(JSONArray jsonMenuItems) throws JSONException {

        ArrayList<MenuShortcutItem> menuItems = new ArrayList<>();

        for (int i=0; i < jsonMenuItems.length(); i++) {

            JSONObject jsonObject = jsonMenuItems.getJSONObject(i);
            MenuShortcutItem menuShortcutItem = getMenuShortcutItem(jsonObject);

            menuItems.add(menuShortcutItem);
        }

        return menuItems;
    }

    private static MenuShortcutItem getMenuShortcutItem(JSONObject jsonObject) throws JSONException {
        String uuid = null;
        String style;
        String location;
        String normalImage;
        String highlightedImage;
        if(jsonObject.has("uuid")){
            uuid = jsonObject.getString("uuid");
        }

        String title = getMenuSectionOrMenuShortcutItemTitle(jsonObject);

        // These four keys are required. getString throws JSONException when one is missing.
        location = jsonObject.getString("location");
        style = jsonObject.getString("style");
        normalImage = jsonObject.getString("image_normal");
        highlightedImage = jsonObject.getString("image_highlighted");
        return new MenuShortcutItem(uuid, title, location, style, normalImage, highlightedImage);
    }

    /**
     * The title is tried in this order: "title_" + device language (for example "title_de"), then
     * "title_" + configured default language id, then "title_" + event default language, then
     * plain "title", and finally a database lookup by "location". An empty string counts as not
     * found and falls through to the next step.
     */
    private static String getMenuSectionOrMenuShortcutItemTitle(JSONObject jsonObject) throws JSONException {

        //Search for the title with the device language
        String title = null;
        if(TextUtils.isEmpty(title)){
            String deviceDefaultLanguage = Utils.getDeviceDefaultLanguage();
            String titleKey =  "title".concat("_").concat(deviceDefaultLanguage);
            if(jsonObject.has(titleKey)){
                title = jsonObject.getString(titleKey);
            }
        }

        // get title from the configured default language id if device default language was not found
        if(TextUtils.isEmpty(title)){
            title = getItemTitleInConfigurationDefaultLanguageId(jsonObject);
        }

        // get title from the current event's default language if still not found
        if(TextUtils.isEmpty(title)){
            title = getItemTitleInEventDefaultLanguage(jsonObject);
        }

        // try to get the title field if no title was found
        if(TextUtils.isEmpty(title)){
            if(jsonObject.has("title")){
                title = jsonObject.getString("title");
            }
        }

        if(TextUtils.isEmpty(title)){
            // Reached only when every key lookup fails. A missing "location" then throws.
            String location = jsonObject.getString("location");
            title = DatabaseUtils.getTitleForMenuItemWithMeglink(MultiEventsApplication.getAppContext(), location);
        }

        return title;
    }

    private static String getItemTitleInEventDefaultLanguage(JSONObject jsonObject) throws JSONException {
        String title=null;
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
            // Assumes the "android_data" configuration is a DataConfiguration.
            DataConfiguration dataConfiguration = (DataConfiguration) event.getConfiguration("android_data");
            String defaultLanguage = dataConfiguration.getDefaultLanguage();
            String titleKey = "title".concat("_").concat(defaultLanguage);
            if (jsonObject.has(titleKey)) {
                title = jsonObject.getString(titleKey);
            }
        }
        return title;
    }

    private static String getItemTitleInConfigurationDefaultLanguageId(JSONObject jsonObject) throws JSONException {
        String title=null;
        String defaultLanguageId=CurrentEventConfigurationProvider.getDefaultLanguageId();
        if(defaultLanguageId!=null) {
            String titleKey = "title".concat("_").concat(defaultLanguageId);
            if (jsonObject.has(titleKey)) {
                title = jsonObject.getString(titleKey);
            }
        }
        return title;
    }
}
