package com.meldavo;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.meldavo.eventsmanager.EventsManager;

import java.io.File;

/**
 * App-wide settings baked into this app (API key, analytics and push keys, font style) and the
 * app-wide preferences.
 */
public class ApplicationManager {

    // Key of this app on the content server (path of the app configuration check).
    private static final String API_KEY = "rethinkcorporatefinance";
    private static final String ENVIRONMENT = "production";
    // Empty keys and ARNs switch Flurry and the Amazon push service off.
    private static final String FLURRY_KEY = "";
    private static final String AMAZON_SNS_ARN = "";
    private static final String AMAZON_SNS_TOPIC_ARN = "";
    // "Default" means no custom font (fonts/normal<Style>.ttf otherwise).
    private static final String FONT_STYLE = "Default";
    // Image of the app configuration package shown behind the events list and the loading screen.
    private static final String LOADING_BACKGROUND_IMAGE = "android_app_config/loading_background.png";

    private static ApplicationManager instance;

    private ApplicationManager() {
    }

    public static synchronized ApplicationManager getInstance(Context context) {
        if (instance == null) {
            instance = new ApplicationManager();
        }
        return instance;
    }

    public static SharedPreferences getAppSharedPreferences(Context context) {
        return context.getSharedPreferences("application_preferences", Context.MODE_PRIVATE);
    }

    public static SharedPreferences getGCMPreferences(Context context) {
        return context.getSharedPreferences("gcm_preferences", Context.MODE_PRIVATE);
    }

    public static String getApplicationName(Context context) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    /**
     * The app-level loading background; a plain bitmap in the app colour when the app
     * configuration has no image.
     */
    public static Bitmap getLoadingBackgroundImage(Context context) {
        File file = new File(EventsManager.getInstance().getAppConfigurationDirectory(), LOADING_BACKGROUND_IMAGE);
        Bitmap bitmap = file.exists() ? BitmapFactory.decodeFile(file.getAbsolutePath()) : null;
        if (bitmap == null) {
            bitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
            bitmap.eraseColor(EventsManager.getInstance().getPrimaryColor());
        }
        return bitmap;
    }

    public String getApiKey() {
        return API_KEY;
    }

    public String getEnvironment() {
        return ENVIRONMENT;
    }

    public String getFlurryKey() {
        return FLURRY_KEY;
    }

    public String getAmazonSnsArn() {
        return AMAZON_SNS_ARN;
    }

    public String getAmazonSnsTopicArn() {
        return AMAZON_SNS_TOPIC_ARN;
    }

    public String getFontStyle() {
        return FONT_STYLE;
    }
}
