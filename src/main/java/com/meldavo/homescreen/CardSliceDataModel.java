/*
 * Holds the text, time, image and target link of one home screen card slice. One of three
 * factories builds it from a meeting, a message or a row of a sessions cursor. The text fields
 * carry HTML such as bold tags, which CardSliceFragment renders. Each factory starts from defaults
 * and wraps its work in a catch-all, so a failure midway gives a card with only the fields filled
 * before it. Cards sort by time through compareTo, and the static comparator reverses that order.
 */
package com.meldavo.homescreen;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.meldavo.LocalizationManager;
import com.meldavo.database.generated.EntityColumns;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.GenericMessage;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingsManager;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.DateTimeUtils;

import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;

public class CardSliceDataModel implements Comparable {

    private String startText;
    private String endText;
    private String content;
    /**
     * Epoch milliseconds used for sorting; the factories leave it at 0 for meetings and messages,
     * or -1 for sessions, when they fail before setting it.
     */
    private Long time;
    private Drawable imageDrawable;
    private String meglink;
    /**
     * Null for meeting and session cards, so CardSliceFragment hides their image unless a drawable
     * is set; message cards get a non-null, possibly empty, URL.
     */
    private String imageUrl;
    private String attendeeInitial;
    private boolean rateMe;

    public CardSliceDataModel(String startText, String endText, String content, Long time, Drawable imageDrawable, String meglink, String attendeeInitial, String url) {
        this.startText = startText;
        this.endText = endText;
        this.content = content;
        this.time = time;
        this.imageDrawable = imageDrawable;
        this.meglink = meglink;
        this.attendeeInitial = attendeeInitial;
        this.imageUrl = url;
    }

    public static CardSliceDataModel initFromMeeting(Context context, Meeting meeting, String contactName) {
        String startText = "";
        String endText = "";
        String content = "";
        Long startLong = 0L;
        Drawable imageDrawable = null;
        String meglink = "";

        try {
            long startDate;
            imageDrawable = MeetingsManager.getMeetingStatusImage(context, meeting);
            startDate = meeting.getStartDate();
            // With no current event this throws, the exception is swallowed, and the card keeps
            // only the status image.
            startText = DateTimeUtils.getConversationTimeDateStringWithTimezone(new Date(startDate), EventsManager.getInstance().getCurrentEvent().getTimeZone());
            meglink = "meglink://networking/meetings?meeting_uuid=" + meeting.getUuid();
            // Example: "10:00 - 11:00<br>Hall B", with both times formatted by the session time
            // pattern in the event's time zone and the location on its own line.
            content += meeting.getTimeString(context) + "<br>" + meeting.getLocation();
            endText += "<b>" + contactName + "</b>";
            startLong = meeting.getStartDate();
        } catch (Exception ignored) {
        }

        // The contact name is passed as the start text and the meeting time as the end text, so
        // the name appears in the start text view.
        return new CardSliceDataModel(endText, startText, content, startLong, imageDrawable, meglink, null, null);
    }

    public static CardSliceDataModel initFromGenericMessage(GenericMessage message, Attendee sender) {
        String startText = "";
        String endText = "";
        String content = "";
        Long time = 0L;
        Drawable imageDrawable = null;
        String meglink = null;
        String userImageUrl = null;
        String userInitial = "";

        try {
            // Types 1 and 2 are cast to NetworkingMessage to get the conversation link and the
            // bold sender name; any other type leaves meglink null, so the card is not clickable.
            if (message.getType() == 2 || message.getType() == 1) {
                NetworkingMessage networkingMessage = (NetworkingMessage) message;
                meglink = "meglink://networking/conversation?attendee_uuid=" + networkingMessage.getRemoteParticipantUuid();
                startText += "<b>" + networkingMessage.getRemoteAttendee().getFullName() + "</b>";
            }

            content = message.getText();
            time = message.getDate();
            endText = DateTimeUtils.getConversationTimeDateString(new Date(message.getDate()));
            // A missing sender gives empty strings rather than null, so the fragment still takes
            // the URL path and shows the initials placeholder.
            userImageUrl = sender != null && sender.getBestQualityImagePath() != null ? sender.getBestQualityImagePath() : "";
            userInitial = sender != null && sender.getInitials() != null ? sender.getInitials() : "";
        } catch (Exception ignored) {
        }

        return new CardSliceDataModel(startText, endText, content, time, imageDrawable, meglink, userInitial, userImageUrl);
    }

    public static CardSliceDataModel initFromSessionsCursor(Cursor cursor) {
        String startText = "";
        String endText = "";
        Drawable imageDrawable = null;
        long time = -1L;
        String content = "";
        String meglink = null;

        try {
            // The start time is read as text; when it is empty, time stays -1 and the date text is
            // formatted from one millisecond before the epoch.
            String startTimeEpochSeconds = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.START_TIME_EPOCH));
            content = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.TITLE));
            String locationTitle = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.LOCATION_TITLE));
            String sessionUuid = cursor.getString(cursor.getColumnIndex(EntityColumns.SESSION.UUID));

            //Time
            if (!TextUtils.isEmpty(startTimeEpochSeconds)) {
                Calendar time1 = DateTimeUtils.parseDatabaseTimeToCalendarWithoutTimezone(startTimeEpochSeconds);
                time = time1.getTimeInMillis();
            }

            //Location
            if (locationTitle != null) {
                // Example: a location titled Hall B gives the localized location_at text, then a
                // space and Hall B in bold, with a trailing space.
                startText += LocalizationManager.getString("location_at") + " <b>" + locationTitle + "</b> ";
            }

            //Date text
            Event currentEvent = EventsManager.getInstance().getCurrentEvent();
            // Without a current event the date text stays empty.
            if (currentEvent != null) {
                endText = DateTimeUtils.getConversationTimeDateStringWithTimezone(new Date(time), currentEvent.getTimeZone());
            }

            //session meglink string
            meglink = "meglink://SESSION/" + sessionUuid;
        } catch (Exception ignored) {
        }

        return new CardSliceDataModel(startText, endText, content, time, imageDrawable, meglink, null, null);
    }

    public String getStartText() {
        return startText;
    }

    public Long getStartLong() {
        return time;
    }

    public Drawable getImageDrawable() {
        return imageDrawable;
    }

    public String getMeglink() {
        return meglink;
    }

    public String getEndText() {
        return endText;
    }

    public String getContent() {
        return content != null ? content : "";
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getAttendeeInitial() {
        return attendeeInitial;
    }

    /**
     * Setting true replaces the end text with the localized prompt; setting false later clears
     * only the flag and leaves that prompt in place.
     */
    public void setRateMe(boolean rateMe){
        this.rateMe = rateMe;
        if(rateMe) {
            this.endText = LocalizationManager.getString("your_opinion_matters");
        }
    }

    public boolean isRateMe(){
        return rateMe;
    }

    /**
     * Example: for cards with times 100 and 200, compare(card100, card200) returns
     * 200.compareTo(100), which is positive, so the later card comes first.
     */
    public static Comparator<CardSliceDataModel> cardSliceDataModelComparator = new Comparator<CardSliceDataModel>() {
        @Override
        public int compare(CardSliceDataModel lhs, CardSliceDataModel rhs) {
            return rhs.compareTo(lhs);
        }
    };

    @Override
    public int compareTo(@NonNull Object another) {
        // A card with no time reports itself as smaller than any other card.
        if (time == null) {
            return -1;
        } else {
            return time.compareTo(((CardSliceDataModel) another).getStartLong());
        }
    }
}
