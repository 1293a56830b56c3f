/*
 * Robolectric tests of the event activity's start and its navigation. They cover tapping an event,
 * drawer entries and back, the splash and EULA screens, the event password dialog, a parked
 * session reminder, data package updates and a session-token broadcast. Most tests launch the
 * bundled event from the events list, then call start, which builds MainActivity from the recorded
 * intent and idles the main looper. configure rewrites a package's config.json on disk and reloads
 * it before launch. openEventWithDataPackageOnServer serves a version 2 android_data archive over
 * a reported Wi-Fi network and waits for the install broadcast.
 */
package com.meldavo.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import androidx.core.content.ContextCompat;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.EventListItemAdapter;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.dialogs.AuthenticationDialog;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.listview.SessionsTabViewFragment;
import com.meldavo.menu.MenuFragment;
import com.meldavo.menu.MenuShortcutItem;
import com.meldavo.news.NewsRSSDownloadManagerTask;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.receiver.SessionNotificationReceiver;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void tappingTheBundledEventOpensItsHomeScreen() throws Exception {
        EventsListActivity list = TestApp.launch();
        ListView events = list.findViewById(android.R.id.list);
        // Each row is built through the adapter so its EVENT_TAG can be compared with the bundled
        // event; the matching row is clicked.
        for (int i = 0; i < events.getAdapter().getCount(); i++) {
            View row = events.getAdapter().getView(i, null, events);
            if (TestApp.event(TestApp.BUNDLED_EVENT).equals(row.getTag(EventListItemAdapter.EVENT_TAG))) {
                events.performItemClick(row, i, 0);
            }
        }

        // start reads the intent that the row click recorded.
        MainActivity main = start(list);

        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof HomeScreenFragment);
        // The drawer container holds the MenuFragment beside the home screen.
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.menuDrawer) instanceof MenuFragment);
    }

    @Test
    public void aDrawerMenuEntryOpensItsScreenAndBackReturnsHome() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        ExpandableListView menu = main.findViewById(R.id.menuList);
        ExpandableListAdapter adapter = menu.getExpandableListAdapter();
        // Walks every group and child for the entry located at the sessions collection.
        // performItemClick needs a flat list position, so it is derived from the packed group and
        // child position.
        for (int group = 0; group < adapter.getGroupCount(); group++) {
            for (int child = 0; child < adapter.getChildrenCount(group); child++) {
                if ("meglink://sessions/collection".equals(((MenuShortcutItem) adapter.getChild(group, child)).getLocation())) {
                    View row = adapter.getChildView(group, child, false, null, menu);
                    menu.performItemClick(row, menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
                }
            }
        }
        idle();
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof SessionsTabViewFragment);

        // Back from a second screen returns home and leaves the activity open.
        main.onBackPressed();
        idle();

        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof HomeScreenFragment);
        assertFalse(main.isFinishing());
    }

    @Test
    public void theSplashScreenAndTheEulaComeBeforeTheHomeScreenAndDecliningLeaves() throws Exception {
        EventsListActivity list = TestApp.launch();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        // The splash duration of 2 matches the two seconds the looper is advanced below. The EULA
        // is enabled and given an eula.html in its package directory.
        configure(summit, "android_splash_screen", "{\"enabled\":true,\"duration\":2}");
        configure(summit, "android_eula_screen", "{\"enabled\":true}");
        FileUtils.write(new File(PackageManager.getInstance().getSubpackageDirectory(TestApp.BUNDLED_EVENT, "android_eula_screen"), "eula.html"),
                "<p>Terms</p>", StandardCharsets.UTF_8);
        FragmentUtils.launchEvent(summit, list, null);

        MainActivity main = start(list);
        // Right after start only the splash image shows, and the EULA layout is still gone.
        assertEquals(View.VISIBLE, main.findViewById(R.id.startImage).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.eulaLayout).getVisibility());

        // idleFor moves the main looper's clock on by two seconds and runs the splash's delayed
        // step. After that the EULA shows, and no fragment has been added yet.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, main.findViewById(R.id.eulaLayout).getVisibility());
        assertNull(FragmentUtils.getLastFragmentFromStack(main));

        // Declining finishes the activity without ever adding a screen.
        main.findViewById(R.id.eulaDecline).performClick();
        idle();
        assertTrue(main.isFinishing());
        assertNull(FragmentUtils.getLastFragmentFromStack(main));
    }

    @Test
    public void theEventPasswordDialogRejectsAWrongPasswordAndAcceptsTheRightOne() throws Exception {
        EventsListActivity list = TestApp.launch();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        // The check is case-sensitive, so the all-lowercase attempt below must fail.
        configure(summit, "android_passwords", "{\"event_password_enabled\":true,\"event_password_case_sensitive\":true,"
                + "\"event_password_value\":\"Summit2026\",\"documents_password_enabled\":false}");
        FragmentUtils.launchEvent(summit, list, null);
        MainActivity main = start(list);
        // The password dialog was shown during start, so it is the latest dialog.
        AuthenticationDialog dialog = (AuthenticationDialog) ShadowDialog.getLatestDialog();

        // This differs from the configured value only in case. The dialog stays open,
        // authentication is still required, and no fragment is added.
        dialog.setPassword("summit2026");
        dialog.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        idle();
        assertTrue(dialog.isShowing());
        assertTrue(AuthenticationDialog.authenticationRequired(main));
        assertNull(FragmentUtils.getLastFragmentFromStack(main));

        // The exact value closes the dialog, clears the requirement and lets the home screen open.
        dialog.setPassword("Summit2026");
        dialog.findViewById(R.id.btnAuthenticationDialogVerify).performClick();
        idle();
        assertFalse(dialog.isShowing());
        assertFalse(AuthenticationDialog.authenticationRequired(main));
        assertTrue(FragmentUtils.getLastFragmentFromStack(main) instanceof HomeScreenFragment);
    }

    @Test
    public void aParkedSessionReminderOpensThatSessionsDetail() throws Exception {
        EventsListActivity list = TestApp.launch();
        FragmentUtils.launchEvent(TestApp.event(TestApp.BUNDLED_EVENT), list, null);
        // Takes the intent that launchEvent recorded off the shadow's queue before the reminder
        // arrives.
        shadowOf(list).getNextStartedActivity();
        // The reminder's notification is opened while no activity is visible: it is parked.
        MultiEventsApplication.getInstance().setActivityVisible(false);
        Intent open = new Intent("com.meldavo.NOTIFICATION_OPEN_SESSION")
                .putExtra("NOTIFICATION_SESSION_NAME", "Fintech panel")
                .putExtra("NOTIFICATION_SESSION_UUID", "session-fintech")
                .putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", TestApp.BUNDLED_EVENT);
        // The receiver is called directly with the application context and the intent that opens
        // the session.
        new SessionNotificationReceiver().onReceive(RuntimeEnvironment.getApplication(), open);

        MainActivity main = start(list);

        // The parked session opens as a detail view on top, and afterwards sessionReminderUuid is
        // null.
        BaseFragment top = FragmentUtils.getLastFragmentFromStack(main);
        assertTrue(top instanceof DetailViewWithSectionsFragment);
        assertTrue(top.getFragmentMegLink().endsWith("SESSION/session-fintech"));
        assertNull(MultiEventsApplication.getInstance().sessionReminderUuid);
    }

    @Test
    public void aDownloadedDataPackageIsInstalledAndKeepsTheStoredNews() throws Exception {
        EventsListActivity list = TestApp.launch();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        // This is the installed database in the event's android_data package.
        File database = PackageManager.getInstance().getFile(TestApp.BUNDLED_EVENT, "android_data", "database.sqlite");
        // The new package: the same database without news and with a renamed session.
        File newDatabase = File.createTempFile("database", ".sqlite");
        FileUtils.copyFile(database, newDatabase);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(newDatabase.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM EVENT_NEWS");
        db.execSQL("UPDATE SESSION SET title = 'Fintech panel 2027' WHERE uuid = 'session-fintech'");
        db.close();
        // A news item stored by an earlier start (whose feed address is kept) and read since.
        EventsManager.getInstance().setCurrentEvent(summit);
        // Stores a feed address under RRS_FEED in the current event's preferences before the
        // earlier news row is written.
        EventsManager.getEventSharedPreferences(list).edit().putString(NewsRSSDownloadManagerTask.RRS_FEED, "http://127.0.0.1:8765/files/news/feed.rss").apply();
        db = SQLiteDatabase.openDatabase(database.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        // The read news row goes into the installed database only, and the new package has no news
        // at all. Finding it after the update therefore shows it was carried over.
        db.execSQL("INSERT INTO EVENT_NEWS (uuid, title, description, read) VALUES ('news-earlier', 'Earlier news', '', 1)");
        db.close();

        openEventWithDataPackageOnServer(list, summit, newDatabase);

        // After the update, the database at the configured path must hold the new package's
        // session title and the earlier news row with read still 1.
        db = SQLiteDatabase.openDatabase(((DataConfiguration) summit.getConfiguration("android_data")).getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor session = db.rawQuery("SELECT title FROM SESSION WHERE uuid = ?", new String[]{"session-fintech"});
        session.moveToFirst();
        assertEquals("Fintech panel 2027", session.getString(0));
        Cursor news = db.rawQuery("SELECT read FROM EVENT_NEWS WHERE uuid = ?", new String[]{"news-earlier"});
        assertTrue(news.moveToFirst());
        assertEquals(1, news.getInt(0));
        db.close();
        // The update directory is gone once installation has finished.
        assertFalse(PackageManager.getInstance().getSubpackageUpdateDirectory(TestApp.BUNDLED_EVENT, "android_data").exists());
    }

    @Test
    public void aDataPackageWhoseDatabaseCannotBeReadIsReplacedByThePreviousOne() throws Exception {
        EventsListActivity list = TestApp.launch();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        // A database without its version row is not readable for the app.
        File broken = File.createTempFile("database", ".sqlite");
        FileUtils.copyFile(PackageManager.getInstance().getFile(TestApp.BUNDLED_EVENT, "android_data", "database.sqlite"), broken);
        SQLiteDatabase db = SQLiteDatabase.openDatabase(broken.getPath(), null, SQLiteDatabase.OPEN_READWRITE);
        db.execSQL("DELETE FROM VERSION");
        db.execSQL("UPDATE SESSION SET title = 'Fintech panel 2027' WHERE uuid = 'session-fintech'");
        db.close();

        MainActivity main = openEventWithDataPackageOnServer(list, summit, broken);

        // The version is still 1 and the title is the original, so the previous database is back
        // in place, and no _tmp directory beside android_data remains.
        assertEquals("1", Event.getVersion(main));
        db = SQLiteDatabase.openDatabase(((DataConfiguration) summit.getConfiguration("android_data")).getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        Cursor session = db.rawQuery("SELECT title FROM SESSION WHERE uuid = ?", new String[]{"session-fintech"});
        session.moveToFirst();
        assertEquals("Fintech panel", session.getString(0));
        db.close();
        assertFalse(new File(PackageManager.getInstance().getSubpackageDirectory(TestApp.BUNDLED_EVENT, "android_data") + "_tmp").exists());
    }

    @Test
    public void backFromTheBackgroundAnInvalidSessionTokenStillLogsTheUserOut() throws Exception {
        EventsListActivity list = TestApp.launch();
        // Only the event's activity is to receive the broadcast.
        list.unregisterBroadcastReceivers();
        // Pause, stop, restart and resume come before the broadcast, so the activity's receiver
        // must still be registered after returning from the background.
        FragmentUtils.launchEvent(TestApp.event(TestApp.BUNDLED_EVENT), list, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup();
        controller.pause().stop().restart().resume();
        // The flag is set to true so the test can see the broadcast clear it. The read below
        // defaults to true, so a missing key would fail as well.
        ApplicationManager.getAppSharedPreferences(list).edit().putBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true).apply();

        // Sent from the event activity, and idling lets the receiver run.
        controller.get().sendBroadcast(new Intent("BROADCAST_SESSION_TOKEN_INVALID"));
        idle();

        assertFalse(ApplicationManager.getAppSharedPreferences(list).getBoolean("SHARED_PREFERENCE_LOGIN_SUCCESSFULL", true));
    }

    /**
     * Serves an android_data package (version 2) with the given database, opens the event over a
     * Wi-Fi connection and waits until the update check has downloaded and installed it.
     */
    private static MainActivity openEventWithDataPackageOnServer(EventsListActivity list, Event summit, File database) throws Exception {
        // The archive is placed under the content server's directory at
        // events/<uuid>/packages/android_data.tar. Its config declares version 2 and one file,
        // database.sqlite.
        tar(new File(TestApp.startContentServer(), "events/" + summit.getUuid() + "/packages/android_data.tar"),
                "{\"version\":2,\"files\":[\"database.sqlite\"],\"config\":{}}", database);
        ConnectivityManager connectivity = (ConnectivityManager) list.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The ConnectivityManager shadow reports TYPE_WIFI as connected.
        shadowOf(connectivity).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // A one-element array, because the anonymous receiver cannot assign a local variable but
        // can set an array element that the poll below reads.
        final boolean[] installed = {false};
        // Registered before the event is launched, so the install broadcast cannot arrive unheard.
        // RECEIVER_NOT_EXPORTED limits it to the app's own broadcasts.
        ContextCompat.registerReceiver(list, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                installed[0] = true;
            }
        }, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"), ContextCompat.RECEIVER_NOT_EXPORTED);

        FragmentUtils.launchEvent(summit, list, null);
        MainActivity main = start(list);
        // Waits for the install broadcast and for the event's in-progress flag to drop, so callers
        // read the database only after every update step has ended.
        TestApp.waitFor(() -> installed[0] && !summit.isPackageUpdatesInProgress());
        return main;
    }

    /** Builds the MainActivity the given activity started and runs its start. */
    private static MainActivity start(EventsListActivity list) {
        // Each call takes one intent off the shadow's queue of started activities; the idle runs
        // what setup posted.
        Intent intent = shadowOf(list).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return main;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Replaces a package's configuration on disk and reloads it. */
    private static void configure(Event event, String packageName, String config) throws Exception {
        // config.json is written as version 1 with the given settings nested under config, and
        // update then reloads the configuration from disk.
        File file = new File(PackageManager.getInstance().getSubpackageDirectory(event.getIdentifier(), packageName), "config.json");
        FileUtils.write(file, new JSONObject().put("version", 1).put("config", new JSONObject(config)).toString(), StandardCharsets.UTF_8);
        event.getConfiguration(packageName).update();
    }

    /** An android_data package archive: android_data/config.json and android_data/database.sqlite. */
    private static void tar(File archive, String config, File database) throws Exception {
        // Parent directories are created first. The config entry's size is set before writing
        // because a tar header carries each entry's size.
        archive.getParentFile().mkdirs();
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(archive))) {
            byte[] data = config.getBytes(StandardCharsets.UTF_8);
            TarArchiveEntry entry = new TarArchiveEntry("android_data/config.json");
            entry.setSize(data.length);
            out.putArchiveEntry(entry);
            out.write(data);
            out.closeArchiveEntry();
            // This entry takes its name from the second argument, and its size from the database
            // file.
            out.putArchiveEntry(new TarArchiveEntry(database, "android_data/database.sqlite"));
            // The file's bytes are streamed into the open entry, and they must add up to the size
            // given in its header.
            FileUtils.copyFile(database, out);
            out.closeArchiveEntry();
        }
    }
}
