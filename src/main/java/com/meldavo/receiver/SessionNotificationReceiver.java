/*
 * Builds session reminders, stores each as a message, and either opens the session or posts a
 * notification whose buttons return here. Any action other than close re-reads the session details
 * from the intent. It formats a localized reminder text and stores a message keyed by the session
 * UUID, linked to the session and its event. A show action opens the session at once when an
 * activity is visible and otherwise posts a notification. Tapping that notification sends an open
 * action, which runs the storing step again before opening the session through a broadcast or
 * through MainActivity.
 */
package com.meldavo.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.database.DatabaseEntityHelper;
import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.MainActivity;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.utils.Utils;

import java.util.Calendar;

public class SessionNotificationReceiver extends MegNotificationReceiver {
    /**
     * These fields are set by onReceive and read by openSession and showSessionNotification, so
     * those helpers depend on the current call.
     */
    Context context;
    String action;
    int sessionID;
    String message;
    String sessionName;
    String uuid;
    String eventName;
    String eventIcon;
    String eventIdentifier;

    NotificationManager mNM;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        mNM = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        action = intent.getAction();
        // With no ID extra, 12345 is used for both cancel and notify.
        sessionID = intent.getIntExtra("NOTIFICATION_SESSION_ID",12345);
        // Close only cancels and reads no other extras.
        if (action.equals("com.meldavo.NOTIFICATION_CLOSE_SESSION")){
            mNM.cancel(sessionID);
        }else {
            sessionName = intent.getStringExtra("NOTIFICATION_SESSION_NAME");
            uuid = intent.getStringExtra("NOTIFICATION_SESSION_UUID");
            eventName = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_NAME");
            eventIcon = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_ICON");
            eventIdentifier = intent.getStringExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER");

            // The template receives the session name first and the reminder interval second.
            message =
                    String.format(LocalizationManager.getString("session_reminder_text"),
                                  sessionName,
                                  CurrentEventConfigurationProvider.getSessionReminderInterval());

            String meglink = "meglink://events/" + eventIdentifier + "/" + DatabaseEntityHelper.DatabaseEntityAliases.SESSION
                    + "/" + uuid;
            // The event found by identifier supplies the UUID stored on the message.
            Event event = EventsManager.getInstance().getEventWithIdentifier(eventIdentifier);

            String messageTitle = LocalizationManager.getString("message_cell_title_session_reminder");

            Message megMessage = new Message(uuid, 5,
                    Calendar.getInstance().getTimeInMillis(),
                    messageTitle, message, meglink, false, event.getUuid());

            MessageManager.getInstance(context).storeMessage(megMessage);

            // Only show and open actions go further. Any other action stops after storing the
            // message.
            if (action.equals("com.meldavo.NOTIFICATION_SESSION_SHOW")){
                if (Utils.isAnyActivityVisible(context)){
                    // This clears any notification already posted under this session ID before the
                    // session opens in-app.
                    mNM.cancel(sessionID);

                    openSession();

                }else {
                    showSessionNotification();
                }
            }else  if (action.equals("com.meldavo.NOTIFICATION_OPEN_SESSION")) {

                mNM.cancel(sessionID);

                openSession();
            }
        }
    }

    private void openSession() {
        // With an activity visible, the details go out as an in-package broadcast. Otherwise they
        // are parked on the application instance and MainActivity is started.
        if (Utils.isAnyActivityVisible(context)){
            Intent intentOpenSession = new Intent("sessionReminderMessageReceived");
            intentOpenSession.putExtra(Intent.EXTRA_TEXT, message);
            intentOpenSession.putExtra("NOTIFICATION_SESSION_UUID", uuid);
            intentOpenSession.putExtra("NOTIFICATION_SESSION_EVENT_NAME", eventName);
            intentOpenSession.putExtra("NOTIFICATION_SESSION_EVENT_ICON", eventIcon);
            intentOpenSession.putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER", eventIdentifier);
            intentOpenSession.setPackage(context.getPackageName());
            context.sendBroadcast(intentOpenSession);

        }else{
            MultiEventsApplication.getInstance().sessionReminder = message;
            MultiEventsApplication.getInstance().sessionReminderUuid = uuid;
            MultiEventsApplication.getInstance().sessionReminderEventName = eventName;
            MultiEventsApplication.getInstance().sessionReminderEventIdentifier = eventIdentifier;
            MultiEventsApplication.getInstance().sessionReminderEventIcon = eventIcon;

            Intent i = new Intent(context, MainActivity.class);
            // SINGLE_TOP reuses MainActivity if it is already on top instead of stacking a new
            // copy.
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_SINGLE_TOP |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(i);
        }
    }

    /**
     * This must run after onReceive has filled the fields. Otherwise the notification is built
     * from null values.
     */
    public void showSessionNotification() {
        Intent i = new Intent(context, SessionNotificationReceiver.class);
        i.setAction("com.meldavo.NOTIFICATION_CLOSE_SESSION");
        i.putExtra("NOTIFICATION_SESSION_ID" , sessionID);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // The close intent carries only the ID because the close branch reads nothing else.
        PendingIntent pIntentClose = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), i,
                PendingIntent.FLAG_UPDATE_CURRENT);

        Intent iOpen = new Intent(context, SessionNotificationReceiver.class);
        iOpen.setAction("com.meldavo.NOTIFICATION_OPEN_SESSION");
        iOpen.putExtra("NOTIFICATION_SESSION_ID" , sessionID);
        // Every detail is copied into the open intent because onReceive rebuilds the message from
        // these extras.
        iOpen.putExtra("NOTIFICATION_SESSION_NAME",sessionName);
        iOpen.putExtra("NOTIFICATION_SESSION_UUID",uuid);
        iOpen.putExtra("NOTIFICATION_SESSION_EVENT_NAME",eventName);
        iOpen.putExtra("NOTIFICATION_SESSION_EVENT_IDENTIFIER",eventIdentifier);
        iOpen.putExtra("NOTIFICATION_SESSION_EVENT_ICON",eventIcon);
        iOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pIntentOpen = PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(), iOpen,
                PendingIntent.FLAG_UPDATE_CURRENT);

        android.app.Notification notification =
                new NotificationCompat.Builder(context)
                        .setContentTitle(eventName)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.notification)
                        .setContentIntent(pIntentOpen)
                        .addAction(
                                R.drawable.action_cancel, LocalizationManager.getString("dismiss"),
                                pIntentClose)
                        .addAction(
                                R.drawable.we_check,
                                LocalizationManager.getString("view"),
                                pIntentOpen)
                        .build();

        notification.flags |= Notification.FLAG_AUTO_CANCEL;
        notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        notification.defaults |= Notification.DEFAULT_VIBRATE;
        notification.defaults |= Notification.DEFAULT_SOUND;
        notification.defaults |= Notification.DEFAULT_LIGHTS;

        // Each session ID gets its own notification, and a repeat ID replaces the earlier one.
        mNM.notify(sessionID, notification);
    }
}
