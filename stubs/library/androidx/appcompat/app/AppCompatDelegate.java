// Stand-in for AndroidX AppCompat's AppCompatDelegate (androidx.appcompat, an AAR that Maven cannot
// use): the per-app languages, kept by Android's LocaleManager as on Android 13 and later.
package androidx.appcompat.app;

import android.app.ActivityThread;
import android.app.LocaleManager;

import androidx.core.os.LocaleListCompat;

public abstract class AppCompatDelegate {
    public static LocaleListCompat getApplicationLocales() {
        return LocaleListCompat.wrap(localeManager().getApplicationLocales());
    }

    public static void setApplicationLocales(LocaleListCompat locales) {
        localeManager().setApplicationLocales(locales.unwrap());
    }

    private static LocaleManager localeManager() {
        return ActivityThread.currentApplication().getSystemService(LocaleManager.class);
    }
}
