/*
 * Keeps per-event access rules that arrive as a JSON object keyed by event UUID, and applies them
 * to menus and to database rows. parsePermissions and loadPermissionsFromDisk both clear and
 * refill the in-memory maps through loadPermissionsInMemoryFromJsonObject. parsePermissions also
 * writes the JSON to permissions.json and then pushes the current event's entity rules into each
 * table's ACCESS column, broadcasting when that succeeds. getAccessibleMenuSections and
 * getAccessibleMenuItems prune menu lists in place using the same maps. A single instance holds
 * the application context weakly, so every context-dependent method returns early once it is
 * cleared.
 */
package com.meldavo.permissions;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.menu.MenuSection;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This Class is for managing AppLevel Permissions of App.
 */

public class PermissionsManager {

  /**
   * Lazily created singleton; getInstance checks it twice, the second time under the class lock.
   */
  private static PermissionsManager instance = null;

  /**
   * UUIDs of every top-level key in the last loaded permissions JSON; when app-level login is
   * enabled, only these events are accessible.
   */
  private ArrayList<String> accessibleEvents = new ArrayList<String>();
  /**
   * Per event UUID, maps each database entity alias to its rule type string, which is compared
   * case-insensitively with BLACKLIST or WHITELIST.
   */
  private HashMap<String, HashMap<DatabaseEntityAliases, String>> contentPermissionEntityTypes =
      new HashMap<String, HashMap<DatabaseEntityAliases, String>>();
  /**
   * Per event UUID, maps each database entity alias to the ids listed for it; it is filled in step
   * with contentPermissionEntityTypes.
   */
  private HashMap<String, HashMap<DatabaseEntityAliases, ArrayList<String>>>
      contentPermissionEntityIds =
      new HashMap<String, HashMap<DatabaseEntityAliases, ArrayList<String>>>();
  /**
   * Per event UUID, the section UUIDs from menu.sections.ids; the list is empty when "ids" was
   * absent.
   */
  private HashMap<String, ArrayList<String>> menuPermissionSections =
      new HashMap<String, ArrayList<String>>();
  private HashMap<String, ArrayList<String>> menuPermissionItems =
      new HashMap<String, ArrayList<String>>();
  /**
   * Per event UUID, the rule type for sections or items; the value is null when the JSON had no
   * "type", which disables list filtering for that event.
   */
  private HashMap<String, String> menuPermissionSectionsTypes = new HashMap<String, String>();
  private HashMap<String, String> menuPermissionItemsTypes = new HashMap<String, String>();

  /**
   * Holds the application context passed in by getInstance.
   */
  private WeakReference<Context> weakContext;

  /**
   * The most recent server fetch; a new one starts only after this one reports FINISHED.
   */
  private FetchPermissionsFromServerTask fetchPermissionsFromServerTask;
  /**
   * In-memory copy of the etag, backed by shared preferences under "PERMISSIONS_ETAG".
   */
  private String permissionsEtag;

  public enum PermissionTypes {
    ALL, ACCESS, NETWORKING
  }

  /**
   * BLACKLIST removes the listed ids and WHITELIST keeps only the listed ids; JSON type strings
   * are matched against name() ignoring case.
   */
  private enum ContentPermissionTypes {
    BLACKLIST, WHITELIST
  }

  private PermissionsManager(Context context) {
    this.weakContext = new WeakReference<Context>(context);
  }

  /**
   * The context from the first call decides the stored context; contexts passed on later calls are
   * ignored.
   */
  public static PermissionsManager getInstance(final Context context) {

    if (instance == null) {
      synchronized (PermissionsManager.class) {

        if (instance == null) {
          // Stores the application context rather than the caller's, so a passed Activity is not
          // the one referenced.
          instance = new PermissionsManager(context.getApplicationContext());
        }
      }
    }
    return instance;
  }

  /**
   * The memory copy is always updated, but the preferences write is skipped when the context is
   * gone; apply() writes asynchronously.
   */
  public void setPermissionsEtag(String etag) {
    this.permissionsEtag = etag;
    if (weakContext.get() != null) {
      ApplicationManager.getAppSharedPreferences(weakContext.get()).edit().putString("PERMISSIONS_ETAG", etag).apply();
    }
  }

  /**
   * @return Etag or null
   */
  public String getPermissionsEtag() {
    // Returns null without a context even if the in-memory etag is set.
    if (weakContext.get() == null) {
      return null;
    }

    // The in-memory value wins when non-empty; otherwise falls back to preferences, which yields
    // null if nothing was ever stored.
    if (!TextUtils.isEmpty(permissionsEtag)) {
      return permissionsEtag;
    }

    return ApplicationManager.getAppSharedPreferences(weakContext.get())
        .getString("PERMISSIONS_ETAG", null);
  }

  /**
   * Restores the maps from permissions.json without writing the file, touching the database or
   * broadcasting. A missing file yields an empty object here, which still clears every map.
   */
  public void loadPermissionsFromDisk() {
    JSONObject jsonObject = getPermissionsJsonObject();
    if (jsonObject != null) {
      loadPermissionsInMemoryFromJsonObject(jsonObject);
    }
  }

  /**
   * With null input, builds an object mapping every known event UUID to an empty object, so each
   * event becomes accessible with no content or menu rules. Memory is loaded before the database
   * step so that applyContentPermissionsToCurrentEvent reads the new maps.
   */
  public void parsePermissions(JSONObject jsonObject) {
    if (jsonObject == null) {
      jsonObject = getAllEventsJsonObject();
    }

    if (jsonObject != null) {
      loadPermissionsInMemoryFromJsonObject(jsonObject);
      storePermissionsToDisk(jsonObject);
      applyContentPermissionsToCurrentEvent();
    }
  }

  /**
   * An AsyncTask can execute only once, so each run needs a fresh task; a pending or running task
   * is left alone and no second fetch starts.
   */
  public void checkForPermissionsUpdates() {
    if (weakContext.get() == null) {
      return;
    }

    if (fetchPermissionsFromServerTask != null) {
      if (fetchPermissionsFromServerTask.getStatus() == AsyncTask.Status.FINISHED) {
        fetchPermissionsFromServerTask = new FetchPermissionsFromServerTask(weakContext.get());
        fetchPermissionsFromServerTask.execute();
      }
    } else {
      fetchPermissionsFromServerTask = new FetchPermissionsFromServerTask(weakContext.get());
      fetchPermissionsFromServerTask.execute();
    }
  }

  /**
   * This method checks, whether an Event is Accessible to User or not.
   *
   * @param event : On the basis of UUID of this event, access is defined.
   * @return True if an Event is accessible, else returns False.
   */
  public boolean isEventAccessible(Event event) {
    // With login disabled every event is accessible; otherwise only UUIDs present as keys in the
    // last loaded JSON are.
    return EventsManager.getInstance().isAppLevelLoginEnabled() ?
        accessibleEvents.contains(event.getUuid()) : true;
  }

  /**
   * This method checks, whether Networking is Accessible to User for an Event or not.
   *
   * @param event : On the basis of UUID of this event, access is defined.
   * @return True if an Event is accessible, else returns False.
   */
  public boolean isNetworkingAccessibleForEvent(Event event) {
    // Uses the same rule and the same accessibleEvents list as isEventAccessible; there is no
    // separate networking data.
    return EventsManager.getInstance().isAppLevelLoginEnabled() ?
        accessibleEvents.contains(event.getUuid()) : true;
  }

  public void sendUpdatedPermissionsBroadcast() {
    if (weakContext.get() == null) {
      return;
    }

    Intent intent = new Intent("BROADCAST_UPDATE_PERMISSIONS_FINISHED");
    weakContext.get().sendBroadcast(intent);
  }

  /**
   * Sent only by applyContentPermissionsToCurrentEvent, after applyContentPermissionsToDB returns
   * true.
   */
  public void sendUpdatedContentPermissionsBroadcast() {
    if (weakContext.get() == null) {
      return;
    }

    Intent intent = new Intent("BROADCAST_UPDATE_CONTENT_PERMISSIONS_FINISHED");
    weakContext.get().sendBroadcast(intent);
  }

  /**
   * @return True if ContentPermissionTypes, Ids exist for the provided event Uuid
   */
  public boolean contentPermissionsExistForEvent(String eventUuid) {
    // True only when both maps hold a non-empty entry for the UUID; an event whose "entities"
    // object produced no aliases gives false.
    if (contentPermissionEntityTypes != null && contentPermissionEntityIds != null) {
      HashMap<DatabaseEntityAliases, String> permissionEntityTypes =
          contentPermissionEntityTypes.get(eventUuid);
      HashMap<DatabaseEntityAliases, ArrayList<String>>
          contentPermissionEntityIds = this.contentPermissionEntityIds.get(eventUuid);

      if (permissionEntityTypes != null && contentPermissionEntityIds != null && permissionEntityTypes
          .size() > 0 && contentPermissionEntityIds.size() > 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Requires both lists to be stored, meaning the menu JSON had both "sections" and "items", but
   * only one of them needs ids; e.g. sections [] and items [a] gives true.
   */
  public boolean menuPermissionsExistForEvent(String eventUuid) {
    if (menuPermissionItems != null && menuPermissionItemsTypes != null &&
        menuPermissionSections != null && menuPermissionSectionsTypes != null) {
      ArrayList<String> menuItems = menuPermissionItems.get(eventUuid);
      ArrayList<String> menuSections = menuPermissionSections.get(eventUuid);
      if (menuItems != null && menuSections != null) {
        if (menuSections.size() > 0 || menuItems.size() > 0) {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Having a session token counts as having permissions, whatever the in-memory maps hold.
   */
  public boolean permissionsExist() {
    if (weakContext.get() == null){
      return false;
    }
    if (!TextUtils.isEmpty(NativeNetworkingManager.getInstance(weakContext.get()).getSessionToken())) {
      return true;
    }

    return false;
  }


  /**
   * Returns permissions.json under the storage path, creating the directory and an empty file when
   * missing; null when either cannot be created.
   */
  public File getPermissionsFile() {
    File permissionsDirectory = new File(MultiEventsApplication.getInstance().getPermissionsStoragePath());
    boolean canPermissionsBeStored = false;

    if (!permissionsDirectory.exists()) {
      if (permissionsDirectory.mkdirs()) {
        canPermissionsBeStored = true;
      }
    } else {
      canPermissionsBeStored = true;
    }

    if (canPermissionsBeStored) {
      File permissionsFile = new File(MultiEventsApplication.getInstance().getPermissionsStoragePath(),
                                      "permissions.json");
      if (!permissionsFile.exists()) {
        try {
          if (permissionsFile.createNewFile()) {
            return permissionsFile;
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        return permissionsFile;
      }
    }

    return null;
  }


  /**
   * Touches the database only when a session token exists, a current event is set and content
   * rules exist for it; the broadcast follows only a true result.
   */
  public void applyContentPermissionsToCurrentEvent() {
    if (weakContext.get() == null) {
      return;
    }

    Event currentEvent = EventsManager.getInstance().getCurrentEvent();
    boolean areContentPermissionsUpdated = false;
    if (permissionsExist() && currentEvent != null &&
        contentPermissionsExistForEvent(currentEvent.getUuid())) {
      // getInstance returns this same singleton, so this calls the private method on this object.
      areContentPermissionsUpdated = getInstance(weakContext.get())
          .applyContentPermissionsToDB(currentEvent.getUuid());
    }

    if (areContentPermissionsUpdated) {
      sendUpdatedContentPermissionsBroadcast();
    }
  }

  /**
   * This method iterates on sections list and items list and checks for
   * permissions.
   *
   * @param currentEvent
   * @param sectionsList
   * @return Permission Data for all the accessible sections for current event
   */
  public ArrayList<MenuSection> getAccessibleMenuSections(Event currentEvent,
                                                          ArrayList<MenuSection> sectionsList) {
    // Prunes sectionsList in place and returns it. A section listed under BLACKLIST, or unlisted
    // under WHITELIST, is removed; a section with an empty UUID or "all_events_uuid" always passes
    // the list rule. Example: WHITELIST [A] with sections A and B removes B, and A stays only if
    // some item survives.
    String sectionType = null;
    ArrayList<String> sectionIds = null;

    // Needs a section type and id list stored for this event. The id list is read only when a
    // known type is stored.
    sectionType = menuPermissionSectionsTypes.get(currentEvent.getUuid());
    sectionIds = menuPermissionSections.get(currentEvent.getUuid());

    // Removal goes through the iterator so that the list can shrink during the loop without a
    // ConcurrentModificationException.
    Iterator<MenuSection> sectionIterator = sectionsList.iterator();

    while (sectionIterator.hasNext()) {
      MenuSection section = sectionIterator.next();
      String currentItemId = section.getUuid();

      // Keeps item filtering and the empty-items check off a section that was already removed.
      boolean mustSkipSection = false;
      if (ContentPermissionTypes.BLACKLIST.name().equalsIgnoreCase(sectionType)) {
        if (!TextUtils.isEmpty(currentItemId) && sectionIds.contains(currentItemId) &&
            !currentItemId.equalsIgnoreCase("all_events_uuid")) {
          sectionIterator.remove();
          mustSkipSection = true;
        }
      } else if (ContentPermissionTypes.WHITELIST.name().equalsIgnoreCase(sectionType)) {
        if (!TextUtils.isEmpty(currentItemId) && !sectionIds.contains(currentItemId) &&
            !currentItemId.equalsIgnoreCase("all_events_uuid")) {
          mustSkipSection = true;
          sectionIterator.remove();
        }
      }

      if (!mustSkipSection) {
        ArrayList<MenuShortcutItem> sectionItems = section.getMenuItems();
        ArrayList<MenuShortcutItem> updatedShortcutItems = null;
        if (sectionItems != null) {
          // getAccessibleMenuItems removes entries in place and returns its argument, so
          // updatedShortcutItems is the same list object as sectionItems.
          updatedShortcutItems = getAccessibleMenuItems(currentEvent, sectionItems);
          section.addItems(updatedShortcutItems);
        }

        ArrayList<MenuShortcutItem> items = section.getMenuItems();
        // A section left with no items is dropped, even when its own list rule allowed it.
        if (items.size() == 0) {
          sectionIterator.remove();
        }
      }
    }

    return sectionsList;
  }

  /**
   * This method iterates on items list and checks for
   * permissions.
   *
   * @param currentEvent
   * @param itemsList
   * @return Permission Data for all the accessible items for current sections
   */
  public ArrayList<MenuShortcutItem> getAccessibleMenuItems(Event currentEvent,
                                                            ArrayList<MenuShortcutItem> itemsList) {
    // Prunes itemsList in place and returns it. Each item must first pass
    // DatabaseUtils.isMeglinkAccessible for its location; then the item list rule applies exactly
    // as for sections. A null or unknown type leaves accessible items untouched.
    String itemType = null;
    ArrayList<String> itemIds = null;


    itemType = menuPermissionItemsTypes.get(currentEvent.getUuid());
    itemIds = menuPermissionItems.get(currentEvent.getUuid());

    Iterator<MenuShortcutItem> itemIterator = itemsList.iterator();

    while (itemIterator.hasNext()) {
      MenuShortcutItem menuItem = itemIterator.next();
      //if ACCESS is not enabled, remove item
      if (!DatabaseUtils.isMeglinkAccessible(MultiEventsApplication.getAppContext(), menuItem.getLocation())) {
        itemIterator.remove();
      } else {
        String currentItemId = menuItem.getUuid();
        if (ContentPermissionTypes.BLACKLIST.name().equalsIgnoreCase(itemType)) {
          if (!TextUtils.isEmpty(currentItemId) && itemIds.contains(currentItemId) &&
              !currentItemId.equalsIgnoreCase("all_events_uuid")) {
            itemIterator.remove();
          }
        } else if (ContentPermissionTypes.WHITELIST.name().equalsIgnoreCase(itemType)) {
          if (!TextUtils.isEmpty(currentItemId) && !itemIds.contains(currentItemId) &&
              !currentItemId.equalsIgnoreCase("all_events_uuid")) {
            itemIterator.remove();
          }
        }
      }
    }

    return itemsList;
  }

  /**
   * Overwrites permissions.json with the whole JSON text; when getPermissionsFile returns null
   * nothing is written and nothing is logged.
   */
  private void storePermissionsToDisk(JSONObject jsonObject) {
    if (weakContext.get() == null) {
      return;
    }

    File permissionsFile = getInstance(weakContext.get()).getPermissionsFile();
    if (permissionsFile != null) {
      String pathName = permissionsFile.getAbsolutePath();
      if (!TextUtils.isEmpty(pathName)) {
        try {
          // FileWriter opened without append, so the previous file content is replaced rather than
          // extended.
          FileWriter file = new FileWriter(pathName);
          file.write(jsonObject.toString());

          System.out.println("Successfully Copied Permissions to File...");
          file.flush();
          file.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      } else {
        System.out.println("Failed Copying Permissions to File...");
      }
    }
  }

  /**
   * Replaces all state: every map is cleared first, so an event absent from the new JSON loses
   * access and its rules. Each top-level key is treated as an event UUID whose value holds
   * optional "entities" and "menu" objects.
   */
  private void loadPermissionsInMemoryFromJsonObject(JSONObject jsonObject) {

    //------------------------------------------
    //  Clear Existing Data
    //------------------------------------------
    accessibleEvents.clear();
    contentPermissionEntityIds.clear();
    contentPermissionEntityTypes.clear();
    menuPermissionItems.clear();
    menuPermissionSections.clear();
    menuPermissionItemsTypes.clear();
    menuPermissionSectionsTypes.clear();


    //------------------------------------------
    //  Load Permissions of All Events
    //------------------------------------------
    Iterator<String> iterator = jsonObject.keys();
    while (iterator.hasNext()) {
      String eventUuid = iterator.next();
      JSONObject eventJsonObject = null;
      try {
        eventJsonObject = (JSONObject) jsonObject.get(eventUuid);

        //------------------------------------------
        //  Save Entity Permissions Data
        //------------------------------------------
        if (eventJsonObject.has("entities")) {
          JSONObject entities =
              (JSONObject) eventJsonObject.get("entities");
          parseContentPermissions(entities, eventUuid);
        }

        //------------------------------------------
        //  Save Menu Permissions Data
        //------------------------------------------
        if (eventJsonObject.has("menu")) {
          JSONObject menu = (JSONObject) eventJsonObject.get("menu");
          parseMenuPermissions(menu, eventUuid);
        }

      } catch (JSONException e) {
        // A JSONException is only logged; the event UUID is still added below, so an event whose
        // rules failed to parse stays accessible.
        e.printStackTrace();
      }

      accessibleEvents.add(eventUuid);
    }
  }

  /**
   * Stores section and item rules separately, each only when its key exists. The type is null
   * without "type" and the id list is empty without "ids". The broad catch keeps whatever was
   * stored before the failure; e.g. sections stored and items lost.
   */
  private void parseMenuPermissions(JSONObject menu, String eventUuid) {
    ArrayList<String> menuSectionsIds = new ArrayList<String>();
    ArrayList<String> menuItemsIds = new ArrayList<String>();

    try {
      if (menu.has("sections")) {
        JSONObject sections = (JSONObject) menu.get("sections");
        JSONArray sectionIdsArray = new JSONArray();
        String sectionsType = null;
        if (sections.has("type")) {
          sectionsType = (String) sections.get("type");
        }

        if (sections.has("ids")) {
          sectionIdsArray = (JSONArray) sections.get("ids");

          for (int i = 0; i < sectionIdsArray.length(); i++) {
            String uuid = sectionIdsArray.getString(i);

            menuSectionsIds.add(uuid);
          }
        }

        menuPermissionSectionsTypes.put(eventUuid, sectionsType);
        menuPermissionSections.put(eventUuid, menuSectionsIds);
      }
      if (menu.has("items")) {
        JSONObject items = (JSONObject) menu.get("items");
        JSONArray itemsIdsArray = new JSONArray();
        String itemsType = null;
        if (items.has("type")) {
          itemsType = (String) items.get("type");
        }

        if (items.has("ids")) {
          itemsIdsArray = (JSONArray) items.get("ids");

          for (int i = 0; i < itemsIdsArray.length(); i++) {
            String uuid = itemsIdsArray.getString(i);

            menuItemsIds.add(uuid);
          }
        }

        menuPermissionItemsTypes.put(eventUuid, itemsType);
        menuPermissionItems.put(eventUuid, menuItemsIds);
      }
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Every key under "entities" is resolved to a database entity alias and stored with its type and
   * ids, with a null type when "type" is absent. The two per-event maps are stored only if the
   * whole loop completes; any exception leaves the event without content rules.
   */
  private void parseContentPermissions(JSONObject entities, String eventUuid) {
    HashMap<DatabaseEntityAliases, String> eventPermissionsTypes =
        new HashMap<DatabaseEntityAliases, String>();
    HashMap<DatabaseEntityAliases, ArrayList<String>> eventPermissionsIds =
        new HashMap<DatabaseEntityAliases, ArrayList<String>>();

    try {
      JSONArray entitiesNames = entities.names();
      for (int i = 0; i < entitiesNames.length(); i++) {
        String entityName = (String) entitiesNames.get(i);
        DatabaseEntityAliases databaseEntity = DatabaseEntityHelper.resolveToDatabaseEntity(entityName);

        String entityType = null;
        JSONArray entityIds = new JSONArray();
        ArrayList<String> entityIdsArrayList = new ArrayList<String>();

        if (entities.has(entityName)) {
          JSONObject entity = (JSONObject) entities.get(entityName);
          if (entity.has("type")) {
            entityType = (String) entity.get("type");
          }

          if (entity.has("ids")) {
            entityIds = (JSONArray) entity.get("ids");

            for (int j = 0; j < entityIds.length(); j++) {
              String uuid = entityIds.getString(j);
              entityIdsArrayList.add(uuid);
            }
          }
        }

        eventPermissionsTypes.put(databaseEntity, entityType);
        eventPermissionsIds.put(databaseEntity, entityIdsArrayList);
      }

      contentPermissionEntityTypes.put(eventUuid, eventPermissionsTypes);
      contentPermissionEntityIds.put(eventUuid, eventPermissionsIds);
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Yields an empty object when the file is unavailable or reading it throws, so callers see "no
   * events" rather than null in those cases.
   */
  private JSONObject getPermissionsJsonObject() {
    JSONObject allEventsJsonObject = new JSONObject();
    File storedPermissionsFile = getPermissionsFile();
    if (storedPermissionsFile != null) {
      try {
        allEventsJsonObject = FileUtils.getJSONObjectFromJSONFile(storedPermissionsFile);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    return allEventsJsonObject;
  }

  /**
   * Each event from EventsManager maps to an empty object, meaning accessible with no rules.
   */
  private JSONObject getAllEventsJsonObject() {
    JSONObject allEventsJsonObject = new JSONObject();
    ArrayList<Event> events = EventsManager.getInstance().getEvents();
    try {
      for (Event event : events) {
        JSONObject eventJsonObject = new JSONObject();
        allEventsJsonObject.put(event.getUuid(), eventJsonObject);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }

    return allEventsJsonObject;
  }

  /**
   * This method takes the in-memory Content Permissions data for the given event and applies it
   * to the DB.
   *
   * @param eventUuid
   * @return True if Content Permissions are applied in DB
   */
  private boolean applyContentPermissionsToDB(String eventUuid) {
    if (weakContext.get() == null) {
      return false;
    }

    if (EventsManager.getInstance().getCurrentEvent() == null) {
      return false;
    }

    if (!MultiEventContentProvider.isDatabaseOpen()) {
      return false;
    }

    HashMap<DatabaseEntityAliases, String> permissionEntityTypes =
        contentPermissionEntityTypes.get(eventUuid);
    HashMap<DatabaseEntityAliases, ArrayList<String>> contentPermissionEntityIds =
        this.contentPermissionEntityIds.get(eventUuid);

    // Keys come from the types map, and the ids list for the same alias is read from the parallel
    // map filled alongside it.
    for (Map.Entry<DatabaseEntityAliases, String> entry : permissionEntityTypes.entrySet()) {
      DatabaseEntityAliases databaseEntity = entry.getKey();

      //Check whether ACCESS Column exists for this Entity
      if (!DatabaseUtils.columnInDBTableExists(weakContext.get(), databaseEntity, EntityColumns.ACCESS)) {
        continue;
      }

      String permissionType = permissionEntityTypes.get(databaseEntity);
      ArrayList<String> ids = contentPermissionEntityIds.get(databaseEntity);
      if (!ContentPermissionTypes.BLACKLIST.name().equalsIgnoreCase(permissionType) &&
          !ContentPermissionTypes.WHITELIST.name().equalsIgnoreCase(permissionType)) {
        continue;
      }

      ContentValues values = new ContentValues();
      //Update All Entities based on Type According To Permissions
      if (permissionType.equalsIgnoreCase(ContentPermissionTypes.BLACKLIST.name())) {
        //1 means accessible
        values.put(EntityColumns.ACCESS, 1);
      } else if (permissionType.equalsIgnoreCase(ContentPermissionTypes.WHITELIST.name())) {
        //0 means restriction
        values.put(EntityColumns.ACCESS, 0);
      }

      Uri uri = DatabaseUtils.getContentUri(databaseEntity);

      weakContext.get().getContentResolver().update(uri, values, null, null);

      //Update Values For Received UUIDs According to Permissions
      if (ids.size() > 0) {
        // The selection string comes from DBQueriesProvider for this type and id list, and no
        // selection arguments are passed with it.
        String permissionQuery = DBQueriesProvider.getPermissionQuery(permissionType, ids);
        if (permissionType.equalsIgnoreCase(ContentPermissionTypes.BLACKLIST.name())) {
          values.put(EntityColumns.ACCESS, 0);
        } else if (permissionType.equalsIgnoreCase(ContentPermissionTypes.WHITELIST.name())) {
          values.put(EntityColumns.ACCESS, 1);
        }

        // The same ContentValues is reused; the put above replaced its ACCESS value before this
        // second update.
        weakContext.get().getContentResolver().update(uri, values, permissionQuery, null);
      }
    }

    return true;
  }
}
