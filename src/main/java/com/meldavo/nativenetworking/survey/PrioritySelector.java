package com.meldavo.nativenetworking.survey;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.json.SurveyQuestion;

/**
 * Priority selector for when one of the questions in a survey is a priority question.
 */
public class PrioritySelector implements View.OnClickListener {

    /**
     * The three priority buttons.
     */
    private Button priorityOne;
    private Button priorityTwo;
    private Button priorityThree;

    /**
     * Description of every priority.
     */
    private TextView priorityDescription1;
    private TextView priorityDescription2;
    private TextView priorityDescription3;

    /** Survey question view for this selector. */
    private SurveyQuestionView surveyQuestionView;

    /** The selected priority. */
    private int selectedPriority;

    /** Layout of this view. */
    private LinearLayout prioritySelectorView;

    /**
     * Constructor of PrioritySelector.
     * @param surveyQuestionView   Question view the selected priority is persisted for.
     * @param prioritySelectorView Layout holding the priority buttons and descriptions.
     * @param selectedPriority     Priority selected initially.
     */
    public PrioritySelector(@NonNull SurveyQuestionView surveyQuestionView, @NonNull LinearLayout prioritySelectorView, int selectedPriority) {
        this.surveyQuestionView = surveyQuestionView;
        this.prioritySelectorView = prioritySelectorView;

        priorityOne = (Button) prioritySelectorView.findViewById(R.id.priority_selector_priority_1);
        priorityTwo = (Button) prioritySelectorView.findViewById(R.id.priority_selector_priority_2);
        priorityThree = (Button) prioritySelectorView.findViewById(R.id.priority_selector_priority_3);

        priorityDescription1 = (TextView) prioritySelectorView.findViewById(R.id.priority_selector_priority_description1);
        priorityDescription2 = (TextView) prioritySelectorView.findViewById(R.id.priority_selector_priority_description2);
        priorityDescription3 = (TextView) prioritySelectorView.findViewById(R.id.priority_selector_priority_description3);

        // Descriptions are fixed by position: 1 is high, 2 medium and 3 low.
        priorityDescription1.setText(getSurveyTitleForPriority(1));
        priorityDescription2.setText(getSurveyTitleForPriority(2));
        priorityDescription3.setText(getSurveyTitleForPriority(3));

        priorityOne.setOnClickListener(this);
        priorityTwo.setOnClickListener(this);
        priorityThree.setOnClickListener(this);

        // Passing false means construction never changes page, but the initial value is still
        // persisted, for example 0 when no answer was saved.
        selectPriority(selectedPriority, false);
    }

    /**
     * Select a priority.
     * @param priority         Priority to select.
     * @param gotoNextIfNeeded Whether or not to automatically go to the next page in survey.
     */
    public void selectPriority(int priority, boolean gotoNextIfNeeded) {
        selectedPriority = priority;
        // Any value outside 1 to 3, such as 0, leaves all three buttons unselected, yet it is
        // still stored and persisted as given.
        switch (priority) {
            case 1: {
                priorityOne.setBackgroundResource(getPrioritySelectBackground());
                priorityTwo.setBackgroundResource(getPriorityNotSelectBackground());
                priorityThree.setBackgroundResource(getPriorityNotSelectBackground());
                break;
            }
            case 2: {
                priorityOne.setBackgroundResource(getPriorityNotSelectBackground());
                priorityTwo.setBackgroundResource(getPrioritySelectBackground());
                priorityThree.setBackgroundResource(getPriorityNotSelectBackground());
                break;
            }
            case 3: {
                priorityOne.setBackgroundResource(getPriorityNotSelectBackground());
                priorityTwo.setBackgroundResource(getPriorityNotSelectBackground());
                priorityThree.setBackgroundResource(getPrioritySelectBackground());
                break;
            }
            default: {
                priorityOne.setBackgroundResource(getPriorityNotSelectBackground());
                priorityTwo.setBackgroundResource(getPriorityNotSelectBackground());
                priorityThree.setBackgroundResource(getPriorityNotSelectBackground());
            }
        }

        persistPriority(priority);

        if (gotoNextIfNeeded) {
            surveyQuestionView.gotoNextIfNeeded();
        }
    }

    /**
     * Persist priority as the answer of the matrix cell this selector is tagged with.
     * @param priority - the selected priority
     */
    private void persistPriority(int priority) {
        MySurveyState myState = MySurveyState
            .getInstanceForMySurvey(surveyQuestionView.questionUuid, surveyQuestionView.fragmentActivity);
        SurveyQuestion question = myState.getQuestion(surveyQuestionView.pageId);
        // The layout must carry integer column and row tags before this selector is built, because
        // unboxing a missing tag throws NullPointerException.
        question.setAnswerValue((int)prioritySelectorView.getTag(R.string.tag_matrix_column), (int)prioritySelectorView.getTag(R.string.tag_matrix_row), String.valueOf(priority));
        surveyQuestionView.persistQuestion(question);
    }

    /**
     * Get drawable for selected button state.
     *
     * @return background drawable.
     */
    private int getPrioritySelectBackground() {
        return R.drawable.priority_circle_selected;
    }

    /**
     * Get drawable for not selected button state.
     *
     * @return background drawable.
     */
    private int getPriorityNotSelectBackground() {
        return R.drawable.priority_circle_not_selected;
    }

    /**
     * Get a title description for a given priority number.
     *
     * @param number Number of the priority.
     * @return Description title.
     */
    private static String getSurveyTitleForPriority(int number) {
        // Numbers outside 1 to 3 keep the "not set" key.
        String description = "survey_prio_not_set";
        switch (number) {
            case 1: {
                description = "survey_prio_high";
                break;
            }

            case 2: {
                description = "survey_prio_medium";
                break;
            }

            case 3: {
                description = "survey_prio_low";
                break;
            }

        }
        return LocalizationManager.getString(description);
    }

    @Override
    public void onClick(View v) {
        // Views are matched by identity, so clicks from any other view are ignored.
        if (v == priorityOne) {
            // The priority is read from the button's label, not its position, so each label must
            // be integer text or parseInt throws NumberFormatException.
            selectPriority(Integer.parseInt(priorityOne.getText().toString()), true);
        } else if (v == priorityTwo) {
            selectPriority(Integer.parseInt(priorityTwo.getText().toString()), true);
        } else if (v == priorityThree) {
            selectPriority(Integer.parseInt(priorityThree.getText().toString()), true);
        }
    }
}
