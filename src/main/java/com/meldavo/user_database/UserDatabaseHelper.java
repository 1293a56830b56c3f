/*
 * Manages the SQLite file native_networking.sqlite at schema version 7 through one
 * application-wide helper, and builds the CREATE TABLE statements for its tables. The per-table
 * query classes use its generic insert, query and cursor-conversion helpers. Some table schemas
 * come from column arrays defined in those classes, others from column-to-Java-type maps turned
 * into SQL by createTableQuery and columnTypeToString. Writers call notifyObserversOnUIThread with
 * one of the observer ID constants, and every ContentObserver registered under that key is then
 * told of the change on the main thread.
 */
package com.meldavo.user_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionQueries;
import com.meldavo.nativenetworking.database.AttendeeSectionsAttendeesQueries;
import com.meldavo.nativenetworking.database.RatingQueries;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

public class UserDatabaseHelper extends SQLiteOpenHelper {
    public static final String INBOX_OBSERVER = "allConversations";
    public static final String ALL_ATTENDEES_OBSERVER = "allAttendees";
    public static final String ALL_MEETINGS_OBSERVER = "allMeetings";
    public static final String CURRENT_CONVERSATION_OBSERVER = "conversation";
    public static final String SECTION_INFO_OBSERVER = "sectionInfo";
    private static UserDatabaseHelper instance;
    /**
     * Maps an observer ID to the observers registered under it. registerContentObserver creates
     * each set on first use, and notifyObserversOnUIThread reads the sets on the main thread.
     */
    private Map<String, Set<ContentObserver>> contentObservers = new HashMap<String, Set<ContentObserver>>();

    /**
     * The helper is built from the application context, not the caller's, so the stored instance
     * keeps the application context.
     */
    public static UserDatabaseHelper getInstance(Context applicationContext) {
        if(instance == null) {
            instance = new UserDatabaseHelper(applicationContext.getApplicationContext(),
                    getNNDatabasePath(), null, 7);
        }
        return instance;
    }

    /**
     * Builds a CREATE TABLE IF NOT EXISTS statement from a column-name-to-type map. When id is
     * given, its entry is removed from the caller's map and written first as the primary key, with
     * AUTOINCREMENT only when auto is set and the key is an Integer. If id is absent from the map,
     * no key is written. With no id, an _id INTEGER autoincrement key is added. The other columns
     * follow in the map's iteration order.
     */
    public static String createTableQuery(String tableName, String id, boolean auto, Map<String, Class<?>> cols,
                                           String foreignKey, String references) {
        StringBuilder sb = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
        sb.append(tableName).append(" (");
        if(!TextUtils.isEmpty(id)) {
            Class<?> pKey = cols.remove(id);
            if(pKey != null) {
                String type = columnTypeToString(pKey);
                sb.append(id).append(" ").append(type).append(" PRIMARY KEY ");
                if(auto && pKey == Integer.class) {
                    sb.append(" AUTOINCREMENT ");
                }
                sb.append(",");
            }
        } else {
            sb.append("_id INTEGER PRIMARY KEY AUTOINCREMENT").append(",");
        }
        for (Map.Entry<String, Class<?>> entry : cols.entrySet()) {
            String key = entry.getKey();
            Class<?> pkType = entry.getValue();
            sb.append(key).append(" ").append(columnTypeToString(pkType)).append(",");
        }
        // Drops the trailing comma left by the last column, e.g. "UUID TEXT PRIMARY KEY ,READ
        // BOOLEAN," becomes "UUID TEXT PRIMARY KEY ,READ BOOLEAN".
        if(sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);
        if(!TextUtils.isEmpty(foreignKey)) {
            sb.append(", FOREIGN KEY (").append(foreignKey).append(" )");
        }
        if(!TextUtils.isEmpty(references)) {
            sb.append(" REFERENCES ").append(references);
        }
        sb.append(" ) ");
        return sb.toString();
    }

    /**
     * Maps Integer, String and Boolean to INTEGER, TEXT and BOOLEAN. Any other class, and null,
     * throws a NullPointerException that names the type.
     */
    private static String columnTypeToString(Class<?> pkType) {
        String stypeType;
        if(pkType == Integer.class) {
            stypeType = "INTEGER";
        } else if(pkType == String.class) {
            stypeType = "TEXT";
        } else if(pkType == Boolean.class) {
            stypeType = "BOOLEAN";
        } else {
            throw new NullPointerException(pkType + " has no mapping with Column Type");
        }
        return stypeType;
    }


    public UserDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }


    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL("PRAGMA foreign_keys=ON;");
        sqLiteDatabase.execSQL(attendeeSectionsCreateQuery());
        sqLiteDatabase.execSQL(getAttendeeTableCreateQuery());
        sqLiteDatabase.execSQL(getMessageTableCreateQuery());
        sqLiteDatabase.execSQL(getSpeedDatingTableCreateQuery());
        sqLiteDatabase.execSQL(getAttendeeSectionsAttendeesCreateQuery());
        sqLiteDatabase.execSQL(getCalendarEntriesCreateQuery());
        sqLiteDatabase.execSQL(getRatingTableCreateQuery());
    }

    /**
     * Drops only ATTENDEE_SECTIONS and ATTENDEES and then reruns onCreate. Every create statement
     * uses IF NOT EXISTS, so the other tables and their rows stay as they were. Databases coming
     * from version 1 then get TITLE and URL added to MESSAGES.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS ATTENDEE_SECTIONS");
        db.execSQL("DROP TABLE IF EXISTS ATTENDEES");
        onCreate(db);
        if(oldVersion == 1) {
            addMessagesTitleAndUrl(db);
        }
    }

    private String attendeeSectionsCreateQuery() {
        return createTableQuery("ATTENDEE_SECTIONS",
                AttendeeSectionQueries.columns);
    }

    private static String getAttendeeSectionsAttendeesCreateQuery() {
        return createTableQuery("ATTENDEE_SECTION_ATTENDEES",
                AttendeeSectionsAttendeesQueries.columns);
    }

    private static String getAttendeeTableCreateQuery() {
        return createTableQuery("ATTENDEES",
                AttendeeQueries.columns);
    }

    private static String getRatingTableCreateQuery() {
        return createTableQuery("RATING_TABLE",
                RatingQueries.columns);
    }

    private static String getCalendarEntriesCreateQuery() {
        return createTableQuery(CalendarEntriesQueries.TABLE_NAME,
                CalendarEntriesQueries.columns);
    }

    /**
     * Joins the column definitions with ", " into the table body, e.g. for CALENDAR_ENTRIES "(_id
     * INTEGER PRIMARY KEY AUTOINCREMENT, SESSION_UUID TEXT, ...)".
     */
    private static String createTableQuery(String tableName, String[] cols) {
        return "CREATE TABLE IF NOT EXISTS " + tableName + " (" + StringUtils.join(cols, ", ") + ")";
    }

    public static String getNNDatabasePath() {
        return "native_networking.sqlite";
    }

    /**
     * Messages are keyed by their UUID TEXT column and have no autoincrement id. The map is built
     * fresh on each call, which matters because createTableQuery removes the key entry from it.
     */
    private String getMessageTableCreateQuery() {
        HashMap<String, Class<?>> cols = new HashMap<String, Class<?>>();
        cols.put("UUID", String.class);
        cols.put("REMOTE_PARTICIPANT_UUID", String.class);
        cols.put("DATE", Integer.class);
        cols.put("TEXT", String.class);
        cols.put("IS_INCOMING", Boolean.class);
        cols.put("DELIVERY_STATUS", Boolean.class);
        cols.put("READ", Boolean.class);
        cols.put("EVENT_UUID", String.class);
        cols.put("RELATED_ENTITY_UUID", String.class);
        cols.put("TYPE", Integer.class);
        cols.put("MEETING_UUID", String.class);
        cols.put("MEETING_STATUS", String.class);
        cols.put("TITLE", String.class);
        cols.put("URL", String.class);

        return createTableQuery("MESSAGES", "UUID",
                false, cols, null, null);
    }

    private String getSpeedDatingTableCreateQuery() {
        HashMap<String, Class<?>> cols = new HashMap<String, Class<?>>();
        cols.put("UUID", String.class);
        cols.put("END_DATE", String.class);
        cols.put("START_DATE", String.class);
        cols.put("REMOTE_ATTENDEE_UUID", String.class);
        cols.put("INITIATED_BY_REMOTE_ATTENDEE", Boolean.class);
        cols.put("STATUS", Integer.class);
        cols.put("LOCATION", String.class);
        cols.put("READ", Boolean.class);

        return createTableQuery("MEETING", "UUID",
                false, cols, null, null);
    }

    /**
     * insert to native networking database
     * @return table row id of inserted row or -1 if failure
     */
    public long insert(String tableName, ContentValues cv) {
        return getWritableDatabase().insert(tableName, null, cv);
    }

    /**
     * With CONFLICT_REPLACE, a row whose primary or unique key matches an existing row deletes
     * that row and inserts the new values.
     */
    public void insertOrReplace(String tableName, ContentValues cv) {
        getWritableDatabase().insertWithOnConflict(tableName, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Copies every column of the cursor's current row, so the caller must already have moved the
     * cursor onto a row. Integer columns are read with getInt and float columns with getFloat.
     * Everything else, null included, goes through getString.
     */
    public ContentValues getContentValuesFromCursor(Cursor curs) {
        String[] columns = curs.getColumnNames();
        ContentValues cv = new ContentValues();
        for (String column : columns) {
            int index = curs.getColumnIndex(column);
            switch (curs.getType(index)) {
                case Cursor.FIELD_TYPE_INTEGER :
                    cv.put(column, curs.getInt(index));
                    break;
                case Cursor.FIELD_TYPE_FLOAT:
                    cv.put(column, curs.getFloat(index));
                    break;
                default:
                    cv.put(column, curs.getString(index));
            }
        }
        return cv;
    }

    private void addMessagesTitleAndUrl(SQLiteDatabase db) {
        db.execSQL(new StringBuilder()
                .append("ALTER TABLE MESSAGES").append(" ADD COLUMN TITLE TEXT;").toString());
        db.execSQL(new StringBuilder()
                .append("ALTER TABLE MESSAGES").append(" ADD COLUMN URL TEXT;").toString());
    }

    /**
     * The observer lookup runs inside the posted Runnable, so it sees the registry as it stands
     * when the main thread runs it, not when this method is called. Each observer found receives
     * onChange(true).
     */
    public void notifyObserversOnUIThread(final String observerId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Set<ContentObserver> contentObservers =
                        UserDatabaseHelper.this.contentObservers.get(observerId);
                if(contentObservers != null && contentObservers.size() > 0) {
                    for (ContentObserver contentObserver : contentObservers) {
                        contentObserver.onChange(true);
                    }
                }
            }
        });
    }

    /**
     * A HashSet holds the observers, so registering the same observer twice under one ID keeps a
     * single entry, which is notified once.
     */
    public void registerContentObserver(String contentObserverId, ContentObserver contentObserver) {
        Set<ContentObserver> contentObservers = this.contentObservers.get(contentObserverId);
        if(contentObservers == null) {
            contentObservers = new HashSet<ContentObserver>();
            this.contentObservers.put(contentObserverId, contentObservers);
        }
        contentObservers.add(contentObserver);
    }

    /**
     * Unknown IDs and observers not in the set are ignored, and a set left empty stays in the map.
     */
    public void unregisterContentObserver(String contentObserverId, ContentObserver contentObserver) {
        Set<ContentObserver> contentObservers = this.contentObservers.get(contentObserverId);
        if(contentObservers != null) {
            contentObservers.remove(contentObserver);
        }
    }

    public Cursor rawQuery(String query) {
        return getReadableDatabase().rawQuery(query, null);
    }

    /**
     * where is appended after the table name as it is, so it must bring its own WHERE keyword or
     * be empty, e.g. query("MEETING", "WHERE READ=0").
     */
    public Cursor query(String table, String where) {
        return rawQuery("SELECT * FROM " + table + " " + where);
    }

    /**
     * Works in two modes chosen by orderBy. If orderBy ends with "raw", where runs as a complete
     * SQL statement with args, and whatever remains of orderBy after removing "raw" and trimming
     * becomes an order by clause, e.g. "NAME raw" gives where + " order by NAME". Otherwise cols,
     * where and orderBy query the ATTENDEES table. Any exception is printed and null is returned.
     */
    public Cursor query(String cols[], String where, String[] args, String orderBy) {
        Cursor curs = null;
        try {
            SQLiteDatabase db = getReadableDatabase();
            if (orderBy != null && orderBy.endsWith("raw")) {
                String groupBy = orderBy.replace("raw", "").trim();
                String query = where + (TextUtils.isEmpty(groupBy) ? "" : " order by " + groupBy);
                curs = db.rawQuery(query, args);
            } else {
                curs = db.query("ATTENDEES", cols, where, args, null, null,
                        orderBy);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return curs;
    }

    /**
     * Qualifies each column with its table and aliases it to that same name, e.g. ["UUID"] with
     * "ATTENDEES" gives "ATTENDEES.UUID AS 'ATTENDEES.UUID'". An empty list makes deleteCharAt(-1)
     * throw StringIndexOutOfBoundsException.
     */
    public String columns(List<String> cols, String tableName) {
        StringBuilder sb = new StringBuilder();
        for (String col : cols) {
            String name = tableName + "." + col;
            sb.append(name).append(" AS '").append(name).append("'").append(",");
        }
        sb.deleteCharAt(sb.length() - 1);
        return sb.toString();
    }
}
