/*
 * Loads the attendee list as a Cursor on a background thread, filtered by a search query and
 * ordered by the chosen sort type. The latest cursor is kept in mCursor and handed to the client
 * on the UI thread, and any cursor that is replaced or discarded is closed. A content observer
 * registered under the "allAttendees" key in the constructor triggers reloads and is unregistered
 * in onReset.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;
import androidx.loader.content.Loader;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.user_database.UserDatabaseHelper;

public class AllAttendeeContentCursorLoader extends AsyncTaskLoader<Cursor> {

    private String query;
    private AttendeesListFragment.SortType sortType;
    private Cursor mCursor;
    /**
     * Passes change notifications to the loader, which reloads at once if started or otherwise
     * records the change for takeContentChanged.
     */
    private final Loader.ForceLoadContentObserver mObserver;

    public AllAttendeeContentCursorLoader(Context context, String searchQuery, AttendeesListFragment.SortType sortType) {
        super(context);
        mObserver = new Loader.ForceLoadContentObserver();
        this.query = searchQuery;
        this.sortType = sortType;
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver("allAttendees", mObserver);
    }

    @Override
    public Cursor loadInBackground() {

        // ALPHABETICAL leaves order null, so getAllAttendees receives no sort column; each of the
        // other three cases names one column.
        String order = null;
        switch (sortType) {
            case ALPHABETICAL:
                break;
            case COMPANY:
                order = "COMPANY";
                break;
            case MATCHING:
                order = "MATCHING_SCORE";
                break;
            case JOB_TITLE:
                order = "JOB_TITLE";
                break;
        }

        Cursor cursor = AttendeeQueries.getInstance(getContext().getApplicationContext()).getAllAttendees(query,order);
        if (cursor != null) {
            // Counting rows makes a lazily run cursor, such as an SQLite one, execute its query
            // here off the UI thread.
            cursor.getCount();
        }
        return cursor;
    }

    void registerContentObserver(Cursor cursor, ContentObserver observer) {
        cursor.registerContentObserver(mObserver);
    }

    /* Runs on the UI thread */
    @Override
    public void deliverResult(Cursor cursor) {
        if (isReset()) {
            // An async query came in while the loader is reset
            if (cursor != null) {
                cursor.close();
            }
        } else {
            // The new cursor is stored and delivered before the old one is closed, so the client
            // never holds a closed cursor; the old one is kept open when it is the same instance.
            Cursor oldCursor = mCursor;
            mCursor = cursor;

            if (isStarted()) {
                super.deliverResult(cursor);
            }

            if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
                oldCursor.close();
            }
        }
    }

    @Override
    protected void onStartLoading() {

        if (mCursor != null) {
            deliverResult(mCursor);
        }

        // Reloads when a change arrived while stopped or when nothing has been loaded yet;
        // otherwise the cached cursor delivered above is enough.
        boolean shouldForceLoadingContent = takeContentChanged() || mCursor == null;

        if (shouldForceLoadingContent) {
            forceLoad();
        }

    }

    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
		cancelLoad();
	}

    @Override
    public void onCanceled(Cursor cursor) {
        // Results of a cancelled load are never delivered, so they are closed here.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }

    }

    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }

        mCursor = null;
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver("allAttendees", mObserver);
    }
}
