/*
 * Shows a single-choice question as radio buttons. Each choice is turned into a SurveyRow through
 * a Gson round trip, and falls back to its plain string form if that fails. Button ids are choice
 * positions. When the group's checked button changes, that id is stored as the answer index and
 * persisted. A click on any button moves to the next page.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.annotation.IdRes;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.internal.LinkedTreeMap;
import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;

public class SurveyQuestionRadioGroupView extends SurveyQuestionView implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
    SurveyQuestionRadioGroupView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup surveyDetailPageViewGroup, String myMySurveyUuid, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid,pageChanger,pageId);
    }
    public void inflateQuestion() {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question =  mySurveyState.getScreen(pageId).question;
        View radioGroup = inflater.inflate(R.layout.survey_question_radio_group,surveyDetailPageView, false);
        surveyDetailPageView.addView(radioGroup);
        configureTitle(radioGroup, question.getTitle());
        RadioGroup questionView = (RadioGroup)surveyDetailPageView.findViewById(R.id.surveyradiogroup);
        questionView.setOnCheckedChangeListener(this);
        String currentAnswerRow = question.getAnswer().getValue();
        int i = 0;
        for (Object rowObject : question.getChoices()) {
            String rowText = "";
            String rowValue = "";
            try {
                // The choice is written back to JSON and parsed as a SurveyRow, so map-shaped
                // choices yield a text and a value. A plain string choice such as "Yes" cannot be
                // parsed as an object and ends up in the fallback.
                String objectAsString = mySurveyState.getGson().toJson(rowObject, LinkedTreeMap.class);
                SurveyRow surveyRow = mySurveyState.getGson().fromJson(objectAsString, SurveyRow.class);
                rowText = surveyRow.getText();
                rowValue = surveyRow.getValue();
            } catch (Exception e1) {
                // choice is not a row object, use its plain string form
                try {
                    rowText = String.valueOf(rowObject);
                    rowText = rowText.trim();
                    // In the fallback, the text is trimmed but the value is not, so a choice with
                    // surrounding spaces keeps them in its value.
                    rowValue = String.valueOf(rowObject);
                } catch (Exception e2) {
                    //ignore
                }
            }
            // Inflated with no parent; the layout params are supplied when the button is added to
            // the group.
            RadioButton radioButton = (RadioButton) inflater.inflate(R.layout.survey_question_radio_button, null);
            radioButton.setText(rowText);
            // The position becomes the id that onCheckedChanged receives, so picking the third
            // button stores answer index 2.
            radioButton.setId(i);
            radioButton.setOnClickListener(this);
            SurveyQuestionView.setCompoundButtonSet(radioButton);
            // Buttons are pre-checked by matching the stored answer value against each choice's
            // value, not by position.
            if (currentAnswerRow.equals(rowValue)) {
                radioButton.setChecked(true);
            } else {
                radioButton.setChecked(false);
            }
            questionView.addView(radioButton, i, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
            ++i;
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question = mySurveyState.getQuestion(pageId);
        question.setAnswerIndex(checkedId);
        persistQuestion(question);
    }

    @Override
    public void onClick(View v) {
        // This fires for any button tap, including a tap on the button that is already checked.
        pageChanger.goToNextPage();
    }
}
