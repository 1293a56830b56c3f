/*
 * Maps a meeting's status to the colour, text and tinted icon used to show it. The colour and
 * drawable lookups each have an int overload, and the Meeting overload converts the status string
 * with Meeting.statusToInt and defers to it. The image methods join the two lookups by tinting the
 * chosen drawable with the chosen colour. Status 1 is the only status whose result also depends on
 * whether the remote attendee initiated the meeting.
 */
package com.meldavo.nativenetworking.meeting;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;

public class MeetingsManager {
    // Status values: 1 pending, 2 accepted, 3 rejected, 4/5 cancelled
    public static int getMeetingStatusColor(int meetingStatusInt, boolean initiatedByRemoteAttendee){
        // The event's primary colour is kept for any status value outside 1 to 5.
        int statusColor = CurrentEventConfigurationProvider.getEventPrimaryColor();
        switch (meetingStatusInt){
            case 1:
                // A pending meeting gets one colour when the remote attendee initiated it and
                // another when the local side did, so incoming and outgoing requests look
                // different.
                statusColor = initiatedByRemoteAttendee ? Color.parseColor("#3993db") : Color.parseColor("#dc910a");
                break;
            case 2:
                statusColor = Color.parseColor("#97cb26");
                break;
            // Statuses 3, 4 and 5 all share one colour.
            case 3:
                statusColor = Color.parseColor("#e73b1d");
                break;
            case 4:
            case 5:
                statusColor = Color.parseColor("#e73b1d");
                break;
        }

        return statusColor;
    }

    public static int getMeetingStatusColor(Meeting meetingStatus){
        return getMeetingStatusColor(Meeting.statusToInt(meetingStatus.getStatusString()), meetingStatus.isInitiatedByRemoteAttendee());
    }

    public static String getMeetingStatusText(Meeting meetingResult, boolean inboxFormat){
        int meetingStatusInt = Meeting.statusToInt(meetingResult.getStatusString());
        // An empty string is returned for any status value outside 1 to 5.
        String statusText = "";
        switch (meetingStatusInt){
            case 1:
                // Inbox format uses one pending text for both directions. Otherwise a meeting
                // started locally uses the pending text, and one started by the remote attendee
                // uses the rsvp text.
                statusText = inboxFormat ?  LocalizationManager.getString("meeting_inbox_status_pending") :
                        !meetingResult.isInitiatedByRemoteAttendee() ? LocalizationManager.getString("meeting_status_pending") : LocalizationManager.getString("meeting_status_rsvp");
                break;
            case 2:
                statusText = inboxFormat ? LocalizationManager.getString("meeting_inbox_status_accepted") : LocalizationManager.getString("meeting_status_accepted");
                break;
            case 3:
                statusText = inboxFormat ? LocalizationManager.getString("meeting_inbox_status_declined")  : LocalizationManager.getString("meeting_status_declined");
                break;
            case 4:
            case 5:
                statusText = inboxFormat ? LocalizationManager.getString("meeting_inbox_status_cancelled")  : LocalizationManager.getString("meeting_status_cancelled");
                break;
        }

        return statusText;
    }


    @DrawableRes
    public static int getMeetingStatusDrawableResId(Meeting meeting){
        return getMeetingStatusDrawableResId(Meeting.statusToInt(meeting.getStatusString()),
                                            meeting.isInitiatedByRemoteAttendee());
    }

    @DrawableRes
    public static int getMeetingStatusDrawableResId(int meetingStatusInt, boolean initiatedByRemoteAttendee){
        // Unmatched values fall back to the same close drawable used for statuses 3 to 5.
        int statusImageRes = R.drawable.we_close;
        switch (meetingStatusInt){
            case 1:
                statusImageRes = initiatedByRemoteAttendee ? R.drawable.we_pending_in : R.drawable.we_pending_out;
                break;
            case 2:
                statusImageRes = R.drawable.we_check;
                break;
            case 3:
                statusImageRes = R.drawable.we_close;
                break;
            case 4:
            case 5:
                statusImageRes = R.drawable.we_close;
                break;
        }

        return statusImageRes;
    }

    public static Drawable getMeetingStatusImage(Context context, Meeting meetingResult){
        // Without a context this returns null. A null drawable is also returned as is, without
        // tinting.
        if(context == null)
            return null;
        // SRC_IN keeps the drawable's alpha shape and fills it with the status colour. For
        // example, status 2 gives the check icon in the accepted colour.
        Drawable statusImage = ContextCompat.getDrawable(context, getMeetingStatusDrawableResId(meetingResult));
        if(statusImage != null)
            statusImage.setColorFilter(getMeetingStatusColor(meetingResult), PorterDuff.Mode.SRC_IN);

        return statusImage;
    }

    public static Drawable getMeetingStatusImage(Context context, int meetingStatusInt, boolean initiatedByRemoteAttendee){
        if(context == null)
            return null;
        Drawable statusImage = ContextCompat.getDrawable(context,getMeetingStatusDrawableResId(meetingStatusInt, initiatedByRemoteAttendee));
        if(statusImage != null)
            statusImage.setColorFilter(getMeetingStatusColor(meetingStatusInt, initiatedByRemoteAttendee), PorterDuff.Mode.SRC_IN);

        return statusImage;
    }
}
