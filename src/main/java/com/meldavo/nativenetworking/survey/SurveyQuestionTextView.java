/*
 * Shows a free-text question, and gives "comment" questions a five-line input field. A stored
 * answer fills the field; otherwise the placeholder is shown as a hint. Edits are handled by focus
 * and editor-action listeners built for this page. setString stores an index answer passed back
 * from a chooser.
 */
package com.meldavo.nativenetworking.survey;

import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.meeting.StringSetter;

public class SurveyQuestionTextView extends SurveyQuestionView  implements StringSetter {
    SurveyQuestionTextView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup surveyDetailPageViewGroup, String myMySurveyUuid, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid,pageChanger,pageId);
    }
    public void inflateQuestion() {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question =  mySurveyState.getScreen(pageId).question;
        View textGroup = inflater.inflate(R.layout.survey_question_text_group, surveyDetailPageView, false);
        surveyDetailPageView.addView(textGroup);
        configureTitle(textGroup, question.getTitle());
        // The field is searched for within this question's own group rather than the whole page.
        EditText questionView = (EditText) textGroup.findViewById(R.id.surveyedittext);
        // comment questions get a multi-line input field
        if (question.getType().equals("comment")) {
            questionView.setInputType( InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            questionView.setSingleLine(false);
            // IME_FLAG_NO_ENTER_ACTION makes the Enter key insert a newline instead of firing an
            // editor action.
            questionView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            questionView.setLines(5);
            questionView.setMaxLines(5);
        }
        // A null value throws on equals. An empty value shows the placeholder as a hint.
        String currentAnswerRow = question.getAnswer().getValue();
        if (!currentAnswerRow.equals("")) {
            questionView.setText(currentAnswerRow);
        } else {
            questionView.setHint(question.getPlaceHolder());
        }
        // Both listeners are created with this page's id, so edits are written to this page's
        // question.
        questionView.setOnFocusChangeListener(createOnFocusChangeListener(pageId));
        questionView.setOnEditorActionListener(createOnEditorActionListener(pageId));

    }

    @Override
    public void setString(int newSelectedIndex) {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question = mySurveyState.getQuestion(pageId);
        question.setAnswerIndex(newSelectedIndex);
        persistQuestion(question);
    }
}
