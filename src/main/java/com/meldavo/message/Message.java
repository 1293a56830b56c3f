/*
 * Represents a non-conversation inbox message, built either from explicit values or from a cursor
 * row. The numeric type drives its presentation: types 3, 4 and 5 each choose an icon and a
 * fallback cell title. Cell and detail-view meglinks are built from the uuid, except that type 5
 * uses its url instead.
 */
package com.meldavo.message;

import android.database.Cursor;
import android.text.TextUtils;

import com.meldavo.LocalizationManager;
import com.meldavo.R;

public class Message extends GenericMessage {

    public Message(String messageUuid, int type, long datetime, String title, String body, String url, boolean isRead, String eventUuid) {
        uuid = messageUuid;
        this.type = type;
        date = datetime;
        this.title = title;
        text = body;
        this.url = url;
        this.isRead = isRead;
        this.eventUuid = eventUuid;
    }

    public Message(Cursor c) {
        initFromCursor(c);
    }

    @Override
    public int getCellLayoutId() {
        return R.layout.inbox_generic_list_item;
    }

    public int getIconLayoutId() {
        int layoutResource;
        // Any type other than 3, 4 or 5 falls to the default and returns 0, which is not a
        // drawable resource id.
        switch(type) {
            case 4:
                layoutResource = R.drawable.list_beacon_notification;
                break;
            case 5:
                layoutResource = R.drawable.list_session_reminder;
                break;
            case 3:
                layoutResource = R.drawable.list_push_notification;
                break;
            default:
                layoutResource = 0;
        }

        return layoutResource;
    }

    /**
     * A non-empty stored title always wins; for a type outside 3, 4 and 5 with an empty title the
     * result is the empty string.
     */
    public String getCellTitle() {
        String title = "";
        if (! TextUtils.isEmpty(getTitle())) {
            title = getTitle();
        } else if (type == 3) {
            title = LocalizationManager.getString("detail_view_title_push_message");
        } else if (type == 4) {
            title = LocalizationManager.getString("detail_view_title_beacon_message");
        } else if (type == 5) {
            title = LocalizationManager.getString("message_cell_title_session_reminder");
        }

        return title;
    }

    /**
     * Session reminders use their "url" column as the cell meglink, which shows the session on the schedule.
     *
     * In other cases, the cell meglinks are the same as the detail view meglinks.
     */
    public String getCellMeglink() {
        return getType() == 5 ? getUrl() : getDetailViewMeglink();
    }

    public String getDetailViewTitle() {
        String title;
        // Only type 3 gets the push title; every other type, including session reminders (type 5),
        // gets the beacon title.
        if (type == 3) {
            title = LocalizationManager.getString("detail_view_title_push_message");
        } else {
            title = LocalizationManager.getString("detail_view_title_beacon_message");
        }

        return title;
    }

    public String getDetailViewMeglink() {
        return "meglink://message/" + getUuid();
    }

    /**
     * Return null if message.url is empty, so that the proper buttons will show/hide on the MessageDetailViewFragment.
     */
    @Override
    public String getUrl() {
        // Both a null and an empty url come back as null, so callers need only a null check.
        return TextUtils.isEmpty(url) ? null : url;
    }
}
