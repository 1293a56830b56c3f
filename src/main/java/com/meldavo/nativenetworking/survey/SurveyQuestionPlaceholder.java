/*
 * Holds a display name paired with an answer value, plus a question or row uuid, a priority, an
 * optional matrix question uuid and a match flag. It is built either from a question, with the
 * name chosen by TYPE, or from explicit parts. Equality and the hash use only the name and value,
 * so placeholders that differ only in uuid, priority or match flag are equal.
 */
package com.meldavo.nativenetworking.survey;

import com.meldavo.LocalizationManager;
import com.meldavo.nativenetworking.json.SurveyQuestion;

public class SurveyQuestionPlaceholder {
    private String name;
    private String value;
    private String questionOrRowUUID;
    /**
     * Defaults to 4, which getPriorityString maps to the empty string. Only the explicit
     * constructor sets another value.
     */
    private int priority = 4;
    private String matrixQuestionUUID;
    private boolean isMatch;

    public SurveyQuestionPlaceholder(SurveyQuestion question, TYPE type, String questionUUID) {
        this.name = question.getTitle();
        switch (type) {
            case SURVEY:
                this.name = question.getTitle();
                break;
            case PROFILE:
                this.name = question.getProfileTitle();
                break;
            case MATCHING:
                this.name = question.getMatchingTitle();
                break;
        }
        // The answer value is taken once, when the object is built.
        this.value = question.getAnswer().getValue();
        this.questionOrRowUUID = questionUUID;
    }

    public SurveyQuestionPlaceholder(String name,String value,String rowUUID, int priority) {
        this.name = name;
        this.value = value;
        this.questionOrRowUUID = rowUUID;
        this.priority = priority;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    public String getQuestionOrRowUUID() {
        return questionOrRowUUID;
    }

    public String getMatrixQuestionUUID() {
        return matrixQuestionUUID;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Priorities 1 to 3 map to localized high, medium and low labels. Any other number, including
     * the default 4, returns "".
     */
    public String getPriorityString() {
        String returnValue = "";
        switch (getPriority()) {
            case 1 :
                returnValue = LocalizationManager.getString("survey_prio_high");
                break;
            case 2 :
                returnValue = LocalizationManager.getString("survey_prio_medium");
                break;
            case 3 :
                returnValue =  LocalizationManager.getString("survey_prio_low");
                break;
        }
        return returnValue;
    }

    public void setMatrixQuestionUUID(String matrixQuestionUUID) {
        this.matrixQuestionUUID = matrixQuestionUUID;
    }

    public boolean isMatch() {
        return isMatch;
    }

    public void setIsMatch(boolean isMatch) {
        this.isMatch = isMatch;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof SurveyQuestionPlaceholder))
            return false;
        SurveyQuestionPlaceholder qp = (SurveyQuestionPlaceholder) obj;
        // The name is compared with equals on the other object's name, so a null name there
        // throws. Values match when both are null or when they are equal strings.
        return qp.name.equals(this.name) && ((qp.value==null && this.value==null) || (qp.value!=null && qp.value.equals(this.value)));
    }
    @Override
    public int hashCode() {
        // Combines the same two fields that equals compares, using 17 and 31, so equal
        // placeholders get equal hashes.
        int result = 17;
        result = 31 * result + this.name.hashCode();
        result = 31 * result + (this.value == null ? 0 : this.value.hashCode());
        return result;
    }

    public enum TYPE { SURVEY, PROFILE, MATCHING }
}
