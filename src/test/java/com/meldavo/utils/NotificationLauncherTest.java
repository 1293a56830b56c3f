/*
 * Checks that NotificationLauncher shows a push message parked on the application as one view in
 * the activity content and then clears it, so a second launcher finds nothing to show.
 */
package com.meldavo.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.ViewGroup;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.MultiEventsApplication;
import com.meldavo.notifications.NotificationLauncher;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NotificationLauncherTest {

    @Test
    public void parkedPushMessageIsShownOnce() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        int before = content.getChildCount();
        // The message is set directly on the application's public field, the place the launcher
        // takes it from.
        MultiEventsApplication.getInstance().pushNotificationMessage = "Doors open at 9";

        new NotificationLauncher(activity).launch();
        new NotificationLauncher(activity).launch();

        // One added child after two launches, and the field back at null, show that the first
        // launch consumed the message.
        assertEquals(before + 1, content.getChildCount());
        assertNull(MultiEventsApplication.getInstance().pushNotificationMessage);
    }
}
