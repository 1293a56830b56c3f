/*
 * Tests favouriting sessions and the reminder alarms and networking sync that favouriting drives.
 * Helpers open screens with Screens.open and tap either a list row's star or the detail screen's
 * favourite button, and reminders keeps only the scheduled alarms whose intent shows a session
 * notification. One test logs in to a NetworkingServer and checks that the attendee's favourites
 * reach it and that each session keeps its own reminder. The other follows one session through My
 * Event, the favourites-only and notes-only views, the detail screen toggle, and a fired reminder
 * whose notification reopens the session's detail screen.
 */
package com.meldavo.favorites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.listview.Screens;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.EmailAndPasswordSignUpOrLoginTask;
import com.meldavo.servers.NetworkingServer;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FavouriteSessionTest {

    private static final String FINTECH = "session-fintech";

    /** The reminder alarms (not the close broadcasts) that are scheduled. */
    private static List<ShadowAlarmManager.ScheduledAlarm> reminders(Context context) {
        List<ShadowAlarmManager.ScheduledAlarm> reminders = new ArrayList<>();
        // The alarm shadow lists every alarm scheduled on the context's AlarmManager; each is
        // matched by its saved intent's action.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            if ("com.meldavo.NOTIFICATION_SESSION_SHOW".equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                reminders.add(alarm);
            }
        }
        return reminders;
    }

    /** Taps the favourite button of the session's detail screen. */
    private static void tapDetailFavourite(MainActivity main) throws Exception {
        Fragment detail = Screens.open(main, "meglink://SESSION/" + FINTECH);
        ExpandableListView list = detail.getView().findViewById(R.id.detail_view_list);
        // The session's row and sections are loaded in the background
        TestApp.waitFor(() -> list.getExpandableListAdapter().getGroupCount() > 6);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            Object section = list.getExpandableListAdapter().getGroup(i);
            // The favourite button is the first button of the StaticButtonsAdapter section; each
            // such section gets a click on that button.
            if (section instanceof com.meldavo.detailview.sections.StaticButtonsAdapter) {
                ((ListAdapter) section).getView(0, null, list).findViewById(R.id.first_button).performClick();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the star of the first row of the first day's sessions list that shows the title. */
    private static void tapListStar(MainActivity main, String title) throws Exception {
        Fragment sessions = Screens.open(main, "meglink://sessions/collection");
        ViewPager days = sessions.getView().findViewById(R.id.sessionsContainerPager);
        // instantiateItem returns the fragment for page 0, the first day.
        ListView firstDay = ((Fragment) days.getAdapter().instantiateItem(days, 0)).getView().findViewById(android.R.id.list);
        // The first day's rows load in the background, so the test waits for all three.
        TestApp.waitFor(() -> firstDay.getAdapter().getCount() == 3);
        for (int i = 0; i < firstDay.getAdapter().getCount(); i++) {
            View row = firstDay.getAdapter().getView(i, null, firstDay);
            // rowBottom holds the title; only the first matching row is tapped, and no match
            // leaves everything unchanged.
            if (title.equals(((TextView) row.findViewById(R.id.rowBottom)).getText().toString())) {
                row.findViewById(R.id.my_favorit_indicator).performClick();
                return;
            }
        }
    }

    @Test
    public void everyFavouriteSessionKeepsItsOwnReminderAndReachesTheNetworkingServer() throws Exception {
        // The networking server is started before the app so the login and favourites sync reach
        // it.
        NetworkingServer server = NetworkingServer.start();
        MainActivity main = TestApp.openBundledEvent();
        new EmailAndPasswordSignUpOrLoginTask(main, "anna.berger@example.com", "anna-secret", NativeNetworkingManager.NetworkingAuthenticationType.LOGIN).execute();
        // Login runs as a task, so the test waits until a logged-in attendee is set.
        TestApp.waitFor(() -> EventsManager.getInstance().getLoggedAttendee() != null);
        tapListStar(main, "Opening keynote");
        tapListStar(main, "Fintech panel");
        // Each favourite session schedules its own reminder: two stars, two reminders.
        assertEquals(2, reminders(main).size());
        String plan = "favorites_" + TestApp.event(TestApp.BUNDLED_EVENT).getUuid();
        // The server key is favorites_ followed by the event's uuid; optJSONArray is null until
        // the first sync arrives.
        TestApp.waitFor(() -> server.attendees.get("att-anna").optJSONArray(plan) != null && server.attendees.get("att-anna").getJSONArray(plan).length() == 2);
        // Tapping the star again removes the keynote, and with it only that session's reminder.
        tapListStar(main, "Opening keynote");
        assertEquals(1, reminders(main).size());
        assertTrue(shadowOf(reminders(main).get(0).operation).getSavedIntent().getStringExtra("NOTIFICATION_SESSION_UUID").equals(FINTECH));
    }

    @Test
    public void favouritesASessionWithOneReminderThatOpensTheSession() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        FavoritesManager favorites = FavoritesManager.getInstance(main);

        // From the list: the star of the session's row
        tapListStar(main, "Fintech panel");
        assertTrue(favorites.itemIsInFavorites(DatabaseEntityAliases.SESSION, FINTECH));
        // One favourite session gives exactly one reminder.
        assertEquals(1, reminders(main).size());

        // My Event lists it
        Fragment myEvent = Screens.open(main, "meglink://favorites/collection");
        ViewPager tabs = myEvent.getView().findViewById(R.id.my_event_sliding_viewpager);
        // The page at index 1 of My Event lists the favourite session.
        Screens.assertRowTitles(List.of("Fintech panel"), (Fragment) tabs.getAdapter().instantiateItem(tabs, 1));
        // With a note on another session, its favourites-only and notes-only links list one each
        NotesManager.getInstance(main).addNoteForItem(DatabaseEntityAliases.SESSION, "session-markets", null, "Ask about rates");
        // Each pair is a link mode and the one title that mode must list.
        for (String[] mode : new String[][]{{"favoritesOnly", "Fintech panel"}, {"notesOnly", "Capital markets outlook"}}) {
            ViewPager modeTabs = Screens.open(main, "meglink://" + mode[0] + "/collection").getView().findViewById(R.id.my_event_sliding_viewpager);
            Screens.assertRowTitles(List.of(mode[1]), (Fragment) modeTabs.getAdapter().instantiateItem(modeTabs, 1));
        }

        // Un-favouriting on the detail screen cancels the reminder, favouriting there sets it again
        tapDetailFavourite(main);
        // Un-favouriting must both remove the favourite and cancel its reminder.
        assertTrue(!favorites.itemIsInFavorites(DatabaseEntityAliases.SESSION, FINTECH) && reminders(main).isEmpty());
        tapDetailFavourite(main);
        assertEquals(1, reminders(main).size());

        // The reminder fires while the app is in the background; its notification opens the session
        MultiEventsApplication.getInstance().setActivityVisible(false);
        shadowOf((AlarmManager) main.getSystemService(Context.ALARM_SERVICE)).fireAlarm(reminders(main).get(0));
        shadowOf(Looper.getMainLooper()).idle();
        Notification notification = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // Sending the notification's content intent records the activity it starts on the
        // application shadow.
        notification.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // setup runs MainActivity's lifecycle with the notification's intent, as a real open
        // would.
        MainActivity reopened = Robolectric.buildActivity(MainActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        Fragment top = reopened.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // The screen on top must be the detail view of the reminded session.
        assertTrue(top instanceof DetailViewWithSectionsFragment
                && ((DetailViewWithSectionsFragment) top).getFragmentMegLink().endsWith("SESSION/" + FINTECH));
    }
}
