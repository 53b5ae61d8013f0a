// Stand-in for AndroidX Activity's OnBackPressedCallback (androidx.activity, an AAR that Maven
// cannot use): what Back does while the callback is enabled.
package androidx.activity;

public abstract class OnBackPressedCallback {
    private final boolean enabled;

    public OnBackPressedCallback(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isEnabled() {
        return enabled;
    }

    public abstract void handleOnBackPressed();
}
