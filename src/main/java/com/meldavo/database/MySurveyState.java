/*
 * Holds one survey's definition and the local answers to it, and keeps those answers in step with
 * a web API through a Volley request queue. A factory either returns a shared singleton, reloaded
 * whenever a different UUID is requested, or builds a standalone instance; both call
 * instantiateSurvey, which parses the stored survey JSON with Gson and builds the answer URLs.
 * Answers live in the "surveyPreferences" SharedPreferences file as text keyed by question UUID,
 * next to an integer submittal status per question. Downloaded answers pass through
 * synchronizeAnswers, which rebuilds each changed question's answers and, when persisting, writes
 * them locally and broadcasts one update per page. Uploads mark a question SUBMITTING before
 * posting, then CLEAN on success or DIRTY on failure, so submitDirtyQuestions can resend anything
 * unfinished. The network methods rely on instantiateSurvey having run first, because the URLs and
 * the request queue are set there.
 */
package com.meldavo.database;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.logging.LoggingUtils;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.communication.SurveyJsonObjectRequest;
import com.meldavo.nativenetworking.json.JSONValueParser;
import com.meldavo.nativenetworking.json.SurveyColumn;
import com.meldavo.nativenetworking.json.SurveyData;
import com.meldavo.nativenetworking.json.SurveyPage;
import com.meldavo.nativenetworking.json.SurveyQuestion;
import com.meldavo.nativenetworking.json.SurveyRow;
import com.meldavo.nativenetworking.json.SurveyScreen;

import java.util.Iterator;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton class to represent the local SharedPreferences and the current web sync status of the
 * current survey.
 *
 * Answers are kept in SharedPreferences per questionUUID, together with a submittal status per
 * question. Questions marked dirty (or still submitting) are posted to the webservice by
 * submitDirtyQuestions, which sets them back to clean on success.
 */
public class MySurveyState extends SurveyState {

    /**
     * Shared instance handed out by getInstanceForMySurvey; invalidateSurveyState sets it back to
     * null.
     */
    private static MySurveyState ourInstance = null;
    private String surveyUUID;
    /**
     * UUID that last reloaded the shared instance; while it is null, the next
     * getInstanceForMySurvey call reloads the survey.
     */
    private static String lastUUID;

    /**
     * The singleton keeps the first context it is created with, and later contexts are ignored.
     * The survey is reloaded only when the requested UUID differs from lastUUID and an attendee is
     * logged in. The logged attendee's UUID is passed as the attendee and the argument as the
     * survey UUID. With no logged attendee, lastUUID stays unchanged, so a later call retries the
     * reload.
     */
    public static MySurveyState getInstanceForMySurvey(String attendeeUUID, Context context) {
        if (ourInstance == null) {
            ourInstance = new MySurveyState(context);
        }

        if ((lastUUID == null || !lastUUID.equals(attendeeUUID)) && EventsManager.getInstance().getLoggedAttendee() != null) {
            ourInstance.instantiateSurvey(EventsManager.getInstance().getLoggedAttendee().getUuid(), attendeeUUID);
            lastUUID = attendeeUUID;
        }

        return ourInstance;
    }

    /**
     * Builds a new, unshared instance on every call and leaves ourInstance and lastUUID untouched,
     * so the singleton is unaffected.
     */
    public static MySurveyState getInstanceForSurvey(String attendeeUUID, String surveyUUID, Context context) {
        MySurveyState instanceState = new MySurveyState(context);
        instanceState.instantiateSurvey(attendeeUUID, surveyUUID);
        return instanceState;
    }

    /**
     * Both fields must be cleared together: the next getInstanceForMySurvey call then creates a
     * fresh instance and reloads its survey.
     */
    public static void invalidateSurveyState() {
        ourInstance = null;
        lastUUID = null;
    }

    /**
     * Extra key carrying the page index in each "BROADCAST_SURVEY_DOWNLOAD_FINISHED" broadcast
     * sent by synchronizeAnswers.
     */
    public final static String INTENT_SURVEY_PAGE_UPDATE = "intent_survey_page_update";

    public static String SHARED_PREFERENCES_SURVEY = "surveyPreferences";
    /**
     * Answer keys are this prefix, "_" and the question UUID. The two-argument getAnswerJSON also
     * appends "_" and an attendee UUID.
     */
    public static String PREFERENCE_PAGE_RESULT = "pageResult";
    /**
     * Status keys are this prefix, "_" and the question UUID. They hold one of the
     * SUBMITTAL_STATUS values as an int.
     */
    public static String PREFERENCE_PAGE_SUMBITTAL_STATUS = "pageSubmittalStatus";

    /**
     * The remaining three values are the ones the upload and download paths write and compare.
     */
    public static int SUBMITTAL_STATUS_UNDEFINED = -1;
    public static final int SUBMITTAL_STATUS_CLEAN = 0;
    public static final int SUBMITTAL_STATUS_SUBMITTING = 1;
    public static final int SUBMITTAL_STATUS_DIRTY = 2;

    /**
     * Private, so instances come only from the two static factories.
     */
    private MySurveyState(Context context) {
        super(context);
        this.context = context;
        LoggingUtils.logi("Instantiating new MySurveyState singleton");
    }

    @Override
    public void instantiateSurvey(String attendeeUUID, String surveyUUID) {
        // Without a context, nothing is loaded and urlGet and urlPost stay null.
        if (context == null) return;

        this.surveyUUID = surveyUUID;

        LoggingUtils.logi("Loading survey with uuid " + surveyUUID);

        String host = NativeNetworkingManager.getInstance(context).getApiHost();
        String apiKey = NativeNetworkingManager.getInstance(context).getApiKey();
        // Both URLs are the same endpoint: a GET returns every answer for the survey, and a POST
        // sends one question's answer.
        urlGet = String.format("%s/v1/networks/%s/surveys/%s/answers", host, apiKey, surveyUUID);
        urlPost = String.format("%s/v1/networks/%s/surveys/%s/answers", host, apiKey, surveyUUID);

        // Creates the queue now if it does not exist yet, so later addToRequestQueue calls have a
        // queue.
        requestQueue = getRequestQueue();

        // If the survey is not in the database, the data fields keep whatever they held before; on
        // a new instance they stay null, so getPageCount returns 0.
        Survey survey = Survey.getSurveyFromDB(context, surveyUUID);
        if (survey != null) {
            // Only fields marked with @Expose are read; the same Gson object is returned by
            // getGson.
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

    @Override
    public int getPageCount() {
        // Returns 0 pages when no survey data has been loaded.
        if (surveyData != null) {
            return surveyData.getPageCount();
        }
        return 0;
    }

    @Override
    public SurveyData getData() {
        return surveyData;
    }

    @Override
    public SurveyScreen getScreen(int pageIx) {
        SurveyScreen retVal = null;
        if (surveyData != null) {
            // Two lookups: the page index gives the UUID of a question or row, and that UUID gives
            // the screen. A miss at either step ends in null, which is logged.
            String uuid = surveyData.getQuestionOrRowUUIDFromPageId(pageIx);
            retVal = surveyData.getScreenForUUID(uuid);
        }

        if (retVal == null) {
            LoggingUtils.logi("no survey question found for pageId " + pageIx);
        }
        return retVal;
    }

    @Override
    public SurveyQuestion getQuestion(int pageIx) {
        // Unlike getScreen, this assumes survey data is loaded, because surveyData is used without
        // a null check.
        SurveyQuestion question = surveyData.getQuestionOfScreenPageId(pageIx);
        return question;
    }

    /// Takes a JSON Array string, and persists it inside the preferences
    @Override
    public boolean persistQuestionOnUpdate(String simpleStringJSONArray, String questionUUID) {
        if (context == null) return false;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        // A missing key reads as "", so the first answer for a question always counts as a change.
        if (preferences.getString(PREFERENCE_PAGE_RESULT + "_" + questionUUID, "").equals(simpleStringJSONArray)) {
            return false;
        } else {
            LoggingUtils.logd("Persisting question on update : " + simpleStringJSONArray + " uuid: " + questionUUID);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString(PREFERENCE_PAGE_RESULT + "_" + questionUUID, simpleStringJSONArray);
            // Also raises a per-event, per-attendee flag. When there is no current event, string
            // concatenation inserts the text "null" in place of the identifier.
            editor.putBoolean("HAVE_AT_LEAST_ONE_ANSWER" + (EventsManager.getInstance().getCurrentEvent() != null ? EventsManager.getInstance().getCurrentEvent().getIdentifier() : null) + EventsManager.getInstance().getLoggedAttendeeUuid(), true);
            editor.apply();
            return true;
        }
    }

    /// Takes a JSON Array string, and persists it inside the preferences
    private void persistQuestion(String simpleStringJSONArray, String questionUUID) {
        if (context == null) return;

        LoggingUtils.logd("Persisting json : " + simpleStringJSONArray + " on questionUUID " + questionUUID);
        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putString(PREFERENCE_PAGE_RESULT + "_" + questionUUID, simpleStringJSONArray);
        editor.apply();
    }


    /**
     * Retrieve the current JSON of answers for the given question UUID
     *
     * @param questionUUID UUID of the question
     * @return json of the question's answers. Format is always the same
     * an example for an array of values is the following:
     * "{"le5\/Jl4vpS":[\"a\",\"b\"]}"
     * an example for a numeric value is the following:
     * "{"xQClu8ynEd":"2"}"
     */
    @Override
    public String getAnswerJSON(String questionUUID, String attendeeUUID) {
        // Reads the answer stored under the attendee-specific key, which ends in "_" plus
        // attendeeUUID.
        if (context == null) return null;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String answerJSON = preferences.getString(PREFERENCE_PAGE_RESULT + "_" + questionUUID + "_" + attendeeUUID, "");

        // A stored literal "null" is treated the same as no answer.
        if (answerJSON.equals("null")) answerJSON = "";

        // Stored answers are bare key:value fragments. Wrapping them in braces lets JSONObject
        // parse them; for example "q1":"2" becomes {"q1":"2"}.
        if (!answerJSON.equals("") && !answerJSON.startsWith("{")) answerJSON = "{" + answerJSON + "}";

        return answerJSON;
    }


    @Override
    public void synchronizeQuestionAnswersWithLocal(SurveyQuestion question, String attendeeUUID) {

        // Empty and "{}" answers are skipped. isPersist is false, so the question is only updated
        // in memory and nothing is written back or broadcast.
        String json = getAnswerJSON(question.getName(), attendeeUUID);
        if (!json.equals("") && !json.equals("{}")) {
            try {
                synchronizeAnswers(question, new JSONObject(json), false);
            } catch (JSONException e) {
                LoggingUtils.logd("Could not parse JSON " + json);
            }
        }
    }


    /**
     * Retrieve the current JSON of answers for the given question UUID
     *
     * @param questionUUID UUID of the question
     * @return json of the question's answers. Format is always the same
     * an example for an array of values is the following:
     * "{"le5\/Jl4vpS":[\"a\",\"b\"]}"
     * an example for a numeric value is the following:
     * "{"xQClu8ynEd":"2"}"
     */
    @Override
    public String getAnswerJSON(String questionUUID) {
        // Same as the attendee variant, but it reads the key without the attendee suffix, which is
        // where persistQuestionOnUpdate and persistQuestion write.
        if (context == null) return null;

        SharedPreferences preferences = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE);
        String answerJSON = preferences.getString(PREFERENCE_PAGE_RESULT + "_" + questionUUID, "");

        if (answerJSON.equals("null")) answerJSON = "";

        if (!answerJSON.equals("") && !answerJSON.startsWith("{")) answerJSON = "{" + answerJSON + "}";

        return answerJSON;
    }

    /**
     * Synchronizes a single question's answer JSON with the current local
     * answer JSON to prepare the submittal of answers
     *
     * @param question current survey question
     */
    @Override
    public void synchronizeMyQuestionAnswersWithLocal(SurveyQuestion question) {

        // isPersist is false here as well, so the local answer only refreshes the question object
        // before it is submitted.
        String json = getAnswerJSON(question.getName());
        if (!json.equals("") && !json.equals("{}")) {
            try {
                synchronizeAnswers(question, new JSONObject(json), false);
            } catch (JSONException e) {
                LoggingUtils.logd("Could not parse JSON " + json);
            }
        }
    }

    @Override
    public Gson getGson() {
        return gson;
    }

    @Override
    public void putIntSharedPreferences(String key, int value) {
        if (context == null) return;

        // Status ints go into the same preferences file as the answers, under keys built by
        // setQuestionSubmittalStatus.
        SharedPreferences.Editor editor = context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }


    // ---- HTTP volley BEGIN
    private RequestQueue requestQueue;

    @Override
    public RequestQueue getRequestQueue() {
        if (requestQueue == null && context != null) {
            // The queue is built from the application context and started right away, so requests
            // added later are processed.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext(), "survey", 2, false, false);
            requestQueue.start();
        }
        return requestQueue;
    }

    @Override
    public <T> void addToRequestQueue(Request<T> req) {
        getRequestQueue().add(req);
    }


    /**
     * Wraps a key:value answer fragment as the POST body, with the answer carried as an escaped
     * JSON string. For example, "q1":"2" becomes
     * {"survey_answer":{"answers_json":"{\"q1\":\"2\"}"}}. The input "[]" is kept as-is, without
     * added braces.
     */
    public static String packageJSONAnswers(String json) {
        if (json.equals("[]")) {
            return "{\"survey_answer\":{\"answers_json\":\"" + json.replace("\"", "\\\"") + "\"}}";
        } else {
            // Backslashes are doubled before quotes are escaped. In the reverse order, the
            // backslashes added for the quotes would be doubled again and the escaping would
            // break.
            return "{\"survey_answer\":{\"answers_json\":\"{" + json.replace("\\", "\\\\").replace("\"", "\\\"") + "}\"}}";
        }
    }

    /**
     * Records the status in two places: the preferences file and the in-memory question. The
     * question UUID must exist in the loaded survey data, since the lookup result is used without
     * a null check.
     */
    public void setQuestionSubmittalStatus(String questionUUID, int status) {
        if (context == null) return;

        LoggingUtils.logd("Setting submittal status for questionUUID " + questionUUID + " to " + status);
        // Fetching the instance through getInstanceForMySurvey with this survey's UUID can reload
        // the shared singleton before the value is written.
        MySurveyState.getInstanceForMySurvey(surveyUUID, context).putIntSharedPreferences(PREFERENCE_PAGE_SUMBITTAL_STATUS + "_" + questionUUID, status);
        surveyData.getQuestionByUUID(questionUUID).setSubmittalStatus(status);
    }

    @Override
    public void synchronizeAnswers(JSONObject response, boolean isPersist) {
        try {
            Iterator iterator = response.keys();
            while (iterator.hasNext()) {
                String questionUUID = (String) iterator.next();
                SurveyQuestion question = surveyData.getQuestionByUUID(questionUUID);
                if (question != null) {
                    synchronizeAnswers(question, response, isPersist);
                }
            }
        } catch (Exception e) {
            LoggingUtils.logd("Error while syncing synchronizeAnswers: " + e);
        }
    }

    @Override
    public void synchronizeAnswers(SurveyQuestion question, JSONObject response, boolean isPersist) {
        if (context == null) {
            return;
        }

        LoggingUtils.logd("synchronize answers for question " + question.getName());
        String questionKey = question.getName();
        // The parser reads the value under the question's key and marks it as an array, a string,
        // or neither (an object).
        JSONValueParser parser = new JSONValueParser(response, questionKey);

        String answersJSON = null;

        LoggingUtils.logd("Question name found: " + questionKey + ", value: " + parser.stringValue);
        if (parser.isArray) {
            // The remote value is rebuilt as a "key":value fragment and compared as text with
            // question.getAnswerJSON(). Only an exact string match skips the update.
            answersJSON = "\"" + questionKey + "\":" + parser.stringValue;
        } else if (parser.isString) {
            // Backslashes are escaped before quotes, as in packageJSONAnswers. For example, the
            // value a"b becomes "q":"a\"b".
            answersJSON = "\"" + questionKey + "\":\"" + parser.stringValue.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        } else {
            answersJSON = "\"" + questionKey + "\":" + parser.stringValue;
        }

        String currentState = question.getAnswerJSON();

        LoggingUtils.logd("json remote/local " + answersJSON + " / " + currentState);
        try {
            if (!currentState.equals(answersJSON)) {
                LoggingUtils.logd("found different answer json, is remote: " + isPersist);
                // Clears the current answers first, so stale choices do not survive next to the
                // new ones.
                question.resetAnswers();

                if (parser.isArray) {
                    for (int i = 0; i < parser.arrayValue.length(); i++) {
                        Object item = parser.arrayValue.get(i);
                        // Only string items are kept; numbers or objects inside the array are
                        // dropped.
                        if (item instanceof String) {
                            question.addAnswer(item.toString());
                        }
                    }
                } else if (parser.isString) {
                    question.addAnswer(parser.stringValue);
                } else {
                    // this can only be the column vs. row type
                    if (question.getRows() != null) {
                        LoggingUtils.logd("parsing matrix type");
                        for (SurveyRow row : question.getRows()) {
                            // In a matrix, each row key maps to a single chosen column value, and
                            // the column index is looked up from that same value.
                            if (question.getType().equals("matrix")) {
                                if (parser.objectValue.has(row.getValue())) {
                                    String answerValue = parser.objectValue.getString(row.getValue());
                                    LoggingUtils.logd("found row value " + row.getValue() + " : " + answerValue);
                                    int rowIx = question.getRowIx(row.getValue());
                                    question.setAnswerValue(question.getColumnIx(answerValue), rowIx, answerValue);
                                }
                            } else if (question.getType().equals("matrixdropdown")) {
                                // In a matrixdropdown, each row holds an object keyed by column
                                // name. Its values can be arrays or single strings.
                                if (parser.objectValue.has(row.getValue())) {
                                    JSONObject rowJSONObject = parser.objectValue.getJSONObject(row.getValue());
                                    LoggingUtils.logd("matrix dropdown, found row object for " + row.getValue());
                                    // for each existing column find current result
                                    int colIx = 0;
                                    // colIx follows the position in getColumns() and grows for
                                    // every column, including ones missing from the row object, so
                                    // indexes stay aligned with the columns.
                                    for (SurveyColumn column : question.getColumns()) {
                                        if (rowJSONObject.has(column.getName())) {
                                            int rowIx = question.getRowIx(row.getValue());
                                            LoggingUtils.logd("found value(s) for column " + column.getName());
                                            // with matrix drop-down columns we can find both arrays and strings
                                            try {
                                                // Tries the array form first; getJSONArray throws
                                                // when the value is not an array, and the code then
                                                // falls back to reading a string.
                                                JSONArray rowResultsArray = rowJSONObject.getJSONArray(column.getName());
                                                LoggingUtils.logd("is an array value");
                                                for (int j = 0; j < rowResultsArray.length(); j++) {
                                                    String arrayValue = rowResultsArray.getString(j);
                                                    // Array entries are added only when they are among
                                                    // the column's choice values, so unknown values are
                                                    // ignored.
                                                    if (column.getChoicesValues().contains(arrayValue)) {
                                                        LoggingUtils.logd("found answer " + arrayValue + " col " + colIx + " row " + rowIx);
                                                        question.addAnswerValue(colIx, rowIx, arrayValue);
                                                    }
                                                }
                                            } catch (JSONException e) {
                                                LoggingUtils.logd("not an array value");
                                                try {
                                                    String rowResultValue = rowJSONObject.getString(column.getName());
                                                    question.setAnswerValue(colIx, rowIx, rowResultValue);
                                                    LoggingUtils.logd("string value found " + rowResultValue + " col " + colIx + " row " + rowIx);
                                                } catch (JSONException e2) {
                                                    LoggingUtils.logd("not a string value");
                                                    try {
                                                        LoggingUtils.logd("type is " + rowJSONObject.getClass());
                                                        String rowResult2 = rowJSONObject.getString(column.getName());
                                                        question.setAnswerValue(colIx, rowIx, rowResult2);
                                                        LoggingUtils.logd("string value found " + rowResult2 + " col " + colIx + " row " + rowIx);
                                                    } catch (JSONException e3) {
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
                }
                if (isPersist) {
                    // remote answers are persisted locally and every page showing the question is notified
                    persistQuestion(question.getAnswerJSON(), question.getName());
                    // Each page that contains the question gets its own broadcast, with the page
                    // index as the INTENT_SURVEY_PAGE_UPDATE extra.
                    for (int pageIx : surveyData.getPagesOfQuestion(question.getName())) {
                        Intent updateIntent = new Intent("BROADCAST_SURVEY_DOWNLOAD_FINISHED");
                        updateIntent.putExtra(INTENT_SURVEY_PAGE_UPDATE, pageIx);
                        context.sendBroadcast(updateIntent);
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
     * Submits all questions that are marked dirty, or attempted to be submitted.
     */
    public void submitDirtyQuestions() {
        if (context == null)
            return;

        // loop the survey pages
        if (surveyData != null) {
            for (SurveyPage surveyPage : surveyData.getPages()) {
                for (final SurveyQuestion question : surveyPage.getElements()) {
                    // only deal with elements that were modified (dirty) or submitting (in case we go offline in the middle of submitting)
                    if (question.getSubmittalStatus(context) == SUBMITTAL_STATUS_DIRTY || question.getSubmittalStatus(context) == SUBMITTAL_STATUS_SUBMITTING) {
                        String answerJSON = question.getAnswerJSON();

                        // Skip questions that have no answer local
                        if (answerJSON.equals("")) {
                            LoggingUtils.logd("No dirty questions found in question " + question.getName());
                        } else {
                            // Answer JSON looks like: "{\"le5\/Jl4vpS\":[\"a\",\"b\"]}"
                            // So we replace quotation marks and send it to the server.
                            answerJSON = packageJSONAnswers(answerJSON);
                            LoggingUtils.logd("Answer json is " + answerJSON);
                            JSONObject answerJSONObject = null;
                            try {
                                answerJSONObject = new JSONObject(answerJSON);
                            } catch (JSONException e) {
                                LoggingUtils.logd("Cannot parse json " + e.getMessage());
                            }


                            SurveyJsonObjectRequest jsObjRequest = new SurveyJsonObjectRequest(context,
                                    Request.Method.POST, urlPost, answerJSONObject,
                                    new Response.Listener<JSONObject>() {
                                        @Override
                                        public void onResponse(Request r, JSONObject response, Response volleyResponse) {
                                            LoggingUtils.logd("Response JSON " + response);
                                            // on save of dirty question, we set the submittal status of the question to clean
                                            setQuestionSubmittalStatus(question.getName(), SUBMITTAL_STATUS_CLEAN);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(Request r, VolleyError error) {
                                            LoggingUtils.logd("Response json ERROR submitDirtyQuestions " + error.getMessage());
                                            // On failure the question goes back to DIRTY, so the
                                            // next call to this method retries it.
                                            setQuestionSubmittalStatus(question.getName(), SUBMITTAL_STATUS_DIRTY);
                                            NetworkResponse networkResponse = error.networkResponse;
                                            if (networkResponse != null) {
                                                LoggingUtils.logd("Status code: " + networkResponse.statusCode);
                                                switch (networkResponse.statusCode) {
                                                    case 401:
                                                        break;
                                                    case 404:
                                                        break;
                                                    default:
                                                }
                                            }
                                        }
                                    }
                            );
                            // On attempt to post, we set the submittal status of the question to submitting
                            setQuestionSubmittalStatus(question.getName(), SUBMITTAL_STATUS_SUBMITTING);
                            addToRequestQueue(jsObjRequest);
                        }
                    }
                }
            }
        }
    }



    /**
     * Downloads the survey answers from the backend and persists them
     */
    public void downloadSurveyAnswersFromBackend() {
        // Same download with no callback.
        downloadSurveyAnswersFromBackend(null);
    }

    /**
     * Fetches every answer and runs synchronizeAnswers with isPersist true, so changed answers are
     * stored locally and their pages are notified. The observer is called with a null observable
     * and the Volley response, and only after a response that is not from the cache has been
     * processed. Errors only log.
     */
    public void downloadSurveyAnswersFromBackend(final Observer callBack) {
        if (context == null) return;

        LoggingUtils.logd("downloadSurveyAnswersFromBackend ... " + urlGet);

        SurveyJsonObjectRequest jsObjRequest = new SurveyJsonObjectRequest
                (context, Request.Method.GET, urlGet, null,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(Request r, JSONObject response, Response volleyResponse) {
                                // cached responses are ignored
                                if (volleyResponse.isCachedResponse()) return;

                                LoggingUtils.logd("Response JSON " + response);
                                synchronizeAnswers(response, true);
                                if (callBack != null) {
                                    callBack.update(null, volleyResponse);
                                }
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(Request r, VolleyError error) {
                                LoggingUtils.logd("Response json ERROR downloadSurveyAnswersFromBackend " + error.getMessage());
                                NetworkResponse networkResponse = error.networkResponse;
                                if (networkResponse != null) {
                                    LoggingUtils.logd("Status code: " + networkResponse.statusCode);
                                }
                            }
                        }
                );
        addToRequestQueue(jsObjRequest);
    }



    /**
     * Unlike submitDirtyQuestions, the given answerJSON is parsed and sent as-is, without
     * packageJSONAnswers, so it must already be the full request body.
     */
    public void uploadSurveyAnswerToBackend(final String questionUUID, String answerJSON) {
        if (context == null) return;


        // Answer JSON looks like: "{\"le5\/Jl4vpS\":[\"a\",\"b\"]}"
        JSONObject answerJSONObject = null;
        try {
            answerJSONObject = new JSONObject(answerJSON);
        } catch (JSONException e) {
            LoggingUtils.logd("Cannot parse json " + e.getMessage());
        }


        SurveyJsonObjectRequest jsObjRequest = new SurveyJsonObjectRequest(context,
                Request.Method.POST, urlPost, answerJSONObject,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(Request r, JSONObject response, Response volleyResponse) {
                        if (volleyResponse.isCachedResponse()) return;

                        LoggingUtils.logd("Response JSON " + response);
                        // on save of a submitting question, we set the submittal status of the question to clean
                        if (context.getSharedPreferences(SHARED_PREFERENCES_SURVEY, Context.MODE_PRIVATE).getInt(PREFERENCE_PAGE_SUMBITTAL_STATUS + "_" + questionUUID, SUBMITTAL_STATUS_CLEAN) == SUBMITTAL_STATUS_SUBMITTING) {
                            MySurveyState.getInstanceForMySurvey(surveyUUID, context).setQuestionSubmittalStatus(questionUUID, SUBMITTAL_STATUS_CLEAN);
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(Request r, VolleyError error) {
                        LoggingUtils.logd("Response json ERROR submitDirtyQuestions " + error.getMessage());
                        // On failure the question is marked DIRTY, so submitDirtyQuestions picks
                        // it up again.
                        MySurveyState.getInstanceForMySurvey(surveyUUID, context).setQuestionSubmittalStatus(questionUUID, SUBMITTAL_STATUS_DIRTY);
                        NetworkResponse networkResponse = error.networkResponse;
                        if (networkResponse != null) {
                            LoggingUtils.logd("Status code: " + networkResponse.statusCode);
                            switch (networkResponse.statusCode) {
                                case 401:
                                    break;
                                default:
                                    ;
                            }
                        }
                    }
                }
        );
        // On attempt to post, we set the submittal status of the question to submitting
        MySurveyState.getInstanceForMySurvey(surveyUUID, context).setQuestionSubmittalStatus(questionUUID, SUBMITTAL_STATUS_SUBMITTING);
        addToRequestQueue(jsObjRequest);
    }

    @Override
    public String getFirstPageHtml() {
        return firstPageHtml;
    }

    @Override
    public String getFirstPageButtonText() {
        return firstPageButtonText;
    }

    @Override
    public String getLastPageHtml() {
        return lastPageHtml;
    }

    @Override
    public String getLastPageButtonText() {
        return lastPageButtonText;
    }

    @Override
    public String getLastPageButtonTarget() {
        return lastPageButtonTarget;
    }


    // ---- HTTP volley END

    private String urlGet;
    private String urlPost;
    private String firstPageHtml;
    private String firstPageButtonText;
    private String lastPageHtml;
    private String lastPageButtonText;
    private String lastPageButtonTarget;
    /**
     * Null until instantiateSurvey finds the survey in the database. submitDirtyQuestions and
     * getPageCount check it, while several other methods use it directly.
     */
    private SurveyData surveyData;
    /**
     * Most public methods return early, doing nothing, when this is null.
     */
    private Context context;
    /**
     * Set only when a survey is found; getGson returns null until then.
     */
    private Gson gson;

    @Override
    public String getSurveyUUID() {
        return surveyUUID;
    }
}
