/*
 * Builds the app's menu sections from the "menu" array of the menu package's "config" JSON, then
 * puts built-in shortcut sections in front: a home section, and an all-events section when the
 * events list is enabled. The menu format version is read from the first array element before the
 * array is parsed, because MenuParser.parseMenuItems takes it as input. getMenuSections returns
 * the stored list, filtered through PermissionsManager when the current event has menu
 * permissions.
 */
package com.meldavo.eventsmanager.configurations;

import com.meldavo.MultiEventsApplication;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventConfiguration;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.menu.MenuParser;
import com.meldavo.menu.MenuSection;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.permissions.PermissionsManager;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Data structure of Menu objects
 *
 */
public class MenuConfiguration extends EventConfiguration {
	
	// Configs
	private ArrayList<MenuSection> menuSectionsList;
	private int version;

	public MenuConfiguration(String eventIdentifier) {
		super(eventIdentifier);
		// Starts empty so the list is non-null before any configuration is parsed.
		this.menuSectionsList = new ArrayList<MenuSection>();
		this.packageName = "android_menu";
	}

	@Override
	protected void populateConfigurationValues() throws JSONException {
		// populates configuration values
		if (configuration != null) {
			JSONObject configObject = configuration.getJSONObject("config");
			JSONArray sectionsArray = configObject.getJSONArray("menu");
			this.setVersion(sectionsArray);
			this.menuSectionsList = MenuParser.parseMenuItems(this.version, sectionsArray);
			
			// Both built-in sections are inserted at index 0, so the one added later ends up
			// first. A parsed list [A, B] becomes [home, A, B] and then [all events, home, A, B].
			this.addHomeMenuItem();
			if (EventsManager.getInstance().isEventsListEnabled()) {
				this.addAllEventsMenuItem();
			}
		}
	}

	private void addHomeMenuItem() {
		// home item
		MenuShortcutItem homeMenuItem = new MenuShortcutItem("home_uuid", "home", "meglink://home_screen/collection", 
				"standard", "menu_icons_home_normal.png", "menu_icons_home_normal.png");
		
		// section for home item
		MenuSection homeMenuSection = new MenuSection("home_uuid", "", true, true, false);
		homeMenuSection.addMenuItem(homeMenuItem);
		
		// add section to menu sections list
		this.menuSectionsList.add(0, homeMenuSection);
	}
	
	private void addAllEventsMenuItem() {
		// all events item
		MenuShortcutItem homeMenuItem = new MenuShortcutItem("all_events_uuid", "all_events", "meglink://events", 
				"standard", "km_navigation_previous_step_arrow.png", 
				"km_navigation_previous_step_arrow.png");
		
		// section for all events item
		MenuSection homeMenuSection = new MenuSection("all_events_uuid", "", true, true, false);
		homeMenuSection.addMenuItem(homeMenuItem);
		
		// add section to menu sections list
		this.menuSectionsList.add(0, homeMenuSection);
	}
	
	private void setVersion(JSONArray menuSectionsJnList) throws JSONException{
		// An empty "menu" array makes getJSONObject(0) throw JSONException, so at least one
		// section is required.
		this.version = MenuParser.getMenuShortcutsVersion(menuSectionsJnList.getJSONObject(0));
	}
	
	public ArrayList<MenuSection> getMenuSectionsList(){
		return this.menuSectionsList;
	}
	
	public ArrayList<MenuSection> getMenuSections(){
		ArrayList<MenuSection> menuSections = this.getMenuSectionsList();
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		PermissionsManager permissionsManager = 
				PermissionsManager.getInstance(MultiEventsApplication.getAppContext());
		if (currentEvent != null) {
			if (permissionsManager.menuPermissionsExistForEvent(currentEvent.getUuid())){
				// Filtering applies only when there is a current event and permissions exist for
				// its UUID. Otherwise the stored list itself is returned, not a copy.
				menuSections = permissionsManager.getAccessibleMenuSections(currentEvent, menuSections);
			}
		}
		return menuSections;
	}
	
	public int getVersion() {
		return version;
	}

}
