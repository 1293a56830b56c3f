package com.meldavo.nativenetworking.messaging;

import android.content.ContentValues;
import android.database.Cursor;

import com.meldavo.R;
import com.meldavo.database.DatabaseUtils;
import com.meldavo.message.GenericMessage;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.Meeting;

import java.util.Date;

/**
 * A conversation or meeting message exchanged with another attendee over XMPP, kept in the
 * MESSAGES table. Pending = outgoing and not yet delivered.
 */
public class NetworkingMessage extends GenericMessage {

	public static final String REMOTE_PARTICIPANT_UUID = "REMOTE_PARTICIPANT_UUID";
	public static final String IS_INCOMING = "IS_INCOMING";
	public static final String DELIVERY_STATUS = "DELIVERY_STATUS";
	public static final String MEETING_UUID = "MEETING_UUID";
	public static final String MEETING_STATUS = "MEETING_STATUS";

	private String remoteParticipantUuid;
	private boolean incoming;
	private boolean sent;
	private String meetingUuid;
	private int meetingStatus;
	/** The whole row it was read from, with the joined ATTENDEES.* and MEETING.* columns of the inbox. */
	private ContentValues row;

	public NetworkingMessage() {
	}

	/**
	 * @param uuid the XMPP stanza id
	 */
	public NetworkingMessage(String uuid) {
		this.uuid = uuid;
	}

	public NetworkingMessage(Cursor cursor) {
		initFromCursor(cursor);
	}

	public String getRemoteParticipantUuid() {
		return remoteParticipantUuid;
	}

	public void setRemoteParticipantUuid(String remoteParticipantUuid) {
		this.remoteParticipantUuid = remoteParticipantUuid;
	}

	public void setDateTime(Date dateTime) {
		this.date = dateTime.getTime();
	}

	public boolean isIncoming() {
		return incoming;
	}

	public void setIncoming(boolean incoming) {
		this.incoming = incoming;
	}

	public boolean isSent() {
		return sent;
	}

	public void setSent(boolean sent) {
		this.sent = sent;
	}

	public String getMeetingUuid() {
		return meetingUuid;
	}

	public void setMeetingUuid(String meetingUuid) {
		this.meetingUuid = meetingUuid;
	}

	public int getMeetingStatus() {
		return meetingStatus;
	}

	public void setMeetingStatus(int meetingStatus) {
		this.meetingStatus = meetingStatus;
	}

	/**
	 * The other attendee, with the inbox's joined name, company and image when read from it, else
	 * with only its uuid.
	 */
	public Attendee getRemoteAttendee() {
		ContentValues values = row != null ? row : new ContentValues();
		values.put(REMOTE_PARTICIPANT_UUID, remoteParticipantUuid);
		return Attendee.initForInbox(values);
	}

	@Override
	public int getCellLayoutId() {
		return type == TYPE_MEETING ? R.layout.list_item_meeting : R.layout.inbox_conversation_list_item;
	}

	/**
	 * The meeting of a meeting message from the inbox's joined MEETING.* columns, or null.
	 */
	public Meeting getMeeting() {
		if (row == null) {
			return null;
		}
		Meeting meeting = new Meeting();
		meeting.initFromContentValues("MEETING.", row);
		return meeting;
	}

	@Override
	public void initFromCursor(Cursor cursor) {
		super.initFromCursor(cursor);
		row = new ContentValues();
		DatabaseUtils.copyCursorToContentValues(cursor, row);
		remoteParticipantUuid = row.getAsString(REMOTE_PARTICIPANT_UUID);
		incoming = "1".equals(row.getAsString(IS_INCOMING));
		sent = "1".equals(row.getAsString(DELIVERY_STATUS));
		meetingUuid = row.getAsString(MEETING_UUID);
		String status = row.getAsString(MEETING_STATUS);
		meetingStatus = status != null && status.matches("-?\\d+") ? Integer.parseInt(status) : 0;
	}

	@Override
	public ContentValues toContentValues() {
		ContentValues values = super.toContentValues();
		values.put(REMOTE_PARTICIPANT_UUID, remoteParticipantUuid);
		values.put(IS_INCOMING, incoming);
		values.put(DELIVERY_STATUS, sent);
		values.put(MEETING_UUID, meetingUuid);
		values.put(MEETING_STATUS, meetingStatus);
		return values;
	}
}
