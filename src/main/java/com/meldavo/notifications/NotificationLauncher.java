/*
 * Reads the parked push text and link from the application object and clears both before acting on
 * them. It then shows the text as a dark banner and follows the link. Because both fields are
 * cleared first, a second launch call finds nothing to show.
 */
package com.meldavo.notifications;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.Gravity;

import com.meldavo.MultiEventsApplication;
import com.meldavo.R;
import com.meldavo.dialogs.MegDialogManager;
import com.meldavo.message.MessageManager;

/**
 * Shows the push message parked by PushNotificationReceiver when the user opened its system
 * notification while no activity was visible, and opens the message's link. Each parked message
 * is shown once.
 */
public class NotificationLauncher {

    private final Activity activity;

    public NotificationLauncher(Activity activity) {
        this.activity = activity;
    }

    public void launch() {
        MultiEventsApplication application = MultiEventsApplication.getInstance();
        String message = application.pushNotificationMessage;
        String meglink = application.pushNotificationMeglink;
        application.pushNotificationMessage = null;
        application.pushNotificationMeglink = null;

        if (!TextUtils.isEmpty(message)) {
            // Grey background, white centred text and the push icon; no Configuration is set, so
            // the banner uses the default 3000 ms.
            Style style = new Style.Builder()
                    .setBackgroundColorValue(Color.parseColor("#444444"))
                    .setTextColorValue(Color.WHITE)
                    .setGravity(Gravity.CENTER)
                    .setImageResource(R.drawable.list_push_notification)
                    .build();
            Crouton.makeText(activity, message, style).show();
        }
        if (!TextUtils.isEmpty(meglink)) {
            // The message is marked read by its link before the redirect, whether or not any text
            // was shown.
            MessageManager.getInstance(activity).markMessageAsReadByMeglink(meglink);
            new MegDialogManager(activity).redirectToMeglink(meglink);
        }
    }
}
