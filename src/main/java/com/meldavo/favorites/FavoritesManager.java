/*
 * Keeps the current event's favourites in memory as one map per entity alias, each mapping an item
 * uuid to the time it was favourited. Entries are read from one JSON file per entity under the
 * event's user-data folder, merged with database rows flagged MY_PLAN, and written back by
 * StoreFavoritesToDiskTask on a worker thread. Edits change only the maps and set
 * favoritesModified; nothing reaches disk until storeFavoritesAndNotesToDisk runs, and it writes
 * only while that flag is set. Notes follow the same load, copy and store steps through
 * NotesManager, always after the favourites step.
 */
package com.meldavo.favorites;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.ngn.services.ISO8601;
import com.meldavo.utils.FileUtils;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FavoritesManager {

    public static final int RESULT_EXPORT = 1234;
    public static final int RESULT_EXPORT_XML = 1235;

    /**
     * Suffix of each per-entity file; the file name is the entity's string form followed by this
     * text.
     */
    private String FAVORITES_FILE_NAME = "_favorites.json";
    /**
     * Entities a user may mark, used by entityCanBeAddedToFavorites and deleteFavorites. It
     * differs from favoriteEntities: it adds PEOPLE, RELATED_MODERATORS and TOP_SPONSOR and lacks
     * MORE_TAB and LOCATION.
     */
    private String[] canBeFavoriteEntities = new String[]{DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.PERSON.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.PEOPLE.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.SPEAKER.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.RELATED_MODERATORS.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.TOP_SPONSOR.name(),
                                                            DatabaseEntityHelper.DatabaseEntityAliases.BRAND.name()};
    /**
     * Only these entities are loaded from disk, copied from the DB and written by the store task.
     * Every key a favourite can be stored under is listed.
     */
    private String[] favoriteEntities = new String[]{DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.BOOTH.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.SESSION.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.PERSON.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.SPEAKER.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.LOCATION.name(),
                                                      DatabaseEntityHelper.DatabaseEntityAliases.BRAND.name()};

    /**
     * Shared instance created by getInstance and cleared by onDestroy.
     */
    private static FavoritesManager instance;
    /**
     * Alias to (uuid to ISO 8601 timestamp, or an empty string when the database had none). The
     * worker thread reads it during writes, and it is also handed whole to DBQueriesProvider.
     */
    private HashMap<DatabaseEntityHelper.DatabaseEntityAliases, HashMap<String, String>> favorites = new HashMap<>();
    /**
     * Dirty flag: set by every mutation except a timestamp update, cleared when a store task
     * starts.
     */
    private boolean favoritesModified = false;
    /**
     * Most recently started store task; its status decides whether a new write may start.
     */
    private StoreFavoritesToDiskTask storeFavoritesToDiskTask;
    private NotesManager notesManager;
    private Context context;

    /**
     * Builds the instance on first use from the application context, so the singleton never keeps
     * an Activity alive.
     */
    public static FavoritesManager getInstance(@NonNull Context context) {

        if (instance == null) {

            instance = new FavoritesManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Public, so an instance made here is separate from the singleton and starts with an empty
     * favourites map.
     */
    public FavoritesManager(Context context) {

        this.context = context;
        setNotesManager(NotesManager.getInstance(context));
    }

    /**
     * After this the next getInstance builds a new manager with no favourites, so they must be
     * loaded again.
     */
    public static void onDestroy() {

        instance = null;
    }

    public NotesManager getNotesManager() {
        return notesManager;
    }

    public void setNotesManager(NotesManager notesManager) {
        this.notesManager = notesManager;
    }

    public boolean isFavoritesModified() {

        return favoritesModified;
    }

    public boolean isDeleteFavoritesEnabled() {

        return CurrentEventConfigurationProvider.isDeleteFavoritesEnabled();
    }

    public boolean isMapFavoritesEnabled() {

        return CurrentEventConfigurationProvider.isMapFavoritesEnabled();
    }

    /**
     * Tab order comes from the event configuration. getFavoriteUuids iterates this array, so its
     * contents decide which favourites are counted.
     */
    public String[] getFavoriteEntitiesArray() {

        String[] favoritesListTabsArray = CurrentEventConfigurationProvider.getFavoritesListTabsOrderArray();
        return addAttendeesToFavorites(favoritesListTabsArray);
    }

    //Helping method which adds the attendees tab to the favorites tabs if the logged-in user has any attendee favorites or notes
    private String[] addAttendeesToFavorites(String[] favoritesListTabsArray) {

        // Without a context no manager can be reached, so the configured tabs are returned as they
        // are.
        if (context != null) {

            EventsManager eventsManager = EventsManager.getInstance();
            if (eventsManager.isNetworkingAttendeeManagementEnabled()) {

                NativeNetworkingManager nativeManager = NativeNetworkingManager.getInstance(context);
                if (nativeManager.isUserLoggedIn()) {

                    // Counts come from the singleton, which is this object only when this instance
                    // was obtained through getInstance.
                    FavoritesManager favouritesManager = FavoritesManager.getInstance(context);
                    int attendeesCount = favouritesManager.getFavoritesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);

                    NotesManager notesManager = NotesManager.getInstance(context);
                    int notesCount = notesManager.getNotesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES);

                    List<String> modifiedTabsList = new ArrayList<>(Arrays.asList(favoritesListTabsArray));
                    // Tabs are compared as plain names. Example: tabs [SESSION, BOOTH], two
                    // attendee favourites and no notes gives [SESSION, BOOTH, ATTENDEES]; a
                    // configuration that already lists ATTENDEES is left unchanged.
                    if (((attendeesCount > 0) || (notesCount > 0)) && !modifiedTabsList.contains("ATTENDEES")) {

                        modifiedTabsList.add("ATTENDEES");
                        String[] modifiedFavoritesListTabsArray = new String[modifiedTabsList.size()];
                        modifiedFavoritesListTabsArray = modifiedTabsList.toArray(modifiedFavoritesListTabsArray);

                        return modifiedFavoritesListTabsArray;
                    }
                }
            }
        }
        // Any failed condition returns the very array received, not a copy.
        return favoritesListTabsArray;
    }

    /**
     * Fills the favourites map from the JSON files, then loads notes. It runs before
     * copyFavoritesAndNotes so the database merge sees the entries read from disk.
     */
    public void loadAllFavoritesAndNotesOfCurrentEvent() {

        //Favorites
        //load current event favorites (This is the data stored in json files)
        loadCurrentEventFavoritesFromDisk();

        //Notes
        getNotesManager().loadNotesForCurrentEvent();
    }

    /**
     * Merges preselected database favourites into the maps, writes them out, then moves notes out
     * of shared preferences.
     */
    public void copyFavoritesAndNotes() {

        //Favorites
        //Get preselected favorites from db table and store them in json files
        copyCurrentEventPreselectedFavoritesFromDB();

        //Notes
        getNotesManager().migrateNotesFromSharedPreferences();
    }

    /**
     * For each stored entity, a new map is built from the entries read from disk plus database
     * rows with MY_PLAN = 1. The flag is then set and a write is started. Timestamps from disk win
     * over database values for the same uuid.
     */
    public void copyCurrentEventPreselectedFavoritesFromDB() {

        if (context != null) {

            String selection = EntityColumns.MY_PLAN + "= 1";

            for (String s : Arrays.asList(favoriteEntities)) {

                HashMap<String, String> favoritesForCurrentEntity = new HashMap<>();

                DatabaseEntityHelper.DatabaseEntityAliases databaseEntity = DatabaseEntityHelper.resolveToDatabaseEntity(s);

                //Add favorites which are already fetched from json files
                HashMap<String, String> existingFavorites = favorites.get(databaseEntity);
                if (null != existingFavorites) {

                    // Keys are copied into a list first, so the loop does not iterate the live key
                    // set of the map it reads.
                    List<String> existingFavoritesList = new ArrayList<>(existingFavorites.keySet());

                    for (String favorite : existingFavoritesList) {

                        String key = favorite;
                        String value = existingFavorites.get(key);

                        favoritesForCurrentEntity.put(key, value);
                    }
                }

                //Add preselected favorites from db
                String[] projection = new String[]{EntityColumns._ID, EntityColumns.UUID, EntityColumns.TIMESTAMP};
                // The column order in the projection fixes the indexes read below: 1 is the uuid
                // and 2 is the timestamp.
                Cursor cursor = DBQueriesProvider.getQueryForEntity(context, databaseEntity, projection, selection, null).toCursor(context);

                if (cursor != null) {

                    while (cursor.moveToNext()) {

                        String uuid = cursor.getString(1);
                        String timestamp = cursor.getString(2);

                        // A null timestamp is stored as an empty string, because org.json drops a
                        // key whose value is null and the favourite would vanish on write.
                        if (TextUtils.isEmpty(timestamp)) {
                            timestamp = "";
                        }

                        //If item already exists into the json favorites just keep its value
                        //Else add value from db
                        if (!itemIsInFavorites(databaseEntity, uuid)) {
                            // The check reads the map still held in favorites, which is the
                            // disk-loaded one; the new map is put only after the loop. If the
                            // database returns the same uuid twice, the later row overwrites the
                            // earlier one.
                            favoritesForCurrentEntity.put(uuid, timestamp);
                        }
                    }

                    // Closed only when a cursor was returned. Rows are read forward from before
                    // the first row.
                    cursor.close();
                }

                // Every stored entity ends up with a map, an empty one when neither disk nor
                // database had entries.
                favorites.put(databaseEntity, favoritesForCurrentEntity);
            }

            // Set even when nothing new came from the database, so a write is always requested
            // unless a store task is still pending or running.
            favoritesModified = true;
            storeFavoritesAndNotesToDisk();
        }
    }

    /**
     * Favourites are written before notes; each manager decides on its own whether anything needs
     * writing.
     */
    public void storeFavoritesAndNotesToDisk() {

        //Favorites
        storeFavoritesToDisk();

        //Notes
        getNotesManager().storeNotesToDisk();
    }

    /**
     * Synchronized with the other mutators and the JSON conversion. The alias is resolved by name,
     * so variant aliases share one map. Adding a uuid again replaces its timestamp with the
     * current time. The change is held only in memory until storeFavoritesAndNotesToDisk runs.
     */
    public synchronized void addItemToFavorites(DatabaseEntityHelper.DatabaseEntityAliases entity, String uuid) {

        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entity.name());

        if (resolvedEntityAlias != null) {

            if (null != favorites) {

                HashMap<String, String> favoritesForCurrentEntity = favorites.get(resolvedEntityAlias);
                if (favoritesForCurrentEntity == null) {
                    favoritesForCurrentEntity = new HashMap<>();
                    favorites.put(resolvedEntityAlias, favoritesForCurrentEntity);
                }

                String timestamp = ISO8601.now();
                favoritesForCurrentEntity.put(uuid, timestamp);

                favoritesModified = true;
            }
        }
    }

    /**
     * Expects a map to exist already for the resolved alias, as it does after loading. Removing a
     * uuid that is absent still sets the flag.
     */
    public synchronized void removeItemFromFavorites(DatabaseEntityHelper.DatabaseEntityAliases entity, String uuid) {

        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entity.name());

        if (resolvedEntityAlias != null) {

            if (null != favorites) {

                HashMap<String, String> favoritesForCurrentEntity = favorites.get(resolvedEntityAlias);
                favoritesForCurrentEntity.remove(uuid);

                if (0 == favoritesForCurrentEntity.size()) {
                    // The emptied map is swapped for a new empty one; the entity key stays
                    // present, so counts read zero.
                    favorites.put(resolvedEntityAlias, new HashMap<String, String>());
                }
                favoritesModified = true;

            }
        }
    }

    /**
     * Clears only the entities in canBeFavoriteEntities; MORE_TAB and LOCATION entries are kept.
     * Nothing is written until a later store call.
     */
    public synchronized void deleteFavorites() {

        List<String> canBeFavoriteEntitiesList = new ArrayList<>(Arrays.asList(canBeFavoriteEntities));

        for (String s : canBeFavoriteEntitiesList) {

            DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(s);

            if (resolvedEntityAlias != null) {
                if (null != favorites) {
                    favorites.put(resolvedEntityAlias, new HashMap<String, String>());
                }
            }
        }
        favoritesModified = true;
    }

    /**
     * Counts only entities reachable from the configured tabs. Two tab names that resolve to the
     * same alias add that alias's uuids twice.
     */
    public int getFavoritesCount() {

        return getFavoriteUuids().size();
    }

    /**
     * Returns 0 for an alias that does not resolve or has no map.
     */
    public int getFavoritesCountForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {

        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entity.name());

        if (resolvedEntityAlias != null) {

            if (null != favorites) {

                HashMap<String, String> favoritesForCurrentEntity = favorites.get(resolvedEntityAlias);
                if (null != favoritesForCurrentEntity) {
                    return favoritesForCurrentEntity.size();
                }
            }
        }
        return 0;
    }

    /**
     * Resolves the alias, then leaves the string's format to DBQueriesProvider, which receives the
     * whole favourites map.
     */
    public String getFavoriteUuidsStringForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {

        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entity.name());
        return DBQueriesProvider.getFavoriteUuidsStringForEntity(resolvedEntityAlias, favorites);
    }

    /**
     * Concatenates uuids in tab order. The order within one entity follows HashMap iteration and
     * is not stable.
     */
    public ArrayList<String> getFavoriteUuids() {

        ArrayList<String> uuidList = new ArrayList<>();
        String[] favoritesList = getFavoriteEntitiesArray();

        for (String s : favoritesList) {

            DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(s);

            HashMap<String, String> favoritesMap = favorites.get(resolvedEntityAlias);

            if (null != favoritesMap) {
                ArrayList<String> favouritesForEntityUuids = new ArrayList<>(favoritesMap.keySet());
                uuidList.addAll(favouritesForEntityUuids);
            }
        }
        return uuidList;
    }

    /**
     * Uses the alias exactly as given, without resolving it. Returns null, not an empty list, when
     * the alias has no map.
     */
    public ArrayList<String> getFavoriteUuidsForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {

        HashMap<String, String> favoritesForCurrentEntity = favorites.get(entity);
        if (null != favoritesForCurrentEntity) {

            ArrayList<String> favouritesForEntityUuids = new ArrayList<>(favoritesForCurrentEntity.keySet());

            return favouritesForEntityUuids;
        }
        return null;
    }

    /**
     * Resolves the alias and lets DBQueriesProvider build the query from the whole map.
     */
    public String getFavoriteUuidsQueryForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {

        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entity.name());
        return DBQueriesProvider.getFavoriteUuidsQueryForEntity(resolvedEntityAlias, favorites);
    }

    /**
     * False when the alias does not resolve, has no map, or lacks the uuid.
     */
    public boolean itemIsInFavorites(DatabaseEntityHelper.DatabaseEntityAliases entity, String uuid) {

        DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(entity.name());

        if (resolvedEntityAlias != null) {

            if (null != favorites) {

                HashMap<String, String> favoritesForCurrentEntity = favorites.get(resolvedEntityAlias);

                if (null != favoritesForCurrentEntity) {
                    return (favoritesForCurrentEntity.containsKey(uuid));
                }
            }
        }
        return false;
    }

    /**
     * Matches the entity name directly, without resolving it. Example: BRAND gives false here even
     * though deleteFavorites clears it, while SESSION gives true.
     */
    public boolean entityCanBeAddedToFavorites(DatabaseEntityHelper.DatabaseEntityAliases entity) {

        List<String> canBeFavoriteEntitiesList = new ArrayList<>(Arrays.asList(canBeFavoriteEntities));
        //Brands cannot be added to favorites here
        canBeFavoriteEntitiesList.remove(DatabaseEntityHelper.DatabaseEntityAliases.BRAND.name());

        return canBeFavoriteEntitiesList.contains(entity.name());
    }

    /**
     * Changes only an existing map and does not set the dirty flag, so the new timestamp reaches
     * disk only with the next flagged write.
     */
    public void updateFavoriteTimestampForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity, String uuid, String timestamp) {

        HashMap<String, String> favoritesForCurrentEntity = favorites.get(entity);
        if (favoritesForCurrentEntity != null) {
            favoritesForCurrentEntity.put(uuid, timestamp);
        }
    }

    /**
     * Null when either the alias or the uuid is absent. The alias is used unresolved.
     */
    public String getFavoriteTimestampForEntity (DatabaseEntityHelper.DatabaseEntityAliases entity, String uuid) {

        HashMap<String, String> favoritesForCurrentEntity = favorites.get(entity);
        if(favoritesForCurrentEntity != null) {
            return favoritesForCurrentEntity.get(uuid);
        }
        return null;
    }

    /**
     * Each entity's map is replaced, so in-memory entries not yet written are lost.
     */
    private void loadCurrentEventFavoritesFromDisk() {

        List<String> entitiesList = Arrays.asList(favoriteEntities);

        for (String s : entitiesList) {

            DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(s);
            loadCurrentEventFavoritesFromDiskForEntity(resolvedEntityAlias);
        }
    }

    /**
     * A map is put for the entity even when the file is missing, leaving it empty.
     */
    private void loadCurrentEventFavoritesFromDiskForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {

        HashMap<String, String> favoritesForCurrentEntity = new HashMap<>();

        // The result is an empty object when the file is missing or cannot be read. It is null
        // only if FileUtils returns null.
        JSONObject jsonObject = getFavoriteJsonObjectForEntity(entity);
        if (null != jsonObject) {

            Iterator i = jsonObject.keys();

            while (i.hasNext()) {

                try {

                    // A JSONException skips only the current key; the remaining keys are still
                    // read.
                    String uuid = (String) i.next();
                    String timestamp = (String) jsonObject.get(uuid);
                    favoritesForCurrentEntity.put(uuid, timestamp);

                } catch (JSONException e) {

                    e.printStackTrace();
                }
            }
        }
        favorites.put(entity, favoritesForCurrentEntity);
    }

    /**
     * doInBackground writes all files on a worker thread. onPreExecute clears the modified flag
     * before the write reads the maps, so a change made during the write sets it again, and
     * onPostExecute then writes once more.
     */
    public class StoreFavoritesToDiskTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {

            // Runs on the calling thread when execute is called, before doInBackground starts.
            favoritesModified = false;
        }

        @Override
        protected Void doInBackground(Void... params) {

            writeAllEntitiesFavoritesToFile();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);
            if (favoritesModified) {

                // The field is replaced so storeFavoritesToDisk checks this new task's status and
                // does not start a parallel write.
                storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                storeFavoritesToDiskTask.execute();
            }
        }

        /**
         * Writes an entity only when JsonStorageUtils reports true for its file.
         * getCurrentEventFavoritesFileForEntity returns null for a file that does not exist, so
         * that check comes first.
         */
        private void writeAllEntitiesFavoritesToFile() {

            List<String> entitiesList = Arrays.asList(favoriteEntities);
            for (String s : entitiesList) {
                if (JsonStorageUtils.createFavoritesOrNotesJsonFileForCurrentEventForEntity(s, FAVORITES_FILE_NAME)) {

                    DatabaseEntityHelper.DatabaseEntityAliases resolvedEntityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(s);
                    writeFavoritesToFile(resolvedEntityAlias);
                }
            }
        }

        private void writeFavoritesToFile(DatabaseEntityHelper.DatabaseEntityAliases entity) {

            // Reached only after the creation check above returned true for this entity.
            File currentFavoriteFile = getCurrentEventFavoritesFileForEntity(entity);
            String currentFavoriteFilePath = currentFavoriteFile.getAbsolutePath();

            // An entity without a map is not written, and its file keeps its earlier contents.
            HashMap<String, String> favoritesForCurrentEntity = favorites.get(entity);
            if (favoritesForCurrentEntity != null) {
                // The conversion locks the manager, so the snapshot cannot overlap add, remove or
                // delete.
                JSONObject jsonObject = getJsonObjectFromHashMap(favoritesForCurrentEntity);

                try {

                    // FileWriter truncates the file, so each write replaces the whole object.
                    FileWriter file = new FileWriter(currentFavoriteFilePath);
                    file.write(jsonObject.toString());

                    System.out.println("Successfully Copied Favorite JSON Object to " + entity + " File...");

                    file.flush();
                    file.close();

                } catch (IOException e) {

                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Starts a write only when the flag is set and no earlier task exists or that task has
     * FINISHED. A call made while a task is pending or running is dropped, not queued; the running
     * task writes its changes when it ends.
     */
    private void storeFavoritesToDisk() {

        if (isFavoritesModified()) {
            if (null != storeFavoritesToDiskTask) {

                // A PENDING or RUNNING task makes this call do nothing.
                if (storeFavoritesToDiskTask.getStatus() == AsyncTask.Status.FINISHED) {

                    storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                    storeFavoritesToDiskTask.execute();
                }
            } else {

                storeFavoritesToDiskTask = new StoreFavoritesToDiskTask();
                storeFavoritesToDiskTask.execute();
            }
        }
    }

    /**
     * Read failures are printed and swallowed, so the caller sees them as an empty object and
     * loads no favourites.
     */
    private JSONObject getFavoriteJsonObjectForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {

        JSONObject jsonFavourites = new JSONObject();

        try {

            File currentEventFavoritesFile = getCurrentEventFavoritesFileForEntity(entity);
            if (null != currentEventFavoritesFile) {

                jsonFavourites = FileUtils.getJSONObjectFromJSONFile(currentEventFavoritesFile);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonFavourites;
    }

    /**
     * The event identifier is joined to the storage path by plain concatenation, so that path must
     * end with a separator. Returns null when no event is current or the file does not exist.
     */
    private File getCurrentEventFavoritesFileForEntity(DatabaseEntityHelper.DatabaseEntityAliases entity) {

        String eventFolder = MultiEventsApplication.getInstance().getExternalUserDataStoragePath();
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        if (currentEvent != null) {
            String currentEventFolderName = currentEvent.getIdentifier();

            // The file name is the entity's string form followed by FAVORITES_FILE_NAME.
            File pathname = new File(eventFolder + currentEventFolderName, entity + FAVORITES_FILE_NAME);

            if (!pathname.exists()) {
                return null;
            }
            return pathname;
        }

        return null;
    }

    /**
     * Each uuid key becomes a string property. Empty timestamps are kept, while a null value
     * leaves the key out of the object.
     */
    private synchronized JSONObject getJsonObjectFromHashMap(HashMap<String, String> map) {

        JSONObject jsonObject = new JSONObject();

        Enumeration items = Collections.enumeration(map.keySet());

        while (items.hasMoreElements()) {

            String uuid = (String) items.nextElement();
            String timestamp = map.get(uuid);

            try {
                jsonObject.put(uuid, timestamp);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }

}
