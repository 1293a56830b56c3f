/*
 * Shows a one-to-one chat with a remote attendee: a header card with that person's photo and
 * details, a message list read from the local database through a cursor loader, and a text box
 * with a send button. The remote participant has to be set through setRemoteParticipant before
 * onCreate, because the adapter is constructed with it and onCreateLoader returns no loader
 * without it. Each finished load feeds the adapter and then marks the conversation as read.
 * Network changes, XMPP connect and disconnect callbacks and every text edit all call one method,
 * which enables the send button and shows or hides the not-connected banner.
 */
package com.meldavo.nativenetworking.messaging.conversation;

import android.animation.ObjectAnimator;
import android.app.Activity;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.android.volley.toolbox.ImageLoader;
import com.meldavo.LocalizationManager;
import com.meldavo.R;
import com.meldavo.actionbar.ActionBarMenu;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.interfaces.EditTextImeBackListener;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.NetworkingBaseFragment;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.messaging.NNMessagingManager;
import com.meldavo.nativenetworking.messaging.NetworkingMessage;
import com.meldavo.utils.FragmentUtils;
import com.meldavo.utils.ProfileHeaderView;
import com.meldavo.utils.Utils;
import com.meldavo.widget.CollapsingHeaderListener;
import com.meldavo.widget.MegEditText;

import java.util.Collections;
import java.util.Date;
import java.util.List;

public class ConversationFragment extends NetworkingBaseFragment implements EditTextImeBackListener, View.OnClickListener,
        TextWatcher, LoaderManager.LoaderCallbacks<Cursor>, NNMessagingManager.OnXMPPConnectionListener {

    /**
     * Single loader id, shared by initLoader, restartLoader and destroyLoader so that they all act
     * on the same conversation loader.
     */
    private static final int LOADER_ID = 1;

    private ListView lstVwMessages;
    private TextView txtVwNoMessages;
    private MegEditText edtTxtMessageToBeSent;
    private ImageButton btnSendMessage;
    private ProfileHeaderView profileHeaderView;
    private RelativeLayout layoutRemoteAttendee;
    private TextView notConnectedView;

    /**
     * Built in onCreate from both participants and reused across view recreations, which is why it
     * is cleared when the view is created and destroyed.
     */
    private ConversationAdapter adapter;
    private Attendee localParticipant;
    private Attendee remoteParticipant;

    View view;

    /**
     * Two copies of the same send icon; only the enabled copy is tinted with the event color.
     */
    private Drawable sendMessageDisabled;
    private Drawable sendMessageEnabled;

    /**
     * Runs after onViewCreated, so this second status refresh sees the send drawables that
     * configureSendButtonDrawables has loaded by then.
     */
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        lstVwMessages.setAdapter(adapter);

        populateRemoteAttendeeArea();

        configureConnectionStatusAndSendButton();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The local side always comes from the logged-in attendee, overriding nothing set earlier
        // through setLocalParticipant since onCreate runs first in a normal flow.
        localParticipant = EventsManager.getInstance().getLoggedAttendee();
        adapter = new ConversationAdapter(getActivity(), localParticipant, remoteParticipant);
        adapter.setImageLoader(getVolley().getImageLoader());

        // onCreateLoader returns null when remoteParticipant is still unset, so the participant
        // must already be assigned here.
        getLoaderManager().initLoader(LOADER_ID, null, this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        configureConnectionStatusAndSendButton();
        configureSendButtonDrawables();

        // Drops rows left over from a previous view before the reload below fills the list again.
        adapter.clear();

        Bundle bundle = new Bundle();
        bundle.putLong("time", System.currentTimeMillis());
        // Restarting discards the current loader and builds a new one through onCreateLoader,
        // which ignores the args bundle, so the effect is a fresh query of the conversation.
        getLoaderManager().restartLoader(LOADER_ID, bundle, this);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.messaging_fragment, container, false);

        lstVwMessages = (ListView) view.findViewById(R.id.listViewMeetings);
        txtVwNoMessages = (TextView) view.findViewById(R.id.textViewNoMetings);
        txtVwNoMessages.setText(LocalizationManager.getString("no_messages"));
        edtTxtMessageToBeSent = (MegEditText) view.findViewById(R.id.edtTxtMessageToBeSent);
        edtTxtMessageToBeSent.addTextChangedListener(this);
        edtTxtMessageToBeSent.setOnEditTextImeBackListener(this);
        edtTxtMessageToBeSent.setHint(" " + LocalizationManager.getString("conversation_message_textbox_hint"));
        btnSendMessage = (ImageButton) view.findViewById(R.id.btnSendMessage);
        btnSendMessage.setOnClickListener(this);

        // With no rows the list shows the localized "no messages" text instead.
        lstVwMessages.setEmptyView(txtVwNoMessages);

        layoutRemoteAttendee = (RelativeLayout) view.findViewById(R.id.layoutRemoteAttendee);

        View headerView = LayoutInflater.from(getContext())
                .inflate(R.layout.empty_list_header, lstVwMessages, false);
        // The header is added before the adapter is set in onActivityCreated.
        lstVwMessages.addHeaderView(headerView);
        profileHeaderView = new ProfileHeaderView();
        profileHeaderView.initProfileView(view);

        // Scrolling the list drives the collapse of the remote attendee header card.
        lstVwMessages.setOnScrollListener(new CollapsingHeaderListener(getContext(), layoutRemoteAttendee));
        View profileHeaderViewCard = view.findViewById(R.id.profile_header);
        profileHeaderViewCard.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.gray));

        layoutRemoteAttendee.setOnClickListener(this);
        layoutRemoteAttendee.setVisibility(View.VISIBLE);

        notConnectedView = (TextView) view.findViewById(R.id.txt_not_connected);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Hides the old view at once so it does not flash while the fragment is torn down.
        if (view != null) {
            view.setVisibility(View.GONE);
        }

        profileHeaderView = null;
        lstVwMessages = null;
        txtVwNoMessages = null;
        edtTxtMessageToBeSent = null;
        btnSendMessage = null;
        // Stops the loader so no cursor is delivered to an adapter whose list is gone.
        getLoaderManager().destroyLoader(LOADER_ID);
        super.onDestroyView();
        adapter.clear();
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().setTitle(LocalizationManager.getString("screen_title_conversation"));
        // Registered here and removed in onPause, so connection callbacks only arrive while the
        // fragment is resumed.
        NNMessagingManager.getInstance(getActivity().getApplicationContext()).registerXMPPConnectionListener(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (edtTxtMessageToBeSent != null) {
            Utils.hideKeyBoard(getActivity(), edtTxtMessageToBeSent.getWindowToken());
        }
        NNMessagingManager.getInstance(getActivity().getApplicationContext()).unRegisterXMPPConnectionListener(this);
    }

    @Override
    protected void handleNetworkStateChange(boolean networkOnline, boolean wasOnline) {
        // A connectivity change can change both the banner text and whether sending is allowed.
        super.handleNetworkStateChange(networkOnline, wasOnline);

        configureConnectionStatusAndSendButton();
    }

    @Override
    public void onCreateOptionsMenu(ActionBarMenu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);

        if (EventsManager.getInstance().isHomeButtonVisibleInApp()) {
            addHomeMenuItem(menu);
        }

    }

    public void onClick(View view) {
        // After sending, clearing the box fires onTextChanged, which disables the button again
        // because the trimmed text is now empty.
        if (view == btnSendMessage) {
            sendMessage();
            edtTxtMessageToBeSent.setText("");
        } else if (view.getId() == R.id.layoutRemoteAttendee) {
            Bundle args = this.getParameters();
            // The flag breaks a cycle between this screen and the attendee detail screen: when it
            // is set, tapping the header returns to the previous screen instead of opening another
            // detail screen.
            boolean avoidLoop = args.getBoolean("avoidLoop", false);

            if (!avoidLoop) {
                String deepLinkUrl = "meglink://attendees/" + remoteParticipant.getUuid();
                // The detail screen opened from here gets the flag in its own parameters.
                FragmentUtils.openAttendeesDetailViewScreen(getActivity(), deepLinkUrl).getParameters()
                        .putBoolean("avoidLoop", true);
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Re-evaluated on each keystroke; for example typing three spaces still leaves the button
     * disabled because the text is trimmed before its length is checked.
     */
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        configureConnectionStatusAndSendButton();
    }

    public void afterTextChanged(Editable s) {

    }

    @Override
    public void onImeBack(MegEditText editText, String text) {
    }

    @Override
    public void onXMPPConnected() {
        configureConnectionStatusAndSendButton();
        // Once connected, older messages are requested from the server.
        NNMessagingManager.getInstance(getActivity().getApplicationContext()).getOldMessages();
    }

    @Override
    public void onXMPPDisconnected(Exception e) {
        configureConnectionStatusAndSendButton();
    }

    @Override
    public void onDrawerClosed(View drawerView) {
        // Restores this screen's title only when it is the one on screen.
        if (isVisible()) {
            getActivity().setTitle(LocalizationManager.getString("screen_title_conversation"));
        }
    }

    @Override
    public void onDrawerOpened(View drawerView) {
        if (isVisible() && edtTxtMessageToBeSent != null) {
            Utils.hideKeyBoard(getActivity(), edtTxtMessageToBeSent.getWindowToken());
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        Event currentEvent = EventsManager.getInstance().getCurrentEvent();
        String eventId = currentEvent != null ? currentEvent.getIdentifier() : null;
        // The event id may be null when no event is current; it is passed on to the query as is.
        if (remoteParticipant != null) {
            return new ConversationLoader(getActivity(), remoteParticipant.getUuid(), eventId);
        }

        return null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        // Marking as read runs after every load, including the reload after sending a message.
        adapter.setCursor(data);
        adapter.notifyDataSetChanged();

        markAllMessagesAsRead();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    private void populateRemoteAttendeeArea() {
        // --set remote attendee details
        String imageUrl = null;
        String order = null;
        List<ImageLoader.ImageUrl> secondaryImageUrls = null;

        if (remoteParticipant != null) {
            imageUrl = remoteParticipant.getDetailImageUrl();
            // Initials are handed to the image helper as its placeholder text.
            order = remoteParticipant.getInitials();
            if (imageUrl == null) {
                imageUrl = remoteParticipant.getImageUrl();
            }
            if (imageUrl == null) {
                imageUrl = remoteParticipant.getTableImageUrl();
            }
        }

        ImageLoader.ImageUrl mainImage;
        if (!TextUtils.isEmpty(imageUrl)) {

            // A literal "null" string is not used for the secondary image, although it is still
            // used as the main URL.
            if (!TextUtils.isEmpty(imageUrl) && !imageUrl.equalsIgnoreCase("null")) {
                secondaryImageUrls = Collections.singletonList(new ImageLoader.ImageUrl(imageUrl, null,
                        20, 20, true));

            }

            mainImage = new ImageLoader.ImageUrl(imageUrl, secondaryImageUrls,
                    5, 5, true);
        } else {
            // Empty or null URL: only a plain main image entry is passed, with no secondary list.
            mainImage = new ImageLoader.ImageUrl(imageUrl, true);
        }
        
        Utils.setupItemImageUrlWithPlaceHolderForConversation(getVolley().getImageLoader(),
                profileHeaderView.getProfileImageView(), order, mainImage, 42);

        profileHeaderView.getFirstNameTextView().setText(remoteParticipant.getFullName());
        profileHeaderView.getLastNameTextView().setVisibility(View.GONE);
        profileHeaderView.getPositionTextView().setText(remoteParticipant.getPosition());
        profileHeaderView.getPositionTextView().setTextColor(Color.BLACK);
        profileHeaderView.getCompanyNameTextView().setText(remoteParticipant.getCompany());
    }

    private void configureSendButtonDrawables() {
        if (getContext() == null) {
            return;
        }

        // Both copies come from the same resource, so mutate is called on the enabled one before
        // tinting; without it the color filter would apply to the state shared with the disabled
        // copy too.
        sendMessageDisabled = ContextCompat.getDrawable(getContext(), R.drawable.send);
        sendMessageEnabled = ContextCompat.getDrawable(getContext(), R.drawable.send);
        if (sendMessageEnabled != null) {
            sendMessageEnabled = sendMessageEnabled.mutate();
            sendMessageEnabled.setColorFilter(CurrentEventConfigurationProvider.getEventPrimaryColor(), PorterDuff.Mode.SRC_IN);
        }
    }

    private void configureConnectionStatusAndSendButton() {
        boolean networkOnline = NetworkStateManager.getInstance().getCurrentNetworkState()
                == NetworkStateManager.NetworkState.Online;
        boolean connectedToMessagingServer = NNMessagingManager.getInstance(getActivity().getApplicationContext()).isConnected();
        boolean authenticated = NNMessagingManager.getInstance(getActivity().getApplicationContext()).isConnectedAndAuthenticated();

        // Sending needs messaging enabled for the event and an authenticated connection; network
        // state alone does not gate the button.
        boolean canSendMessages = CurrentEventConfigurationProvider.isNetworkingMessagesEnabled() && authenticated;

        boolean enableButton = canSendMessages && edtTxtMessageToBeSent.getText().toString().trim().length() > 0;

        View notConnected = getView().findViewById(R.id.layout_not_connected);
        btnSendMessage.setEnabled(enableButton);
        btnSendMessage.setImageDrawable(enableButton ? sendMessageEnabled : sendMessageDisabled);

        int visibility = View.VISIBLE;
        // The banner is hidden only when the network is online and the messaging connection is
        // authenticated; otherwise it stays visible.
        if (networkOnline && authenticated) {
            visibility = View.GONE;
        }

        notConnectedView.setVisibility(visibility);
        notConnected.setVisibility(visibility);

        // Messages are checked in order: offline wins over server state, and being connected but
        // not authenticated shows the same text as having no connection.
        if (!networkOnline) {
            notConnectedView.setText(LocalizationManager.getString("no_internet_connection"));
        } else if (!connectedToMessagingServer) {
            notConnectedView.setText(LocalizationManager.getString("no_connection_to_message_server_bar_title"));
        } else if (!authenticated) {
            notConnectedView.setText(LocalizationManager.getString("no_connection_to_message_server_bar_title"));
        }
    }

    private void sendMessage() {
        String strMessage = edtTxtMessageToBeSent.getText().toString().trim();
        Date now = new Date(System.currentTimeMillis());

        // An outgoing message starts as not sent and not read, stamped with the current time and
        // holding the trimmed text.
        NetworkingMessage msg = new NetworkingMessage();
        msg.setText(strMessage);
        msg.setRemoteParticipantUuid(remoteParticipant.getUuid());
        msg.setDateTime(now);
        msg.setIncoming(false);
        msg.setSent(false);
        msg.setRead(false);

        NNMessagingManager.getInstance(getActivity().getApplicationContext()).sendConversation(getActivity(), msg);

        // Restarted without args so the list reloads and shows the message just handed to the
        // manager.
        getLoaderManager().restartLoader(LOADER_ID, null, this);

        // Briefly fades the button from full opacity to 0.2 and back over 400 ms as visual
        // feedback for the send.
        ObjectAnimator anim = ObjectAnimator.ofFloat(btnSendMessage, "alpha",
                1f, 0.2f, 1f).setDuration(400);
        anim.start();
    }

    private void markAllMessagesAsRead() {
        Activity activity = getActivity();
        // The activity is read once here because the background thread must not call getActivity
        // after the fragment detaches.
        if (activity != null && remoteParticipant != null) {
            // The database update runs on a new thread, off the UI thread, and nothing waits for
            // it.
            new Thread() {
                @Override
                public void run() {
                    MessageQueries.getInstance(activity).markAllConversationsAsRead(remoteParticipant.getUuid());
                }
            }.start();
        }
    }

    public void setLocalParticipant(Attendee localParticipant) {
        this.localParticipant = localParticipant;
    }

    public void setRemoteParticipant(Attendee remoteParticipant) {
        this.remoteParticipant = remoteParticipant;
    }

    public Attendee getRemoteParticipant() {
        return remoteParticipant;
    }

}
