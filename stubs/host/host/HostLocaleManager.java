// Stand-in for the device's per-app language (Android 13 and later): Robolectric's LocaleManager
// only keeps the app's languages, but the device also makes the first of them the locale of the
// app's resources, so the screens opened afterwards show their texts in it. Registered in
// robolectric.properties.
package host;

import android.app.LocaleManager;
import android.os.LocaleList;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocaleManager;

import java.util.Locale;

@Implements(LocaleManager.class)
public class HostLocaleManager extends ShadowLocaleManager {
    @Implementation
    @Override
    protected void setApplicationLocales(String appPackageName, LocaleList locales, boolean fromDelegate) {
        super.setApplicationLocales(appPackageName, locales, fromDelegate);
        if (locales.isEmpty()) return;
        Locale locale = locales.get(0);
        RuntimeEnvironment.setQualifiers("+" + locale.getLanguage() + (locale.getCountry().isEmpty() ? "" : "-r" + locale.getCountry()));
    }
}
