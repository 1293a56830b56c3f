/*
 * Shows a spinner filled from a database query and, when an entry is picked, builds a more-tab
 * link from that row's UUID and swaps the fragment resolved for it into the content frame.
 * newInstance sets the query, link and title before the fragment is attached. onCreateView wires
 * the spinner, onActivityCreated runs the query and binds its TITLE column, and onItemSelected
 * reads the chosen row. These callbacks share the cursor field, which onDestroy closes.
 */
package com.meldavo.fragments;

import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.Spinner;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.detailview.DetailViewWithSectionsFragment;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.main.BaseFragment;
import com.meldavo.main.FragmentLauncher;

public class MoreTabSpinnerFragment extends BaseFragment implements AdapterView.OnItemSelectedListener {
	private Spinner		spinner;
	private String		query	= null;
	private String meglink;
	private String		title	= null;
	Cursor cursor;

	/**
	 * The values live only in plain fields that are set here, before the fragment is attached.
	 */
	public static MoreTabSpinnerFragment newInstance(String sqlQuery, String meglink, String title) {
		final MoreTabSpinnerFragment frag = new MoreTabSpinnerFragment();
		frag.meglink = meglink;
		frag.query = sqlQuery;
		frag.title = title;
		return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		configureDrawerIndicatorVisibility(true);
		// With an empty or null title neither step runs. Otherwise the localized title is set and
		// further title updates are turned off so it stays.
		if (!TextUtils.isEmpty(title)) {
			getActivity().setTitle(LocalizationManager.getString(title));
			setTitleUpdateAllowed(false);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_more_tab_spinner, container, false);
		spinner = layout.findViewById(R.id.tracks_or_location_spinner);
		// The listener is attached only when the layout has the spinner id.
		if (spinner != null) {
			spinner.setOnItemSelectedListener(this);
		}
		((ImageView) layout.findViewById(R.id.tracks_or_location_spinner_arrow)).getDrawable()
				.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
		return layout;

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter is built only when the query returns at least one row. An empty or null
		// result leaves the spinner without an adapter, so onItemSelected never fires.
		cursor = DBQueriesProvider.getMoreTabListQuery(getActivity(), query).toCursor(getActivity());
		if (cursor != null && cursor.moveToFirst()) {
			// SimpleCursorAdapter requires the cursor to have an _id column. Flag 0 turns off
			// automatic requery.
			final SimpleCursorAdapter spinnerAdapter = new SimpleCursorAdapter(getContext(), R.layout.spinner_item, cursor,
					new String[] { EntityColumns.TITLE }, new int[] { android.R.id.text1 }, 0);
			spinner.setAdapter(spinnerAdapter);
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
		BaseFragment inner;
		// A cursor adapter returns its own cursor moved to this position, so the field still
		// refers to the cursor that onDestroy closes.
		cursor = (Cursor) parent.getItemAtPosition(position);
		final ContentValues cv = new ContentValues();
		DatabaseUtils.copyCursorToContentValues(cursor, cv);
		String itemLink = "meglink://" + DatabaseEntityHelper.DatabaseEntityAliases.MORE_TAB
				+ "/" + cv.getAsString(EntityColumns.UUID);
		inner = FragmentLauncher.getMoreTabItemFragment(getActivity(), null,  null, itemLink);
		
		// When no fragment resolves for the link, nothing is replaced.
		if (inner != null) {
			inner.setTitle(LocalizationManager.getString(title));
			inner.setTitleUpdateAllowed(false);
			if (inner instanceof DetailViewWithSectionsFragment) {
				((DetailViewWithSectionsFragment) inner).setTitleShown(false);
				((DetailViewWithSectionsFragment) inner).setDrawerIndicatorVisibility(true);
			}
			
			if (inner instanceof MoreTabFragment){
					((MoreTabFragment)inner).setUseWideViewPort(true);
			}
			// The transaction is not added to the back stack, so back does not return to the
			// spinner.
			getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.frame_content, inner).commit();
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> arg0) {
		// nothing
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (cursor != null) {
			cursor.close();
		}
	}

}
