package com.meldavo.push;

import android.content.Context;

/**
 * Push registration keys: the GCM sender id and the AWS key pair used for SNS. None is
 * configured in this build, so every value is empty and push stays off.
 */
public class PushNotificationConstants {

    private static final String PROJECT_NUMBER = "";
    private static final String ACCESS_KEY = "";
    private static final String SECRET_KEY = "";

    public static String readProjectNumber(Context context) {
        return PROJECT_NUMBER;
    }

    public static String readAccessKey(Context context) {
        return ACCESS_KEY;
    }

    public static String readSecretKey(Context context) {
        return SECRET_KEY;
    }
}
