/*
 * Checks the news feed: opening the bundled event downloads its RSS feed, which replaces the
 * bundled items, stores rows that are read back through DBQueriesProvider, lists them on the news
 * collection screen and opens one item. The second test edits the feed file on the content server
 * before launching the event, removing one item's title, and checks that item and the later ones
 * are still stored. Both tests take the "programme" row as the sign that the feed has been stored.
 */
package com.meldavo.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.fragments.WebviewFragment;
import com.meldavo.main.EventsListActivity;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;
import com.meldavo.utils.FragmentUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;


@RunWith(RobolectricTestRunner.class)
public class NewsFeedTest {

    @Test
    public void theFeedIsDownloadedStoredListedAndOpened() throws Exception {
        // Opening the event shows the drawer, which downloads the feed of the "news_feed" row.
        MainActivity main = TestApp.openBundledEvent();
        TestApp.waitFor(() -> news(main, "programme") != null);

        ContentValues doors = news(main, "doors-open");
        assertEquals("Doors open at 9", doors.getAsString("title"));
        assertEquals("http://127.0.0.1:8765/files/news/doors.png", doors.getAsString("image_url"));
        // The read flag stays "0" until the item is opened, then becomes "1".
        assertEquals("0", doors.getAsString("read"));
        // The feed's URL is new, so the bundled item was replaced.
        assertEquals(null, news(main, "news-registration"));

        Fragment list = com.meldavo.fragments.EventScreens.open(main, "meglink://news/collection");
        ListView rows = list.getView().findViewById(android.R.id.list);
        TestApp.waitFor(() -> rows.getAdapter().getCount() == 2);

        // The item without a link opens its description.
        int doorsRow = "doors-open".equals(((Cursor) rows.getAdapter().getItem(0)).getString(((Cursor) rows.getAdapter().getItem(0)).getColumnIndex("uuid"))) ? 0 : 1;
        View doorsView = rows.getAdapter().getView(doorsRow, null, rows);
        assertEquals("Doors open at 9", ((TextView) doorsView.findViewById(R.id.rowTitle)).getText().toString());
        // With no link, the click opens the item's description in a WebviewFragment and marks it
        // read.
        rows.performItemClick(doorsView, doorsRow, 0);
        shadowOf(Looper.getMainLooper()).idle();
        WebviewFragment page = (WebviewFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        WebView web = page.getView().findViewById(R.id.webview);
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("Registration opens at 8:30"));
        assertEquals("1", news(main, "doors-open").getAsString("read"));
    }

    @Test
    public void anItemWithoutATitleIsStoredAndSoAreTheItemsAfterIt() throws Exception {
        EventsListActivity list = TestApp.launch();
        // The feed on disk is rewritten before launch, so the download reads the edited file.
        File feed = new File(TestApp.startContentServer(), "news/feed.rss");
        Files.write(feed.toPath(), new String(Files.readAllBytes(feed.toPath()), StandardCharsets.UTF_8)
                .replace("<title>Doors open at 9</title>", "").getBytes(StandardCharsets.UTF_8));
        FragmentUtils.launchEvent(TestApp.event(TestApp.BUNDLED_EVENT), list, null);
        // The intent started by the events list builds the MainActivity.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();

        TestApp.waitFor(() -> news(main, "programme") != null);
        assertEquals("Programme online", news(main, "programme").getAsString("title"));
        // The title-less item keeps a row, with its title stored as null.
        assertEquals(null, news(main, "doors-open").getAsString("title"));
    }

    /**
     * First row for the uuid as ContentValues; the tests expect null when no row has that uuid.
     */
    private static ContentValues news(MainActivity main, String uuid) {
        return DBQueriesProvider.getEventNewsFirstRowQuery(uuid).toContentValues(main);
    }
}
