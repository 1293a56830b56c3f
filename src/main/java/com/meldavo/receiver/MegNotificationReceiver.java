package com.meldavo.receiver;

import android.content.BroadcastReceiver;

/**
 * Base of the app's notification receivers (push messages, session reminders).
 */
public abstract class MegNotificationReceiver extends BroadcastReceiver {
}
