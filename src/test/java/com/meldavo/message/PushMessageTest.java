/*
 * Drives PushNotificationReceiver directly with a push intent and checks the app's two outcomes.
 * While the app is visible, the message is stored and shown as an in-app banner; tapping it opens
 * the detail and marks it read, and the detail's link button loads the URL in a web view. When the
 * app is marked not visible, the message is still stored and exactly one system notification
 * carries its text.
 */
package com.meldavo.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.fragment.app.Fragment;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.receiver.PushNotificationReceiver;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

    /**
     * A loopback address on port 8765; it is sent as the push's "meglink" extra and expected back
     * as the stored message URL and the web view's loaded URL.
     */
    private static final String LINK = "http://127.0.0.1:8765/files/venue.html";

    @Test
    public void aPushIsStoredAndShownInTheAppAndItsLinkOpens() throws Exception {
        MainActivity main = TestApp.openBundledEvent();

        new PushNotificationReceiver().onReceive(main, push("Doors open at 9"));
        shadowOf(Looper.getMainLooper()).idle();
        Message stored = latestMessage(main);
        assertEquals("Doors open at 9", stored.getText());
        assertEquals(LINK, stored.getUrl());

        // The in-app banner is the newest view over the content; a tap opens the message.
        ViewGroup content = main.findViewById(android.R.id.content);
        content.getChildAt(content.getChildCount() - 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // After the tap the detail fragment replaces the content, and the stored message must now
        // be marked read.
        Fragment detail = top(main);
        assertTrue(detail instanceof MessageDetailViewFragment);
        assertTrue(latestMessage(main).isRead());

        // The link button opens a WebviewFragment, and the Robolectric shadow reports the last URL
        // the WebView was asked to load.
        detail.getView().findViewById(R.id.messageUrlButton).performClick();
        WebviewFragment page = (WebviewFragment) top(main);
        assertEquals(LINK, shadowOf((WebView) page.getView().findViewById(R.id.webview)).getLastLoadedUrl());
    }

    @Test
    public void aPushWhileTheAppIsClosedIsStoredAndNotified() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // Marks the application as not visible, so the receiver acts as it would with the app
        // closed.
        MultiEventsApplication.getInstance().setActivityVisible(false);

        new PushNotificationReceiver().onReceive(main, push("Programme online"));

        assertEquals("Programme online", latestMessage(main).getText());
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        // Exactly one notification must be posted, and its text extra holds the push message.
        assertEquals(1, shown.size());
        assertEquals("Programme online", shown.get(0).extras.getString(Notification.EXTRA_TEXT));
    }

    /** A message as the push service delivers it. */
    private static Intent push(String text) {
        // The intent carries the receive action, a sender id and the "message", "meglink" and
        // "type" extras the receiver reads.
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234567890").putExtra("message", text).putExtra("meglink", LINK).putExtra("type", "push");
    }

    private static Message latestMessage(MainActivity main) {
        // Reads the first row of the bundled event's inbox. Each test receives a single push, so
        // that row is the message just stored. The Message is built before the cursor is closed.
        Cursor inbox = MessageQueries.getInstance(main).getInboxMessagesCursor(TestApp.BUNDLED_EVENT);
        inbox.moveToFirst();
        Message message = new Message(inbox);
        inbox.close();
        return message;
    }

    private static Fragment top(MainActivity main) {
        // Idles the looper first, so pending fragment transactions are committed before the
        // container is queried.
        shadowOf(Looper.getMainLooper()).idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
