/*
 * Robolectric tests take the events app from first launch through event download, app
 * configuration and sub-package updates, copying user data from a previous database, the content
 * provider, and text lookup by language. Each test starts the app with TestApp.launch or
 * TestApp.openBundledEvent, acts on the events list activity or a manager, and checks the state of
 * singletons such as EventsManager and PackageManager. The update tests write tar archives into
 * the directory returned by TestApp.startContentServer, trigger a check, and use TestApp.waitFor
 * on the broadcasts that receive collects. The private helpers find and tap list rows, sample the
 * colour behind a view, read files and build package archives.
 */
package com.meldavo.eventsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.EventListItemAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.packagemanager.PackageManager;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StartAndUpdatesTest {

    /**
     * Identifier of the past event in the bundled app configuration; the configuration update test
     * removes it to hide the Past tab and puts it back to show the tab again.
     */
    private static final String PAST_EVENT = "rcf_summit_2026";

    /**
     * The tall screen qualifier lets the whole list fit without tabs, and NATIVE graphics mode
     * makes colourBehind rasterize the real background rather than a blank canvas.
     */
    @Test
    @Config(qualifiers = "h1200dp")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void firstLaunchExtractsTheBundledEventAndListsTheEventsUnderAHeaderThatShows() throws Exception {
        EventsListActivity activity = TestApp.launch();

        // On first launch only the bundled event is extracted, so its database exists while the
        // downloaded event is still listed without content.
        assertNotNull(PackageManager.getInstance().getFile(TestApp.BUNDLED_EVENT, "android_data", "database.sqlite"));
        assertEquals(Event.EventContentStatus.ContentOnDevice, TestApp.event(TestApp.BUNDLED_EVENT).getContentStatus());
        assertEquals(Event.EventContentStatus.ContentNotOnDevice, TestApp.event(TestApp.DOWNLOADED_EVENT).getContentStatus());
        assertNotNull(row(activity, TestApp.BUNDLED_EVENT));
        assertNotNull(row(activity, TestApp.DOWNLOADED_EVENT));
        assertNotNull(row(activity, PAST_EVENT));

        // The screen holds the whole list, so it shows without tabs, each group under its header.
        ListView list = activity.findViewById(android.R.id.list);
        // Child 0 is the first laid-out row, which the list shows as the header of the upcoming
        // group.
        TextView header = list.getChildAt(0).findViewById(R.id.txtEventsListHeader);
        assertEquals("Upcoming events", header.getText().toString());
        // Hex strings make a failure message show both colours; the header's text colour must
        // differ from the nearest background drawn behind it.
        assertNotEquals(Integer.toHexString(header.getCurrentTextColor()), Integer.toHexString(colourBehind(header)));
    }

    @Test
    public void tappingTheEventWithoutContentDownloadsExtractsAndOpensIt() throws Exception {
        EventsListActivity activity = TestApp.launch();
        final Event forum = TestApp.event(TestApp.DOWNLOADED_EVENT);

        // The first tap starts the download because the event has no content on the device;
        // waitFor blocks until extraction sets ContentOnDevice, and only the second tap opens the
        // event.
        tap(activity, TestApp.DOWNLOADED_EVENT);
        TestApp.waitFor(() -> forum.getContentStatus() == Event.EventContentStatus.ContentOnDevice);
        tap(activity, TestApp.DOWNLOADED_EVENT);

        // The opened event is expected to be the current event, and its display name to come from
        // its own configuration.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(forum, EventsManager.getInstance().getCurrentEvent());
        assertEquals("RCF Forum", CurrentEventConfigurationProvider.getEventDisplayName());
    }

    @Test
    public void configurationUpdateInstallsANewerConfigurationAndFindsNoneWhenVersionsAreEqual() throws Exception {
        EventsListActivity activity = TestApp.launch();
        // The installed app configuration is the base for the newer versions served below.
        JSONObject config = new JSONObject(read(new File(EventsManager.getInstance().getAppConfigurationDirectory(), "android_app_config/config.json")));
        JSONArray events = config.getJSONObject("config").getJSONArray("events");
        // Index 2 holds the past event; removing it leaves the version 2 configuration without
        // past events, and the object is kept so version 3 can add it back.
        JSONObject past = (JSONObject) events.remove(2);
        // Version 2 is above the installed version, so the check must treat the archive as an
        // update; index 1 is the downloaded event, whose new title is asserted after installing.
        config.put("version", 2);
        events.getJSONObject(1).put("title", "RCF Forum 2027");
        // The archive goes to the path under the content server where the app looks for the app
        // configuration.
        File archive = new File(TestApp.startContentServer(), "apps/rethinkcorporatefinance/android_app_config.tar");
        tar(archive, "android_app_config", config);

        assertTrue(checkForAppConfigurationUpdate(activity));
        assertEquals(2, EventsManager.getInstance().getAppConfigurationVersion());
        assertEquals("RCF Forum 2027", TestApp.event(TestApp.DOWNLOADED_EVENT).getListItemTitleText());
        // Replacing the configuration keeps the bundled event's extracted content.
        assertEquals(Event.EventContentStatus.ContentOnDevice, TestApp.event(TestApp.BUNDLED_EVENT).getContentStatus());
        View pastTab = activity.findViewById(R.id.rdbPastEvents);
        // With no past event in the new configuration the Past tab is hidden.
        assertFalse(pastTab.isShown());

        // The next version brings a past event: the Past tab shows again and lists it.
        config.put("version", 3);
        events.put(past);
        tar(archive, "android_app_config", config);
        assertTrue(checkForAppConfigurationUpdate(activity));
        assertTrue(pastTab.isShown());
        // After the second update the toolbar's search item still carries its text.
        assertEquals("Search", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getTitle().toString());
        pastTab.performClick();
        assertNotNull(row(activity, PAST_EVENT));
        // With the Past tab selected only past events are listed, so the upcoming bundled event
        // has no row.
        assertNull(row(activity, TestApp.BUNDLED_EVENT));

        // The served archive still holds version 3, equal to the installed one, so the same check
        // reports that no update exists.
        assertFalse(checkForAppConfigurationUpdate(activity));
    }

    @Test
    public void anUpdateOfOneSubPackageIsFoundDownloadedAndApplied() throws Exception {
        EventsListActivity activity = TestApp.launch();
        Event summit = TestApp.event(TestApp.BUNDLED_EVENT);
        // Making the summit current lets the display name assertion read the summit's
        // configuration.
        EventsManager.getInstance().setCurrentEvent(summit);
        JSONObject general = new JSONObject(read(PackageManager.getInstance().getFile(summit.getIdentifier(), "android_general", "config.json")));
        general.put("version", 2);
        general.getJSONObject("config").put("display_name", "RCF Summit 2027");
        // Only android_general is served, under the event's uuid, so only that sub-package can be
        // found as an update.
        tar(new File(TestApp.startContentServer(), "events/" + summit.getUuid() + "/packages/android_general.tar"), "android_general", general);
        // The receiver is registered before the check starts so the install broadcast cannot be
        // missed.
        final List<String> installed = receive("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED", "BROADCAST_PARAM_PACKAGE_NAME");

        summit.checkForAndDownloadUpdates(activity, true, true);
        // Both conditions are needed: the broadcast names the package, and the in-progress flag
        // clears only when the whole run has ended.
        TestApp.waitFor(() -> !installed.isEmpty() && !summit.isPackageUpdatesInProgress());

        assertEquals("[android_general]", installed.toString());
        assertEquals("RCF Summit 2027", CurrentEventConfigurationProvider.getEventDisplayName());
        assertEquals(2, summit.getConfiguration("android_general").version);
        // Once the update is applied its staging directory is removed.
        assertFalse(PackageManager.getInstance().getSubpackageUpdateDirectory(summit.getIdentifier(), "android_general").exists());
    }

    @Test
    public void newsThatCouldNotBeCopiedFromThePreviousDatabaseAreTriedAgainLater() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // The previous database's news have a column that the current one lacks.
        File previous = new File(main.getFilesDir(), "previous_database.sqlite");
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(previous, null);
        db.execSQL("CREATE TABLE EVENT_NEWS (_id INTEGER PRIMARY KEY, uuid TEXT, title TEXT, starred INTEGER)");
        db.execSQL("INSERT INTO EVENT_NEWS (uuid, title, starred) VALUES ('news-kept', 'Kept news', 1)");
        db.close();
        // The preference tells copyUserValuesFromPreviousToCurrentDatabase where the previous
        // database lies.
        EventsManager.getEventSharedPreferences(main).edit().putString(DatabaseUtils.DATABASE_NAME_PREVIOUS_FILE_PATH, previous.getPath()).commit();

        DatabaseUtils.copyUserValuesFromPreviousToCurrentDatabase(main);
        // The failed copy leaves the path in the preferences, so the copy is tried again on a
        // later call.
        assertEquals(previous.getPath(), EventsManager.getEventSharedPreferences(main).getString(DatabaseUtils.DATABASE_NAME_PREVIOUS_FILE_PATH, null));
    }

    @Test
    public void theContentProviderAnswersAQueryOnTheCurrentEventsDatabase() throws Exception {
        EventsListActivity activity = TestApp.launch();
        // Launching the bundled event makes it current, so the provider queries that event's
        // database.
        FragmentUtils.launchEvent(TestApp.event(TestApp.BUNDLED_EVENT), activity, null);

        // The table name is appended as the last path segment of the content URI, and the uuid is
        // bound through the selection arguments.
        Cursor cursor = activity.getContentResolver().query(Uri.withAppendedPath(MultiEventsApplication.getInstance().getContentURI(), "SESSION"),
                new String[]{"title"}, "uuid = ?", new String[]{"session-opening"}, null);

        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("Opening keynote", cursor.getString(0));
        cursor.close();
    }

    /**
     * The de qualifier makes German the device language for this test.
     */
    @Test
    @Config(qualifiers = "de")
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void textsComeFromTheOpenEventInTheChosenElseTheDeviceLanguageElseFromTheAppElseTheKeyStays() throws Exception {
        EventsListActivity activity = TestApp.launch();
        // Before any event is open, texts come from the app's own German strings.
        assertEquals("Keine Veranstaltungen", LocalizationManager.getString("no_events"));
        // The events list's search item, from the app's texts
        assertEquals("Suchen", ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getTitle().toString());
        // The tabs' labels (two lines each in German) end above the selected tab's band.
        for (int tab : new int[] {R.id.rdBtnUpcomingEvents, R.id.rdbPastEvents}) {
            TextView label = activity.findViewById(tab);
            label.performClick();
            // Advancing the main looper by 100 ms lets the click's selection change and redraw
            // take effect before the label is measured.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            assertEquals(2, label.getLineCount());
            // The text's bottom is its top padding plus its layout height; it must not pass the
            // top inset of layer 0 of the selected background.
            assertTrue(label.getText().toString(), label.getTotalPaddingTop() + label.getLayout().getHeight()
                    <= ((LayerDrawable) label.getBackground().getCurrent()).getLayerInsetTop(0));
        }

        // Once an event is current, its texts take precedence over the app's.
        EventsManager.getInstance().setCurrentEvent(TestApp.event(TestApp.BUNDLED_EVENT));

        assertEquals("Programm", LocalizationManager.getString("sessions"));
        // A key with no text in any source comes back unchanged.
        assertEquals("no_such_text", LocalizationManager.getString("no_such_text"));
        // The language chosen in Settings comes before the device language.
        EventsManager.getEventSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("selectedLanguage", "English").commit();
        // The language chosen in Settings is English, so the event's English text replaces the
        // German one.
        assertEquals("Sessions", LocalizationManager.getString("sessions"));
    }

    /** Runs the app's update check and returns whether it installed an update. */
    private static boolean checkForAppConfigurationUpdate(EventsListActivity activity) throws Exception {
        // The receiver is registered before the check starts; the first collected value is the
        // update-exists extra, which parseBoolean reads as true only for the text true.
        final List<String> finished = receive("BROADCAST_CHECK_AND_DOWNLOAD_APP_CONFIGURATION_FINISHED", "BROADCAST_PARAM_ACTION_UPDATE_EXISTS");
        activity.performAppConfigurationUpdate(true, false);
        // The broadcast alone is not enough: the wait also needs the activity to report that its
        // update run has finished.
        TestApp.waitFor(() -> !finished.isEmpty() && !activity.isAppPerformingConfigurationUpdate());
        return Boolean.parseBoolean(finished.get(0));
    }

    /**
     * Registers a receiver on the application context and returns a list that grows by one string
     * for each matching broadcast, so callers poll it with waitFor.
     */
    private static List<String> receive(String action, final String extra) {
        final List<String> values = new ArrayList<>();
        ContextCompat.registerReceiver(RuntimeEnvironment.getApplication(), new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // String.valueOf turns a missing extra value into the text null rather than
                // throwing.
                values.add(String.valueOf(intent.getExtras().get(extra)));
            }
        }, new IntentFilter(action), ContextCompat.RECEIVER_NOT_EXPORTED);
        return values;
    }

    /** The events list row of the event, as the list shows it. */
    private static View row(EventsListActivity activity, String identifier) {
        ListView list = activity.findViewById(android.R.id.list);
        // The adapter is searched, not the laid-out children, so rows outside the screen are found
        // too; items that are not events, such as group headers, are skipped, and null means the
        // event is not listed.
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (list.getAdapter().getItem(i) instanceof Event && ((Event) list.getAdapter().getItem(i)).getIdentifier().equals(identifier)) {
                // A fresh row view is built through getView, as the list would show it.
                return list.getAdapter().getView(i, null, list);
            }
        }
        return null;
    }

    private static void tap(EventsListActivity activity, String identifier) {
        ListView list = activity.findViewById(android.R.id.list);
        View row = row(activity, identifier);
        // The row's tag must hold the event itself, which the assertion checks before the click.
        assertEquals(TestApp.event(identifier), row.getTag(EventListItemAdapter.EVENT_TAG));
        // Position and id are passed as 0, so the check before it relies on the row's tag to
        // identify the event.
        list.performItemClick(row, 0, 0);
    }

    /** The colour drawn behind a view: its nearest background. */
    private static int colourBehind(View view) {
        // Climbs parent by parent until a view draws its own background.
        while (view.getBackground() == null) {
            view = (View) view.getParent();
        }
        // A new drawable from the constant state is drawn, so setting its bounds leaves the view's
        // own drawable untouched.
        Drawable background = view.getBackground().getConstantState().newDrawable();
        background.setBounds(0, 0, 1, 1);
        // Drawing into a 1 by 1 ARGB_8888 bitmap yields the colour at the background's top-left
        // corner.
        Bitmap pixel = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        background.draw(new Canvas(pixel));
        return pixel.getPixel(0, 0);
    }

    private static String read(File file) throws Exception {
        return new String(java.nio.file.Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /** A package archive: <folder>/config.json. */
    private static void tar(File archive, String folder, JSONObject config) throws Exception {
        // The content server directory may not yet contain the nested path of the archive.
        archive.getParentFile().mkdirs();
        byte[] data = config.toString().getBytes(StandardCharsets.UTF_8);
        try (TarArchiveOutputStream out = new TarArchiveOutputStream(new FileOutputStream(archive))) {
            TarArchiveEntry entry = new TarArchiveEntry(folder + "/config.json");
            // The entry size must be set before the bytes are written, since the tar stream
            // rejects writing more than the declared size.
            entry.setSize(data.length);
            out.putArchiveEntry(entry);
            out.write(data);
            out.closeArchiveEntry();
        }
    }
}
