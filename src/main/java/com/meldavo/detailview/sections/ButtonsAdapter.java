/*
 * Shows one list item holding a column of buttons, one for each configured entity column that has
 * a non-empty value in the first cursor row. getView copies that row into a shared ContentValues
 * field, keeps only the titles that have values, and rebuilds the buttons in that order. Each
 * button's tag is its column name. onClick uses the tag to read the link from the stored row, logs
 * an analytics event and hands the link to FragmentLauncher. A click therefore always uses the row
 * from the most recent bind.
 */
package com.meldavo.detailview.sections;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.utils.ColorUtils;
import com.meldavo.utils.Utils;

import java.util.ArrayList;

public class ButtonsAdapter extends MegCursorAdapter implements View.OnClickListener {

	private Context context;
	private int layout;
	/**
	 * Copy of the first cursor row, made on each bind and read by onClick and
	 * valueExistsForColumn; it stays null until the first bind, so clicks before then do nothing.
	 */
	private ContentValues contentValues;

	/**
	 * Candidate columns, in the order their buttons appear; it starts empty, so no buttons show
	 * until setEntityColumnsForButtonsSection supplies titles.
	 */
	private ArrayList<String> entityColumnTitles = new ArrayList<String>();
	/**
	 * Subset of entityColumnTitles rebuilt on every bind; addButtonToSection also reads its size
	 * to find the last button.
	 */
	private ArrayList<String> columnsWithValues = new ArrayList<String>();

	public ButtonsAdapter(Context context, int layout, Cursor c, String[] from, int[] to, int flags) {
		super(context, layout, c, from, to, flags);
		this.context = context;
		this.layout = layout;

	}

	/**
	 * Stores the caller's list itself rather than a copy; the new titles only show on the next
	 * getView.
	 */
	public void setEntityColumnsForButtonsSection(ArrayList<String> entityColumnTitles){
		this.entityColumnTitles = entityColumnTitles;
	}

	@Override
	public int getCount() {
		Cursor cursor = getCursor();
		if (cursor != null && cursor.getCount() > 0) {
			return 1;//Only 1 item is displayed even though cursor can have multiple rows
		}
		return 0;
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
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolderItem viewHolder = null;

		if (convertView == null) {
			LayoutInflater mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so layout params from the XML root are not applied.
			convertView = mInflater.inflate(layout, null);
			viewHolder = new ViewHolderItem();
			viewHolder.linearLayout = (LinearLayout) convertView.findViewById(R.id.button_section_layout);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolderItem) convertView.getTag();
		}

		Cursor cursor = getCursor();
		if (cursor != null && !cursor.isClosed() && cursor.getCount() > 0) {
			if (cursor.moveToFirst()) {
				contentValues = new ContentValues();//If we keep creating new ContentValues on each View, I suppose many will be in the memory until GC comes in place
				DatabaseUtils.copyCursorToContentValues(cursor, contentValues);

				// The list is reused across binds, so it must be cleared first or titles would
				// pile up on each redraw.
				columnsWithValues.clear();
				for(String entityColumnTitle: entityColumnTitles){
					if(valueExistsForColumn(entityColumnTitle )){
						columnsWithValues.add(entityColumnTitle);
					}
				}

				// A recycled convertView still holds the previous buttons, so they are dropped
				// before the current set is added.
				viewHolder.linearLayout.removeAllViews();
				for(int i = 0; i < columnsWithValues.size(); i++){
					addButtonToSection(i, columnsWithValues.get(i), viewHolder.linearLayout);
				}

			}
		}

		return convertView;
	}

	static class ViewHolderItem {
		LinearLayout linearLayout;
	}

	@Override
	public void onClick(View view) {
		// The tag is the column name set in addButtonToSection, compared case-insensitively
		// against the four link columns.
		String tag = (String) view.getTag();
		if (tag != null && contentValues != null) {
			String meglink = null;
			String eventName = null;
			if (tag.equalsIgnoreCase(EntityColumns.SURVEY_LINK)) {
				meglink = contentValues.getAsString(EntityColumns.SURVEY_LINK);
				eventName = "opened_survey_page";
			} else if (tag.equalsIgnoreCase(EntityColumns.VOTING_LINK)) {
				meglink = contentValues.getAsString(EntityColumns.VOTING_LINK);
				eventName = "opened_live_voting_page";
			} else if (tag.equalsIgnoreCase(EntityColumns.QUESTION_LINK)) {
				meglink = contentValues.getAsString(EntityColumns.QUESTION_LINK);
				eventName = "opened_ask_question_page";
			} else if(tag.equalsIgnoreCase(EntityColumns.DOCUMENTS)){
				meglink = contentValues.getAsString(EntityColumns.DOCUMENTS);
				eventName = "opened_eposter_page";
			}
			handleMeglink(meglink, eventName);
		}
	}

	private void handleMeglink(String meglink, String eventName){
		// The event name goes into the format string and the link is appended after a bar, e.g.
		// "opened_survey_page|" followed by the link.
		LoggingUtils.logInAnalytics(String.format(eventName + "|%s" , meglink));
		// The cast requires this adapter to be created with a FragmentActivity as its context.
		FragmentLauncher.handleMeglink((FragmentActivity) context, "", meglink, 0, null);
	}

	private boolean valueExistsForColumn(String column){
		return contentValues != null && !TextUtils.isEmpty(contentValues.getAsString(column));
	}

	private void addButtonToSection(int index, String tag, LinearLayout linearLayout){
		int heightInPixels = Utils.dpToPx(48, context);//48dp
		LinearLayout.LayoutParams buttonParams = 
				new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, heightInPixels);

		// Only the last button gets a 40px bottom margin, which separates the section from what
		// follows. With three buttons, indices 0 and 1 get 5px and index 2 gets 40px.
		if(index == columnsWithValues.size()-1 || columnsWithValues.size() == 1){
			buttonParams.setMargins(40, 5, 40, 40);
		}else{
			buttonParams.setMargins(40, 5, 40, 5);
		}

		Button button = new Button(context);
		button.setLayoutParams(buttonParams);
		button.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
		button.setTag(tag);
		button.setText(getButtonTextForEntityColumn(tag));

		// With shading on, ColorUtils gives each button an alpha based on its index; otherwise
		// every button is fully opaque (255).
		int backgroundAlpha = CurrentEventConfigurationProvider.isSectionHeaderShadingEnabled() ? ColorUtils.getGroupBackgroundAlpha(index, 0) : 255;
		button.setBackgroundDrawable(ColorUtils.getGroupBackground(backgroundAlpha));

		String primaryColor = CurrentEventConfigurationProvider.getEventPrimaryColorString();
		// The text colour is picked from the event primary colour so it stays readable against the
		// button background.
		button.setTextColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(primaryColor));
		button.setOnClickListener(this);

		linearLayout.addView(button);
	}

	/**
	 * @param entityColumnTitle Name of the database column, can be from any category.
	 */
	private String getButtonTextForEntityColumn(String entityColumnTitle){
		// Two columns have fixed localization keys; any other column name is used as the key
		// itself.
		if(entityColumnTitle.equalsIgnoreCase(EntityColumns.QUESTION_LINK)){
			return LocalizationManager.getString("ask_a_question");
		} else if(entityColumnTitle.equalsIgnoreCase(EntityColumns.DOCUMENTS)){
			return LocalizationManager.getString("E poster");
		} else{
			return LocalizationManager.getString(entityColumnTitle);
		}
	}

}
