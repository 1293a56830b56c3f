/*
 * Turns a failed meeting-creation network response into feedback for the user. Both handlers
 * branch on the HTTP status. A 422 body is unpacked and parsed as JSON, and its "code" field picks
 * a localized title and description that are shown in an AlertDialog. Any other status except 401
 * and 403 falls back to the generic toast from showServerCausedMeetingError. The two handlers
 * differ in how an already pending meeting is treated: the first offers a View button in the
 * dialog, and the second opens the meeting detail screen straight away.
 */
package com.meldavo.nativenetworking.meeting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.meldavo.LocalizationManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.FragmentUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MeetingResponseHandler {

    /**
     * A 422 with a known code shows a dialog, which gets a View button when the meeting already
     * exists; an unknown code gets the generic toast instead. If the body is not valid JSON, the
     * exception is printed and the user sees nothing.
     */
    public static void handleFailedCreateMeetingResponse(final FragmentActivity activity, NetworkResponse networkResponse, final Attendee attendee) {
        // 401 and 403 responses are ignored silently
        if (networkResponse.statusCode == 422) {

            NetworkResponse response = Request.unpackData(networkResponse);
            try {

                // The bytes are decoded with the platform default charset. The object is final so
                // that the click listener below can still read the uuid after this method has
                // returned.
                final JSONObject json = new JSONObject(new String(response.processedData));


                String errorKey;
                boolean open = false;
                String code = json.optString("code");
                // Example: code "meeting_already_exists" sets errorKey to
                // "meeting_already_pending", so the title comes from that key and the description
                // from "meeting_already_pending_description"; open turns on the View button.
                if ("meeting_already_exists".equals(code)) {

                    errorKey = "meeting_already_pending";
                    open = true;
                } else {

                    if ("no_matching_time_found".equals(code)) {

                        errorKey = "meeting_no_slot_available";
                    } else {

                        errorKey = null;
                        showServerCausedMeetingError(activity);
                        return;
                    }
                }
                // These lookups run before the activity null check, so they happen even when no
                // dialog can be shown, and the attendee must be non-null here. The localized
                // description is used as a format pattern, with the attendee's full name as its
                // single argument.
                String errorTitle = LocalizationManager.getString(errorKey);
                String remoteName = Attendee.getFullName(attendee.getTitle(), attendee.getFirstName(), attendee.getLastName());
                String errorDescription = String.format(LocalizationManager.getString(errorKey + "_description"), remoteName);

                if (activity != null) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                            .setTitle(errorTitle)
                            .setMessage(errorDescription)
                            .setNegativeButton(LocalizationManager.getString("ok"), null);
                    if (open) {

                        builder.setPositiveButton(LocalizationManager.getString("view"), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The uuid is read only when the button is tapped, from the same
                                // error body that carried the code; optString gives an empty
                                // string if the field is absent.
                                String meetingUuid = json.optString("uuid");
                                FragmentUtils.openMeetingDetailViewScreen(activity, meetingUuid);
                            }
                        });
                    }

                    AlertDialog dialog = builder.create();
                    dialog.show();

                    // The message view exists only after show(), so it is looked up afterwards to
                    // cap the text at six lines.
                    TextView messageText = dialog.findViewById(android.R.id.message);
                    messageText.setMaxLines(6);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            if(networkResponse.statusCode != 401
                    && networkResponse.statusCode != 403) {

                showServerCausedMeetingError(activity);
            }
        }
    }


    /**
     * Parses the same way as handleFailedCreateMeetingResponse, but it matches
     * "time_no_longer_available" for the no-slot case. For an existing meeting it navigates to the
     * detail screen with no dialog at all.
     */
    public static void handleFailedCreateMeetingResponseWithoutRedirect(final FragmentActivity activity, NetworkResponse networkResponse, final Attendee attendee) {
        // 401 and 403 responses are ignored silently
        if (networkResponse.statusCode == 422) {

            NetworkResponse response = Request.unpackData(networkResponse);
            try {

                final JSONObject json = new JSONObject(new String(response.processedData));


                String errorKey;
                boolean redirect = false;
                String code = json.optString("code");
                if ("meeting_already_exists".equals(code)) {

                    errorKey = "meeting_already_pending";
                    redirect = true;
                } else {

                    if ("time_no_longer_available".equals(code)) {

                        errorKey = "meeting_no_slot_available";
                    } else {

                        errorKey = null;
                        showServerCausedMeetingError(activity);
                        return;
                    }
                }

                // On the redirect path no dialog is built, so the title and description lookups
                // run only for the no-slot code.
                if (redirect) {

                    String meetingUuid = json.optString("uuid");
                    if (meetingUuid != null) {

                        FragmentUtils.openMeetingDetailViewScreen(activity, meetingUuid);
                    }

                } else {

                    String errorTitle = LocalizationManager.getString(errorKey);

                    String remoteName = Attendee.getFullName(attendee.getTitle(), attendee.getFirstName(), attendee.getLastName());
                    String errorDescription = String.format(LocalizationManager.getString(errorKey + "_description"), remoteName);
                    if (activity != null) {

                        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                                .setTitle(errorTitle)
                                .setMessage(errorDescription)
                                .setNegativeButton(LocalizationManager.getString("ok"), null);

                        AlertDialog dialog = builder.create();
                        dialog.show();

                        TextView messageText = dialog.findViewById(android.R.id.message);
                        messageText.setMaxLines(6);
                    }
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        } else {

            if(networkResponse.statusCode != 401
                    && networkResponse.statusCode != 403) {

                showServerCausedMeetingError(activity);
            }
        }
    }

    /**
     * Shared fallback for unknown 422 codes and for unexpected statuses: a short toast with the
     * localized generic failure text.
     */
    public static void showServerCausedMeetingError(FragmentActivity activity) {

        String message = LocalizationManager.getString("error_meeting_request_failed");
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
    }
}
