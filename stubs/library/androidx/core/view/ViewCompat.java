// Stand-in for AndroidX Core's ViewCompat (androidx.core): window insets of a View.
package androidx.core.view;

import android.view.View;
import android.view.WindowInsets;

public final class ViewCompat {
    private ViewCompat() {}

    public static void setOnApplyWindowInsetsListener(View view, OnApplyWindowInsetsListener listener) {
        // A null listener throws here when insets are dispatched; AndroidX instead removes the
        // listener.
        view.setOnApplyWindowInsetsListener((target, insets) -> listener
            .onApplyWindowInsets(target, WindowInsetsCompat.toWindowInsetsCompat(insets))
            .toWindowInsets());
    }

    public static WindowInsetsCompat getRootWindowInsets(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        return insets == null ? null : WindowInsetsCompat.toWindowInsetsCompat(insets);
    }

    public static void requestApplyInsets(View view) {
        view.requestApplyInsets();
    }
}
