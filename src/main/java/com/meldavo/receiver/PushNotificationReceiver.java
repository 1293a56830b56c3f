/*
 * Handles incoming push broadcasts and the Close and Open actions of the notifications it posts
 * itself, and routes each intent by its action. For a received push it reads the text, link and
 * type from the extras. Unless the type is "xmpp_notification" and the events list is loaded, it
 * stores the push as a message and swaps in that message's detail link. It then either asks a
 * visible activity to show a dialog or posts a system notification. That notification's buttons
 * send this receiver Close or Open intents that carry the same ID, text and link.
 */
package com.meldavo.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.meldavo.ApplicationManager;
import com.meldavo.LocalizationManager;
import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.main.EventsListActivity;
import com.meldavo.message.Message;
import com.meldavo.message.MessageManager;
import com.meldavo.utils.Utils;

import java.util.Calendar;
import java.util.Random;

public class PushNotificationReceiver extends MegNotificationReceiver {
  /**
   * These fields hold state for the current onReceive call so the helpers can share it. Each call
   * overwrites them.
   */
  private Context context;
  private String message;
  private String meglink;
  private String type;
  private String action;
  private int notificationID;
  private Bundle extras;
  private NotificationManager notificationManager;

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent == null) {
      return;
    }

    this.context = context;
    notificationManager =
            (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

    action = intent.getAction();
    // A push with no ID extra gets a random ID from 0 to 999. The Close and Open intents carry
    // that ID back, so cancel() targets the notification that was posted.
    notificationID = intent.getIntExtra("PUSH_NOTIFICATION_ID", new Random().nextInt(1000));
    extras = intent.getExtras();

    Toast.makeText(context, "Received push notification: " + notificationID,
                   Toast.LENGTH_SHORT).show();

    // The key lookups below read extras without a null check, so processing stops here.
    if (extras == null) {
      return;
    }

    // Invalidation messages from "google.com/iid" are dropped before any content is read.
    if (isGoogleInvalidationNotification()) {
      return;
    }

    message = getMessageFromExtras();
    meglink = getMeglinkFromExtras();
    type = getTypeFromExtras();

    // Close is checked first, then Receive. What remains is handled only if it is Open: with no
    // visible activity it relaunches the events list; with one it swaps the notification for an
    // in-app dialog. Any other action does nothing.
    if (isCloseAction()) {
      notificationManager.cancel(notificationID);
    } else if (isReceiveAction()) {
      handleReceiveAction();
    } else if (!Utils.isAnyActivityVisible(context)) {
      if (isOpenAction()) {
        handleOpenAction();
      }
    } else if (isOpenAction()) {
      notificationManager.cancel(notificationID);
      sendShowPushNotificationDialogBroadcast();
    }
  }
  private boolean isCloseAction() {
    return action.equals("PUSH_NOTIFICATION_ACTION_CLOSE");
  }

  private boolean isGoogleInvalidationNotification() {
    return (extras.getString("from") != null) &&
            (extras.getString("from").equals("google.com/iid"));
  }

  private boolean isReceiveAction() {
    return action.equals("com.google.android.c2dm.intent.RECEIVE");
  }

  private void handleReceiveAction() {
    // A missing type reads as "", which is not equal to "xmpp_notification", so such pushes are
    // stored.
    if (!type.equals("xmpp_notification")) {
      Message message = createMegMessage();

      if (message != null) {
        // The stored message's own link replaces the incoming one, so the dialog or notification
        // opens that message.
        meglink = message.getDetailViewMeglink();
      }
    }

    if (Utils.isAnyActivityVisible(context)) {
      sendShowPushNotificationDialogBroadcast();
    } else {
      showPushNotification(ApplicationManager.getApplicationName(context));
    }
  }

  private boolean isOpenAction() {
    return action.equals("PUSH_NOTIFICATION_ACTION_OPEN");
  }

  private void handleOpenAction() {
    notificationManager.cancel(notificationID);

    // The launch intent carries no extras, so the text and link are left on the application
    // instance.
    MultiEventsApplication.getInstance().pushNotificationMessage = message;
    MultiEventsApplication.getInstance().pushNotificationMeglink = meglink;

    Intent intent = new Intent(context, EventsListActivity.class);
    // NEW_TASK is required when starting an activity from a receiver context. CLEAR_TASK replaces
    // any existing task.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    context.startActivity(intent);
  }

  private String getMessageFromExtras() {
    return getKeysFromBundle(new String[] { "default", "message", "PUSH_NOTIFICATION_MESSAGE_EXTRA"});
  }

  private String getMeglinkFromExtras() {
    return getKeysFromBundle(new String[] { "meglink", "PUSH_NOTIFICATION_MEGLINK_EXTRA"});
  }

  private String getTypeFromExtras(){
    return getKeysFromBundle(new String[] { "type"});
  }

  /**
   * The first key present wins, even if its value is null, and "" is returned when no key is
   * present. For example, with both "message" and "PUSH_NOTIFICATION_MESSAGE_EXTRA" set, the
   * "message" value is used.
   */
  private String getKeysFromBundle(String[] keys) {
    String value = "";

    for (String key : keys) {
      if (extras.containsKey(key)) {
        value = extras.getString(key);
        break;
      }
    }

    return value;
  }

  private Message createMegMessage() {
    // A message is stored only when the events list is loaded. Otherwise null is returned and the
    // incoming link is kept.
    if (EventsManager.getInstance().getEvents() != null) {
      EventsManager.getInstance().getDefaultEvent();

      Message message = new Message(null, 3, Calendar.getInstance()
              .getTimeInMillis(), null, this.message, meglink, false, null);

      MessageManager.getInstance(context).storeMessage(message);

      return message;
    }

    return null;
  }

  private void showPushNotification(String appName) {
    Intent closeIntent = new Intent(context, PushNotificationReceiver.class);
    closeIntent.setAction("PUSH_NOTIFICATION_ACTION_CLOSE");
    closeIntent.putExtra("PUSH_NOTIFICATION_ID", notificationID);
    closeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    // The close and open intents differ by action, so they resolve to separate PendingIntents even
    // if both get the same time-based request code.
    PendingIntent closePendingIntent =
            PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                                       closeIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    Intent openIntent = new Intent(context, PushNotificationReceiver.class);
    openIntent.setAction("PUSH_NOTIFICATION_ACTION_OPEN");
    openIntent.putExtra("PUSH_NOTIFICATION_ID", notificationID);
    // The text and link travel in the Open intent because the next onReceive reads them back
    // through the fallback keys.
    openIntent.putExtra("PUSH_NOTIFICATION_MESSAGE_EXTRA", message);
    openIntent.putExtra("PUSH_NOTIFICATION_MEGLINK_EXTRA", meglink);
    openIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
    PendingIntent openPendingIntent =
            PendingIntent.getBroadcast(context, (int) System.currentTimeMillis(),
                                       openIntent, PendingIntent.FLAG_UPDATE_CURRENT);

    Notification notification =
            new NotificationCompat.Builder(context)
                    .setContentTitle(appName).setContentText(message)
                    .setSmallIcon(R.drawable.notification).setContentIntent(openPendingIntent)
                    .addAction(R.drawable.action_cancel,
                               LocalizationManager.getString("dismiss"),
                               closePendingIntent)
                    .addAction(R.drawable.we_check,
                               LocalizationManager.getString("view"),
                               openPendingIntent).build();

    // Auto-cancel removes the notification when it is tapped.
    notification.flags |= Notification.FLAG_AUTO_CANCEL;
    notification.flags |= Notification.FLAG_SHOW_LIGHTS;
    notification.defaults |= Notification.DEFAULT_VIBRATE;
    notification.defaults |= Notification.DEFAULT_SOUND;
    notification.defaults |= Notification.DEFAULT_LIGHTS;

    // Posting under an ID that is already shown replaces that notification.
    notificationManager.notify(notificationID, notification);
  }

  private void sendShowPushNotificationDialogBroadcast() {
    Intent intent;

    // The broadcast action depends on whether the events list is enabled. setPackage keeps
    // delivery inside this app.
    if (!EventsManager.getInstance().isEventsListEnabled()) {
      intent = new Intent("SINGLE_EVENT_PUSH_NOTIFICATION_INTENT_ACTION");
    } else {
      intent = new Intent("MULTI_EVENT_PUSH_NOTIFICATION_INTENT_ACTION");
    }

    intent.putExtra("PUSH_NOTIFICATION_MESSAGE_EXTRA", message);
    intent.putExtra("PUSH_NOTIFICATION_MEGLINK_EXTRA", meglink);
    intent.setPackage(context.getPackageName());

    context.sendBroadcast(intent);
  }
}
