/*
 * Logs Anna in, opens her availability screen, toggles one slot and saves with the done action. It
 * then checks the server for a single stored blocked span of 1800 seconds, and checks that the
 * screen closes after saving.
 */
package com.meldavo.nativenetworking.availability;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ToggleButton;

import com.meldavo.R;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.messaging.LoggedInTestBase;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;

public class AvailabilityTest extends LoggedInTestBase {

    /**
     * Depth-first search for the first GridView inside a view tree; returns null when there is
     * none.
     */
    private static GridView grid(View v) {
        if (v instanceof GridView) return (GridView) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            GridView g = grid(((ViewGroup) v).getChildAt(i));
            if (g != null) return g;
        }
        return null;
    }

    @Test
    public void blockingAnOwnTimeIsStoredOnTheServer() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        loginAs("anna.berger@example.com", "anna-secret");
        AttendeeMeetingsAvailabilityFragment fragment = AttendeeMeetingsAvailabilityFragment.newInstance(false, null);
        open(main, fragment, "meglink://networking/availability");

        ExpandableListView days = fragment.getView().findViewById(R.id.available_times_list);
        // Waits until the adapter has more than one group, because the test reads its slots from
        // group 1.
        waitFor(() -> days.getExpandableListAdapter() != null && days.getExpandableListAdapter().getGroupCount() > 1);
        GridView firstDay = grid(days.getExpandableListAdapter().getChildView(1, 0, false, null, days));
        // The slot's button is built from the adapter with a null convert view; performClick
        // toggles it.
        ToggleButton firstSlot = (ToggleButton) firstDay.getAdapter().getView(0, null, firstDay);
        firstSlot.performClick();
        // Saving goes through the done menu item with no action mode.
        fragment.onActionItemClicked(null, new RoboMenuItem(R.id.done));

        // The server stores spans under "blocked_time_spans_" followed by the event uuid. The
        // expected span starts at 1804665600 and ends 1800 seconds later, one half-hour slot.
        waitFor(() -> server.attendees.get("att-anna").optJSONArray("blocked_time_spans_11111111-aaaa-4bbb-8ccc-000000000001") != null);
        JSONArray blocked = server.attendees.get("att-anna").getJSONArray("blocked_time_spans_11111111-aaaa-4bbb-8ccc-000000000001");
        assertEquals(1, blocked.length());
        assertEquals(1804665600L, blocked.getJSONObject(0).getLong("start_time"));
        assertEquals(1804665600L + 1800, blocked.getJSONObject(0).getLong("end_time"));
        // Saved, the screen closes
        waitFor(() -> !(FragmentUtils.getLastFragmentFromStack(main) instanceof AttendeeMeetingsAvailabilityFragment));
    }
}
