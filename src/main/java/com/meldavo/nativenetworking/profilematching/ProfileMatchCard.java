/*
 * Shows one attendee's profile as a card in a swipeable match stack and lets the user accept
 * (meet) or decline them. After construction, initCardWithView must be called with the card's
 * view: it finds the views once, fills them from the locally stored Attendee, then sends an
 * AttendeeDetailsRequest. The card is the Volley success and error listener for that request and
 * for create-meeting requests. A details success re-reads the attendee from AttendeeQueries and
 * refills the card. Errors with status 401 or 403 log the user out and send them to a login or
 * access-code screen.
 */
package com.meldavo.nativenetworking.profilematching;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.adapters.SurveyQuestionAdapter;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkingUtils;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.detail_view.AttendeeDetailsRequest;
import com.meldavo.nativenetworking.list.VolleyNetworkQueue;
import com.meldavo.nativenetworking.login.LoginScreenManager;
import com.meldavo.nativenetworking.meeting.CreateMeetingRequest;
import com.meldavo.nativenetworking.meeting.MeetingResponseHandler;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.nativenetworking.tags.TagViewWrapLayout;
import com.meldavo.utils.CardStack;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MatchingScoreUtils;
import com.meldavo.utils.ProfileHeaderView;
import com.meldavo.utils.SurveyUtils;
import com.meldavo.utils.Utils;

import java.util.List;

public class ProfileMatchCard implements Response.ErrorListener, Response.Listener {

    /**
     * Collaborators supplied by the constructor. The attendee reference is replaced whenever a
     * details response arrives.
     */
    private FragmentActivity mFragmentActivity;
    private Attendee mAttendee;
    private CardStack mCardStack;
    private VolleyNetworkQueue mVolley;

    private ViewGroup mParentView;
    /**
     * Stops a second details request while one is still in flight. It is set in
     * fetchAttendeeFromServer and cleared in both onResponse and onErrorResponse for
     * AttendeeDetailsRequest.
     */
    private boolean detailViewRequestSent;
    /**
     * The current user's displayable survey questions, handed to
     * SurveyUtils.getFinalDisplayableList together with the attendee's own question list.
     */
    private List<SurveyQuestionPlaceholder> mMyDisplayableQuestionList;

    //Layout
    private ProfileHeaderView profileHeaderView;
    private LinearLayout topicsLayout;
    private LinearLayout aboutMeLayout;
    private LinearLayout aboutCompanyLayout;
    private TextView descriptionTxt;
    private TextView aboutMyCompanyContent;
    private TagViewWrapLayout topicsView;
    private TextView matchingTopicsHelp;
    private TextView matchingTopicsHeader;
    private Button acceptButton;
    private Button declineButton;
    private RecyclerView questionRecyclerView;

    /**
     * Both are rebuilt each time fillSurveyRecyclerView finds a usable answer payload.
     */
    private SurveyQuestionAdapter surveySectionAdapter;
    private SurveyState surveyState;

    /**
     * Only stores references and touches no views, so initCardWithView must follow before the card
     * is shown.
     */
    public ProfileMatchCard(FragmentActivity activity, Attendee attendee, CardStack cardStack, VolleyNetworkQueue volley,
                            List<SurveyQuestionPlaceholder> myDisplayableQuestionList) {
        mFragmentActivity = activity;
        mAttendee = attendee;
        mCardStack = cardStack;
        mVolley = volley;
        mMyDisplayableQuestionList = myDisplayableQuestionList;
    }

    /**
     * initViews must run before loading because loadAttendeeIntoCardView dereferences the view
     * fields. Local data is shown first, and the network fetch refreshes it later.
     */
    public void initCardWithView(ViewGroup parentView) {
        mParentView = parentView;
        initViews();
        loadAttendeeIntoCardView(false);
        fetchAttendeeFromServer();
    }

    private void initViews() {
        // The null check on profileHeaderView makes repeated calls find the views only once. A
        // null parent skips setup entirely.
        if (mParentView != null && profileHeaderView == null) {
            profileHeaderView = new ProfileHeaderView();
            profileHeaderView.initProfileView(mParentView);

            topicsLayout = (LinearLayout) mParentView.findViewById(R.id.profile_match_topics_layout);
            aboutMeLayout = (LinearLayout) mParentView.findViewById(R.id.profile_match_description_layout);
            aboutCompanyLayout = (LinearLayout) mParentView.findViewById(R.id.profile_match_company_layout);

            descriptionTxt = (TextView) mParentView.findViewById(R.id.profile_match_description_content);
            aboutMyCompanyContent = (TextView) mParentView.findViewById(R.id.profile_match_company_content);

            topicsView = (TagViewWrapLayout) mParentView.findViewById(R.id.topicsView);

            acceptButton = (Button) mParentView.findViewById(R.id.profile_match_accept_btn);
            declineButton = (Button) mParentView.findViewById(R.id.profile_match_decline_btn);

            questionRecyclerView = (RecyclerView) mParentView.findViewById(R.id.survey_recycler);

            matchingTopicsHelp = (TextView) mParentView.findViewById(R.id.matching_topics_help);
            // The help text is always made visible and tinted with the event's primary colour.
            matchingTopicsHelp.setText(LocalizationManager.getString("matching_topics_help"));
            matchingTopicsHelp.setVisibility(View.VISIBLE);
            matchingTopicsHelp.setTextColor(CurrentEventConfigurationProvider.getEventPrimaryColor());

            matchingTopicsHeader = (TextView) mParentView.findViewById(R.id.matching_topics_header);
            matchingTopicsHeader.setText(LocalizationManager.getString("matrix_topics_matching"));
        }
    }

    /**
     * The top card is discarded before the meetings check, so the card leaves the stack even when
     * meetings are disabled and only the toast appears.
     */
    private void onClickAccept(){
        mCardStack.discardTop(1);
        if (canSendMeetingRequest()) {
            openCreateMeetingRequest();
        } else {
            showNotConnectedError();
        }
    }

    /**
     * Decline only discards the top card, passing 0 where accept passes 1.
     */
    private void onClickDecline(){
        mCardStack.discardTop(0);
    }

    private void openCreateMeetingRequest() {
        if (mAttendee != null) {
            FragmentUtils.openMeetingsCreateRequestScreen(mFragmentActivity, mAttendee.getUuid());
        }
    }

    /**
     * Dispatches on the request type. A details result re-reads the attendee by uuid and reloads
     * with true, which fillSurveyRecyclerView passes on to SurveyState. A meeting result shows the
     * confirmation dialog, and any other type is ignored.
     */
    @Override
    public void onResponse(Request request, Object response, Response parsedResponse) {
        LoggingUtils.logd("onResponse AttendeeDetailViewFragment");
        if (request instanceof AttendeeDetailsRequest) {
            detailViewRequestSent = false;
            mAttendee = AttendeeQueries.getInstance(mFragmentActivity).getAttendee(mAttendee.getUuid());
            loadAttendeeIntoCardView(true);
        } else if (request instanceof CreateMeetingRequest) {
            openCreateMeetingRequestDialog(request);
        }
    }

    /**
     * Works in two stages: first session handling, then handling for the specific request. In the
     * first stage, 403 does a full logout and 401 a normal logout, while other status codes do
     * nothing. With no network response, a message containing the authentication-challenge text is
     * treated like 401, and any other message triggers the token check. A null message does
     * nothing.
     */
    @Override
    public void onErrorResponse(Request request, VolleyError error) {
        if (error.networkResponse != null) {
            if (error.networkResponse.statusCode == 403) {
                attendeeNotActivated();
            } else if (error.networkResponse.statusCode == 401) {
                sessionTokenInvalid();
            }
        } else if (error.getMessage() != null) {
            if (error.getMessage().contains("No authentication challenges found")) {
                sessionTokenInvalid();
            } else {
                checkSessionTokenExists();
            }
        }

        // Clearing the flag lets a later fetchAttendeeFromServer call send the request again.
        if (request instanceof AttendeeDetailsRequest) {
            detailViewRequestSent = false;
            if (error.networkResponse != null) {
                int statusCode = error.networkResponse.statusCode;
            }
        } else if (request instanceof CreateMeetingRequest) {
            // A failure that carries a response goes to the handler with the status details and
            // the attendee. One without a response gets the generic server error.
            if (error.networkResponse != null) {
                MeetingResponseHandler.handleFailedCreateMeetingResponse(mFragmentActivity, error.networkResponse,
                        mAttendee);
            } else {
                MeetingResponseHandler.showServerCausedMeetingError(mFragmentActivity);
            }
        }
    }

    /**
     * The date and time come from the meeting's start date. The time uses a 24-hour pattern, so a
     * 2:05 PM start shows as "14:05".
     */
    private void openCreateMeetingRequestDialog(Request request) {
        final CreateMeetingRequest createRequest = (CreateMeetingRequest) request;
        String meetingDate = DateFormat.format("MMM. dd", createRequest.getMeeting().getStartDate()).toString();
        String meetingTime = DateFormat.format("kk:mm", createRequest.getMeeting().getStartDate()).toString();
        Attendee to = createRequest.getAttendee();
        String fullName = Attendee.getFullName(to.getTitle(), to.getFirstName(), to.getLastName());
        // The localized template must take four string arguments in this order: name, date, time,
        // location.
        String message = String.format(LocalizationManager.getString("meeting_request_sent_description"),
            fullName, meetingDate, meetingTime, createRequest.getMeeting().getLocation());

        AlertDialog dialog = new AlertDialog.Builder(mFragmentActivity)
            .setTitle(LocalizationManager.getString("meeting_request_sent"))
            .setMessage(message)
            .setNegativeButton(LocalizationManager.getString("ok"), null)
            .setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    String uuid = createRequest.getMeeting().getUuid();
                    FragmentUtils.openMeetingDetailViewScreen(mFragmentActivity, uuid);
                }
            })
            .create();
        dialog.show();

        // The message view is fetched from the dialog after show() and capped at six lines.
        TextView messageView = (TextView) dialog.findViewById(android.R.id.message);
        messageView.setMaxLines(6);
    }

    /**
     * A null attendee leaves the card unchanged. Otherwise the header, image, text sections,
     * score, buttons and survey are filled in that order.
     */
    private void loadAttendeeIntoCardView(boolean skipDownloadIfNotChanged) {
        if (mAttendee == null) {
            return;
        }
        profileHeaderView.getFirstNameTextView().setText(mAttendee.getFirstName());
        profileHeaderView.getLastNameTextView().setText(mAttendee.getLastName());

        profileHeaderView.getPositionTextView().setText(mAttendee.getPosition());
        profileHeaderView.getCompanyNameTextView().setText(mAttendee.getCompany());

        String imageUrl = null;
        String initials = null;
        if (mAttendee != null) {
            // The initials are passed with the image URL so the image helper has placeholder
            // content alongside the picture.
            imageUrl = mAttendee.getBestQualityImagePath();
            initials = mAttendee.getInitials();
        }

        Utils.setupItemImageUrlWithPlaceHolder(mVolley.getImageLoader(), profileHeaderView.getProfileImageView(),
                initials, imageUrl, 42);

        // HTML in "about me" is rendered with the FROM_HTML_MODE_LEGACY overload on API 24 and
        // above, and the one-argument form below that. A null or empty value hides the whole
        // section.
        final String aboutMe = mAttendee.getAboutMe();
        if (aboutMe != null && !TextUtils.isEmpty(aboutMe)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                descriptionTxt.setText(Html.fromHtml(aboutMe, Html.FROM_HTML_MODE_LEGACY));
            } else {
                descriptionTxt.setText(Html.fromHtml(aboutMe));
            }
            aboutMeLayout.setVisibility(View.VISIBLE);
        } else {
            aboutMeLayout.setVisibility(View.GONE);
        }

        //AboutCompany
        String aboutCompany = mAttendee.getAboutMyCompany();
        // Same rendering and hiding rule as "about me", applied to the company text.
        if (aboutCompany != null && !TextUtils.isEmpty(aboutCompany)) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                aboutMyCompanyContent.setText(Html.fromHtml(aboutCompany, Html.FROM_HTML_MODE_LEGACY));
            } else {
                aboutMyCompanyContent.setText(Html.fromHtml(aboutCompany));
            }
            aboutCompanyLayout.setVisibility(View.VISIBLE);
        } else {
            aboutCompanyLayout.setVisibility(View.GONE);
        }

        // The matching score is drawn into the header's progress text, with null as the first
        // argument to both helpers.
        MatchingScoreUtils.setSmallProgressStyle(null, profileHeaderView.getProgressText());
        MatchingScoreUtils.setSmallProgress(null, profileHeaderView.getProgressText(),
            mAttendee.getMatchingScore(), 16, false);

        final String meetString = LocalizationManager.getString("profile_matching_meet");
        final String ignoreString = LocalizationManager.getString("profile_matching_ignore");

        // A label replaces the layout's text only when the lookup returns something other than the
        // key itself. When the lookup just echoes the key, the layout's own text stays.
        if (!meetString.equals("profile_matching_meet")) {
            acceptButton.setText(LocalizationManager.getString("profile_matching_meet"));
        }

        if (!ignoreString.equals("profile_matching_ignore")) {
            declineButton.setText(LocalizationManager.getString("profile_matching_ignore"));
        }

        // The listeners are set on every load, so a reload after a details response replaces them
        // instead of adding more.
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickAccept();
            }
        });

        declineButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onClickDecline();
            }
        });

        // The survey is filled last, using the caller's flag: false on first load and true after a
        // details response.
        fillSurveyRecyclerView(skipDownloadIfNotChanged);
    }

    /**
     * Handles a 403. Unlike sessionTokenInvalid, it uses logoutUserCompletely. With app-level
     * login it restarts the app, otherwise it opens the access-code screen with a fixed return
     * target.
     */
    private void attendeeNotActivated() {
        NetworkingUtils.logoutUserCompletely(mFragmentActivity);
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            MultiEventsApplication.getInstance().restartApplication(mFragmentActivity);
        } else {
            LoginScreenManager.getInstance(mFragmentActivity).openAccessCodeScreen(mFragmentActivity, "meglink://attendees/collection");
        }
    }

    /**
     * A null or empty session token counts as missing and triggers the same logout path as a 401.
     * The returned flag tells callers whether a token was present.
     */
    protected boolean checkSessionTokenExists() {
        String sessionToken = NativeNetworkingManager.getInstance(mFragmentActivity).getSessionToken();
        boolean sessionTokenValid = !TextUtils.isEmpty(sessionToken);
        if (!sessionTokenValid) {
            sessionTokenInvalid();
        }

        return sessionTokenValid;
    }

    /**
     * Logs out, then either restarts the app or opens the social login screen, depending on
     * whether app-level login is enabled.
     */
    private void sessionTokenInvalid() {
        NetworkingUtils.logoutUser(mFragmentActivity);
        if (EventsManager.getInstance().isAppLevelLoginEnabled()) {
            MultiEventsApplication.getInstance().restartApplication(mFragmentActivity);
        } else {
            LoginScreenManager.getInstance(mFragmentActivity).openSocialLoginScreen(mFragmentActivity, null);
        }
    }

    private void showNotConnectedError() {
        Toast.makeText(mFragmentActivity, LocalizationManager.getString("error_meeting_request_failed"), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns null when the card has no attendee.
     */
    public String getAttendeeUuid() {
        return mAttendee != null ? mAttendee.getUuid() : null;
    }

    private boolean canSendMeetingRequest() {
        return CurrentEventConfigurationProvider.isNetworkingMeetingsEnabled();
    }

    /**
     * Sends the stored etag together with the uuid, and both are null when there is no attendee.
     * This card is registered as both listeners, so the result comes back through onResponse or
     * onErrorResponse.
     */
    private void fetchAttendeeFromServer() {
        if (!detailViewRequestSent) {
            detailViewRequestSent = true;
            String etag = mAttendee != null ? mAttendee.getEtag() : null;
            String uuid = mAttendee != null ? mAttendee.getUuid() : null;
            AttendeeDetailsRequest request = AttendeeDetailsRequest.newRequest(mFragmentActivity, uuid, etag, this, this);
            mVolley.sendJSONRequest(request);
        }
    }

    /**
     * A payload counts as usable only if it is longer than two characters. For example, "{}" or
     * "[]" has length 2 and hides the survey list.
     */
    private void fillSurveyRecyclerView(boolean skipDownloadIfNotChanged) {
        if (mAttendee != null && questionRecyclerView != null) {
            String jsonPayload = mAttendee.getSurveyAnswerJsonPayload();
            if (!TextUtils.isEmpty(jsonPayload) && jsonPayload.length() > 2) {
                surveyState = SurveyState.getInstanceForSurvey(mFragmentActivity, mAttendee.getUuid(),
                        Utils.getDefaultSurveyUUID(mFragmentActivity), jsonPayload, skipDownloadIfNotChanged);

                // The attendee's displayable questions are passed to getFinalDisplayableList
                // together with the current user's list before they reach the adapter.
                surveySectionAdapter = new SurveyQuestionAdapter(mFragmentActivity, surveyState,
                        SurveyUtils.getFinalDisplayableList(
                                SurveyUtils.getDisplayableQuestionsList(surveyState, mAttendee.getUuid()), mMyDisplayableQuestionList),
                        Utils.getDefaultSurveyUUID(mFragmentActivity), mAttendee.getUuid(), false, false);

                // Layout is unfrozen while the adapter and two-column grid manager are swapped,
                // then frozen again so the embedded list doesn't re-lay itself out or scroll
                // inside the card.
                questionRecyclerView.setLayoutFrozen(false);
                questionRecyclerView.setAdapter(surveySectionAdapter);
                questionRecyclerView.setNestedScrollingEnabled(false);
                questionRecyclerView.setLayoutManager(new GridLayoutManager(questionRecyclerView.getContext(), 2));
                questionRecyclerView.setLayoutFrozen(true);
                questionRecyclerView.setVisibility(View.VISIBLE);
            } else {
                // With no usable answers, the list is hidden and frozen, and the previous adapter
                // is left attached.
                questionRecyclerView.setNestedScrollingEnabled(false);
                questionRecyclerView.setVisibility(View.GONE);
                questionRecyclerView.setLayoutFrozen(true);
            }
        }
    }
}
