/*
 * Lets the user compose a meeting request to one attendee, identified by uuid, and send it. A
 * cursor loader reads the attendee row, and only once it finishes are the form built and the
 * attendee's bookable slots requested through Volley. Separately, a background task fetches the
 * logged attendee's own available times, and its result comes back as a broadcast. The user picks
 * date and time, then a location for that slot, then an optional message, in dialogs that call
 * back into the setter methods. Send is enabled only when date, time and location are all set, and
 * picking a new slot clears the location.
 */
package com.meldavo.nativenetworking.meeting;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.dialogs.CreateDateTimeChooserDialog;
import com.meldavo.dialogs.CreateLocationChooserDialog;
import com.meldavo.dialogs.CreateShortMessageDialog;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.NetworkingConstants;
import com.meldavo.nativenetworking.availability.AvailableTime;
import com.meldavo.nativenetworking.availability.FetchLoggedAttendeeMeetingsAvailabilityFromServerTask;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsLoader;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.utils.AvailabilitiesUtils;
import com.meldavo.utils.DateTimeUtils;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.ProfileHeaderView;
import com.meldavo.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment is its own listener for the loader, clicks, the three chooser dialogs, and text
 * changes on the date and location rows.
 */
public class MeetingsCreateRequestViewFragment extends NetworkingBaseFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, DateTimeSetter, LocationSetter, TextWatcher, ShortMessageSetter {

    private View profileHeader;
    private ProfileHeaderView profileHeaderView;
    private TextView setTimeAndDateTextView;
    private TextView setLocationTextView;
    private TextView setMessageTextView;
    private TextView statusText;
    private ProgressBar progressBarDate;
    private ProgressBar progressBarLocation;
    private Button cancelButton;
    private Button sendButton;
    private boolean isConnected;
    private Attendee attendee;
    /**
     * Maps a date key to a map from time string to that slot's location list, as the lookup in
     * onClick shows. It stays null until the MeetingsAvailabilitiesRequest response arrives, and
     * every enable check treats null as still loading.
     */
    private AvailabilitiesContainer availabilitiesContainer;
    /**
     * Date and time keys into availabilitiesContainer; both stay null until setDateTime receives a
     * non-null pair.
     */
    private String selectedDate;
    private String selectedTime;
    private String selectedMessage;
    /**
     * Location chosen for the current slot. It is cleared whenever the slot changes, because each
     * slot has its own location list.
     */
    private LocationIdPair selectedLocationIdPair;
    /**
     * Uuid of the attendee being invited. The loader and both requests use it, and it is saved
     * with the instance state.
     */
    private String uuid;
    private boolean shouldOpenDetailsView;
    BlockingQueue<Runnable> taskQueue = new LinkedBlockingQueue<>();
    /**
     * Single worker that runs the availability fetch task; onDestroy calls shutdownNow on it.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Starts empty and is replaced only when a successful fetch broadcast carries a non-empty
     * result; the date-time dialog receives it as it stands at click time.
     */
    private Map<Long, ArrayList<AvailableTime>> availableTimesIntervalsOrdered = new HashMap<>();

    public final static String KEY_OPEN_DETAILS_WHEN_DONE = "KEY_OPEN_DETAILS_WHEN_DONE";
    private final static String KEY_UUID = "KEY_UUID";
    /**
     * Main-thread handler that drives the one-second availability polling; onDestroy clears every
     * runnable posted to it.
     */
    private final Handler updateLoopHandler = new Handler(Looper.getMainLooper());

    public MeetingsCreateRequestViewFragment() {
    }

    /**
     * Used when the fragment is opened for an attendee; the flag decides whether a successful send
     * opens the new meeting's details or just goes back.
     */
    public MeetingsCreateRequestViewFragment(String uuid, boolean openDetailsWhenDone) {
        this.uuid = uuid;
        this.shouldOpenDetailsView = openDetailsWhenDone;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two keys are written together in saveInstanceState, so the flag is read only when
        // the uuid key is present.
        if (savedInstanceState != null && savedInstanceState.containsKey(KEY_UUID)) {
            uuid = savedInstanceState.getString(KEY_UUID);
            shouldOpenDetailsView = savedInstanceState.getBoolean(KEY_OPEN_DETAILS_WHEN_DONE);
        }
        // The fetch runs on the single-thread executor. Its result comes back only as a broadcast,
        // which broadcastReceiver handles, so it is registered first.
        registerBroadcastReceivers();
        fetchAttendeeAvailableMeetingTimes(getContext());
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Persists the same two values that the constructor sets, so a recreated fragment loads
        // the same attendee.
        super.saveInstanceState(outState);
        outState.putString(KEY_UUID, uuid);
        outState.putBoolean(KEY_OPEN_DETAILS_WHEN_DONE, shouldOpenDetailsView);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return View.inflate(getActivity(), R.layout.create_meeting_layout, null);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Views are bound before the loader starts because initializeView, run from
        // onLoadFinished, uses these references without null checks.
        initViewReferences(getView());
        getLoaderManager().initLoader(0, null, this);
        configureDrawerIndicatorVisibility(false);
        setActivityTitle(getTitle());
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (NetworkStateManager.getInstance().getCurrentNetworkState() == NetworkStateManager.NetworkState.Offline) {
            isConnected = false;
        } else {
            isConnected = true;
        }
        // Availabilities may have arrived while the fragment was paused, so the date row's state
        // is recomputed on every resume.
        this.checkTimeAndDateTextViewState();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Unregistering receivers and clearing the handler stop late broadcasts and polling ticks
        // from touching views of a destroyed fragment; shutdownNow interrupts any fetch still
        // running.
        this.unregisterBroadcastReceivers();
        updateLoopHandler.removeCallbacksAndMessages(null);
        if (this.executorService != null) {
            this.executorService.shutdownNow();
        }
    }

    public void setActivityTitle(String title) {
        if (isTitleUpdateAllowed()) {
            getActivity().setTitle("" + title);
        }
    }

    private void initViewReferences(View view) {
        // With no view, every reference stays null, and the null-guarded helpers below then return
        // early.
        if (view == null) {
            return;
        }
        profileHeaderView = new ProfileHeaderView();
        profileHeaderView.initProfileView(view);
        profileHeader = view.findViewById(R.id.profile_header);
        progressBarDate = (ProgressBar) view.findViewById(R.id.progressBarDate);
        progressBarLocation = (ProgressBar) view.findViewById(R.id.progressBarLocation);
        statusText = (TextView) view.findViewById(R.id.status_text);
        cancelButton = (Button) view.findViewById(R.id.meeting_details_cancel_btn);
        sendButton = (Button) view.findViewById(R.id.meeting_details_send_btn);
        setTimeAndDateTextView = (TextView) view.findViewById(R.id.meeting_details_set_time_date);
        setLocationTextView = (TextView) view.findViewById(R.id.meeting_details_set_location);
        setMessageTextView = (TextView) view.findViewById(R.id.meeting_details_set_message);
    }

    private void initializeView() {
        // The profile header is filled only when a row was loaded, but the form is wired either
        // way. Availabilities are requested last, so that network call starts only after the
        // loader has finished.
        statusText.setVisibility(View.GONE);

        if (this.getView() != null && attendee != null) {
            this.setupAttendeeImage();
            setupText(profileHeaderView.getFirstNameTextView(), attendee.getFullName());
            setupText(profileHeaderView.getPositionTextView(), attendee.getPosition());
            setupText(profileHeaderView.getCompanyNameTextView(), attendee.getCompany());
        }

        setUpViewsAccordingToMeetingStatus();
        profileHeader.setOnClickListener(this);
        setTimeAndDateTextView.setOnClickListener(this);
        setLocationTextView.setOnClickListener(this);
        // The watchers call updateSendButtonState on every text change of the date and location
        // rows, including the placeholder texts set just below.
        setTimeAndDateTextView.addTextChangedListener(this);
        setTimeAndDateTextView.setText(LocalizationManager.getString("set_date_time"));
        setLocationTextView.addTextChangedListener(this);
        setLocationTextView.setText(LocalizationManager.getString("set_location"));
        setMessageTextView.setOnClickListener(this);
        setMessageTextView.setText(LocalizationManager.getString("add_short_message"));
        cancelButton.setOnClickListener(this);

        this.sendMeetingsAvailabilitiesRequest();
    }

    private void setUpViewsAccordingToMeetingStatus() {
        // Send is always shown but starts disabled. onGoingOffline also calls this, which disables
        // Send until the next state update.
        sendButton.setVisibility(TextView.VISIBLE);
        sendButton.setText(LocalizationManager.getString("send"));
        sendButton.setOnClickListener(this);
        this.setSendButtonEnabled(false);
    }

    private TextView setupText(TextView textView, CharSequence value) {
        // Empty or null values hide the view rather than leaving a blank line in the header.
        if (TextUtils.isEmpty(value)) {
            textView.setVisibility(View.GONE);
        } else {
            textView.setVisibility(View.VISIBLE);
            textView.setText(value);
        }

        return textView;
    }

    private void setupAttendeeImage() {
        String detailImageUrl = attendee.getDetailImageUrl();
        String tableImageUrl = attendee.getTableImageUrl();

        ImageLoader.ImageUrl imageUrl;
        // The table image is preferred, with the detail image as its fallback; when there is no
        // table image, the detail image is requested on its own.
        if (!TextUtils.isEmpty(tableImageUrl)) {
            List<ImageLoader.ImageUrl> fallbackImageUrl = null;
            if (!TextUtils.isEmpty(detailImageUrl)) {
                fallbackImageUrl = Collections.singletonList(new ImageLoader.ImageUrl(detailImageUrl, null, 20, 20, true));
            }
            imageUrl = new ImageLoader.ImageUrl(tableImageUrl, fallbackImageUrl, 5, 5, true);
        } else {
            imageUrl = new ImageLoader.ImageUrl(detailImageUrl, true);
        }

        Drawable imageDrawable = profileHeaderView.getProfileImageView().getDrawable();

        String name = attendee.getInitials();
        // When a drawable is already shown and a URL exists, that drawable becomes the placeholder
        // and the name is nulled, so no initials are drawn over it; otherwise the placeholder is
        // cleared and the initials are used.
        if (imageDrawable != null && (!TextUtils.isEmpty(tableImageUrl) || !TextUtils.isEmpty(detailImageUrl))) {
            profileHeaderView.getProfileImageView().setDefaultImageDrawable(imageDrawable);
            name = null;
        } else {
            profileHeaderView.getProfileImageView().setDefaultImageDrawable(null);
        }
        Utils.setupItemImageUrlWithPlaceHolder(getVolley().getImageLoader(), profileHeaderView.getProfileImageView(), name, imageUrl, 42);
    }

    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Queries the local attendee data for the uuid given at construction or restored in
        // onCreate.
        return new AttendeeDetailsLoader(getActivity(), uuid);
    }

    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty or null cursor leaves attendee null; the form is still built below, with an
        // empty header.
        if (cursor != null && cursor.getCount() > 0) {
            if (cursor.moveToFirst()) {
                attendee = Attendee.attendeeFromCursor(cursor);
            }
        }
        this.initializeView();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.meeting_details_send_btn) {
            sendCustomMeetingRequest();
        } else if (id == R.id.meeting_details_cancel_btn) {
            this.getActivity().onBackPressed();
        } else if (id == R.id.profile_header) {
            // Opens the attendee's detail screen only when a loaded attendee has a uuid; otherwise
            // the tap does nothing.
            String attendeeUUID = attendee != null ? attendee.getUuid() : null;
            if (attendeeUUID != null) {
                String attendeeUrl = "meglink://attendees/" + attendeeUUID;
                FragmentUtils.openAttendeesDetailViewScreen(getActivity(), attendeeUrl);
            }
        } else if (id == R.id.meeting_details_set_time_date) {
            // The dialog receives the current selection so it can preselect it, and reports back
            // through setDateTime.
            new CreateDateTimeChooserDialog(this, availabilitiesContainer, availableTimesIntervalsOrdered, selectedDate, selectedTime)
                    .show(getActivity().getSupportFragmentManager(), "dateTimeChooser");
        } else if (id == R.id.meeting_details_set_location) {
            // Looks up the location list for the chosen date and then for the time as a string
            // key, and sorts it by LocationIdPair's natural ordering before showing it.
            List<LocationIdPair> availableTimeSlots = availabilitiesContainer.getAvailabilities().get(selectedDate).get(String.valueOf(selectedTime));
            Collections.sort(availableTimeSlots);
            // The preselected entry comes from getSelectedLocation and may be null; the choice
            // returns through setLocation.
            new CreateLocationChooserDialog(this, availableTimeSlots, getSelectedLocation(availableTimeSlots))
                    .show(getActivity().getSupportFragmentManager(), "locationChooser");
        } else if (id == R.id.meeting_details_set_message) {
            new CreateShortMessageDialog(this, selectedMessage)
                    .show(getActivity().getSupportFragmentManager(), "messageChooser");
        }
    }

    /**
     * Returns the current choice when there is one. Otherwise, and only when an attendee is
     * loaded, it guesses a location by company name: first the logged attendee's company, then the
     * invited attendee's. A location matches when either name contains the other, so company Acme
     * matches location Acme Booth 3, and location Hall matches company Hall of Fame. Locations
     * with null names are skipped, and the first match in sorted order wins. With no match it
     * returns null.
     */
    private LocationIdPair getSelectedLocation(List<LocationIdPair> availableTimeSlots) {
        LocationIdPair selectedLocationIdPair = this.selectedLocationIdPair;

        if (attendee != null && selectedLocationIdPair == null) {
            Attendee loggedAttedee = EventsManager.getInstance().getLoggedAttendee();
            String loggedAttendeeCompanyName = null;
            if (loggedAttedee != null) {
                loggedAttendeeCompanyName = loggedAttedee.getCompany();
            }
            final String selectedAttendeeCompanyName = attendee.getCompany();

            // Validate based on user's company name
            FAIL_SAFE:
            {
                if (loggedAttendeeCompanyName != null) {
                    for (LocationIdPair loc : availableTimeSlots) {
                        final String locationName = loc.getLocationName();
                        if (locationName == null) {
                            continue;
                        }
                        if (locationName.contains(loggedAttendeeCompanyName) || loggedAttendeeCompanyName.contains(locationName)) {
                            selectedLocationIdPair = loc;

                            // The labelled break leaves the whole block at the first match, so the
                            // second search below sees a non-null result and is skipped.
                            break FAIL_SAFE;
                        }
                    }
                }
            }

            // Validate based on selected attendee's company name
            if (selectedLocationIdPair == null && selectedAttendeeCompanyName != null) {
                for (LocationIdPair loc : availableTimeSlots) {
                    final String locationName = loc.getLocationName();
                    if (locationName == null) {
                        continue;
                    }
                    if (locationName.contains(selectedAttendeeCompanyName) || selectedAttendeeCompanyName.contains(locationName)) {
                        selectedLocationIdPair = loc;

                        break;
                    }
                }
            }
        }

        return selectedLocationIdPair;
    }

    private void sendCustomMeetingRequest() {
        // The location id is parsed to an Integer, which relies on Send being enabled only once a
        // location is set. This fragment is passed as both listeners, so the outcome arrives in
        // onResponse or onErrorResponse.
        Request meetingRequest = CreateCustomMeetingRequest.createRequest(getActivity(), uuid, Integer.valueOf(selectedLocationIdPair.getId()), this, this);
        getVolley().sendJSONRequest(meetingRequest);
    }

    @Override
    protected void handleNetworkStateChange(boolean isDeviceOnline, boolean isServiceReachable) {
        super.handleNetworkStateChange(isDeviceOnline, isServiceReachable);
        // When the service becomes reachable, availabilities are requested again and Send is
        // recomputed; when it is unreachable, Send is disabled.
        if(isServiceReachable) {
            onGoingOnline();
        } else {
            onGoingOffline();
        }
    }

    private void onGoingOnline() {
        this.sendMeetingsAvailabilitiesRequest();
        this.updateSendButtonState();
    }

    private void onGoingOffline() {
        this.setUpViewsAccordingToMeetingStatus();
    }

    private void showActionNotAllowedDialog() {
        if (getActivity() != null) {
            AlertDialog.Builder actionNotAllowedDialogBuilder = new AlertDialog.Builder(getActivity());
            actionNotAllowedDialogBuilder.setMessage(LocalizationManager.getString("action_not_allowed"));
            actionNotAllowedDialogBuilder.setPositiveButton(LocalizationManager.getString("ok"), null);

            actionNotAllowedDialogBuilder.create().show();
        }
    }

    private void showServerCausedMeetingError() {
        Toast.makeText(getActivity(), LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

    private void handleMeetingUpdateRequestError(VolleyError error) {
        if (error.networkResponse.statusCode == 422) {
            Request.unpackData(error.networkResponse);

            try {
                JSONObject jsonObject = new JSONObject(new String(error.networkResponse.processedData));
                if ("action_not_allowed".equals(jsonObject.optString("code"))) {
                    MeetingsCreateRequestViewFragment.this.showActionNotAllowedDialog();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if (error.networkResponse.statusCode != 401 && error.networkResponse.statusCode != 403) {
            this.showServerCausedMeetingError();
        }
    }

    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        error.printStackTrace();
        super.onErrorResponse(request, error);
        // Only meeting-creation errors are handled here; availability request errors go to the
        // base class alone. With an HTTP response, MeetingResponseHandler reports it and Send is
        // re-enabled for a retry. With no response at all, a generic toast is shown.
        if (request instanceof CreateCustomMeetingRequest) {
            if (error.networkResponse != null) {
                MeetingResponseHandler.handleFailedCreateMeetingResponseWithoutRedirect(getActivity(), error.networkResponse, attendee);
                this.setSendButtonEnabled(true);
            } else {
                this.showServerCausedMeetingError();
            }
        }
    }

    @Override
    public void onResponse(Request request, Object data, com.android.volley.Response response) {
        super.onResponse(request, data, response);

        // On success: with the open-details flag and a meeting uuid, this screen is popped, the
        // meeting detail screen is opened, the selection is reset and the chat notification is
        // sent. Otherwise the notification is sent and the user goes back.
        if (request instanceof CreateCustomMeetingRequest) {
            CreateCustomMeetingRequest meetingRequest = (CreateCustomMeetingRequest) request;
            this.setSendButtonEnabled(true);
            if (shouldOpenDetailsView && meetingRequest.getMeeting().getUuid() != null) {
                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                    this.getActivity().getSupportFragmentManager().popBackStack();
                }
                FragmentUtils.openMeetingDetailViewScreen(getActivity(), meetingRequest.getMeeting().getUuid());
                this.resetDateAndTime();
                this.resetLocation();
                this.sendMeetingCreatedNotification(meetingRequest.getMeeting());
            } else {
                this.sendMeetingCreatedNotification(meetingRequest.getMeeting());
                if (this.getActivity() != null) {
                    this.getActivity().onBackPressed();
                }
            }
        } else if (request instanceof MeetingsAvailabilitiesRequest) {
            MeetingsAvailabilitiesRequest todo = (MeetingsAvailabilitiesRequest) request;
            // The availability response only stores the container; the polling loop then updates
            // the UI.
            loadAvailabilitiesContainer(todo.getAvailabilitiesContainer());
        }
    }

    private void sendMeetingCreatedNotification(final Meeting meeting) {
        // The application context is captured so the worker thread keeps no reference to the
        // activity context.
        final Context context = getContext().getApplicationContext();
        Thread sendMessageThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // selectedMessage and attendee are read when the thread runs, not when it is
                // created.
                String message = selectedMessage;
                // A null or empty message is replaced by a default English text built from the
                // attendee's name, the meeting location, and the start and end times without
                // seconds.
                if (message == null || message.length() < 1) {
                    message = String.format("Dear %1$s,\nI would like to meet with you in %2$s, %3$s\n%4$s", attendee != null ? attendee.getAttendeeFullName() : "", meeting.getLocation(), DateTimeUtils.getFormattedTimeWithoutSeconds(context, meeting.getStartDate()), DateTimeUtils.getFormattedTimeWithoutSeconds(context, meeting.getEndDate()));
                }
                // Sends the meeting and its message over XMPP through the messaging manager.
                NNMessagingManager.getInstance(context).sendMeetingViaXMPP(context, meeting, message);
            }
        });
        sendMessageThread.start();
    }

    private void loadAvailabilitiesContainer(AvailabilitiesContainer availabilitiesContainer) {
        this.availabilitiesContainer = availabilitiesContainer;
        this.startUpdateLoopThread();
    }

    // Re-checks every second until availabilities are present
    private void startUpdateLoopThread() {
        // Removing pending callbacks first keeps at most one loop alive. Each tick re-reads
        // availabilitiesContainer and reschedules itself after 1000 ms until the check passes. For
        // example, a response with an empty map keeps the loop ticking until a later response
        // stores a non-empty container.
        updateLoopHandler.removeCallbacksAndMessages(null);
        updateLoopHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!checkTimeAndDateTextViewState()) {
                    startUpdateLoopThread();
                }
            }
        }, 1000);
    }

    private void setProgressBarsVisibility(int visibility) {
        // The bars change only when both exist and the fragment is attached, so the two always
        // show the same visibility.
        if (progressBarDate == null || this.getContext() == null) {
            return;
        }
        if (progressBarLocation == null || this.getContext() == null) {
            return;
        }
        progressBarDate.setVisibility(visibility);
        progressBarLocation.setVisibility(visibility);
    }

    private void setSendButtonEnabled(boolean enabled) {
        // Skipped while detached or before the views are bound; enabling or disabling also forces
        // the button visible.
        if (sendButton == null || this.getContext() == null) {
            return;
        }
        sendButton.setEnabled(enabled);
        sendButton.setVisibility(TextView.VISIBLE);
    }

    private void sendMeetingsAvailabilitiesRequest() {
        // Requests the invited attendee's bookable slots; the result reaches onResponse as a
        // MeetingsAvailabilitiesRequest.
        Request request = MeetingsAvailabilitiesRequest.createRequest(getActivity(), uuid, this, this);
        getVolley().sendJSONRequest(request);
    }

    private boolean checkTimeAndDateTextViewState() {
        // Enabled only when the container exists and its map holds at least one date. The progress
        // bars are hidden then, and the returned flag tells the polling loop whether to stop.
        boolean isEnabled = availabilitiesContainer != null && availabilitiesContainer.getAvailabilities() != null && availabilitiesContainer.getAvailabilities().size() > 0;
        this.enableTimeAndDateTextView(isEnabled);
        if (isEnabled) {
            this.setProgressBarsVisibility(View.GONE);
        }
        return isEnabled;
    }

    /**
     * Three outcomes: enabled shows the arrow; disabled with no container yet shows no icon;
     * disabled with an empty map marks both rows with the close icon. Exceptions are swallowed.
     */
    private void enableTimeAndDateTextView(boolean isEnabled) {
        try {
            if (setTimeAndDateTextView == null && this.getActivity() == null) {
                return;
            }
            setTimeAndDateTextView.setEnabled(isEnabled);
            if (isEnabled) {
                setTimeAndDateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.navigation_next_step_arrow), null);
            } else if (availabilitiesContainer == null || availabilitiesContainer.getAvailabilities().size() > 0) {
                setTimeAndDateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
            } else if (availabilitiesContainer.getAvailabilities().size() <= 0) {
                setNoAvailableTimeSlots();
            }
        } catch (Exception e) {
            // NOP
        }
    }

    private void resetDateAndTime() {
        // Returns the slot selection to its initial state after a successful send and disables
        // Send.
        setTimeAndDateTextView.setText(R.string.meeting_set_time_date);
        selectedDate = null;
        selectedTime = null;
        setSendButtonEnabled(false);
        enableLocationTextView(true);
    }

    private void enableLocationTextView(boolean isEnabled) {
        if (this.setLocationTextView == null && this.getActivity() == null) {
            return;
        }
        this.setLocationTextView.setEnabled(isEnabled);
        // The arrow marks the row as tappable; disabled rows get no icon.
        if (isEnabled) {
            this.setLocationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.navigation_next_step_arrow), null);
        } else {

            this.setLocationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
        }
    }

    private void setNoAvailableTimeSlots() {
        if (setTimeAndDateTextView != null && this.getActivity() != null) {
            // The close icon on both rows shows that the attendee has no bookable slots.
            setTimeAndDateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.we_close), null);
        }
        if (setLocationTextView != null && this.getActivity() != null) {
            setLocationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, ContextCompat.getDrawable(getActivity(), R.drawable.we_close), null);
        }
    }

    private void resetLocation() {
        // Called whenever the slot changes, because the old location may not be offered for the
        // new slot; Send is disabled until a new location is picked.
        setLocationTextView.setText(R.string.meeting_set_location);
        selectedLocationIdPair = null;
        setSendButtonEnabled(false);
    }

    /**
     * Send is enabled only once a slot (date, time) and its location are chosen.
     */
    private void updateSendButtonState() {
        setSendButtonEnabled(selectedDate != null && selectedTime != null && selectedLocationIdPair != null);
    }

    private void setDateTimeTextViewSelected() {
        if (setTimeAndDateTextView == null && this.getActivity() == null) {
            return;
        }
        // A check icon tinted with the accept colour marks a completed choice.
        Drawable rightIconDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.we_check);
        if (rightIconDrawable != null) {
            rightIconDrawable.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.accept_color), PorterDuff.Mode.SRC_IN);
            setTimeAndDateTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rightIconDrawable, null);
        }
    }

    private void setLocationTextViewSelected() {
        if (setLocationTextView == null && this.getActivity() == null) {
            return;
        }
        Drawable rightIconDrawable = ContextCompat.getDrawable(this.getContext(), R.drawable.we_check);
        if (rightIconDrawable != null) {
            rightIconDrawable.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.accept_color), PorterDuff.Mode.SRC_IN);
            setLocationTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rightIconDrawable, null);
        }
    }

    private void setShortMessageTextViewSelected() {
        if (this.getActivity() == null) {
            return;
        }
        // A non-null message gets the tinted check; a null message gets the plain arrow.
        Drawable rightIconDrawable = selectedMessage != null ? ContextCompat.getDrawable(this.getContext(), R.drawable.we_check) : ContextCompat.getDrawable(this.getContext(), R.drawable.navigation_next_step_arrow);
        if (setMessageTextView == null || rightIconDrawable == null) {
            return;
        }
        if (selectedMessage != null) {
            rightIconDrawable.setColorFilter(ContextCompat.getColor(this.getContext(), R.color.accept_color), PorterDuff.Mode.SRC_IN);
        }
        setMessageTextView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, rightIconDrawable, null);
    }

    @Override
    public void setDateTime(String date, String time) {
        // An incomplete pair is ignored and the previous selection kept. Otherwise the label reads
        // the time, a comma, then the formatted date.
        if (date == null || time == null) {
            return;
        }
        selectedDate = date;
        selectedTime = time;
        String text = time + ", " + DateTimeUtils.getTitleTabFormattedDate(getContext(), date);
        setTimeAndDateTextView.setText(text);
        this.setDateTimeTextViewSelected();
        // The location is cleared and the location row enabled, so a location must be chosen again
        // for the new slot before Send becomes active.
        this.resetLocation();
        this.enableLocationTextView(true);
    }

    @Override
    public void setLocation(LocationIdPair locationIdPair) {
        // A null choice keeps the old label text but clears the selection, which disables Send
        // through the recompute below.
        if (locationIdPair != null) {
            setLocationTextView.setText(locationIdPair.getLocationName());
        }
        selectedLocationIdPair = locationIdPair;
        this.setLocationTextViewSelected();
        this.updateSendButtonState();
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // NOP
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // NOP
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Runs after any text change on the date or location rows.
        this.updateSendButtonState();
    }

    private void handledNetworkStateChange() {
        // Called from the network-state broadcast; it re-evaluates the date row once the state has
        // been read.
        NetworkStateManager.NetworkState state = NetworkStateManager.getInstance().getCurrentNetworkState();
        if (state == NetworkStateManager.NetworkState.Online) {
            isConnected = true;
        } else if (state == NetworkStateManager.NetworkState.Offline) {
            isConnected = false;
        }
        this.checkTimeAndDateTextViewState();
    }

    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            handledNetworkStateChange();
        }
    };

    private void fetchAttendeeAvailableMeetingTimes(Context context) {
        // Running on the single-thread executor serializes fetches; the outcome arrives only
        // through broadcastReceiver.
        new FetchLoggedAttendeeMeetingsAvailabilityFromServerTask(context).executeOnExecutor(executorService);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction() != null) {
                // On success the parsed map replaces the stored one only when the result string is
                // non-empty; a failed fetch shows a toast.
                if (intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER")) {
                    String result = intent.getStringExtra("BROADCAST_PARAM_RESULT");
                    if (!TextUtils.isEmpty(result)) {
                        availableTimesIntervalsOrdered = AvailabilitiesUtils.parseFetchedAttendeeAvailableTimes(getContext(), result);
                    }
                } else if (intent.getAction().equals("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE")) {
                    Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_fetch_failed"), Toast.LENGTH_SHORT).show();
                } else if (intent.getAction().equals("BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED")) {
                    NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult updateResult = (NetworkingConstants.AttendeeAvailableMeetingTimesUpdateResult) intent.getSerializableExtra("BROADCAST_PARAM_RESULT");
                    // Invalid shows a toast and clears the session token; RequestFailed only shows
                    // the toast; any other result does nothing.
                    switch (updateResult) {
                        case Invalid:
                            Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
                            NativeNetworkingManager.getInstance(getActivity()).setSessionToken(null);
                            break;
                        case RequestFailed:
                            Toast.makeText(getActivity(), LocalizationManager.getString("availability_error_message_send_failed"), Toast.LENGTH_LONG).show();
                            break;
                        default:
                            break;
                    }
                }
            }
            // Every broadcast, whatever its action, ends with a recheck of the date row.
            checkTimeAndDateTextViewState();
        }
    };

    private void registerBroadcastReceivers() {
        // One receiver is registered under three filters, one per action. Not exported means only
        // broadcasts from this app reach it.
        ContextCompat.registerReceiver(getActivity(), this.broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_FETCHED_FROM_SERVER"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), this.broadcastReceiver, new IntentFilter("BROADCAST_LOGGED_ATTENDEE_AVAILABLE_TIMES_NOT_FETCHED_FROM_SERVER_FAILURE"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), this.broadcastReceiver, new IntentFilter("BROADCAST_ATTENDEE_AVAILABLE_TIMES_UPDATE_FINISHED"), ContextCompat.RECEIVER_NOT_EXPORTED);
        ContextCompat.registerReceiver(getActivity(), this.networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"), ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    private void unregisterBroadcastReceivers() {
        // One unregister call per receiver removes it from every filter. Failures here, such as a
        // receiver that was never registered or a missing activity, are logged instead of thrown.
        try {
            if (this.networkStateBroadcastReceiver != null) {
                getActivity().unregisterReceiver(this.networkStateBroadcastReceiver);
            }

            if (this.broadcastReceiver != null) {
                getActivity().unregisterReceiver(this.broadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    @Override
    public void setShortMessage(String message) {
        // The message is stored as given, while an empty one shows the placeholder text on the
        // row.
        this.selectedMessage = message;
        if (TextUtils.isEmpty(message)) {
            setMessageTextView.setText(LocalizationManager.getString("add_short_message"));
        } else {
            setMessageTextView.setText(message);
        }
        this.setShortMessageTextViewSelected();
    }
}
