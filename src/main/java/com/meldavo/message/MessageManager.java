package com.meldavo.message;

import android.content.Context;
import android.database.Cursor;

import com.meldavo.homescreen.CardSliceDataModel;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.utils.MeglinkUtils;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Process-wide entry point for storing, marking, deleting and converting inbox messages. The
 * context is held only weakly, and helpers are fetched lazily from it.
 */
public class MessageManager {
    static MessageManager instance;

    private UserDatabaseHelper userDbHelper;
    private MessageQueries messageQueries;
    private WeakReference<Context> weakContext;

    /**
     * Only the first caller's context is used, and only as its application context, so a passed
     * activity is not retained.
     */
    public static MessageManager getInstance(Context context) {
        if (instance == null) {
            synchronized(MessageManager.class) {
                if (instance == null) {
                    instance = new MessageManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    private MessageManager(Context context) {
        weakContext = new WeakReference<Context>(context);
    }

    public long storeMessage(Inboxable message) {
        long returnValue = getMessageQueries().storeMessage(message);

        // Observers of "allConversations" are notified only after the write, so they read the
        // updated rows.
        getUserDb().notifyObserversOnUIThread("allConversations");

        return returnValue;
    }

    public void markMessageAsRead(String messageUuid) {
        getMessageQueries().markMessageAsRead(messageUuid);

        getUserDb().notifyObserversOnUIThread("allConversations");
    }

    public void markMessageAsReadByMeglink(String meglink) {
        // Expects the detail-view form built by Message.getDetailViewMeglink.
        String messageUuid = MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        markMessageAsRead(messageUuid);
    }

    /**
     * The way that we delete a message has to do with how it was stored. Conversations are deleted
     * according to the remote participant uuid, but we can delete the other types of messages
     * according to their general uuid.
     */
    public void deleteMessage(Inboxable item) {
        // Type 1 items must be NetworkingMessage or the cast fails; they are deleted as a whole
        // conversation with the remote participant, not by their own uuid.
        if (item.getType() == 1) {
            getMessageQueries().deleteConversation(((NetworkingMessage) item).getRemoteParticipantUuid());
        } else {
            getMessageQueries().deleteMessage(item.getUuid());
        }
    }

    /**
     * Take the given cursor and split it into a list of Inboxable elements to show in an inbox or list.
     *
     * This method always closes the cursor.
     */
    public List<Inboxable> messageCursorToItems(Cursor c) {
        ArrayList<Inboxable> items = new ArrayList<Inboxable>();

        // A null or empty cursor yields an empty list.
        if (c != null && c.moveToFirst()) {
            do {
                Inboxable message;
                // The cursor needs a TYPE column; types 1 and 2 become networking messages, and
                // every other value becomes a Message.
                int type = c.getInt(c.getColumnIndex("TYPE"));
                if (type == 1 || type == 2) {
                    message = new NetworkingMessage(c);
                } else {
                    message = new Message(c);
                }

                items.add(message);
            } while (c.moveToNext());
        }

        if (c != null) {
            c.close();
        }

        return items;
    }

    /**
     * Take the given cursor and turn its unread messages into a list of card slices to show on the home screen.
     *
     * This method closes the cursor unless it is already closed.
     */
    public List<CardSliceDataModel> messageCursorToCardSlices(Cursor c) {
        ArrayList<CardSliceDataModel> items = new ArrayList<CardSliceDataModel>();

        // An already closed cursor is not touched and yields an empty list.
        if (c != null && !c.isClosed() && c.moveToFirst()) {
            do {
                Inboxable message;
                Attendee attendee = null;
                int type = c.getInt(c.getColumnIndex("TYPE"));
                if (type == 1 || type == 2) {
                    message = new NetworkingMessage(c);
                    AttendeeQueries attendeeQueries = AttendeeQueries.getInstance(weakContext.get());
                    // The attendee is looked up only for networking rows; for other types it stays
                    // null in the slice.
                    attendee = attendeeQueries.getAttendee(((NetworkingMessage) message).getRemoteAttendee().getUuid());
                } else {
                    message = new Message(c);
                }

                // Only unread messages become card slices.
                if (!message.isRead()) {
                    CardSliceDataModel slice = CardSliceDataModel.initFromGenericMessage((GenericMessage) message, attendee);
                    items.add(slice);
                }
            } while (c.moveToNext());
        }

        if (c != null && !c.isClosed()) {
            c.close();
        }

        return items;
    }

    /**
     * Retried on each call until the context is available; returns null while it has been
     * collected.
     */
    private UserDatabaseHelper getUserDb() {
        if (userDbHelper == null && weakContext.get() != null) {
            userDbHelper = UserDatabaseHelper.getInstance(weakContext.get());
        }

        return userDbHelper;
    }

    /**
     * Same lazy rule as getUserDb: null while the weak context is gone.
     */
    private MessageQueries getMessageQueries() {
        if (messageQueries == null && weakContext.get() != null) {
            messageQueries = MessageQueries.getInstance(weakContext.get());
        }

        return messageQueries;
    }

}
