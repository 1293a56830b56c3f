package com.meldavo;

import android.content.Context;

import com.meldavo.eventsmanager.CurrentEventConfigurationProvider;
import com.meldavo.eventsmanager.Event;
import com.meldavo.eventsmanager.EventsManager;
import com.meldavo.eventsmanager.configurations.I18nConfiguration;
import com.meldavo.fragments.SettingsFragment;
import com.meldavo.utils.Utils;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Locale;

/**
 * Texts of the current event's android_i18n package, in the language chosen in Settings, else the
 * device language, else the event's default language. Before an event is open, the app's string
 * resources serve. A key without a text is returned as it is (callers test for that).
 */
public class LocalizationManager {

    private static final String FALLBACK_LANGUAGE = "en";

    public static String getString(String key) {
        if (key == null) {
            return "";
        }
        String text = getEventString(key);
        if (text == null) {
            text = getAppString(key);
        }
        return text != null ? text : key;
    }

    // Read from the live configuration, so an installed android_i18n update shows at once.
    private static String getEventString(String key) {
        Event event = EventsManager.getInstance().getCurrentEvent();
        if (event == null) {
            return null;
        }
        I18nConfiguration configuration = (I18nConfiguration) event.getConfiguration("android_i18n");
        HashMap<String, JSONObject> localizations = configuration != null ? configuration.getLocalizations() : null;
        if (localizations == null) {
            return null;
        }
        String text = getText(localizations.get(getSelectedLanguage()), key);
        if (text == null) {
            text = getText(localizations.get(Utils.getDeviceDefaultLanguage()), key);
        }
        if (text == null) {
            text = getText(localizations.get(CurrentEventConfigurationProvider.getDefaultLanguageId()), key);
        }
        if (text == null) {
            text = getText(localizations.get(FALLBACK_LANGUAGE), key);
        }
        return text;
    }

    // Settings stores the choice as "English" or "Deutsch": its first two letters name the texts.
    private static String getSelectedLanguage() {
        MultiEventsApplication application = MultiEventsApplication.getInstance();
        String language = application == null ? null : EventsManager.getEventSharedPreferences(application.getApplicationContext())
                .getString(SettingsFragment.PREFERENCE_KEY_LANGUAGE, null);
        return language != null ? language.substring(0, 2).toLowerCase(Locale.ROOT) : null;
    }

    private static String getText(JSONObject texts, String key) {
        return texts != null && texts.has(key) ? texts.optString(key) : null;
    }

    private static String getAppString(String key) {
        MultiEventsApplication application = MultiEventsApplication.getInstance();
        if (application == null) {
            return null;
        }
        Context context = application.getApplicationContext();
        try {
            int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
            return id != 0 ? context.getString(id) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }
}
