/*
 * Drives the in-app chat against the test XMPP server. Each test logs in and waits until the
 * messaging manager is authenticated and has fetched the archive, then sends or receives stanzas
 * and checks the local MESSAGES table, the conversation list and the inbox. Incoming messages are
 * injected with xmpp.sendAs and built by the chat helper; outgoing ones are read back through
 * xmpp.messagesOf. Delivery and storage run off the test thread, so each check after an action is
 * wrapped in waitFor, and reconnect delays are passed by advancing the main looper's clock.
 */
package com.meldavo.nativenetworking.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.message.InboxFragment;
import com.meldavo.message.Inboxable;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.nativenetworking.messaging.conversation.ConversationFragment;

import org.junit.Test;

public class MessagingTest extends LoggedInTestBase {

    /**
     * Returns the row count and closes the cursor, so a fresh query can be passed inline without
     * being left open; the cursor is unusable afterwards.
     */
    private int rows(Cursor c) {
        int n = c.getCount();
        c.close();
        return n;
    }

    private boolean hasMessage(String remote, String text) {
        return conversationTexts(remote).contains(text);
    }

    /**
     * Joins every stored TEXT of the conversation in ascending order, each followed by '|'; two
     * messages "Hello Ben" and "Hi Anna" give "Hello Ben|Hi Anna|". hasMessage tests this string
     * with contains, so a text inside a longer stored message also counts as found.
     */
    private String conversationTexts(String remote) {
        StringBuilder sb = new StringBuilder();
        try (Cursor c = MessageQueries.getInstance(app).getConversationsCursor(remote, "ASC")) {
            while (c.moveToNext()) sb.append(c.getString(c.getColumnIndex("TEXT"))).append('|');
        }
        return sb.toString();
    }

    @Test
    public void chatsWithAnotherAttendeeAndListsTheConversationInTheInbox() throws Exception {
        loginAs("anna.berger@example.com", "anna-secret");
        waitForXmpp();
        // The conversation needs att-ben as a stored attendee, and getAttendee returns null until
        // the sync has written him.
        AttendeesSyncManager.getInstance(app).sync();
        waitFor(() -> AttendeeQueries.getInstance(app).getAttendee("att-ben") != null);
        ConversationFragment conversation = new ConversationFragment();
        conversation.setRemoteParticipant(AttendeeQueries.getInstance(app).getAttendee("att-ben"));
        show(conversation);

        ((TextView) view(R.id.edtTxtMessageToBeSent)).setText("Hello Ben");
        view(R.id.btnSendMessage).performClick();
        // The sent text must reach the server as a chat body that also carries the sender_attendee
        // extension.
        waitFor(() -> xmpp.messagesOf("att-ben").stream().anyMatch(m -> m.contains("<body>Hello Ben</body>") && m.contains("sender_attendee")));

        xmpp.sendAs("att-ben", chat("reply-1", "att-ben", "att-anna", "Hi Anna"));
        waitFor(() -> hasMessage("att-ben", "Hi Anna"));
        ListView list = view(R.id.listViewMeetings);
        // The conversation list shows a header plus one row per message, so a count of 3 means
        // both the sent and the received message are listed.
        waitFor(() -> list.getAdapter().getCount() == 3); // header + two messages
        // The newest inbox entry must belong to the conversation with att-ben.
        try (Cursor inbox = MessageQueries.getInstance(app).getInboxMessagesCursor(null)) {
            assertTrue(inbox.moveToFirst());
            assertEquals("att-ben", inbox.getString(inbox.getColumnIndex("REMOTE_PARTICIPANT_UUID")));
        }

        // The inbox lists the conversation with its time.
        show(new InboxFragment());
        ListView inbox = view(R.id.listViewMeetings);
        // Both messages fold into a single inbox row for the one conversation.
        waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 1);
        View row = inbox.getAdapter().getView(0, null, inbox);
        assertEquals("Ben Okafor", ((TextView) row.findViewById(R.id.txtRemoteAttendeeFullName)).getText().toString());
        // The shown time must be what the item itself formats, and the following assertion rules
        // out both being empty.
        assertEquals(((Inboxable) inbox.getAdapter().getItem(0)).getFormattedDate(app), ((TextView) row.findViewById(R.id.txtTime)).getText().toString());
        assertFalse(((TextView) row.findViewById(R.id.txtTime)).getText().toString().isEmpty());
    }

    @Test
    public void meetingNoticeIsStoredOnceWithItsTimeLocationAndDirection() throws Exception {
        loginAs("anna.berger@example.com", "anna-secret");
        waitForXmpp();
        // A meeting element in the meg namespace; the stanza carries it inside the chat message
        // because the closing message tag is replaced by the meeting plus that tag.
        String meeting = "<meeting xmlns='http://meg-xmpp-extensions'><uuid>m-x</uuid><start_time>1804667400000</start_time><end_time>1804669200000</end_time>"
                + "<initiator_uuid>att-ben</initiator_uuid><invitee_uuid>att-anna</invitee_uuid><status>pending</status><location_en>Hall A</location_en></meeting>";
        xmpp.sendAs("att-ben", chat("notice-1", "att-ben", "att-anna", "Let us meet").replace("</message>", meeting + "</message>"));

        waitFor(() -> MeetingQueries.getInstance(app).getMeetingWithUUID("m-x") != null);
        Meeting m = MeetingQueries.getInstance(app).getMeetingWithUUID("m-x");
        // start_time is kept as the given milliseconds value.
        assertEquals(1804667400000L, m.getStartDate());
        assertEquals("Hall A", m.getLocation());
        assertEquals("att-ben", m.getRemoteAttendeeUuid());
        // initiator_uuid names the sender, so the meeting counts as started by the remote
        // attendee.
        assertTrue(m.isInitiatedByRemoteAttendee());
        // The pause leaves time for any second insert of the same notice to land before exactly
        // one row is counted.
        Thread.sleep(300);
        assertEquals(1, rows(UserDatabaseHelper.getInstance(app).rawQuery("SELECT * FROM MESSAGES WHERE MEETING_UUID = 'm-x'")));

        // Her own notice goes out; after a reconnect the archive brings both again: still one row each, hers outgoing
        NNMessagingManager.getInstance(app).sendMeetingViaXMPP(app, m, "See you there");
        waitFor(() -> xmpp.messagesOf("att-ben").stream().anyMatch(x -> x.contains("See you there")));
        // The archive fetch time before the reconnect; a different value afterwards shows the
        // archive was fetched again.
        String fetched = pref("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME");
        xmpp.disconnectAll();
        // Each round moves the looper 6 s forward, past the 5 s reconnect delay, until the
        // reconnect has refetched the archive.
        waitFor(() -> { advance(6); return !fetched.equals(pref("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME")); });
        Thread.sleep(300);
        // The archive replays both notices, yet there must be only her outgoing row and the one
        // incoming row.
        assertEquals(2, rows(UserDatabaseHelper.getInstance(app).rawQuery("SELECT * FROM MESSAGES WHERE MEETING_UUID = 'm-x'")));
        assertEquals(1, rows(UserDatabaseHelper.getInstance(app).rawQuery("SELECT * FROM MESSAGES WHERE MEETING_UUID = 'm-x' AND IS_INCOMING = 1")));

        // The inbox lists each notice as a meeting row, with its time.
        show(new InboxFragment());
        ListView inbox = view(R.id.listViewMeetings);
        // Two rows: each notice is listed on its own as a meeting.
        waitFor(() -> inbox.getAdapter() != null && inbox.getAdapter().getCount() == 2);
        View row = inbox.getAdapter().getView(0, null, inbox);
        assertEquals("Hall A", ((TextView) row.findViewById(R.id.txtMeetingLocation)).getText().toString());
        // A visible imgInboxMeeting marks the row as a meeting rather than a chat.
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgInboxMeeting).getVisibility());
        assertFalse(((TextView) row.findViewById(R.id.txtTime)).getText().toString().isEmpty());
    }

    @Test
    public void messagesMissedWhileOfflineArriveFromTheArchive() throws Exception {
        // Sent before login, so the message can only reach the app through the archive fetch that
        // follows connecting.
        xmpp.sendAs("att-clara", chat("missed-1", "att-clara", "att-anna", "Are you there?"));

        loginAs("anna.berger@example.com", "anna-secret");
        waitForXmpp();
        waitFor(() -> hasMessage("att-clara", "Are you there?"));
    }

    @Test
    public void unsentMessageStaysPendingAndGoesOutWhenTheConnectionReturns() throws Exception {
        loginAs("anna.berger@example.com", "anna-secret");
        waitForXmpp();
        AttendeesSyncManager.getInstance(app).sync();
        waitFor(() -> AttendeeQueries.getInstance(app).getAttendee("att-ben") != null);
        // With the server refusing, the session drops; waiting for that makes sure the send below
        // happens offline.
        xmpp.setRefusing(true);
        waitFor(() -> !NNMessagingManager.getInstance(app).isConnectedAndAuthenticated());

        // Built by hand with only text, remote uuid and time, as the conversation screen would
        // supply.
        NetworkingMessage message = new NetworkingMessage();
        message.setText("Later, Ben");
        message.setRemoteParticipantUuid("att-ben");
        message.setDateTime(new java.util.Date());
        NNMessagingManager.getInstance(app).sendConversation(app, message);
        // Six seconds let a reconnect attempt run and fail; the message must still be the one
        // pending conversation.
        advance(6);
        assertEquals(1, rows(MessageQueries.getInstance(app).getPendingConversations()));

        xmpp.setRefusing(false);
        // the server reads what the app has written after the app marks it sent: wait for both
        waitFor(() -> { advance(1); return xmpp.messagesOf("att-ben").stream().anyMatch(m -> m.contains("<body>Later, Ben</body>")); });
        // The pending row disappears only once the app has marked the message sent.
        waitFor(() -> rows(MessageQueries.getInstance(app).getPendingConversations()) == 0);
    }
}
