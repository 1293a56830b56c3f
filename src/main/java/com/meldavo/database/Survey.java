/*
 * Holds one survey's identifier, title, raw data text and the HTML and button texts of its first
 * and last pages, and builds that holder from a database cursor, a JSON object or a ContentValues
 * map. Database lookups go through DBQueriesProvider queries turned into cursors. The static
 * readers close each cursor they open themselves, while getSurveyFromCursor leaves closing to its
 * caller. Fields are set only in the constructor and read back through getters, and getTitle
 * shortens long titles for display.
 */
package com.meldavo.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.meldavo.database.generated.EntityColumns;
import com.meldavo.utils.Utils;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every field is a String, so default Java serialization covers the whole object.
 */
public class Survey implements Serializable {

    private String uuid;
    /**
     * Raw survey definition text, which SurveyState parses with Gson into SurveyData.
     */
    private String data;
    private String title;

    private String firstPageHtml;
    private String firstPageButtonText;
    private String lastPageHtml;

    private String lastPageButtonText;
    private String lastPageButtonTarget;

    public Survey(String uuid, String title,String data,
                  String first_page_html, String first_page_button_text,
                  String last_page_html, String last_page_button_text, String last_page_button_target) {
        this.uuid = uuid;
        // Only the title goes through Utils.getNonNullString. The other arguments are stored as
        // given, so they can be null, for example when a ContentValues entry is absent.
        this.title = Utils.getNonNullString(title);
        this.data = data;
        this.firstPageHtml = first_page_html;
        this.firstPageButtonText = first_page_button_text;
        this.lastPageHtml = last_page_html;
        this.lastPageButtonText = last_page_button_text;
        this.lastPageButtonTarget = last_page_button_target;
    }

    /**
     * Reads the UUID column of the first row of the all-surveys query. Returns null when the
     * cursor is null or has no rows, and closes any non-null cursor.
     */
    public static String getFirstSurveyUUID(Context context) {
        Cursor surveyCursor = getSurveyCursor(context);
        String firstSurveyUUID = null;
        if (surveyCursor != null) {
            if (surveyCursor.moveToFirst()) {
                firstSurveyUUID = surveyCursor.getString(surveyCursor.getColumnIndex(EntityColumns.UUID));
            }
            surveyCursor.close();
        }
        return firstSurveyUUID;
    }

    public static Cursor getSurveyCursor(Context context) {
        return DBQueriesProvider.getAllSurveyQuery(context).toCursor(context);
    }

    public static Cursor getCursor(Context context, String uuid) {
        return DBQueriesProvider.getSurveyQuery(context, uuid).toCursor(context);
    }

    /**
     * Returns null when the query yields no cursor or the cursor has no rows. The cursor is closed
     * here, after getSurveyFromCursor has read it.
     */
    public static Survey getSurveyFromDB(Context context, String uuid) {
        Cursor cursor = getCursor(context, uuid);
        Survey survey = null;
        if (cursor != null) {
            survey = getSurveyFromCursor(cursor);
            cursor.close();
        }
        return survey;
    }

    /**
     * The JSON keys are snake_case, unlike the EntityColumns names used by the cursor and
     * ContentValues readers. A null object yields null instead of throwing.
     */
    public static Survey getSurveyFromJSON(JSONObject jsonObject) throws JSONException {
        if (jsonObject == null) {
            return null;
        }
        String uuid = Utils.getStringFromJSON(jsonObject, "uuid");
        String data = Utils.getStringFromJSON(jsonObject, "data");
        String title = Utils.getStringFromJSON(jsonObject, "title");
        String firstPageHtml = Utils.getStringFromJSON(jsonObject, "first_page_html");
        String firstPageButtonText = Utils.getStringFromJSON(jsonObject, "first_page_button_text");
        String lastPageHtml = Utils.getStringFromJSON(jsonObject, "last_page_html");
        String lastPageButtonText = Utils.getStringFromJSON(jsonObject, "last_page_button_text");
        String lastPageButtonTarget = Utils.getStringFromJSON(jsonObject, "last_page_button_target");
        return new Survey(uuid, title, data, firstPageHtml, firstPageButtonText, lastPageHtml, lastPageButtonText, lastPageButtonTarget);
    }

    /**
     * Moves to the first row and reads only that row, so any further rows are ignored. Returns
     * null for an empty cursor and does not close the cursor.
     */
    public static Survey getSurveyFromCursor(Cursor cursor) {
        Survey survey = null;
        if (cursor.moveToFirst()) {
            String uuid = cursor.getString(cursor.getColumnIndex(EntityColumns.UUID));
            String title = cursor.getString(cursor.getColumnIndex(EntityColumns.TITLE));
            String data = cursor.getString(cursor.getColumnIndex(EntityColumns.SURVEY_DATA));
            String first_page_html = cursor.getString(cursor.getColumnIndex(EntityColumns.FIRST_PAGE_HTML));
            String first_page_button_text = cursor.getString(cursor.getColumnIndex(EntityColumns.FIRST_PAGE_BUTTON_TEXT));
            String last_page_html = cursor.getString(cursor.getColumnIndex(EntityColumns.LAST_PAGE_HTML));
            String last_page_button_text = cursor.getString(cursor.getColumnIndex(EntityColumns.LAST_PAGE_BUTTON_TEXT));
            String last_page_button_target = cursor.getString(cursor.getColumnIndex(EntityColumns.LAST_PAGE_BUTTON_TARGET));
            survey = new Survey(uuid, title, data, first_page_html, first_page_button_text, last_page_html, last_page_button_text, last_page_button_target);
        }
        return survey;
    }

    /**
     * ContentValues.getAsString yields null for a missing key, so a partial map still produces a
     * Survey whose missing fields are null.
     */
    public static Survey getSurveyFromContentValues(ContentValues cv) {
        String uuid = cv.getAsString(EntityColumns.UUID);
        String title = cv.getAsString(EntityColumns.TITLE);
        String data = cv.getAsString(EntityColumns.SURVEY_DATA);
        String firstPageHtml = cv.getAsString(EntityColumns.FIRST_PAGE_HTML);
        String firstPageButtonText = cv.getAsString(EntityColumns.FIRST_PAGE_BUTTON_TEXT);
        String lastPageHtml = cv.getAsString(EntityColumns.LAST_PAGE_HTML);
        String lastPageButtonText = cv.getAsString(EntityColumns.LAST_PAGE_BUTTON_TEXT);
        String lastPageButtonTarget = cv.getAsString(EntityColumns.LAST_PAGE_BUTTON_TARGET);
        return new Survey(uuid, title, data, firstPageHtml, firstPageButtonText, lastPageHtml, lastPageButtonText, lastPageButtonTarget);
    }

    public String getUuid() {
        return uuid;
    }

    public String getData() {
        return data;
    }

    /**
     * Shortens titles longer than 8 characters without changing the stored title. For example,
     * "Team of five" is cut to "Team of ", trimmed to "Team of" and returned as "Team of...". A
     * title of exactly 8 characters is returned unchanged.
     */
    public String getTitle() {
        String survey_title = title;
        if (survey_title != null && survey_title.length() > 8) {
            survey_title = survey_title.substring(0,8).trim() + "...";
        }
        return survey_title;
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
}
