// Stand-in for AndroidX Core's SplashScreen (androidx.core:core-splashscreen, an AAR that Maven
// cannot use): Android shows the launch theme as the splash screen; installing it switches the
// activity to the theme that the launch theme names in postSplashScreenTheme.
package androidx.core.splashscreen;

import android.app.Activity;
import android.util.TypedValue;

public final class SplashScreen {
    private SplashScreen() {}

    public static SplashScreen installSplashScreen(Activity activity) {
        int attribute = activity.getResources().getIdentifier("postSplashScreenTheme", "attr", activity.getPackageName());
        TypedValue theme = new TypedValue();
        if (attribute != 0 && activity.getTheme().resolveAttribute(attribute, theme, true) && theme.resourceId != 0) {
            activity.setTheme(theme.resourceId);
        }
        return new SplashScreen();
    }
}
