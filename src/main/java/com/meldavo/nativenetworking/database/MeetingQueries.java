/*
 * Reads and writes rows of the MEETING table through the shared UserDatabaseHelper, and turns each
 * row it reads into a Meeting with Meeting.fromCursor. Callers get one process-wide instance from
 * getInstance, and that instance holds nothing but the helper reference. List queries return null
 * when the helper gives no cursor and an empty list when no row matches. Single-row lookups return
 * null when nothing matches, and they close the cursor on both paths. Marking a meeting as read
 * also flags its messages in MESSAGES and then notifies observers.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.ArrayList;
import java.util.List;

public class MeetingQueries {

	/**
	 * Created lazily by getInstance, so the Context passed on the first call is the one whose
	 * helper is kept.
	 */
	private static MeetingQueries instance;
	private UserDatabaseHelper userDb;

	public MeetingQueries(Context context) {
		userDb = UserDatabaseHelper.getInstance(context);
	}

	/**
	 * Builds the instance only on the first call; later calls ignore their context argument and
	 * return the same object.
	 */
	public static MeetingQueries getInstance(Context context) {
		if (instance == null) {
			synchronized (MeetingQueries.class) {
				if (instance == null) {
					instance = new MeetingQueries(context);
				}
			}
		}
		return instance;
	}

	public boolean insertMeetingRequest(ContentValues values) {
		// CONFLICT_REPLACE replaces a row that clashes on a unique or primary key instead of
		// rejecting the insert, so sending the same meeting again overwrites it. The call returns
		// the new row id, or -1 on failure, which is why any non-negative result counts as
		// success.
		long result = userDb.getWritableDatabase().insertWithOnConflict("MEETING", null, values, SQLiteDatabase.CONFLICT_REPLACE);

		return (result >= 0);
	}

	public Cursor getAllExpiredMeetingsCursor() {
		// A meeting counts as expired when its START_DATE is earlier than the current time in
		// milliseconds, which is inserted as a quoted literal. The caller owns the returned cursor
		// and must close it.
		String selectQuery = "SELECT * FROM MEETING WHERE START_DATE"
				+ " < '" + String.valueOf(System.currentTimeMillis()) + "'";
		return userDb.rawQuery(selectQuery);
	}

	public List<Meeting> getAllAcceptedAndPendingMeetings() {

		// status 1 = pending, status 2 = accepted
		String selectQuery = "SELECT * FROM MEETING WHERE STATUS =  1 OR STATUS =  2";
		Cursor cursor = userDb.rawQuery(selectQuery);
		if (cursor == null) {
			return null;
		}

		List<Meeting> meetings = new ArrayList<>();


		// The cursor starts before the first row, so moveToNext visits every row exactly once and
		// does nothing on an empty result.
		while (cursor.moveToNext()) {
			meetings.add(Meeting.fromCursor(cursor));
		}

		cursor.close();

		return meetings;
	}

	public List<Meeting> getAllAcceptedMeetings() {

		String selectQuery = "SELECT * FROM MEETING WHERE STATUS =  2";

		Cursor cursor = userDb.rawQuery(selectQuery);

		if (cursor == null) {
			return null;
		}


		List<Meeting> meetings = new ArrayList<>();

		while (cursor.moveToNext()) {
			meetings.add(Meeting.fromCursor(cursor));
		}

		cursor.close();

		return meetings;
	}


	public Meeting getMeetingWithUUID(String meetingUuid) {
		String selectQuery = "SELECT * FROM MEETING WHERE UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(meetingUuid));

		Cursor cursor = userDb.rawQuery(selectQuery);

		// moveToFirst returns false when no row has this UUID, and that case falls through to the
		// null return.
		if (cursor != null && cursor.moveToFirst()) {
			Meeting meeting = Meeting.fromCursor(cursor);
			cursor.close();
			return meeting;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}

	/**
	 * Return the first accepted meeting, or the first pending meeting if no accepted meetings exist
	 */
	public Meeting getFirstMeetingWithAttendee(String attendeeUuid) {

		// The CASE maps status 2 to rank 1, status 1 to rank 2, 3 to 3, 4 to 4 and anything else
		// to 5, sorted ascending, and only the first row is read. For example, an attendee with
		// one status-1 meeting and one status-4 meeting gets the status-1 meeting. The same
		// attendee with a status-2 meeting as well gets the status-2 one.
		String selectQuery = "SELECT * FROM MEETING"
				+ " WHERE REMOTE_ATTENDEE_UUID=" + DatabaseUtils.sqlEscapeString(String.valueOf(attendeeUuid)) +
				" ORDER By case when STATUS = 1 then 2 " +
				"when STATUS = 2 then 1 " +
				"when STATUS = 3 then 3 " +
				"when STATUS = 4 then 4 " +
				"else 5 end ASC";

		Cursor cursor = userDb.rawQuery(selectQuery);

		if (cursor != null && cursor.moveToFirst()) {
			Meeting meeting = Meeting.fromCursor(cursor);
			cursor.close();
			return meeting;
		} else {
			if (cursor != null) {
				cursor.close();
			}
			return null;
		}
	}

	public void markMeetingAsRead(String meetingUuid) {
		SQLiteDatabase database = userDb.getWritableDatabase();
		ContentValues contentValues = new ContentValues();
		contentValues.put("READ", 1);

		// Messages tied to the meeting are flagged as read first, then the meeting row itself,
		// using the same READ=1 values.
		database.update("MESSAGES", contentValues, "MEETING_UUID=?", new String[]{String.valueOf(meetingUuid)});
		database.update("MEETING", contentValues, "UUID=?", new String[]{String.valueOf(meetingUuid)});

		// Observers keyed on "allConversations" and on the meeting UUID are both told, so the
		// conversation list and the meeting's own view can refresh.
		userDb.notifyObserversOnUIThread("allConversations");
		userDb.notifyObserversOnUIThread(meetingUuid);
	}

	public void deleteAllMeetings() {
		// Removes every meeting row at once and notifies no observers.
		userDb.getWritableDatabase().execSQL("DELETE FROM MEETING");
	}
}
