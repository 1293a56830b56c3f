/*
 * Builds the settings screen from the event's SharedPreferences. It covers the Wi-Fi-only update
 * switch, a language spinner that asks for confirmation, a theme spinner, and optional buttons
 * that clear the user's plan and notes. Each control writes its choice straight back to the same
 * event preferences. A few read-only labels show the last known database version and the app's
 * version name and code. The language spinner lists the current language first and uses counter
 * and pos to tell the automatic first selection apart from a user choice, and to roll back a
 * cancelled change.
 */
package com.meldavo.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.ngn.services.SyncMyplanService;
import com.meldavo.utils.KMShortcutsManager;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.List;

public class SettingsFragment extends BaseFragment {

	public static final String PREFERENCE_KEY_LANGUAGE = "selectedLanguage";
	public static final String PREFERENCE_KEY_ONLY_WIFI = "onlyWifi";
	public static final String PREFERENCE_KEY_UPDATE = "update";
	/**
	 * Event-scoped preferences, assigned in onCreateView. The setters below need onCreateView to
	 * have run first.
	 */
	private SharedPreferences prefs;
	View view;

	CompoundButton updateButton;

	CompoundButton updateOnWifiButton;

	Spinner languageSpinner;
	
	/**
	 * Number of language spinner callbacks to ignore or let through. 0 means the next callback is
	 * swallowed, and after that user choices are handled.
	 */
	int counter = 0;

	/**
	 * Spinner position of the last confirmed language. It starts at 0 because addItemsOnSpinner
	 * puts the current language first for English, German and other languages.
	 */
	int pos = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		LoggingUtils.logViewInGA("Settings screen");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.settings_fragment, container, false);

		prefs = EventsManager.getEventSharedPreferences(getActivity());

		((MegTextView) view.findViewById(R.id.txtVwSettingsUpdateWifiOnly))
				.setText(LocalizationManager.getString("setting_update_wifi_only"));
		((MegTextView) view.findViewById(R.id.txtVwSettingsLanguage))
				.setText(LocalizationManager.getString("setting_language"));
		((MegTextView) view.findViewById(R.id.txtVwSettingsClearFavorites))
				.setText(LocalizationManager.getString("setting_reset_myplan"));
		((MegTextView) view.findViewById(R.id.txtVwSettingsClearNotes))
				.setText(LocalizationManager.getString("setting_reset_mynotes"));

		final ContentValues cv = DBQueriesProvider.getDBVersionQuery().toContentValues(getActivity());
		// No database version row means the label keeps its layout text.
		if (cv != null) {
			((TextView) view.findViewById(R.id.lastKnownVersion)).setText("Last known version: " + cv.getAsString(EntityColumns.VERSION));
			((TextView) view.findViewById(R.id.lastKnownVersion)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
		}
			
		PackageInfo pInfo = null;
		try {
			// Looks up this app's own package. If the lookup fails, pInfo stays null and the
			// version labels are left as they are.
			pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (pInfo != null) {
			((TextView) view.findViewById(R.id.versionName)).setText("Version name: " + pInfo.versionName);
			((TextView) view.findViewById(R.id.versionName)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
			
			((TextView) view.findViewById(R.id.versionCode)).setText("Version code: " + String.valueOf(pInfo.versionCode));
			((TextView) view.findViewById(R.id.versionCode)).setTextSize(TypedValue.COMPLEX_UNIT_SP, 7);
		}
		
		updateOnWifiButton = (CompoundButton) view
				.findViewById(R.id.updateOnWifiButton);
		updateOnWifiButton.setChecked(prefs.getBoolean(PREFERENCE_KEY_ONLY_WIFI,
				false));
		updateOnWifiButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// The new checked state is saved straight away, with no confirmation.
				setUpdateOnWifi(updateOnWifiButton.isChecked());
			}
		});

		// Reset on every view creation so the spinner's first automatic callback is skipped again.
		counter = 0;
		languageSpinner = (Spinner) view.findViewById(R.id.language_spinner);
		addItemsOnSpinner();
		languageSpinner.setPrompt(LocalizationManager.getString("settings_choose_language_promt"));
		
		languageSpinner.clearFocus();
		languageSpinner.setFocusable(false);
		languageSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> adapterView,
							View view, int pos, long id) {
					
						// The first callback comes from the initial selection, not from the user
						if (counter>0 ) {
							String itemSelected = adapterView
									.getItemAtPosition(pos).toString();
							changeLanguage(itemSelected, pos);
						} else {
							counter++;
						}

					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {

					}
				});

		// When clearing favorites is not allowed, both the plan and the notes rows and their
		// separator lines are hidden. No click handlers are attached in that case.
		if (!FavoritesManager.getInstance(getActivity())
				.isDeleteFavoritesEnabled()) {
			view.findViewById(R.id.deletePlan).setVisibility(View.GONE);
			view.findViewById(R.id.linePlan).setVisibility(View.GONE);

			view.findViewById(R.id.deleteNotes).setVisibility(View.GONE);
			view.findViewById(R.id.lineNotes).setVisibility(View.GONE);
		} else {
			view.findViewById(R.id.deleteMyPlan).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showConfirmationMyPlanDialog().show();
						}
					});

			view.findViewById(R.id.deleteMyNotes).setOnClickListener(
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							showConfirmationMyNotesDialog().show();
						}
					});
		}
		
		
		Spinner themeSpinner = (Spinner) view.findViewById(R.id.theme_spinner);
		// Position 1 means "kongress". Anything else, including no stored value, shows position 0.
		themeSpinner.setSelection("kongress".equals(prefs.getString("theme", null)) ? 1 : 0);
		themeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// Skips the write when position 0 is picked and the stored theme is already "mk"
				// or unset. So the first automatic callback does not create a theme entry on a
				// fresh install.
				if ("mk".equals(prefs.getString("theme", "mk")) && position == 0) return;
				SharedPreferences.Editor editor = EventsManager.getEventSharedPreferences(getActivity()).edit();
				editor.putString("theme", position == 0 ? "mk" : "kongress");
				editor.apply();
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
				
			}
		});

		return view;
	}

	protected void setAutoUpdate(boolean autoUpdate) {
		// Stored under "update" in the event preferences.
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFERENCE_KEY_UPDATE, autoUpdate);

		editor.apply();
	}

	protected void setUpdateOnWifi(boolean onlyWifi) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean(PREFERENCE_KEY_ONLY_WIFI, onlyWifi);

		editor.apply();
	}

	/**
	 * The change is only stored when the user confirms. Cancelling returns the spinner to the last
	 * confirmed position.
	 */
	protected void changeLanguage(final String itemSelected, final int pos) {
			 AlertDialog.Builder builder = new AlertDialog.Builder(
		 (new ContextThemeWrapper(getActivity(), android.R.style.Theme_Holo_Dialog_NoActionBar)));
		 
		 builder .setTitle(LocalizationManager.getString("settings_change_language"))
		    	.setIcon(android.R.drawable.ic_dialog_alert)
		    	.setMessage(LocalizationManager.getString("restart_app"))
		        .setPositiveButton(LocalizationManager.getString("yes"),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogInterface, int which) {
		            	// Records the confirmed position so a later cancel can roll back to it.
		            	SettingsFragment.this.pos = pos;
		            	if (dialogInterface != null && dialogInterface instanceof Dialog) {
							Context context = ((Dialog)dialogInterface).getContext();
							if (context == null) return;
							// Uses the dialog's context rather than getActivity().
							SharedPreferences.Editor editor = EventsManager.getEventSharedPreferences(context).edit();
							editor.putString(PREFERENCE_KEY_LANGUAGE, itemSelected);

			                editor.apply();
			            }
		            }

		        })
		        .setNegativeButton(LocalizationManager.getString("cancel"),
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialogInterface, int which) {
		            	// Calling setSelection below fires onItemSelected again. Resetting counter
		            	// makes that callback be ignored, so the rollback does not reopen this
		            	// dialog.
		            	counter = 0;		            	
		            	SettingsFragment.this.languageSpinner.setSelection(SettingsFragment.this.pos, false);
		            }
		        }).create().show();
	}

	private void addItemsOnSpinner() {

		List<String> listContent = new ArrayList<String>();
		
		// Used when no language is stored. It is the locale's display name, for example "English
		// (United States)", which lowercases to a string starting with "en".
		String defaultPref = getResources().getConfiguration().locale
				.getDisplayName();
		String lang = EventsManager.getEventSharedPreferences(getActivity())
				.getString(PREFERENCE_KEY_LANGUAGE, defaultPref).toLowerCase();
		
		// Stored values are the item texts, so "English" becomes "english" and "Deutsch" becomes
		// "deutsch", and both match these prefixes. A French setting lists Deutsch first, and any
		// other language lists English first.
		if (lang.startsWith("en")) {
			listContent.add("English");
			listContent.add("Deutsch");
		} else if (lang.startsWith("de")) {
			listContent.add("Deutsch");
			listContent.add("English");
		} else if (lang.startsWith("fr")) {
			listContent.add("Deutsch");
			listContent.add("English");
		}  else {
			listContent.add("English");
			listContent.add("Deutsch");
		} 
		
		

		CustomSpinnerAdapter dataAdapter = new CustomSpinnerAdapter(
				getActivity(), R.layout.simple_spinner_item, listContent);
		languageSpinner.setAdapter(dataAdapter);
	}

	/**
	 * Only creates the dialog. The caller shows it, and cancel just closes it.
	 */
	public Dialog showConfirmationMyPlanDialog() {
		return new AlertDialog.Builder(getActivity())
				.setTitle(LocalizationManager.getString("settings_delete_myplan_alert_title"))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(LocalizationManager.getString("settings_delete_myplan_alert_message"))
				.setPositiveButton(LocalizationManager.getString("yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deleteMyPlan();
							}
						})
				.setNegativeButton(LocalizationManager.getString("cancel"),
						null).create();
	}

	public Dialog showConfirmationMyNotesDialog() {
		return new AlertDialog.Builder(getActivity())
				.setTitle(LocalizationManager.getString("settings_delete_mynotes_alert_title"))
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setMessage(LocalizationManager.getString("settings_delete_mynotes_alert_message"))
				.setPositiveButton(LocalizationManager.getString("yes"),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								deleteMyNotes();
							}
						})
				.setNegativeButton(LocalizationManager.getString("cancel"),
						null).create();
	}

	protected void deleteMyPlan() {
		FavoritesManager.getInstance(getActivity()).deleteFavorites();
		// After clearing favorites locally, the now empty plan is posted if the user is logged in.
		// Then the favorites item in the shortcuts bar is refreshed.
		SyncMyplanService.executePostMyPlanIfLoggedIn(getActivity());
		KMShortcutsManager.getInstance(getActivity()).refreshKMShortcutsBarFavoritesItem();

	}

	protected void deleteMyNotes() {
		NotesManager.getInstance(getActivity()).deleteNotes();
		// Refreshes the same favorites shortcut item as deleteMyPlan.
		KMShortcutsManager.getInstance(getActivity()).refreshKMShortcutsBarFavoritesItem();		
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Drops the view references once the view hierarchy is gone. prefs, counter and pos are
		// kept.
		view = null;
		updateButton = null;
		updateOnWifiButton = null;
		languageSpinner = null;
	}

	/**
	 * Draws both the closed spinner and its drop-down rows with the event's colours.
	 */
	public class CustomSpinnerAdapter extends ArrayAdapter<String> {

		List<String> list;

		public CustomSpinnerAdapter(Context ctx, int txtViewResourceId,
				List<String> objects) {
			super(ctx, txtViewResourceId, objects);
			list = objects;
		}

		@Override
		public View getDropDownView(int position, View convertView,
				@NonNull ViewGroup parent) {
			return getCustomView(position);
		}

		@Override
		@NonNull
		public View getView(int position, View convertView, @NonNull ViewGroup parent) {
			return getCustomView(position);
		}

		public View getCustomView(int position) {

			// A new row is inflated for every call, and convertView is not reused.
			View row = View.inflate(getActivity(), R.layout.simple_spinner_item, null);

			// StateListDrawable uses the first state set that matches. So pressed takes the
			// secondary colour, and focused and the empty fallback set, which matches any state,
			// take the primary colour. The fallback has to be added last.
			StateListDrawable stateListDrawable = new StateListDrawable();

			int[] state_pressed = new int[] { android.R.attr.state_pressed };
			stateListDrawable.addState(
					state_pressed,
					new ColorDrawable(CurrentEventConfigurationProvider
							.getEventSecondaryColor()));

			int[] state_focused = new int[] { android.R.attr.state_focused };
			stateListDrawable.addState(
					state_focused,
					new ColorDrawable(CurrentEventConfigurationProvider
							.getEventPrimaryColor()));

			int[] state_default = new int[] {};
			stateListDrawable.addState(
					state_default,
					new ColorDrawable(CurrentEventConfigurationProvider
							.getEventPrimaryColor()));

			row.setBackgroundDrawable(stateListDrawable);

			TextView label = (TextView) row.findViewById(android.R.id.text1);
			label.setText(list.get(position));
			label.setTextColor(CurrentEventConfigurationProvider
					.getEventFontColor());
			return row;
		}
	}
	
	@Override
	public void onResume() {
		// The title is only changed when the base fragment allows it.
		if (isTitleUpdateAllowed())
		getActivity().setTitle(LocalizationManager.getString("menu_section_general_settings"));
		super.onResume();
	}
	
	@Override
	public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
			addHomeMenuItem(menu);
		}
	}
}
