/*
 * Loads a cursor over the messages exchanged with one remote participant in one event, via
 * MessageQueries. The base loader's observer hooks register and unregister a content observer with
 * UserDatabaseHelper under a key built from the participant id, so the same key is used for both.
 */
package com.meldavo.nativenetworking.messaging.conversation;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;

import com.meldavo.database.MEGCursorLoader;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.user_database.UserDatabaseHelper;

public class ConversationLoader extends MEGCursorLoader {

    private final String remoteParticipant;
    private final String eventId;
    private String observerKey;

    public ConversationLoader(Context context, String remoteParticipant, String eventId) {
        super(context);
        this.remoteParticipant = remoteParticipant;
        this.eventId = eventId;
        // The key is the participant id with "conversation" appended, for example "abc" becomes
        // "abcconversation"; a null id yields "nullconversation".
        observerKey = remoteParticipant + "conversation";
    }

    @Override
    protected void registerObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).registerContentObserver(observerKey, observer);
    }

    @Override
    public Cursor loadCursor() {
        // eventId may be null when the caller had no current event.
        return MessageQueries.getInstance(getContext()).getConversationsCursor(remoteParticipant, eventId);
    }

    @Override
    protected void unregisterObserver(ContentObserver observer) {
        UserDatabaseHelper.getInstance(getContext()).unregisterContentObserver(observerKey, observer);
    }
}
