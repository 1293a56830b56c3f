/*
 * Turns survey definitions and stored answer JSON into lists for display and into match figures.
 * The two getDisplayableQuestionsList overloads walk a survey's question map. They expand each
 * matrix-dropdown question into one entry per answered row through addMatrixQuestions, and keep
 * the other answered questions that isDisplayable accepts. getFinalDisplayableList then flags the
 * matches and sorts the list by priority. The JSON helpers parse answer strings and flatten nested
 * objects into dotted keys. calculateMatchingSurveyScore compares two such flattenings, and the
 * job-title helpers find the job-level question and the index of its answered choice.
 */
package com.meldavo.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.database.MySurveyState;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.json.SurveyAnswer;
import com.meldavo.nativenetworking.json.SurveyData;
import com.meldavo.nativenetworking.json.SurveyPage;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.survey.SurveyQuestionPlaceholder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class SurveyUtils {

    private static Gson GSON = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

    /**
     * Marks each entry of fullList as matching when matchList contains it, using the placeholders'
     * equals. It then sorts fullList in place by ascending priority and returns that same list,
     * not a copy. Collections.sort is stable, so entries with equal priority keep their prior
     * relative order.
     */
    public static List<SurveyQuestionPlaceholder> getFinalDisplayableList(List<SurveyQuestionPlaceholder> fullList, List<SurveyQuestionPlaceholder> matchList) {
        for (SurveyQuestionPlaceholder question : fullList) {
            if (matchList.contains(question)) {
                question.setIsMatch(true);
            } else {
                question.setIsMatch(false);
            }
        }

        // finally sort here
        Collections.sort(fullList, new Comparator<SurveyQuestionPlaceholder>() {
            @Override
            public int compare(SurveyQuestionPlaceholder surveyQuestionPlaceholder, SurveyQuestionPlaceholder surveyQuestionPlaceholder1) {
                // Subtraction gives a negative result when the first priority is lower, so
                // priority 1 sorts before priority 2.
                return surveyQuestionPlaceholder.getPriority() - surveyQuestionPlaceholder1.getPriority();
            }
        });

        return fullList;
    }

    /**
     * Builds placeholders from the survey's question map, and an absent data object yields an
     * empty list. The type is PROFILE when attendeeUUID equals the logged-in attendee's UUID,
     * ignoring case, and MATCHING otherwise. Iteration follows HashMap order, which is
     * unspecified, so the result needs sorting afterwards, for example through
     * getFinalDisplayableList.
     */
    public static List<SurveyQuestionPlaceholder> getDisplayableQuestionsList(SurveyState surveyState, String attendeeUUID) {
        HashMap<String, SurveyQuestion> allQuestions = new HashMap<>();

        if (surveyState.getData() != null) {
            allQuestions = surveyState.getData().getQuestionUUIDToQuestion();
        }

        SurveyQuestionPlaceholder.TYPE type = EventsManager.getInstance().getLoggedAttendee().getUuid().equalsIgnoreCase(attendeeUUID) ?
                SurveyQuestionPlaceholder.TYPE.PROFILE : SurveyQuestionPlaceholder.TYPE.MATCHING;

        List<SurveyQuestionPlaceholder> displayableList = new ArrayList<>();
        for (String key : allQuestions.keySet()) {
            SurveyQuestion question = allQuestions.get(key);
            // Syncs this attendee's locally stored answers into the question first, so the answer
            // checks below see them.
            surveyState.synchronizeQuestionAnswersWithLocal(question, attendeeUUID);

            if (question.getType().equals("matrixdropdown")) {
                // A matrix question is represented only by its answered rows, never as one entry
                // of its own.
                addMatrixQuestions(displayableList, question);
            } else if (isDisplayable(question)) {
                displayableList.add(new SurveyQuestionPlaceholder(question, type, key));
            }
        }

        return displayableList;
    }

    /**
     * Same walk as the overload above, but local answers are not synced and every non-matrix entry
     * is typed PROFILE.
     */
    public static List<SurveyQuestionPlaceholder> getDisplayableQuestionsList(MySurveyState surveyState) {
        HashMap<String, SurveyQuestion> allQuestions = new HashMap<>();

        if (surveyState.getData() != null) {
            allQuestions = surveyState.getData().getQuestionUUIDToQuestion();
        }

        List<SurveyQuestionPlaceholder> displayableList = new ArrayList<>();
        for (String key : allQuestions.keySet()) {
            SurveyQuestion question = allQuestions.get(key);

            if (question.getType().equals("matrixdropdown")) {
                addMatrixQuestions(displayableList, question);
            } else if (isDisplayable(question)) {
                displayableList.add(new SurveyQuestionPlaceholder(question, SurveyQuestionPlaceholder.TYPE.PROFILE, key));
            }
        }

        return displayableList;
    }

    /**
     * Only the seven listed types can be shown, and only when the question has an answer with a
     * non-null value. Any other type, matrixdropdown included, returns false.
     */
    private static boolean isDisplayable(SurveyQuestion question) {
        boolean result = false;
        // for all question types that should be shown, verify answers are not empty, if they are not show them
        switch (question.getType()) {
            case "radiogroup":
            case "checkbox":
            case "dropdown":
            case "rating":
            case "comment":
            case "text":
            case "multipletext": {
                if (question.getAnswer() != null && question.getAnswer().getValue() != null) {
                    result = true;
                }
                break;
            }
            default:
                break;
        }
        return result;
    }

    /**
     * Adds one placeholder per row whose answer is non-empty. Each placeholder gets the row text,
     * the row value, a null type and the row's parsed priority, and it records the parent question
     * name as its matrix UUID.
     */
    private static void addMatrixQuestions(List<SurveyQuestionPlaceholder> displayableList, SurveyQuestion question) {
        for (SurveyRow item : question.getRows()) {
            // this returns the answer from a certain row
            String optionQuestionAnswer = question.getAnswerValueForRowUUID(item.getValue());
            String priority = question.getPriorityValueForRowUUID(item.getValue());
            // Default priority for when the row's priority string is null or not an integer;
            // parseInt throws in that case and the catch keeps 2. For example, "5" gives 5 and
            // "high" gives 2.
            int priorityInt = 2;
            try {
                // priority int would be parsed and set only if valid
                priorityInt = Integer.parseInt(priority);
            } catch (Exception e) {
            }
            if (!TextUtils.isEmpty(optionQuestionAnswer)) {
                SurveyQuestionPlaceholder questionPlaceholder = new SurveyQuestionPlaceholder(item.getText(), null, item.getValue(), priorityInt);
                questionPlaceholder.setMatrixQuestionUUID(question.getName());
                // Inserting at index 0 puts rows ahead of everything already in the list and
                // reverses their order, so answered rows A, B, C end up as C, B, A.
                displayableList.add(0, questionPlaceholder);
            }
        }
    }

    /**
     * Returns the percentage of the local user's flattened answers that the remote user answered
     * with the identical string, truncated to an int. Example: local {q1:a, q2:b, q3:c} and remote
     * {q1:a, q2:x} give 1 of 3, which is 33.33, so the result is 33. Keys that only the remote
     * side has are ignored. If either string is null or empty, the result is 0.
     */
    public static int calculateMatchingSurveyScore(String localUserSurveyAnswersJsonString,
                                                   String remoteUserSurveyAnswersJsonString) {
        if (!TextUtils.isEmpty(localUserSurveyAnswersJsonString) && !TextUtils.isEmpty(remoteUserSurveyAnswersJsonString)) {
            HashMap<String, String> localUserAnswers = getAnswersFromJsonQuestionAnswerString(localUserSurveyAnswersJsonString);
            HashMap<String, String> remoteUserAnswers = getAnswersFromJsonQuestionAnswerString(remoteUserSurveyAnswersJsonString);

            int totalNumberOfQuestions = localUserAnswers.size();
            int numCorrectAnswers = 0;
            for (String key : localUserAnswers.keySet()) {
                if (remoteUserAnswers.containsKey(key)) {
                    if (remoteUserAnswers.get(key).equals(localUserAnswers.get(key))) {
                        numCorrectAnswers++;
                    }
                }
            }
            // If parsing yields no local answers, 0 / 0.0 is NaN, and the int cast turns NaN into
            // 0.
            int score = (int) ((numCorrectAnswers / (double) totalNumberOfQuestions) * 100);
            return score;
        }
        return 0;
    }

    /**
     * Expects a JSON array whose first element is an object with an "answers_json" field, and that
     * field holds JSON object text. Any parse error is logged, and whatever was collected so far
     * is returned, usually an empty list.
     */
    public static List<SurveyAnswer> getAnswersFromJsonString(String surveyAnswersJson) {
        List<SurveyAnswer> list = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(surveyAnswersJson);
            JSONObject obj = new JSONObject(jsonArray.getString(0));
            String answersJson = obj.getString("answers_json");
            JSONObject answerObj = new JSONObject(answersJson);
            list.addAll(getAnswersFromJsonAnswersString(answerObj, ""));
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return list;
    }

    /**
     * Flattens one answers object into SurveyAnswer entries. Each value is read as a string and
     * tokenized again. JSON object text recurses with this key as the prefix. Text that tokenizes
     * to a string is kept with its raw value. Numbers, booleans, arrays, null and empty text are
     * dropped. Only the immediate parent key is used as the prefix, so {"a":{"b":{"c":"v"}}}
     * yields the name "b.c".
     */
    public static List<SurveyAnswer> getAnswersFromJsonAnswersString(JSONObject obj, String baseName) {
        List<SurveyAnswer> list = new ArrayList<>();
        try {
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String name = it.next();
                String val = obj.getString(name);
                JSONTokener tokener = new JSONTokener(val);
                // more() is false for empty text, so an empty answer adds nothing.
                if (tokener.more()) {
                    Object nextVal = tokener.nextValue();
                    if (nextVal instanceof JSONObject) {
                        JSONObject jsonObject = new JSONObject(nextVal.toString());
                        list.addAll(getAnswersFromJsonAnswersString(jsonObject, name));
                    } else if (nextVal instanceof String) {
                        SurveyAnswer answer = new SurveyAnswer();
                        answer.setName(TextUtils.isEmpty(baseName) ? name : baseName + "." + name);
                        answer.setRowName(TextUtils.isEmpty(baseName) ? name : baseName + "." + name);
                        answer.setValue(val);
                        list.add(answer);
                    }
                }
            }
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return list;
    }

    /**
     * Map counterpart of getAnswersFromJsonString, taking input of the same shape. Keys are the
     * dotted names and values are the raw answer strings.
     */
    public static HashMap<String, String> getAnswersFromJsonQuestionAnswerString(String surveyAnswersJson) {
        HashMap<String, String> map = new HashMap<>();
        try {
            JSONArray jsonArray = new JSONArray(surveyAnswersJson);
            JSONObject obj = new JSONObject(jsonArray.getString(0));
            String answersJson = obj.getString("answers_json");
            JSONObject answerObj = new JSONObject(answersJson);
            map.putAll(getAnswersFromJsonQuestionAnswerString(answerObj, ""));
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return map;
    }

    /**
     * Uses the same flattening rules as getAnswersFromJsonAnswersString. When two paths flatten to
     * the same key, the one iterated later overwrites the earlier one.
     */
    public static HashMap<String, String> getAnswersFromJsonQuestionAnswerString(JSONObject obj, String baseName) {
        HashMap<String, String> map = new HashMap<>();
        try {
            for (Iterator<String> it = obj.keys(); it.hasNext(); ) {
                String name = it.next();
                String val = obj.getString(name);
                JSONTokener tokener = new JSONTokener(val);
                if (tokener.more()) {
                    Object nextVal = tokener.nextValue();
                    if (nextVal instanceof JSONObject) {
                        JSONObject jsonObject = new JSONObject(nextVal.toString());
                        map.putAll(getAnswersFromJsonQuestionAnswerString(jsonObject, name));
                    } else if (nextVal instanceof String) {
                        map.put(TextUtils.isEmpty(baseName) ? name : baseName + "." + name, val);
                    }
                }
            }
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
        return map;
    }

    /**
     * Concatenates the questions of every page in page order.
     */
    public static List<SurveyQuestion> getAllQuestions(SurveyData data) {
        List<SurveyQuestion> questionsList = new ArrayList<>();
        for (SurveyPage page : data.getPages()) {
            questionsList.addAll(page.getQuestions());
        }
        return questionsList;
    }

    /**
     * Returns the name of the last question whose title contains either marker text, with a
     * case-sensitive match, or null when no title does.
     */
    public static String getJobTitleUuid(SurveyData data) {
        HashMap<String, String> nameToUuidMap = new HashMap<>();

        String jobTitleId = null;

        for (SurveyQuestion question : getAllQuestions(data)) {
            if (question.getTitle() != null && (question.getTitle().contains("job_level") || question.getTitle().contains("How would you best describe your job level"))) {
                jobTitleId = question.getName();
            }
        }

        return jobTitleId;
    }

    /**
     * Returns the position of the answered job title among the choices of the job-level
     * question.
     */
    public static int getJobTitleIndex(Context context, String answers) {
        // Maps each non-null choice text of the job-level question to its position, counted over
        // non-null choices only; a repeated text keeps its last position. Example: choices
        // ["Junior", null, "Senior"] map "Senior" to 1.
        Map<String, Integer> map = new HashMap<>();
        String jobTitle = null;
        try {
            String customSurveyUUID = Utils.getDefaultSurveyUUID(context);
            MySurveyState mySurveyState = MySurveyState.getInstanceForMySurvey(customSurveyUUID, context);
            SurveyData data = mySurveyState.getData();
            String jobTitleUuid = SurveyUtils.getJobTitleUuid(data);
            jobTitle = SurveyUtils.getJobTitleFromAnswersString(answers, jobTitleUuid);
            for (SurveyQuestion question : SurveyUtils.getAllQuestions(data)) {
                // Skips every question except the job-level one; a null UUID skips them all and
                // leaves the map empty.
                if (jobTitleUuid == null || !jobTitleUuid.equals(question.getName())) {
                    continue;
                }
                int count = 0;
                for (String str : question.getChoicesTexts()) {
                    if (str != null) {
                        map.put(str, count);
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            // A failure anywhere above still falls through to the lookup below with whatever the
            // map holds.
            e.printStackTrace();
        }
        // A null job title is never a key, since only non-null texts are put into the map. A null
        // or unmatched title therefore reaches the fallback.
        if (map.containsKey(jobTitle)) {
            return map.get(jobTitle);
        }
        // fallback index when the job title is unknown
        return 10;
    }

    /**
     * Reads the answer stored under jobElementUuid in the first element's "answers_json". Missing,
     * empty or unparsable input returns null. Exceptions, such as a missing first object, are
     * printed and swallowed.
     */
    public static String getJobTitleFromAnswersString(String answersString, String jobElementUuid) {
        String jobTitle = null;
        try {
            if (answersString != null) {
                String answerJson = new JSONArray(answersString).optJSONObject(0).optString("answers_json");
                JSONObject answerObject = new JSONObject(answerJson);
                jobTitle = answerObject.optString(jobElementUuid);
                // optString returns an empty string for an absent key; it is turned into null
                // here, so callers only need to test for null.
                jobTitle = TextUtils.isEmpty(jobTitle) ? null : jobTitle;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jobTitle;
    }
}
