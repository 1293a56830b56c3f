/*
 * Shows a rating question as a rating bar with a min-to-max description label, and restores any
 * stored rating. Each rating change stores the rating as a whole-number string on the question and
 * persists it.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;

public class SurveyQuestionRatingView extends SurveyQuestionView implements RatingBar.OnRatingBarChangeListener {
    SurveyQuestionRatingView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup surveyDetailPageViewGroup, String myMySurveyUuid, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid, pageChanger,pageId);
    }
    public void inflateQuestion() {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question =  mySurveyState.getScreen(pageId).question;
        View ratingGroup = inflater.inflate(R.layout.survey_question_rating_group, surveyDetailPageView,false);
        surveyDetailPageView.addView(ratingGroup);
        configureTitle(ratingGroup, question.getTitle());
        TextView ratingRange = ratingGroup.findViewById(R.id.question_explanation);
        // The label joins the two descriptions with " .. ", for example "Poor .. Great".
        String rating = question.getMininumRateDescription() + " .. " + question.getMaximumRateDescription();
        ratingRange.setText(rating);
        RatingBar questionView = (RatingBar)surveyDetailPageView.findViewById(R.id.surveyratinggroup);
        questionView.setOnRatingBarChangeListener(this);
        String currentAnswerRow = question.getAnswer().getValue();
        // An empty value means the question is not yet rated. Any other value is parsed as a
        // float, and text that is not a number throws NumberFormatException.
        if (!currentAnswerRow.equals("")) {
            questionView.setRating(Float.parseFloat(currentAnswerRow));
        }
    }


    @Override
    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question = mySurveyState.getQuestion(pageId);
        LoggingUtils.logd("Rating checked "+rating+ " on question "+question.getType());
        // The fraction is dropped before storing, so a rating of 3.5 is saved as "3".
        question.setAnswerValue(String.valueOf((int)rating));
        persistQuestion(question);
    }


}
