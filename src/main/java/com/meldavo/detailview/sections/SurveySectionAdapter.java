/*
 * Shows one detail-view section that lists survey questions for a viewed attendee, set against the
 * logged-in user's own answers. The constructor loads two SurveyState instances, one for the
 * viewed attendee and one for the logged user, and caches the viewed attendee's question map,
 * which alone decides whether the section has a row. getView inflates the section, binds the
 * survey button and help text, and fills a two-column grid with a SurveyQuestionAdapter built from
 * both states. When an observed object notifies, update rebuilds that adapter on the main thread,
 * but only after getView has run at least once.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.adapters.SurveyQuestionAdapter;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.SurveyUtils;

import java.util.HashMap;
import java.util.Observable;
import java.util.Observer;

public class SurveySectionAdapter extends MegCursorAdapter implements Observer {
    private String surveyUUID;
    private String attendeeUUID;

    /**
     * Question map of the viewed attendee's survey; when that survey has no data it is an empty
     * map, so getCount returns 0 instead of failing on null.
     */
    private HashMap<String, SurveyQuestion> questionUUIDToQuestion;

    /**
     * Both this adapter and the grid below are assigned only in getView, so they stay null until
     * the section is first shown; update relies on that to skip rebuilding.
     */
    private SurveyQuestionAdapter surveySectionAdapter;

    private RecyclerView questionRecyclerView;

    private FragmentActivity fragmentActivity;

    private TextView takeMeToSurvey;
    private TextView matchingTopicsHelp;
    private SurveyState surveyState;
    private SurveyState mySurveyState;
    /**
     * True only when the viewed attendee is the logged user (UUIDs compared ignoring case); it
     * shows the survey button and hides the matching-topics help, and false does the reverse.
     */
    private boolean showTakeMeToSurveyButton;


    public SurveySectionAdapter(FragmentActivity activity,
                                String surveyUUID,
                                String attendeeUUID,
                                String attendeeSurveyAnswerJson) {
        // A null cursor and empty from/to arrays are passed, so no column binding happens and all
        // content comes from getView.
        super(activity, R.layout.detail_view_survey_questions_section_layout, null, new String[0], new int[0], 0);
        this.fragmentActivity = activity;
        this.surveyUUID = surveyUUID;
        this.attendeeUUID = attendeeUUID;

        /**
         * Get survey state instance for attendee detail page
         */
        surveyState = SurveyState.getInstanceForSurvey(
                activity,
                attendeeUUID, surveyUUID,
                attendeeSurveyAnswerJson, true);

        /**
         * Get survey state instance for current user
         */
        mySurveyState = SurveyState.getInstanceForSurvey(
                activity,
                EventsManager.getInstance().getLoggedAttendee().getUuid(), surveyUUID,
                EventsManager.getInstance().getLoggedAttendee().getSurveyAnswerJsonPayload(), false);

        showTakeMeToSurveyButton = EventsManager.getInstance().getLoggedAttendee()
                .getUuid().equalsIgnoreCase(attendeeUUID);

        this.questionUUIDToQuestion = surveyState.getData() != null ?
                surveyState.getData().getQuestionUUIDToQuestion() : new HashMap<>();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A new view is inflated only when none is recycled; if the inflater service is
        // unavailable the view stays null and getView returns null.
        if (view == null) {

            LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                view = inflater.inflate(R.layout.detail_view_survey_questions_section_layout, parent, false);
            }
        }

        if (view != null) {
            // Views are looked up again even for a recycled view, and the fields are overwritten,
            // so update always targets the most recently bound grid.
            questionRecyclerView = (RecyclerView) view
                    .findViewById(R.id.survey_recycler);
            questionRecyclerView.setNestedScrollingEnabled(false);

            takeMeToSurvey = (TextView) view.findViewById(R.id.take_to_survey);
            takeMeToSurvey.setText(LocalizationManager.getString("take_me_to_survey"));

            takeMeToSurvey.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentUtils.openSurveyScreen(fragmentActivity, surveyUUID, null);
                }
            });

            takeMeToSurvey.setVisibility(showTakeMeToSurveyButton ? View.VISIBLE : View.GONE);

            // The question list combines the viewed attendee's displayable questions with the
            // logged user's through getFinalDisplayableList; the last two flags are passed
            // unchanged to the question adapter.
            surveySectionAdapter = new SurveyQuestionAdapter(fragmentActivity,
                    surveyState,
                    SurveyUtils.getFinalDisplayableList(
                            SurveyUtils.getDisplayableQuestionsList(surveyState, attendeeUUID),
                            SurveyUtils.getDisplayableQuestionsList(mySurveyState, EventsManager.getInstance().getLoggedAttendee().getUuid())
                    ),
                    surveyUUID, attendeeUUID, true, false);


            questionRecyclerView.setAdapter(surveySectionAdapter);
            questionRecyclerView.setLayoutManager(
                    new GridLayoutManager(questionRecyclerView.getContext(), 2));

            matchingTopicsHelp = (TextView) view.findViewById(R.id.matching_topics_help);
            matchingTopicsHelp.setText(LocalizationManager.getString("matching_topics_help"));

            matchingTopicsHelp.setVisibility(showTakeMeToSurveyButton ? View.GONE : View.VISIBLE);
            matchingTopicsHelp.setTextColor(ContextCompat.getColor(view.getContext(), R.color.dark_green));
        }
        return view;
    }


    @Override
    public int getCount() {
        // At most one row: the whole section is a single view that holds the grid, so any
        // non-empty question map gives a count of 1.
        return (questionUUIDToQuestion.size() > 0) ? 1 : 0;
    }

    @Override
    public void update(Observable o, Object arg) {
        //listen for data update
        Handler mHandler = new Handler(Looper.getMainLooper());
        // Posting to the main looper means the RecyclerView is touched only on the UI thread,
        // whatever thread sends the notification.
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                //rebuild the question list on the main thread once the section has been shown
                if (surveySectionAdapter != null &&
                        questionRecyclerView != null) {
                    // A fresh adapter replaces the old one instead of refreshing it, so the list
                    // is recomputed from the current contents of both survey states.
                    surveySectionAdapter = new SurveyQuestionAdapter(fragmentActivity,
                            surveyState,
                            SurveyUtils.getFinalDisplayableList(
                                    SurveyUtils.getDisplayableQuestionsList(surveyState, attendeeUUID),
                                    SurveyUtils.getDisplayableQuestionsList(mySurveyState, EventsManager.getInstance().getLoggedAttendee().getUuid())
                            ), surveyUUID, attendeeUUID, true, false);

                    questionRecyclerView.setAdapter(surveySectionAdapter);
                }
            }
        });
    }
}
