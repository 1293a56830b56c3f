/*
 * Loads the inbox cursor for one event id through MessageQueries and attaches the base loader's
 * content observer to the database helper under the allConversations key.
 */
package com.meldavo.message;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.user_database.UserDatabaseHelper;

public class InboxLoader extends MEGCursorLoader {
    
    private final String eventId;

	public InboxLoader(Context context, String eventId) {
		super(context);
		this.eventId = eventId;
	}

	@Override
	public Cursor loadCursor() {
		MessageQueries queries = MessageQueries.getInstance(getContext());
		Cursor cursor = queries.getInboxMessagesCursor(eventId);
		return cursor;
	}

	@Override
	protected void registerObserver(ContentObserver observer) {
		// Registration and removal use the same key, so the observer added here is the one later
		// removed.
		UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allConversations", observer);
	}

	@Override
	protected void unregisterObserver(ContentObserver observer) {
		UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allConversations", observer);
	}
}
