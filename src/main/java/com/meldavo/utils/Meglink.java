/*
 * Static string constants for paths and action names; ATTENDEES ends with a slash, so it works as
 * a prefix.
 */
package com.meldavo.utils;

public class Meglink {

    public static String ATTENDEES_COLLECTION = "attendees/collection";
    public static String ATTENDEES = "attendees/";

    public static String SURVEYS = "surveys";

    public interface MeglinkActions {
        String COLLECTION = "collection";
        String GENERAL = "general";
    }
}
