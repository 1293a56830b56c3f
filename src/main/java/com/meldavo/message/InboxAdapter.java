/*
 * Feeds the inbox ListView from one flat list of Inboxable items merged from loader results, and
 * draws each row according to the item's type. replaceDataArray swaps out the batch a given loader
 * contributed, keeping a per-loader map so the old batch can be found and removed from the flat
 * list. getView then inflates or reuses a row for the item's layout, paints the selection
 * highlight and binds the type-specific fields. Selection lives in a position-keyed
 * SparseBooleanArray shared by toggleSelectedItem, removeSelection and deleteMessages, while
 * editState is only stored here for the fragment to query.
 */
package com.meldavo.message;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.nativenetworking.meeting.MeetingsAdapter;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.Utils;
import com.meldavo.widget.MegTextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InboxAdapter extends BaseAdapter {

	/**
	 * Used both as the loader id in the fragment and as the dataMap key for that loader's items.
	 */
	public static final int INBOX_LOADER_ID = 1;

	private LayoutInflater inflater;
	private ImageLoader imageLoader;

	/**
	 * Rows in display order; each item appears here and also in the dataMap batch of the loader
	 * that supplied it.
	 */
	private List<Inboxable> dataList;
	/**
	 * Maps a loader id to the batch it last supplied, so the next load knows which rows to drop.
	 */
	private Map<Integer, List<Inboxable>> dataMap;
	/**
	 * View-type keys seen so far; a row's view type is the index of its key here.
	 */
	private ArrayList<Integer> itemTypesList;

	/**
	 * Keyed by list position, not by item, so a selection refers to whatever item currently sits
	 * at that position.
	 */
	private SparseBooleanArray selectedItems = new SparseBooleanArray();
	/**
	 * Returned from getViewTypeCount; ListView requires every getItemViewType result to be below
	 * this count.
	 */
	private int supportedItemTypeCount;
	private boolean editState;

	@SuppressLint("UseSparseArrays")
	public InboxAdapter(Context context, int supportedItemTypeCount) {
		inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dataList = new ArrayList<Inboxable>();
		dataMap = new HashMap<Integer, List<Inboxable>>();
		this.supportedItemTypeCount = supportedItemTypeCount;
		itemTypesList = new ArrayList<Integer>(supportedItemTypeCount);
	}

	@Override
	public int getCount() {
		return dataList.size();
	}

	@Override
	public Inboxable getItem(int position) {
		return dataList.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0, so ids carry no information about which row is which.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Inboxable item = getItem(position);
		View view = createOrReuseView(item.getCellLayoutId(), convertView, parent);
		setSelectedBackground(view, position);
		bindView(view, item);
		return view;
	}

	@Override
	public int getItemViewType(int position) {
		// The position is not consulted: the key is always INBOX_LOADER_ID, which the first call
		// appends at index 0, so every row reports type 0 and all layouts share one recycling
		// pool, leaving createOrReuseView's tag check to avoid reusing a row of the wrong layout.
		int type = itemTypesList.indexOf(INBOX_LOADER_ID);
		if (type < 0) {
			itemTypesList.add(INBOX_LOADER_ID);
			type = itemTypesList.size() - 1;
		}
		return type;
	}

	@Override
	public int getViewTypeCount() {
		return supportedItemTypeCount;
	}

	public void setImageLoader(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
	}

	public void replaceDataArray(int loaderID, List<Inboxable> dataArray) {
		// The previous batch is removed from the flat list by equals match before the new one is
		// appended; reloading loader 1 with 5 items after it had 3 drops those 3 and adds the 5 at
		// the end, after other loaders' rows.
		List<Inboxable> loadedList = dataMap.remove(loaderID);
		if (loadedList != null) {
			dataList.removeAll(loadedList);
		}
		// A null or empty result leaves the loader without a map entry, so its next call has
		// nothing to remove.
		if (null != dataArray && dataArray.size() > 0) {
			dataMap.put(loaderID, dataArray);
			dataList.addAll(dataArray);
		}
	}

	public boolean getEditState() {
		return editState;
	}

	public void setEditState(boolean state) {
		editState = state;
	}

	public boolean toggleSelectedItem(int position) {
		// An absent position reads as false, so the first toggle selects the row;
		// notifyDataSetChanged redraws the highlight.
		boolean state = !selectedItems.get(position);
		selectedItems.put(position, state);
		notifyDataSetChanged();
		return state;
	}

	public void removeSelection() {
		selectedItems.clear();
		notifyDataSetChanged();
	}

	public void deleteMessages(Context context) {
		ArrayList<Inboxable> selectedToDelete = new ArrayList<Inboxable>();
		// Deselected rows stay in the array as false entries, so only positions whose flag is true
		// are deleted.
		for (int i = 0; i < selectedItems.size(); i++) {
			int pos = selectedItems.keyAt(i);
			if (selectedItems.get(pos)) {
				// Items are looked up by position while dataList is still unchanged, deleted from
				// storage, and collected for one removeAll after the loop, so positions stay valid
				// throughout.
				Inboxable item = getItem(pos);
				selectedToDelete.add(item);
				MessageManager.getInstance(context).deleteMessage(item);
			}
		}
		dataList.removeAll(selectedToDelete);
		notifyDataSetChanged();
	}

	private View createOrReuseView(int cellLayoutId, View convertView, ViewGroup parent) {
		View view = convertView;
		// A recycled view is reused only if it was inflated from this same layout, which setTag
		// records under the layout id as key; keyed setTag needs a resource id, and a layout id is
		// one.
		if (view == null || view.getTag(cellLayoutId) == null) {
			view = inflater.inflate(cellLayoutId, parent, false);
			view.setTag(cellLayoutId, cellLayoutId);
		}
		return view;
	}

	private void setSelectedBackground(View view, int position) {
		// The mask image is optional; rows without it get only the background change.
		ImageView image = (ImageView) view.findViewById(R.id.listViewImageMask);
		if (selectedItems.get(position)) {
			view.setBackgroundColor(Color.parseColor("#CADEF9"));
			if (image != null) {
				// MULTIPLY tints the mask with the highlight colour so it blends into the selected
				// background.
				image.setColorFilter(Color.parseColor("#CADEF9"), PorterDuff.Mode.MULTIPLY);
			}
		} else {
			// Both branches set the background and filter explicitly because a recycled view may
			// still carry the other state.
			view.setBackgroundColor(Color.parseColor("#FFFFFF"));
			if (image != null) {
				image.clearColorFilter();
			}
		}
	}

	private void bindView(View view, Inboxable item) {
		// Conversation and meeting rows must be NetworkingMessage and every other type a Message,
		// or the casts throw ClassCastException.
		int type = item.getType();
		if (type == GenericMessage.TYPE_CONVERSATION) {
			NetworkingMessage message = (NetworkingMessage) item;
			bindConversationView(view, message);
		} else if (type == GenericMessage.TYPE_MEETING) {
			NetworkingMessage message = (NetworkingMessage) item;
			bindMeetingsView(view, message);
		} else {
			Message message = (Message) item;
			bindNormalMessageView(view, message);
		}
	}

	private void bindConversationView(View view, NetworkingMessage message) {
		boolean isMessageRead = message.isRead();
		int grayColor = Color.parseColor("#777777");

		// Conversation rows show the unread dot beside the remote attendee's name, since they have
		// no title view.
		configureAttendeeInfo(view, message.getRemoteAttendee());
		configureAttendeeImage(view, message.getRemoteAttendee());
		setTime(view, message);
		configureLastMessage(view, message, grayColor);
		MegTextView title = (MegTextView) view.findViewById(R.id.txtRemoteAttendeeFullName);
		addDotToView(title, isMessageRead);
	}

	private void configureAttendeeInfo(View view, Attendee remoteAttendee) {
		MegTextView title = (MegTextView) view.findViewById(R.id.txtRemoteAttendeeFullName);
		MegTextView position = (MegTextView) view.findViewById(R.id.txtRemoteAttendeePosition);
		MegTextView company = (MegTextView) view.findViewById(R.id.txtRemoteAttendeeCompany);

		title.setText(remoteAttendee.getFullName());
		position.setText(remoteAttendee.getPosition());
		company.setText(remoteAttendee.getCompany());

		company.setTextColor(EventsManager.getInstance().getPrimaryColor());

		// Empty company or position fields are hidden so the remaining lines close up.
		boolean isCompanyEmpty = TextUtils.isEmpty(remoteAttendee.getCompany());
		company.setVisibility(isCompanyEmpty ? View.GONE : View.VISIBLE);
		boolean isPositionEmpty = TextUtils.isEmpty(remoteAttendee.getPosition());
		position.setVisibility(isPositionEmpty ? View.GONE : View.VISIBLE);
	}

	private void configureAttendeeImage(View view, Attendee remoteAttendee) {
		String imgName = remoteAttendee.getTableImageUrl();

		NetworkImageView image = (NetworkImageView) view.findViewById(R.id.image);
		final String firstInitiary = remoteAttendee.getInitials();
		final String url = imgName;
		final int delta = 19;
		Utils.setupItemImageUrlWithPlaceHolder(imageLoader, image, firstInitiary, url, delta);
	}

	private void configureLastMessage(View view, NetworkingMessage message, int grayColor) {
		MegTextView lastMessage = (MegTextView) view.findViewById(R.id.txtMessagePreview);
		lastMessage.setTextColor(grayColor);
		String text = message.getText();
		// An empty last message falls back to the localized no_messages text.
		text = TextUtils.isEmpty(text) ? LocalizationManager.getString("no_messages") : text;
		lastMessage.setText(text);
	}

	private void bindMeetingsView(View view, NetworkingMessage message) {
		Meeting meeting = message.getMeeting();
		// The meeting takes the status carried by this message before binding, so the row shows
		// that status rather than whatever the Meeting object held.
		meeting.setStatus(message.getMeetingStatus());
		MeetingsAdapter.bindView(view, message.getRemoteAttendee(), meeting, imageLoader, true, message.getText());
		setTime(view, message);
		setMeetingMessageImage(view);
		setMeetingUnreadIndicator(view, message);
	}

	private void bindNormalMessageView(View view, Message message) {
		setTime(view, message);
		fillImage(view, message);
		TextView title = (TextView) view.findViewById(R.id.txtTitle);
		TextView body = (TextView) view.findViewById(R.id.txtBody);
		fillTitle(title, message);
		fillBody(body, message);
	}

	private void fillImage(View view, Message message) {
		ImageView imapeView = (ImageView) view.findViewById(R.id.imgInbox);
		imapeView.setVisibility(View.VISIBLE);
		imapeView.setImageResource(message.getIconLayoutId());
		imapeView.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	private void fillTitle(TextView view, Message message) {
		String title = message.getTitle();
		// An empty stored title falls back to the item's cell title.
		title = TextUtils.isEmpty(title) ? message.getCellTitle() : title;
		view.setVisibility(View.VISIBLE);
		view.setTextColor(Color.parseColor("#333333"));
		view.setText(title);
		addDotToView(view, message.isRead());
	}

	private void fillBody(TextView view, Message message) {
		// The body view is hidden when there is no text, so no blank line follows the title.
		if (!TextUtils.isEmpty(message.getText())) {
			view.setVisibility(View.VISIBLE);
			view.setTextColor(Color.parseColor("#777777"));
			view.setText(message.getText());
		} else {
			view.setVisibility(View.GONE);
		}
	}

	private void setMeetingUnreadIndicator(View view, NetworkingMessage message) {
		boolean isMeetingRead = message.isRead();
		TextView status = (TextView) view.findViewById(R.id.txtMeetingStatus);
		addDotToView(status, isMeetingRead);
	}

	private void setMeetingMessageImage(View view) {
		ImageView imageIcon = (ImageView) view.findViewById(R.id.imgInboxMeeting);
		imageIcon.setVisibility(View.VISIBLE);
		imageIcon.setImageResource(R.drawable.we_meeting);
		imageIcon.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
	}

	private void setTime(View view, Inboxable item) {
		int grayColor = Color.parseColor("#777777");
		MegTextView time = (MegTextView) view.findViewById(R.id.txtTime);
		time.setTextColor(grayColor);
		time.setText(item.getFormattedDate(view.getContext()));
	}

	private void addDotToView(TextView view, boolean isRead) {
		if (!isRead) {
			// Both sizes scale with the text: for 40px text, dotOffset is 20 and dotSize 3 (3.6
			// truncated), giving bounds from 3 to 20, a 17px circle.
			int dotOffset = (int) (view.getTextSize() * 0.5);
			int dotSize = (int) (view.getTextSize() * 0.09);

			int dotColor = CurrentEventConfigurationProvider.getEventPrimaryColor();

			ShapeDrawable dot = new ShapeDrawable(new OvalShape());
			dot.getPaint().setColor(dotColor);
			// setCompoundDrawables draws with the drawable's own bounds, so they must be set
			// first; the 5dp padding is converted to pixels for the screen density.
			dot.setBounds(dotSize, dotSize, dotOffset, dotOffset);
			view.setCompoundDrawables(dot, null, null, null);
			view.setCompoundDrawablePadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, view.getResources().getDisplayMetrics()));
		} else {
			// Clearing is needed on recycled views that showed a dot for an earlier unread item.
			view.setCompoundDrawables(null, null, null, null);
		}
	}
}
