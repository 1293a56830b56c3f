package com.meldavo.listview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meldavo.R;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.scheduleview.BlockView;
import com.meldavo.scheduleview.BlocksLayout;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.TimeZone;


@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "land")
public class TimetableTest {

    // Spinners select as on a device: selecting the shown item again reports nothing
    @Before
    public void realSpinnerSelection() {
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void shadowSpinnerSelection() {
        System.clearProperty("robolectric.useRealSpinnerSelection");
        TimeZone.setDefault(deviceZone);
    }

    @Test
    public void timetableInLandscapeShowsSessionsInLocationColumns() throws Exception {
        // A device on UTC at an event in Europe/Berlin
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity main = TestApp.openBundledEvent();
        // In landscape the sessions screen shows the timetable of the first day
        Fragment sessions = Screens.open(main, "meglink://sessions/collection");
        shadowOf(Looper.getMainLooper()).idle();

        Fragment timetable = sessions.getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        LinearLayout header = timetable.getView().findViewById(R.id.columnRuler);
        TestApp.waitFor(() -> header.getChildCount() > 0);
        assertEquals(1, header.getChildCount());
        assertEquals("Room 1", ((TextView) header.getChildAt(0).findViewById(R.id.text)).getText().toString());
        BlocksLayout blocks = timetable.getView().findViewById(R.id.blocks);
        assertEquals(2, blocks.getChildCount());
        BlockView fintech = (BlockView) blocks.getChildAt(0);
        BlockView keynote = (BlockView) blocks.getChildAt(1);
        assertEquals("Fintech panel", fintech.getText().toString());
        assertEquals("Opening keynote", keynote.getText().toString());
        // Locations run down the screen and time across: both sessions in the row of their room,
        // the 09:00 keynote left of the 12:00 panel, one hour wide against its hour and a half
        assertEquals(fintech.getTop(), keynote.getTop());
        // The ruler starts at the keynote's hour, 09:00 at the event
        assertEquals(0, keynote.getLeft());
        assertTrue(keynote.getLeft() < fintech.getLeft() && Math.abs(keynote.getWidth() * 3 - fintech.getWidth() * 2) <= 3);
    }

    @Test
    public void theTimetableKeepsItsSessionsWhenTheAppComesBack() throws Exception {
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        EventsListActivity list = TestApp.launch();
        FragmentUtils.launchEvent(TestApp.event(TestApp.BUNDLED_EVENT), list, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        Fragment sessions = Screens.open(controller.get(), "meglink://sessions/collection");
        shadowOf(Looper.getMainLooper()).idle();
        Fragment timetable = sessions.getChildFragmentManager().findFragmentById(R.id.sessionsContainer);
        BlocksLayout blocks = timetable.getView().findViewById(R.id.blocks);
        TestApp.waitFor(() -> blocks.getChildCount() == 2);

        // Home and back: the loader hands its cursor over again.
        controller.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, blocks.getChildCount());
        assertEquals("Fintech panel", ((BlockView) blocks.getChildAt(0)).getText().toString());
    }
}
