// Stand-in for AndroidX Core's WindowInsetsCompat (androidx.core, an AAR that Maven cannot use): a
// wrapper of Android's WindowInsets, with the inset types of WindowInsets.Type.
package androidx.core.view;

import android.view.WindowInsets;

import androidx.core.graphics.Insets;

/**
 * There is no equals here, whereas AndroidX compares the wrapped insets by value.
 */
public final class WindowInsetsCompat {
    private final WindowInsets insets;

    private WindowInsetsCompat(WindowInsets insets) {
        this.insets = insets;
    }

    /**
     * A null is wrapped here and fails only when read; AndroidX throws NullPointerException at
     * once.
     */
    public static WindowInsetsCompat toWindowInsetsCompat(WindowInsets insets) {
        return new WindowInsetsCompat(insets);
    }

    public WindowInsets toWindowInsets() {
        return insets;
    }

    public Insets getInsets(int typeMask) {
        return Insets.toCompatInsets(insets.getInsets(typeMask));
    }

    public Insets getInsetsIgnoringVisibility(int typeMask) {
        return Insets.toCompatInsets(insets.getInsetsIgnoringVisibility(typeMask));
    }

    public static final class Type {
        private Type() {}

        public static int systemBars() {
            return WindowInsets.Type.systemBars();
        }

        public static int displayCutout() {
            return WindowInsets.Type.displayCutout();
        }

        public static int systemGestures() {
            return WindowInsets.Type.systemGestures();
        }

        public static int mandatorySystemGestures() {
            return WindowInsets.Type.mandatorySystemGestures();
        }

        public static int tappableElement() {
            return WindowInsets.Type.tappableElement();
        }
    }

    public static final class Builder {
        private final WindowInsets.Builder builder;

        public Builder(WindowInsetsCompat insets) {
            builder = new WindowInsets.Builder(insets.insets);
        }

        public Builder setInsets(int typeMask, Insets insets) {
            builder.setInsets(typeMask, insets.toPlatformInsets());
            return this;
        }

        public Builder setInsetsIgnoringVisibility(int typeMask, Insets insets) {
            builder.setInsetsIgnoringVisibility(typeMask, insets.toPlatformInsets());
            return this;
        }

        public WindowInsetsCompat build() {
            return new WindowInsetsCompat(builder.build());
        }
    }
}
