/*
 * Shows one survey as a swipeable pager of pages supplied by SurveyDetailViewAdapter, with an
 * optional HTML intro page before the questions and an optional HTML closing page after them.
 * onCreate loads the survey state for uuid, and onCreateView wires the pager, the start and finish
 * buttons and the progress bar. onPageSelected then switches the buttons and progress display
 * between intro, closing and question layouts. Saved answers are downloaded once after the first
 * layout, and dirty answers are submitted on each resume while online and whenever connectivity
 * returns. Content-update broadcasts, registered between onResume and onPause, swap the survey for
 * a wait view and rebuild the adapter when new content is installed.
 */
package com.meldavo.nativenetworking.detail_view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.database.MySurveyState;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.main.FragmentLauncher;
import com.meldavo.main.MainActivity;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.MeglinkUtils;
import com.meldavo.utils.Utils;

/**
 * Listens to its own pager's page changes and is handed to SurveyDetailViewAdapter as well, so the
 * same instance drives page moves and the layout switches for each page.
 */
public class SurveyDetailViewFragment extends NetworkingBaseFragment implements ViewPager.OnPageChangeListener, PageChanger {


    private SurveyDetailViewAdapter surveyDetailViewAdapter;
    private ViewPager mPager;
    private FragmentActivity mActivity;
    public String uuid;
    public int pageCount = 0;
    public MySurveyState surveyState;
    /**
     * Set when goToNextPage or goToPreviousPage starts a move and cleared when the pager scroll
     * goes idle, so repeated taps during the animation cannot skip several pages.
     */
    private boolean isAnimatingPageChange;

    private ProgressBar surveyProgressBar;
    private TextView surveyProgressText, contentUpdateProgressText;
    private RelativeLayout contentUpdateProgressView, surveyContainerView;
    private Button finishSurveyButton, startSurveyButton;

    private DatabaseEntityHelper.DatabaseEntityAliases alias;
    /**
     * Question or row uuid taken from a question meglink; when set, the pager opens on that
     * question's page and goToNextPage is disabled.
     */
    private String goToPageUUID;
    /**
     * Last known connectivity, refreshed from NetworkStateManager on resume and from
     * network-change callbacks.
     */
    public boolean isConnected;


    public static SurveyDetailViewFragment getInstance(String meglink) {
        SurveyDetailViewFragment surveyDetailViewFragment = new SurveyDetailViewFragment(meglink);
        return surveyDetailViewFragment;
    }

    /**
     * Used by the system to recreate the fragment. The uuids and the alias then come back through
     * restoreInstanceState.
     */
    public SurveyDetailViewFragment() {
    }

    public SurveyDetailViewFragment(String meglink) {
        // A meglink containing "question" points at a question inside a survey: the survey uuid is
        // extracted separately and the meglink's own uuid becomes goToPageUUID; otherwise that
        // uuid is the survey itself and goToPageUUID stays null.
        uuid = meglink.contains("question") ? MeglinkUtils.getSurveyFromDetailViewMeglink(meglink) : MeglinkUtils.getUuidFromDetailViewMeglink(meglink);
        alias = MeglinkUtils.getDatabaseEntityAliasFromMeglink(meglink);
        goToPageUUID = meglink.contains("question") ? MeglinkUtils.getUuidFromDetailViewMeglink(meglink) : null;
        this.setFragmentMegLink(meglink);
        LoggingUtils.logd("SurveyDetailViewFragment meglink " + meglink + " uuid " + uuid + " alias " + alias);
    }

    @Override
    public void onStart() {
        super.onStart();
        LoggingUtils.logViewInGA("Detail view (" + alias.name() + "):" + uuid);
    }

    @Override
    public void saveInstanceState(Bundle outState) {
        // Saves what the no-argument constructor cannot rebuild; restoreInstanceState reads the
        // values back under the same keys.
        outState.putString("uuid", uuid);
        outState.putString("alias", alias.name());
        outState.putString("goToPageUUID", goToPageUUID);
        super.saveInstanceState(outState);
    }

    @Override
    protected void restoreInstanceState(Bundle savedInstanceState) {
        super.restoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            uuid = savedInstanceState.getString("uuid");
            // alias was saved by its enum name and is turned back into the enum value here.
            alias = DatabaseEntityHelper.resolveToDatabaseEntity(savedInstanceState.getString("alias"));
            goToPageUUID = savedInstanceState.getString("goToPageUUID");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();
        Utils.saveSurveyAsDefault(mActivity, uuid);
        LoggingUtils.logd("mactivity " + mActivity + " " + uuid);
        surveyState = MySurveyState.getInstanceForMySurvey(uuid, mActivity);
        pageCount = MySurveyState.getInstanceForMySurvey(uuid, mActivity).getPageCount();
        
        // The child fragment manager makes the page fragments nested inside this fragment, so they
        // follow its lifecycle.
        surveyDetailViewAdapter = new SurveyDetailViewAdapter(this.getChildFragmentManager(), this, this);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = View.inflate(mActivity, R.layout.nn_survey_detail_view_layout, null);
        mPager = (ViewPager) view.findViewById(R.id.pager);
        mPager.setAdapter(surveyDetailViewAdapter);

        this.surveyContainerView = (RelativeLayout) view.findViewById(R.id.survey_container);
        contentUpdateProgressText = (TextView) view.findViewById(R.id.content_update_progress_text);
        contentUpdateProgressView = (RelativeLayout) view.findViewById(R.id.content_update_progress_container);
        surveyProgressBar = (ProgressBar) view.findViewById(R.id.progress_bar);
        surveyProgressText = (TextView) view.findViewById(R.id.progress_text);

        contentUpdateProgressText.setText(LocalizationManager.getString("bundled_events_extraction_wait"));
        Utils.setProgressBarStyle(surveyProgressBar);

        // For a question meglink the pager jumps to that question's page, shifted by one when an
        // intro page takes position 0, and progress is set directly because the page listeners are
        // only added below. Example: pageId 2, an intro page and 10 adapter pages give item 3 and
        // progress 30.
        if (!TextUtils.isEmpty(goToPageUUID)) {
            int pageId = surveyState.getData().getPageIdForQuestionOrRowUUID(goToPageUUID);
            mPager.setCurrentItem(pageId + (surveyState.getFirstPageHtml() != null ? 1 : 0));
            Utils.setSurveyProgress(surveyProgressBar, surveyProgressText, (pageId + (surveyState.getFirstPageHtml() != null ? 1 : 0)) * 100 / surveyDetailViewAdapter.getCount());
        }

        mPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(final int position) {
                // Progress is (position, plus one when there is an intro page) times 100 divided
                // by the adapter's page count, in integer math; with an intro page, position 4 of
                // 10 pages gives 50.
                Utils.setSurveyProgress(surveyProgressBar, surveyProgressText, (position + (surveyState.getFirstPageHtml() != null ? 1 : 0)) * 100 / surveyDetailViewAdapter.getCount());
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        finishSurveyButton = (Button) view.findViewById(R.id.finish_survey);
        finishSurveyButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        finishSurveyButton.setTextColor(Color.WHITE);
        finishSurveyButton.setOnClickListener(finishSurveyListener);
        finishSurveyButton.setVisibility(View.GONE);

        startSurveyButton = (Button) view.findViewById(R.id.start_survey);
        startSurveyButton.setBackgroundColor(CurrentEventConfigurationProvider.getEventPrimaryColor());
        startSurveyButton.setTextColor(Color.WHITE);
        startSurveyButton.setOnClickListener(startSurveyListener);
        finishSurveyButton.setVisibility(View.GONE);

        // The pager reports no selection for the page it opens on, so the intro layout is applied
        // here when a non-empty intro page is shown first and no question meglink moved the pager.
        if (surveyState.getFirstPageHtml() != null && surveyState.getFirstPageHtml().length() > 0 && TextUtils.isEmpty(goToPageUUID)) {
            firstPageDisplayed();
        }


        // Added after the jump to goToPageUUID, so that jump does not call onPageSelected here.
        mPager.addOnPageChangeListener(this);
        
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {

                // The listener removes itself on the first layout pass, so the answer download
                // below runs once per created view.
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                MySurveyState.getInstanceForMySurvey(uuid, mActivity).downloadSurveyAnswersFromBackend();
            }
        });
        
        String matchingSurveyTitle = LocalizationManager.getString("matching_survey");
        // A null result or one equal to the key itself is treated as untranslated, and the fixed
        // English title is used instead.
        if (matchingSurveyTitle != null && getActivity() != null && !"matching_survey".equals(matchingSurveyTitle)) {
            getActivity().setTitle(matchingSurveyTitle);
        } else {
            if (getActivity() != null) {
                getActivity().setTitle("Matching Survey");
            }
        }

        return view;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Leaving the survey refreshes the logged attendee from the server when attendee
        // management is enabled.
        if (EventsManager.getInstance().isNetworkingAttendeeManagementEnabled()) {
            NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);
        }
    }


    @Override
    public void onResume() {
        super.onResume();
        // Broadcasts are not received while paused, so the wait view is set from the stored
        // content-update flag on every resume.
        showProgressBar(EventsManager.getEventSharedPreferences(this.getActivity()).getBoolean("CONTENT_UPDATE_IN_PROGRESS", false));
        // Any state other than Offline counts as connected; when connected, dirty answers are
        // submitted on each resume.
        isConnected = NetworkStateManager.getInstance().getCurrentNetworkState() != NetworkStateManager.NetworkState.Offline;
        handleNetworkStateChange();
        registerBroadcastReceivers();
    }

    @Override
    public void onPause() {
        super.onPause();
        unregisterBroadcastReceivers();
    }

    @Override
    protected void handleNetworkStateChange(boolean oldWasConnected, boolean currentIsConnected) {
        LoggingUtils.logd("SurveyDetailViewFragement handleNetworkStateChange " + currentIsConnected);
        super.handleNetworkStateChange(oldWasConnected, currentIsConnected);
        isConnected = currentIsConnected;
        // Only a real change in connectivity triggers a submission; repeated callbacks with the
        // same state do nothing more here.
        if (currentIsConnected != oldWasConnected) {
            handleNetworkStateChange();
        }
    }


    private void handleNetworkStateChange() {
        if (isConnected) {
            // Offline nothing is sent here; submission happens on the next resume or reconnect.
            MySurveyState.getInstanceForMySurvey(uuid, this.getContext()).submitDirtyQuestions();
        }
    }

    @Override
    public void onErrorResponse(Request request, VolleyError ve) {
        super.onErrorResponse(request, ve);
    }

    @Override
    public synchronized void onPageSelected(int pageNumber) {
        if (pageNumber == 0 && surveyState.getFirstPageHtml() != null && surveyState.getFirstPageHtml().length() > 0) {
            firstPageDisplayed();
        } else if (pageNumber == (surveyDetailViewAdapter.getCount() - 1) && surveyState.getLastPageHtml() != null && surveyState.getLastPageHtml().length() > 0) {
            lastPageDisplayed();
        } else {
            onQuestionPageDisplayed();
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {
        // The guard is cleared only when the pager settles, so a move started by goToNextPage or
        // goToPreviousPage blocks further moves until its animation ends.
        if (state == ViewPager.SCROLL_STATE_IDLE) {
            isAnimatingPageChange = false;
        }
    }

    @Override
    public void goToNextPage() {
        // On the last page the next index equals the adapter count and no move happens; an
        // in-progress move also blocks it.
        int nextPageIndex = mPager.getCurrentItem() + 1;
        //disallow moving on through the 'next' button if it's a 'page-based' display meglink
        if (goToPageUUID == null && !isAnimatingPageChange && nextPageIndex >= 0 && surveyDetailViewAdapter.getCount() > nextPageIndex) {
            isAnimatingPageChange = true;
            mPager.setCurrentItem(nextPageIndex);
        }
    }

    @Override
    public void goToPreviousPage() {
        int previousPageIndex = mPager.getCurrentItem() - 1;
        // Going back is allowed even for question meglinks; only index 0 and an ongoing move stop
        // it.
        if (!isAnimatingPageChange && previousPageIndex >= 0) {
            isAnimatingPageChange = true;
            mPager.setCurrentItem(previousPageIndex);
        }
    }

    /**
     * Intro layout: the start button shows the survey's first-page text, the finish button and
     * progress are hidden, and the activity's top buttons are set with true.
     */
    public void firstPageDisplayed() {
        if (startSurveyButton != null) {
            startSurveyButton.setVisibility(View.VISIBLE);
            startSurveyButton.setText(surveyState.getFirstPageButtonText());
        }
        if (finishSurveyButton != null) {
            finishSurveyButton.setVisibility(View.GONE);
        }

        if (surveyProgressBar != null) {
            surveyProgressBar.setVisibility(View.GONE);
            surveyProgressText.setVisibility(View.GONE);
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTopButtons(this, true);
        }
    }

    public void lastPageDisplayed() {
        if (startSurveyButton != null) {
            startSurveyButton.setVisibility(View.GONE);
        }
        if (finishSurveyButton != null) {
            finishSurveyButton.setVisibility(View.VISIBLE);
            finishSurveyButton.setText(surveyState.getLastPageButtonText());
            // The finish button's handler is switched from stepping back to finishListener, which
            // leaves the survey.
            finishSurveyButton.setOnClickListener(finishListener);
            // Runs every time the last page is shown: the logged attendee is fetched with the
            // answers just given, and the matching scores are recalculated from them once it is in
            // (FetchLoggedAttendeeDetailsFromServerTask); the answers held before were the old ones.
            NativeNetworkingManager.getInstance(getActivity()).fetchLoggedAttendeeDetailsFromServer(false);
        }
        // Without a current event convId is null and the key contains "null"; the flag is stored
        // per event and per logged attendee.
        String convId = EventsManager.getInstance().getCurrentEvent() != null ? EventsManager.getInstance().getCurrentEvent().getIdentifier() : null;
        EventsManager.getEventSharedPreferences(getActivity()).edit().putBoolean("matching_displayed" + convId + EventsManager.getInstance().getLoggedAttendeeUuid(), true).apply();
    }


    /**
     * Question layout: both buttons hidden and progress shown; progress is only shown when the
     * finish button exists.
     */
    public void onQuestionPageDisplayed() {
        if (startSurveyButton != null) {
            startSurveyButton.setVisibility(View.GONE);
        }
        if (finishSurveyButton != null) {
            finishSurveyButton.setVisibility(View.GONE);
            if (surveyProgressBar != null) {
                surveyProgressBar.setVisibility(View.VISIBLE);
                surveyProgressText.setVisibility(View.VISIBLE);
            }
        }

        if (getActivity() instanceof MainActivity) {
            ((MainActivity) getActivity()).setTopButtons(this, false);
        }
    }

    /**
     * Initial finish handler, which only steps back one page; lastPageDisplayed replaces it with
     * finishListener.
     */
    View.OnClickListener finishSurveyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToPreviousPage();
        }
    };

    View.OnClickListener startSurveyListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            goToNextPage();
        }
    };

    View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Marks that the attendee answered at least once under a per-event, per-attendee key
            // in the survey preferences, then opens the closing page's target meglink or, when
            // there is none, the profile matching screen.
            String menuTargetName = surveyState.getLastPageButtonTarget();
            Context context = v.getContext();
            SharedPreferences prefs = context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor edit = prefs.edit();
            edit.putBoolean("HAVE_AT_LEAST_ONE_ANSWER" + (EventsManager.getInstance().getCurrentEvent() != null ? EventsManager.getInstance().getCurrentEvent().getIdentifier() : null) + EventsManager.getInstance().getLoggedAttendeeUuid(), true);
            edit.apply();
            if (menuTargetName != null && menuTargetName.length() > 0) {
                FragmentLauncher.handleMeglink(getActivity(), menuTargetName, menuTargetName, 0, null);
            } else {
                FragmentUtils.openProfileMatchingScreen(getActivity());
            }

        }
    };

    /**
     * An in-progress broadcast re-reads the stored flag; an installed-package broadcast reloads
     * the survey state and attaches a freshly built adapter so the pages reflect the new content,
     * then refreshes the wait view.
     */
    private BroadcastReceiver eventContentUpdatesBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("BROADCAST_PACKAGE_UPDATE_IN_PROGRESS")) {
                showProgressBar(EventsManager.getEventSharedPreferences(SurveyDetailViewFragment.this.getActivity()).getBoolean("CONTENT_UPDATE_IN_PROGRESS", false));
            } else if (intent.getAction() != null && intent.getAction().equals("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED")) {
                try {
                    surveyState = MySurveyState.getInstanceForMySurvey(uuid, mActivity);
                    surveyDetailViewAdapter = new SurveyDetailViewAdapter(SurveyDetailViewFragment.this.getChildFragmentManager(), SurveyDetailViewFragment.this, SurveyDetailViewFragment.this);
                    mPager.setAdapter(surveyDetailViewAdapter);
                    showProgressBar(EventsManager.getEventSharedPreferences(SurveyDetailViewFragment.this.getActivity()).getBoolean("CONTENT_UPDATE_IN_PROGRESS", false));
                } catch (Exception e) {

                }

            }
        }
    };

    private void showProgressBar(boolean show) {
        // Swaps the whole survey container for the content-update wait view and back.
        surveyContainerView.setVisibility(show ? View.GONE : View.VISIBLE);
        contentUpdateProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void registerBroadcastReceivers() {
        if (getActivity() != null) {
            // One receiver is registered under two filters, one per action; a single
            // unregisterReceiver call removes both registrations.
            getActivity().registerReceiver(eventContentUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_PACKAGE_UPDATE_IN_PROGRESS"));
            getActivity().registerReceiver(eventContentUpdatesBroadcastReceiver, new IntentFilter("BROADCAST_EVENT_PACKAGE_UPDATE_INSTALLED"));
        }

    }

    public void unregisterBroadcastReceivers() {
        try {
            if (eventContentUpdatesBroadcastReceiver != null && getActivity() != null) {
                // unregisterReceiver throws when the receiver is not registered, for example when
                // onResume ran without an activity; the catch below only logs that.
                getActivity().unregisterReceiver(eventContentUpdatesBroadcastReceiver);
            }
        } catch (Exception e) {
            LoggingUtils.logMessage("Error unregistering broadcast receivers", null);
        }
    }

}
