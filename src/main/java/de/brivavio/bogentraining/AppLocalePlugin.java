/*
 * Exposes a Capacitor plugin named AppLocale that keeps the app language in private shared
 * preferences and applies it through AppCompat per-app locales. Stored and incoming values pass
 * through normalizeLanguage, become a full tag through languageTag, and are compared with the
 * current app locale, so a locale is only set when it differs. setLanguage stores the choice
 * first, answers the caller, and then applies it on the UI thread. The static getString helpers
 * resolve resources against the stored language, independent of the locale currently set through
 * AppCompat.
 */
package de.brivavio.bogentraining;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.LocaleList;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.os.LocaleListCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Locale;

@CapacitorPlugin(name = "AppLocale")
public class AppLocalePlugin extends Plugin {
    /**
     * The preference file and key are shared by every static helper here, so renaming either makes
     * existing installations read the default.
     */
    private static final String PREFS_NAME = "bogensport_training_bm_app_locale_v1";
    private static final String KEY_LANGUAGE = "language";
    private static final String DEFAULT_LANGUAGE = "de";

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Returns the trimmed, lower-cased code when it is one of the eight supported languages, and
     * an empty string otherwise, including for null; for example " EN " becomes "en", while
     * "en-GB" becomes "".
     */
    private static String normalizeLanguage(String value) {
        String language = value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
        switch (language) {
            case "de":
            case "en":
            case "fr":
            case "es":
            case "pt":
            case "nl":
            case "el":
            case "ru":
                return language;
            default:
                return "";
        }
    }

    /**
     * Maps a normalized code to a region-qualified tag; anything not listed, including "", falls
     * back to "de-DE".
     */
    private static String languageTag(String language) {
        switch (language) {
            case "en":
                return "en-GB";
            case "fr":
                return "fr-FR";
            case "es":
                return "es-ES";
            case "pt":
                return "pt-PT";
            case "nl":
                return "nl-NL";
            case "el":
                return "el-GR";
            case "ru":
                return "ru-RU";
            case "de":
            default:
                return "de-DE";
        }
    }

    /**
     * A missing key yields the default. An unsupported stored value is overwritten with the
     * default through apply, so later reads see a valid code.
     */
    private static String storedLanguage(Context context) {
        String language = normalizeLanguage(
                prefs(context).getString(KEY_LANGUAGE, DEFAULT_LANGUAGE)
        );
        if (!language.isEmpty()) return language;

        prefs(context).edit().putString(KEY_LANGUAGE, DEFAULT_LANGUAGE).apply();
        return DEFAULT_LANGUAGE;
    }

    /**
     * Only the first app locale is compared, case-insensitively. An empty list, meaning no per-app
     * locale is set, counts as different, so the tag gets applied.
     */
    private static boolean isCurrentLanguageTag(String tag) {
        LocaleListCompat current = AppCompatDelegate.getApplicationLocales();
        if (current.isEmpty()) return false;
        Locale locale = current.get(0);
        return locale != null && tag.equalsIgnoreCase(locale.toLanguageTag());
    }

    /**
     * Returns whether a new locale was set; skipping an identical tag avoids a needless
     * configuration change.
     */
    private static boolean applyLanguageTag(String tag) {
        if (isCurrentLanguageTag(tag)) return false;
        AppCompatDelegate.setApplicationLocales(
                LocaleListCompat.forLanguageTags(tag)
        );
        return true;
    }

    public static void applyStoredLocale(Context context) {
        applyLanguageTag(languageTag(storedLanguage(context)));
    }

    @PluginMethod
    public void setLanguage(PluginCall call) {
        // Missing or unsupported codes are rejected before anything is stored.
        String language = normalizeLanguage(call.getString("language", ""));
        if (language.isEmpty()) {
            call.reject("M_APP_LOCALE_UNSUPPORTED");
            return;
        }

        // commit writes synchronously and reports failure, so the caller is rejected instead of
        // being told of a change that was never persisted.
        if (!prefs(getContext()).edit().putString(KEY_LANGUAGE, language).commit()) {
            call.reject("M_APP_LOCALE_NOT_STORED");
            return;
        }
        String tag = languageTag(language);
        // changed tells the caller whether a locale switch is about to follow.
        boolean unchanged = isCurrentLanguageTag(tag);
        JSObject response = new JSObject();
        response.put("language", language);
        response.put("languageTag", tag);
        response.put("changed", !unchanged);
        call.resolve(response);

        // The call is resolved before the locale is applied, because setting app locales can
        // recreate the activity hosting the plugin. The switch runs on the UI thread and is
        // skipped when no activity is attached.
        if (!unchanged && getActivity() != null) {
            getActivity().runOnUiThread(() -> applyLanguageTag(tag));
        }
    }

    /**
     * Copies the current configuration and sets the stored language as its only locale, with a
     * matching layout direction. Lookups then follow the saved choice even when the passed context
     * still carries another locale.
     */
    private static Context localizedContext(Context context) {
        Locale locale = Locale.forLanguageTag(languageTag(storedLanguage(context)));
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocales(new LocaleList(locale));
        configuration.setLocale(locale);
        configuration.setLayoutDirection(locale);
        return context.createConfigurationContext(configuration);
    }

    /**
     * With no arguments the plain lookup is used, so a stored string containing format characters
     * such as % comes back unformatted.
     */
    public static String getString(Context context, int resId, Object... args) {
        Resources resources = localizedContext(context).getResources();
        return args == null || args.length == 0
                ? resources.getString(resId)
                : resources.getString(resId, args);
    }

    public static String getQuantityString(Context context, int resId, int quantity, Object... args) {
        Resources resources = localizedContext(context).getResources();
        return args == null || args.length == 0
                ? resources.getQuantityString(resId, quantity)
                : resources.getQuantityString(resId, quantity, args);
    }
}
