/*
 * Binds attendee rows from a Cursor into list items: each row shows name, company, position,
 * matching score, tags, an image with an initials placeholder, a favorite indicator and the status
 * of the first meeting with that attendee. newView inflates a row and caches its child views in an
 * AttendeeViewHolder stored as the view tag, and bindView reads it back and fills it from the
 * cursor's current row. swapCursor walks each new cursor once to record in sections the first
 * position of every section letter for the current sort order. setSectionNameIfNeeded uses that
 * map so only the first row of a letter shows a header.
 */
package com.meldavo.nativenetworking.list;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.list.AttendeesListFragment.SortType;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingsManager;
import com.meldavo.nativenetworking.tags.TagViewWrapLayout;
import com.meldavo.nativenetworking.tags.TagsManager;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class AllAttendeesAdapter extends CursorAdapter {

	/**
	 * Set through setImageLoader; bindView passes whatever is set at bind time to the image setup.
	 */
	private ImageLoader imageLoader;
	/**
	 * Maps a section letter to the position of the first row with that letter. Entries are added
	 * only when the key is absent, so the earliest position wins. The map is cleared in
	 * setSortOrder and swapCursor.
	 */
	private Map<String,Integer> sections = new HashMap<String, Integer>();
	private LayoutInflater inflater;
	private FragmentActivity fragmentActivity;
	/**
	 * Decides both which column yields section letters and whether headers are shown at all.
	 */
	private SortType sortOrder;

	public AllAttendeesAdapter(FragmentActivity activity, Cursor c, SortType sortOrder) {
		super(activity, c, false);
		this.fragmentActivity = activity;
		this.inflater = LayoutInflater.from(activity);
		this.sortOrder = sortOrder;

	}

	/**
	 * Holds the child views found once in newView so bindView does not search the layout on each
	 * rebind.
	 */
	private class AttendeeViewHolder{
		NetworkImageView niv;
		View loadingBackground;
		View loadingIndicator;
		TextView txtLoading;
		TextView txtFirstLine;
		TextView txtSecondLine;
		TextView txtThirdLine;
		MegTextView txtSectionText;
		View layoutLoading;
		View layoutLoadingFailed;
		View layoutCell;
		ProgressBar matchingProgress;
		TextView progressText;
		ImageView attachmentIndicator;
		ImageView favoriteIndicator;
		TagViewWrapLayout tagViewWrapLayout;
	}
	
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		View view = inflater.inflate(R.layout.nn_list_item_attendees_child, parent, false);

		AttendeeViewHolder viewHolder = new AttendeeViewHolder();
		viewHolder.niv = (NetworkImageView)view.findViewById(R.id.image);
		viewHolder.loadingBackground = view.findViewById(R.id.loadingBackground);
		viewHolder.loadingIndicator = view.findViewById(R.id.loadingIndicator);
		viewHolder.txtLoading = (TextView)view.findViewById(R.id.txtLoading);
		viewHolder.txtFirstLine = (TextView)view.findViewById(R.id.txtFirstLine);
		viewHolder.txtSecondLine = (TextView)view.findViewById(R.id.txtSecondLine);
		viewHolder.txtThirdLine = (TextView)view.findViewById(R.id.txtThirdLine);
		viewHolder.txtSectionText = (MegTextView)view.findViewById(R.id.txtSectionText);
		viewHolder.layoutLoading = view.findViewById(R.id.layoutLoading);
		viewHolder.layoutLoadingFailed = view.findViewById(R.id.layoutLoadingFailed);
		viewHolder.layoutCell = view.findViewById(R.id.layoutCell);
		viewHolder.matchingProgress = (ProgressBar) view.findViewById(R.id.matching_progress_bar_small);
		viewHolder.progressText = (TextView) view.findViewById(R.id.match_score_text);
		viewHolder.attachmentIndicator = (ImageView) view.findViewById(R.id.attachment_indicator);
		viewHolder.favoriteIndicator = (ImageView) view.findViewById(R.id.my_favorit_indicator);
		viewHolder.tagViewWrapLayout = (TagViewWrapLayout) view.findViewById(R.id.tagsView);

		view.setTag(viewHolder);
		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		AttendeeViewHolder viewHolder = (AttendeeViewHolder)view.getTag();

		if (cursor != null) {
			// Position parity picks the background: position 0 gives light_gray, 1 gives white, 2
			// light_gray again.
			setAlternatingGrayBackground(view, cursor.getPosition());
			view.setVisibility(View.VISIBLE);
			setupAttendeeListItem(context, viewHolder, cursor, getImageLoader(), FavoritesNavigationUtils.getFavoritesOnClickListener());
		}
	}
	
	@Override
	public Cursor swapCursor(Cursor newCursor) {
		Cursor oldCursor = super.swapCursor(newCursor);
		// Positions recorded for the previous cursor no longer apply, so the map is rebuilt from
		// scratch.
		sections.clear();

		if (newCursor != null && !newCursor.isClosed()) {
			// The walk starts from before the first row, so every row is seen.
			newCursor.moveToPosition(-1);
			while (newCursor.moveToNext()) {
				String c = getFirstLetterForSection(newCursor, sortOrder);
				// Only the first position for a letter is kept. Example, ALPHABETICAL with last
				// names Adams, allen, Baker at positions 0 to 2 gives {A=0, B=2}; allen is
				// upper-cased into A. Empty or null values all share the "" key.
				if (!sections.containsKey(c)) {
					sections.put(c, newCursor.getPosition());
				}
			}

			// The walk leaves the cursor past the last row; moving back to the first row gives the
			// adapter a valid position.
			newCursor.moveToFirst();
		}
		
		// The old cursor is closed here, so the caller must not use the cursor this method
		// returns.
		if (oldCursor != null && !oldCursor.isClosed()) {
			oldCursor.close();
		}
		return oldCursor;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	private void setupAttendeeListItem(Context context, AttendeeViewHolder viewHolder, final Cursor cursor, final ImageLoader imageLoader, OnClickListener listener){
		// Each named column must be present in the loader's query, since indexes are looked up by
		// name on every bind.
		String attendeeUuid = cursor.getString(cursor.getColumnIndex("UUID"));

		//My Favorit
		FavoritesNavigationUtils.configureMyPlanForItem(
				viewHolder.favoriteIndicator,
				attendeeUuid,
				listener);

		// Visibilities are set explicitly on every bind because a recycled view keeps the state of
		// the row it showed before.
		viewHolder.layoutLoading.setVisibility(View.GONE);
		viewHolder.layoutCell.setVisibility(View.VISIBLE);

		// Builds title, first and last name, skipping empty parts. Example, title Dr and first
		// name Ann with no last name give "Dr Ann " with a trailing space; trimToSize only shrinks
		// the buffer's capacity and leaves the text as is.
		StringBuilder nameBuilder = new StringBuilder();
		String titleString = cursor.getString(cursor.getColumnIndex("TITLE"));
		if(!TextUtils.isEmpty(titleString)){
			nameBuilder.append(titleString);
			nameBuilder.append(" ");
		}


		String firstNameString = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
		if(!TextUtils.isEmpty(firstNameString)){
			nameBuilder.append(firstNameString);
			nameBuilder.append(" ");
		}


		String lastNameString = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
		if(!TextUtils.isEmpty(lastNameString)){
			nameBuilder.append(lastNameString);
		}

		nameBuilder.trimToSize();
		if (!TextUtils.isEmpty(nameBuilder.toString())) {
			viewHolder.txtFirstLine.setText(nameBuilder.toString());
			viewHolder.txtFirstLine.setVisibility(View.VISIBLE);
		} else {
			viewHolder.txtFirstLine.setText(null);
			viewHolder.txtFirstLine.setVisibility(View.GONE);
		}

		String companyString = cursor.getString(cursor.getColumnIndex("COMPANY"));
		if (!TextUtils.isEmpty(companyString)) {
			viewHolder.txtSecondLine.setText(companyString);
			viewHolder.txtSecondLine.setVisibility(View.VISIBLE);
			viewHolder.txtSecondLine.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
		} else {
			viewHolder.txtSecondLine.setText(null);
			viewHolder.txtSecondLine.setVisibility(View.GONE);
		}

		String tableString = cursor.getString(cursor.getColumnIndex("POSITION"));
		if (!TextUtils.isEmpty(tableString)) {
			viewHolder.txtThirdLine.setText(tableString);
			viewHolder.txtThirdLine.setVisibility(View.VISIBLE);
		} else {
			viewHolder.txtThirdLine.setText(null);
			viewHolder.txtThirdLine.setVisibility(View.GONE);
		}

		// Matching Score
		Integer score = cursor.getInt(cursor.getColumnIndex("MATCHING_SCORE"));
		// The score is styled and written on every row, then both score views are hidden when
		// isLoggedAttendee reports the row's UUID.
		MatchingScoreUtils.setSmallProgressStyle(viewHolder.matchingProgress, viewHolder.progressText);
		MatchingScoreUtils.setSmallProgress(null, viewHolder.progressText, score, 11, false);
		if(NativeNetworkingManager.getInstance(context).isLoggedAttendee(attendeeUuid)){
			viewHolder.matchingProgress.setVisibility(View.GONE);
			viewHolder.progressText.setVisibility(View.GONE);
		}

		// Tags
		String originalTags = cursor.getString(cursor.getColumnIndex("TAGS"));
		ArrayList<String> tags = TagsManager.getAttendeeTagsList(originalTags);
		TagsManager.addTagsToView(context, viewHolder.tagViewWrapLayout, tags, 11);

		//Network Image with initials placeholder
		viewHolder.niv.setVisibility(View.VISIBLE);
		setupItemImage(imageLoader, viewHolder.niv, cursor, listener);

		// Meeting
		Meeting meeting = MeetingQueries.getInstance(context).getFirstMeetingWithAttendee(attendeeUuid);
		configureAttachments(viewHolder.attachmentIndicator, meeting);


		setSectionNameIfNeeded(viewHolder.txtSectionText, cursor, this.sortOrder);
	}

	private void setAlternatingGrayBackground(View view, int index) {
		Context context = view.getContext();
		int bgColor = index % 2 == 1 ? R.color.white : R.color.light_gray;
		view.setBackgroundColor(ContextCompat.getColor(context, bgColor));
	}

	private void setSectionNameIfNeeded(MegTextView txtSectionName, Cursor cursor, SortType sortOrder) {
		if (shouldShowSection(sortOrder)) {
			String c = getFirstLetterForSection(cursor, sortOrder);

			if (txtSectionName != null) {
				// A header shows only on the row whose position equals the stored first position
				// for its letter, so in the example {A=0, B=2} the row at position 1 hides its
				// header. The Integer from the map is unboxed for the comparison.
				if (sections.containsKey(c) && sections.get(c) == cursor.getPosition()) {
					txtSectionName.setText(c);
					txtSectionName.setVisibility(View.VISIBLE);
				} else {
					txtSectionName.setVisibility(View.GONE);
				}
			}
		} else {
			txtSectionName.setVisibility(View.GONE);
		}
	}

	private void configureAttachments(View view, final Meeting meeting){
		// The view passed in is the attachment indicator itself, and View.findViewById returns the
		// view when its own id matches, so this yields that same view.
		ImageView attchmentIndicator = (ImageView) view.findViewById(R.id.attachment_indicator);
		if(attchmentIndicator == null) return;
		if(meeting != null) {
			attchmentIndicator.setImageDrawable(MeetingsManager.getMeetingStatusImage(attchmentIndicator.getContext(), meeting.getStatus(), meeting.isInitiatedByRemoteAttendee()));
			// The listener captures this meeting, so a recycled row opens the meeting it was last
			// bound to.
			attchmentIndicator.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					FragmentUtils.openMeetingDetailViewScreen(fragmentActivity,meeting.getUuid());
					
				}
			});
			attchmentIndicator.setVisibility(View.VISIBLE);
		} else {
			attchmentIndicator.setVisibility(View.GONE);
		}
	}

	private static void setupItemImage(ImageLoader imageLoader, NetworkImageView niv, Cursor cursor, OnClickListener listener){
		String firstNameString = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
		String lastNameString = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
		StringBuilder name = new StringBuilder();
		// Takes the first character of each name part and upper-cases the result, e.g. ann and lee
		// give AL; an empty or null part adds nothing, so two empty parts give an empty
		// placeholder.
		if (!TextUtils.isEmpty(firstNameString) && firstNameString.length() > 0) name.append(String.valueOf(firstNameString.charAt(0)));
		if (!TextUtils.isEmpty(lastNameString) && lastNameString.length() > 0) name.append(String.valueOf(lastNameString.charAt(0)));
		name.trimToSize();

		String initials = name.toString().toUpperCase();

		String image_url = cursor.getString(cursor.getColumnIndex("TABLE_IMAGE_URL"));
		Utils.setupItemImageUrlWithPlaceHolder(imageLoader,niv, initials.trim(), image_url, 28);
		niv.setOnClickListener(listener);
	}

	private static void setupItemLogoImage(ImageLoader imageLoader, NetworkImageView niv, Cursor cursor){
		String firstNameString = cursor.getString(cursor.getColumnIndex("FIRST_NAME"));
		String lastNameString = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
		StringBuilder name = new StringBuilder();
		if (!TextUtils.isEmpty(firstNameString) && firstNameString.length() > 0) name.append(String.valueOf(firstNameString.charAt(0)));
		if (!TextUtils.isEmpty(lastNameString) && lastNameString.length() > 0) name.append(String.valueOf(lastNameString.charAt(0)));
		name.trimToSize();

		String initials = name.toString().toUpperCase();

		String image_url = cursor.getString(cursor.getColumnIndex("TABLE_IMAGE_URL"));
		Utils.setupItemImageUrlWithPlaceHolder(imageLoader,niv, initials.trim(), image_url, 28);
	}

	public void setSortOrder(SortType sortingType) {
		// Clearing without rebuilding leaves sections empty until the next swapCursor, so no
		// headers show until then.
		this.sortOrder = sortingType;
		sections.clear();
	}

	private boolean shouldShowSection(SortType sortType) {
		switch (sortType) {
			// Only ALPHABETICAL and COMPANY group rows under letters; for the other two
			// getFirstLetterForSection returns "".
			case ALPHABETICAL: return true;
			case COMPANY: return true;
			case JOB_TITLE: return false;
			case MATCHING: return false;
		}
		return false;
	}

	private String getFirstLetterForSection(Cursor cursor, SortType sortType) {
		String sectionComp = "";
		switch (sortType) {
			case ALPHABETICAL:
				sectionComp = cursor.getString(cursor.getColumnIndex("LAST_NAME"));
				break;
			case COMPANY:
				sectionComp = cursor.getString(cursor.getColumnIndex("COMPANY"));
				break;
			case MATCHING:
				break;
			case JOB_TITLE:
				break;
			default:
				break;
		}
		// Returns the upper-cased first character of LAST_NAME or COMPANY, or "" when that value
		// is empty or null or the sort type has no section column.
		return !TextUtils.isEmpty(sectionComp) ? String.valueOf(sectionComp.charAt(0)).toUpperCase() : "";
	}
}
