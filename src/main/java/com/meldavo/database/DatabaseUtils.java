/*
 * Static helpers over the current event's SQLite data. They build per-entity content URIs, read
 * single rows or counts through the content resolver or DBQuery objects, and carry user rows
 * (event news) from one database file to another. Both copy entry points,
 * copyUserValuesFromPreviousToCurrentDatabase and
 * copyUserDataOnAllAvailableLanguageUpdateDatabases, end in copyUserValuesToDatabase, which opens
 * the two files directly and hands them to copyEventNewsToDatabase. State shared between calls
 * lives outside the class: the stored previous database path in the event's shared preferences,
 * and the content provider's open database, which the update helpers close before touching files.
 * Most query helpers close their cursors and return an empty string, null or false when nothing
 * matches.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.map.Vertex;
import com.meldavo.map.navigation.ShortestPath;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.permissions.PermissionsManager;
import com.meldavo.provider.MultiEventContentProvider;
import com.meldavo.utils.FileUtils;
import com.meldavo.utils.MeglinkUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Vector;

public class DatabaseUtils {

    /**
     * Shared-preferences key in the event preferences holding the database path whose user rows
     * were last carried over; compared with the configured path to decide whether a copy is still
     * due.
     */
    public static final String DATABASE_NAME_PREVIOUS_FILE_PATH = "DATABASE_NAME_PREVIOUS_FILE_PATH";
    public static final int DATABASE_VERSION = 1;

    /**
     * The table name for the alias is appended as one path segment to the application's base
     * content URI, so a table T is addressed as the base URI followed by /T.
     */
    public static Uri getContentUri(DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        String tableName = DatabaseEntityHelper.getTableName(entityAlias);
        return Uri.withAppendedPath(MultiEventsApplication.getInstance().getContentURI(), tableName);
    }

    /**
     * Only event news rows are copied. Any exception is printed and swallowed; the result tells
     * whether the copy succeeded.
     */
    public static boolean copyUserValuesToDatabase(File databasePreviousFile, File databaseCurrentFile) {
        LoggingUtils.logd("inside copyUserValuesToDatabase");
        SQLiteDatabase databasePrevious = null;
        SQLiteDatabase databaseCurrent = null;
        try {
            // The source is opened read-only so it is never modified; if either file cannot be
            // opened, openDatabase throws, the catch returns false, and finally closes only the
            // handles that were actually opened.
            databasePrevious = SQLiteDatabase.openDatabase(databasePreviousFile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            databaseCurrent = SQLiteDatabase.openDatabase(databaseCurrentFile.getPath(), null, SQLiteDatabase.OPEN_READWRITE);

            copyEventNewsToDatabase(databasePrevious, databaseCurrent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {
            if (databasePrevious != null) {
                databasePrevious.close();
            }
            if (databaseCurrent != null) {
                databaseCurrent.close();
            }
        }

    }

    private static void copyEventNewsToDatabase(SQLiteDatabase databasePrevious, SQLiteDatabase databaseCurrent) {
        String whereClause = null;
        String[] whereArgs = null;
        String[] projection = null;
        // Null projection, selection and arguments read every column of every event news row in
        // the source file.
        Cursor cursor = databasePrevious.query(DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS), projection, whereClause, whereArgs, null, null, null);

        if (cursor != null) {
            String[] columnNames = cursor.getColumnNames();
            // One ContentValues is reused for all rows; every row has the same columns, so each
            // row overwrites all keys set by the one before.
            ContentValues contentValues = new ContentValues();

            while (cursor.moveToNext()) {
                for (String columnName : columnNames) {
                    // Each value is read as text whatever its stored type.
                    contentValues.put(columnName, cursor.getString(cursor.getColumnIndex(columnName)));
                }
                // The source row id is dropped so the target assigns its own; with
                // CONFLICT_REPLACE, a row clashing on another unique constraint replaces the
                // existing target row instead of failing the insert.
                contentValues.remove(EntityColumns.EVENT_NEWS._ID);
                databaseCurrent.insertWithOnConflict(DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS), null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
            }

            cursor.close();
        }
    }

    /**
     * Returns null when the cursor is null, has no rows, or the query throws; otherwise every
     * projected column of the first row in orderBy order. No selection arguments are passed, so
     * any values must already be inside whereClause.
     */
    public static ContentValues getFirstRowValues(Context context, DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String[] projection, String whereClause, String orderBy) {
        ContentValues row = null;
        try {
            Uri entityUri = getContentUri(entityAlias);
            Cursor resultCursor = context.getContentResolver().query(entityUri, projection, whereClause, null, orderBy);
            if (resultCursor != null) {
                if (resultCursor.moveToFirst()) {
                    row = new ContentValues();
                    copyCursorToContentValues(resultCursor, row);

                }
                resultCursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return row;
    }

    /**
     * Copies only the row the cursor is currently on, so the caller must have moved it to a row
     * first. A column whose name contains "binary" anywhere, such as x_binary, is read as a blob;
     * every other column is read as text, so numbers arrive as strings.
     */
    public static void copyCursorToContentValues(Cursor cursor, ContentValues values) {
        int columnCount = cursor.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            String columnName = cursor.getColumnName(i);
            if (columnName.contains("binary")) {
                values.put(columnName, cursor.getBlob(i));
            } else {
                values.put(columnName, cursor.getString(i));
            }
        }
    }

    public static String getMenuItemTitleFromDatabase(Context context, String uuid, DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        // Stays empty when the cursor is null or no row has this uuid. String.valueOf turns a null
        // uuid into the text null, which is then searched for literally.
        String menuItemTitle = "";
        
        //get data from DB
        // quotes are doubled so the uuid stays inside the SQL string literal
        DBQuery query = DBQueriesProvider.getQueryForEntity(context, entityAlias, new String[]{EntityColumns._ID, EntityColumns.TITLE}, EntityColumns.UUID + " ='" + String.valueOf(uuid).replace("'", "''") + "'", null);
        Cursor cursor = query.toCursor(context);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                menuItemTitle = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
            }
            cursor.close();
        }
        
        return menuItemTitle;
    }

    public static String getTitleForMenuItemWithMeglink(Context context, String meglink){
        String where;
        // Both the entity alias and the uuid come from the meglink; when no alias can be derived,
        // no query runs and the empty title is returned.
        String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        // quotes are doubled so the uuid stays inside the SQL string literal
        where = EntityColumns.UUID + " ='" + String.valueOf(uuid).replace("'", "''") + "'";

        String title = "";
        DatabaseEntityHelper.DatabaseEntityAliases device = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        if (device != null) {
            Uri entityUri = getContentUri(device);
            String[] projection = {EntityColumns._ID, EntityColumns.TITLE};
            Cursor resultCursor = context.getContentResolver().query(entityUri, projection, where, null, null);
            if (resultCursor != null) {
                if (resultCursor.moveToFirst()) {
                    title = resultCursor.getString(resultCursor.getColumnIndex(EntityColumns.TITLE));
                }
                resultCursor.close();
            }
        }

        return title;
    }

    /**
     * Copies the user data of the current android_data database onto every database file
     * found in the android_data update package.
     */
    public static boolean copyUserDataOnAllAvailableLanguageUpdateDatabases(Context context) {
        LoggingUtils.logd("inside copyUserDataOnAllAvailableLanguageUpdateDatabases");
        try {
            // Without a current event nothing is copied and the method still returns true.
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event != null) {
                String eventIdentifier = event.getIdentifier();
                File currentPackage = PackageManager.getInstance().getSubpackageDirectory(eventIdentifier, "android_data");
                File updatePackage = PackageManager.getInstance().getSubpackageUpdateDirectory(eventIdentifier, "android_data");
                String androidDataVersion = ((DataConfiguration) event.getConfiguration("android_data")).getDatabaseName();

                // The provider's database is closed before its file is opened directly below; this
                // method does not reopen it.
                MultiEventContentProvider.closeDatabase(context);

                String directoryUpdate = updatePackage.getPath() + File.separator + "android_data";

                for (String filePath : FileUtils.getListOfFilesInDirectory(directoryUpdate)) {
                    // Only file names starting with "database" are targets, and each receives
                    // event news from the same current database file. The boolean from
                    // copyUserValuesToDatabase is not checked, so one failed target neither stops
                    // the others nor changes the true result.
                    if (filePath.startsWith("database")) {
                        File currentDatabase = new File(currentPackage.getPath() + File.separator + androidDataVersion);
                        File database = new File(directoryUpdate + File.separator +  filePath);
                        copyUserValuesToDatabase(currentDatabase, database);
                    }
                }
            }
            return true;
        } catch (Exception e) {
            // Any exception, such as a missing android_data configuration, is logged and reported
            // as false.
            LoggingUtils.logMessage("Copy user data on new database failed. (The app did not crash.)", e);
            return false;
        }
    }

    public static void copyUserValuesFromPreviousToCurrentDatabase(Context context) {
        //copy data from previous version of database
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
            String databaseCurrentVersionPath = ((DataConfiguration) event.getConfiguration("android_data")).getDatabasePath();
            String databasePreviousVersionPath = EventsManager.getEventSharedPreferences(context).getString(DATABASE_NAME_PREVIOUS_FILE_PATH, null);
            // Example: stored path A and configured path B differ, so A's rows are copied into B
            // and B is stored; the next call sees B equal to B and skips the copy. On the first
            // run nothing is stored, so no copy happens and only the current path is saved.
            if (!TextUtils.isEmpty(databasePreviousVersionPath) && !databaseCurrentVersionPath.equals(databasePreviousVersionPath)) {
                File databasePreviousVersion = new File(databasePreviousVersionPath);
                File databaseCurrentVersion = new File(databaseCurrentVersionPath);
                if (!copyUserValuesToDatabase(databasePreviousVersion, databaseCurrentVersion)) {
                    // The previous path stays stored, so a later call copies again.
                    return;
                }
            }
            // Stored when there was nothing to copy or the copy succeeded; a later call with the
            // same path copies nothing.
            EventsManager.getEventSharedPreferences(context).edit().putString(DATABASE_NAME_PREVIOUS_FILE_PATH, databaseCurrentVersionPath).apply();
        }
    }

    public static void restoreDataPackageAfterUnsuccessfulUpdate(Context context) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
            // Current and update package files for android_data are removed before the temporary
            // copy is renamed into place.
            event.deleteCurrentAndUpdatePackageFiles("android_data");
            MultiEventContentProvider.closeDatabase(context);
            event.renameTmpToCurrentPackageFile("android_data");
            // Reopened only after the rename so the provider reads the restored file; permissions
            // are then reapplied to that content and the configuration updated.
            MultiEventContentProvider.openDatabase(context);
            PermissionsManager.getInstance(context).applyContentPermissionsToCurrentEvent();
            event.getConfiguration("android_data").update();
        }
    }

    public static boolean downloadedDataPackageIsWaitingToBeInstalled() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
            File updatePackage = PackageManager.getInstance().getSubpackageUpdateDirectory(event.getIdentifier(), "android_data");
            // True only when the update directory exists and is a directory; a null directory or a
            // plain file gives false.
            return updatePackage != null && updatePackage.exists() && updatePackage.isDirectory();
        }
        return false;
    }

    public static void resetDataPackageVersion() {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event != null) {
            // The version is reset and update is then called on the same android_data
            // configuration.
            event.getConfiguration("android_data").resetVersion();
            event.getConfiguration("android_data").update();
        }
    }

    public static boolean isDatabaseReadable(Context context) {
        // The database counts as readable whenever Event.getVersion returns a non-empty string;
        // null or empty means not readable.
        return !TextUtils.isEmpty(Event.getVersion(context));
    }

    /**
     * Offers the favorites filter only when some, but not all, rows are marked. Example: 10 rows
     * with 3 marked gives true; 10 with 10 marked gives false; 0 with 0 gives false. The filter is
     * a column name inserted as is and compared with the literal '*'.
     */
    public static boolean isFavoritesFilterForEntityEnabled(Context context, DatabaseEntityHelper.DatabaseEntityAliases entity, String filter) {
        boolean filterAvailable = false;

        // get count of all rows
        DBQuery queryForEntity = DBQueriesProvider.getQueryForEntity(context, entity, new String[]{"count(*)"}, null, null);
        Cursor entityCursor = queryForEntity.toCursor(context);
        if (entityCursor != null && entityCursor.moveToFirst()) {
            int allEntitiesCount = entityCursor.getInt(0);

            // get count of favorites rows
            queryForEntity = DBQueriesProvider.getQueryForEntity(context, entity, new String[]{"count(*)"}, filter + "='*'", null);
            Cursor filteredCursor = queryForEntity.toCursor(context);
            if (filteredCursor != null && filteredCursor.moveToFirst()) {
                int allFilteredEntitiesCount = filteredCursor.getInt(0);
                filteredCursor.close();
                // The negated comparison is the same as filtered < all.
                filterAvailable = !(allFilteredEntitiesCount >= allEntitiesCount);
            }
            entityCursor.close();
        }

        return filterAvailable;
    }

    public static boolean isTracksForEntityEnabled(FragmentActivity activity, String whereClause, DatabaseEntityHelper.DatabaseEntityAliases entity) {
        boolean tracksAvailable = false;

        // NULLIF maps an empty track uuid to NULL, so rows with NULL and rows with an empty string
        // are both left out of the count.
        String where = "NULLIF(" + EntityColumns.TRACK_UUID + ", '') IS NOT NULL";
        if(!TextUtils.isEmpty(whereClause)) {
            where += " and " +  whereClause;
        }
        DBQuery queryForEntity = DBQueriesProvider.getQueryForEntity(activity, entity, new String[]{"count(" + EntityColumns.UUID + ")"}, where, null);
        Cursor entityCursor = queryForEntity.toCursor(activity);
        if (entityCursor != null) {
            if(entityCursor.moveToFirst()) {
                int allEntitiesCount = entityCursor.getInt(0);
                if(allEntitiesCount > 0){
                    // The cursor already has its single count row, so this moveToFirst is true and
                    // the result amounts to count > 0.
                    tracksAvailable = entityCursor.moveToFirst();
                }
            }
            entityCursor.close();
        }

        return tracksAvailable;
    }

    /**
     * Returns an open cursor over the day's sessions that the caller must close, or null when
     * there are none. Calendar.add by one DATE keeps the local wall-clock time, so a local
     * midnight start ends at the next local midnight even on days of 23 or 25 hours.
     */
    public static Cursor getCursorForSessionDay(FragmentActivity activity, long startOfDay, String filter) {
        Cursor resultCursor = null;
        Calendar calendar = Calendar.getInstance();

        calendar.setTimeInMillis(startOfDay);
        calendar.add(Calendar.DATE, 1);
        long startOfNextDay = calendar.getTimeInMillis();

        StringBuilder searchFilterBuilder = new StringBuilder();
        String whereClause = EntityColumns.SESSION.START_TIME_EPOCH + ">=" + startOfDay + " and " + EntityColumns.SESSION.START_TIME_EPOCH + "<" + startOfNextDay;
        if (!TextUtils.isEmpty(filter)) {
            // The extra filter is wrapped in parentheses so an OR inside it cannot widen the day
            // range: filter "a or b" becomes "(day range) and (a or b)".
            searchFilterBuilder.append("(").append(whereClause).append(") and (").append(filter).append(")");
        } else {
            searchFilterBuilder.append(whereClause);
        }
        whereClause = searchFilterBuilder.toString();

        DBQuery queryForEntity = DBQueriesProvider.getQueryForEntity(activity, DatabaseEntityHelper.DatabaseEntityAliases.SESSION, new String[]{EntityColumns.SESSION.START_TIME_EPOCH}, whereClause, null);
        Cursor dateCursor = queryForEntity.toCursor(activity);
        if (dateCursor != null && dateCursor.moveToFirst()) {
            if (dateCursor.getCount() > 0) {
                resultCursor = dateCursor;
            }
        } else if (dateCursor != null) {
            dateCursor.close();
        }

        return resultCursor;
    }

    /**
     * Selects the column inside count() and on its own. An unknown column makes SQLite reject the
     * query, and the exception is caught as false; a known column gives an aggregate row even on
     * an empty table, and its index is then found.
     */
    public static boolean columnInDBTableExists(Context context, DatabaseEntityHelper.DatabaseEntityAliases entityAlias, String columnName) {
        boolean columnExists = false;
        try {
            DBQuery dbQuery = new DBQuery();
            dbQuery.alias = entityAlias;
            dbQuery.selectPart = new String[]{"count(" + columnName + ")", columnName};

            Cursor menuItemCursor = dbQuery.toCursor(context);

            if (menuItemCursor != null) {
                if (menuItemCursor.getColumnIndex(columnName) == -1) {
                    columnExists = false;
                } else {
                    columnExists = true;
                }
                menuItemCursor.close();
            }
        } catch (Exception e) {
            columnExists = false;
        }
        return columnExists;
    }

    public static boolean isTablePopulated(Context context, DatabaseEntityHelper.DatabaseEntityAliases entityAlias) {
        DBQuery countQuery = new DBQuery();
        countQuery.alias = entityAlias;
        // Populated means the returned cursor holds at least one row; a null cursor counts as
        // empty.
        Cursor countCursor = countQuery.toCursor(context);
        if (countCursor == null) {
            return false;
        }
        boolean populated = countCursor.getCount() >= 1;
        countCursor.close();
        return populated;
    }

    public static ShortestPath getShortestPathFromDB(Context context, String nodeId) {
        ContentValues shortestPathValues;
        DBQuery shortestPathDBQuery = new DBQuery();
        shortestPathDBQuery.alias = DatabaseEntityHelper.DatabaseEntityAliases.SHORTEST_PATH;
        // A null nodeId becomes the text null through String.valueOf, and single quotes are
        // doubled to stay inside the literal.
        shortestPathDBQuery.wherePart = EntityColumns.SHORTEST_PATH.UUID + "='" + String.valueOf(nodeId).replace("'", "''") + "'";
        Cursor shortestPathCursor = shortestPathDBQuery.toCursor(context);

        shortestPathValues = shortestPathDBQuery.fromCursorToContentValues(shortestPathCursor);

        // A path is built only when fromCursorToContentValues gives values; otherwise the caller
        // receives null.
        if (shortestPathValues != null) {
            return new ShortestPath(context, shortestPathValues);
        }
        return null;
    }

    /**
     * True only when at least one row with this uuid is found; a null cursor or any exception
     * gives false.
     */
    public static boolean uuidForEntityExistsInDB(Context context, DatabaseEntityHelper.DatabaseEntityAliases alias, String uuid) {
        try {
            DBQuery dbQuery = new DBQuery();
            dbQuery.alias = alias;
            dbQuery.selectPart = new String[]{EntityColumns._ID};
            // quotes are doubled so the uuid stays inside the SQL string literal
            dbQuery.wherePart = EntityColumns.UUID + "='" + String.valueOf(uuid).replace("'", "''") + "'";
            Cursor cursor = dbQuery.toCursor(context);
            boolean exists = cursor != null && cursor.moveToFirst();
            if (cursor != null) {
                cursor.close();
            }
            if (exists) return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    /**
     * Defaults to accessible: an empty meglink, no alias, the NONE alias, or a uuid absent from
     * the table all return true. The result is false only when the uuid exists but the first-row
     * query built with the false flag returns no row.
     */
    public static boolean isMeglinkAccessible(Context context, String meglink){
        if(!TextUtils.isEmpty(meglink)) {
            DatabaseEntityHelper.DatabaseEntityAliases dbAlias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);

            if (dbAlias != null && !dbAlias.toString().equalsIgnoreCase(DatabaseEntityHelper.DatabaseEntityAliases.NONE.toString())) {
                String uuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
                // meglink contains a table name that is part of the database schema and an uuid that points to an item from that table
                if (DatabaseUtils.uuidForEntityExistsInDB(context, dbAlias, uuid)) {
                    DBQuery dbQuery = DBQueriesProvider.getFirstRowQueryForEntity(context, dbAlias, EntityColumns.UUID, uuid, false);
                    Cursor dbCursor = dbQuery.toCursor(context);

                    boolean newTransactionExists = dbCursor != null && dbCursor.moveToFirst();
                    if (dbCursor != null) {
                        dbCursor.close();
                    }

                    return newTransactionExists;
                }
            }
        }
        return true;
    }

    /**
     * split drops trailing empty strings and trims nothing: "a,b," gives [a, b], "a,,b" gives [a,
     * "", b], "a, b" gives [a, " b"], and "" gives one empty element. Null gives an empty vector.
     */
    public static Vector<String> getVectorFromCommaSeparatedString(String string) {
        if (string != null) {
            return new Vector<>(Arrays.asList(string.split(",")));
        } else {
            return new Vector<>();
        }
    }

    /**
     * Splits on each single space, so "a  b" with two spaces gives [a, "", b]; a null string gives
     * an empty vector.
     */
    public static Vector<String> getVectorFromSpaceSeparatedString(String string) {
        if (string != null) {
            return new Vector<>(Arrays.asList(string.split(" ")));
        } else {
            return new Vector<>();
        }
    }

    /**
     * Returns a vertex built from the first node row whose annotation uuid matches, with values
     * copied by copyCursorToContentValues, or null when the cursor is null or empty.
     */
    public static Vertex getNodeForAnnotation(Context context, String annotationUuid) {
        Vertex vertex = null;
        ContentValues vertexValues;
        DBQuery query = DBQueriesProvider.getNodeQuery(context, EntityColumns.ANNOTATION_UUID, annotationUuid, null);
        Cursor nodeCursor = query.toCursor(context);

        if(nodeCursor != null && nodeCursor.moveToFirst())  {
            vertexValues = new ContentValues();
            copyCursorToContentValues(nodeCursor, vertexValues);
            vertex = new Vertex(vertexValues);
        }
        if (nodeCursor != null) {
            nodeCursor.close();
        }
        return vertex;
    }
}
