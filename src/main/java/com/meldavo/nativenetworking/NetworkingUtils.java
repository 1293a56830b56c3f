/*
 * Static helpers for the networking screens: they pull fields out of JSON server replies, convert
 * between delimited strings and lists of strings or topics, log the user out or wipe stored user
 * data, build button state drawables, and check email and password input. Server replies are read
 * as UTF-8 text and then parsed, and most parsing helpers catch their exceptions, print the stack
 * trace and return null or a shorter list instead of throwing. Logout comes in levels. logoutUser
 * clears the session token, the login flag and the networking fragments. logoutUserCompletely also
 * resets the signup and authentication flags. clearAllUserData removes the networking preference
 * keys and the stored attendee, message, meeting and personal data.
 */
package com.meldavo.nativenetworking;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.util.Patterns;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.ApplicationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.SurveyState;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.favorites.FavoritesManager;
import com.meldavo.favorites.NotesManager;
import com.meldavo.favorites.SessionReminderManager;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.database.Topic;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.utils.FragmentUtils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for networking classes
 */
public class NetworkingUtils {

    //region /* Network Object To Standard Object */

    public static String getSessionTokenFromJSONObject(JSONObject jsonObject) {
        try {
            // getString throws when the key is absent, so a reply without a token prints the trace
            // and returns null.
            return jsonObject.getString("session_token");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Accepts either {"permissions":{"events":{...}}} or a top-level {"events":{...}}. When
     * "permissions" is present it wins, so a top-level "events" is ignored even if the nested one
     * is missing. The result is null for null input, for a missing key, or for a value that is not
     * an object.
     */
    public static JSONObject getPermissionsFromJsonObject(final JSONObject jsonObject) {

        JSONObject resultObject = null;

        try {


            if (jsonObject != null) {
                if (jsonObject.has("permissions")) {

                    final JSONObject permissionsObject = jsonObject.getJSONObject("permissions");
                    if (permissionsObject.has("events")) {
                        resultObject = permissionsObject.getJSONObject("events");
                    }

                } else if (jsonObject.has("events")) {
                    resultObject = jsonObject.getJSONObject("events");
                }

            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return resultObject;
    }
    //endregion

    //region /* Network JSON Response To String Object */

    public static String getCodeFromResponseBody(final HttpResponse response) {
        // A failed body parse gives a null object; calling getString on it throws
        // NullPointerException, which the broad catch handles, so the code is null.
        JSONObject jsonObject = getJSONObjectFromResponseBody(response);
        String code = null;
        try {
            code = jsonObject.getString("code");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return code;
    }


    /**
     * Reads the entity stream line by line and rejoins the lines with "\n" before parsing the
     * whole text in one go. Any I/O or JSON error yields null. The try-with-resources closes the
     * reader and with it the entity content stream, so the body can be read only once per
     * response.
     */
    public static JSONObject getJSONObjectFromResponseBody(HttpResponse response) {
        JSONObject jsonResultObject = null;

        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8)) {
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            jsonResultObject = new JSONObject(sb.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResultObject;
    }

    /* Network JSON Response To String Object */

    public static JSONArray getJSONArrayFromResponseBody(HttpResponse response) {
        // Works the same way as getJSONObjectFromResponseBody but expects a top-level array, so a
        // body holding a JSON object returns null.
        JSONArray jsonResultObject = null;

        try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(response.getEntity().getContent(), "UTF-8"), 8)) {
            StringBuilder sb = new StringBuilder();

            String line = null;
            while ((line = reader.readLine()) != null) {
                sb.append(line + "\n");
            }

            jsonResultObject = new JSONArray(sb.toString());

        } catch (Exception e) {
            e.printStackTrace();
        }

        return jsonResultObject;
    }

    public static ArrayList<String> jsonArrayToArrayListOfStrings(JSONArray jsonArray) {

        // The list is presized to the array length. An element that getString rejects is skipped
        // with a printed trace, so the result can be shorter than the array.
        ArrayList<String> myList = new ArrayList<>(jsonArray.length());

        for (int i = 0; i < jsonArray.length(); i++) {
            try {
                myList.add(jsonArray.getString(i));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        return myList;
    }

    /**
     * Null or empty input gives an empty list. Each piece goes through Topic.getTopicFromString,
     * and a piece that throws is dropped instead of ending the loop.
     */
    public static List<Topic> stringToArrayListOfTopics(String topics) {
        List<Topic> arrayList = new ArrayList<>();

        if (topics != null && topics.length() > 0) {
            if (topics.contains("|")) {
                // split takes a regex, so the pipe is escaped. Given "art|music" this yields two
                // topics. split drops trailing empty pieces, so "art|" gives only "art", but a
                // leading pipe passes an empty string through.
                String[] topicsArray = topics.split("\\|");
                for (String topicName : topicsArray) {
                    try {
                        arrayList.add(Topic.getTopicFromString(topicName));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    arrayList.add(Topic.getTopicFromString(topics));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return arrayList;
    }

    public static ArrayList<String> stringToArrayList(String delimitedString, String groupSeparator) {
        ArrayList<String> stringArrayList = new ArrayList<>();
        // Every character of groupSeparator counts as a delimiter and empty tokens are skipped.
        // For example, "a;;b" with ";" gives [a, b].
        StringTokenizer stringTokenizer = new StringTokenizer(delimitedString, groupSeparator);

        while (stringTokenizer.hasMoreTokens()) {
            stringArrayList.add(stringTokenizer.nextToken());
        }

        return stringArrayList;
    }

    /**
     * Parses entries of the form "name,number" joined by groupSeparator. For example,
     * "art,3;music,5" with ";" gives Topic("art",3) and Topic("music",5).
     */
    public static ArrayList<Topic> stringToTopicsArrayList(String groupedTopicsString, String groupSeparator) {
        ArrayList<Topic> arrayList = new ArrayList<>();

        // Parsing happens only when the separator occurs, so a single entry with no separator
        // returns an empty list.
        if (groupedTopicsString != null && groupedTopicsString.contains(groupSeparator)) {
            StringTokenizer stringTokenizer = new StringTokenizer(groupedTopicsString, groupSeparator);

            while (stringTokenizer.hasMoreTokens()) {
                String groupedTopicsEntry = stringTokenizer.nextToken();
                // Entries without a comma are skipped, and parts after the second are ignored. A
                // non-numeric second part makes Integer.valueOf throw NumberFormatException, which
                // is not caught here.
                if (groupedTopicsEntry != null && groupedTopicsEntry.contains(",")) {
                    String[] topicComponents = groupedTopicsEntry.split(",");
                    arrayList.add(new Topic(topicComponents[0], Integer.valueOf(topicComponents[1])));
                }
            }
        }

        return arrayList;
    }

    public static String arrayListToString(final List<String> arrayList, final String delimiter) {
        // Each item is appended with the delimiter after it. For example, ["a","b"] with ","
        // builds "a,b," and the trim below gives "a,b", while an empty list returns "".
        String str = "";
        for (String item : arrayList) {
            str += item + delimiter;
        }
        // Drop the trailing delimiter
        if (!arrayList.isEmpty()) {
            str = str.substring(0, str.length() - delimiter.length());
        }

        return str;
    }

    //endregion

    //region /* Current Login User */

    public static void logoutUser(Context context) {
        // Clear out the session token from the Native Networking Manager
        NativeNetworkingManager.getInstance(context).setSessionToken(null);

        // The session token is cleared in the manager first, then the login flag is written
        // asynchronously through apply.
        SharedPreferences applicationPreferences = ApplicationManager.getAppSharedPreferences(context);
        if (applicationPreferences != null) {
            // Mark the user as no longer logged in
            applicationPreferences.edit().putBoolean(
                    "SHARED_PREFERENCE_LOGIN_SUCCESSFULL",
                    false
            ).apply();
        }

        if (context != null) {
            // The cast requires the context to be a FragmentActivity, otherwise ClassCastException
            // is thrown.
            FragmentUtils.removeAllNetworkingFragmentsFromStack((FragmentActivity) context);
        }
    }

    public static void logoutUserCompletely(Context context) {

        // Runs the ordinary logout first, so the token, login flag and fragments are cleared
        // before the extra flags.
        logoutUser(context);

        SharedPreferences applicationPreferences = ApplicationManager.getAppSharedPreferences(context);
        if (applicationPreferences != null) {

            // These flags are set to false rather than removed, unlike
            // clearNetworkingSharedPreferences, so later reads see an explicit false.
            applicationPreferences.edit().putBoolean(
                    "SHARED_PREFERENCE_SIGNUP_SUCCESSFULL",
                    false
            ).apply();

            applicationPreferences.edit().putBoolean(
                    "SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL",
                    false
            ).apply();
        }
    }

    public static void clearAllUserData(final Context context) {

        // Preference keys go first, then each local store in turn. The messaging connection is
        // disconnected last, after the stored data is gone.
        clearNetworkingSharedPreferences(context);
        AttendeeQueries.getInstance(context).deleteAttendeeDatabaseContents();
        MessageQueries.getInstance(context).deleteAllMessages();
        MeetingQueries.getInstance(context).deleteAllMeetings();
        SessionReminderManager.getInstance(context).deleteSesssionReminders();
        SurveyState.clearSavedQuestionAnswers(context);
        FavoritesManager.getInstance(context).deleteFavorites();
        NotesManager.getInstance(context).deleteNotes();
        EventsManager.getInstance().clearLoggedAttendee();
        NNMessagingManager.getInstance(context).disconnect(true);
    }
    /* Current Login User */

    //endregion

    //region /* Networking State Selector */

    public static StateListDrawable getNetworkingButtonSelector(Context context, int color) {
        // Initialize the button selector and it's state
        StateListDrawable buttonSelector = new StateListDrawable();

        // The pressed look is the same color at alpha 153 out of 255, about 60% opaque.
        ShapeDrawable hilightelement = new ShapeDrawable(new RectShape());
        hilightelement.getPaint().setColor(color);
        hilightelement.getPaint().setAlpha(153);

        // Add different states that the button can be in, in order to show a different color
        // based on the button state
        // The ordering is important here and these statements should not be re-arranged
        buttonSelector.addState(new int[]{android.R.attr.state_pressed}, hilightelement);
        // StateListDrawable uses the first entry whose state set matches. A pressed button is
        // usually also enabled, so pressed must come before enabled.
        buttonSelector.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(color));
        // An empty state set matches anything, so this entry must stay last. It is reached only
        // when the button is neither pressed nor enabled, and then shows the disabled background
        // color.
        buttonSelector.addState(new int[]{}, new ColorDrawable(context.getResources().getColor(R.color.disabled_button_background)));

        return buttonSelector;
    }

    /**
     * Same selector as getNetworkingButtonSelector, except the fallback reuses the translucent
     * highlight, so a disabled button looks like a pressed one. No resource color is read, so no
     * Context is needed.
     */
    public static StateListDrawable getNetworkingSocialNetworkButtonSelector(int color) {
        // Initialize the button selector and it's state
        StateListDrawable buttonSelector = new StateListDrawable();

        ShapeDrawable hilightelement = new ShapeDrawable(new RectShape());
        hilightelement.getPaint().setColor(color);
        hilightelement.getPaint().setAlpha(153);

        // Add different states that the button can be in, in order to show a different color
        // based on the button state
        // The ordering is important here and these statements should not be re-arranged
        buttonSelector.addState(new int[]{android.R.attr.state_pressed}, hilightelement);
        buttonSelector.addState(new int[]{android.R.attr.state_enabled}, new ColorDrawable(color));
        // The same ShapeDrawable instance serves both the pressed and the fallback state.
        buttonSelector.addState(new int[]{}, hilightelement);

        return buttonSelector;
    }
    /* Networking State Selector */

    //endregion

    //region /* Validate Object */

    private static boolean isEmailMatchesPattern(CharSequence target) {
        // Uses Android's built-in email address pattern, and null returns false instead of
        // throwing.
        return target != null && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }

    public static boolean isEmailValid(String email) {

        // Null input throws at trim. The 5 to 50 bounds are inclusive and measured on the trimmed
        // text.
        String pureEmailText = email.trim();
        int emailLength = pureEmailText.length();
        if (emailLength < 5 || emailLength > 50 ) {
            return false;
        }

        return isEmailMatchesPattern(email);
    }

    public static boolean isPasswordValid(String password) {

        // Only the trimmed length is checked, 6 to 50 inclusive, with no rules on content. For
        // example, "  abc  " trims to 3 and fails.
        String purePasswordText = password.trim();
        int passwordLength = purePasswordText.length();
        if (passwordLength < 6 || passwordLength > 50) {
            return false;
        }

        return true;
    }
    /* Validate Object */

    //endregion

    //region /* Setup SharedPreferences */

    private static void clearNetworkingSharedPreferences(Context context) {

        // All removals share one editor and one apply, so they are written together
        // asynchronously. The keys are removed rather than set to false.
        SharedPreferences.Editor sharedPreferencesEditor = ApplicationManager.getAppSharedPreferences(context).edit();
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_KEY_SESSION_TOKEN");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_XING_AUTHORIZATION_IN_PROGRESS");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_KEY_XING_REQUEST_TOKEN_SECRET");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_LINKEDIN_AUTHORIZATION_IN_PROGRESS");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_AUTHENTICATION_IN_PROGRESS");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_AUTHENTICATION_SUCCESSFULL");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_SIGNUP_SUCCESSFULL");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_LOGIN_SUCCESSFULL");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_LINKEDIN_STATE");
        sharedPreferencesEditor.remove("SHARED_PREFERENCE_IMPORT_SUCCESSFULL");
        sharedPreferencesEditor.remove("HIGHEST_MATCHING_SCORE");

        sharedPreferencesEditor.apply();

    }
    /* Setup SharedPreferences */

    //endregion

    /* Validate Password Object */
    public static boolean isPasswordValid(CharSequence password,
                                          int minCharLength,
                                          int maxCharLength,
                                          boolean includeAtLeastOneSpecialCharacter,
                                          boolean includeAtLeastOneUpperCaseLetter,
                                          boolean includeAtLeastOneDigit) {
        // Generate the regex based on the arguments
        StringBuilder regex = new StringBuilder("((?=.*[a-z])");
        // The regex always starts with a lowercase lookahead, so at least one lowercase letter is
        // required no matter which flags are set. Lookaheads consume nothing, so each one scans
        // the whole string.
        if (includeAtLeastOneSpecialCharacter)
            regex.append("(?=.*[@#$%])");
        if (includeAtLeastOneUpperCaseLetter)
            regex.append("(?=.*[A-Z])");
        if (includeAtLeastOneDigit)
            regex.append("(?=.*\\d)");
        // With all flags set and bounds 8 and 20, the pattern is
        // "((?=.*[a-z])(?=.*[@#$%])(?=.*[A-Z])(?=.*\d).{8,20})". matches() requires the whole
        // input to fit that length. "." does not match line terminators. A minimum larger than the
        // maximum makes Pattern.compile throw PatternSyntaxException.
        regex.append(".{" + minCharLength + "," + maxCharLength + "})");

        // Setup the regex Pattern and see if the password string matches this pattern
        Pattern pattern = Pattern.compile(
                regex.toString()
        );
        Matcher matcher = pattern.matcher(password);

        // Return whether the passed in string matches the pattern above
        return matcher.matches();
    }
    /* Validate Password Object */

    public static String getApplicationName() {
        String packageName = MultiEventsApplication.getInstance().getApplicationPackage();

        // Returns the part after the last dot: "a.b.c" gives "c". With no dot, lastIndexOf returns
        // -1, so the whole name is returned.
        return packageName.substring(packageName.lastIndexOf('.') + 1);
    }
}
