/*
 * Checks that the events list fragment's broadcast receivers are registered only while it is
 * resumed. It caps the fragment's maximum lifecycle state and counts the application's registered
 * receivers after each change.
 */
package com.meldavo.listview;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.meldavo.main.EventsListActivity;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class EventsListReceiverTest {

    @Test
    public void theEventsListListensOnlyWhileResumed() throws Exception {
        EventsListActivity activity = TestApp.launch();
        Fragment list = null;
        // If several EventsListFragment instances exist, the last one is kept; setMaxLifecycle
        // below needs that instance.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) if (f instanceof EventsListFragment) list = f;
        assertEquals(1, receivers());

        // A pause (as on leaving the screen) unregisters what the resume registered.
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(list, Lifecycle.State.STARTED).commitNow();
        assertEquals(0, receivers());
        activity.getSupportFragmentManager().beginTransaction().setMaxLifecycle(list, Lifecycle.State.RESUMED).commitNow();
        assertEquals(1, receivers());
    }

    private static int receivers() {
        int n = 0;
        // Matches by class name prefix, which also counts inner and anonymous classes named like
        // Outer$1. Receivers of every other class are ignored.
        for (ShadowApplication.Wrapper w : shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers())
            if (w.getBroadcastReceiver().getClass().getName().startsWith(EventsListFragment.class.getName())) n++;
        return n;
    }
}
