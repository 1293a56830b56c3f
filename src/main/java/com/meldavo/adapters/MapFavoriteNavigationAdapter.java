/*
 * Cursor-backed list of favorite navigation entries. Each row shows the title, optionally prefixed
 * with its 1-based position, and a location line built from the linked location's row and the
 * entry's booth number. The location is found by a database query per bound row, using the row's
 * location UUID column. A single flag enables or disables every row.
 */
package com.meldavo.adapters;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.DBQueriesProvider;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;

public class MapFavoriteNavigationAdapter extends CustomSimpleCursorAdapter {

	/**
	 * When true, position 2 with title "Hall" shows "3. Hall".
	 */
	private boolean showPosition = false;
	private boolean isEnabled = true;

	public MapFavoriteNavigationAdapter(FragmentActivity p_context, int p_layout, Cursor p_c, String[] p_from,
			int[] p_to) {
		super(p_context, p_layout, p_c, p_from, p_to);
	}

	@Override
	public View getView(final int position, final View convertView, final ViewGroup parent) {

		View v = super.getView(position, convertView, parent);

		TextView title = (TextView) v.findViewById(R.id.rowTitle);
		TextView location = (TextView) v.findViewById(R.id.rowBottomLocation);

		Cursor currentItem = (Cursor) getItem(position);

		ContentValues cv = new ContentValues();
		// Copies the current cursor row so its columns can be read by name.
		DatabaseUtils.copyCursorToContentValues(currentItem, cv);

		// The divider is reset first because recycled views may have it hidden; only row 0 hides
		// it.
		showDivider(v);

		if (position == 0) {
			hideDivider(v);
		}

		String titleString = cv.getAsString(EntityColumns.TITLE);
		String positionString = Integer.toString(position + 1);
		title.setText(showPosition ? positionString.concat(". ").concat(titleString) : titleString);

		String boothNumber = cv.getAsString(EntityColumns.BOOTH_NUMBER);

		String locationUuid = cv.getAsString(FavoritesNavigationUtils.LOCATION_UUID_COLUMN);
		// Cleared first so a recycled row keeps no old text when there is no UUID or no matching
		// location row.
		location.setText("");

		if (!TextUtils.isEmpty(locationUuid)) {

			ContentValues locationCV = DBQueriesProvider.getLocationFirstRowQuery(parent.getContext(),
					locationUuid, EntityColumns.UUID, false).toContentValues(parent.getContext());

			if (locationCV != null) {
				String row = locationCV.getAsString(EntityColumns.ROW_TOP);
				location.setText(getLocationString(row, boothNumber));
			}
		}

		return v;
	}

	public void setEnabled(boolean enabled) {
		isEnabled = enabled;
	}

	@Override
	public boolean isEnabled(int position) {
		// The same answer for every position, controlled by setEnabled.
		return isEnabled;
	}

	public void showPosition(boolean showPosition) {
		this.showPosition = showPosition;
	}
}
