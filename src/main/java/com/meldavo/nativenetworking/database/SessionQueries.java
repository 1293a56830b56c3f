/*
 * Loads the user's favorite sessions. FavoritesManager supplies the favorite session UUIDs,
 * DBQueriesProvider builds the query for them, and each row is copied into a Session. The subtitle
 * comes from the moderator titles, and the start and end times are converted to epoch
 * milliseconds. No favorites yields an empty list without any query, while a null cursor from the
 * query makes the result null.
 */
package com.meldavo.nativenetworking.database;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.Session;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.DateTimeUtils;

import java.util.ArrayList;
import java.util.List;

public class SessionQueries {

	private static SessionQueries instance;
	private UserDatabaseHelper userDb;
	/**
	 * Needed by FavoritesManager and DBQueriesProvider, which both take a Context.
	 */
	private Context context;

	public SessionQueries(Context context) {
		userDb = UserDatabaseHelper.getInstance(context);
		this.context = context;
	}

	public static SessionQueries getInstance(Context context) {
		if (instance == null) {
			synchronized (SessionQueries.class) {
				if (instance == null) {
					instance = new SessionQueries(context);
				}
			}
		}
		return instance;
	}

	public List<Session> getAllFavoriteSessions() {
		List<String> sessionFavorites = FavoritesManager.getInstance(context).getFavoriteUuidsForEntity(DatabaseEntityHelper.DatabaseEntityAliases.SESSION);

		List<Session> sessions = new ArrayList<>();
		// Skips the database query entirely when there are no favorites, returning the empty list
		// created above.
		if (sessionFavorites != null && sessionFavorites.size() > 0) {
			sessions = getAllFavoriteSessions(sessionFavorites);
		}

		return sessions;
	}

	private List<Session> getAllFavoriteSessions(List<String> favoriteSessionUuids) {

		Cursor cursor = DBQueriesProvider
				.getSessionsQuery(context, favoriteSessionUuids)
				.toCursor(context);

		// This null return is passed straight through by the public method, so callers can receive
		// null as well as an empty list.
		if (cursor == null) {
			return null;
		}

		List<Session> sessions = new ArrayList<>();

		while (cursor.moveToNext()) {
			Session session = new Session(
					cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.UUID)));

			session.title = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.TITLE));
			session.subtitle = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.MODERATOR_TITLES));
			session.location = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.LOCATION_TITLE));
			session.imageUrl = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.MEG_BASIC_DETAIL_IMAGE_FULL_URL));

			// Start and end are read as database time strings and parsed with
			// DateTimeUtils.parseDatabaseTimeToCalendar.
			String startTimeDbTimeString = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
			String endTimeDbTimeString = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.END_TIME_EPOCH));

			// Both times are set only when both strings are non-empty; otherwise the session keeps
			// its default times. This prevents half of a time range from being filled in.
			if (!TextUtils.isEmpty(startTimeDbTimeString) && !TextUtils.isEmpty(endTimeDbTimeString)) {
				session.startTime = DateTimeUtils.parseDatabaseTimeToCalendar(startTimeDbTimeString).getTimeInMillis();
				session.endTime = DateTimeUtils.parseDatabaseTimeToCalendar(endTimeDbTimeString).getTimeInMillis();
			}

			sessions.add(session);

		}
		// Closed after the loop, because every value has already been copied into the Session
		// objects.
		cursor.close();

		return sessions;
	}
}
