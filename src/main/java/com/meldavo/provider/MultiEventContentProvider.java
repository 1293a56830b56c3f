/*
 * Serves the app's event tables through the standard ContentProvider calls, backed by one SQLite
 * file whose path comes from the current event. The uri matcher maps each table name to its index
 * in TABLE_NAMES, so query, update, insert and delete turn a uri into a table name by indexing
 * that array, and addContentProviderURI must have run before any of them. A single static
 * DatabaseHelper is created lazily and shared by provider instances and the static helpers.
 * bulkInsert is used as a command channel to close or open it, so a close followed by a later
 * access picks up the path of whatever event is current then. Writes notify observers of the uri
 * at once, or collect it in uriVector while bulkInsertingEnabled is true.
 */
package com.meldavo.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.logging.LoggingUtils;

import java.util.Vector;

/**
 * This class is used to provide Content Provider for all Events in database
 */
public class MultiEventContentProvider extends ContentProvider {

    /**
     * Static and null until addContentProviderURI runs; its match codes are array indexes into
     * TABLE_NAMES.
     */
    private static UriMatcher sUriMatcher;
    /**
     * Static, so every provider instance and the static helpers isDatabaseOpen and
     * getCurrentDatabase see the same helper; it is null before the first access and again after a
     * close action.
     */
    private static DatabaseHelper dbHelperWriter;

    /**
     * While true, update, insert and delete skip notifyChange and add their uri to uriVector
     * instead.
     */
    private boolean bulkInsertingEnabled = false;
    // Uris collected while bulk inserting is enabled.
    private Vector<Uri> uriVector = new Vector<Uri>();
    // List of tables used in this content provider.
    public static String[] TABLE_NAMES = {
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.DOCUMENT),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BRAND),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.CONTACT_DETAIL),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LOCATION),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PERSON),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SESSION),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.VERSION),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.TRACK),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SOCIAL_MEDIA),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.PRODUCT_CATEGORY),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.BOOTH_LOCATION),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EVENT_NEWS_ENCLOSURES),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.NODE),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.EDGE),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MODERATOR),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.MAP_ANNOTATION),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.LISTS),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.ATTENDEES),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SHORTEST_PATH),
            DatabaseEntityHelper.getTableName(DatabaseEntityHelper.DatabaseEntityAliases.SURVEY)
    };

    private class DatabaseHelper extends SQLiteOpenHelper {

        /**
         * Version 1 is passed here, so onUpgrade only runs if an existing file reports a different
         * version.
         */
        DatabaseHelper(Context context, String database) {
            super(context, database, null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // When the database handed in is read-only, it is replaced by a writable one so the
            // version and size limit below can be set.
            if (db.isReadOnly()) {
                db = getWritableDatabase();
                db.setVersion(1);
            }
            // We have to limit the database size. Without this we could get error: SQLiteFullException.
            // For now we limit to 20 Mb.
            db.setMaximumSize(20000000);

        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Only the stored version number is changed; no tables are altered on upgrade.
            db.setVersion(newVersion);
        }
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * Synchronized so concurrent callers build at most one helper. getDatabasePath can return
     * null, and SQLiteOpenHelper treats a null name as an in-memory database.
     */
    private synchronized DatabaseHelper getDatabaseHelper() {
        if (dbHelperWriter == null) {
            dbHelperWriter = new DatabaseHelper(getContext(), getDatabasePath());
        }
        return dbHelperWriter;
    }

    /**
     * Adds URI paths which we are monitoring.
     */
    public static void addContentProviderURI() {
        // The matcher is built once; later calls leave it unchanged even if TABLE_NAMES or the
        // authority differ.
        if (MultiEventContentProvider.sUriMatcher == null) {
            MultiEventContentProvider.sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
            // Each table name is matched to its index in TABLE_NAMES.
            for (int i = 0; i < MultiEventContentProvider.TABLE_NAMES.length; i++) {
                // Using i as the match code lets callers index TABLE_NAMES directly with the
                // result, so the fifth name, the EVENT table, matches with code 4.
                MultiEventContentProvider.sUriMatcher.addURI(MultiEventsApplication.getInstance().getContentProvider(), MultiEventContentProvider.TABLE_NAMES[i], i);
            }
        }
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

        Cursor cursor = null;

        try {
            // Any exception here, including an index error from a uri the matcher does not know
            // (code -1), is caught below, and the method returns null.
            SQLiteDatabase db = getDatabaseHelper().getReadableDatabase();
            // A sort order ending with "raw" marks the selection as a complete raw SQL query.
            if (sortOrder != null && sortOrder.endsWith("raw")) {
                // The marker is removed and the rest is kept as an ORDER BY clause. For example
                // "name ASC raw" becomes "name ASC", and the query becomes the selection followed
                // by " order by name ASC"; plain "raw" leaves the selection as it is.
                sortOrder = sortOrder.replace("raw", "").trim();
                String query = selection + (TextUtils.isEmpty(sortOrder) ? "" : " order by " + sortOrder);
                cursor = db.rawQuery(query, selectionArgs);
            } else {
                cursor = db.query(MultiEventContentProvider.TABLE_NAMES[MultiEventContentProvider.sUriMatcher.match(uri)], projection, selection, selectionArgs, null, null, sortOrder);
            }
            // Registering the uri lets observers of this cursor be told when update, insert or
            // delete later call notifyChange on the same uri.
            cursor.setNotificationUri(getContext().getContentResolver(), uri);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return cursor;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues values, String where, String[] whereArgs) {
        // This lookup sits outside the try block, so an unmatched uri throws to the caller instead
        // of returning 0.
        String tableName = MultiEventContentProvider.TABLE_NAMES[MultiEventContentProvider.sUriMatcher.match(uri)];
        int affected = 0;
        try {
            affected = getDatabaseHelper().getWritableDatabase().update(tableName, values, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The notification is sent even when the update failed and affected stayed 0.
        if (!bulkInsertingEnabled) {
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            // Each uri is stored once, however many writes hit that table.
            if (uriVector != null && !uriVector.contains(uri)) {
                uriVector.add(uri);
            }
        }
        return affected;
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        try {
            ContentValues cv;
            if (values != null) {
                // Copying keeps the caller's values unchanged and gives insert a non-null object
                // when null was passed.
                cv = new ContentValues(values);
            } else {
                cv = new ContentValues();
            }
            String tableName = MultiEventContentProvider.TABLE_NAMES[MultiEventContentProvider.sUriMatcher.match(uri)];
            long id = getDatabaseHelper().getWritableDatabase().insert(tableName, null, cv);
            // Observers are notified on the table uri, not on the row uri that is returned.
            if (!bulkInsertingEnabled && id > 0) {
                // The new row id is appended as a path segment, so id 7 gives the table uri
                // followed by "/7".
                Uri resultUri = ContentUris.withAppendedId(uri, id);
                getContext().getContentResolver().notifyChange(uri, null);

                return resultUri;
            } else {
                // This branch also runs when insert failed, so a failed insert still records the
                // uri before returning null.
                if (!uriVector.contains(uri)) {
                    uriVector.add(uri);
                }
                if (id < 0) {
                    return null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        // Reached during bulk mode after a successful insert, or when the id is 0, and returns the
        // table uri without an id.
        return uri;
    }

    @Override
    public int delete(@NonNull Uri uri, String where, String[] whereArgs) {
        String tableName = MultiEventContentProvider.TABLE_NAMES[MultiEventContentProvider.sUriMatcher.match(uri)];
        // Stays -1 only if delete threw an exception.
        int results = -1;
        try {
            results = getDatabaseHelper().getWritableDatabase().delete(tableName, where, whereArgs);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Observers are notified only when at least one row was removed; otherwise the uri is
        // recorded in uriVector.
        if (!bulkInsertingEnabled && results > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        } else {
            try {
                if (!uriVector.contains(uri)) {
                    uriVector.add(uri);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return results;
    }

    public static final int BULK_INSERT_ACTION_CLOSE = 1;
    public static final int BULK_INSERT_ACTION_OPEN = 2;

    /**
     * Closes or opens the database depending on the "action" value of the first ContentValues.
     */
    @Override
    public int bulkInsert(@NonNull Uri uri, @NonNull ContentValues[] cv) {
        int result = 0;
        int action = 0;
        if (cv != null) {
            // Only the first element is read; its "action" entry selects the command, and any
            // other value does nothing.
            action = cv[0].getAsInteger("action");
        }
        switch (action) {
            case BULK_INSERT_ACTION_CLOSE:
                synchronized (this) {
                    // getDatabaseHelper builds a helper when none exists, so this branch always
                    // runs and closes some helper. Clearing the field makes the next access create
                    // a new helper for the current event's path.
                    if (getDatabaseHelper() != null) {
                        dbHelperWriter.close();
                        dbHelperWriter = null;
                    }
                }
                break;
            case BULK_INSERT_ACTION_OPEN:
                getDatabaseHelper();
                break;
        }

        // Always 0, because no rows are inserted by this method.
        return result;
    }


    /**
     * Get path to database.
     *
     * @return path to database.
     */
    private String getDatabasePath() {
        // Returns null when no event is current or when reading its "android_data" configuration
        // fails. The failure is logged, not thrown.
        String databasePath = null;
        try {
            Event event = EventsManager.getInstance().getCurrentEvent();
            if (event != null) {
                databasePath = ((DataConfiguration) event.getConfiguration("android_data")).getDatabasePath();
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Database path cannot be found." +
                    " Attempt to restore data. (The app did not crash.)", e);
        }
        return databasePath;
    }

    /**
     * Asks the content provider to close the database.
     */
    public static void closeDatabase(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("action", BULK_INSERT_ACTION_CLOSE);
        // The EVENT uri only routes the call to this provider; bulkInsert ignores the uri and acts
        // on the "action" value.
        context.getContentResolver().bulkInsert(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT), new ContentValues[]{cv});
    }

    /**
     * Asks the content provider to open the database.
     */
    public static void openDatabase(Context context) {
        ContentValues cv = new ContentValues();
        cv.put("action", BULK_INSERT_ACTION_OPEN);
        context.getContentResolver().bulkInsert(DatabaseUtils.getContentUri(DatabaseEntityHelper.DatabaseEntityAliases.EVENT), new ContentValues[]{cv});
    }


    public static boolean isDatabaseOpen() {
        // False before the first access and after a close action. When a helper exists,
        // getReadableDatabase may itself open the file.
        return dbHelperWriter != null && dbHelperWriter.getReadableDatabase().isOpen();
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // Every uri reports an empty MIME type.
        return "";
    }

    /**
     * @return Current database Object
     */
    public static SQLiteDatabase getCurrentDatabase() {
        // Returns null when the static helper is absent. Otherwise it returns the helper's
        // readable database, opening it if needed.
        if (dbHelperWriter != null) {
            return dbHelperWriter.getReadableDatabase();
        } else {
            return null;
        }
    }
}
