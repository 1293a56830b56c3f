/*
 * Shows one editable note for the item given by alias and uuid, and saves it through NotesManager
 * while the user types. getView reads the stored note, fills the EditText and attaches a
 * TextWatcher that calls save after every edit. save stores the note when it has a body or a title
 * and deletes it otherwise. The bound EditText and the loaded title are kept in fields, so save
 * and onClick act on whatever getView bound last.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.favorites.Note;
import com.meldavo.favorites.NotesManager;
import com.meldavo.logging.LoggingUtils;

public class NoteSectionAdapter extends MegCursorAdapter implements View.OnClickListener {

    private NotesManager notesManager;
    private String uuid;
    /**
     * Title of the stored note, read at bind time; save writes it back unchanged, so typing never
     * alters it.
     */
    private String title;
    private EditText noteView;
    private Note note;
    private DatabaseEntityHelper.DatabaseEntityAliases alias;

    public NoteSectionAdapter(final Context context, NotesManager notesManager, String uuid, DatabaseEntityHelper.DatabaseEntityAliases alias) {
        // No cursor and no column mappings: the row's content comes from NotesManager.
        super(context, R.layout.detail_view_note_section_layout, null, new String[]{}, new int[]{}, 0);
        this.notesManager = notesManager;
        this.uuid = uuid;
        this.alias = alias;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                convertView = inflater.inflate(R.layout.detail_view_note_section_layout, parent, false);
            }
        }

        if (convertView != null) {
            noteView = (EditText) convertView.findViewById(R.id.note_text);
        }

        // The note is re-read on every bind, so a rebind shows what save last stored.
        note = notesManager.getNoteForItem(alias, uuid);
        title = (note != null) ? note.getTitle() : null;
        String noteText = null;
        if (note != null) {
            noteText = note.getBody();
        }
        if (noteView != null) {
            // The localized prompt is a hint, so it is never saved. The text is set before the
            // watcher is added, so this initial text does not trigger a save.
            noteView.setHint(LocalizationManager.getString("add_a_note"));
            // The previous watcher is kept in the view tag under the note_text id. Removing it
            // first stops setText below from triggering a save. It also stops a recycled view from
            // collecting one watcher per bind, each saving on every keystroke.
            Object oldWatcher = noteView.getTag(R.id.note_text);
            if (oldWatcher instanceof TextWatcher) {
                noteView.removeTextChangedListener((TextWatcher) oldWatcher);
            }
            noteView.setText(noteText);
            TextWatcher watcher = new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Reads the noteView field when the change happens, which is the EditText of
                    // the latest bind.
                    save(noteView);
                }
            };
            noteView.addTextChangedListener(watcher);
            noteView.setTag(R.id.note_text, watcher);
        }
        return convertView;
    }

    private void save(EditText noteText) {
        LoggingUtils.logInAnalytics("saved_note" + '|' + "meglink://" + alias + "/" + uuid);
        LoggingUtils.logEventInGA("Note screen", "Save", "(" + alias + ") " + uuid);
        String body = noteText.getText().toString();
        String localTitle = title;
        // Keeps the note if either part has content. For example, body "" with a null title
        // removes the note, while body "" with title "Agenda" keeps it with an empty body.
        if ((body.length() > 0) || (localTitle != null && localTitle.length() > 0)) {
            notesManager.addNoteForItem(alias, uuid, localTitle, body);
        } else {
            notesManager.removeNoteForItem(alias, uuid);
        }
    }

    @Override
    public void onClick(View v) {
        // Focus is requested 250 ms later on the main thread; if no view has been bound yet,
        // noteView is null and nothing happens.
        new Handler(Looper.getMainLooper()).postDelayed(
                new Runnable() {
                    public void run() {
                        if (noteView != null) {
                            noteView.requestFocus();
                        }
                    }
                },
                250);
    }
}
