/*
 * Stand-in for com.google.android.gms.gcm.GoogleCloudMessaging (play-services-gcm, not served by
 * the registry; Google's GCM service is gone). It gives no registration, so the app skips the SNS
 * push registration as it does when push is not configured.
 */
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging();
        }
        return instance;
    }

    /** @return null: no registration id is issued. */
    public String register(String... senderIds) throws IOException {
        return null;
    }
}
