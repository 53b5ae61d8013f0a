// Stand-in for AndroidX Core's LocaleListCompat (androidx.core, an AAR that Maven cannot use): a
// wrapper of Android's LocaleList.
package androidx.core.os;

import android.os.LocaleList;

import java.util.Locale;

public final class LocaleListCompat {
    private final LocaleList locales;

    private LocaleListCompat(LocaleList locales) {
        this.locales = locales;
    }

    public static LocaleListCompat wrap(LocaleList locales) {
        return new LocaleListCompat(locales);
    }

    public static LocaleListCompat forLanguageTags(String languageTags) {
        return wrap(LocaleList.forLanguageTags(languageTags));
    }

    public LocaleList unwrap() {
        return locales;
    }

    public boolean isEmpty() {
        return locales.isEmpty();
    }

    public Locale get(int index) {
        return locales.get(index);
    }
}
