/*
 * Shows one row of three buttons for the attendee in the first row of the bound cursor. getView
 * reads that attendee, asks NativeNetworkingManager whether it is the logged attendee, and passes
 * each button through setUpButton with its icon, localized title key, visibility, enabled state
 * and click listener. The message and meeting buttons are hidden on the user's own profile and are
 * enabled only while setIsConntected was last given true; the third button is always shown and
 * enabled and uses the constructor's listener. isConnected is read when the row is bound, while
 * the looping flag and meeting listener are read at click time.
 */
package com.meldavo.detailview.sections;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.adapters.MegCursorAdapter;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.utils.FragmentUtils;

/**
 * The action row of an attendee's detail: send a message, request a meeting and note. The
 * networking buttons work only online; the logged attendee's own profile gets the note only.
 */
public class NetworkingButtonsAdapter extends MegCursorAdapter {

    public interface OnMeetingRequestListener {
        void onMeetingRequest(Attendee attendee);
    }

    private Context context;
    private int layout;
    private View.OnClickListener networkingActionsListener;
    private OnMeetingRequestListener meetingRequestListener;
    /**
     * Defaults to false, so the message and meeting buttons start disabled until
     * setIsConntected(true) is called and the row is bound again.
     */
    private boolean isConnected;
    private boolean avoidLooping;

    public NetworkingButtonsAdapter(Context context, int layout, View.OnClickListener networkingActionsListener, Cursor c, String[] from, int[] to, int flags) {
        super(context, layout, c, from, to, flags);
        this.context = context;
        this.layout = layout;
        this.networkingActionsListener = networkingActionsListener;
    }

    public void setIsConntected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    public void setAvoidLooping(boolean avoidLooping) {
        this.avoidLooping = avoidLooping;
    }

    public void setMeetingRequestListener(OnMeetingRequestListener meetingRequestListener) {
        this.meetingRequestListener = meetingRequestListener;
    }

    @Override
    public int getCount() {
        Cursor cursor = getCursor();
        // At most one row: one when the cursor has any row, none when it is null or empty, so
        // getView is only reached with a row to read.
        return cursor != null && cursor.getCount() > 0 ? 1 : 0;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(layout, parent, false);
        }
        Cursor cursor = getCursor();
        cursor.moveToFirst();
        // The click listeners below capture this attendee, so a click acts on the attendee shown
        // when the row was last bound.
        final Attendee attendee = Attendee.attendeeFromCursor(cursor);
        boolean ownProfile = NativeNetworkingManager.getInstance(context).isLoggedAttendee(attendee);

        setUpButton(convertView, R.id.first_button, R.id.first_button_image, R.id.first_button_text, R.drawable.we_mail,
                "send_message", !ownProfile, isConnected, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (avoidLooping) {
                            // Opened from the conversation: going back returns to it
                            ((FragmentActivity) context).getSupportFragmentManager().popBackStack();
                        } else {
                            FragmentUtils.openConversationScreen((FragmentActivity) context, attendee.getUuid());
                        }
                    }
                });
        setUpButton(convertView, R.id.second_button, R.id.second_button_image, R.id.second_button_text, R.drawable.we_meeting,
                "request_meeting", !ownProfile, isConnected, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // With no listener set, a click on the meeting button does nothing.
                        if (meetingRequestListener != null) {
                            meetingRequestListener.onMeetingRequest(attendee);
                        }
                    }
                });
        setUpButton(convertView, R.id.third_button, R.id.third_button_image, R.id.third_button_text, R.drawable.we_notes,
                "note", true, true, networkingActionsListener);
        return convertView;
    }

    private void setUpButton(View row, int buttonId, int imageId, int textId, int icon, String titleKey,
                             boolean visible, boolean enabled, View.OnClickListener listener) {
        View button = row.findViewById(buttonId);
        // A layout without this button id leaves the button out silently; the image and text ids
        // are expected wherever the button exists.
        if (button == null) {
            return;
        }
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        ImageView image = (ImageView) row.findViewById(imageId);
        image.setImageResource(icon);
        // SRC_IN tints the icon's opaque pixels black, whatever its own colours.
        image.setColorFilter(Color.BLACK, PorterDuff.Mode.SRC_IN);
        ((TextView) row.findViewById(textId)).setText(LocalizationManager.getString(titleKey));
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.4f);
        // A disabled button is dimmed to 40% opacity and loses its listener, so it neither reacts
        // to taps nor looks active.
        button.setOnClickListener(enabled ? listener : null);
    }
}
