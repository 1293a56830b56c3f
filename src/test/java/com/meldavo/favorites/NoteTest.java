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

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    @Test
    public void noteWrittenOnTheDetailScreenIsInTheNotesTab() throws Exception {
        MainActivity main = TestApp.openBundledEvent();

        Fragment detail = Screens.open(main, "meglink://SESSION/session-markets");
        ListView list = detail.getView().findViewById(R.id.detail_view_list);
        ExpandableListAdapter sections = ((android.widget.ExpandableListView) list).getExpandableListAdapter();
        for (int i = 0; i < sections.getGroupCount(); i++) {
            if (sections.getGroup(i) instanceof NoteSectionAdapter) {
                EditText note = ((ListAdapter) sections.getGroup(i)).getView(0, null, list).findViewById(R.id.note_text);
                assertEquals("", note.getText().toString());
                note.setText("Ask about rates");
            }
        }
        assertEquals("Ask about rates", NotesManager.getInstance(main).getNoteBodyForItem(DatabaseEntityAliases.SESSION, "session-markets"));

        // A second note, and a favourite without a note: the Notes screen lists only what has a note
        NotesManager.getInstance(main).addNoteForItem(DatabaseEntityAliases.SESSION, "session-fintech", "Fintech panel", "Ask about payments");
        FavoritesManager.getInstance(main).addItemToFavorites(DatabaseEntityAliases.SESSION, "session-opening");
        Screens.open(main, "meglink://favorites/collection");
        TabsViewFragment notes = (TabsViewFragment) Screens.open(main, "meglink://notes_only/collection");
        // Added over My Event, the Notes screen covers it.
        assertEquals(PixelFormat.OPAQUE, notes.getView().getBackground().getOpacity());
        shadowOf(Looper.getMainLooper()).idle();
        ViewPager pages = notes.getViewPager();
        Screens.assertRowTitles(List.of("Fintech panel", "Capital markets outlook"), (Fragment) pages.getAdapter().instantiateItem(pages, 0));
    }
}
