/*
 * Adapts a cursor of conversation messages to list rows. setCursor swaps the data and clear drops
 * it, so getCount is zero until a cursor is set and again once it is closed. Each row rebuilds a
 * NetworkingMessage at its cursor position, and the incoming flag picks both the author and the
 * row's side.
 */
package com.meldavo.nativenetworking.messaging.conversation;

import android.app.Activity;
import android.database.Cursor;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.R;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.DateTimeUtils;

import java.util.Date;

/**
 * Rows of a conversation (MESSAGES rows ordered by date): incoming messages on the left with the
 * remote attendee's picture, outgoing ones on the right, pending ones marked as such.
 */
public class ConversationAdapter extends BaseAdapter {

	private final Activity activity;
	private final Attendee localParticipant;
	private final Attendee remoteParticipant;
	private ImageLoader imageLoader;
	/**
	 * Not owned here: clear only drops the reference and does not close the cursor.
	 */
	private Cursor cursor;

	public ConversationAdapter(Activity activity, Attendee localParticipant, Attendee remoteParticipant) {
		this.activity = activity;
		this.localParticipant = localParticipant;
		this.remoteParticipant = remoteParticipant;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void setCursor(Cursor cursor) {
		this.cursor = cursor;
	}

	public void clear() {
		cursor = null;
	}

	@Override
	public int getCount() {
		return cursor == null || cursor.isClosed() ? 0 : cursor.getCount();
	}

	@Override
	public NetworkingMessage getItem(int position) {
		// Moves the shared cursor, so a cursor must be set and position must be below getCount.
		cursor.moveToPosition(position);
		return new NetworkingMessage(cursor);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled rows are reused as they are, so every field below is set again for each
		// position.
		View view = convertView != null ? convertView : activity.getLayoutInflater().inflate(R.layout.conversation_list_item, parent, false);
		NetworkingMessage message = getItem(position);
		Attendee author = message.isIncoming() ? remoteParticipant : localParticipant;

		((LinearLayout) view).setGravity(message.isIncoming() ? Gravity.START : Gravity.END);
		((TextView) view.findViewById(R.id.txtMessage)).setText(message.getText());
		String status = DateTimeUtils.getConversationTimeDateString(new Date(message.getDate()));
		// Only outgoing messages whose sent flag is false get the trailing ellipsis; incoming ones
		// never do.
		if (!message.isIncoming() && !message.isSent()) {
			status += " …";
		}
		((TextView) view.findViewById(R.id.txtDate)).setText(status);

		NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
		// Hidden on outgoing rows, so the local participant's picture is never loaded even when it
		// is the author.
		image.setVisibility(message.isIncoming() ? View.VISIBLE : View.GONE);
		if (message.isIncoming() && imageLoader != null && author != null && author.getTableImageUrl() != null) {
			image.setImageUrl(new ImageLoader.ImageUrl(author.getTableImageUrl(), false), imageLoader);
		}
		return view;
	}
}
