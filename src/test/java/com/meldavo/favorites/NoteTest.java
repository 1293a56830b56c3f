/*
 * Tests of session notes. The first test types a note into the note section of a session's detail
 * screen and checks that NotesManager now holds it. It then adds a second note and a note-less
 * favourite, opens the notes-only collection over My Event, and checks that the first page lists
 * only the items with notes. The second test checks that favourites and notes reach
 * SESSION_favorites.json and SESSION_notes.json in the event's user-data folder, including a
 * second store requested while the first is still finishing.
 */
package com.meldavo.favorites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.detailview.TabsViewFragment;
import com.meldavo.detailview.sections.NoteSectionAdapter;
import com.meldavo.listview.Screens;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Test
    public void noteWrittenOnTheDetailScreenIsInTheNotesTab() throws Exception {
        MainActivity main = TestApp.openBundledEvent();

        Fragment detail = Screens.open(main, "meglink://SESSION/session-markets");
        ListView list = detail.getView().findViewById(R.id.detail_view_list);
        // The detail list is an ExpandableListView whose groups are section adapters, and the note
        // section is one of them.
        ExpandableListAdapter sections = ((android.widget.ExpandableListView) list).getExpandableListAdapter();
        for (int i = 0; i < sections.getGroupCount(); i++) {
            if (sections.getGroup(i) instanceof NoteSectionAdapter) {
                // Row 0 of the note section is built here to reach its text field.
                EditText note = ((ListAdapter) sections.getGroup(i)).getView(0, null, list).findViewById(R.id.note_text);
                assertEquals("", note.getText().toString());
                // Only setText is called, and the next assertion reads the stored note, so editing
                // the field is enough to save it.
                note.setText("Ask about rates");
            }
        }
        assertEquals("Ask about rates", NotesManager.getInstance(main).getNoteBodyForItem(DatabaseEntityAliases.SESSION, "session-markets"));

        // A second note, and a favourite without a note: the Notes screen lists only what has a note
        NotesManager.getInstance(main).addNoteForItem(DatabaseEntityAliases.SESSION, "session-fintech", "Fintech panel", "Ask about payments");
        // This favourite has no note, so it must be missing from the Notes list.
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityAliases.SESSION, "session-opening");
        // My Event is opened first so that the Notes screen is added on top of it, which is what
        // the opacity check below relies on.
        Screens.open(main, "meglink://favorites/collection");
        TabsViewFragment notes = (TabsViewFragment) Screens.open(main, "meglink://notes_only/collection");
        // Added over My Event, the Notes screen covers it.
        assertEquals(PixelFormat.OPAQUE, notes.getView().getBackground().getOpacity());
        // Idling lets the pager create its first page before that page is read.
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = notes.getViewPager();
        // session-opening is a favourite without a note, and it is absent from this list.
        Screens.assertRowTitles(List.of("Fintech panel", "Capital markets outlook"), (Fragment) pages.getAdapter().instantiateItem(pages, 0));
    }

    private static String text(File file) throws Exception {
        // A missing file reads as "", so the polling conditions can call contains before the first
        // write lands.
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
    }

    @Test
    public void changesMadeWhileTheStoreIsWritingReachTheDiskToo() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        Thread.sleep(500);  // the stores that opening the event started end
        // Idling runs the main-thread completions of the stores started while the event was
        // opening.
        shadowOf(Looper.getMainLooper()).idle();
        // The folder is the user-data storage path followed directly by the bundled event's name.
        File folder = new File(MultiEventsApplication.getInstance().getExternalUserDataStoragePath() + TestApp.BUNDLED_EVENT);
        File favourites = new File(folder, "SESSION_favorites.json");
        File notes = new File(folder, "SESSION_notes.json");

        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityAliases.SESSION, "session-opening");
        NotesManager.getInstance(main).addNoteForItem(DatabaseEntityAliases.SESSION, "session-markets", "Markets", "Ask about rates");
        FavoritesManager.getInstance(main).storeFavoritesAndNotesToDisk();
        // Written in the background; the stores end on the main thread, which is held here.
        for (int i = 0; i < 500 && !(text(favourites).contains("session-opening") && text(notes).contains("Ask about rates")); i++) {
            Thread.sleep(10);
        }
        // The main looper has not been idled since, so the first store's completion has not run
        // yet. This second round checks that a request made during that window is not lost.
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityAliases.SESSION, "session-fintech");
        NotesManager.getInstance(main).addNoteForItem(DatabaseEntityAliases.SESSION, "session-fintech", "Fintech panel", "Ask about payments");
        FavoritesManager.getInstance(main).storeFavoritesAndNotesToDisk();

        // Both files must end up holding the second round's favourite and note.
        TestApp.waitFor(() -> text(favourites).contains("session-fintech") && text(notes).contains("Ask about payments"));
    }
}
