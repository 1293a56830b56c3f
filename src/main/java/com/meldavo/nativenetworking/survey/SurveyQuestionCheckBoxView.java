/*
 * Builds a multi-select question for one survey page. It reads the page's question from the shared
 * survey state, inflates a titled group and adds one checkbox per choice. Boxes whose value
 * appears in the stored answer values start checked. Each click looks the state up again, updates
 * the answer by the box's id (its position in the choice list) and persists the question.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;

import androidx.fragment.app.FragmentActivity;

import com.google.gson.internal.LinkedTreeMap;
import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;

import java.util.List;

public class SurveyQuestionCheckBoxView extends SurveyQuestionView {
    SurveyQuestionCheckBoxView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup surveyDetailPageViewGroup, String myMySurveyUuid, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid,pageChanger,pageId);
    }

    public void inflateQuestion() {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question =  mySurveyState.getScreen(pageId).question;
        // Inflated without attaching, then added by hand, so the group is in the page before
        // findViewById searches the page for its checkbox container.
        View checkboxGroup = inflater.inflate(R.layout.survey_question_checkbox_group, surveyDetailPageView, false);
        surveyDetailPageView.addView(checkboxGroup);
        configureTitle(checkboxGroup, question.getTitle());
        LinearLayout layout = (LinearLayout) surveyDetailPageView.findViewById(R.id.surveycheckboxgroup);
        List<String> selectedValues = question.getAnswer().getValues();
        int questionNumber = 0;
        // The choices are read through a raw cast as maps. String.valueOf turns a missing TEXT or
        // VALUE key into the text "null" rather than throwing.
        for (LinkedTreeMap choice : (List<LinkedTreeMap>) (List) question.getChoices()) {
            String rowText = String.valueOf(choice.get(SurveyRow.TEXT));
            String rowValue = String.valueOf(choice.get(SurveyRow.VALUE));
            CheckBox questionView = (CheckBox) inflater.inflate(R.layout.survey_question_checkbox, layout, false);
            questionView.setText(rowText);
            // The id is the choice's index, and the click listener uses it as the answer index;
            // for example, the third choice gets id 2.
            questionView.setId(questionNumber);
            // The match is by value: with stored values ["b"] and choices a, b, c, only the second
            // box is checked.
            if (selectedValues.contains(rowValue)) {
                questionView.setChecked(true);
            } else {
                questionView.setChecked(false);
            }
            questionView.setOnClickListener(createOnClickListener(pageId));
            // Inserting at the running index keeps the boxes in choice order, ahead of any
            // children the inflated layout already holds.
            layout.addView(questionView, questionNumber);
            ++questionNumber;
        }
    }

    /**
     * @return {@link View.OnClickListener}
     */
    private View.OnClickListener createOnClickListener(final int pageId) {
        // Only pageId is captured; the state and question are fetched at click time, so the
        // listener edits the current question object.
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
                SurveyQuestion question = mySurveyState.getQuestion(pageId);
                if (checkBox.isChecked()) {
                    // The index is removed before it is added, so checking a box does not add a
                    // second entry for it if removeAnswer drops the earlier one.
                    question.removeAnswer(checkBox.getId());
                    question.addAnswer(checkBox.getId());
                } else {
                    question.removeAnswer(checkBox.getId());
                }
                // Runs for both checking and unchecking, so every toggle is saved.
                persistQuestion(question);
            }
        };
    }


}
