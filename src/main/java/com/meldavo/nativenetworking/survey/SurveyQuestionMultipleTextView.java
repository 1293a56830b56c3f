/*
 * Shows a multiple-text question as one table row, with a label followed by an edit field for each
 * item. Each field is tagged with its item index and pre-filled with the stored answer for that
 * index, or given the placeholder as a hint. Edits are handled by focus and editor-action
 * listeners built for this page. setString stores an index answer passed back from a chooser.
 */
package com.meldavo.nativenetworking.survey;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.meeting.StringSetter;

import java.util.List;

public class SurveyQuestionMultipleTextView extends SurveyQuestionView implements StringSetter {
    /**
     * The height of one input line in dp, multiplied by screen density below to get pixels.
     */
    private static int MATRIX_LINE_HEIGHT=60;
    /**
     * The screen width is read once at construction and later divided among the item cells.
     */
    private final int screenWidth;

    SurveyQuestionMultipleTextView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup surveyDetailPageViewGroup, String myMySurveyUuid, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, surveyDetailPageViewGroup, myMySurveyUuid,pageChanger,pageId);
        this.isSpinnerInitialization = true;
        screenWidth = fragmentActivity.getResources().getDisplayMetrics().widthPixels;
    }
    public void inflateQuestion() {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question =  mySurveyState.getScreen(pageId).question;
        View multiTextLayout = inflater.inflate(R.layout.survey_question_matrix, surveyDetailPageView, false);
        // The group is added with full width before the table is looked up from the page view,
        // because findViewById can only reach views already attached.
        surveyDetailPageView.addView(multiTextLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        configureTitle(multiTextLayout, question.getTitle());
        TableLayout matrix = (TableLayout)surveyDetailPageView.findViewById(R.id.surveymatrixgroup);
        matrix.getLayoutParams().width = ViewGroup.LayoutParams.MATCH_PARENT;
        List<SurveyColumn> columnsAndItems = question.getItems();
        // With density 2.0, fields are 120 px tall and labels 60 px tall.
        float scaleFactor = fragmentActivity.getResources().getDisplayMetrics().density;
        int matrixHeightInPixels = (int) (MATRIX_LINE_HEIGHT * scaleFactor);
        int textHeightInPixels = (int) (30 * scaleFactor);
        // Each item takes two cells, a label and a field, so the width is split into twice the
        // item count; for example, 1080 px and 3 items give 180 px per cell. An empty item list
        // divides by zero here.
        int columnWidth = (screenWidth / (columnsAndItems.size() * 2));
        // The items are set as the question's columns before any answer is read by index below.
        question.setColumns(columnsAndItems);
        // All items go into this single row; no wrapping happens however many items there are.
        TableRow currentRow = new TableRow(fragmentActivity);
        int i = 0;
        for (SurveyColumn surveyColumn : columnsAndItems) {
            TextView textView1 = new TextView(fragmentActivity);
            String title = surveyColumn.getTitle();
            textView1.setLayoutParams(new TableRow.LayoutParams(columnWidth, textHeightInPixels));
            textView1.setText(title);
            currentRow.addView(textView1);
            EditText editText = new EditText(fragmentActivity);
            // Stores the item's position under this tag key, so a field can be matched to its item
            // index.
            editText.setTag(R.string.tag_matrix_column,i);
            editText.setSingleLine(true);
            editText.setLines(1);
            editText.setMaxLines(1);
            String currentAnswerValue = question.getAnswerValue(i);
            // getAnswerValue must not return null. With an empty answer, the placeholder is shown as
            // a hint, not as real text.
            if (!currentAnswerValue.equals("")) {
                editText.setText(currentAnswerValue);
            } else {
                editText.setHint(question.getPlaceHolder());
            }
            editText.setOnFocusChangeListener(createOnFocusChangeListener(pageId));
            editText.setOnEditorActionListener(createOnEditorActionListener(pageId));
            editText.setLayoutParams(new TableRow.LayoutParams(columnWidth, matrixHeightInPixels));
            currentRow.addView(editText);
            ++i;
        }
        matrix.addView(currentRow);
        // The table height is set to one field line, which matches the single row built above.
        ViewGroup.LayoutParams layoutParams = matrix.getLayoutParams();
        layoutParams.height=(matrixHeightInPixels);
        matrix.setLayoutParams(layoutParams);
    }

    @Override
    public void setString(int newSelectedIndex) {
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid,fragmentActivity);
        SurveyQuestion question = mySurveyState.getQuestion(pageId);
        question.setAnswerIndex(newSelectedIndex);
        persistQuestion(question);
    }
}
