/*
 * Loads a Cursor on a background thread through loadCursor, keeps the latest one and delivers it
 * to the client while the loader is started. Subclasses supply the query and the
 * register/unregister pair for the loader's ForceLoadContentObserver. Registration happens on the
 * first start and lasts until reset, and a change notice either reloads at once while started or
 * marks the content changed for the next start.
 */
package com.meldavo.database;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import androidx.annotation.NonNull;
import androidx.loader.content.AsyncTaskLoader;

/**
 * A CursorLoader for the user database: subclasses run the query in loadCursor() and hook the
 * loader's observer to UserDatabaseHelper keys, whose notifications reload the cursor.
 */
public abstract class MEGCursorLoader extends AsyncTaskLoader<Cursor> {

	private final ForceLoadContentObserver observer;
	private Cursor cursor;
	private boolean observerRegistered;

	public MEGCursorLoader(@NonNull Context context) {
		super(context);
		observer = new ForceLoadContentObserver();
	}

	public abstract Cursor loadCursor();

	protected abstract void registerObserver(ContentObserver observer);

	protected abstract void unregisterObserver(ContentObserver observer);

	@Override
	public Cursor loadInBackground() {
		Cursor loaded = loadCursor();
		if (loaded != null) {
			// Fill the window before handing the cursor to the UI thread
			loaded.getCount();
		}
		return loaded;
	}

	@Override
	public void deliverResult(Cursor data) {
		// After a reset no client wants the data, so a late result is closed at once instead of
		// being held.
		if (isReset()) {
			if (data != null) {
				data.close();
			}
			return;
		}
		Cursor oldCursor = cursor;
		cursor = data;
		if (isStarted()) {
			super.deliverResult(data);
		}
		// The replaced cursor is closed only after the new one has been handed over, so the client
		// never holds a closed cursor; the same cursor delivered again stays open.
		if (oldCursor != null && oldCursor != data && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (!observerRegistered) {
			registerObserver(observer);
			observerRegistered = true;
		}
		if (cursor != null) {
			deliverResult(cursor);
		}
		// Reloads when nothing is cached yet or a change arrived while stopped; a cached cursor is
		// delivered first so the screen is not empty during the reload.
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor data) {
		// The result of a cancelled load is closed unless it is the cursor currently cached.
		if (data != null && data != cursor && !data.isClosed()) {
			data.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (observerRegistered) {
			unregisterObserver(observer);
			observerRegistered = false;
		}
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
