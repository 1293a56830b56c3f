package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.loader.content.CursorLoader;

import com.meldavo.MultiEventsApplication;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.database.generated.EntityColumns;

/**
 * This class is used for storing an entity's DB query parts and generating the
 * CursorLoader with those query parts.
 */
public class DBQuery {
	DatabaseEntityAliases alias;
	String[] selectPart;
	String wherePart;
	String orderByPart;

	public DBQuery() {
	}

	/**
	 * Constructor with DB query parts provided.
	 */
	public DBQuery(DatabaseEntityAliases alias, String[] selectPart, String wherePart, String orderBy) {
		this.alias = alias;
		this.selectPart = selectPart;
		this.wherePart = wherePart;
		this.orderByPart = orderBy;
	}

	/**
	 * Create a {@link CursorLoader} for the query, using the default content
	 * URI when no alias is set.
	 */
	public CursorLoader toCursorLoader(Context context) {
		CursorLoader cursorLoader = new CursorLoader(context);
		// toCursor has no such fallback and passes alias as it is.
		if (alias == null)
			cursorLoader.setUri(MultiEventsApplication.getInstance().getContentURI());
		else
			cursorLoader.setUri(DatabaseUtils.getContentUri(alias));
		cursorLoader.setProjection(selectPart);
		cursorLoader.setSelection(wherePart);
		cursorLoader.setSortOrder(orderByPart);
		return cursorLoader;
	}

	/**
	 * Return the result of executing the DBQuery as a cursor.
	 */
	public Cursor toCursor(Context context) {
		// No selection arguments are passed, so wherePart must already hold its literal values.
		// The result may be null.
		return context.getContentResolver().query(DatabaseUtils.getContentUri(alias), selectPart, wherePart, null, orderByPart);
	}

	/**
	 * Return the result of executing the DBQuery as Content values
	 */
	public ContentValues toContentValues(Context context) {
		// Only the first row is copied. Returns null when there is no cursor, no row, or an
		// exception.
		ContentValues toContentValues = null;
		try {
			Cursor cursor = toCursor(context);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					toContentValues = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(cursor, toContentValues);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return toContentValues;
	}

	/**
	 * Return a content values of the result cursor
	 */
	public ContentValues fromCursorToContentValues(Cursor cursor) {
		ContentValues toContentValues = null;
		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					toContentValues = new ContentValues();
					DatabaseUtils.copyCursorToContentValues(cursor, toContentValues);
				}
				cursor.close();
			}
		} catch (Exception e) {
			if (cursor != null && ! cursor.isClosed()) {
				cursor.close();
			}
			e.printStackTrace();
		}
		return toContentValues;
	}

	/**
	 * Return a string containing the booth column values of the query result,
	 * quoted and separated by commas.
	 */
	public String toString(Context context) {
		Cursor cursor = toCursor(context);
		StringBuilder builder = new StringBuilder();
		if (cursor != null && cursor.moveToFirst()) {
			while (true) {
				String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.BOOTH));
				builder.append("'").append(uuid).append("'");
				if (!cursor.isLast()) {
					builder.append(", ");
				}
				if (!cursor.moveToNext())
					break;
			}
		}

		if (cursor != null)
			cursor.close();
		return builder.toString();
	}
}
