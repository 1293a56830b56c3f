/*
 * Shows one networking meeting, picked by a UUID from the fragment parameters: a cursor loader
 * reads the meeting joined with its remote attendee, and the result fills a profile header, the
 * date, time and location rows, status-dependent action buttons and a star rating. onCreate reads
 * the UUID, marks the meeting's messages as read on a background thread and loads or creates the
 * local rating record. onActivityCreated binds the views before it starts the loader and a network
 * refresh, because onLoadFinished writes into those views. Accepting or cancelling sends an update
 * request; success shows a dialog and forces a refetch, and failure is sorted by HTTP status code
 * and then refetched without forcing.
 */
package com.meldavo.nativenetworking.meeting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.Rating;
import com.meldavo.nativenetworking.database.RatingQueries;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.ProfileHeaderView;
import com.meldavo.utils.Utils;

import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingDetailViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener,
        DateTimeSetter {

    /**
     * Parameter key whose value onCreate reads as the meeting UUID.
     */
    public static final String KEY_MEETING_UUID = "meetingUuid";

    /**
     * Optional localization key for the screen title; when it is empty, setTitle uses the
     * meeting_details key instead.
     */
    private String title;

    private TextView dateText;
    private TextView timeText;
    private TextView locationText;

    private TextView dateLabelText;
    private TextView timeLabelText;
    private TextView locationLabelText;

    private Button acceptButton;
    private Button addToCalendarButton;
    private Button cancelButton;
    private Button messageButton;

    private LinearLayout ratingBarLayout;
    private RatingBar ratingBar;
    private TextView ratingText;

    private String meetingUuid;

    private ProfileHeaderView profileHeaderView;
    /**
     * Both are set together by onLoadFinished from the first cursor row and stay null until a
     * non-empty cursor arrives.
     */
    private Meeting meeting;

    /**
     * The local rating on a 0–100 scale in steps of 20; the star bar shows it divided by 20.
     */
    private Rating rating;
    private Attendee attendee;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meetingUuid = getParameters().getString(KEY_MEETING_UUID);
        // Needs an attached activity; the database write runs on its own thread so it does not
        // block onCreate.
        markAllMessagesAsRead(meetingUuid);
        rating = RatingQueries.getInstance(getContext()).getRating(meetingUuid);
        // With no stored rating, a fresh record for this meeting is used, so the rating listener
        // always has an object to update.
        if (rating == null) {
            rating = new Rating(meetingUuid);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with no parent, so the parent's layout parameters are not applied to the root
        // view.
        return View.inflate(getActivity(), R.layout.meeting_detail_view_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views must be bound before initLoader, because the loader may deliver a cursor at once
        // and onLoadFinished then fills these fields.
        initViewReferences(getView());
        getLoaderManager().initLoader(0, null, this);
        // Non-forced server fetch; onResponse reacts only to update requests, so this response
        // goes to the base class alone.
        sendUpdateMeetingDetailsRequest(meetingUuid, false);
        configureDrawerIndicatorVisibility(false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, so the title is set again whenever the screen comes back to the
        // front.
        setTitle();
    }

    public void setTitle() {
        String localizedTitle;
        if (TextUtils.isEmpty(title)) {
            localizedTitle = LocalizationManager.getString("meeting_details");
        } else {
            localizedTitle = LocalizationManager.getString(title);
        }

        if (getActivity() != null) {
            getActivity().setTitle(localizedTitle);
        }
    }

    /**
     * With a null view it returns early and leaves every view field null.
     */
    private void initViewReferences(View view) {
        if (view == null) {
            return;
        }
        profileHeaderView = new ProfileHeaderView();
        profileHeaderView.initProfileView(view);

        dateText = (TextView) view.findViewById(R.id.meeting_details_date);
        timeText = (TextView) view.findViewById(R.id.meeting_details_time);
        locationText = (TextView) view.findViewById(R.id.meeting_details_location);

        dateLabelText = (TextView) view.findViewById(R.id.meeting_details_date_label);
        timeLabelText = (TextView) view.findViewById(R.id.meeting_details_time_label);
        locationLabelText = (TextView) view.findViewById(R.id.meeting_details_location_label);

        acceptButton = (Button) view.findViewById(R.id.meeting_details_accept_btn);
        addToCalendarButton = (Button) view.findViewById(R.id.meeting_details_add_to_calendar_btn);
        cancelButton = (Button) view.findViewById(R.id.meeting_details_cancel_btn);
        messageButton = (Button) view.findViewById(R.id.meeting_details_message_btn);

        ratingBarLayout = view.findViewById(R.id.rate_me_container_layout);
        ratingBar = view.findViewById(R.id.rate_me_bar);
        ratingText = view.findViewById(R.id.rate_me_title);

        // Labels are set once here; setupBottomButtons decides which buttons are shown.
        acceptButton.setText(LocalizationManager.getString("meeting_button_accept"));
        addToCalendarButton.setText(LocalizationManager.getString("add_to_calendar"));
        cancelButton.setText(LocalizationManager.getString("meeting_button_cancel"));
        messageButton.setText(LocalizationManager.getString("write_message"));
    }

    /**
     * Runs after every loader delivery; the meeting block and the attendee block each run only
     * once their data exists, while the rating bar is set up even for an empty cursor.
     */
    private void initializeView() {

        if ((getView() != null) && (meeting != null)) {
            // The progress bar is hidden only once meeting data exists, and image clicks go to
            // onClick.
            profileHeaderView.getProgressBar().setVisibility(View.GONE);
            profileHeaderView.getProfileImageView().setOnClickListener(this);

            setupAttendeeImage();
            setupDateText();
            setupTimeText();
            setupLocationText();
            setUpViewsAccordingToMeetingStatus(meeting);
        }

        if ((getView() != null) && (attendee != null)) {
            setupText(profileHeaderView.getFirstNameTextView(), attendee.getFirstName());
            setupText(profileHeaderView.getLastNameTextView(), attendee.getLastName());
            setupText(profileHeaderView.getPositionTextView(), attendee.getPosition());
            setupText(profileHeaderView.getCompanyNameTextView(), attendee.getCompany());

            MatchingScoreUtils.setSmallProgressStyle(null, profileHeaderView.getProgressText());
            MatchingScoreUtils.setSmallProgress(null, profileHeaderView.getProgressText(), attendee.getMatchingScore(), 16, true);
        }

        if (ratingBar != null) {
            ratingBar.setNumStars(5);
            // Layer 2 of a RatingBar progress drawable is the filled-progress layer, so only the
            // filled stars take the event's primary colour.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            DrawableCompat.setTint(stars.getDrawable(2), CurrentEventConfigurationProvider.getEventPrimaryColor());
            // Stored value divided by 20 gives the star count, for example 60 becomes 3 stars.
            ratingBar.setRating(rating.getRating() / 20);
            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean b) {
                    // The cast applies before the multiplication, so 3.5 stars becomes 3 and then
                    // 60.
                    MeetingDetailViewFragment.this.rating.setRating((int) rating * 20);
                    MeetingDetailViewFragment.this.rating.setSubmitted(0);
                    MeetingDetailViewFragment.this.ratingText.setText(getMeetingTitleForRating(MeetingDetailViewFragment.this.rating));
                    // Writes the changed record to the local database only, on the calling thread.
                    submitRate();
                }
            });
        }

        if (ratingText != null) {
            ratingText.setText(getMeetingTitleForRating(rating));
        }
    }

    /**
     * The status string goes through statusToInt here and back through statusToString in
     * setupBottomButtons, so button choice sees the string that statusToString produces.
     */
    private void setUpViewsAccordingToMeetingStatus(Meeting meeting) {
        String newMeetingStatus = meeting.getStatusString();
        int newMeetingStatusInt = Meeting.statusToInt(newMeetingStatus);

        setupBottomButtons(newMeetingStatusInt);
    }

    private void setupLocationText() {
        // A null or empty location leaves the builder empty, so setupText hides the value view.
        CharSequence locationChars = meeting.getLocation();
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        if (!TextUtils.isEmpty(locationChars)) {
            spannableStringBuilder.append(locationChars);
        }
        locationText.setTextColor(Color.BLACK);
        setupText(locationText, spannableStringBuilder);
        locationLabelText.setText(LocalizationManager.getString("tab_title_locations"));
    }

    private void setupTimeText() {
        long from = meeting.getStartDate();
        long to = meeting.getEndDate();
        String startTime = DateTimeUtils.getFormattedTimeWithoutSeconds(getActivity(), from);
        String endTime = DateTimeUtils.getFormattedTimeWithoutSeconds(getActivity(), to);

        // The start and end times are joined with " - " into one line.
        CharSequence prefix = startTime.concat(" - ");
        CharSequence suffix = endTime;

        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(prefix);
        spannableStringBuilder.append(suffix);
        timeText.setTextColor(Color.BLACK);
        setupText(timeText, spannableStringBuilder);
        timeLabelText.setText(LocalizationManager.getString("meg_time"));
    }

    private void setupDateText() {
        long from = meeting.getStartDate();
        // Only the start date is shown, even if the end time falls on another day.
        String startDate = DateTimeUtils.getMeetingFormattedDate(getActivity(), from);
        CharSequence suffix = startDate;
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
        spannableStringBuilder.append(suffix);
        dateText.setTextColor(Color.BLACK);
        setupText(dateText, spannableStringBuilder);
        dateLabelText.setText(LocalizationManager.getString("meg_date"));
    }

    /**
     * Message stays visible for every status; pending shows cancel, plus accept only when the
     * remote attendee started the request; accepted shows cancel and add-to-calendar; any other
     * status shows only message. Listeners are set again on each call.
     */
    private void setupBottomButtons(int newStatus) {

        String newStatusString = Meeting.statusToString(newStatus);
        acceptButton.setOnClickListener(this);
        addToCalendarButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);
        messageButton.setOnClickListener(this);

        int acceptButtonVisibility = View.GONE;
        int addToCalendarButtonVisibility = View.GONE;
        int cancelButtonVisibility = View.GONE;
        int messageButtonVisibility = View.VISIBLE;

        if ("pending".equalsIgnoreCase(newStatusString)) {
            cancelButtonVisibility = View.VISIBLE;
            acceptButtonVisibility = (meeting.isInitiatedByRemoteAttendee() ? View.VISIBLE : View.GONE);

        } else if ("accepted".equalsIgnoreCase(newStatusString)) {
            cancelButtonVisibility = View.VISIBLE;
            addToCalendarButtonVisibility = View.VISIBLE;
        }

        acceptButton.setVisibility(acceptButtonVisibility);
        addToCalendarButton.setVisibility(addToCalendarButtonVisibility);
        cancelButton.setVisibility(cancelButtonVisibility);
        messageButton.setVisibility(messageButtonVisibility);
    }

    /**
     * Hides the view for null or empty text instead of showing a blank row.
     */
    private TextView setupText(TextView textView, CharSequence text) {
        if (TextUtils.isEmpty(text)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(text);
        }
        return textView;
    }

    /**
     * With a table image URL, that URL is the main one and the detail URL, if present, goes in the
     * list passed with it; otherwise only the detail URL is used, even if it is empty.
     */
    private void setupAttendeeImage() {
        String detailImageUrl = attendee.getDetailImageUrl();
        String tableImageUrl = attendee.getTableImageUrl();

        ImageLoader.ImageUrl url = null;
        if (!TextUtils.isEmpty(tableImageUrl)) {
            List<ImageLoader.ImageUrl> urlList = null;
            if (!TextUtils.isEmpty(detailImageUrl)) {
                urlList = Collections.singletonList(new ImageLoader.ImageUrl(detailImageUrl, null, 20, 20, true));
            }
            url = new ImageLoader.ImageUrl(tableImageUrl, urlList, 5, 5, true);
        } else {
            url = new ImageLoader.ImageUrl(detailImageUrl, true);
        }

        Drawable defaultDrawable = profileHeaderView.getProfileImageView().getDrawable();
        String letters = attendee.getInitials();
        // When the view already shows a drawable and at least one URL exists, that drawable
        // becomes the placeholder and no initials are passed; otherwise the default drawable is
        // cleared and the initials serve as the placeholder.
        if ((defaultDrawable != null) && ((!TextUtils.isEmpty(tableImageUrl) || !TextUtils.isEmpty(detailImageUrl)))) {
            profileHeaderView.getProfileImageView().setDefaultImageDrawable(defaultDrawable);
            letters = null;
        } else {
            profileHeaderView.getProfileImageView().setDefaultImageDrawable(null);
        }
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), profileHeaderView.getProfileImageView(), letters, url, 42);
    }

    /**
     * On "yes", the status and message key are sent through sendUpdateStatusRequest; "no" only
     * closes the dialog.
     */
    private void promptUserConfirmation(String initiatorOrInviteeName, final String status, final String buttonStatus) {
        AlertDialog dialog = null;

        dialog = new AlertDialog.Builder(getActivity()).setMessage(initiatorOrInviteeName).setPositiveButton(LocalizationManager.getString("yes"), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                sendUpdateStatusRequest(meetingUuid, status, buttonStatus);
            }
        }).setNegativeButton(LocalizationManager.getString("no"), null).create();

        dialog.show();
        // The message view is looked up after show(), because an AlertDialog creates its content
        // views only when it is shown.
        TextView messageText = (TextView) dialog.findViewById(android.R.id.message);
        messageText.setMaxLines(6);
    }

    /**
     * The fragment is both the success and the error listener, so results come back to onResponse
     * and onErrorResponse; nothing is sent when no Volley instance exists.
     */
    private void sendUpdateMeetingDetailsRequest(String iMeetingUuid, boolean forceRefresh) {
        GetMeetingRequest request = GetMeetingRequest.createRequest(getActivity(), iMeetingUuid, this, this, forceRefresh);
        if (getVolley() != null) {
            getVolley().sendJSONRequest(request);
        }
    }

    private void sendUpdateStatusRequest(String meetingUuid, String action, String message) {
        MeetingUpdateRequest request = MeetingUpdateRequest.createRequest(getActivity(), meetingUuid, action, message, this, this);
        if (getVolley() != null) {
            getVolley().sendJSONRequest(request);
        }
    }

    /**
     * Every click calls this, so the attendee must be loaded before any button is pressed.
     */
    private String getInitiatorOrInviteeName() {
        return attendee.getFirstName() + " " + attendee.getLastName();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Status list and time are null, so MeetingLoader filters by this UUID alone.
        return new MeetingLoader(getActivity(), meetingUuid, null, null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        ContentValues contentValues = new ContentValues();
        // The first row is also copied into ContentValues so Attendee can read the joined attendee
        // columns by name.
        if ((cursor != null) && (cursor.moveToFirst())) {
            DatabaseUtils.copyCursorToContentValues(cursor, contentValues);
            meeting = Meeting.fromCursor(cursor);
            attendee = Attendee.attendeeFromContentValues(contentValues);
            // Runs before initializeView, so the rating layout's visibility is already set when
            // the views are filled.
            showRatingViewIfNeeded();
        }
        // Called for an empty cursor too, which then only sets up the rating views.
        initializeView();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        String inviteeName = getInitiatorOrInviteeName();

        // Accept is sent at once with no confirmation, while cancel asks first.
        if (id == R.id.meeting_details_accept_btn) {
            sendUpdateStatusRequest(meetingUuid, "accept", "meeting_request_accept_confirmation");
        } else if (id == R.id.meeting_details_cancel_btn) {
            promptUserConfirmation(String.format(LocalizationManager.getString("meeting_request_decline_action"),
                            inviteeName),
                    "cancel", "meeting_request_decline_confirmation");
        } else if (id == R.id.image) {
            // The profile image opens the remote attendee's detail screen through an internal link
            // built from the UUID.
            String attendeeUuid = meeting.getRemoteAttendeeUuid();
            if (attendeeUuid != null) {
                String link = "meglink://attendees/".concat(attendeeUuid);
                FragmentUtils.openAttendeesDetailViewScreen(getActivity(), link);
            }
        } else if (id == R.id.meeting_details_message_btn) {
            String attendeeUuid = meeting.getRemoteAttendeeUuid();
            if (attendeeUuid != null) {
                FragmentUtils.openConversationScreen(getActivity(), attendeeUuid);
            }
        } else if (id == R.id.meeting_details_add_to_calendar_btn) {
            onAddToCalendarClick();
        }
    }

    @Override
    protected void handleNetworkStateChange(boolean oldNetWorkState, boolean newNetworkState) {
        super.handleNetworkStateChange(oldNetWorkState, newNetworkState);
        // Refetches whenever the network comes back, without forcing.
        if (newNetworkState == true) {
            sendUpdateMeetingDetailsRequest(meetingUuid, false);
        }
    }

    /**
     * The fragment keeps no reference to the cursor, so there is nothing to release.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    private void onAddToCalendarClick() {
        // Does nothing until both the meeting and the attendee are loaded.
        if ((meeting == null) || (attendee == null)) {
            return;
        }

        String attendeeFullName = attendee.getAttendeeFullName();
        String location = meeting.getLocation();

        // The stored start and end values are converted to Calendar objects before being passed to
        // the calendar helper.
        Calendar beginTime = DateTimeUtils.parseDatabaseTimeToCalendar(meeting.getStartDate());
        Calendar endTime = DateTimeUtils.parseDatabaseTimeToCalendar(meeting.getEndDate());

        DateTimeUtils.addToCalendar(getContext(), beginTime, endTime, attendeeFullName, location, LocalizationManager.getString("legend_meeting_set"));
    }

    /**
     * Returns before updating any buttons when the rating layout is missing; otherwise the rating
     * row shows only for an accepted meeting whose end time is already past.
     */
    private void showRatingViewIfNeeded() {
        if (ratingBarLayout == null) {
            return;
        }
        boolean isMeetingFinished = meeting.getEndDate() < System.currentTimeMillis();
        // The status string must not be null here, because equalsIgnoreCase is called on it.
        boolean isMeetingAccepted = meeting.getStatusString().equalsIgnoreCase("accepted");
        setUpViewsAccordingToMeetingStatus(meeting);
        ratingBarLayout.setVisibility(isMeetingFinished && isMeetingAccepted ? View.VISIBLE : View.GONE);
    }

    private void showSuccessUpdateDialog(String message) {
        // The argument is a localization key; the localized text is formatted with the attendee's
        // full name.
        message = String.format(LocalizationManager.getString(message), attendee.getFullName());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(message);
        builder.setPositiveButton(LocalizationManager.getString("ok"), null);
        builder.create().show();
    }

    private void showActionNotAllowedDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(LocalizationManager.getString("action_not_allowed"));
            builder.setPositiveButton(LocalizationManager.getString("ok"), null);
            builder.create().show();
        }
    }

    /**
     * The activity is captured as context for the thread, and the thread is not tied to the
     * fragment lifecycle.
     */
    private void markAllMessagesAsRead(final String meetingUuid) {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }
        new Thread() {
            @Override
            public void run() {
                MeetingQueries.getInstance(activity).markMeetingAsRead(meetingUuid);
            }
        }.start();
    }

    private void showServerCausedMeetingError() {
        Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

    /**
     * The caller checks that networkResponse exists. A 422 shows the not-allowed dialog only when
     * the body's code is action_not_allowed and otherwise shows nothing; 401 and 403 show nothing;
     * every other status shows a toast.
     */
    private void handleMeetingUpdateRequestError(VolleyError error) {
        if (error.networkResponse.statusCode == 422) {
            // Fills processedData, which the next line reads as the response body.
            Request.unpackData(error.networkResponse);
            try {
                JSONObject jsonBody = new JSONObject(new String(error.networkResponse.processedData));
                String errorCode = jsonBody.optString("code");

                if ("action_not_allowed".equals(errorCode)) {
                    showActionNotAllowedDialog();
                }
            } catch (JSONException e) {
                // A body that is not valid JSON is only logged, and no message is shown.
                e.printStackTrace();
            }
        } else if ((error.networkResponse.statusCode != 401) && (error.networkResponse.statusCode != 403)) {
            // Unauthorized and forbidden responses show no error here
            showServerCausedMeetingError();
        }
    }

    private void showServerCausedGetMeetingError() {
        if (getActivity() != null) {
            Toast.makeText(getActivity(), LocalizationManager.getString("meeting_detail_unable_to_update"), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        error.printStackTrace();
        super.onErrorResponse(request, error);
        // After a failed update the meeting is always refetched, even when there is no network
        // response, so the screen matches the server again.
        if (request != null) {
            if (request instanceof MeetingUpdateRequest) {
                if (error.networkResponse != null) {
                    handleMeetingUpdateRequestError(error);
                }
                sendUpdateMeetingDetailsRequest(meetingUuid, false);
            } else if (request instanceof GetMeetingRequest) {
                // A failed fetch only shows a toast when an activity is attached.
                showServerCausedGetMeetingError();
            }
        }
    }

    @Override
    public void onResponse(Request request, Object result, Response response) {
        super.onResponse(request, result, response);
        // Only update responses are handled here: a confirmation dialog, then a forced refetch so
        // the new status comes from the server.
        if (request instanceof MeetingUpdateRequest) {
            if ((getActivity() != null)) {
                String action = ((MeetingUpdateRequest) request).getAction();
                showSuccessUpdateDialog(action);
                sendUpdateMeetingDetailsRequest(meetingUuid, true);
            }
        }
    }

    /**
     * Writes the strings directly, so unlike setupText it does not hide empty rows.
     */
    @Override
    public void setDateTime(String date, String time) {
        dateText.setText(date);
        timeText.setText(time);
    }

    public void setLocation(LocationIdPair locationIdPair) {
        locationText.setText(locationIdPair.getLocationName());
    }

    private void submitRate() {
        RatingQueries.getInstance(getContext()).insertOrUpdateRating(rating);
    }

    /**
     * Maps 0, 20, 40, 60, 80 and 100 to keys rating_meeting_0 through rating_meeting_5; any other
     * value, such as 50, falls back to rating_meeting_0.
     */
    public static String getMeetingTitleForRating(Rating rating) {
        String ratingMeetingKey = "rating_meeting_0";
        switch (rating.getRating()) {
            case 0:
                ratingMeetingKey = "rating_meeting_0";
                break;
            case 20:
                ratingMeetingKey = "rating_meeting_1";
                break;
            case 40:
                ratingMeetingKey = "rating_meeting_2";
                break;
            case 60:
                ratingMeetingKey = "rating_meeting_3";
                break;
            case 80:
                ratingMeetingKey = "rating_meeting_4";
                break;
            case 100:
                ratingMeetingKey = "rating_meeting_5";
                break;
        }
        return LocalizationManager.getString(ratingMeetingKey);
    }
}
