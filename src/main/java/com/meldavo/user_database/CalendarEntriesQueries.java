/*
 * Stores and looks up links between a session UUID and a calendar event ID in the CALENDAR_ENTRIES
 * table of the shared user database. One process-wide instance from getInstance hands every read
 * and write to UserDatabaseHelper. insert adds a pair, getCalendarEventId reads one event ID for a
 * session, and delete removes every row for a session.
 */
package com.meldavo.user_database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

public class CalendarEntriesQueries {
    public static final String TABLE_NAME = "CALENDAR_ENTRIES";
    public static final String SESSION_UUID = "SESSION_UUID";
    public static final String CALENDAR_EVENT_ID = "CALENDAR_EVENT_ID";
    /**
     * UserDatabaseHelper joins these definitions verbatim into the CREATE TABLE statement. Because
     * of the UNIQUE clause, inserting an existing session/event pair is ignored, yet one session
     * can still hold several different event IDs.
     */
    public static final String[] columns = new String[] {
            "_id INTEGER PRIMARY KEY AUTOINCREMENT",
            SESSION_UUID + " TEXT",
            CALENDAR_EVENT_ID + " TEXT",
            "UNIQUE (" + SESSION_UUID + ", " + CALENDAR_EVENT_ID + ") ON CONFLICT IGNORE"
    };
    private UserDatabaseHelper userDb;
    private static CalendarEntriesQueries instance;

    public CalendarEntriesQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }

    public static CalendarEntriesQueries getInstance(Context context) {
        if(instance == null) {
            synchronized (CalendarEntriesQueries.class) {
                if(instance == null) {
                    instance = new CalendarEntriesQueries(context);
                }
            }
        }
        return instance;
    }

    /**
     * Returns the event ID from the first row the query yields, or null when the session has no
     * row. A null sessionUUID is bound as the text "null" by String.valueOf.
     */
    public String getCalendarEventId(String sessionUUID) {
        Cursor curs = userDb.getReadableDatabase().rawQuery(
                "SELECT * FROM " + TABLE_NAME + " WHERE " + SESSION_UUID + "=?",
                new String[]{String.valueOf(sessionUUID)});
        curs.moveToFirst();
        String eventUUID = null;
        if(curs.getCount() > 0) {
            eventUUID = curs.getString(curs.getColumnIndex(CALENDAR_EVENT_ID));
        }
        curs.close();
        return eventUUID;
    }

    public void insert(String sessionUUID, String eventUUID) {
        ContentValues value = new ContentValues();
        value.put(SESSION_UUID, sessionUUID);
        value.put(CALENDAR_EVENT_ID, eventUUID);
        userDb.insert(TABLE_NAME, value);
    }

    public void delete(String sessionUUID) {
        userDb.getWritableDatabase().delete(TABLE_NAME, SESSION_UUID + "=?", new String[]{sessionUUID});
    }
}
