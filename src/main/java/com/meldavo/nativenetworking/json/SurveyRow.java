/*
 * A Gson-mapped matrix row with text and value; TEXT and VALUE name the keys used to read choice
 * maps.
 */
package com.meldavo.nativenetworking.json;

import com.google.gson.annotations.Expose;

public class SurveyRow {

    public static String TEXT = "text";
    public static String VALUE = "value";

    @Expose
    private String text;
    @Expose
    private String value;

    public String getText() {
        return text;
    }

    public String getValue() {
        return value;
    }

}
