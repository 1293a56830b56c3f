/*
 * Holds one survey question as read by Gson from its @Expose fields, together with the answers a
 * user enters and a cached submittal status. Choices arrive either as plain values
 * (matrixdropdown) or as maps with "text" and "value" keys, and the choice helpers read both
 * shapes. Matrix answers live in one flat list addressed as row * column count + column, and the
 * matrix setters grow that list on demand. Lookups by row UUID either scan that list or use the
 * map that indexRows builds. getAnswerJSON then turns the stored answers into a JSON fragment
 * keyed by the question name.
 */
package com.meldavo.nativenetworking.json;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.internal.LinkedTreeMap;
import com.meldavo.LocalizationManager;
import com.meldavo.database.MySurveyState;
import com.meldavo.logging.LoggingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class  SurveyQuestion {

    /**
     * Suffixes appended to the raw title to form localization keys for the survey, profile and
     * matching contexts.
     */
    private static final String _SURVEY = "_survey";
    private static final String _PROFILE = "_profile";
    private static final String _MATCHING = "_matching";

    @Expose
    private String name;
    @Expose
    private String title;
    @Expose
    private String placeHolder;
    @Expose
    private String type;
    @Expose
    private int colCount;
    @Expose
    private String titleName;
    @Expose
    private String inputType;
    @Expose
    private boolean isRequired;
    @Expose
    private String mininumRateDescription;
    @Expose
    private String maximumRateDescription;
    @Expose
    private List<SurveyColumn> items;
    @Expose
    private List<Object> choices;
    @Expose
    private List<SurveyRow> rows;
    @Expose
    private List<SurveyColumn> columns;

    /**
     * Filled only by indexRows, which must run before getRowByUUID is called.
     */
    private HashMap<String, SurveyRow> rowUUIDToRow;

    public static final String TYPE_TEXT = "text";
    public static final String TYPE_MATRIX = "matrix";
    public static final String TYPE_RATING = "rating";
    public static final String TYPE_CHECKBOX = "checkbox";
    public static final String TYPE_DROPDOWN = "dropdown";
    public static final String TYPE_COMMENT = "comment";
    public static final String TYPE_RADIOGROUP = "radiogroup";
    public static final String TYPE_MATRIX_DROPDOWN = "matrixdropdown";
    public static final String TYPE_MULTIPLE_TEXT = "multipletext";

    /**
     * For non-matrix questions slot 0 holds the answer; the matrix setters address slot row *
     * column count + column instead.
     */
    private List<SurveyAnswer> answers;
    /**
     * Stays UNDEFINED until getSubmittalStatus reads it from shared preferences or
     * setSubmittalStatus sets it.
     */
    private int submittalStatus = MySurveyState.SUBMITTAL_STATUS_UNDEFINED;

    /**
     * Gson uses this no-arg constructor when present, so deserialized questions start with one
     * empty answer slot for getAnswer and the slot-0 setters to write to.
     */
    public SurveyQuestion() {
        resetAnswers();
    }

    /**
     * Leaves answers null, so the answer methods need resetAnswers before use on instances built
     * this way.
     */
    public SurveyQuestion(String type, List<Object> choices) {
        this.type = type;
        this.choices = choices;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getType() {
        return this.type;
    }

    public String getName() {
        return this.name;
    }

    /**
     * Looks up title + "_survey"; the code treats a result equal to that key as no translation and
     * then falls back to the raw title.
     */
    public String getTitle() {
        String tempTitle = LocalizationManager.getString(this.title + _SURVEY);
        if (!tempTitle.equals(this.title + _SURVEY)) {
            return tempTitle;
        }
        return this.title;
    }

    /**
     * Same lookup as getTitle, with the "_profile" suffix.
     */
    public String getProfileTitle() {
        String tempTitle = LocalizationManager.getString(this.title + _PROFILE);
        if (!tempTitle.equals(this.title + _PROFILE)) {
            return tempTitle;
        }
        return this.title;
    }

    /**
     * Same lookup as getTitle, with the "_matching" suffix.
     */
    public String getMatchingTitle() {
        String tempTitle = LocalizationManager.getString(this.title + _MATCHING);
        if (!tempTitle.equals(this.title + _MATCHING)) {
            return tempTitle;
        }
        return this.title;
    }

    public String getTitleName() {
        return this.titleName;
    }

    public String getPlaceHolder() {
        return this.placeHolder;
    }

    public String getMininumRateDescription() {
        return this.mininumRateDescription;
    }

    public String getMaximumRateDescription() {
        return this.maximumRateDescription;
    }

    public List<SurveyAnswer> getAnswers() {
        return this.answers;
    }

    public SurveyAnswer getAnswer() {
        return this.answers.get(0);
    }

    public List<Object> getChoices() {
        return this.choices;
    }

    /**
     * For matrixdropdown each choice is stringified as is. Otherwise the choice is cast to a Gson
     * LinkedTreeMap and its "text" entry is taken. A failed cast falls back to the choice's own
     * string, so plain string choices still work.
     */
    public List<String> getChoicesTexts() {
        List<String> tempChoicesStr = new ArrayList<>();
        for (Object choice : this.choices) {
            if (this.type.equals(TYPE_MATRIX_DROPDOWN)) {
                tempChoicesStr.add(String.valueOf(choice));
            } else {
                try {
                    LinkedTreeMap choiceMap = (LinkedTreeMap) choice;
                    tempChoicesStr.add(String.valueOf(choiceMap.get(SurveyRow.TEXT)));
                } catch (Exception e) {
                    tempChoicesStr.add(String.valueOf(choice));
                }
            }
        }
        return tempChoicesStr;
    }

    /**
     * Parallel to getChoicesTexts but reads "value" entries, in the same order, so an index into
     * one list matches the other.
     */
    public List<String> getChoicesValues() {
        List<String> tempChoicesStr = new ArrayList<>();
        for (Object choice : this.choices) {
            if (this.type.equals(TYPE_MATRIX_DROPDOWN)) {
                tempChoicesStr.add(String.valueOf(choice));
            } else {
                try {
                    LinkedTreeMap choiceMap = (LinkedTreeMap) choice;
                    tempChoicesStr.add(String.valueOf(choiceMap.get(SurveyRow.VALUE)));
                } catch(Exception e) {
                    tempChoicesStr.add(String.valueOf(choice));
                }
            }
        }
        return tempChoicesStr;
    }

    /**
     * Maps text to value in a TreeMap, so entries are sorted by text and a repeated text keeps
     * only its last value. There is no cast fallback here, so a non-map choice outside
     * matrixdropdown throws ClassCastException.
     */
    public Map<String, String> getChoicesMap() {
        Map<String, String> tempChoicesMap = new TreeMap<>();
        for (Object choice : this.choices) {
            if (this.type.equals(TYPE_MATRIX_DROPDOWN)) {
                tempChoicesMap.put(String.valueOf(choice), String.valueOf(choice));
            } else {
                LinkedTreeMap choiceMap = (LinkedTreeMap) choice;
                tempChoicesMap.put(String.valueOf(choiceMap.get(SurveyRow.TEXT)), String.valueOf(choiceMap.get(SurveyRow.VALUE)));
            }
        }
        return tempChoicesMap;
    }

    /**
     * Returns the position within getChoicesValues, or -1 if absent; setAnswerIndex and addAnswer
     * take this same kind of index.
     */
    public int getChoiceIx(String valueStr) {
        return getChoicesValues().indexOf(valueStr);
    }

    /**
     * Same lookup within one matrix column's own choice values.
     */
    public int getChoiceIx(int col, String valueStr) {
        return this.columns.get(col).getChoicesValues().indexOf(valueStr);
    }

    public boolean getIsRequired() {
        return isRequired;
    }

    public String getInputType() {
        return inputType;
    }

    public List<SurveyColumn> getColumns() {
        return this.columns;
    }

    public void setColumns(List<SurveyColumn> columns) {
        this.columns = columns;
    }

    public void setRows(List<SurveyRow> rows) {
        this.rows = rows;
    }

    public List<SurveyRow> getRows() {
        return this.rows;
    }

    public List<SurveyColumn> getItems() {
        return this.items;
    }

    /**
     * Rebuilds the map from scratch, keyed by row value; for non-matrix types it stays empty, and
     * a duplicate row value keeps the last row.
     */
    public void indexRows() {
        rowUUIDToRow = new HashMap<>();
        if (isMatrix()) {
            for (SurveyRow row: rows) {
                rowUUIDToRow.put(row.getValue(), row);
            }
        }
    }

    public SurveyRow getRowByUUID(String uuid) {
        return rowUUIDToRow.get(uuid) ;
    }

    /**
     * Overwrites the value of slot 0.
     */
    public void setAnswerValue(String answerVal) {
        this.answers.get(0).setValue(answerVal);
    }

    /**
     * Stores the chosen choice's value in slot 0, using the same map-or-plain fallback as
     * getChoicesValues.
     */
    public void setAnswerIndex(int ansIx) {
        if (this.type.equals(TYPE_MATRIX_DROPDOWN)) {
            this.answers.get(0).setValue(String.valueOf(this.choices.get(ansIx)));
        } else {
            try {
                LinkedTreeMap choiceMap = (LinkedTreeMap) this.choices.get(ansIx);
                this.answers.get(0).setValue(String.valueOf(choiceMap.get(SurveyRow.VALUE)));
            } catch (Exception e) {
                this.answers.get(0).setValue(String.valueOf(this.choices.get(ansIx)));
            }
        }
    }


    /**
     * Single-select matrix cell: the row value becomes the slot's name and the column value
     * becomes its value. With 3 columns, row 1 and col 2 give slot 5, and any missing slots up to
     * it are padded with empty answers.
     */
    public void setAnswerIndex(int col, int row) {
        int ix = (this.columns.size() * row) + col;
        while (this.answers.size() <= ix) {
            this.answers.add(new SurveyAnswer());
        }
        this.answers.get(ix).setName(this.rows.get(row).getValue());
        this.answers.get(ix).setValue(String.valueOf(this.columns.get(col).getValue()));

    }

    /**
     * Dropdown matrix cell: the column name becomes the slot's name and the row value its rowName.
     * The value comes from the column's ansIx-th choice, which must be a map here.
     */
    public void setAnswerIndex(int col, int row, int ansIx) {
        int ix = (this.columns.size() * row) + col;
        while (this.answers.size() <= ix) {
            this.answers.add(new SurveyAnswer());
        }

        this.answers.get(ix).setName(this.columns.get(col).getName());
        this.answers.get(ix).setRowName(this.rows.get(row).getValue());
        LinkedTreeMap choiceMap = (LinkedTreeMap) this.columns.get(col).getChoices().get(ansIx);
        String value =  String.valueOf(choiceMap.get(SurveyRow.VALUE));
        this.answers.get(ix).setValue(value);

    }

    /**
     * Like the dropdown variant above, but stores a given value instead of a choice.
     */
    public void setAnswerValue(int col, int row, String value) {
        int ix = (this.columns.size() * row) + col;
        while (this.answers.size() <= ix) {
            this.answers.add(new SurveyAnswer());
        }

        this.answers.get(ix).setName(this.columns.get(col).getName());
        this.answers.get(ix).setRowName(this.rows.get(row).getValue());
        this.answers.get(ix).setValue(value);

    }

    /**
     * Pairs slot ix with column ix, so columns must be set and hold at least ix + 1 entries.
     */
    public void setAnswerValue(int ix, String value) {
        while (this.answers.size() <= ix) {
            this.answers.add(new SurveyAnswer());
        }
        this.answers.get(ix).setName(columns.get(ix).getName());
        this.answers.get(ix).setValue(value);
    }

    /**
     * An out-of-range slot yields an empty string instead of throwing.
     */
    public String getAnswerValue(int ix) {
        return ix <= (this.answers.size() - 1) ? this.answers.get(ix).getValue() : "";
    }

    /**
     * Appends, one per line, the titles of checkbox or radiogroup columns that have a slot in the
     * given row, whether or not that slot has values; answer values themselves are not included. A
     * null UUID gives null and no match gives an empty string.
     */
    public String getAnswerValueForRowUUID(String UUID) {
        if (UUID == null) {
            return null;
        }
        StringBuilder sbAnswer = new StringBuilder();
        for (SurveyAnswer answer : answers) {
            if (UUID.equals(answer.getRowName())) {
                SurveyColumn column = getColumnWithName(answer.getName());
                if (column != null && column.getCellType() != null && (column.getCellType().equals("checkbox") || column.getCellType().equals("radiogroup"))) {
                    sbAnswer.append(column.getTitle());
                    sbAnswer.append("\n");
                }
            }
        }

        return sbAnswer.toString();
    }

    /**
     * Returns the value of the first slot in the row whose column is a text cell, or null if there
     * is none.
     */
    public String getPriorityValueForRowUUID(String UUID) {
        if (UUID == null) {
            return null;
        }
        for (SurveyAnswer answer : answers) {
            if (UUID.equals(answer.getRowName())) {
                SurveyColumn column = getColumnWithName(answer.getName());
                if (column != null && column.getCellType() != null && column.getCellType().equals("text")) {
                    return answer.getValue();
                }
            }
        }

        return null;
    }

    /**
     * True when a slot for that column name and row has at least one value; rowUUID has equals
     * called on it, so it must be non-null once matching names exist.
     */
    public boolean hasAnswerForColumnUUID(String columnUUID, String rowUUID) {
        if (columnUUID == null) {
            return false;
        }
        for (SurveyAnswer answer : answers) {
            if (columnUUID.equals(answer.getName()) && rowUUID.equals(answer.getRowName()) && answer.hasValues()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same matching as hasAnswerForColumnUUID, returning that slot's value list, or null.
     */
    public List<String> getAnswerValueForColumnUUID(String columnUUID, String rowUUID) {
        if (columnUUID == null) {
            return null;
        }
        for (SurveyAnswer answer : answers) {
            if (columnUUID.equals(answer.getName()) && rowUUID.equals(answer.getRowName()) && answer.hasValues()) {
                return answer.getValues();
            }
        }
        return null;
    }

    /**
     * Linear scan by column name where the first match wins; null if columns hold none.
     */
    public SurveyColumn getColumnWithName(String name) {
        for (SurveyColumn column: columns) {
            if (column.getName().equals(name)) {
                return column;
            }
        }
        return null;
    }

    /**
     * Uses the same slot arithmetic as the setters; an out-of-range slot gives an empty string.
     */
    public String getAnswerValue(int col, int row) {
        int ix = row * this.columns.size() + col;
        return ix <= (this.answers.size() - 1) ? this.answers.get(ix).getValue() : "";
    }

    /**
     * Returns a new empty list when the slot is out of range.
     */
    public List<String> getAnswerValues(int col, int row) {
        List<String> values = new ArrayList<>();
        int ix = row * this.columns.size() + col;
        return ix <= (this.answers.size() - 1) ? this.answers.get(ix).getValues() : values;
    }

    /**
     * Returns the index of the first row with that value, or -1.
     */
    public int getRowIx(String rowValue) {
        for (SurveyRow row : this.rows) {
            if (row.getValue().equals(rowValue)) return this.rows.indexOf(row);
        }
        return -1;
    }

    /**
     * Returns the index of the first column with that value, or -1.
     */
    public int getColumnIx(String colValue) {
        for (SurveyColumn column : this.columns) {
            if (column.getValue().equals(colValue)) return this.columns.indexOf(column);
        }
        return -1;
    }

    /**
     * Multi-select add to slot 0. There is no cast fallback here, so a non-map choice outside
     * matrixdropdown throws.
     */
    public void addAnswer(int ix) {
        if (this.type.equals(TYPE_MATRIX_DROPDOWN)) {
            this.answers.get(0).addValue(String.valueOf(this.choices.get(ix)));
        } else {
            LinkedTreeMap choiceMap = (LinkedTreeMap) this.choices.get(ix);
            this.answers.get(0).addValue(String.valueOf(choiceMap.get(SurveyRow.VALUE)));
        }
    }

    /**
     * Adds one checkbox value to a matrix cell, padding slots the same way as the setters.
     */
    public void addAnswer(int col, int row, int ansIx) {
        LoggingUtils.logd("adding answer col " + col + " row " + row + " answer " + ansIx);

        int ix = (this.columns.size() * row) + col;
        while (this.answers.size() <= ix) {
            this.answers.add(new SurveyAnswer());
        }

        this.answers.get(ix).setName(this.columns.get(col).getName());
        this.answers.get(ix).setRowName(this.rows.get(row).getValue());
        String value = this.columns.get(col).getChoicesValues().get(ansIx);
        this.answers.get(ix).addValue(value);

    }

    /**
     * Same as the checkbox add above, but appends a given value instead of a choice.
     */
    public void addAnswerValue(int col, int row, String value) {
        int ix = (this.columns.size() * row) + col;
        while (this.answers.size() <= ix) {
            this.answers.add(new SurveyAnswer());
        }

        this.answers.get(ix).setName(this.columns.get(col).getName());
        this.answers.get(ix).setRowName(this.rows.get(row).getValue());

        this.answers.get(ix).addValue(value);

    }


    public void addAnswer(String value) {
        this.answers.get(0).addValue(value);
    }

    /**
     * Mirror of addAnswer(int): removes the choice's value from slot 0, with the same cast rule.
     */
    public void removeAnswer(int ix) {
        if (this.type.equals(TYPE_MATRIX_DROPDOWN)) {
            this.answers.get(0).removeValue(String.valueOf(this.choices.get(ix)));
        } else {
            LinkedTreeMap choiceMap = (LinkedTreeMap) this.choices.get(ix);
            this.answers.get(0).removeValue(String.valueOf(choiceMap.get(SurveyRow.VALUE)));
        }

    }

    /**
     * A slot that was never created is only logged, since that cell never received a value.
     */
    public void removeAnswer(int col, int row, int ansIx) {
        int ix = row * this.columns.size() + col;
        String value = this.columns.get(col).getChoicesValues().get(ansIx);
        LoggingUtils.logd("remove choice value " + value + " answer id " + ansIx + " ix "+ix);
        try {
            this.answers.get(ix).removeValue(value);
        } catch (IndexOutOfBoundsException e) {
            LoggingUtils.logd("IndexOutOfBounds exception");
        }
    }

    /**
     * Blanks every slot whose row name matches case-insensitively; the slots stay in place so
     * other slot positions don't shift.
     */
    public void resetAnswersForQuestionAtRow(String rowName){

        for(SurveyAnswer ans : answers){
            if( ans.getRowName()!= null && ans.getRowName().equalsIgnoreCase(rowName)){
                ans.setValue("");
            }
        }

    }

    /**
     * Replaces the list with one empty slot, discarding all matrix slots.
     */
    public void resetAnswers() {
        answers = new ArrayList<>();
        answers.add(new SurveyAnswer());
    }

    /**
     * Emits "name": and then the answers, skipping slots without values. Slots without a row name
     * are written in order. Slots with a row name are grouped per row: the first one opens "row":
     * (plus "{" for matrixdropdown) and later ones add a comma. For example, a matrixdropdown
     * question q with answers in columns A and B of row r1 gives "q":{"r1":{a,b}}, where a and b
     * are what getAnswerJSONArray(true) returns.
     */
    public String getAnswerJSON() {
        String ansStr = "\"" + this.name + "\":";

        // The outer braces appear only for matrixdropdown with more than one answer slot, or when
        // its single slot belongs to a row. The same test closes them below.
        boolean wrapAnswers = this.type.equals(TYPE_MATRIX_DROPDOWN) && (this.answers.size() > 1
                || (this.answers.size() == 1 && this.answers.get(0).getRowName() != null
                && !this.answers.get(0).getRowName().equals("")));
        if (wrapAnswers) {
            ansStr += "{";
        }

        // A HashMap, so row groups come out in no set order.
        Map<String, String> rowValues = new HashMap<String, String>();
        // Stays true only when no slot has values; a checkbox question then emits [] so the key
        // still has a value.
        boolean noAnswers = true;
        // Counts every answer written so far, row answers included, and decides the comma before
        // an unrowed answer.
        int j = 0;

        for (int i = 0; i < answers.size(); i++) {

            SurveyAnswer answer = answers.get(i);
            if (!answer.hasValues()) {
                continue;
            }
            noAnswers = false;

            if (answer.getRowName() != null && (!answer.getRowName().equals(""))) {
                String key = "\"" + answer.getRowName() + "\"";
                String jsonStr = "";
                if (rowValues.containsKey(key)) {
                    jsonStr += ",";
                } else  {
                    if (this.type.equals(TYPE_MATRIX_DROPDOWN)) {
                        rowValues.put(key, key + ":{");
                    } else {
                        rowValues.put(key, key + ":");
                    }
                }
                jsonStr += answer.getAnswerJSONArray(this.type.equals(TYPE_MATRIX_DROPDOWN) ? true : false);
                rowValues.put(key, rowValues.get(key) + jsonStr);
            } else {
                if (j > 0) {
                    ansStr += ",";
                }
                ansStr += answer.getAnswerJSONArray();
            }
            j++;
        }

        // Each row group is closed with "}" for matrixdropdown and removed from the map as it is
        // written.
        if (rowValues.size() > 0) {
            int i = 0;
            Iterator<Map.Entry<String, String>> it = rowValues.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = it.next();
                if (i > 0) {
                    ansStr += ",";
                }
                ansStr += entry.getValue();
                if (this.type.equals(TYPE_MATRIX_DROPDOWN)) {
                    ansStr += "}";
                }
                it.remove();
                i++;
            }
        }

        if (wrapAnswers) {
            ansStr += "}";
        }

        if (noAnswers && this.type.equals(TYPE_CHECKBOX)) {
            ansStr += "[]";
        }

        return ansStr;
    }

    /**
     * Both matrix kinds count, which decides whether indexRows fills its map.
     */
    public boolean isMatrix() {
        return  this.type.equals(TYPE_MATRIX) || this.type.equals(TYPE_MATRIX_DROPDOWN);
    }

    /**
     * On the first call it reads the status from the survey shared preferences under the
     * page-status key + "_" + name, defaulting to 0, and then returns the cached field.
     */
    public int getSubmittalStatus(Context context) {
        if (this.submittalStatus == MySurveyState.SUBMITTAL_STATUS_UNDEFINED) {
            final SharedPreferences prefs = context.getSharedPreferences(MySurveyState.SHARED_PREFERENCES_SURVEY, 0);
            this.submittalStatus = prefs.getInt(MySurveyState.PREFERENCE_PAGE_SUMBITTAL_STATUS + "_" + this.getName(), 0);
        }
        return this.submittalStatus;
    }

    public void setSubmittalStatus(int status) {
        this.submittalStatus = status;
    }
}
