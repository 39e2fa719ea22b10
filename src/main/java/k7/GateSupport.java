/*
 * Gives the gate screens static lookups that walk from a Context to the AccessApp, its AppHost and
 * the loaded AppSettings. A missing link at any step gives null rather than an exception. label
 * and textOf both try the interface language first and then fall back, so screens show the app
 * definition's text when it has some.
 */
package k7;

import android.content.Context;
import android.content.SharedPreferences;

import app.access.AccessApp;
import app.settings2.AppHost;
import app.settings2.AppSettings;

import c8.SecurityScope;
import c8.TranslationStore;

import core.LabelSource;

import app.language.Language;

/**
 * Helpers shared by the start-up gate screens: the security part of the loaded app definition,
 * its messages in the interface language and the preferences that hold the access data.
 */
final class GateSupport {

    private GateSupport() {
    }

    /** Returns the loaded app settings, or null when the app definition is not loaded. */
    static AppSettings getSettings(Context context) {
        if (context == null)
            return null;
        Context appContext = context.getApplicationContext();
        // An application context that is not an AccessApp gives null.
        if (!(appContext instanceof AccessApp))
            return null;
        AppHost host = ((AccessApp) appContext).getAppHost();
        return host != null ? host.getContext() : null;
    }

    /** Returns the security element of the app definition, or null when there is none. */
    static SecurityScope getSecurity(Context context) {
        AppSettings settings = getSettings(context);
        return settings != null ? settings.getSecurity() : null;
    }

    /** Returns the preferences holding access-code, registered-user-id and registration-skip-date. */
    static SharedPreferences getPreferences(Context context) {
        // Unlike the other helpers this casts without a check, so it needs a context whose
        // application is an AccessApp.
        return ((AccessApp) context.getApplicationContext()).getPreferences();
    }

    /** Returns the code of the interface language in use, or null. */
    static String getLanguageCode(Context context) {
        AppSettings settings = getSettings(context);
        Language language = settings != null ? settings.getCurrentLanguage() : null;
        return language != null ? language.getCode() : null;
    }

    /**
     * Returns the security message with the given id in the interface language, else in the
     * default language of the security messages, else the string resource.
     */
    static String label(Context context, String id, int fallbackResId) {
        SecurityScope security = getSecurity(context);
        if (security != null) {
            TranslationStore translations = security.getTranslations();
            String text = null;
            String lang = getLanguageCode(context);
            // With no interface language this step is skipped and the default language is tried
            // next.
            if (lang != null)
                text = translations.getText(id, lang);
            if (text == null && translations.getDefaultLanguage() != null)
                text = translations.getText(id, translations.getDefaultLanguage());
            if (text != null)
                return text;
        }
        // Reached when there is no security element, or no text in either language.
        return context.getString(fallbackResId);
    }

    /** Returns the text of a label set in the interface language, else its default text. */
    static String textOf(Context context, LabelSource labels) {
        String text = null;
        String lang = getLanguageCode(context);
        if (lang != null)
            text = labels.getString(lang);
        // The default text is used both when the interface language has no text and when there is
        // no interface language.
        if (text == null)
            text = labels.getText();
        return text;
    }
}
