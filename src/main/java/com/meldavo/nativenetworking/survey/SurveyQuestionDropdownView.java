/*
 * Shows a single-choice question as a tappable label that opens a list-chooser dialog. The dialog
 * gets this view as its StringSetter, so the chosen index comes back through setString, which
 * stores it on the question and persists it. Until an answer exists, the label shows the localized
 * "choose" text.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.dialogs.CreateSurveyListChooserDialog;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.meeting.StringSetter;

/**
 * Dropdown question type
 */
public class SurveyQuestionDropdownView extends SurveyQuestionView implements StringSetter {
    SurveyQuestionDropdownView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup surveyDetailPageViewGroup, String myMySurveyUuid, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid,pageChanger,pageId);
    }
    public void inflateQuestion() {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question =  mySurveyState.getScreen(pageId).question;
        View dropDownViewGroup = inflater.inflate(R.layout.survey_question_dropdown_group, surveyDetailPageView, false);
        surveyDetailPageView.addView(dropDownViewGroup);
        configureTitle(dropDownViewGroup, question.getTitle());
        // Looked up from the page view, which works only because the group was added on the line
        // before.
        final TextView listChooserTextView = surveyDetailPageView.findViewById(R.id.survey_list_dialog_group);
        listChooserTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
                // The question is re-read when the label is tapped, so the dialog works on the
                // current state rather than on the copy read at inflation.
                SurveyQuestion surveyQuestion = mySurveyState.getScreen(pageId).question;
                CreateSurveyListChooserDialog fragment = new CreateSurveyListChooserDialog(listChooserTextView,SurveyQuestionDropdownView.this,surveyQuestion,pageChanger );
                fragment.show(fragmentActivity.getSupportFragmentManager(), "locationChooser");
            }
        });
        // Both the answer and its value are checked for null, so a question with no answer object
        // still shows the prompt.
        if (question.getAnswer()!=null && question.getAnswer().getValue()!=null) {
            listChooserTextView.setText(question.getAnswer().getValue());
        } else {
            listChooserTextView.setText(listChooserTextView.getContext().getResources().getString(R.string.choose));
        }
    }

    @Override
    public void setString(int newSelectedIndex) {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question = mySurveyState.getQuestion(pageId);
        question.setAnswerIndex(newSelectedIndex);
        persistQuestion(question);
    }
}
