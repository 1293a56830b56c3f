/*
 * Turns cursor rows of meetings, each carrying the remote attendee's columns, into
 * list_item_meeting rows with a date header over the first meeting of each day. newView finds the
 * child views once and keeps them in a MeetingViewHolder set as the view's tag. The instance
 * bindView reads the attendee and meeting from the current row, settles the section header, then
 * hands off to the static bindView, which fills each child through the private setters. swapCursor
 * rebuilds the date-to-first-position map that setSectionNameIfNeeded reads. The image loader used
 * for avatars stays null until setImageLoader is called.
 */
package com.meldavo.favorites;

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

import androidx.cursoradapter.widget.CursorAdapter;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.database.Session;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.SessionQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingsManager;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MyDayAdapter2 extends CursorAdapter {

    private LayoutInflater inflater;
    Context context;
    /**
     * Maps a formatted meeting date to the cursor position of the first row with that date; a row
     * shows its header only when its own position is the stored one.
     */
    private Map<String, Integer> sections = new HashMap<>();
    /**
     * Loaded once in the constructor and not reloaded when the cursor is swapped.
     */
    private List<Session> sessions;
    private List<Meeting> meetings;
    /**
     * Passed to every avatar bind; null until setImageLoader is called.
     */
    private ImageLoader imageLoader;
    private List<MyDayListItem> items;

    /**
     * Holds the row's child views, found once in newView so that binding a recycled row skips
     * findViewById; a field is null when the layout lacks that id, and the setters check for that,
     * except for myPlanIndicator.
     */
    private static class MeetingViewHolder {
        public NetworkImageView image;
        public MegTextView txtRemoteAttendeeFullName;
        public MegTextView txtMeetingTime;
        public MegTextView txtMeetingLocation;
        public MegTextView txtSectionText;
        public ImageView statusImage;
        public TextView matchScoreText;
        public ProgressBar matchingProgressBarSmall;
        public ImageView myPlanIndicator;
    }

    public MyDayAdapter2(Context context, Cursor cursor) {
        // The false flag turns off auto-requery; CursorAdapter stores this first cursor without
        // going through swapCursor, so sections starts empty and setSectionNameIfNeeded fills it
        // as rows are bound.
        super(context, cursor, false);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        sessions = SessionQueries.getInstance(context).getAllFavoriteSessions();
        meetings = MeetingQueries.getInstance(context).getAllAcceptedMeetings();
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        MeetingViewHolder holder = (MeetingViewHolder) view.getTag();
        final ContentValues values = new ContentValues();
        // The whole row is copied so Attendee can be built from the same columns, while Meeting
        // reads the cursor directly; CursorAdapter has already moved the cursor to this row's
        // position.
        DatabaseUtils.copyCursorToContentValues(cursor, values);
        Attendee remoteAttendee = Attendee.attendeeFromContentValues(values);
        Meeting meeting = Meeting.fromCursor(cursor);
        // Handled here because the static bindView never touches txtSectionText.
        setSectionNameIfNeeded(holder.txtSectionText, meeting, cursor);
        bindView(holder, remoteAttendee, meeting, imageLoader, false);
    }

    public static void bindView(MeetingViewHolder holder, Attendee remoteAttendee, Meeting meeting, ImageLoader imageLoader, boolean shouldHighLightItems) {
        setAttendeeName(holder.txtRemoteAttendeeFullName, remoteAttendee);
        setMeetingTime(holder.txtMeetingTime, meeting);
        setMeetingLocation(holder.txtMeetingLocation, meeting);
        setMeetingStatus(holder.statusImage, meeting, shouldHighLightItems);
        setAttendeeImage(imageLoader, holder.image, remoteAttendee);
        setProgressBar(holder.matchingProgressBarSmall, holder.matchScoreText, remoteAttendee);
        // Always hidden, with no null check, so the layout must contain my_favorit_indicator.
        holder.myPlanIndicator.setVisibility(View.GONE);
    }

    /**
     * For callers that hold a bare view rather than a holder: every view is looked up on each
     * call, and the optional short message is shown as well; views missing from the layout are
     * skipped by the setters' null checks, apart from myPlanIndicator.
     */
    public static void bindView(View view, Attendee remoteAttendee, Meeting meeting, ImageLoader imageLoader, boolean shouldHighLightItems, String shortMessage) {
        MegTextView txtRemoteAttendeeFullName = (MegTextView) view.findViewById(R.id.txtRemoteAttendeeFullName);
        MegTextView txtMeetingTime = (MegTextView) view.findViewById(R.id.txtMeetingTime);
        MegTextView txtMeetingLocation = (MegTextView) view.findViewById(R.id.txtMeetingLocation);
        MegTextView txtMeetingShortMessage = (MegTextView) view.findViewById(R.id.txtMeetingShortMessage);
        ImageView statusImage = (ImageView) view.findViewById(R.id.status_image);
        ImageView myPlanIndicator = (ImageView) view.findViewById(R.id.my_favorit_indicator);
        NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
        ProgressBar matchingProgressBarSmall = (ProgressBar) view.findViewById(R.id.matching_progress_bar_small);
        TextView matchScoreText = (TextView) view.findViewById(R.id.match_score_text);
        setAttendeeName(txtRemoteAttendeeFullName, remoteAttendee);
        setMeetingTime(txtMeetingTime, meeting);
        setMeetingShortMessage(txtMeetingShortMessage, shortMessage);
        setMeetingLocation(txtMeetingLocation, meeting);
        setMeetingStatus(statusImage, meeting, shouldHighLightItems);
        setAttendeeImage(imageLoader, image, remoteAttendee);
        setProgressBar(matchingProgressBarSmall, matchScoreText, remoteAttendee);
        myPlanIndicator.setVisibility(View.GONE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        // attachToRoot is false because the list attaches the returned row itself.
        View view = inflater.inflate(R.layout.list_item_meeting, parent, false);
        MeetingViewHolder holder = new MeetingViewHolder();
        holder.txtRemoteAttendeeFullName = (MegTextView) view.findViewById(R.id.txtRemoteAttendeeFullName);
        holder.txtMeetingTime = (MegTextView) view.findViewById(R.id.txtMeetingTime);
        holder.txtSectionText = (MegTextView) view.findViewById(R.id.txtSectionText);
        holder.image = (NetworkImageView) view.findViewById(R.id.image);
        holder.myPlanIndicator = (ImageView) view.findViewById(R.id.my_favorit_indicator);
        holder.txtMeetingLocation = (MegTextView) view.findViewById(R.id.txtMeetingLocation);
        holder.statusImage = (ImageView) view.findViewById(R.id.status_image);
        holder.matchingProgressBarSmall = (ProgressBar) view.findViewById(R.id.matching_progress_bar_small);
        holder.matchScoreText = (TextView) view.findViewById(R.id.match_score_text);
        // The instance bindView reads this holder back through getTag.
        view.setTag(holder);
        return view;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // super returns the previous cursor without closing it; the caller receives it and owns
        // it.
        Cursor cursor1 = super.swapCursor(cursor);
        // Records the first position of each distinct meeting date, formatted as in the section
        // headers. The map is cleared first, so positions from earlier cursors are dropped. The
        // scan always starts from row 0.
        sections.clear();
        if (cursor != null && cursor.isClosed() == false) {
            // Moving to -1 makes the first moveToNext land on row 0; for dates A, A, B on rows 0
            // to 2 the map ends as A to 0 and B to 2.
            cursor.moveToPosition(-1);
            while (cursor.moveToNext()) {
                String currentSectionName = DateTimeUtils.getMeetingFormattedDate(context, Meeting.fromCursor(cursor).getStartDate());
                if (!sections.containsKey(currentSectionName)){
                    sections.put(currentSectionName, cursor.getPosition());
                }
            }
            // Leaves the new cursor on its first row after the scan.
            cursor.moveToFirst();
        }
        return cursor1;
    }

    public void setImageLoader(ImageLoader imageLoader) {
        this.imageLoader = imageLoader;
    }

    /**
     * Also adds a date that has no entry yet, such as one first bound before any swapCursor scan;
     * in that case the first position bound for that date becomes its header position, and this
     * can depend on scroll order.
     */
    private void setSectionNameIfNeeded(final MegTextView megTextView, final Meeting meeting, final Cursor cursor) {
        String sectionName = DateTimeUtils.getMeetingFormattedDate(context, meeting.getStartDate());
        if (!sections.containsKey(sectionName)){
            sections.put(sectionName, cursor.getPosition());
        }
        if (megTextView != null) {
            // The stored Integer unboxes here, so the comparison is by value, not by reference.
            if (sections.containsKey(sectionName) && sections.get(sectionName) == cursor.getPosition()) {
                megTextView.setText(sectionName);
                megTextView.setVisibility(View.VISIBLE);
            } else {
                megTextView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * remoteAttendee must be non-null here, unlike in setProgressBar.
     */
    private static void setAttendeeName(MegTextView txtRemoteAttendeeFullName, Attendee remoteAttendee) {
        if (txtRemoteAttendeeFullName != null) {
            txtRemoteAttendeeFullName.setText(remoteAttendee.getFullName());
        }
    }

    private static void setAttendeeImage(ImageLoader imageLoader, NetworkImageView image, Attendee remoteAttendee) {
        String imageUrl = remoteAttendee.getTableImageUrl();
        if (image != null) {
            Utils.setupItemImageUrlWithPlaceHolder(imageLoader, image, remoteAttendee.getInitials(), imageUrl, 19);
        }
    }

    /**
     * With a start of 09:00 and an end of 09:30, the range becomes "09:00 - 09:30"; the localized
     * meeting_date_and_time pattern gets the date first and the range second.
     */
    private static void setMeetingTime(MegTextView txtMeetingTime, Meeting meeting) {
        if (txtMeetingTime != null) {
            long meetingStartDate = meeting.getStartDate();
            long meetingEndDate = meeting.getEndDate();
            String formattedDate = DateTimeUtils.getFormattedDate(txtMeetingTime.getContext(), meetingStartDate);
            String formattedStartTime = DateTimeUtils.getFormattedTimeWithoutSeconds(txtMeetingTime.getContext(), meetingStartDate);
            String formattedEndTime = DateTimeUtils.getFormattedTimeWithoutSeconds(txtMeetingTime.getContext(), meetingEndDate);
            String formattedArrangeStartEndTime = formattedStartTime.concat(" - ").concat(formattedEndTime);
            txtMeetingTime.setText(String.format(LocalizationManager.getString("meeting_date_and_time"),  formattedDate, formattedArrangeStartEndTime));
        }
    }

    private static void setMeetingShortMessage(MegTextView txtMeetingShortMessage, String shortMessage) {
        if (txtMeetingShortMessage != null) {
            // isEmpty treats both null and "" as no message, so the view is hidden.
            if (TextUtils.isEmpty(shortMessage)) {
                txtMeetingShortMessage.setVisibility(View.GONE);
            } else {
                txtMeetingShortMessage.setText(shortMessage);
                txtMeetingShortMessage.setVisibility(View.VISIBLE);
            }
        }
    }

    private static void setMeetingLocation(MegTextView txtMeetingLocation, Meeting meeting) {
        if (txtMeetingLocation != null) {
            txtMeetingLocation.setText(meeting.getLocation());
            // The color is read from the current event configuration on every bind.
            txtMeetingLocation.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        }
    }

    private static void setMeetingStatus(ImageView statusImage, Meeting meeting, boolean shouldHighLightItems) {
        if (statusImage != null) {
            // Made visible on every bind because rows are recycled; when no status drawable is
            // found, the background from the row's previous binding stays.
            statusImage.setVisibility(View.VISIBLE);
            Drawable backgroundImage = MeetingsManager.getMeetingStatusImage(statusImage.getContext(), meeting);
            if (backgroundImage != null) {
                statusImage.setBackground(backgroundImage);
            }

        }
    }

    private static void setProgressBar(ProgressBar matchingProgressBarSmall, final TextView matchScoreText, Attendee remoteAttendee) {
        // With no attendee, the bar and score text keep whatever the recycled row last showed.
        if (remoteAttendee == null) {
            return;
        }
        MatchingScoreUtils.setSmallProgressStyle(matchingProgressBarSmall, matchScoreText);
        MatchingScoreUtils.setSmallProgress(matchingProgressBarSmall, matchScoreText, remoteAttendee.getMatchingScore(), 11, false);
    }

    /**
     * Returns the raw START_DATE column text; getColumnIndex gives -1 when that column is missing
     * from the cursor.
     */
    private String getFirstLetterForSection(final Cursor cursor) {
        String date1 = cursor.getString(cursor.getColumnIndex("START_DATE"));
        return date1;
    }

    public void sendAllMeetingToCalendar() {
        // This is whichever cursor the adapter currently holds, and it is null before one is set
        // or after swapCursor(null).
        Cursor cursor = getCursor();
        DateTimeUtils.addBulkMeetingsToCalendar(context, cursor);
    }
}
