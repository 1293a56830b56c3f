/*
 * Robolectric tests of the event home screen. Each one starts from the events list, opens the
 * bundled event into a MainActivity built by hand, lets the main looper run, and then reads the
 * card RecyclerView to check which cards appear and what their view pagers hold. The first test
 * seeds the event's SQLite database and the message store so the rate and message cards have
 * content, then taps an agenda page and expects a session detail. The second logs an attendee in
 * against a local networking server, checks the meetings card's times in the event's zone, and
 * walks drawer navigation and back presses.
 */
package com.meldavo.homescreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.R;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.menu.MenuFragmentTest;
import com.meldavo.message.GenericMessage;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;
import com.meldavo.nativenetworking.meeting.MeetingsTabFragment;
import com.meldavo.servers.NetworkingServer;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {

    @Test
    public void theHomeScreenShowsItsCardsAndOpensAnAgendaItem() throws Exception {
        // The events list activity is where the event is launched from; MainActivity is later
        // built from the intent that launch records.
        EventsListActivity list = TestApp.launch();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        // A session that is over (something to rate) and an unread message.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(((DataConfiguration) summit.getConfiguration("android_data")).getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
        // End minus start is 3600000 ms, one hour, and both values lie far in the past, so this
        // session is over and gives the rate card something to show.
        ContentValues past = new ContentValues();
        past.put("uuid", "session-past");
        past.put("title", "Last year's summit");
        past.put("start_time_epoch", 1000000000000L);
        past.put("end_time_epoch", 1000003600000L);
        // The row is written and the handle closed before the event is launched, so the session is
        // already in the database when the home screen first reads it.
        db.insert("SESSION", null, past);
        db.close();
        FragmentUtils.launchEvent(summit, list, null);
        // Under Robolectric, starting an activity only records the intent, so MainActivity is
        // built from it here and taken through its lifecycle with setup.
        Intent intent = shadowOf(list).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        // The message is stored after MainActivity is set up; idling the main looper lets the
        // posted work run before the cards are read.
        MessageManager.getInstance(main).storeMessage(new Message("msg-home", GenericMessage.TYPE_PUSH, System.currentTimeMillis(),
                "Welcome", "Doors open at 9", null, false, null));
        shadowOf(Looper.getMainLooper()).idle();

        Fragment home = FragmentUtils.getLastFragmentFromStack(main);
        RecyclerView cards = home.getView().findViewById(R.id.home_screen_recycler_view);
        // Collects the view type at each adapter position so the whole card order can be compared
        // as one list.
        List<Integer> types = new ArrayList<>();
        for (int i = 0; i < cards.getAdapter().getItemCount(); i++) {
            types.add(cards.getAdapter().getItemViewType(i));
        }
        // Four cards: meetings, rate, agenda, message. This is why positions 0, 2 and 3 are used
        // below for the meetings, agenda and message cards.
        assertEquals(Arrays.asList(CardType.MEETINGS.getValue(), CardType.RATE.getValue(), CardType.AGENDA.getValue(),
                CardType.MESSAGE.getValue()), types);
        assertEquals("Upcoming meetings", ((TextView) card(cards, 0).findViewById(R.id.title_text_view3)).getText().toString());

        // The agenda card pages through the coming sessions, one dot per page.
        ViewPager agenda = card(cards, 2).findViewById(R.id.card_view_pager2);
        // The agenda pager fills after the card is bound, so the test polls until it reports three
        // pages before counting the dots. The dot row must then hold one child per page.
        TestApp.waitFor(() -> agenda.getAdapter().getCount() == 3);
        assertEquals(3, ((ViewGroup) card(cards, 2).findViewById(R.id.pager_dots2)).getChildCount());
        ViewPager messages = card(cards, 3).findViewById(R.id.card_view_pager1);
        // The message pager holds exactly the one stored message.
        TestApp.waitFor(() -> messages.getAdapter().getCount() == 1);

        // For a fragment pager adapter, instantiateItem only adds the page fragment to a
        // transaction and finishUpdate commits it. Without finishUpdate the page's view would stay
        // null.
        Fragment slice = (Fragment) agenda.getAdapter().instantiateItem(agenda, 0);
        agenda.getAdapter().finishUpdate(agenda);
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking page 0 opens the detail of the first coming session. Its meglink ends with the
        // table name and the uuid checked below.
        slice.getView().performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertTrue(top instanceof DetailViewWithSectionsFragment);
        assertTrue(((DetailViewWithSectionsFragment) top).getFragmentMegLink().endsWith("SESSION/session-opening"));
    }

    @Test
    public void theMeetingsCardShowsTheLoggedAttendeesComingMeetings() throws Exception {
        // TimeZone.setDefault is global to the JVM, so the device's zone is saved here and set
        // back at the end.
        java.util.TimeZone deviceZone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("UTC")); // the event is in Europe/Berlin
        EventsListActivity list = TestApp.launch();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        // The meeting is accepted and set between the logged-in attendee as initiator and another
        // attendee as invitee. Its times are in seconds and 1800 apart, which is half an hour.
        // 1804672800 is 10:00 in UTC.
        NetworkingServer server = NetworkingServer.start();
        server.meetings.put("meeting-1", new JSONObject().put("uuid", "meeting-1").put("event_uuid", summit.getUuid())
                .put("initiator", "att-anna").put("invitee", "att-ben").put("state", "accepted")
                .put("start_time", 1804672800L).put("end_time", 1804674600L).put("location", "Lounge"));
        // The login runs asynchronously. waitFor polls until the login flag is set, and then until
        // the logged attendee is known, before the event is opened.
        new EmailAndPasswordSignUpOrLoginTask(list, "anna.berger@example.com", "anna-secret",
                NativeNetworkingManager.NetworkingAuthenticationType.LOGIN).execute();
        TestApp.waitFor(() -> NativeNetworkingManager.getInstance(list).userIsLogged());
        NativeNetworkingManager.getInstance(list).fetchLoggedAttendeeDetailsFromServer(false);
        TestApp.waitFor(() -> EventsManager.getInstance().getLoggedAttendee() != null);

        FragmentUtils.launchEvent(summit, list, null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView cards = FragmentUtils.getLastFragmentFromStack(main).getView().findViewById(R.id.home_screen_recycler_view);

        // Card 0 is the meetings card.
        ViewPager meetings = card(cards, 0).findViewById(R.id.card_view_pager3);
        // Each poll instantiates and commits page 0 again, because the meeting arrives from the
        // server after the card is first bound. Polling ends when the page's start text names the
        // invitee.
        TestApp.waitFor(() -> {
            Fragment slice = (Fragment) meetings.getAdapter().instantiateItem(meetings, 0);
            meetings.getAdapter().finishUpdate(meetings);
            shadowOf(Looper.getMainLooper()).idle();
            return slice.getView() != null && ((TextView) slice.getView().findViewById(R.id.start_text_view)).getText().toString().contains("Ben Okafor");
        });
        // At the event's time, as in My Day.
        Fragment slice = (Fragment) meetings.getAdapter().instantiateItem(meetings, 0);
        // The content text reads 11:00 AM to 11:30 AM, not the 10:00 a UTC clock would give. This
        // shows the times are formatted in the event's zone, not the device's.
        assertTrue(((TextView) slice.getView().findViewById(R.id.content_text_view)).getText().toString().startsWith("11:00 AM - 11:30 AM"));
        assertTrue(((TextView) slice.getView().findViewById(R.id.end_text_view)).getText().toString().contains("11:00"));

        // Meetings from the drawer rewrites the meeting table while Home goes; then Home and Meetings again.
        main.getSharedPreferences("surveyPreferences", 0).edit() // the survey is done
                .putBoolean("HAVE_AT_LEAST_ONE_ANSWER" + TestApp.BUNDLED_EVENT + "att-anna", true).commit();
        // The drawer's menu list, which MenuFragmentTest.click searches for an entry with a given
        // location.
        ExpandableListView menu = main.findViewById(R.id.menuList);
        // shown begins with the home fragment, and each click appends the fragment left on top.
        // That gives four entries, indexed 0 to 3.
        List<Fragment> shown = new ArrayList<>(Arrays.asList(FragmentUtils.getLastFragmentFromStack(main)));
        // Meetings, then home, then meetings again, each opened by clicking the drawer entry with
        // that location.
        for (String location : new String[] {"meglink://networking/meetings", "meglink://home_screen/collection", "meglink://networking/meetings"}) {
            MenuFragmentTest.click(menu, location);
            // Twenty rounds of idle plus a 50 ms sleep, about one second in all. This gives work
            // off the main thread time to post back, which a single idle would not wait for.
            for (int i = 0; i < 20; i++) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(50); } // the table's rewrite reloads the card
            shown.add(FragmentUtils.getLastFragmentFromStack(main));
        }
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof MeetingsTabFragment);
        assertEquals("Meetings", main.getTitle().toString());
        // Back shows each screen that was open before, in turn, and then closes the event.
        for (int back = 2; back >= 0; back--) {
            main.onBackPressed();
            shadowOf(Looper.getMainLooper()).idle();
            assertSame(shown.get(back), FragmentUtils.getLastFragmentFromStack(main));
            assertTrue(shown.get(back).getView().isShown());
        }
        // With only the first screen left, one more press finishes the activity.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        java.util.TimeZone.setDefault(deviceZone);
    }

    /** The card view at a position, scrolled into place. */
    private static ViewGroup card(RecyclerView cards, int position) {
        // Scrolling and then idling lets the RecyclerView lay out and bind the position.
        // findViewHolderForAdapterPosition finds only holders that are laid out.
        cards.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return (ViewGroup) cards.findViewHolderForAdapterPosition(position).itemView;
    }
}
