/*
 * Edits a note attached to one database entity, identified by the alias and UUID that
 * newNotesEditor packs into the extras Bundle. onCreateView loads the stored note through
 * NotesManager unless restored text exists, then fills the title and body editors and wires the
 * buttons. Save, cancel and delete can be reached from buttons, menu items or the back key; they
 * compare the editors with the stored note, store or remove it, and pop the back stack. extras
 * must be set before the view is created. Instance state carries extras, layout and unsaved text
 * across recreation.
 */
package com.meldavo.fragments;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.Note;
import com.meldavo.favorites.NotesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.utils.ActionBarUtils;
import com.meldavo.utils.Utils;

public class NoteFragment extends BaseFragment implements View.OnClickListener, View.OnFocusChangeListener {
	private Bundle extras;
	private String uuid;
	private String alias;
	private String noteTitleText;
	private String noteBodyText;

	/**
	 * Keys in the extras Bundle for the entity alias name and its content URI string.
	 */
	public static final String ENTITY_STRING = "entityString", ENTITY_URI_AS_STRING = "entityUriString";

	/**
	 * The subject is stored only when there is a current event. EXTRA_TEXT carries the item title
	 * shown in the subject header. The alias is stored as a string and turned back into an entity
	 * later with resolveToDatabaseEntity.
	 */
	public static BaseFragment newNotesEditor(FragmentActivity activity, String uuid, String title, DatabaseEntityHelper.DatabaseEntityAliases alias) {
		Bundle extras = new Bundle();
		Event currentEvent = EventsManager.getInstance().getCurrentEvent();
		if (currentEvent != null) {
			ContentValues cv = currentEvent.getSelectedEvent(activity);
			extras.putString(Intent.EXTRA_SUBJECT, cv.getAsString(EntityColumns.NAME));
		}
		extras.putString(Intent.EXTRA_TEXT, title);
		extras.putString(ENTITY_STRING, alias.toString());
		extras.putString(ENTITY_URI_AS_STRING, DatabaseUtils.getContentUri(alias).toString());
		extras.putString(Intent.EXTRA_UID, uuid);
		BaseFragment fragment = new NoteFragment();
		((NoteFragment)fragment).setExtras(extras);
		// onCreateView takes its view from super.onCreateView, so that view must contain the note
		// editors.
		fragment.setLayout(getLayoutId());
		return fragment;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		LoggingUtils.logViewInGA("Note screen");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View _ret = super.onCreateView(inflater, container, savedInstanceState);
		// Requires extras, supplied by setExtras or restoreInstanceState.
		uuid = extras.getString(Intent.EXTRA_UID);
		alias = extras.getString(ENTITY_STRING);
		
		// Pushes the content down by the status bar height.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			int statusBarHeight = ActionBarUtils.getStatusBarHeight(getActivity());
			_ret.setPadding(0, statusBarHeight, 0, 0);
		}

		((TextView) _ret.findViewById(R.id.subject)).setText(extras.getString(Intent.EXTRA_TEXT));
		EditText et = (EditText) _ret.findViewById(R.id.note);
		et.setHint(LocalizationManager.getString("note_placeholder"));
		
		DatabaseEntityHelper.DatabaseEntityAliases entityAlias = DatabaseEntityHelper.resolveToDatabaseEntity(alias);
		Note note = NotesManager.getInstance(getActivity()).getNoteForItem(entityAlias, uuid);
		
		// Restored text takes priority: the stored note is read only when no body text came back.
		// A restored title with an empty body is still overwritten by the stored note's title.
		if (TextUtils.isEmpty(noteBodyText) && note != null) {
			noteTitleText = note.getTitle();
			noteBodyText = note.getBody();
		}
		
		et.clearFocus();
		et.setText(noteBodyText);
		EditText etTitle = (EditText) _ret.findViewById(R.id.note_title);
		if (etTitle != null) {
			etTitle.setText(noteTitleText);
		}
		// A back key press in the body editor goes through onKey to onBackPressed.
		et.setOnKeyListener(this);
		// Each button is optional in the layout, and every button that exists shares onClick.
		for (int buttonId : new int[] {R.id.cancel, R.id.delete, R.id.edit, R.id.save}) {
			View button = _ret.findViewById(buttonId);
			if (button != null) {
				button.setOnClickListener(this);
			}
		}
		_ret.findViewById(R.id.note).requestFocus();
		et.setOnFocusChangeListener(this);
		return _ret;
	}

	/**
	 * Checks only the body editor against the stored body; title edits alone do not trigger the
	 * prompt. Returning true consumes the back press while the save/discard dialog is shown.
	 * Example: no stored note and an empty editor compare as "" equals "", so the method returns
	 * false.
	 */
	public boolean onBackPressed() {
		String uuid = extras.getString(Intent.EXTRA_UID);

		String noteText = NotesManager
				.getInstance(getActivity())
				.getNoteBodyForItem(
						DatabaseEntityHelper.resolveToDatabaseEntity(alias),
						uuid);
		// With no stored note, an empty editor counts as unchanged.
		if (noteText == null) {
			noteText = "";
		}

		if (getView() != null && getView().findViewById(R.id.note) != null) {
			if (!((EditText) getView().findViewById(R.id.note)).getText()
					.toString().equals(noteText)) {
				showDialog(1);
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Dialog 1 asks whether to save or discard, and dialog 2 confirms deletion. Any other value
	 * shows nothing.
	 */
	private void showDialog(final int dialog) {
		if (dialog == 1) {
			ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar);
	        AlertDialog.Builder adb = new AlertDialog.Builder(cw);
	        adb.setMessage(LocalizationManager.getString("save_before_exit"))
	           .setPositiveButton(LocalizationManager.getString("save"), new DialogInterface.OnClickListener() {
			     //code for positive button
				 public void onClick(DialogInterface dialog, int which) {
					// Save writes the note before leaving. Discard only hides the keyboard and
					// pops the back stack.
					save();
				    getFragmentManager().popBackStack();
				 }
			}).setNegativeButton(LocalizationManager.getString("discard"), new DialogInterface.OnClickListener() {
				//code for negative button
				public void onClick(DialogInterface dialog, int which) {
					EditText et = (EditText) getView().findViewById(R.id.note);
					Utils.hideKeyBoard(getActivity(), et.getWindowToken());
					getFragmentManager().popBackStack();
				}
			});
			AlertDialog alert = adb.create();
			alert.show();	
		} else if (dialog == 2) {
			ContextThemeWrapper cw = new ContextThemeWrapper(getActivity(),
					android.R.style.Theme_Holo_Dialog_NoActionBar);
			AlertDialog.Builder adb = new AlertDialog.Builder(cw);

			adb.setMessage(
					LocalizationManager
							.getString("settings_delete_mynotes_alert_title"))
					.setPositiveButton(LocalizationManager.getString("yes"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// The note is removed only after the user confirms. "No"
									// simply dismisses the dialog.
									LoggingUtils.logInAnalytics("delete_note|");
									LoggingUtils.logEventInGA("Note screen", "Delete", "(" + alias + ") "  + uuid);
									
									NotesManager
											.getInstance(getActivity())
											.removeNoteForItem(
													DatabaseEntityHelper
															.resolveToDatabaseEntity(alias),
													uuid);
									getFragmentManager().popBackStack();
								}
							})
					.setNegativeButton(LocalizationManager.getString("no"),
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {

								}
							});
			AlertDialog alert = adb.create();
			alert.show();
		}
	}

	/**
	 * Stores the note when either the body or the title is non-empty; otherwise removes it, so
	 * clearing both fields deletes the note. noteTitle stays null when the layout has no title
	 * editor.
	 */
	private void save() {
		LoggingUtils.logInAnalytics("saved_note|" + "meglink://"
				+ alias + "/" + extras.getString(Intent.EXTRA_UID));
		LoggingUtils.logEventInGA("Note screen", "Save", "(" + alias + ") " + uuid);
		
		EditText etTitle = (EditText) getView().findViewById(R.id.note_title);
		EditText etNote = (EditText) getView().findViewById(R.id.note);
		Utils.hideKeyBoard(getActivity(), etNote.getWindowToken());
		String noteTitle = null;
		if (null != etTitle) {
			noteTitle = etTitle.getText().toString();
		}
		String noteText = etNote.getText().toString();
		String uuid = extras.getString(Intent.EXTRA_UID);
		
		if (noteText.length() > 0 || (null != noteTitle && noteTitle.length() > 0)) {
			NotesManager.getInstance(getActivity()).addNoteForItem(DatabaseEntityHelper.resolveToDatabaseEntity(alias), uuid, noteTitle, noteText);
		} else {
			NotesManager.getInstance(getActivity()).removeNoteForItem(DatabaseEntityHelper.resolveToDatabaseEntity(alias), uuid);
		}
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	@Override
	public boolean onKey(View view, int keyCode, KeyEvent keyevent) {
		// Acting only on ACTION_UP runs the check once per press. The key-down event is left
		// unhandled.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && keyevent.getAction() == KeyEvent.ACTION_UP) {
			return onBackPressed();
		}
		return false;
	}
	
	@Override
	public void saveInstanceState(Bundle outState) {
		EditText et = (EditText)  getView().findViewById(R.id.note);
		EditText title = (EditText)  getView().findViewById(R.id.note_title);
		super.saveInstanceState(outState);
		outState.putBundle("extras", extras);
		outState.putInt("layout", getLayout());
		if (title != null) {
			outState.putString("note_title", title.getText().toString());
		}
		outState.putString("text", et.getText().toString());
	}
	
	@Override
	protected void restoreInstanceState(Bundle savedInstanceState) {
		super.restoreInstanceState(savedInstanceState);
		// The restored text fills noteTitleText and noteBodyText, which onCreateView then prefers
		// over the stored note.
		if(savedInstanceState != null){
			extras = savedInstanceState.getBundle("extras");
			setLayout(savedInstanceState.getInt("layout"));
			noteTitleText = savedInstanceState.getString("note_title");
			noteBodyText = savedInstanceState.getString("text");
		}
	}
	
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu,	MenuInflater inflater) {
		menu.add(0, R.id.edit_query, 0, LocalizationManager.getString("save")).setIcon(R.drawable.we_check)
				.setTitle(LocalizationManager.getString("save")).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		menu.add(1, R.id.cancel_button, 1, LocalizationManager.getString("cancel")).setIcon(R.drawable.action_cancel)
				.setTitle(LocalizationManager.getString("cancel")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		// The delete item is added only when the loaded or restored note has a title or body.
		// These fields reflect the note as it was when the view was created, not live edits.
		if (!(TextUtils.isEmpty(noteBodyText) && TextUtils.isEmpty(noteTitleText)))
			menu.add(2, R.id.deleteMyNotes, 2, LocalizationManager.getString("settings_delete_button")).setIcon(R.drawable.action_delete)
					.setTitle(LocalizationManager.getString("settings_delete_button")).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Unknown ids fall through to the base class, which decides whether the item counts as
		// handled.
		boolean isItemHandled = true;
		if (item.getItemId() == R.id.cancel_button) {
			cancelAction();
		} else if (item.getItemId() == R.id.edit_query) {
			saveAction();
		} else if (item.getItemId() == R.id.deleteMyNotes) {
			deleteAction();
		} else {
			isItemHandled = super.onOptionsItemSelected(item);
		}
		return isItemHandled;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	private static int getLayoutId() {
		return R.layout.notes_fragment;
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		
		if (id == R.id.cancel) {
			cancelAction();
		} else if (id == R.id.delete) {
			deleteAction();
		} else if (id == R.id.edit) {
			// The edit button switches to edit mode, then moves focus to the title editor and
			// opens the keyboard.
			startEditMode();
			focusAndShowKeyboard();
		} else if (id == R.id.save) {
			saveAction();
		}
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Focusing the body editor also enters edit mode.
		if (hasFocus) {
			startEditMode();
		}
	}
	
	/**
	 * Compares both editors with the stored note, treating a missing note or a null title as "".
	 * Example: no stored note and both editors empty count as unchanged, so it just closes. Any
	 * difference opens the save/discard dialog.
	 */
	private void cancelAction() {
		Note note = NotesManager.getInstance(getActivity()).getNoteForItem(DatabaseEntityHelper.resolveToDatabaseEntity(alias), uuid);
		EditText etNote = (EditText) getView().findViewById(R.id.note);
		EditText etTitle = (EditText) getView().findViewById(R.id.note_title);
		String noteTitle = note == null ? "" : note.getTitle();
		String noteBody = note == null ? "" : note.getBody();
		
		if (etNote.getText().toString().equals(noteBody)
				&& (null == etTitle || etTitle.getText().toString().equals(noteTitle == null ? "" : noteTitle))) {
			Utils.hideKeyBoard(getActivity(), etNote.getWindowToken());
			getFragmentManager().popBackStack();
		} else {
			showDialog(1);
		}
	}
	
	private void deleteAction() {
		showDialog(2);
	}
	
	private void saveAction() {
		// Always pops the back stack after saving, even when nothing changed.
		save();
		getFragmentManager().popBackStack();
	}
	
	private void startEditMode() {
		// The layout must contain all three of these views.
		getView().findViewById(R.id.edit).setVisibility(View.GONE);
		getView().findViewById(R.id.delete).setVisibility(View.GONE);
		getView().findViewById(R.id.save).setVisibility(View.VISIBLE);
	}
	
	private void focusAndShowKeyboard() {
		EditText title = ((EditText) getView().findViewById(R.id.note_title));
		title.requestFocus();
		Utils.showKeyBoard(getActivity(), title);
	}
}
