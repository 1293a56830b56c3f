/*
 * Loads the ATTENDEES row whose UUID matches one attendee id. It reloads that row through content
 * observers that the user database registers under the same id. The id given at construction keys
 * both the query and the observer registration, so the loader stays tied to one attendee.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.user_database.UserDatabaseHelper;

public class AttendeeDetailsLoader extends MEGCursorLoader
{

    private String attendeeUuid;

    public AttendeeDetailsLoader(Context context, String attendeeUuid) {
        super(context);
        this.attendeeUuid = attendeeUuid;
    }

    @Override
    protected void registerObserver(ContentObserver contentObserver) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver(attendeeUuid, contentObserver);
    }

    @Override
    public Cursor loadCursor() {
       // escape single quotes so the id cannot break out of the SQL literal
       String escapedUuid = String.valueOf(attendeeUuid).replace("'", "''");
       return UserDatabaseHelper.getInstance(getContext().getApplicationContext()).query("ATTENDEES",
               " WHERE UUID='" + escapedUuid + "'");
    }

    @Override
    protected void unregisterObserver(ContentObserver contentObserver) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(attendeeUuid, contentObserver);
    }
}
