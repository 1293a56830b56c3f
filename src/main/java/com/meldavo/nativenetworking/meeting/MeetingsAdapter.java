/*
 * Binds meeting rows from a database cursor into list items and groups them under date headers.
 * newView inflates a row and caches its child views in a holder. bindView copies the current row
 * into ContentValues to build the attendee, reads the meeting from the same row, decides whether
 * this position shows a date header, and then hands off to the static binder. The View-based
 * overload shares the same static helpers but finds its views by id on every call. Most helpers
 * skip a view that is null, so a layout missing a field still binds. The sections map is the only
 * state kept between binds.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cursoradapter.widget.CursorAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.map.navigation.favorites.FavoritesNavigationUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class MeetingsAdapter extends CursorAdapter {
    /**
     * Maps a formatted date to the cursor position that shows its header. The first position
     * recorded for a date is kept. Entries are cleared whenever the data set changes.
     */
    private Map<String, Integer> sections = new HashMap<String, Integer>();
    private LayoutInflater inflater;
    private ImageLoader imageLoader;
    /**
     * Held weakly so that the adapter does not keep the context alive. get() may return null once
     * the context is gone, and that null then reaches the date helpers.
     */
    WeakReference<Context> context;

    /**
     * Caches a row's child views so that binding avoids repeated findViewById calls. It is created
     * in newView and stored as the view's tag.
     */
    private static class MeetingViewHolder {
        public MegTextView txtRemoteAttendeeFullName;
        public MegTextView txtMeetingTime;
        public MegTextView txtSectionText;
        public NetworkImageView image;
        public ImageView myPlanIndicator;
        public MegTextView txtMeetingLocation;
        public ImageView statusImage;
        public ProgressBar matchingProgressBarSmall;
        public TextView matchScoreText;
    }

    /**
     * autoRequery is false, so the adapter does not requery the cursor on its own when the content
     * changes.
     */
    public MeetingsAdapter(Context context, Cursor c) {

        super(context, c, false);
        this.context = new WeakReference<Context>(context);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        // The cast holds because newView always sets this holder as the tag.
        MeetingViewHolder viewHolder = (MeetingViewHolder) view.getTag();

        // Make contentValues with attendee data
        ContentValues contentValues= new ContentValues();
        // The whole row is copied so that Attendee can pick its columns out of ContentValues,
        // while Meeting reads the same row straight from the cursor.
        DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
        Attendee attendee = Attendee.attendeeFromContentValues(contentValues);
        Meeting meeting = Meeting.fromCursor(cursor);

        setSectionNameIfNeeded(viewHolder.txtSectionText, meeting, cursor);

        // The status flag is always false on this path. imageLoader is whatever setImageLoader
        // last set, and it is null if that was never called.
        bindView(viewHolder, attendee, meeting, imageLoader, false);
    }

    /**
     * Holder-based binder used by the cursor path. It never touches the section header, which only
     * the instance bindView handles.
     */
    public static void bindView(MeetingViewHolder viewHolder,
                         Attendee attendee,
                         Meeting meeting,
                         ImageLoader imageLoader,
                         boolean status) {

        setAttendeeName(viewHolder.txtRemoteAttendeeFullName, attendee);
        setMeetingTime(viewHolder.txtMeetingTime, meeting);
        setMeetingLocation(viewHolder.txtMeetingLocation, meeting);
        setMeetingStatus(viewHolder.statusImage, meeting, status);
        setAttendeeImage(imageLoader, viewHolder.image, attendee);
        setProgressBar(viewHolder.matchingProgressBarSmall, viewHolder.matchScoreText, attendee);
        FavoritesNavigationUtils.configureMyPlanForItem(viewHolder.myPlanIndicator,
                meeting.getRemoteAttendeeUuid(), FavoritesNavigationUtils.getFavoritesOnClickListener());
    }

    /**
     * Binder for a single view outside the cursor path. It looks up every child by id on each call
     * and also fills the short message, which the holder path never sets.
     */
    public static void bindView(View view,
                                Attendee attendee,
                                Meeting meeting,
                                ImageLoader imageLoader,
                                boolean status,
                                String shortMessage) {

        MegTextView txtRemoteAttendeeFullName = view.findViewById(R.id.txtRemoteAttendeeFullName);
        MegTextView txtMeetingTime = view.findViewById(R.id.txtMeetingTime);
        MegTextView txtMeetingLocation = view.findViewById(R.id.txtMeetingLocation);
        MegTextView txtMeetingShortMessage = view.findViewById(R.id.txtMeetingShortMessage);
        ImageView statusImage = view.findViewById(R.id.status_image);
        ImageView myPlanIndicator = view.findViewById(R.id.my_favorit_indicator);
        NetworkImageView image = view.findViewById(R.id.image);
        ProgressBar matchingProgressBarSmall = view.findViewById(R.id.matching_progress_bar_small);
        TextView matchScoreText = view.findViewById(R.id.match_score_text);

        setAttendeeName(txtRemoteAttendeeFullName, attendee);
        setMeetingTime(txtMeetingTime, meeting);
        setMeetingShortMessage(txtMeetingShortMessage, shortMessage);
        setMeetingLocation(txtMeetingLocation, meeting);
        setMeetingStatus(statusImage, meeting, status);
        setAttendeeImage(imageLoader, image, attendee);
        setProgressBar(matchingProgressBarSmall, matchScoreText, attendee);
        FavoritesNavigationUtils.configureMyPlanForItem(myPlanIndicator,
                meeting.getRemoteAttendeeUuid(), FavoritesNavigationUtils.getFavoritesOnClickListener());
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // attachToRoot is false because the list view adds the row to the parent itself.
        final View view = inflater.inflate(R.layout.list_item_meeting, parent, false);

        MeetingViewHolder viewHolder = new MeetingViewHolder();
        viewHolder.txtRemoteAttendeeFullName = view.findViewById(R.id.txtRemoteAttendeeFullName);
        viewHolder.txtMeetingTime = view.findViewById(R.id.txtMeetingTime);
        viewHolder.txtSectionText = view.findViewById(R.id.txtSectionText);
        viewHolder.image = view.findViewById(R.id.image);
        viewHolder.myPlanIndicator = view.findViewById(R.id.my_favorit_indicator);
        viewHolder.txtMeetingLocation = view.findViewById(R.id.txtMeetingLocation);
        viewHolder.statusImage = view.findViewById(R.id.status_image);
        viewHolder.matchingProgressBarSmall = view.findViewById(R.id.matching_progress_bar_small);
        viewHolder.matchScoreText = view.findViewById(R.id.match_score_text);

        view.setTag(viewHolder);

        return view;
    }

    public void setImageLoader(ImageLoader imageLoader) {

        this.imageLoader = imageLoader;
    }

    /**
     * The map is cleared before the parent notifies, so positions recorded for the old data cannot
     * mark the wrong rows as headers once the new data binds.
     */
    @Override
    public void notifyDataSetChanged() {

        sections.clear();
        super.notifyDataSetChanged();
    }

    /**
     * Example: rows 0 to 2 fall on one day and row 3 on the next. Binding row 0 records that day
     * at 0 and shows the header; rows 1 and 2 find 0 stored and hide it; row 3 records the next
     * day at 3 and shows it. For each date, the first position bound after a clear becomes its
     * header row.
     */
    private void setSectionNameIfNeeded(MegTextView txtSectionText, Meeting meeting, Cursor cursor) {

        String sectionName = DateTimeUtils.getMeetingFormattedDate(context.get(), meeting.getStartDate());
        if(!sections.containsKey(sectionName)) {

            sections.put(sectionName, cursor.getPosition());
        }

        if(txtSectionText != null) {

            // The stored Integer is unboxed for the comparison. Only the recorded position shows
            // the date text, and every other row with that date hides its header view.
            if(sections.containsKey(sectionName) && sections.get(sectionName) == cursor.getPosition()) {

                txtSectionText.setText(sectionName);
                txtSectionText.setVisibility(View.VISIBLE);
            } else {

                txtSectionText.setVisibility(View.GONE);
            }
        }
    }

    private static void setAttendeeName(MegTextView txtRemoteAttendeeFullName, Attendee attendee) {

        if(txtRemoteAttendeeFullName != null) {

            txtRemoteAttendeeFullName.setText(attendee.getFullName());
        }
    }

    private static void setAttendeeImage(ImageLoader imageLoader, NetworkImageView image, Attendee attendee) {

        String photoUrl = attendee.getTableImageUrl();
        if(image != null) {

            Utils.setupItemImageUrlWithPlaceHolder(imageLoader, image, attendee.getInitials(), photoUrl, 19);
        }
    }

    private static void setMeetingTime(MegTextView txtMeetingTime, Meeting meeting) {

        if(txtMeetingTime != null) {

            long startTimeSeconds = meeting.getStartDate();
            long endTimeSeconds = meeting.getEndDate();

            String meetingDate = DateTimeUtils.getFormattedDate(txtMeetingTime.getContext(), startTimeSeconds);
            // Start and end are both formatted without seconds and joined as "start - end". The
            // date and this range then fill the localized meeting_date_and_time pattern.
            String meetingTime = DateTimeUtils.getFormattedTimeWithoutSeconds(txtMeetingTime.getContext(), startTimeSeconds).concat(" - ").concat(DateTimeUtils.getFormattedTimeWithoutSeconds(txtMeetingTime.getContext(), endTimeSeconds));
            txtMeetingTime.setText(String.format(LocalizationManager.getString("meeting_date_and_time"), meetingDate, meetingTime));
        }
    }

    private static void setMeetingShortMessage(MegTextView txtSectionText, String shortMessage) {

        if(txtSectionText != null) {

            // A null or empty message hides the view instead of leaving a blank line.
            if (TextUtils.isEmpty(shortMessage)) {

                txtSectionText.setVisibility(View.GONE);
            } else {

                txtSectionText.setText(shortMessage);
                txtSectionText.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void setMeetingLocation(MegTextView txtMeetingLocation, Meeting meeting) {

        if(txtMeetingLocation != null) {

            txtMeetingLocation.setText(meeting.getLocation());

            // The location icon is scaled to one line of text. setCompoundDrawables needs the
            // explicit bounds set here, unlike the WithIntrinsicBounds variant.
            Drawable drawable = ContextCompat.getDrawable(txtMeetingLocation.getContext(), R.drawable.we_location);
            int size = Math.round(txtMeetingLocation.getLineHeight());
            drawable.setBounds(0, 0, size, size);
            txtMeetingLocation.setCompoundDrawables(drawable, null, null, null);
            txtMeetingLocation.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    private static void setMeetingStatus(ImageView statusImage, Meeting meeting, boolean status) {

        if(statusImage != null) {

            // The view is made visible on every bind, but its background is replaced only when
            // MeetingsManager returns a drawable.
            statusImage.setVisibility(View.VISIBLE);
            Drawable drawable = MeetingsManager.getMeetingStatusImage(statusImage.getContext(), meeting);
            if(drawable != null) {

                statusImage.setBackground(drawable);
            }
        }
    }

    private static void setProgressBar(ProgressBar matchingProgressBarSmall, TextView matchScoreText, Attendee attendee) {

        // With a null attendee, both the style and the score update are skipped.
        if (attendee == null) {

            return;
        }

        MatchingScoreUtils.setSmallProgressStyle(matchingProgressBarSmall, matchScoreText);
        MatchingScoreUtils.setSmallProgress(matchingProgressBarSmall, matchScoreText, attendee.getMatchingScore(), 11, false);
    }

    public void sendAllMeetingToCalendar() {

        // Passes the adapter's current cursor to the bulk calendar helper, together with the
        // weakly held context, which may be null by then.
        DateTimeUtils.addBulkMeetingsToCalendar(context.get(), getCursor());
    }
}
