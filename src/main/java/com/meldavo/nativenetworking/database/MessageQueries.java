/*
 * Stores, updates, reads and deletes rows of the MESSAGES table through the shared
 * UserDatabaseHelper, and builds the inbox listing that joins each message to its attendee and
 * meeting. Methods that change read state or message contents notify observers under the key
 * "allConversations" and under the conversation's participant UUID. storeMessage and the delete
 * methods notify no one. Methods that return a Cursor hand it to the caller, who must close it.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.Inboxable;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MessageQueries {

    private static MessageQueries instance;
    private UserDatabaseHelper userDb;

    public MessageQueries(Context context) {
        userDb = UserDatabaseHelper.getInstance(context);
    }


    /**
     * Builds the instance only on the first call; the Context given then is the one used to reach
     * the helper.
     */
    public static MessageQueries getInstance(Context context) {
        if (instance == null) {
            synchronized (MessageQueries.class) {
                if (instance == null) {
                    instance = new MessageQueries(context);
                }
            }
        }
        return instance;
    }

    public long storeMessage(Inboxable message) {
        SQLiteDatabase db = userDb.getWritableDatabase();
        ContentValues content = message.toContentValues();

        // CONFLICT_IGNORE skips a message whose key already exists instead of failing. In that
        // case insertWithOnConflict returns -1, as it also does on error; otherwise it returns the
        // new row id.
        return db.insertWithOnConflict("MESSAGES", null, content, SQLiteDatabase.CONFLICT_IGNORE);
    }

    public void markMessageAsRead(String messageUUID) {
        ContentValues contentValues = new ContentValues();
        contentValues.put("READ", 1);
        // Unlike the conversation-wide variant, this notifies no observers.
        userDb.getWritableDatabase().update("MESSAGES", contentValues, "UUID=?", new String[]{String.valueOf(messageUUID)});
    }

    public void markAllConversationsAsRead(String convoId) {
        SQLiteDatabase database = userDb.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("READ", 1);

        // Every message exchanged with this remote participant is flagged as read in one
        // statement, whatever its meeting or event.
        database.update("MESSAGES", contentValues, "REMOTE_PARTICIPANT_UUID=?", new String[]{String.valueOf(convoId)});
        userDb.notifyObserversOnUIThread("allConversations");
        userDb.notifyObserversOnUIThread(convoId);

    }

    public boolean updateNetworkingMessage(NetworkingMessage message) {

        SQLiteDatabase db = userDb.getWritableDatabase();

        // Overwrites the stored row matched by message UUID with all values from toContentValues.
        // The update count is the number of rows changed, so false means no stored message has
        // that UUID. Observers are notified even when nothing changed.
        int result = db.update("MESSAGES",
                message.toContentValues(),
                "UUID=?",
                new String[]{String.valueOf(message.getUuid())});

        userDb.notifyObserversOnUIThread("allConversations");
        userDb.notifyObserversOnUIThread(message.getRemoteParticipantUuid());
        return (result > 0);
    }

    public Cursor getPendingConversations() {
        // Selects outgoing messages (IS_INCOMING=0) that have DELIVERY_STATUS 0 and a DATE, oldest
        // first. The second argument is a clause the helper appends after the table name.
        return userDb.query("MESSAGES", "WHERE IS_INCOMING=0" +
                " AND DELIVERY_STATUS=0 AND DATE NOT NULL  ORDER BY DATE ASC ");
    }

    public Cursor getMessageCursor(String messageUuid) {

        String selectQuery = "SELECT * FROM MESSAGES WHERE UUID="
                + DatabaseUtils.sqlEscapeString(String.valueOf(messageUuid));
        Cursor cursor = userDb.rawQuery(selectQuery);
        // Positions the cursor on the matching row. When no message matches, moveToFirst returns
        // false and the cursor is empty, so callers must check before reading.
        cursor.moveToFirst();
        return cursor;
    }

    public Cursor getConversationsCursor(String convoId, String orderByDate) {
        // Only messages with text are listed, ordered by DATE ascending, for one remote
        // participant.
        String query = "WHERE REMOTE_PARTICIPANT_UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(convoId)) + " AND TEXT NOT NULL " +
                "ORDER BY DATE";
        return userDb.query("MESSAGES", query);
    }

    /**
     * @param uuid the message UUID
     * @return whether or not the delete was successful or not
     */
    public boolean deleteMessage(String uuid) {
        SQLiteDatabase db = userDb.getWritableDatabase();

        int result = db.delete("MESSAGES",
                "UUID = ?",
                new String[]{String.valueOf(uuid)});

        return (result > 0);
    }

    public boolean deleteConversation(String remoteParticipantUuid) {
        SQLiteDatabase db = userDb.getWritableDatabase();

        // deleting a conversation from messages table
        // MESSAGES.REMOTE_PARTICIPANT_UUID == UUID(ATTENDEE)
        int result = db.delete("MESSAGES",
                "REMOTE_PARTICIPANT_UUID = ?",
                new String[]{String.valueOf(remoteParticipantUuid)});

        // Returns false when the participant had no stored messages.
        return (result > 0);
    }

    /**
     * Messages of the given event (stored under its identifier or uuid) and messages bound to no
     * event, such as push messages. A null event id lists every message.
     */
    public Cursor getInboxMessagesCursor(String eventId) {
        // return all columns from Messages
        String columnString = "MESSAGES.*";

        // referenced by both attendee table and meetings table so returned
        // explicitly (avoid returning *)
        columnString += ", " + attendeeColumns();
        // Named MEETING columns are added explicitly, built by the helper's columns method,
        // instead of MEETING.*.
        columnString += ", " + meetingColumns();

        // The query has two ? placeholders only when eventId is non-null, which is why the two
        // branches below call rawQuery differently.
        String query = inboxMessagesQuery(columnString, eventId);

        if (eventId == null) {
            return userDb.rawQuery(query);
        }
        Event event = EventsManager.getInstance().getEventWithIdentifier(eventId);
        // Binds both the given identifier and the event's UUID, so messages stored under either
        // value match. When the event is unknown or has no UUID, both placeholders get eventId.
        // For example, identifier "E1" for an event with UUID "U9" matches EVENT_UUID 'E1' or
        // 'U9', plus messages with a null or empty EVENT_UUID.
        String eventUuid = (event != null && event.getUuid() != null) ? event.getUuid() : eventId;
        return userDb.getReadableDatabase().rawQuery(query, new String[]{eventId, eventUuid});
    }

    private String inboxMessagesQuery(String columns, String eventId) {
        String query = "SELECT * FROM (SELECT " + columns;
        query += "\n  FROM MESSAGES";
        query += "\n  LEFT JOIN ATTENDEES ON MESSAGES.REMOTE_PARTICIPANT_UUID=ATTENDEES.UUID";
        query += "\n  LEFT JOIN MEETING ON MESSAGES.MEETING_UUID=MEETING.UUID";
        if (eventId != null) {
            query += "\n  WHERE MESSAGES.EVENT_UUID IS NULL OR MESSAGES.EVENT_UUID='' OR MESSAGES.EVENT_UUID IN (?, ?)";
        }
        // messages are sorted by date ascending so that the most recent message is returned by group by
        query += "\n  ORDER BY DATE ASC) ";
        // Messages of TYPE 1 are grouped by remote participant, so a whole conversation yields one
        // inbox row. Every other message is keyed by its own UUID and so stands alone. The outer
        // ORDER BY then puts the newest first and, at equal dates, READ 0 before READ 1.
        query += "\n GROUP BY (CASE WHEN TYPE=1 THEN REMOTE_PARTICIPANT_UUID ELSE UUID END)";
        // re-sort the output, newest first
        query += "\n ORDER BY DATE DESC," + " " + "READ ASC;";
        return query;
    }

    /**
     * These four MEETING fields are the only meeting data the inbox rows carry.
     */
    private String meetingColumns() {
        List<String> cols = new ArrayList<>();

        cols.add("END_DATE");
        cols.add("START_DATE");
        cols.add("LOCATION");
        cols.add("INITIATED_BY_REMOTE_ATTENDEE");

        return userDb.columns(cols, "MEETING");
    }

    /**
     * These attendee fields give each inbox row its sender's name, job details and image without a
     * second lookup.
     */
    private String attendeeColumns() {
        List<String> cols = new ArrayList<>();

        cols.add("UUID");
        cols.add("FULL_NAME");
        cols.add("FIRST_NAME");
        cols.add("LAST_NAME");
        cols.add("POSITION");
        cols.add("COMPANY");
        cols.add("TABLE_IMAGE_URL");
        cols.add("TITLE");

        return userDb.columns(cols, "ATTENDEES");
    }

    public void deleteAllMessages() {
        // Removes every message row and notifies no observers.
        userDb.getWritableDatabase().execSQL("DELETE FROM MESSAGES");
    }
}
