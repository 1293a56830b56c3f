/*
 * Binds one attendee to one survey. It loads the stored Survey, parses its data into SurveyData,
 * and reconciles answers from the server or from SharedPreferences with the in-memory
 * SurveyQuestion objects. Callers must run instantiateSurvey before any answer sync or page
 * lookup, because those read surveyData; getInstanceForSurvey runs the steps in that order. Remote
 * answers that differ from the current ones are written to preferences under the attendee-scoped
 * key and announced with one broadcast per affected page. A lazily created Volley queue is held
 * for survey network requests.
 */
package com.meldavo.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.json.JSONValueParser;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyData;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.json.SurveyScreen;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Per-survey state. It loads a survey from the database, parses its data with Gson, and keeps
 * answers in the "surveyPreferences" SharedPreferences file under keys of the form
 * "pageResult_<question>" (answers of the given attendee from the server: "pageResult_<question>_<attendee>").
 */
public class SurveyState {

    /**
     * Prefix for answer keys. For example, question "q1" and attendee "a7" give
     * "pageResult_q1_a7", and the attendee-less form is "pageResult_q1".
     */
    public static String PREFERENCE_PAGE_RESULT = "pageResult";
    public static String PREFERENCE_PAGE_SUMBITTAL_STATUS = "pageSubmittalStatus";

    public static String SHARED_PREFERENCES_SURVEY = "surveyPreferences";

    /**
     * The loading, preference and broadcast methods return early when this is null.
     */
    private Context context;

    private RequestQueue requestQueue;

    private Gson gson;

    private String firstPageHtml;
    private String firstPageButtonText;
    private String lastPageHtml;
    private String lastPageButtonText;
    private String lastPageButtonTarget;

    /**
     * Set by instantiateSurvey; persistQuestion appends it to the answer keys it writes.
     */
    private String attendeeUUID;
    private String surveyUUID;

    /**
     * Int extra on the BROADCAST_SURVEY_DOWNLOAD_FINISHED intent, carrying the id of a page whose
     * question changed.
     */
    public static final String INTENT_SURVEY_PAGE_UPDATE = "intent_survey_page_update";

    /**
     * Stays null until instantiateSurvey finds the survey. getPageCount then reports 0, while
     * getScreen, getQuestion and the answer sync dereference it, so they need a loaded survey.
     */
    private SurveyData surveyData;

    /**
     * Order matters, because the sync step looks up questions in surveyData and only
     * instantiateSurvey fills it. answersJson is expected to be a JSON array whose first element
     * is a string holding an object with an "answers_json" entry.
     */
    public static SurveyState getInstanceForSurvey(Context context, String attendeeUUID, String surveyUUID, String answersJson, boolean isRemoteAnswer) {
        SurveyState surveyState = new SurveyState(context);
        surveyState.instantiateSurvey(attendeeUUID, surveyUUID);
        surveyState.synchronizeAnswers(answersJson, isRemoteAnswer);
        return surveyState;
    }

    /**
     * Created on the first call from the application context and started at once. It stays null
     * while context is null.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null && context != null) {
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), "survey", 2, false, false);
            RequestQueue requestQueue = this.requestQueue;
            requestQueue.start();
        }
        return requestQueue;
    }

    /**
     * Requires a non-null context, because getRequestQueue returns null without one.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        RequestQueue requestQueue = getRequestQueue();
        requestQueue.add(req);
    }

    public SurveyState(Context context) {
        this.context = context;
        LoggingUtils.logi("Instantiating new MySurveyState singleton");
    }

    /**
     * With a null context nothing is recorded, not even the two UUIDs.
     */
    public void instantiateSurvey(String attendeeUUID, String surveyUUID) {
        if (context == null) {
            return;
        }
        this.surveyUUID = surveyUUID;
        this.attendeeUUID = attendeeUUID;

        LoggingUtils.logi("Loading survey with uuid " + surveyUUID);

        requestQueue = getRequestQueue();
        Survey survey = Survey.getSurveyFromDB(context, surveyUUID);

        if (survey != null) {
            // This Gson reads only fields marked @Expose. It is kept for getGson and stays null
            // when the survey is not in the database.
            gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();
            surveyData = gson.fromJson(survey.getData(), SurveyData.class);
            firstPageHtml = survey.getFirstPageHtml();
            firstPageButtonText = survey.getFirstPageButtonText();
            lastPageHtml = survey.getLastPageHtml();
            lastPageButtonText = survey.getLastPageButtonText();
            lastPageButtonTarget = survey.getLastPageButtonTarget();
            surveyData.extrapolatePages();
        } else {
            LoggingUtils.logi("Could not find survey with " + this.surveyUUID + " in DB");
        }
    }

    public int getPageCount() {
        return surveyData != null ? surveyData.getPageCount() : 0;
    }

    public SurveyData getData() {
        return surveyData;
    }

    /**
     * Uses a two-step lookup: the page position maps to a question or row UUID, and that UUID maps
     * to a screen. A missing screen is logged and returned as null.
     */
    public SurveyScreen getScreen(int position) {
        String questionUUID = surveyData.getQuestionOrRowUUIDFromPageId(position);
        SurveyScreen screen = surveyData.getScreenForUUID(questionUUID);
        if (screen == null) {
            LoggingUtils.logi("no survey question found for pageId " + position);
        }
        return screen;
    }

    public SurveyQuestion getQuestion(int position) {
        return surveyData.getQuestionOfScreenPageId(position);
    }

    //method to save the current question's saved state
    public boolean persistQuestionOnUpdate(String json, String questionUUID) {
        // Writes under the attendee-less key "pageResult_<uuid>" only when json differs from the
        // stored value (a missing value counts as ""). Returns true exactly when it wrote, so
        // callers refresh only on change. For example, if "q1":"no" is stored, passing "q1":"yes"
        // writes and returns true, and passing the same value again returns false. Returns false
        // without a context.
        if (context == null) {
            return false;
        }
        boolean shouldPerformRefresh = false;

        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        if (!prefs.getString(PREFERENCE_PAGE_RESULT + "_" + questionUUID, "").equals(json)) {
            shouldPerformRefresh = true;
            LoggingUtils.logd("Persisting question on update : " + json + " uuid: " + questionUUID);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(PREFERENCE_PAGE_RESULT + "_" + questionUUID , json);
            // apply updates the in-memory preferences at once and writes to disk in the
            // background, so an immediate read sees the new value.
            editor.apply();
        }

        return shouldPerformRefresh;
    }

    /**
     * Stores the answer under the attendee-scoped key. getAnswerJSON(questionId, questionUUID)
     * reads this same key when its second argument is the attendee UUID.
     */
    private void persistQuestion(String json, String questionUuid) {
        if (context == null) {
            return;
        }
        LoggingUtils.logd("Persisting json : " + json + " on questionUUID " + questionUuid);
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE).edit();
        editor.putString(PREFERENCE_PAGE_RESULT + "_" + questionUuid + "_" + attendeeUUID, json);
        editor.apply();
    }

    /**
     * Normalises the stored fragment so JSONObject can parse it. A missing value or the literal
     * "null" both give "". A bare fragment such as "q1":"yes" is wrapped to {"q1":"yes"}, and text
     * already starting with "{" is returned as is. Returns null without a context.
     */
    public String getAnswerJSON(String questionId, String questionUUID) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String json = prefs.getString(PREFERENCE_PAGE_RESULT + "_" + questionId + "_" + questionUUID, "") ;
        if (json.equals("null")) {
            json = "";
        }
        if (!json.equals("") && !json.startsWith("{")) {
            json = "{" + json + "}";
        }
        return json;
    }

    /**
     * Replays a locally saved answer into the question with isRemote false, so nothing is
     * persisted or broadcast. Empty and "{}" answers are skipped, and unparsable text is only
     * logged.
     */
    public void synchronizeQuestionAnswersWithLocal(SurveyQuestion question, String questionUUID) {
        String json = getAnswerJSON(question.getName(), questionUUID);
        if (!json.equals("") && !json.equals("{}")) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
                synchronizeAnswers(question, jsonObject, false);
            } catch (JSONException e) {
                LoggingUtils.logd("Could not parse JSON " + json);
            }
        }
    }

    /**
     * Applies the same normalisation as the two-argument form, but to the attendee-less key that
     * persistQuestionOnUpdate writes.
     */
    public String getAnswerJSON(String questionId) {
        if (context == null) {
            return null;
        }
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String json = prefs.getString(PREFERENCE_PAGE_RESULT + "_" + questionId, "");
        if (json.equals("null")) {
            json = "";
        }
        if (!json.equals("") && !json.startsWith("{")) {
            json = "{" + json + "}";
        }
        return json;
    }

    /**
     * Local counterpart for the attendee-less key, with the same skipping and error handling as
     * synchronizeQuestionAnswersWithLocal.
     */
    public void synchronizeMyQuestionAnswersWithLocal(SurveyQuestion question) {
        String json = getAnswerJSON(question.getName());
        if (!json.equals("") && !json.equals("{}")) {
            JSONObject jsonObject = null;
            try {
                jsonObject = new JSONObject(json);
                synchronizeAnswers(question, jsonObject, false);
            } catch (JSONException e) {
                LoggingUtils.logd("Could not parse JSON " + json);
            }
        }
    }

    public Gson getGson() {
        return gson;
    }

    /**
     * Stores an int under any caller-chosen key in the survey preferences file.
     */
    public void putIntSharedPreferences(String preferenceKey, int value) {
        if (context == null) {
            return;
        }
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE).edit();
        editor.putInt(preferenceKey, value);
        editor.apply();
    }

    /**
     * Clears every key in the survey preferences file, including both attendee-scoped and
     * attendee-less answers.
     */
    public static void clearSavedQuestionAnswers(Context context) {
        if (context == null) {
            return;
        }
        context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Uses only the first array element. Any failure, including null or malformed input or an
     * empty array, is swallowed and leaves all answers untouched.
     */
    public void synchronizeAnswers(String answersJson, boolean isRemoteAnswer) {
        try {
            JSONArray jsonArray = new JSONArray(answersJson);
            JSONObject surveyJSONObject = new JSONObject(jsonArray.getString(0));
            synchronizeAnswers(surveyJSONObject, isRemoteAnswer);
        } catch (Throwable e) { }
    }

    /**
     * The "answers_json" value is itself a JSON string, so it is parsed a second time. Each key is
     * looked up as a question UUID, and unknown keys are skipped. The whole answers object is
     * handed on, so the per-question parser picks out the matching entry. An exception stops the
     * remaining keys and is only logged.
     */
    public void synchronizeAnswers(JSONObject answerJSONObject, boolean isRemoteAnswer) {
        try {
            JSONObject answersJSON = new JSONObject(answerJSONObject.getString("answers_json"));
            Iterator<String> iterator = answersJSON.keys();
            while (iterator.hasNext()) {
                String questionId = iterator.next();
                SurveyQuestion question = surveyData.getQuestionByUUID(questionId);
                if (question != null) {
                    synchronizeAnswers(question, answersJSON, isRemoteAnswer);
                }
            }
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
    }

    /**
     * Builds a "name":value fragment from the incoming value and compares it as text with
     * question.getAnswerJSON(). Only a textual difference resets and reloads the question's
     * answers. Arrays, plain strings and, for questions with rows, objects are read.
     */
    public void synchronizeAnswers(SurveyQuestion question, JSONObject jsonAnswersObject, boolean isRemote) {
        if (context == null) {
            return;
        }
        LoggingUtils.logd("synchronize answers for question " + question.getName());
        String questionName = question.getName();
        JSONValueParser valueParser = new JSONValueParser(jsonAnswersObject, questionName);
        LoggingUtils.logd("Question name found: " + questionName + ", value: " + valueParser.stringValue);
        String received_json = "";
        if (valueParser.isArray) {
            received_json = "\"" + questionName + "\":" + valueParser.stringValue;
        } else if (valueParser.isString){
            // Backslashes are escaped before quotes so the quote escapes are not doubled. For
            // example, He said "hi" for question q1 becomes "q1":"He said \"hi\"".
            received_json = "\"" + questionName + "\":\"" + valueParser.stringValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }else {
            received_json = "\"" + questionName + "\":" + valueParser.stringValue;
        }
        String existing_json = question.getAnswerJSON();
        LoggingUtils.logd("json remote/local " + received_json + " / " + existing_json);
        try {
            if (!existing_json.equals(received_json)) {
                LoggingUtils.logd("found different answer json, is remote: " + isRemote);
                // The reset comes first so the new answers replace the old ones instead of adding
                // to them.
                question.resetAnswers();

                if (valueParser.isArray) {
                    for (int j=0; j<valueParser.arrayValue.length(); j++) {
                        Object obj = valueParser.arrayValue.get(j);
                        // Only string elements become answers; numbers or nested values in the
                        // array are dropped.
                        if (obj instanceof String) {
                            question.addAnswer((String) obj);
                        }

                    }
                } else if (valueParser.isString) {
                    question.addAnswer(valueParser.stringValue);
                } else if (question.getRows() != null) {
                    LoggingUtils.logd("parsing matrix type");
                    //matrix types...
                    for (SurveyRow row : question.getRows()) {
                        // For "matrix", the object maps each row value to one chosen column value.
                        // For example, {"r1":"good"} sets the cell at the row index of r1 and the
                        // column index of good.
                        if (question.getType().equals("matrix")) {
                            if (valueParser.objectValue.has(row.getValue())) {
                                String value = valueParser.objectValue.getString(row.getValue());
                                LoggingUtils.logd("found row value " + row.getValue() + " : " + value);
                                int rowIx = question.getRowIx(row.getValue());
                                int colIx = question.getColumnIx(value);
                                question.setAnswerValue(colIx, rowIx, value);
                            }
                        } else if (question.getType().equals("matrixdropdown")) {
                            // For "matrixdropdown", each row value maps to an object keyed by
                            // column name, whose entry is either an array of choices or a single
                            // value.
                            if (valueParser.objectValue.has(row.getValue())) {
                                JSONObject innerJSONObject = valueParser.objectValue.getJSONObject(row.getValue());
                                LoggingUtils.logd("matrix dropdown, found row object for " + row.getValue());
                                // colIx counts positions in getColumns and is incremented for
                                // every column, matched or not, so it follows column order instead
                                // of counting answers found.
                                int colIx = 0;
                                for (SurveyColumn column : question.getColumns()) {
                                    if (innerJSONObject.has(column.getName())) {
                                        int rowIx = question.getRowIx(row.getValue());
                                        LoggingUtils.logd("found value(s) for column " + column.getName());
                                        try {
                                            // getJSONArray throws when the entry is not an array,
                                            // which sends single values to the catch below.
                                            JSONArray array = innerJSONObject.getJSONArray(column.getName());
                                            LoggingUtils.logd("is an array value");
                                            for (int i=0; i<array.length(); i++) {
                                                String value = array.getString(i);
                                                // Array entries outside the column's choice values
                                                // are ignored. Accepted entries are added, so a cell
                                                // can hold several answers.
                                                if (column.getChoicesValues().contains(value)) {
                                                    LoggingUtils.logd("found answer " + value + " col " + colIx + " row " + rowIx);
                                                    question.addAnswerValue(colIx, rowIx, value);
                                                }
                                            }
                                        } catch (JSONException e) {
                                            LoggingUtils.logd("not an array value");
                                            try {
                                                String value = innerJSONObject.getString(column.getName());
                                                question.setAnswerValue(colIx, rowIx, value);
                                                LoggingUtils.logd("string value found " + value + " col " + colIx + " row " + rowIx);
                                            } catch (JSONException e1) {
                                                LoggingUtils.logd("not a string value");
                                                try {
                                                    LoggingUtils.logd("type is " + innerJSONObject.getClass());
                                                    String value = innerJSONObject.getString(column.getName());
                                                    question.setAnswerValue(colIx, rowIx, value);
                                                    LoggingUtils.logd("string value found " + value + " col " + colIx + " row " + rowIx);
                                                } catch (JSONException e2) {
                                                    LoggingUtils.logd("can't parse");
                                                }
                                            }
                                        }
                                    }
                                    colIx++;
                                }
                            }
                        }
                    }
                }
                // Only remote answers are persisted, under the attendee-scoped key, and announced.
                // One broadcast is sent per page that shows the question, so a question on two
                // pages yields two intents.
                if (isRemote) {
                    persistQuestion(question.getAnswerJSON(), question.getName());
                    for (int pageId : surveyData.getPagesOfQuestion(question.getName())) {
                        Intent intent = new Intent("BROADCAST_SURVEY_DOWNLOAD_FINISHED");
                        intent.putExtra(INTENT_SURVEY_PAGE_UPDATE, pageId);
                        context.sendBroadcast(intent);
                    }
                }
            } else {
                LoggingUtils.logd("no differences found in json");
            }
        } catch (JSONException e) {
            LoggingUtils.loge("Error parsing json " + e.getMessage(), e);
        }
    }

    /**
     * Expects an array of one-key objects; for example, [{"a":1},{"b":2}] gives {a=1, b=2}. Only
     * the first name of each object is read, and a repeated key keeps its last value. A parse
     * error or a non-integer value stops the loop and returns the entries collected so far.
     */
    public HashMap<String, Integer> convertToHashMap(String json) {
        HashMap<String, Integer> map = new HashMap<>();
        try {
            JSONArray arr = new JSONArray(json);
            for (int i = 0; i < arr.length(); i++) {
                JSONObject temp = arr.getJSONObject(i);
                String key = (String) temp.names().get(0);
                int value = temp.getInt(key);
                map.put(key, value);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return map;
    }

    public String getFirstPageHtml() {
        return firstPageHtml;
    }

    public String getFirstPageButtonText() {
        return firstPageButtonText;
    }

    public String getLastPageHtml() {
        return lastPageHtml;
    }

    public String getLastPageButtonText() {
        return lastPageButtonText;
    }

    public String getLastPageButtonTarget() {
        return lastPageButtonTarget;
    }

    public String getSurveyUUID() {
        return surveyUUID;
    }
}
