/*
 * Base for the views that each render one survey question on a page. Subclasses build their layout
 * in inflateQuestion and use the helpers here for titles, separators, visibility and matrix cell
 * tags. Typed answers flow from an EditText listener into handleEditTextUpdate, which takes the
 * page's question from the MySurveyState instance keyed by questionUuid, writes the text into it
 * and passes it to persistQuestion. persistQuestion uploads only when MySurveyState reports that
 * the serialized answers changed. Matrix and multiple-text inputs must be tagged with
 * SetMatrixTagsOnView before their listeners fire.
 */
package com.meldavo.nativenetworking.survey;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyQuestion;

public abstract class SurveyQuestionView {

    protected String questionUuid;

    boolean isSpinnerInitialization;
    PageChanger pageChanger;
    protected int pageId;
    protected FragmentActivity fragmentActivity;
    protected LayoutInflater inflater;
    protected ViewGroup surveyDetailPageView;

    SurveyQuestionView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup surveyDetailPageView, final String questionUuid, PageChanger pageChanger, int pageId) {
        this.fragmentActivity = fragmentActivity;
        this.inflater = inflater;
        this.surveyDetailPageView = surveyDetailPageView;
        this.questionUuid = questionUuid;
        this.pageChanger = pageChanger;
        this.pageId = pageId;
    }

    /**
     * Tints a checkbox or radio button with the event's primary color when it is pressed, checked,
     * selected or activated, and dark gray otherwise; a null button is ignored.
     */
    public static void setCompoundButtonSet(CompoundButton mSpinner) {
        if (mSpinner == null)
            return;

        // ColorStateList uses the first state set that matches, so the empty default set has to
        // stay last; a button that is checked but not pressed skips the first entry and matches
        // the second, getting the primary color.
        int[][] states = new int[][] {
                new int[] { android.R.attr.state_pressed},
                new int[] { android.R.attr.state_checked},
                new int[] { android.R.attr.state_selected},
                new int[] { android.R.attr.state_activated},
                new int[] {}, // default
        };

        int[] colors = new int[] {
                EventsManager.getInstance().getPrimaryColor(), // pressed
                EventsManager.getInstance().getPrimaryColor(), // checked
                EventsManager.getInstance().getPrimaryColor(), // selected
                EventsManager.getInstance().getPrimaryColor(), // activated
                Color.DKGRAY // default
        };

        ColorStateList colorStateList = new ColorStateList(states, colors);
        // Button tint lists exist only from API 21, so older devices keep the platform's default
        // button color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mSpinner.setButtonTintList(colorStateList);
        }
    }

    /**
     * Assumes the view contains question_title; findViewById returns null otherwise and setText
     * would throw.
     */
    void configureTitle(View view, String title) {
        TextView titleView = (TextView) view.findViewById(R.id.question_title);
        titleView.setText(title);
        titleView.setVisibility(View.VISIBLE);
    }

    // overload for matrixes
    void configureTitle(View view, String questionTitle, String questionMatrixRowTitle) {
        // For a matrix row, the row title fills question_title and the overall question title goes
        // into matrix_question_title, which is skipped when the layout lacks it.
        configureTitle(view, questionMatrixRowTitle);
        TextView matrixQuestionTitleView = (TextView) view.findViewById(R.id.matrix_question_title);
        if (matrixQuestionTitleView != null) {
            matrixQuestionTitleView.setText(questionTitle);
        }
    }

    void addHorizontalSeparator(ViewGroup parentView) {
        if (inflater == null)
            return;
        // Inflating with attachToRoot false gives the separator layout params from parentView and
        // leaves the add to the next line; with no inflater nothing is added.
        View view = inflater.inflate(R.layout.horizontal_separator_view, parentView, false);
        parentView.addView(view);
    }

    /**
     * handleEditTextUpdate casts these tags back to int, so an input in a matrix or multiple-text
     * question without them fails on unboxing.
     */
    void SetMatrixTagsOnView(View view, int columnNumber, int rowNumber) {
        view.setTag(R.string.tag_matrix_column, columnNumber);
        view.setTag(R.string.tag_matrix_row, rowNumber);
    }


    void setViewVisible(View view, boolean condition) {
        if (view == null)
            return;

        // GONE rather than INVISIBLE, so a hidden view also gives up its space in the layout.
        view.setVisibility(condition ? View.VISIBLE : View.GONE);
    }

    public abstract void inflateQuestion();

    protected void gotoNextIfNeeded() { }

    void clearAnswersForSurveyQuestion(SurveyQuestion question, int rows) {
        // The rows argument picks a screen from the survey state, and that screen's row value
        // selects which answer row is reset; the reset is then persisted like any edit, so it
        // uploads only if it differs from what was stored.
        question.resetAnswersForQuestionAtRow(MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getScreen(rows).row.getValue());

        persistQuestion(question);
    }

    void persistQuestion(SurveyQuestion question) {
        String convertedAnswers = question.getAnswerJSON();

        // persistQuestionOnUpdate is given the raw answer JSON and the question name and reports
        // whether the answers differ; unchanged answers cause no upload, and only the upload gets
        // the packaged form.
        boolean answersHaveChanged = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).persistQuestionOnUpdate(convertedAnswers, question.getName());
        if (answersHaveChanged) {
            convertedAnswers = MySurveyState.packageJSONAnswers(convertedAnswers);
            LoggingUtils.logd("question answer has changed, posting result " + convertedAnswers);
            MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).uploadSurveyAnswerToBackend(question.getName(), convertedAnswers);
        }
    }

    View.OnFocusChangeListener createOnFocusChangeListener(final int pageId) {
        return new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                EditText editText = (EditText) view;
                // Leaving the field saves its text and hides the keyboard; gaining focus does
                // nothing. The cast assumes the listener is set only on EditText views.
                if (!hasFocus) {
                    handleEditTextUpdate(view, pageId);

                    // Hide keyboard.
                    InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                    if (imm != null) {
                        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                    }
                }
            }
        };
    }

    TextView.OnEditorActionListener createOnEditorActionListener(final int pageId) {
        return new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView view, int actionId, KeyEvent event) {
                // Every editor action, whatever its actionId, saves the text before focus is
                // cleared.
                handleEditTextUpdate(view, pageId);
                view.clearFocus();

                // Hide keyboard.
                EditText editText = (EditText) view;
                InputMethodManager imm = (InputMethodManager) fragmentActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
                }
                // Returning true marks the action as handled, so the system does not run its
                // default for it.
                return true;
            }

        };
    }

    private void handleEditTextUpdate(View view, final int pageId){
        EditText editText = (EditText) view;
        SurveyQuestion question = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity).getQuestion(pageId);
        // The question type decides how the text is stored: a matrixdropdown cell tagged column 2,
        // row 1 holding "5" becomes setAnswerValue(2, 1, "5"); multipletext uses the column tag
        // only; any other type takes the whole text as its single answer.
        if (question.getType().equals("matrixdropdown")) {
            int column = (int) editText.getTag(R.string.tag_matrix_column);
            int row = (int) editText.getTag(R.string.tag_matrix_row);

            question.setAnswerValue(column, row, editText.getText().toString());
        } else if (question.getType().equals("multipletext")) {
            int column = (int) editText.getTag(R.string.tag_matrix_column);
            question.setAnswerValue(column, editText.getText().toString());
        } else {
            question.setAnswerValue(editText.getText().toString());
        }

        persistQuestion(question);
    }
}
