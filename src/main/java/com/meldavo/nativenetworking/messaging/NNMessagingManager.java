/*
 * Keeps one XMPP connection per app process for attendee-to-attendee networking. It sends and
 * receives two kinds of messages: plain conversations (type 1) and meeting requests (type 2).
 * Outgoing messages are first stored locally through MessageManager and then drained by a
 * background pass, sendPendingConversationBlocking, which sends each stored row and marks it sent.
 * Incoming stanzas come in through the chat listener, the async stanza listener and archive
 * replays. All three paths meet in processMessage, which rebuilds the attendees and the meeting
 * from custom extension elements, saves them and notifies observers, broadcast receivers and the
 * user. Connection state is shared through the connection field, a connecting flag and delayed
 * reconnect runnables posted on the main-thread handler.
 */
package com.meldavo.nativenetworking.messaging;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;

import com.meldavo.ApplicationManager;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.message.MessageManager;
import com.meldavo.nativenetworking.NativeNetworkingManager;
import com.meldavo.nativenetworking.NetworkStateManager;
import com.meldavo.nativenetworking.database.Attendee;
import com.meldavo.nativenetworking.database.AttendeeQueries;
import com.meldavo.nativenetworking.database.MeetingQueries;
import com.meldavo.nativenetworking.database.MessageQueries;
import com.meldavo.nativenetworking.meeting.Meeting;
import com.meldavo.user_database.UserDatabaseHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jivesoftware.smack.AbstractXMPPConnection;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.ExceptionCallback;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.chat.Chat;
import org.jivesoftware.smack.chat.ChatManager;
import org.jivesoftware.smack.chat.ChatManagerListener;
import org.jivesoftware.smack.chat.ChatMessageListener;
import org.jivesoftware.smack.packet.DefaultExtensionElement;
import org.jivesoftware.smack.packet.ExtensionElement;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.provider.EmbeddedExtensionProvider;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.jivesoftware.smackx.forward.packet.Forwarded;
import org.jivesoftware.smackx.time.EntityTimeManager;
import org.jxmpp.jid.impl.JidCreate;
import org.jxmpp.stringprep.XmppStringprepException;

/**
 * Singleton that is at once the connection listener, the chat creation listener, the stanza
 * listener for every incoming stanza and the message listener for chats opened by the remote side.
 */
public class NNMessagingManager implements ConnectionListener,
        ChatManagerListener,
        StanzaListener,
        ExceptionCallback,
        ChatMessageListener {
    /**
     * Child element names used inside the custom extension elements; the send side and the receive
     * side must use the same names for a field to round-trip.
     */
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY = "company";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT = "date_sent";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_END_TIME = "end_time";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_EVENT_ID = "event_id";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME = "first_name";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME = "full_name";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_INITIATOR_UUID = "initiator_uuid";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_INVITEE_UUID = "invitee_uuid";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_LABEL = "label";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME = "last_name";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_LOCATION = "location";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_POSITION = "position";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_START_TIME = "start_time";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_STATUS = "status";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL = "table_image_url";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_TAGS = "tags";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_TITLE = "title";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_URL = "url";
    private static String MEG_XMPP_EXTENSIONS_ELEMENT_UUID = "uuid";
    /**
     * Namespace used for every custom extension element built here, and the namespace
     * processMessage looks up first when reading them back.
     */
    private static String MEG_XMPP_EXTENSIONS_NAMESPACE = "http://meg-xmpp-extensions";
    private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING = "meeting";
    private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO = "message_info";
    private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE = "recipient_attendee";
    private static String MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE = "sender_attendee";
    /**
     * Delay in milliseconds before a scheduled reconnect attempt runs on mHandler.
     */
    final private static int RECONNECT_DELAY = 5000;
    /**
     * Cleared by the main-thread runnable posted in destroy, so the next getInstance call builds a
     * fresh manager.
     */
    private static NNMessagingManager instance;
    private Context context;
    private AbstractXMPPConnection connection;
    private BroadcastReceiver broadcastReceiver;
    /**
     * Cache of open chats, keyed by the plain id the caller passed in (no host part); it is
     * emptied after every successful login so that chats are created again on the new connection.
     */
    private HashMap<String,Chat> chatMap;
    private Set<OnXMPPConnectionListener> xmppConnectionListenerSet;
    private Handler mHandler;
    /**
     * Set before the connect thread starts and cleared at the end of onPostExecute; it stops a
     * second connect thread while one is running and makes disconnect wait.
     */
    private boolean isConnectingToXMPPServer;
    /**
     * Guards against running two drain threads at once; it is reset in the finally block of
     * sendPendingConversationsRunnable.
     */
    private boolean isSendingPendingConversations;
    private Runnable connectToMessagingServerRunnable;
    private String xmppServerHost;
    private int xmppServerPort;
    /**
     * Created lazily by vibrateAndBeep and released in destroy.
     */
    private ToneGenerator toneG;

    /**
     * Registers for session-token-invalid broadcasts at once. The XMPP host and port are read only
     * here, so a later change in EventsManager does not reach getFullJabberId or the connection
     * configuration.
     */
    public NNMessagingManager(Context context) {
        this.context = context.getApplicationContext();
        connectToMessagingServerRunnable = new Runnable() {
            @Override
            public void run() {
                mHandler.removeCallbacks(this);
                connectToMessagingServer();
            }
        };
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // An invalid session token means the password used for login no longer works, so
                // the connection is dropped but the manager is kept (destroy is false).
                if (intent.getAction().equals("BROADCAST_SESSION_TOKEN_INVALID")) {
                    disconnect(false);
                }
            }
        };
        xmppServerHost = EventsManager.getInstance().getNetworkXmppHost();
        xmppServerPort = EventsManager.getInstance().getNetworkXmppPort();
        chatMap = new HashMap<>();
        xmppConnectionListenerSet = new HashSet<>();
        mHandler = new Handler(Looper.getMainLooper());
        context.registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_SESSION_TOKEN_INVALID"));
    }

    /**
     * Double-checked lazy creation; the application context is passed so that the singleton does
     * not hold on to an activity.
     */
    public static NNMessagingManager getInstance(Context context) {
        if (instance == null) {
            synchronized (NNMessagingManager.class) {
                if (instance == null) {
                    instance = new NNMessagingManager(context.getApplicationContext());
                }
            }
        }

        return instance;
    }

    /**
     * Any exception from the connection is turned into false, so callers can treat this as a plain
     * state query.
     */
    public boolean isConnectedAndAuthenticated() {
        boolean connectedAndAuthenticated = false;

        try {
            if (connection != null && connection.isConnected() && connection.isAuthenticated()) {
                connectedAndAuthenticated = true;
            }
        } catch (Exception e) {
        }

        return connectedAndAuthenticated;
    }

    public boolean isConnected() {
        return connection != null && connection.isConnected();
    }

    /**
     * Starts a connect-and-login thread only when there is a logged-in attendee, no attempt is
     * running, the connection is missing or not fully authenticated, and the device reports
     * network access. Otherwise it does nothing and returns at once.
     */
    private void connectToMessagingServer() {
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();

        if (loggedAttendee == null) {
            return;
        }

        // Checked once without the lock to keep the common already-connected case cheap, then
        // checked again under the lock so two callers cannot both start a thread.
        if (isConnectingToXMPPServer == false &&
                (connection == null ||
                        !connection.isConnected() ||
                        !connection.isAuthenticated())) {
            synchronized (this) {
                if (isConnectingToXMPPServer == false &&
                        (connection == null ||
                                !connection.isConnected() ||
                                !connection.isAuthenticated())) {
                    if (NetworkStateManager.getInstance().isConnectedToNetwork(context)) {
                        isConnectingToXMPPServer = true;
                        // The session token from NativeNetworkingManager is used as the XMPP
                        // password, paired with the attendee's jabber id.
                        Runnable connectAndLogin = new ConnectAndLoginToXMPPServerTask(loggedAttendee.getJabberId(),
                                NativeNetworkingManager.getInstance(context).getSessionToken());
                        Thread connectThread = new Thread(connectAndLogin);
                        connectThread.start();
                    }
                }
            }
        }
    }

    /**
     * The same runnable instance is posted each time, so removeCallbacks elsewhere cancels every
     * pending copy.
     */
    public void connectToMessagingServerDelayed() {
        mHandler.postDelayed(connectToMessagingServerRunnable, RECONNECT_DELAY);
    }

    /**
     * Drops any delayed attempt and queues one to run next on the main looper.
     */
    public void connectToMessagingServerImmediate() {
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
        mHandler.post(connectToMessagingServerRunnable);
    }

    /**
     * With destroy set, the receiver and tone generator are released and the singleton is cleared
     * before the socket is closed. While a connect thread is still running, the call re-posts
     * itself every 100 ms until that attempt finishes, then disconnects.
     */
    public void disconnect(final boolean destroy) {
        if (destroy) {
            destroy();
        }

        mHandler.removeCallbacks(connectToMessagingServerRunnable); // don't reconnect, we're disconnecting!

        if (isConnectedAndAuthenticated()) {
            connection.disconnect();
        } else if (isConnectingToXMPPServer) {
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    disconnect(destroy);
                }
            }, 100);


        }
    }

    /**
     * Listeners are told about the disconnect, and instance is cleared, on the main thread, in the
     * same order as other listener callbacks posted to mHandler.
     */
    private void destroy() {
        if (toneG != null) {
            toneG.release();
            toneG = null;
        }
        if (broadcastReceiver != null) {
            context.unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (xmppConnectionListenerSet != null) {
                    for (OnXMPPConnectionListener listener : xmppConnectionListenerSet) {
                        listener.onXMPPDisconnected(null);
                    }
                }

                instance = null;

                xmppConnectionListenerSet.clear();
            }
        });
    }

    /**
     * Only queues the meeting: it stores a type 2 message marked unsent and read, stamped with the
     * current time, and then starts the background drain that sends it.
     */
    public void sendMeetingViaXMPP(Context context, Meeting meeting, String text) {
        if (meeting == null) {
            return;
        }
        Date meetingDate = new Date(System.currentTimeMillis());
        NetworkingMessage message = new NetworkingMessage();

        if (text != null) {
            message.setText(text);
        }

        message.setRemoteParticipantUuid(meeting.getRemoteAttendeeUuid());
        message.setDateTime(meetingDate);
        message.setIncoming(false);
        message.setSent(false);
        message.setRead(true);
        message.setMeetingUuid(meeting.getUuid());
        message.setMeetingStatus(meeting.getStatus());
        message.setType(2);

        MessageManager.getInstance(context).storeMessage(message);
        sendPendingConversationsAsync();
    }

    /**
     * Sends one chat-type stanza whose id is the local message uuid, so the receiver can store it
     * under the same id. Returns false without trying when the connection is not ready, and also
     * when building or sending fails; the exception is printed and not thrown.
     */
    public boolean sendConversation(Chat chatChannel, Attendee loggedUser, Attendee remoteUser, NetworkingMessage conversation) {
        boolean messageSent = false;

        if (isConnectedAndAuthenticated()) {
            try
            {
                Message message = new Message();
                message.setStanzaId(conversation.getUuid());
                message.setType(Message.Type.chat);
                message.setFrom(JidCreate.from(getFullJabberId(loggedUser.getJabberId())).toString());
                message.setTo(JidCreate.from(getFullJabberId(conversation.getRemoteParticipantUuid())).toString());
                message.setBody(conversation.getText());
                // The message_info element carries the send time in seconds and the current
                // event's id; the receiver reads both back in processMessage.
                message.addExtension(createMessageInfoPacketExtension(conversation.getDate(), EventsManager.getInstance().getCurrentEvent().getIdentifier()));
                message.addExtension(createSenderAttendeePacketExtension(loggedUser));
                message.addExtension(createReceiverAttendeePacketExtension(remoteUser));

                chatChannel.sendMessage(message);
                messageSent = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return messageSent;
    }

    /**
     * Like the conversation sender, but it uses a headline stanza and adds a meeting element. If
     * the connection is not ready it starts a connect attempt; that attempt runs on its own
     * thread, so the second check here only passes if the connection was already up.
     */
    public boolean sendMeeting(Chat chatChannel, Attendee loggedAttendee, Attendee remoteAttendee, Meeting meeting, NetworkingMessage meetingMessage) {
        boolean messageSent = false;

        if (!isConnectedAndAuthenticated()) {
            connectToMessagingServer();
        }

        if (isConnectedAndAuthenticated()) {
            try
            {
                Message message = new Message();
                message.setStanzaId(meetingMessage.getUuid());
                message.setType(Message.Type.headline);
                message.setFrom(JidCreate.from(getFullJabberId(loggedAttendee.getJabberId())).toString());
                message.setTo(JidCreate.from(getFullJabberId(meetingMessage.getRemoteParticipantUuid())).toString());
                message.setBody(meetingMessage.getText());
                message.addExtension(createMessageInfoPacketExtension(meetingMessage.getDate(), EventsManager.getInstance().getCurrentEvent().getUuid()));
                message.addExtension(createSenderAttendeePacketExtension(loggedAttendee));
                message.addExtension(createReceiverAttendeePacketExtension(remoteAttendee));
                message.addExtension(createMeetingPacketExtension(meeting));

                chatChannel.sendMessage(message);
                messageSent = true;
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        return messageSent;
    }

    /**
     * Marks the message as an outgoing, unsent, read conversation (type 1), stores it and lets the
     * background drain send it, so a message survives a missing connection until the next drain.
     */
    public void sendConversation(Context context, NetworkingMessage conversationMessage) {
        conversationMessage.setSent(false);
        conversationMessage.setIncoming(false);
        conversationMessage.setRead(true);
        conversationMessage.setType(1);

        MessageManager.getInstance(context).storeMessage(conversationMessage);
        sendPendingConversationsAsync();
    }

    /**
     * Asks the server archive for messages since the stored fetch time, which is 0 on the first
     * run. The marker is then set to the server clock, or to the local clock if the time query
     * fails, before any archived result has been processed.
     */
    public void getOldMessages() {
        try {
            SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(context);
            long lastFetchTime = sharedPreferences.getLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", 0);
            // Archived messages come back asynchronously as forwarded stanzas and are handled by
            // processPacket, not here.
            connection.sendStanza(new XEP313(lastFetchTime));
            Date serverTime = getServerTime();
            if (serverTime == null) {
                sharedPreferences.edit().putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", System.currentTimeMillis()).apply();
            } else {
                sharedPreferences.edit().putLong("SHARED_PREFERENCE_XMPP_LAST_FETCH_TIME", serverTime.getTime()).apply();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void registerXMPPConnectionListener(OnXMPPConnectionListener listener) {
        xmppConnectionListenerSet.add(listener);
    }

    public void unRegisterXMPPConnectionListener(OnXMPPConnectionListener listener) {
        xmppConnectionListenerSet.remove(listener);
    }

    /**
     * Returns the cached chat for this id, or creates one on the current connection with this
     * manager as its message listener. Returns null when there is no connection and nothing is
     * cached.
     */
    public Chat getChatChannel(String remoteParticipantJabberId) throws XmppStringprepException {
        String fullJabberId = getFullJabberId(remoteParticipantJabberId);
        Chat chat = chatMap.get(remoteParticipantJabberId);

        if (chat == null && connection != null) {
            ChatManager chatManager = ChatManager.getInstanceFor(connection);
            chat = chatManager.createChat(JidCreate.from(fullJabberId).toString(), this);
            chatMap.put(remoteParticipantJabberId, chat);
        }

        return chat;
    }

    /**
     * Builds a meeting element holding only the send time, in whole seconds.
     */
    private ExtensionElement createMeetingInfoPacketExtension(long dateSent) {
        DefaultExtensionElement meetingInfo = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING,MEG_XMPP_EXTENSIONS_NAMESPACE);
        meetingInfo.setValue(MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT, String.valueOf(dateSent / 1000L));

        return meetingInfo;
    }

    /**
     * Times are sent in whole seconds: 12345678 ms becomes "12345"; the reader appends "000", so
     * it gets back 12345000 ms and the sub-second part is lost.
     */
    private ExtensionElement createMessageInfoPacketExtension(long dateSent, String eventId) {
        DefaultExtensionElement messageInfo = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO,MEG_XMPP_EXTENSIONS_NAMESPACE);
        messageInfo.setValue(MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT, String.valueOf(dateSent / 1000L));
        messageInfo.setValue(MEG_XMPP_EXTENSIONS_ELEMENT_EVENT_ID, eventId);
        return messageInfo;
    }

    private ExtensionElement createSenderAttendeePacketExtension(Attendee attendee) {
        DefaultExtensionElement senderAttendee = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE,MEG_XMPP_EXTENSIONS_NAMESPACE);
        createAttendeePacketExtension(senderAttendee, attendee);
        return senderAttendee;
    }

    private ExtensionElement createReceiverAttendeePacketExtension(Attendee attendee) {
        DefaultExtensionElement receiverAttendee = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE,MEG_XMPP_EXTENSIONS_NAMESPACE);
        createAttendeePacketExtension(receiverAttendee, attendee);
        return receiverAttendee;
    }

    /**
     * Copies the attendee profile fields into the given element. Null or empty fields are left
     * out, so the receiver's getValue returns null for them.
     */
    private static ExtensionElement createAttendeePacketExtension(DefaultExtensionElement attendeePacketExtension, Attendee attendee) {
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_UUID, attendee.getUuid());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_URL, attendee.getUrl());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_TITLE, attendee.getTitle());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME, attendee.getFullName());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME, attendee.getFirstName());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME, attendee.getLastName());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY, attendee.getCompany());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_TAGS, attendee.getTags());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_POSITION, attendee.getPosition());
        addPacketInformation(attendeePacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL, attendee.getTableImageUrl());
        return attendeePacketExtension;
    }

    private ExtensionElement createMeetingPacketExtension(Meeting meeting) {
        DefaultExtensionElement meetingPacketExtension = new DefaultExtensionElement(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING,MEG_XMPP_EXTENSIONS_NAMESPACE);
        createMeetingPacketExtension(meetingPacketExtension, meeting);
        return meetingPacketExtension;
    }

    /**
     * Writes the initiator and invitee from the logged user's point of view. For a meeting started
     * locally by L with remote R, initiator is L and invitee is R; on R's device R equals the
     * invitee, so processMeetingMessage marks it as initiated remotely with L as the remote
     * attendee.
     */
    private static ExtensionElement createMeetingPacketExtension(DefaultExtensionElement meetingPacketExtension, Meeting meeting) {
        addPacketInformation(meetingPacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_UUID, meeting.getUuid());
        addPacketInformation(meetingPacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_END_TIME, String.valueOf(meeting.getEndDate()));
        addPacketInformation(meetingPacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_START_TIME, String.valueOf(meeting.getStartDate()));
        String me = EventsManager.getInstance().getLoggedAttendee().getUuid();
        addPacketInformation(meetingPacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_INITIATOR_UUID, meeting.isInitiatedByRemoteAttendee() ? meeting.getRemoteAttendeeUuid() : me);
        addPacketInformation(meetingPacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_INVITEE_UUID, meeting.isInitiatedByRemoteAttendee() ? me : meeting.getRemoteAttendeeUuid());
        addPacketInformation(meetingPacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_STATUS, meeting.getStatusString());
        // The stored location is split into "KEY:value" pairs, and each pair becomes a
        // location_key child. For example "ROOM:12,TABLE:4" gives location_room=12 and
        // location_table=4. Entries with no colon, or a colon in first position, are dropped, and
        // a value that itself contains a comma is cut at that comma.
        String location = meeting.toContentValues().getAsString("LOCATION");
        for (String entry : TextUtils.isEmpty(location) ? new String[0] : location.split(",")) {
            int colon = entry.indexOf(':');
            if (colon > 0) {
                addPacketInformation(meetingPacketExtension, MEG_XMPP_EXTENSIONS_ELEMENT_LOCATION + "_" + entry.substring(0, colon).toLowerCase(), entry.substring(colon + 1));
            }
        }
        return meetingPacketExtension;
    }

    /**
     * Empty or null values are skipped, so no empty child elements are sent.
     */
    private static void addPacketInformation(DefaultExtensionElement packetExtension,
                                             String elementKey, String elementValue) {
        if (!TextUtils.isEmpty(elementValue)) {
            packetExtension.setValue(elementKey, elementValue);
        }
    }

    /**
     * Turns the seconds value back into milliseconds by appending three zeros; a missing or
     * non-numeric value gives 0.
     */
    private long getMessageDateSentFromMessageInfoPacketExtension(DefaultExtensionElement attendeePacketExtension) {
        long dateSent = 0L;
        String dateSentStr = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_DATE_SENT);

        if (!TextUtils.isEmpty(dateSentStr)) {
            try {
                dateSent = Long.parseLong(dateSentStr + "000");
            } catch (Exception e) {
            }
        }

        return dateSent;
    }

    /**
     * A missing event id becomes the empty string, never null.
     */
    private String getMessageEventIdFromMessageInfoPacketExtension(DefaultExtensionElement attendeePacketExtension) {
        String eventId = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_EVENT_ID);

        eventId = TextUtils.isEmpty(eventId) ? "" : eventId;

        return eventId;
    }

    /**
     * Rebuilds an Attendee from the profile fields written by createAttendeePacketExtension;
     * fields absent from the stanza stay null.
     */
    private Attendee createAttendeeFromAttendeePacketExtension(DefaultExtensionElement attendeePacketExtension) {
        String uuid = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_UUID);
        String url = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_URL);
        String title = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TITLE);
        String fullName = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_FULL_NAME);
        String firstName = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_FIRST_NAME);
        String lastName = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_LAST_NAME);
        String company = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_COMPANY);
        String position = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_POSITION);
        String tableImageUrl = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TABLE_IMAGE_URL);
        String tags = attendeePacketExtension.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_TAGS);
        attendeePacketExtension.getValue("matching_topics");
        Integer matchingScore = null;
        Integer jobTitle = null;
        // Both numbers are parsed in one try block, so if matching_score is missing or not
        // numeric, JOB_TITLE is not read either and both stay null.
        try {
            matchingScore = Integer.parseInt(attendeePacketExtension.getValue("matching_score"));
            jobTitle = Integer.parseInt(attendeePacketExtension.getValue("JOB_TITLE"));
        } catch (Exception e) {
        }

        return new Attendee(uuid,
                title,
                fullName,
                firstName,
                lastName,
                company,
                position,
                url,
                tableImageUrl,
                tags,
                matchingScore,
                jobTitle);
    }

    /**
     * Appends the configured host: "u1" with host "h" gives "u1@h". If either the id or the host
     * is null, the result is null.
     */
    public String getFullJabberId(String userJabberId) {
        String fullJabberId = null;

        if (xmppServerHost != null) {
            if (userJabberId != null) {
                fullJabberId = String.format("%s@%s", userJabberId, xmppServerHost);
            }
        }

        return fullJabberId;
    }

    /**
     * Cuts off the resource part: "u1@h/r" becomes "u1@h"; a string without a slash is returned
     * unchanged.
     */
    public static String getBareJabberId(String fullJabberId) {
        if (fullJabberId == null) {
            return null;
        }

        int slashIndex = fullJabberId.indexOf("/");

        if (slashIndex != -1) {
            fullJabberId = fullJabberId.substring(0, slashIndex);
        }

        return fullJabberId;
    }

    /**
     * The state is checked when the call is made and again when the main-thread runnable runs, so
     * listeners are not told "connected" if the connection dropped in between.
     */
    private void notifyConnected() {
        if (isConnectedAndAuthenticated()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (xmppConnectionListenerSet != null && isConnectedAndAuthenticated()) {
                        for (OnXMPPConnectionListener listener : xmppConnectionListenerSet) {
                            listener.onXMPPConnected();
                        }
                    }
                }
            });
        }
    }

    /**
     * Mirrors notifyConnected: listeners hear of the disconnect only if the connection is still
     * down when the posted runnable runs.
     */
    private void notifyDisconnected(final Exception ex) {
        if (!isConnectedAndAuthenticated()) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (xmppConnectionListenerSet != null && !isConnectedAndAuthenticated()) {
                        for (OnXMPPConnectionListener listener : xmppConnectionListenerSet) {
                            listener.onXMPPDisconnected(ex);
                        }
                    }
                }
            });
        }
    }

    @Override
    public void authenticated(XMPPConnection connection, boolean resumed) {
        notifyConnected();
    }

    @Override
    public void connected(XMPPConnection connection) {
        // The socket is up, so any queued reconnect attempt is no longer needed.
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
    }

    @Override
    public void connectionClosed() {
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
        notifyDisconnected(null);
    }

    @Override
    public void connectionClosedOnError(Exception ex) {
        ex.printStackTrace();
        connectToMessagingServerDelayed();
        notifyDisconnected(ex);
    }

    @Override
    public void reconnectingIn(int seconds) {
    }

    @Override
    public void reconnectionFailed(Exception ex) {
        connectToMessagingServerDelayed();
    }

    @Override
    public void reconnectionSuccessful() {
        mHandler.removeCallbacks(connectToMessagingServerRunnable);
    }

    /**
     * Asks the server entity behind the logged-in user for its time; any failure gives null, and
     * getOldMessages then falls back to the local clock.
     */
    public Date getServerTime() {
        EntityTimeManager etm = EntityTimeManager.getInstanceFor(connection);
        Date time = null;

        try {
            time = etm.getTime(connection.getUser()).getTime();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return time;
    }

    /**
     * Registered with no filter, so it sees every incoming stanza. It only acts on archived
     * results (Forwarded) and on messages that carry a meeting element. Both kinds go to
     * processMessage with a null chat, which is what makes attendee and meeting storage happen on
     * this path only.
     */
    @Override
    public void processPacket(final Stanza stanza) throws SmackException.NotConnectedException {
        if (stanza instanceof Message) {
            final Message message = (Message) stanza;
            for (ExtensionElement element : message.getExtensions()) {
                // The provider registered in addExtensionProviders returns the archive result
                // element's child, which is why the forwarded element can be found directly among
                // the message's extensions.
                if (element instanceof Forwarded) {
                    processForwardedMessageStanza(((Forwarded) element).getForwardedPacket());
                } else if (element.getElementName().equals("meeting")) {
                    processMessage(null, message);
                }
            }
        }
    }

    @Override
    public void processException(Exception exception) {
        exception.printStackTrace();
    }

    /**
     * Chats opened locally already get this listener in getChatChannel; only chats started by the
     * remote side need it added here.
     */
    @Override
    public void chatCreated(Chat chat, boolean createdLocally) {
        if (!createdLocally) {
            chat.addMessageListener(this);
        }
    }

    /**
     * Chat is null for stanzas coming from processPacket and from archive replay, and non-null for
     * live chat messages. A message without message_info, sender or receiver elements is ignored.
     */
    @Override
    public void processMessage(Chat chat, Message message) {
        // The extension namespace is used when the message carries one; otherwise elements are
        // looked up under the client namespace.
        String namespace = "jabber:client";
        if(message.hasExtension(MEG_XMPP_EXTENSIONS_NAMESPACE)) {
            namespace = MEG_XMPP_EXTENSIONS_NAMESPACE;
        }
        DefaultExtensionElement messageInfo = (DefaultExtensionElement) message.getExtension(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MESSAGE_INFO, namespace);

        if (messageInfo != null) {
            long messageDate = getMessageDateSentFromMessageInfoPacketExtension(messageInfo);
            String eventId = getMessageEventIdFromMessageInfoPacketExtension(messageInfo);
            DefaultExtensionElement senderAttendee = (DefaultExtensionElement) message.getExtension(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_SENDER_ATTENDEE, namespace);

            if (senderAttendee != null) {
                Attendee from = createAttendeeFromAttendeePacketExtension(senderAttendee);
                DefaultExtensionElement receiverAttendee = (DefaultExtensionElement) message.getExtension(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_RECEIVER_ATTENDEE, namespace);
                if (receiverAttendee != null) {
                    Attendee to = createAttendeeFromAttendeePacketExtension(receiverAttendee);
                    // Attendee rows are written only on the stanza-listener path; insert failures,
                    // for example for an attendee already stored, are ignored.
                    if (chat == null) {
                        try {
                            AttendeeQueries.getInstance(context).insertAttendee(from);
                        } catch (Exception e) {

                        }
                        try {
                            AttendeeQueries.getInstance(context).insertAttendee(to);
                        } catch (Exception e) {

                        }
                    }
                    DefaultExtensionElement meetingExtension = (DefaultExtensionElement)message.getExtension(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING, namespace);
                    if (meetingExtension != null) {
                        // its a meeting, save it (once: the stanza listener takes it, chat == null)
                        if (chat == null) processMeetingMessage(chat, eventId, message, messageDate, from, to);
                    } else {
                        // save as regular message
                        processConversationMessage(chat, eventId, message, messageDate, from, to);
                    }
                }
            }
        }
    }

    /**
     * Rebuilds the meeting from the meeting element, saves it and its type 2 message, and notifies
     * observers. A missing start or end time makes Long.parseLong throw before anything is stored.
     */
    public void processMeetingMessage(Chat chat, String eventId, Message message, long messageDate, Attendee from, Attendee to) {
        String namespace = message.hasExtension(MEG_XMPP_EXTENSIONS_NAMESPACE) ? MEG_XMPP_EXTENSIONS_NAMESPACE : "jabber:client";
        DefaultExtensionElement meetingPacket = (DefaultExtensionElement)message.getExtension(MEG_XMPP_EXTENSIONS_ROOT_ELEMENT_MEETING,namespace);
        String uuid = meetingPacket.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_UUID);
        String endTime = meetingPacket.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_END_TIME);
        String initiatorUuid = meetingPacket.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_INITIATOR_UUID);
        String startTime = meetingPacket.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_START_TIME);
        String inviteeUuid = meetingPacket.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_INVITEE_UUID);
        String status = meetingPacket.getValue(MEG_XMPP_EXTENSIONS_ELEMENT_STATUS);

        StringBuilder sb = new StringBuilder();
        // Rebuilds the stored location string from the location_ children, for example
        // location_room=12 gives "ROOM:12". Pairs are joined with commas in the element's name
        // order and the trailing comma is removed.
        for (String key : meetingPacket.getNames()) {
            if (key.startsWith("location_")) {
                sb.append(key.substring("location_".length()).toUpperCase()).append(":").append(meetingPacket.getValue(key)).append(",");
            }
        }
        if (sb.length() > 0)
            sb.deleteCharAt(sb.length() - 1);

        // The meeting counts as remote-initiated when the logged user is the invitee; the remote
        // attendee is then the initiator, and otherwise the invitee.
        boolean isMeetingRequestFromRemoteAttendee = EventsManager.getInstance().getLoggedAttendee().getUuid()
                .equals(inviteeUuid);
        Meeting meetingManagerRequest = new Meeting();
        meetingManagerRequest.setUuid(uuid);
        meetingManagerRequest.setEndDate(Long.parseLong(endTime));
        meetingManagerRequest.setStartDate(Long.parseLong(startTime));
        meetingManagerRequest.setInitiatedByRemoteAttendee(isMeetingRequestFromRemoteAttendee);
        meetingManagerRequest.setRemoteAttendeeUuid(isMeetingRequestFromRemoteAttendee ? initiatorUuid
                : inviteeUuid);
        meetingManagerRequest.setStatus(Meeting.statusToInt(status));
        meetingManagerRequest.setLocation(sb.toString());

        NetworkingMessage meetingMessage = new NetworkingMessage(message.getStanzaId());
        meetingMessage.setDateTime(new Date(messageDate));
        meetingMessage.setEventUuid(eventId);
        meetingMessage.setIncoming(true);
        meetingMessage.setRemoteParticipantUuid(meetingManagerRequest.getRemoteAttendeeUuid());
        meetingMessage.setType(2);
        meetingMessage.setMeetingUuid(uuid);
        meetingMessage.setMeetingStatus(meetingManagerRequest.getStatus());
        meetingMessage.setText(message.getBody());
        UserDatabaseHelper db = UserDatabaseHelper.getInstance(context);
        // The old row is read before the insert so that its status can be compared with the
        // incoming one.
        Meeting oldMeeting = MeetingQueries.getInstance(context).getMeetingWithUUID(meetingManagerRequest.getUuid());
        MeetingQueries.getInstance(context).insertMeetingRequest(meetingManagerRequest.toContentValues());

        MessageManager.getInstance(context).storeMessage(meetingMessage);
        db.notifyObserversOnUIThread("allMeetings");
        db.notifyObserversOnUIThread(meetingManagerRequest.getUuid());

        // Notify only for a new meeting or a changed meeting status
        if (oldMeeting == null ||
                oldMeeting.getStatus() != meetingManagerRequest.getStatus()) {
            vibrateAndBeep();
            sendMeetingMessageNotificationBroadcast(meetingManagerRequest.getUuid(),
                    Meeting.statusToInt(meetingManagerRequest.getStatusString()), message.getBody());
        }
    }

    /**
     * Stores a received or archived conversation. Messages sent by the logged user, which can come
     * back from the archive, are stored as outgoing with the recipient as the remote side. The
     * uuid comparison ignores case.
     */
    public void processConversationMessage(Chat chat, String eventId, Message message, long messageDate, Attendee from, Attendee to) {
        boolean isSentByMe = EventsManager.getInstance().getLoggedAttendee().getUuid().equalsIgnoreCase(from.getUuid());
        Attendee remoteAttendee = isSentByMe ? to : from;
        // A live chat from the remote side is cached under the attendee uuid, so getChatChannel
        // reuses it for replies.
        if (chat != null && !chatMap.containsKey(remoteAttendee.getUuid())) {
            chatMap.put(remoteAttendee.getUuid(), chat);
        }

        NetworkingMessage conversationMessage = new NetworkingMessage(message.getStanzaId());
        conversationMessage.setEventUuid(eventId);
        conversationMessage.setDateTime(new Date(messageDate));
        conversationMessage.setIncoming(!isSentByMe);
        conversationMessage.setRead(false);
        conversationMessage.setRemoteParticipantUuid(remoteAttendee.getUuid());
        conversationMessage.setSent(true);
        conversationMessage.setText(message.getBody());
        conversationMessage.setType(1);

        boolean messageAlreadyInDb = false;
        // The duplicate check by stanza id runs before storing; after storing, the row would
        // always be found.
        Cursor c = MessageQueries.getInstance(context).getMessageCursor(message.getStanzaId());
        if (c != null) {
            messageAlreadyInDb = c.getCount() > 0;
            c.close();
        }
        long result = MessageManager.getInstance(context).storeMessage(conversationMessage);
        // The beep and broadcast depend only on storeMessage returning a positive value, while the
        // observer notification depends on the earlier duplicate check.
        if (result > 0) {
            vibrateAndBeep();
            sendMessageNotificationBroadcast(remoteAttendee, eventId, message.getBody());
        }
        if (!messageAlreadyInDb) {
            String key = remoteAttendee.getUuid() + "conversation";
            UserDatabaseHelper.getInstance(context).notifyObserversOnUIThread(key);
        }
    }


    /**
     * The three extras carry the remote attendee uuid, the event id and the message text under
     * generic parameter keys.
     */
    private void sendMessageNotificationBroadcast(Attendee remoteAttendee, String eventId, String text) {
        Intent messageReceivedBroadcastIntent = new Intent("BROADCAST_MESSAGE_RECEIVED");
        messageReceivedBroadcastIntent.putExtra("BROADCAST_PARAM_RESULT", remoteAttendee.getUuid());
        messageReceivedBroadcastIntent.putExtra("BROADCAST_SECOND_PARAM_RESULT", eventId);
        messageReceivedBroadcastIntent.putExtra("BROADCAST_THIRD_PARAM_RESULT", text);
        context.sendBroadcast(messageReceivedBroadcastIntent);
    }

    /**
     * Same extra keys as the message broadcast, but carrying the meeting uuid, its integer status
     * and the text.
     */
    private void sendMeetingMessageNotificationBroadcast(String meetingUUID, int status, String text) {
        Intent meetingMessageReceivedBroadcastIntent = new Intent("BROADCAST_NETWORKING_MEETING_RECEIVED");
        meetingMessageReceivedBroadcastIntent.putExtra("BROADCAST_PARAM_RESULT", meetingUUID);
        meetingMessageReceivedBroadcastIntent.putExtra("BROADCAST_SECOND_PARAM_RESULT", status);
        meetingMessageReceivedBroadcastIntent.putExtra("BROADCAST_THIRD_PARAM_RESULT", text);
        context.sendBroadcast(meetingMessageReceivedBroadcastIntent);
    }

    /**
     * The flag is cleared in finally, so an exception during the drain cannot leave later drains
     * blocked.
     */
    private final Runnable sendPendingConversationsRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                sendPendingConversationBlocking();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                isSendingPendingConversations = false;
            }
        }
    };

    /**
     * At most one drain thread runs at a time. A call made while a drain is running starts
     * nothing; rows stored meanwhile are sent only if that drain does another pass or a later call
     * starts a new one.
     */
    public void sendPendingConversationsAsync() {
        if (!isSendingPendingConversations) {
            synchronized (sendPendingConversationsRunnable) {
                if (!isSendingPendingConversations) {
                    isSendingPendingConversations = true;
                    Thread sendPendingConversations = new Thread(sendPendingConversationsRunnable);
                    sendPendingConversations.start();
                }
            }
        }
    }

    /**
     * Sends every row from the pending-messages query and marks each one sent when it succeeds.
     * After a pass with no failures, the cursor is re-queried and another pass runs while rows
     * remain. A failed row stays unsent, and the drain stops after the current pass. Losing the
     * connection at any point triggers a connect attempt and ends the drain.
     */
    public void sendPendingConversationBlocking() throws XmppStringprepException {
        Attendee loggedAttendee = EventsManager.getInstance().getLoggedAttendee();
        Cursor pendingConversationsCursor = null;
        boolean failed = false;
        sendLoop:
        do {
            if (isConnectedAndAuthenticated()) {
                if (pendingConversationsCursor != null){
                    // Re-querying the same cursor drops rows already marked sent and picks up rows
                    // stored since the last pass.
                    pendingConversationsCursor.requery();
                } else {
                    pendingConversationsCursor = MessageQueries.getInstance(context).getPendingConversations();
                }
                if (pendingConversationsCursor != null && pendingConversationsCursor.moveToFirst()){
                    // A single message object is refilled from each row by initFromCursor rather
                    // than allocated per row.
                    NetworkingMessage pendingConversationMessage = new NetworkingMessage();
                    do
                    {
                        if (isConnectedAndAuthenticated()) {
                            boolean sent = false;
                            try {
                                pendingConversationMessage.initFromCursor(pendingConversationsCursor);
                                String remoteAttendeeUuid = pendingConversationMessage.getRemoteParticipantUuid();
                                Attendee remoteAttendee = AttendeeQueries.getInstance(context).getAttendee(remoteAttendeeUuid);

                                Chat chat = getChatChannel(remoteAttendeeUuid);

                                // Type 2 rows are meetings. The meeting is loaded by uuid; if it
                                // no longer exists, sent stays false and the row counts as a
                                // failure.
                                if (2 == pendingConversationMessage.getType()) {
                                    Meeting meetingManagerRequest = MeetingQueries.getInstance(context).getMeetingWithUUID(pendingConversationMessage.getMeetingUuid());
                                    if (meetingManagerRequest != null) {
                                        Chat remoteAttendeeChat = getChatChannel(remoteAttendee.getUuid());
                                        sent = sendMeeting(remoteAttendeeChat,
                                                EventsManager.getInstance().getLoggedAttendee(),
                                                AttendeeQueries.getInstance(context).getAttendee(meetingManagerRequest.getRemoteAttendeeUuid()),
                                                meetingManagerRequest,
                                                pendingConversationMessage);
                                    }
                                } else {
                                    sent = sendConversation(chat, loggedAttendee, remoteAttendee, pendingConversationMessage);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            if (sent) {
                                pendingConversationMessage.setSent(true);
                                MessageQueries.getInstance(context).updateNetworkingMessage(pendingConversationMessage);
                            } else {
                                // stays pending; the others are still tried, the next connection retries it
                                failed = true;
                            }
                        } else {
                            // The connection dropped mid-pass: a reconnect is started, and
                            // onPostExecute starts a new drain once login succeeds.
                            connectToMessagingServer();
                            pendingConversationsCursor.close();
                            break sendLoop;
                        }
                    } while (pendingConversationsCursor.moveToNext());
                }
            } else {
                connectToMessagingServer();
                if (pendingConversationsCursor != null){
                    pendingConversationsCursor.close();
                }
                break;
            }
        } while (!failed && pendingConversationsCursor != null && pendingConversationsCursor.moveToFirst());

        if (pendingConversationsCursor != null && !pendingConversationsCursor.isClosed()){
            pendingConversationsCursor.close();
        }
    }

    /**
     * The tone generator plays on the notification stream at full volume (100) and is kept for
     * reuse.
     */
    private void vibrateAndBeep() {
        if (toneG == null) {
            toneG = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 100);
        }
        toneG.startTone(ToneGenerator.TONE_PROP_BEEP);
        Vibrator v = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrate for 500 milliseconds
        v.vibrate(500);
    }

    /**
     * Archived messages have no live chat, so they take the same null-chat path as stanza-listener
     * messages.
     */
    private void processForwardedMessageStanza(Stanza forwardedPacket) {
        if (forwardedPacket instanceof Message) {
            processMessage(null, (Message) forwardedPacket);
        }
    }

    /**
     * Callbacks always run on the main thread, because notifyConnected, notifyDisconnected and
     * destroy post them to mHandler.
     */
    public interface OnXMPPConnectionListener {
        void onXMPPConnected();

        void onXMPPDisconnected(Exception ex);
    }

    /**
     * Connects and logs in on a background thread and always ends with onPostExecute, whether it
     * succeeds or fails.
     */
    private class ConnectAndLoginToXMPPServerTask implements Runnable {
        boolean connectionSucceeded;
        boolean loginSucceeded;
        String jabberId;
        String password;

        private ConnectAndLoginToXMPPServerTask(String jabberId, String password) {
            this.jabberId = jabberId;
            this.password = password;
        }

        @Override
        public void run() {
            try {
                SharedPreferences sharedPreferences = ApplicationManager.getAppSharedPreferences(context);
                // The resource id is created once and saved, so every login from this install uses
                // the same resource.
                String resourceId = sharedPreferences.getString("XMPPResourceId", null);

                if (TextUtils.isEmpty(resourceId)) {
                    resourceId = UUID.randomUUID().toString();
                    sharedPreferences.edit().putString("XMPPResourceId", resourceId).apply();
                }

                // The connection object is built once and reused by later attempts; it is rebuilt
                // only after a failed attempt sets it to null.
                if (connection == null) {
                    String xmppDomain = EventsManager.getInstance().getNetworkXmppHost();

                    // TLS is required, compression is on and the connect timeout is 10000 ms; the
                    // service name comes from EventsManager, while host and port are the values
                    // saved in the constructor.
                    XMPPTCPConnectionConfiguration conf = XMPPTCPConnectionConfiguration.builder()
                            .setUsernameAndPassword(jabberId, password)
                            .setServiceName(JidCreate.domainBareFrom(xmppDomain).toString())
                            .setHost(xmppServerHost)
                            .setPort(xmppServerPort)
                            .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                            .setCompressionEnabled(true)
                            .setDebuggerEnabled(false)
                            .setConnectTimeout(10000)
                            .setResource(resourceId)
                            .build();

                    XMPPTCPConnection tcpConnection = new XMPPTCPConnection(conf);
                    tcpConnection.setPacketReplyTimeout(10000);
                    tcpConnection.addConnectionListener(NNMessagingManager.this);
                    // The null filter means every incoming stanza reaches processPacket.
                    tcpConnection.addAsyncStanzaListener(NNMessagingManager.this,null);
                    connection = tcpConnection;
                    addExtensionProviders();
                }

                if (!connection.isConnected()) {
                    connection.connect();
                }

                if (!connection.isAuthenticated()) {
                    connection.login(jabberId, password, resourceId);
                }

                // A failed archive fetch is printed but does not fail the login.
                try {
                    getOldMessages();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                ChatManager chatManager = ChatManager.getInstanceFor(connection);
                // Removing the listener before adding it keeps the singleton registered only once,
                // even though this runs after every successful login.
                chatManager.removeChatListener(NNMessagingManager.instance);
                chatManager.addChatListener(NNMessagingManager.instance);
                connectionSucceeded = true;
                loginSucceeded = true;
            } catch (Exception ex) {
                System.out.println("********** XMPP: Connection or authentication failed! **********");
                ex.printStackTrace();

                // On any failure the connection is closed and dropped, so the next attempt builds
                // a new one with fresh listeners.
                if (connection != null) {
                    connection.disconnect();
                    connection = null;
                }
            }

            onPostExecute();
        }

        /**
         * Success clears cached chats, which belong to the previous session, and starts draining
         * pending messages. Failure schedules a retry after RECONNECT_DELAY. The connecting flag
         * is cleared last.
         */
        protected void onPostExecute() {
            if (isConnectedAndAuthenticated()) {
                chatMap.clear();
                sendPendingConversationsAsync();
            } else {

                mHandler.postDelayed(connectToMessagingServerRunnable, RECONNECT_DELAY);
            }
            isConnectingToXMPPServer = false;
        }

        private void addExtensionProviders() {
            // Maps the archive result element to its single child, so the forwarded message shows
            // up as an extension of the outer stanza.
            ProviderManager.addExtensionProvider("result",
                    "urn:xmpp:mam:tmp",
                    new EmbeddedExtensionProvider<ExtensionElement>() {
                        @Override
                        protected ExtensionElement createReturnExtension(String currentElement, String currentNamespace,
                                                                         Map<String, String> attributeMap, List<? extends ExtensionElement> content) {
                            // Content is expected to be only one element, thus we only return the first entry
                            return content.get(0);
                        }
                    });
        }
    }
}
