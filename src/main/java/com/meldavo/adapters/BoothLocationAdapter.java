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

/**
 * Adapter for the booth location list.
 *
 */
public class BoothLocationAdapter extends CustomSimpleCursorAdapter {

  /**
   * Constructor.
   * 
   * @param context
   *          activity.
   * @param layout
   *          layout id.
   * @param c
   *          the cursor from which to get the data.
   * @param from
   *          the list of columns.
   * @param to
   *          the views that bind to the columns.
   */
  public BoothLocationAdapter(FragmentActivity context, int layout, Cursor c, String[] from,
               int[] to) {
    super(context, layout, c, from, to);
  }

  /**
   * Binds the row through the superclass, then shows the booth number on the bottom line and, when
   * a location is set and found, replaces the top line with the location title. Each call runs one
   * location lookup.
   */
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    View view = super.getView(position, convertView, parent);
    TextView text1 = (TextView) view.findViewById(R.id.rowTitle);
    TextView text2 = (TextView) view.findViewById(R.id.rowBottom);
    // Set on every bind so the bottom line shows regardless of the layout's or a recycled row's
    // earlier state.
    text2.setVisibility(View.VISIBLE);

    ContentValues values = new ContentValues();
    Cursor cursor = (Cursor) getItem(position);
    DatabaseUtils.copyCursorToContentValues(cursor, values);

    text2.setText(values.getAsString(EntityColumns.BOOTH_NUMBER));

    String locationUUID = values.getAsString(EntityColumns.LOCATION);
    if (!TextUtils.isEmpty(locationUUID)) {
      ContentValues locationValues = DBQueriesProvider.getLocationFirstRowQuery(
          parent.getContext(), locationUUID, EntityColumns.UUID, false)
          .toContentValues(parent.getContext());
      // The lookup can give no values, e.g. when no location has that UUID; the top line then
      // keeps the superclass binding.
      if (locationValues != null) {
        String locationTitle = locationValues.getAsString(EntityColumns.ROW_TOP);
        // An empty title also keeps the superclass binding rather than blanking the row.
        if (!TextUtils.isEmpty(locationTitle)) {
          text1.setText(locationTitle);
        }
      }
    }
    return view;
  }

}
