/*
 * Opens detail screens of the bundled event through meglink URIs and inspects what the expandable
 * detail list holds. The sections helper maps each group adapter by its section key in group
 * order, and column collects one cursor column from a section. Each check first waits with
 * TestApp.waitFor until the wanted keys appear. The second test rewrites a booth description in
 * the event database before opening it, so that the screen shows an image from the content server.
 */
package com.meldavo.detailview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.PixelFormat;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;

import com.meldavo.R;
import com.meldavo.adapters.ContactDetailAdapter;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.eventsmanager.configurations.DataConfiguration;
import com.meldavo.listview.Screens;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class DetailScreensTest {

    /** The sections the detail screen shows, by section key. */
    static Map<String, MegCursorAdapter> sections(Fragment detail) {
        DetailViewFloatingGroupExpandableListView list = detail.getView().findViewById(R.id.detail_view_list);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // LinkedHashMap keeps group order; a later group with the same key replaces the earlier
        // one.
        Map<String, MegCursorAdapter> sections = new LinkedHashMap<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // The cast expects every group of this list to be a MegCursorAdapter; anything else
            // throws ClassCastException.
            MegCursorAdapter section = (MegCursorAdapter) adapter.getGroup(i);
            sections.put(section.getDetailSection(), section);
        }
        return sections;
    }

    static List<String> column(MegCursorAdapter section, String column) {
        List<String> values = new ArrayList<>();
        Cursor cursor = section.getCursor();
        // Rewinds to the first row, so every row is read wherever the cursor was left; the
        // position is not restored afterwards.
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            values.add(cursor.getString(cursor.getColumnIndex(column)));
        }
        return values;
    }

    @Test
    public void showsTheSectionsOfAnExhibitorAndOfASession() throws Exception {
        MainActivity main = TestApp.openBundledEvent();

        // The booth list is opened first so the booth detail is added over it, which the opacity
        // check relies on.
        Screens.open(main, "meglink://booths/collection");
        Fragment acme = Screens.open(main, "meglink://BOOTH/booth-acme");
        // Added over the list, the detail screen covers it.
        assertEquals(PixelFormat.OPAQUE, acme.getView().getBackground().getOpacity());
        // Waits for every key the assertions below read, not just one, before taking the map.
        TestApp.waitFor(() -> sections(acme).keySet().containsAll(List.of("contact_details", "description", "related_sessions", "related_categories", "related_people")));
        Map<String, MegCursorAdapter> exhibitor = sections(acme);
        List<String> contacts = new ArrayList<>();
        ContactDetailAdapter contactDetails = (ContactDetailAdapter) exhibitor.get("contact_details");
        for (int i = 0; i < contactDetails.getCount(); i++) {
            // Collects the value of each contact item, so the check holds in whatever order phone
            // and e-mail appear.
            contacts.add(((ContactDetailAdapter.ContactDetailItem) contactDetails.getItem(i)).value);
        }
        assertTrue(contacts.toString(), contacts.contains("+49 69 1234") && contacts.contains("info@acme.example"));
        assertEquals("Treasury software for mid-sized companies.", column(exhibitor.get("description"), "description").get(0));
        assertEquals(List.of("Opening keynote"), column(exhibitor.get("related_sessions"), "title"));
        assertEquals(List.of("Anna Berger"), column(exhibitor.get("related_people"), "full_name"));
        assertTrue(exhibitor.containsKey("note") && exhibitor.containsKey("static_buttons"));
        assertEquals("Categories", exhibitor.get("related_categories").getDetailSectionTitle());

        Fragment fintech = Screens.open(main, "meglink://SESSION/session-fintech");
        TestApp.waitFor(() -> sections(fintech).keySet().containsAll(List.of("related_people", "description", "topics")));
        Map<String, MegCursorAdapter> session = sections(fintech);
        assertEquals(List.of("Ben Carter", "Clara Diaz"), column(session.get("related_people"), "full_name"));
        // The session's topics as tags, highest score first
        ViewGroup tags = session.get("topics").getView(0, null, null).findViewById(R.id.topicsView);
        List<String> topics = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            topics.add(((TextView) tags.getChildAt(i).findViewById(R.id.survey_question_title)).getText().toString());
        }
        assertEquals(List.of("Payments", "Start-ups"), topics);
        assertEquals("Banks and start-ups discuss payments.", column(session.get("description"), "description").get(0));
        assertTrue(session.containsKey("note") && session.containsKey("static_buttons"));

        // A session without topics shows no Topics section
        Fragment opening = Screens.open(main, "meglink://SESSION/session-opening");
        // Waiting until no loaders run, as well as for the description, keeps a Topics section
        // that is still loading from passing as absent.
        TestApp.waitFor(() -> sections(opening).containsKey("description") && !LoaderManager.getInstance(opening).hasRunningLoaders());
        assertFalse(sections(opening).containsKey("topics"));
    }

    @Test
    public void anImageInADescriptionIsShown200PixelsWideAndTheTextGrowsByItsShownHeight() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        File image = new File(TestApp.startContentServer(), "stand.png");
        // A blank 400x300 image; only its size matters here.
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "png", image);
        // Writes straight into the event's SQLite file, located through the android_data
        // configuration, before the booth is opened, so the detail reads the changed description.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(((DataConfiguration) TestApp.event(TestApp.BUNDLED_EVENT).getConfiguration("android_data")).getDatabasePath(), null, SQLiteDatabase.OPEN_READWRITE);
        // Binding the HTML as an argument avoids quoting it inside the SQL text.
        db.execSQL("UPDATE BOOTH SET description = ? WHERE uuid = 'booth-acme'", new Object[]{"Our stand: <img src=\"http://127.0.0.1:8765/files/stand.png\">"});
        db.close();

        Screens.open(main, "meglink://booths/collection");
        Fragment acme = Screens.open(main, "meglink://BOOTH/booth-acme");
        TestApp.waitFor(() -> sections(acme).containsKey("description"));
        TextView description = sections(acme).get("description").getView(0, null, null).findViewById(R.id.txtDescription);
        // Polls until the text view has been given a positive max height, which the assertion then
        // checks exactly.
        TestApp.waitFor(() -> description.getMaxHeight() > 0);
        // 400x300 is shown as 200x150
        assertEquals(150, description.getMaxHeight());
    }
}
