/*
 * Shows one item containing the HTML text of a single database column from the first cursor row,
 * with clickable links. The layout comes from the theme attribute
 * MEGAppDetail_detailViewDescriptionLayout rather than from the layout passed to the constructor.
 * The column name is fixed when the adapter is built. Rendering is left to
 * Utils.bindHtmlToTextView.
 */
package com.meldavo.detailview.sections;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.utils.StylesAndThemesUtils;
import com.meldavo.utils.Utils;

/**
 * Displays data in the section, which is located in the TextViews.
 */
@SuppressLint("SetJavaScriptEnabled")
public class DescriptionInTextViewSectionAdapter extends MegCursorAdapter {	

	Context context;
	/**
	 * Name of the column whose value from the first row is shown.
	 */
	String databaseColumn;

	public DescriptionInTextViewSectionAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags, String databaseColumn) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.databaseColumn = databaseColumn;
	}

	@Override
	public int getCount() {
		// Shows one item or none, depending on the superclass's hasDataToDisplay.
		return super.hasDataToDisplay() ? 1 : 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		ViewHolderItem viewHolder = null;

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			int layoutId = StylesAndThemesUtils.getStyleableResourceId(context, R.styleable.MEGAppDetail, R.styleable.MEGAppDetail_detailViewDescriptionLayout);
			convertView = mInflater.inflate(layoutId, null);
			viewHolder = new ViewHolderItem();
			viewHolder.textView = (TextView) convertView.findViewById(R.id.txtDescription);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		// Set on every bind, so recycled views also get clickable links; without a
		// LinkMovementMethod, links in the bound HTML would not respond to taps.
		viewHolder.textView.setMovementMethod(LinkMovementMethod.getInstance());
		viewHolder.textView.setLinksClickable(true);

		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				if (!cursor.isClosed()) {					
					ContentValues cv = new ContentValues();
					// The whole row is copied and then only databaseColumn is read, so a column
					// missing from the cursor yields a null value passed to the binder.
					DatabaseUtils.copyCursorToContentValues(cursor, cv);
					String descriptionText = cv.getAsString(databaseColumn);
					Utils.bindHtmlToTextView(context, descriptionText, viewHolder.textView);
				}
			}
		}

		return convertView;
	}

	static class ViewHolderItem {
		TextView textView;
	}

}
