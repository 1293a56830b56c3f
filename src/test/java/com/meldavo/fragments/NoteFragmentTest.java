/*
 * Tests of the NoteFragment editor, which openEditor pushes onto the back stack for the session
 * session-opening. The first test checks that Back with no changes leaves without a dialog, and
 * that Edit, typing and Save return to the home screen and store the body. The second test checks
 * that a stored title is shown and kept, that Cancel after a change asks first and keeps the
 * editor open, and that Save then stores the new body under the old title. ShadowDialog.reset
 * clears any dialogs left over from opening the event.
 */
package com.meldavo.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper.DatabaseEntityAliases;
import com.meldavo.favorites.NotesManager;
import com.meldavo.homescreen.HomeScreenFragment;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.testing.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NoteFragmentTest {

    @Test
    public void backWithoutTypingLeavesAndTheLayoutButtonsSaveANote() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        // After the reset, the null check below can only see a dialog raised by the editor.
        ShadowDialog.reset();

        openEditor(main);
        main.onBackPressed();
        assertNull(ShadowDialog.getLatestDialog());
        // Back removed the editor and the home screen is on top again.
        assertTrue(EventScreens.top(main) instanceof HomeScreenFragment);

        BaseFragment editor = openEditor(main);
        // Edit has to be pressed before the note field is changed.
        editor.getView().findViewById(R.id.edit).performClick();
        ((EditText) editor.getView().findViewById(R.id.note)).setText("Ask about treasury");
        editor.getView().findViewById(R.id.save).performClick();
        assertTrue(EventScreens.top(main) instanceof HomeScreenFragment);
        // Save stores the note, read back by item type and id.
        assertEquals("Ask about treasury", NotesManager.getInstance(main).getNoteBodyForItem(DatabaseEntityAliases.SESSION, "session-opening"));
    }

    @Test
    public void aStoredTitleStaysThroughAnEditAndCancellingAnEditAsksFirst() throws Exception {
        MainActivity main = TestApp.openBundledEvent();
        NotesManager.getInstance(main).addNoteForItem(DatabaseEntityAliases.SESSION, "session-opening", "Questions", "Ask about treasury");
        // Reset after the note is added, so a dialog seen later comes from the editor.
        ShadowDialog.reset();

        BaseFragment editor = openEditor(main);
        // The title field is filled from the stored note.
        assertEquals("Questions", ((EditText) editor.getView().findViewById(R.id.note_title)).getText().toString());
        editor.getView().findViewById(R.id.edit).performClick();
        ((EditText) editor.getView().findViewById(R.id.note)).setText("Ask about payments");
        editor.getView().findViewById(R.id.cancel).performClick();
        // A changed note makes Cancel ask for confirmation before anything is dropped.
        assertNotNull(ShadowDialog.getLatestDialog());
        // While the dialog is unanswered, the same editor instance stays on top.
        assertSame(editor, EventScreens.top(main));

        // Save is pressed without answering the dialog.
        editor.getView().findViewById(R.id.save).performClick();
        // Saving a new body keeps the stored title "Questions".
        assertEquals("Questions", NotesManager.getInstance(main).getNoteForItem(DatabaseEntityAliases.SESSION, "session-opening").getTitle());
        assertEquals("Ask about payments", NotesManager.getInstance(main).getNoteBodyForItem(DatabaseEntityAliases.SESSION, "session-opening"));
    }

    private static BaseFragment openEditor(MainActivity main) {
        // Arguments: item id, item title and item type.
        BaseFragment editor = NoteFragment.newNotesEditor(main, "session-opening", "Opening keynote", DatabaseEntityAliases.SESSION);
        FragmentLauncher.pushDetailsFragmentToBackStack(main, editor, "meglink://notes/session-opening");
        // top idles first, so the fragment returned is the editor just pushed.
        return (BaseFragment) EventScreens.top(main);
    }
}
