/*
 * Checks that the inbox screen lists only the messages that belong to the opened event, that
 * tapping one opens its detail and marks only that one as read, and that an open detail keeps its
 * message across a rotation. Messages are stored through MessageManager and read back through
 * MessageQueries cursors.
 */
package com.meldavo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meldavo.R;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NetworkingTestBase;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class InboxTest {

    @Test
    public void theInboxListsTheCurrentEventsMessagesAndOpensOneAsRead() throws Exception {
        // Three messages: a push with no event uuid, a beacon for the bundled event and a beacon
        // for the downloaded one; their times are now, one minute earlier and two minutes earlier.
        MainActivity main = TestApp.openBundledEvent();
        MessageManager messages = MessageManager.getInstance(main);
        long now = System.currentTimeMillis();
        messages.storeMessage(new Message("msg-push", GenericMessage.TYPE_PUSH, now, "Welcome", "Doors open at 9",
                "http://127.0.0.1:8765/files/venue.html", false, null));
        messages.storeMessage(new Message("msg-summit", GenericMessage.TYPE_BEACON, now - 60000, "Hall A", "You are near hall A",
                null, false, TestApp.event(TestApp.BUNDLED_EVENT).getUuid()));
        messages.storeMessage(new Message("msg-forum", GenericMessage.TYPE_BEACON, now - 120000, "Berlin", "Forum message",
                null, false, TestApp.event(TestApp.DOWNLOADED_EVENT).getUuid()));

        // The expectation below is that the unbound push and the bundled event's beacon are
        // listed, and the other event's beacon is not.
        Fragment inbox = com.meldavo.fragments.EventScreens.open(main, "meglink://general/inbox");
        // Runs the work the screen posted to the main looper, so the list's adapter is filled
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = inbox.getView().findViewById(R.id.listViewMeetings);
        List<String> titles = new ArrayList<>();
        // Each row is built through the adapter with a null convert view, so every position is
        // read whether or not it is laid out on screen.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.txtTitle)).getText().toString());
        }
        assertTrue(titles.contains("Welcome") && titles.contains("Hall A"));
        assertFalse(titles.contains("Berlin"));

        // The click uses the position of "Welcome" in the adapter, not an assumed ordering.
        int push = titles.indexOf("Welcome");
        list.performItemClick(list.getAdapter().getView(push, null, list), push, 0);
        shadowOf(Looper.getMainLooper()).idle();

        MessageDetailViewFragment detail = (MessageDetailViewFragment) FragmentUtils.getLastFragmentFromStack(main);
        assertEquals("Doors open at 9", ((TextView) detail.getView().findViewById(R.id.messageBody)).getText().toString());
        // The read flag is read back from the database, so opening the message must have stored it
        // there, not just changed the view.
        assertTrue(new Message(MessageQueries.getInstance(main).getMessageCursor("msg-push")).isRead());
        assertFalse(new Message(MessageQueries.getInstance(main).getMessageCursor("msg-summit")).isRead());
    }

    @Test
    public void anOpenMessageShowsAgainAfterARotation() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        MessageManager.getInstance(main).storeMessage(new Message("msg-push", GenericMessage.TYPE_PUSH, System.currentTimeMillis(),
                "Welcome", "Doors open at 9", null, false, null));
        // The detail is hosted in the plain test activity, with its message given as the
        // "message/msg-push" path.
        ActivityController<NetworkingTestBase.HostActivity> host = Robolectric.buildActivity(NetworkingTestBase.HostActivity.class).setup();
        host.get().getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, new MessageDetailViewFragment("message/msg-push")).commitNow();

        // Recreating the activity rebuilds its fragments from saved state; the body shows again
        // only if the fragment restores its message from that state.
        host.recreate();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment detail = host.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals("Doors open at 9", ((TextView) detail.getView().findViewById(R.id.messageBody)).getText().toString());
    }
}
