/*
 * Stores Rating objects in RATING_TABLE, one row per entity UUID, through the shared
 * UserDatabaseHelper. getRating turns the stored row back into a Rating with
 * Rating.ratingFromCursor. insertOrUpdateRating writes a rating and sends a rating broadcast
 * through FragmentUtils only after a successful write. SQLite exceptions are logged and reported
 * as null or false instead of being thrown.
 */
package com.meldavo.nativenetworking.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.meldavo.logging.LoggingUtils;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.FragmentUtils;

public class RatingQueries {

	private static RatingQueries instance;
	private UserDatabaseHelper userDb;
	/**
	 * Kept for the broadcast sent after a successful write.
	 */
	private Context context;

	/**
	 * Each entry is a column name plus its SQL type and constraints. ENTITY_UUID is the primary
	 * key with ON CONFLICT REPLACE, so a second row for the same entity replaces the first.
	 */
	public static final String[] columns = new String[]{
			"_id INTEGER",
			"ENTITY_UUID TEXT PRIMARY KEY NOT NULL ON CONFLICT REPLACE",
			"EVENT_UUID TEXT",
			"RATING INTEGER",
			"TIMESTAMP INTEGER",
			"SUBMITTED INTEGER"
	};

	public RatingQueries(Context context) {
		this.context = context;
		userDb = UserDatabaseHelper.getInstance(context);
	}

	public static RatingQueries getInstance(Context context) {
		if (instance == null) {
			synchronized (RatingQueries.class) {
				if (instance == null) {
					instance = new RatingQueries(context);
				}
			}
		}
		return instance;
	}

	public Rating getRating(String entityUUID) {

		try {
			// sqlEscapeString quotes the UUID and doubles any quotes inside it. String.valueOf
			// turns a null UUID into the text "null", which is then matched literally.
			String selectQuery = String.format("SELECT * FROM RATING_TABLE WHERE ENTITY_UUID = %s",
					DatabaseUtils.sqlEscapeString(String.valueOf(entityUUID)));

			Cursor cursor = userDb.rawQuery(selectQuery);

			// The finally block closes the cursor after ratingFromCursor has copied its values,
			// including when a row is returned.
			try {
				if (cursor != null && cursor.moveToFirst()) {
					return Rating.ratingFromCursor(cursor);
				}

				return null;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		} catch (SQLiteException e) {
			LoggingUtils.logMessage("SQL exception:", e);
			return null;
		}
	}

	public boolean insertOrUpdateRating(Rating rating) {
		boolean result;
		try {
			// Tries an update first; an update count of zero means the entity has no row yet, so
			// it falls back to insert. For example, the first rating of entity X updates 0 rows,
			// the insert returns a row id, the result is true and a broadcast is sent.
			result = updateRating(rating);
			if (!result) {
				result = insertRating(rating);
			}
		} catch (SQLiteException e) {
			LoggingUtils.logMessage("SQL exception:", e);
			return false;
		}
		// The broadcast goes out only when a row was actually written.
		if(result){
			FragmentUtils.sendRateBroadcast(context);
		}
		return result;
	}

	private boolean insertRating(Rating rating) {

		SQLiteDatabase database = userDb.getWritableDatabase();

		ContentValues contentValues = getContentValuesFromRating(rating);

		long result = database.insert("RATING_TABLE", null, contentValues);

		// insert returns -1 on failure, otherwise the new row id.
		return result != -1;
	}

	private boolean updateRating(Rating rating) {

		SQLiteDatabase database = userDb.getWritableDatabase();

		ContentValues contentValues = getContentValuesFromRating(rating);
		int result = database.update("RATING_TABLE", contentValues,
				"ENTITY_UUID = ? ",
				new String[]{contentValues.getAsString("ENTITY_UUID")});

		// The update count is the number of rows matched by entity UUID.
		return result != 0;

	}

	private ContentValues getContentValuesFromRating(Rating rating) {
		ContentValues contentValues = new ContentValues();

		contentValues.put("ENTITY_UUID", rating.getEntityUUID());
		contentValues.put("EVENT_UUID", rating.getEventUUID());
		// A null rating or submitted value is stored as SQL NULL.
		contentValues.put("RATING", rating.getRating());
		contentValues.put("TIMESTAMP", rating.getTimestamp());
		contentValues.put("SUBMITTED", rating.getSubmitted());


		return contentValues;
	}

}
