/*
 * Builds one survey page for a single row of a matrix question: a yes/no pair that gates a table
 * with one table row per column, whose widget depends on the question type and the column's cell
 * type. inflateQuestion reads the screen from MySurveyState, builds each widget tagged with its
 * (column, row) cell and restores saved answers. Each widget listener then loads the question from
 * MySurveyState again, writes the answer for its cell, persists it and may advance the page
 * through pageChanger once every column of the row has an answer. The fields rowIx, colIx,
 * yesChecked and firstViewed carry state from inflation into those listeners.
 */
package com.meldavo.nativenetworking.survey;

import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.annotation.IdRes;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.internal.LinkedTreeMap;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.database.MySurveyState;
import com.meldavo.nativenetworking.detail_view.PageChanger;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.json.SurveyScreen;
import com.meldavo.utils.Utils;
import com.meldavo.widget.RadioButtonRight;

import java.util.ArrayList;
import java.util.List;

public class SurveyMatrixQuestionView extends SurveyQuestionView
        implements AdapterView.OnItemSelectedListener,
        CompoundButton.OnCheckedChangeListener,
        RadioGroup.OnCheckedChangeListener {


    private RadioButton yesButton;
    private RadioButton noButton;
    /**
     * Null when no saved answer decides the yes/no pair; inflateQuestion applies it only when it
     * is non-null.
     */
    private Boolean yesChecked = null;

    private ViewGroup matrixView;
    /**
     * Indexed by row, each list holds the radio buttons of that row from every column, so
     * onCheckedChanged can uncheck the others.
     */
    private List<List<RadioButton>> radioButtons;
    private TableLayout tableLayout;
    private LinearLayout prioritySelectorView;
    private PrioritySelector prioritySelector;
    /**
     * The first RadioGroup change during inflation never advances the page. This absorbs the
     * callback that restoring a saved two-button answer fires.
     */
    private boolean firstViewed = true;

    /**
     * Row of the matrix shown on this page, taken from the screen in inflateQuestion.
     */
    private int rowIx = 0;
    /**
     * After inflation this equals the number of columns, because the loop increments it once per
     * column; hasAllAnswers uses it as its upper bound.
     */
    private int colIx = 0;


    SurveyMatrixQuestionView(FragmentActivity fragmentActivity, LayoutInflater inflater, ViewGroup surveyDetailPageView, String questionUuid, PageChanger pageChanger, int pageId) {
        super(fragmentActivity, inflater, surveyDetailPageView, questionUuid, pageChanger, pageId);
    }

    @Override
    public void inflateQuestion() {
        // one list of radio buttons per row index
        radioButtons = new ArrayList<>();
        // Only rows 0 to 29 get a list, so radioButtons.get(rowIx) throws for a row index of 30 or
        // more.
        for (int i=0;i<30;i++)
            radioButtons.add(i,new ArrayList<>());

        matrixView = (ViewGroup) inflater.inflate(R.layout.survey_question_matrix, surveyDetailPageView, false);

        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity);
        SurveyScreen screen = mySurveyState.getScreen(pageId);
        final SurveyQuestion question = screen.question;
        SurveyRow row = screen.row;

        // Title is the row's text followed by a space and the localized matrix suffix.
        configureTitle(matrixView, row.getText(), " " + LocalizationManager.getString("matrix_topics_survey"));


         tableLayout = (TableLayout) matrixView.findViewById(R.id.surveymatrixgroup);

        // The yes/no buttons are wired before any column is built because column builders may set
        // yesChecked, which is applied after the loop.
        initYesNoButtons(matrixView, tableLayout, question, pageId);

        prioritySelectorView = (LinearLayout) matrixView.findViewById(R.id.priority_selector);
        addHorizontalSeparator((RadioGroup) matrixView.findViewById(R.id.yesNoGroup));

        // Runs before the columns are read so every column has a cell type and a choice list; a
        // missing cell type is treated as a dropdown.
        correctSurveyJSQuestion(question);
        List<SurveyColumn> columns = question.getColumns();

        rowIx = screen.rowIx;
        colIx = 0;
        for (SurveyColumn column : columns) {
            TableRow tr = (TableRow)inflater.inflate(R.layout.table_row,tableLayout,false);
            tr.setPadding(Utils.dpToPx(2, tr.getContext()), 0, Utils.dpToPx(2, tr.getContext()), 0);

            // Only matrixdropdown questions use per-column cell types; any other type gets one
            // plain radio button per column.
            if (question.getType().equals("matrixdropdown")) {
                switch (column.getCellType()) {
                    case "checkbox":
                        addTypeCheckBox(tr, question, column, colIx,rowIx);
                        break;
                    case "dropdown":
                        addHorizontalSeparatorInTableLayout();
                        addHorizontalSubtitleInTableLayout(column.getTitle());
                        addDirectIndirectButtonLayout(tr, question, colIx,rowIx, column);
                        break;
                    case "radiogroup":
                        addHorizontalSubtitleInTableLayout(column.getTitle());
                        addTypeInnerRadioButtonGroup(tr, question, column, colIx, rowIx);
                        break;
                    // A text column drives the priority selector instead of a widget, so its table
                    // row stays empty but is still added.
                    case "text":
                        setUpPriority(question, colIx,rowIx);
                        break;
                    default:
                }
            } else {

                addTypeRadioButtonGroup(tr, question, colIx,rowIx);
            }
            // Incremented for every column, including text and unknown cell types, so
            // hasAllAnswers also requires an answer for those cells.
            colIx++;
            tableLayout.addView(tr);
        }
        // Cleared only after all widgets are built, so RadioGroup callbacks fired by restoring
        // answers during the loop do not advance the page.
        firstViewed = false;

        // When nothing was restored, both yes/no buttons stay unchecked and the table's visibility
        // is left as inflated.
        if(yesChecked != null){
            setYesChecked(yesChecked);
        }

        // The finished view is attached to the page only after every row and saved answer is in
        // place.
        surveyDetailPageView.addView(matrixView);
    }


    private void addHorizontalSeparatorInTableLayout() {
        // Without an inflater nothing is added, and the column still gets its own row afterwards.
        if (inflater == null) {
            return;
        }

        // The separator sits in its own TableRow added ahead of the column's row, so it appears
        // above the subtitle and buttons.
        final TableRow tableRow = (TableRow)inflater.inflate(R.layout.table_row, tableLayout, false);
        tableLayout.addView(tableRow);
        tableRow.addView(inflater.inflate(R.layout.horizontal_separator_view, tableLayout,false));
    }

    private void addHorizontalSubtitleInTableLayout(String title){
        if (inflater == null) {
            return;
        }

        final TableRow tableRow = (TableRow)inflater.inflate(R.layout.table_row, tableLayout, false);

        TextView textView = (TextView) inflater.inflate(android.R.layout.simple_list_item_1, tableRow, false);
        textView.setText(title);
        textView.setWidth(com.meldavo.utils.Utils.dpToPx(390));
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        textView.setTextColor(ContextCompat.getColor(tableRow.getContext(), android.R.color.black));
        tableRow.addView(textView, new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        tableLayout.addView(tableRow);
    }

    /**
     * The selector is shown only when the layout contains it; the saved answer is parsed as an
     * int, so "2" selects the second button and an empty or non-numeric answer gives 0, which
     * leaves all three unselected. The PrioritySelector constructor stores its initial value
     * through persistPriority, so even the 0 default is written to this cell.
     */
    private void setUpPriority(SurveyQuestion question, int colIx, int rowIx){
        if (prioritySelectorView != null){
            prioritySelectorView.setVisibility(View.VISIBLE);
            SetMatrixTagsOnView(prioritySelectorView,colIx,rowIx);
            String answer = question.getAnswerValue(colIx,rowIx);
            int parsedAnswerAsInt = 0;
            if(!TextUtils.isEmpty(answer)){
                try{
                    parsedAnswerAsInt  = Integer.parseInt(answer);
                } catch (Exception e){
                    // an unparsable answer counts as no priority
                }
            }
            prioritySelector = new PrioritySelector(this, prioritySelectorView, parsedAnswerAsInt);
        }
    }

    /**
     * A plain matrix has one radio button per column, checked when that cell has any non-empty
     * answer; the listener is attached after setChecked so restoring the saved state neither
     * persists nor advances the page.
     */
    private void addTypeRadioButtonGroup(TableRow tr, SurveyQuestion question,int colIx, int rowIx) {
        RadioButton radioButton =
                (RadioButton) inflater.inflate(R.layout.survey_question_radio_button, tableLayout, false);
        setCompoundButtonSet(radioButton);
        SetMatrixTagsOnView(radioButton,colIx,rowIx);

        if (!question.getAnswerValue(colIx,rowIx).equals("")) {
            radioButton.setChecked(true);
        } else {
            radioButton.setChecked(false);

        }
        radioButton.setOnCheckedChangeListener(this);
        radioButtons.get(rowIx).add(radioButton);
        radioButton.setLayoutParams(new TableRow.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tr.addView(radioButton);

    }

    /**
     * Each choice is either a plain value or a map whose VALUE and TEXT entries give the stored id
     * and the label. The id is kept under the R.id.radioButton tag, which is also how
     * onCheckedChanged tells these buttons from plain matrix ones.
     */
    private void addTypeInnerRadioButtonGroup(TableRow tr, SurveyQuestion question, SurveyColumn column,int colIx,int rowIx) {
        List<String> checkedKeys = question.getAnswerValues(colIx,rowIx);


        LinearLayout parentLayoutForRadioButtons =
                (LinearLayout) inflater.inflate(R.layout.liner_layout, tr, false);


        List<Object> choices = column.getChoices();
        for (Object choice : choices) {
            String id = String.valueOf(choice);
            String title = String.valueOf(choice);
            if (choice instanceof LinkedTreeMap) {
                LinkedTreeMap linkedTreeCast = (LinkedTreeMap) choice;
                id = String.valueOf(linkedTreeCast.get(SurveyRow.VALUE));
                title = String.valueOf(linkedTreeCast.get(SurveyRow.TEXT));
            }


            RadioButtonRight radioButton =
                    (RadioButtonRight) inflater.inflate(R.layout.survey_question_radio_button, parentLayoutForRadioButtons, false);
            radioButton.setText(title);
            radioButton.setTag(R.id.radioButton,id);
            setCompoundButtonSet(radioButton);
            SetMatrixTagsOnView(radioButton,colIx,rowIx);

            // With no saved values the buttons keep their inflated checked state.
            if (checkedKeys.size() >= 1) {
                if (checkedKeys.contains(id)) {
                    radioButton.setChecked(true);

                } else {
                    radioButton.setChecked(false);
                }
            }

            radioButtons.get(rowIx).add(radioButton);
            radioButton.setOnCheckedChangeListener(this);
            // Disabling view state saving keeps the platform's own state restore from overriding
            // the answer restored from the survey state.
            radioButton.setSaveEnabled(false);
            parentLayoutForRadioButtons.addView(radioButton);
        }

        tr.addView(parentLayoutForRadioButtons);

    }

    /**
     * One checkbox per choice; the R.id.checkBox tag holds the choice's position (0, 1, 2, ...),
     * which the click listener passes to addAnswer and removeAnswer.
     */
    private void addTypeCheckBox(TableRow tr, SurveyQuestion question, SurveyColumn column,int colIx,int rowIx) {

        List<String> checkedKeys = question.getAnswerValues(colIx,rowIx);

        List<Object> choices = column.getChoices();
        int i = 0;
        boolean anyChecked = false;
        for (Object choice : choices) {
            String id = String.valueOf(choice);
            String title = String.valueOf(choice);
            if (choice instanceof LinkedTreeMap) {
                LinkedTreeMap linkedTreeCast = (LinkedTreeMap) choice;
                id = String.valueOf(linkedTreeCast.get(SurveyRow.VALUE));
                title = String.valueOf(linkedTreeCast.get(SurveyRow.TEXT));
            }

            CheckBox checkBox =
                    (CheckBox) inflater.inflate(R.layout.survey_question_checkbox, tr, false);
            checkBox.setText(title);
            checkBox.setTag(R.id.checkBox,i++);
            setCompoundButtonSet(checkBox);
            SetMatrixTagsOnView(checkBox,colIx,rowIx);

            // Set on every choice: true once any choice is among saved answers, false if none
            // is, and null when nothing is saved.
            if (checkedKeys.size() < 1) {
                yesChecked = null;
            } else {
                if (checkedKeys.contains(id)) {
                    anyChecked = true;
                    yesChecked = true;
                    checkBox.setChecked(true);
                } else {
                    yesChecked = anyChecked;
                    checkBox.setChecked(false);
                }
            }
            // A click listener rather than a checked-change listener is used, so the setChecked
            // calls that restore answers above write nothing back.
            checkBox.setOnClickListener(createOnClickListener(pageId));
            checkBox.setSaveEnabled(false);
            tr.addView(checkBox);

        }
    }

    /**
     * The column's choice values decide the widget: exactly two become a two-button RadioGroup,
     * any other count becomes a Spinner over the values in order.
     */
    private void addDirectIndirectButtonLayout(TableRow tr, SurveyQuestion question, int colIx,int rowIx, SurveyColumn column) {

        List<String> surveyButtons = new ArrayList<>();
        List<Object> choices = column.getChoices();
        for (Object choice : choices) {
            if (choice instanceof LinkedTreeMap) {
                LinkedTreeMap linkedTreeCast = (LinkedTreeMap) choice;
                String value = String.valueOf(linkedTreeCast.get(SurveyRow.VALUE));
                surveyButtons.add(value);
            } else {
                surveyButtons.add(String.valueOf(choice));
            }
        }

        if (surveyButtons.size() == 2) {
            RadioGroup childLayout =
                    (RadioGroup) inflater.inflate(R.layout.survey_question_buttons, tr, false);
            childLayout.setOnCheckedChangeListener(this);
            SetMatrixTagsOnView(childLayout,colIx,rowIx);
            RadioButton directButton = (RadioButton) childLayout.findViewById(R.id.directButton);
            SetMatrixTagsOnView(directButton,colIx,rowIx);
            directButton.setText(surveyButtons.get(0));
            // Ids 0 and 1 make the RadioGroup's checkedId equal the choice index, which
            // onCheckedChanged stores with setAnswerIndex.
            directButton.setId(0);
            setCompoundButtonSet(directButton);

            RadioButton indirectButton = (RadioButton) childLayout.findViewById(R.id.indirectButton);
            SetMatrixTagsOnView(indirectButton,colIx,rowIx);
            indirectButton.setText(surveyButtons.get(1));
            indirectButton.setId(1);
            setCompoundButtonSet(indirectButton);
            String answer = question.getAnswerValue(colIx,rowIx);

            // For example, with values "A" and "B" and a saved answer "B", the second button is
            // checked and yesChecked becomes true; since the group listener is already attached,
            // this fires onCheckedChanged during inflation.
            if (surveyButtons.size() > 0 && surveyButtons.get(0) != null && surveyButtons.get(0).equals(answer)) {
                directButton.setChecked(true);
                yesChecked = true;
            } else if (surveyButtons.size() > 1 && surveyButtons.get(1) != null && surveyButtons.get(1).equals(answer)){
                indirectButton.setChecked(true);
                yesChecked = true;
            }
            else{
                directButton.setChecked(false);
                indirectButton.setChecked(false);
            }

            tr.addView(childLayout);
        } else {
            final Spinner spinner = new Spinner(fragmentActivity);
            spinner.setOnItemSelectedListener(this);
            SetMatrixTagsOnView(spinner,colIx,rowIx);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity,
                    android.R.layout.simple_spinner_dropdown_item, surveyButtons);
            spinner.setAdapter(adapter);
            String answer = question.getAnswerValue(colIx,rowIx);
            // An empty answer leaves the spinner on its first item; otherwise the saved value's
            // index is selected, and onItemSelected ignores the first callback while
            // isSpinnerInitialization is set.
            if (!answer.equals("")) {
                spinner.setSelection(question.getChoiceIx(colIx, answer));
            }
            tr.addView(spinner);
        }
    }

    /**
     * Yes only reveals the table; no also clears the saved answers for the question loaded at
     * inflation and moves on to the next page immediately.
     */
    private void initYesNoButtons(View matrixView, TableLayout tableLayout, SurveyQuestion question, int pageId) {

        yesButton  = (RadioButton) matrixView.findViewById(R.id.yesButton);
        setCompoundButtonSet(yesButton);
        yesButton.setText(LocalizationManager.getString("yes"));
        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setYesChecked(true);
            }
        });

        noButton = (RadioButton) matrixView.findViewById(R.id.noButton);
        setCompoundButtonSet(noButton);
        noButton.setText(LocalizationManager.getString("no"));
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setYesChecked(false);
                clearAnswersForSurveyQuestion(question, pageId);
                pageChanger.goToNextPage();
            }
        });
    }

    /**
     * Checks the yes or the no button and shows the matrix only when yes is checked.
     * @param checked Whether the yes button is checked
     */
    private void setYesChecked(boolean checked){
        if(yesButton !=null) {
            yesButton.setChecked(checked);
        }
        if(noButton != null) {
            noButton.setChecked(!checked);
        }
        setViewVisible(tableLayout, checked);
        // The priority layout's visibility is only changed when a text column created a selector.
        if(prioritySelector != null){
            setViewVisible(prioritySelectorView, checked);
        }
    }



    /**
     * Fills in defaults on the question object in place; columns without choices get their own
     * copy of the question-level choice list, so later changes to one column's list do not touch
     * another's.
     */
    private void correctSurveyJSQuestion(SurveyQuestion question) {
        List<SurveyColumn> columns = question.getColumns();
        for (SurveyColumn column : columns) {
            if (column.getCellType() == null) {
                column.setCellType("dropdown");
            }
            if (column.getChoices() == null) {
                column.setChoices(new ArrayList<Object>(question.getChoices()));
            }
        }
    }
    /**
     * Handles the two-button dropdown groups; checkedId is 0 or 1 from the ids set in
     * addDirectIndirectButtonLayout, stored as the choice index for the group's tagged cell.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        MySurveyState mySurveyState = MySurveyState
                .getInstanceForMySurvey(questionUuid, fragmentActivity);
        SurveyQuestion question = mySurveyState.getQuestion(pageId);
        question.setAnswerIndex((int)group.getTag(R.string.tag_matrix_column), (int)group.getTag(R.string.tag_matrix_row),checkedId);

        persistQuestion(question);

        // The else branch also runs for a later change that still leaves some column unanswered;
        // there it only resets the flag.
        if(hasAllAnswers() && firstViewed == false) {
            pageChanger.goToNextPage();
        } else {
            firstViewed = false;
        }
    }


    /**
     * Handles both plain and inner radio buttons; events with isChecked false are ignored, so the
     * setChecked(false) calls in the loop below write nothing back.
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        int colIx = (int) compoundButton.getTag(R.string.tag_matrix_column);
        int rowIx = (int) compoundButton.getTag(R.string.tag_matrix_row);


        if (isChecked) {
            List<RadioButton> radioButtonsCol = radioButtons.get(rowIx);
            // Clears the other radio buttons of the same row: across all columns in a plain
            // matrix, within the same column otherwise.
            for (RadioButton radioButton : radioButtonsCol) {
                // For example, in a plain matrix with buttons for columns 0, 1 and 2, checking
                // column 1 unchecks columns 0 and 2, while an inner button only unchecks buttons
                // tagged with its own column.
                if(!radioButton.equals(compoundButton)
                        && (compoundButton.getTag(R.id.radioButton) == null
                        || (int) radioButton.getTag(R.string.tag_matrix_column) == colIx)){
                    radioButton.setChecked(false);
                }
            }


            MySurveyState mySurveyState = MySurveyState
                    .getInstanceForMySurvey(questionUuid, fragmentActivity);
            SurveyQuestion question = mySurveyState.getQuestion(pageId);
            // A plain matrix button has no choice tag; its answer is the column's value.
            question.setAnswerValue(colIx,rowIx, compoundButton.getTag(R.id.radioButton) != null
                    ? String.valueOf(compoundButton.getTag(R.id.radioButton)) : question.getColumns().get(colIx).getValue());

            // The answer is persisted before the advance check, because hasAllAnswers reads the
            // question back from MySurveyState.
            persistQuestion(question);
            gotoNextIfNeeded();

        }
    }

    /**
     * The position ix is the index into the column's value list given to the adapter, stored with
     * setAnswerIndex for the spinner's tagged cell.
     */
    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int ix, long l) {
        if (isSpinnerInitialization) {
            isSpinnerInitialization = false;
            return;
        }


        Spinner spinner = (Spinner) adapterView;
        MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(questionUuid, fragmentActivity);
        SurveyQuestion question = mySurveyState.getQuestion(pageId);


        // Column and row come from the tags set on the spinner, so one listener serves every
        // spinner on the page.
        question.setAnswerIndex((int)spinner.getTag(R.string.tag_matrix_column), (int)spinner.getTag(R.string.tag_matrix_row), ix);

        persistQuestion(question);
        gotoNextIfNeeded();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }


    /**
     * Checkbox answers are stored by choice position; removing before adding keeps a position from
     * being recorded twice, and unchecking only removes it. Checkbox clicks never advance the
     * page.
     */
    View.OnClickListener createOnClickListener(final int pageId){
        return new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox)v;
                MySurveyState mySurveyState = MySurveyState
                        .getInstanceForMySurvey(questionUuid, fragmentActivity);
                SurveyQuestion question = mySurveyState.getQuestion(pageId);

                int colIx = (int) v.getTag(R.string.tag_matrix_column);
                int rowIx = (int) v.getTag(R.string.tag_matrix_row);


                if (checkBox.isChecked()) {
                    question.removeAnswer(colIx,rowIx,(int)checkBox.getTag(R.id.checkBox));
                    question.addAnswer(colIx,rowIx,(int)checkBox.getTag(R.id.checkBox));
                } else {
                    question.removeAnswer(colIx,rowIx,(int)checkBox.getTag(R.id.checkBox));
                }
                persistQuestion(question);
            }
        };
    }
    /**
     * Also called by PrioritySelector after a button press, so a priority choice can complete the
     * row and move to the next page.
     */
    @Override
    protected void gotoNextIfNeeded() {
        if(hasAllAnswers()) {
            pageChanger.goToNextPage();
        }
    }

    /**
     * Checks columns 0 to colIx - 1 of the current row; for three columns answered "a", "" and "b"
     * it returns false at the second column. Before inflation colIx is 0, so the loop is skipped
     * and it returns true.
     */
    private boolean hasAllAnswers()
    {
        MySurveyState mySurveyState = MySurveyState
                .getInstanceForMySurvey(questionUuid, fragmentActivity);
        SurveyQuestion question = mySurveyState.getQuestion(pageId);
        for (int i = 0; i < colIx; ++i) {
            String answer = question.getAnswerValue(i, rowIx);
            if (answer == null || answer.length() < 1) {
                return false;
            }
        }
        return true;
    }



}
