/*
 * Tests of the My Day list on My Event's first page. Each test seeds the user database with an
 * attendee and meetings, or marks sessions as favourites through FavoritesManager, and then calls
 * openMyDay. That helper navigates by meglink, creates the first ViewPager page, idles the main
 * looper, waits for the adapter and lays the list out at 480 by 800 so rows have real positions.
 * The first test checks row order, time strings and where the day header sits, and the second
 * checks the now-marker of a running meeting. The first test switches the default time zone, and
 * restoreDeviceZone puts it back after every test.
 */
package com.meldavo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.listview.Screens;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;
import com.meldavo.user_database.UserDatabaseHelper;
import com.meldavo.widget.RecyclerSectionItemDecoration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class MyDayTest {

    /**
     * Builds one database row from alternating column names and values, so arguments must come in
     * pairs with a String at each even index. Each value is stored as String.valueOf(value), so
     * 1804671000000L is stored as the text "1804671000000".
     */
    private static ContentValues row(Object... columnsAndValues) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put((String) columnsAndValues[i], String.valueOf(columnsAndValues[i + 1]));
        }
        return values;
    }

    /**
     * JUnit builds a new instance for each test method, so this holds the zone that was in force
     * before that test changed it.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();

    @After
    public void restoreDeviceZone() {
        // Without this, tests that run later in the same JVM would still see UTC.
        TimeZone.setDefault(deviceZone);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void myDayShowsFavouriteSessionsAndAcceptedMeetingsByTime() throws Exception {
        // A device on UTC at an event in Europe/Berlin
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        MainActivity main = TestApp.openBundledEvent();
        UserDatabaseHelper userDatabase = UserDatabaseHelper.getInstance(main.getApplicationContext());
        // The meetings below refer to this attendee by REMOTE_ATTENDEE_UUID, and the attendee's
        // FULL_NAME becomes the meeting row's title.
        userDatabase.insertOrReplace("ATTENDEES", row("UUID", "att-dora", "FULL_NAME", "Dora Evans", "FIRST_NAME", "Dora",
                "LAST_NAME", "Evans", "COMPANY", "Initech"));
        // Accepted at 10:30 on the first day (between the two favourite sessions), and a pending one
        userDatabase.insertOrReplace("MEETING", row("UUID", "meeting-1", "REMOTE_ATTENDEE_UUID", "att-dora", "STATUS", 2,
                "START_DATE", 1804671000000L, "END_DATE", 1804672800000L, "LOCATION", "Lounge", "INITIATED_BY_REMOTE_ATTENDEE", 1, "READ", 1));
        // This meeting has the same slot as meeting-1 but STATUS 1 (pending), and the expected
        // titles name Dora Evans only once, so it must stay out of the list.
        userDatabase.insertOrReplace("MEETING", row("UUID", "meeting-2", "REMOTE_ATTENDEE_UUID", "att-dora", "STATUS", 1,
                "START_DATE", 1804671000000L, "END_DATE", 1804672800000L, "LOCATION", "Lounge", "INITIATED_BY_REMOTE_ATTENDEE", 1, "READ", 1));
        // The favourites are added in the opposite order to their times, so the expected order
        // proves the list sorts by time and not by insertion.
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityAliases.SESSION, "session-fintech");
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityAliases.SESSION, "session-opening");

        RecyclerView list = openMyDay(main);
        MyDayAdapter items = (MyDayAdapter) list.getAdapter();
        List<String> titles = new ArrayList<>();
        // Titles are trimmed before comparison, so surrounding whitespace in a title does not fail
        // the test.
        for (int i = 0; i < items.getItemCount(); i++) {
            titles.add(items.getItemAtPosition(i).getTitle().trim());
        }
        assertEquals(List.of("Opening keynote", "Dora Evans", "Fintech panel"), titles);
        // Session times are the event's, as in the lists
        assertEquals("9:00 AM - 10:00 AM", items.getItemAtPosition(0).getTimeIntervalString());
        // The device is on UTC, yet the meeting shows 10:30, so meeting times are also shown in
        // the event's zone.
        assertEquals("10:30 AM - 11:00 AM", items.getItemAtPosition(1).getTimeIntervalString()); // and the meeting's

        // One day, so one header above the first row and the rows after it without a gap.
        list.draw(new Canvas(Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888)));
        // The section header lives in the decoration's private field headerView and is read by
        // reflection after the draw above. The decoration must therefore be the list's first, at
        // index 0.
        Field headerView = RecyclerSectionItemDecoration.class.getDeclaredField("headerView");
        headerView.setAccessible(true);
        View header = (View) headerView.get(list.getItemDecorationAt(0));
        // The header shows the date string of the first row.
        assertEquals(items.getItemAtPosition(0).getDateString(), ((TextView) header.findViewById(R.id.my_day_item_section_text)).getText().toString());
        // Space for the header is kept only above the first row: that row's top equals the
        // header's height.
        assertEquals(header.getHeight(), list.getChildAt(0).getTop());
        // The second row starts exactly where the first ends, so a row on the same day gets no
        // header gap.
        assertEquals(list.getChildAt(0).getBottom(), list.getChildAt(1).getTop());
        // A row shows its last line, the room, whole: as tall as its first
        View row = list.getChildAt(0);
        TextView room = row.findViewById(R.id.my_day_location_text);
        assertEquals("Room 1", room.getText().toString());
        // If the room line were clipped it would be shorter than the time line, which is a single
        // line.
        assertEquals(row.findViewById(R.id.my_day_time_interval).getHeight(), room.getHeight());
    }

    @Test
    public void anOngoingMeetingShowsTheTimeMarkerDownItsTrack() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        UserDatabaseHelper userDatabase = UserDatabaseHelper.getInstance(main.getApplicationContext());
        userDatabase.insertOrReplace("ATTENDEES", row("UUID", "att-dora", "FULL_NAME", "Dora Evans"));
        // Accepted, and half over now
        long now = MyDayListItem.getCurrentTime();
        userDatabase.insertOrReplace("MEETING", row("UUID", "meeting-now", "REMOTE_ATTENDEE_UUID", "att-dora", "STATUS", 2,
                "START_DATE", now - 1800000L, "END_DATE", now + 1800000L, "LOCATION", "Lounge", "INITIATED_BY_REMOTE_ATTENDEE", 1, "READ", 1));

        View row = openMyDay(main).getChildAt(0);
        View marker = row.findViewById(R.id.my_day_track_time_image);
        assertEquals(View.VISIBLE, marker.getVisibility());
        View head = row.findViewById(R.id.my_day_track_head_image);
        // The marker must lie strictly below the track head and inside the row, that is, somewhere
        // along the track and not pinned to its head.
        assertTrue(marker.getTop() > head.getBottom() && marker.getBottom() < row.getHeight());
    }

    /** My Event's first page, My Day, laid out once its list has loaded. */
    private static RecyclerView openMyDay(MainActivity main) throws Exception {
        // My Day is the first page (index 0) of the pager inside the My Event screen.
        Fragment myEvent = Screens.open(main, "meglink://favorites/collection");
        ViewPager tabs = myEvent.getView().findViewById(R.id.my_event_sliding_viewpager);
        Fragment myDay = (Fragment) tabs.getAdapter().instantiateItem(tabs, 0);
        // Idling runs the pending fragment transaction so that the page's view exists before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = myDay.getView().findViewById(R.id.my_day_recycler_view);
        // The adapter is attached asynchronously, once the data has loaded, so this polls until it
        // is set.
        TestApp.waitFor(() -> list.getAdapter() != null);
        // Robolectric does not lay out a detached list on its own, so the list is measured and
        // laid out explicitly at the same 480x800 size as the bitmap the first test draws into.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        return list;
    }
}
