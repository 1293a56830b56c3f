/*
 * Shows the logged-in attendee a swipeable stack of cards for the other attendees they have no
 * meetings with. Until one day before the event starts, it shows a countdown instead. onCreate
 * loads the shared preferences and the displayable survey questions and starts an attendee sync.
 * onActivityCreated binds the views, fixes the opening time and calls loadTinderViewFromCursor,
 * which either adds a TimerViewFragment or builds a CardStackAdapter over attendees ordered by
 * stored ignore counts. Receivers registered between onResume and onPause reload the stack when a
 * sync or recalculation finishes. Card swipes, taps and discards are turned into meeting requests,
 * detail screens or ignore counts.
 */
package com.meldavo.nativenetworking.profilematching;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import com.android.volley.Request;
import com.android.volley.Response;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.CardStackAdapter;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.BaseFragment;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.list.AttendeesSyncManager;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;
import com.meldavo.utils.CardStack;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.SurveyUtils;
import com.meldavo.utils.TimerViewHandler;
import com.meldavo.utils.Utils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ProfileMatchingHolderView extends BaseFragment implements CardStack.CardEventListener, TimerViewHandler.OnTimerFinished {

    //region Variables
    public static String LAST_VIEWED_CARD_UUID = "LAST_VIEWED_CARD_UUID"; // Remember last viewed card for future attendee ordering
    /**
     * Name of the preferences file that holds both the last-viewed key and one int ignore counter
     * per attendee UUID.
     */
    public static String SHARED_PREFERENCES_PROFILE_MATCHING = "surveyPreferences";

    private TextView noMoreCardsText;

    /**
     * Set only in onCreate when an activity is attached; saveUuidOfViewedCard and saveCounter
     * return early while it is null.
     */
    private SharedPreferences preferences;
    private CardStack cardStack;
    /**
     * After a load this holds the ordered list, so the positions given to discarded and the index
     * read in onPause match the card order.
     */
    private List<Attendee> allAttendeesWithoutMeetings;
    private List<SurveyQuestionPlaceholder> myDisplayableQuestionList;
    private TimerViewFragment timerViewFragment;
    /**
     * Epoch millis from which cards may be shown; before it, the countdown is shown instead.
     */
    private long matchingAvailableTime;

    //endregion

    //region Lifecycle

    private BroadcastReceiver networkStateBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Reads the state manager's current and previous states rather than anything in the
            // intent.
            handledNetworkStateChange();
        }
    };
    private BroadcastReceiver favoritesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent != null && intent.getAction() != null && (intent.getAction().equals("BROADCAST_RECALCULATE_FINISHED") || intent.getAction().equals("BROADCAST_SYNC_FINISHED"))) {
                // The extra defaults to false when absent, so the stack reloads only on a reported
                // success.
                if(Boolean.valueOf(intent.getBooleanExtra("BROADCAST_PARAM_RESULT", false))) {
                    loadTinderViewFromCursor();
                }
            }
        }
    };

    public static ProfileMatchingHolderView newInstance(String megLink) {
        ProfileMatchingHolderView fragment = new ProfileMatchingHolderView();
        fragment.setFragmentMegLink(megLink);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Gives the base fragment the layout whose views setUpViewReferences later looks up.
        setLayout(R.layout.profile_matching);

        if (getActivity() != null) {
            preferences = getActivity().getSharedPreferences(SHARED_PREFERENCES_PROFILE_MATCHING, Context.MODE_PRIVATE);
        }

        // Computed once from the logged attendee's survey state and passed unchanged to every card
        // adapter built by loadTinderViewFromCursor.
        myDisplayableQuestionList = SurveyUtils.getDisplayableQuestionsList(SurveyState.getInstanceForSurvey(getContext(),
                EventsManager.getInstance().getLoggedAttendee().getUuid(), Utils.getDefaultSurveyUUID(getContext()),
                EventsManager.getInstance().getLoggedAttendee().getSurveyAnswerJsonPayload(), false),
                EventsManager.getInstance().getLoggedAttendee().getUuid());

        // Sync attendees
        AttendeesSyncManager.getInstance(getActivity()).sync();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run before loadTinderViewFromCursor, which does nothing while cardStack is still
        // null.
        setUpViewReferences(getView());

        Utils.setEventBlurredBackgroundImageToView(getView());

        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so an event starting at 10:00 opens matching at
        // 10:00 the previous day.
        matchingAvailableTime = EventsManager.getInstance().getEventStartTimeInMillis() - (24 * 60 * 60 * 1000);
        loadTinderViewFromCursor();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Paired with the unregister call in onPause, so reloads and connection changes are only
        // handled while the fragment is resumed.
        registerBroadcastReceivers();
        setTitle();
    }

    public void setTitle() {
        // Only fills in the localized default when no title was already set.
        if (TextUtils.isEmpty(title)) {
            title = LocalizationManager.getString("menu_section_networking_profile_matching");
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (cardStack != null) {
            cardStack.removeAllViews();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
        try {
            // Stores the top card's attendee so the next load puts that attendee first; the catch
            // covers a missing list or stack and an index past the end once every card is gone.
            saveUuidOfViewedCard(allAttendeesWithoutMeetings.get(cardStack.getCurrIndex()).getUuid());
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        showNavigationUI();
    }

    //endregion

    private void showTimerView() {
        noMoreCardsText.setVisibility(View.GONE);

        // The null check keeps repeated loads before the opening time from adding a second timer
        // fragment.
        if (timerViewFragment == null) {
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            timerViewFragment = new TimerViewFragment(this, matchingAvailableTime);
            transaction.replace(R.id.timer_fragment_container, timerViewFragment).commit();
        }
    }

    private void hideTimerView() {
        // Restores the empty-stack text that showTimerView hid.
        noMoreCardsText.setVisibility(View.VISIBLE);

        // Hide timer view
        if (timerViewFragment != null) {
            getChildFragmentManager().beginTransaction().remove(timerViewFragment).commit();
            timerViewFragment = null;
        }
    }

    //region Change View References

    private void setUpViewReferences(View view) {
        if (view == null) {
            return;
        }

        cardStack = (CardStack) view.findViewById(R.id.card_stack);

        // Set stack margin according to screen density.
        float density = getContext() != null ? getContext().getResources().getDisplayMetrics().density : 1.0f;
        // For example, at density 2.0 the margin is 30 px, passed as -30 to the stack.
        int margin = (int) (15 * density);
        cardStack.setStackMargin(-margin);

        cardStack.setListener(this);

        noMoreCardsText = (TextView) view.findViewById(R.id.no_more_cards_text);
        noMoreCardsText.setText(LocalizationManager.getString("no_more_attendees"));
    }

    //endregion

    //region Load data to view

    private void loadTinderViewFromCursor() {
        if (cardStack == null) {
            return;
        }

        // While the opening time is still ahead, the cards stay hidden; onTimerFinish later
        // triggers this load again.
        if (System.currentTimeMillis() < matchingAvailableTime) {
            cardStack.setVisibility(View.GONE);
            showTimerView();
            return;
        }

        allAttendeesWithoutMeetings = AttendeeQueries.getInstance(getContext()).getAllOtherAttendeesWithoutMeetings();
        // getOrderAttendees sorts the queried list in place and returns that same list.
        List<Attendee> orderedAttendees = getOrderAttendees(allAttendeesWithoutMeetings);

        if ((allAttendeesWithoutMeetings != null) && (getActivity() != null)) {
            cardStack.setVisibility(View.VISIBLE);
            CardStackAdapter cardAdapter = new CardStackAdapter(getActivity(), cardStack, getVolley(), R.layout.profile_match_card_view, orderedAttendees, myDisplayableQuestionList);
            cardStack.setAdapter(cardAdapter);
            allAttendeesWithoutMeetings = orderedAttendees;
        }
        // Shown again after every load that gets past the timer check, since showTimerView had
        // hidden it.
        noMoreCardsText.setVisibility(View.VISIBLE);
    }

    private List<Attendee> getOrderAttendees(List<Attendee> attendees) {
        String lastViewedCardUuid = preferences.getString(LAST_VIEWED_CARD_UUID, null);
        Attendee firstAttendee = null;

        for (Attendee attendee : attendees) {
            // The counts come from the preferences before sorting, so ignores saved in earlier
            // sessions affect the order.
            attendee.setIgnoreCount(getCounter(attendee.getUuid()));
        }
        // Order based on ignore count
        Collections.sort(attendees, new Comparator<Attendee>() {
            @Override
            public int compare(Attendee lhs, Attendee rhs) {
                // Ascending, so the least-ignored attendees come first; Collections.sort is
                // stable, so equal counts keep the query's order.
                return lhs.getIgnoreCount() - rhs.getIgnoreCount();
            }
        });

        if (lastViewedCardUuid != null) {
            for (Attendee attendee : attendees) {
                // The match ignores case, so a UUID stored in a different case still finds its
                // attendee.
                if (lastViewedCardUuid.equalsIgnoreCase(attendee.getUuid())) {
                    firstAttendee = attendee;
                    break;
                }
            }
        }
        if (firstAttendee != null) {
            // For example, counts A=0, B=2, C=1 sort to A, C, B; if C was last viewed, the result
            // is C, A, B.
            attendees.remove(firstAttendee);
            attendees.add(0, firstAttendee);
        }

        return attendees;
    }

    private void saveUuidOfViewedCard(String cardAttendeeUuid) {
        if (preferences == null) {
            return;
        }

        if (cardAttendeeUuid != null) {
            // apply writes asynchronously, so onPause does not block on disk.
            preferences.edit().putString(LAST_VIEWED_CARD_UUID, cardAttendeeUuid).apply();
        }
    }

    //endregion

    //region Register receivers

    private void registerBroadcastReceivers() {
        if (getActivity() != null) {
            getActivity().registerReceiver(networkStateBroadcastReceiver, new IntentFilter("BROADCAST_NETWORK_STATE_CHANGED"));
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_RECALCULATE_FINISHED"));
            // The same receiver is registered under two filters, so it hears both finish actions.
            getActivity().registerReceiver(favoritesBroadcastReceiver, new IntentFilter("BROADCAST_SYNC_FINISHED"));
        }
    }

    private void unregisterBroadcastReceivers() {
        try {
            if (networkStateBroadcastReceiver != null && getActivity() != null) {
                getActivity().unregisterReceiver(networkStateBroadcastReceiver);
                // A single unregister call removes the receiver from both filters it was
                // registered with.
                getActivity().unregisterReceiver(favoritesBroadcastReceiver);
            }
        } catch (Exception ex) {
            // Reached, for example, when onPause runs without a matching registration; the error
            // is logged and otherwise ignored.
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

    //endregion

    //region Handle Changes

    private void handledNetworkStateChange() {
        // Figure out old and new state
        NetworkStateManager.NetworkState currentState = NetworkStateManager.getInstance().getCurrentNetworkState();
        NetworkStateManager.NetworkState previousState = NetworkStateManager.getInstance().getPreviousNetworkState();
        // Only the Online state counts as connected; any other state counts as disconnected.
        boolean previouslyConnected = previousState == NetworkStateManager.NetworkState.Online;
        boolean currentlyConnected = currentState == NetworkStateManager.NetworkState.Online;
        handleNetworkStateChange(previouslyConnected, currentlyConnected);
    }

    @Override
    protected void handleNetworkStateChange(boolean previouslyConnected, boolean currentlyConnected) {
        if (getView() != null) {
            View notConnectedLayout = getView().findViewById(R.id.layout_not_connected);
            if (notConnectedLayout != null) {
                // The offline layout is visible whenever the current state is not Online, whatever
                // the previous state was.
                notConnectedLayout.setVisibility(currentlyConnected ? View.GONE : View.VISIBLE);
            }
        }
    }

    //endregion

    //region Override Methods

    @Override
    public void onResponse(Request request, Object response, Response responseCode) {
        super.onResponse(request, response, responseCode);
    }

    //endregion

    //region Tinder View Events

    @Override
    public boolean swipeStart(int direction, float velocity) {
        return true;
    }

    @Override
    public boolean swipeContinue(int direction, float xVelocity, float yVelocity) {
        return true;
    }

    @Override
    public boolean swipeEnd(int direction, float velocity) {
        // Swipes slower than 150 report false to the stack; faster ones report true.
        if (velocity < 150.0f) {
            return false;
        }

        // Only directions 1 and 3 open a meeting request
        if (direction != 1 && direction != 3) {
            return true;
        }
        if (cardStack == null) {
            return true;
        }
        //First check if there are any cards in the stack.
        Object topCardData = cardStack.getCurrObject();
        // The meeting request goes to the attendee of the current top card, and only when that
        // card's data is a ProfileMatchCard.
        if ((topCardData != null) && (topCardData instanceof ProfileMatchCard)) {
            openCreateMeetingRequest(((ProfileMatchCard)topCardData).getAttendeeUuid());
        }
        return true;
    }

    @Override
    public void discarded(int position, int direction) {
        // Ignores positions beyond the loaded list, for example when no load has completed yet.
        if ((allAttendeesWithoutMeetings == null) || (allAttendeesWithoutMeetings.size() <= position)) {
            return;
        }

        Attendee ignoredAttendee = allAttendeesWithoutMeetings.get(position);
        // Directions 0 and 2 count as ignoring the attendee
        if (ignoredAttendee != null && (direction == 0 || direction == 2)) {
            // Each left or right discard adds one to that attendee's count, pushing them later in
            // future orderings.
            saveCounter(ignoredAttendee.getUuid());
        }
    }

    @Override
    public void topCardTapped() {
        if ((cardStack == null) || (allAttendeesWithoutMeetings == null)) {
            return;
        }

        //First check if there are any cards in the stack.
        Object topCardData = cardStack.getCurrObject();
        // Tapping the top card opens the detail screen for its attendee instead of swiping.
        if (topCardData instanceof ProfileMatchCard) {
            openAttendeeDetailView(((ProfileMatchCard)topCardData).getAttendeeUuid());
        }
    }

    private void openAttendeeDetailView(final String attendeeUuid) {
        if (attendeeUuid != null) {
            // The detail screen is opened through an in-app link built from the attendee UUID.
            FragmentUtils.openAttendeesDetailViewScreen(getActivity(), "meglink://attendees/" + attendeeUuid);
        }
    }

    private void openCreateMeetingRequest(final String attendeeUuid) {
        if (attendeeUuid != null) {
            FragmentUtils.openMeetingsCreateRequestScreen(getActivity(), attendeeUuid);
        }
    }

    @Override
    public void onTimerFinish() {
        // Hiding first clears timerViewFragment, so if the clock is still short of the opening
        // time, the reload can show a fresh timer.
        hideTimerView();
        loadTinderViewFromCursor();
    }

    //endregion

    //region Discarded Logic
    private void saveCounter(final String attendeeUuid) {
        if (preferences == null) {
            return;
        }

        Integer counter = getCounter(attendeeUuid);
        // For example, a stored count of 2 becomes 3 and is saved under the attendee's UUID.
        counter++;
        preferences.edit().putInt(attendeeUuid, counter).apply();
    }

    private Integer getCounter(final String attendeeUuid) {
        // Attendees never discarded read as 0.
        return preferences.getInt(attendeeUuid, 0);
    }
    //endregion
}
