package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import androidx.loader.content.AsyncTaskLoader;

import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.user_database.UserDatabaseHelper;

/**
 * Custom Loader that loads the attendees of a section.
 */
public class SectionContentCursorLoader extends AsyncTaskLoader<Cursor> {
    /** Section Label needed for executing the query */
    String sectionLabel;

    /**
     * Last delivered cursor. This loader owns it and closes it when it is replaced or on reset.
     */
    Cursor mCursor;
    String query;

    /**
     * Forces a reload whenever the database reports a change for this section label.
     */
    final ForceLoadContentObserver mObserver;

    /**
     * @param context Provides context for getting attendees cursor
     * @param sectionLabel Section Label needed for executing the query
     */
    public SectionContentCursorLoader(Context context, String sectionLabel, String query) {
        super(context);
        mObserver = new ForceLoadContentObserver();
        this.sectionLabel = sectionLabel;
        this.query = query;
        // Registered on construction and removed only in onReset, so each instance keeps reacting
        // to changes until it is reset.
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver(sectionLabel, mObserver);
    }

    /**
     * This is where the bulk of our work is done.  This function is
     * called in a background thread and should generate a new set of
     * data to be published by the loader.
     */
    @Override
    public Cursor loadInBackground() {

        // Label and query come from the constructor and are reused on every reload.
        final Cursor cursor = AttendeeQueries.getInstance(getContext().getApplicationContext()).getAttendeesWithSectionLabel(sectionLabel, query);
        if (cursor != null) {
            // Fills the cursor window on the background thread.
            cursor.getCount();
        }

        return cursor;
    }

    public String getSectionLabel() {
        return sectionLabel;
    }

    void registerContentObserver(Cursor cursor, ContentObserver observer) {
        cursor.registerContentObserver(mObserver);
    }

    /**
     * Called when there is new data to deliver to the client.  The
     * super class will take care of delivering it; the implementation
     * here just adds a little more logic.
     */
    @Override
    public void deliverResult(Cursor cursor) {

        if (isReset()) {
            // An async query came in while the loader is stopped.  We
            // don't need the result.
            if (cursor != null) {
                cursor.close();
            }
            return;
        }
        // The old cursor is swapped out first and closed only after the new one has been
        // delivered.
        Cursor oldCursor = mCursor;
        mCursor = cursor;

        if (isStarted()) {
            // If the Loader is currently started, we can immediately
            // deliver its results.
            super.deliverResult(cursor);
        }

        // At this point we can release the resources associated with
        // the old cursor if needed; now that the new result is delivered we
        // know that it is no longer in use.
        if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
            oldCursor.close();
        }
    }

    /**
     * Handles a request to start the Loader.
     */
    @Override
    protected void onStartLoading() {
        if (mCursor != null) {
            // If we currently have a result available, deliver it
            // immediately.
            deliverResult(mCursor);
        }

        if (takeContentChanged() || mCursor == null) {
            // If the data has changed since the last time it was loaded
            // or is not currently available, start a load.
            forceLoad();
        }
    }

    /**
     * Handles a request to stop the Loader.
     */
    @Override
    protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    /**
     * Handles a request to cancel a load.
     */
    @Override
    public void onCanceled(Cursor cursor) {
        // At this point we can release the resources associated with the cursor
        // if needed; now that the load is canceled, the data is no longer being used so we don't need to worry about it.
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }

    /**
     * Handles a request to completely reset the Loader.
     */
    @Override
    protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();

        if (mCursor != null && !mCursor.isClosed()) {
            mCursor.close();
        }

        // Cleared so a start after reset runs a fresh load instead of redelivering a closed
        // cursor.
        mCursor = null;

        // Stop monitoring for changes.
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(sectionLabel, mObserver);
    }

}
