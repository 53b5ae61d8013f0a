/*
 * Capacitor plugin that gives the web interface three native actions: sending an activation
 * request through an external app, styling the system bars and reporting inset and window metrics,
 * and closing the app. Each method rejects the call when no activity is attached and runs its
 * window or intent work on the UI thread, resolving or rejecting the call from there.
 */
package de.brivavio.bogentraining;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

@CapacitorPlugin(name = "NativeNavigation")
public class NativeNavigationPlugin extends Plugin {
    @PluginMethod
    public void openActivationRequest(PluginCall call) {
        // Missing options fall back to the given defaults, so a missing text becomes empty and
        // fails the check below.
        final String channel = call.getString("channel", "");
        final String message = call.getString("text", "");
        final String subject = call.getString("subject", "B-Software - Freischaltanfrage");
        // The text must be 1 to 24,000 characters and the subject at most 200; longer input is
        // rejected before any URI is built.
        if (message.isEmpty() || message.length() > 24_000 || subject.length() > 200) {
            call.reject("ACTIVATION_REQUEST_INVALID");
            return;
        }

        final Intent intent;
        // Only the two channel values listed here are accepted; any other value, including the
        // empty default, is rejected.
        if ("whatsapp".equals(channel)) {
            // Uri.Builder encodes the message as the text query parameter.
            final Uri uri = new Uri
                .Builder()
                .scheme("https")
                .authority("wa.me")
                .appendPath("491700000000")
                .appendQueryParameter("text", message)
                .build();
            intent = new Intent(Intent.ACTION_VIEW, uri);
        } else if ("email".equals(channel)) {
            // Subject and body are encoded separately with Uri.encode because the mailto string is
            // concatenated by hand.
            final Uri uri = Uri.parse(
                "mailto:freischaltung@mail.example?subject=" +
                    Uri.encode(subject) +
                    "&body=" +
                    Uri.encode(message)
            );
            intent = new Intent(Intent.ACTION_SENDTO, uri);
        } else {
            call.reject("ACTIVATION_REQUEST_CHANNEL");
            return;
        }

        if (getActivity() == null) {
            call.reject("ACTIVATION_REQUEST_UNAVAILABLE");
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                getActivity().startActivity(intent);
                final JSObject result = new JSObject();
                result.put("opened", true);
                call.resolve(result);
            } catch (Exception failure) {
                // startActivity throws when no app handles the intent, which is reported as a
                // missing app.
                call.reject("ACTIVATION_REQUEST_APP_MISSING", failure);
            }
        });
    }

    @PluginMethod
    public void setSystemAppearance(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Android-Systemleisten sind derzeit nicht verfügbar.");
            return;
        }

        // Boolean.TRUE.equals turns a null result into false.
        final boolean light = Boolean.TRUE.equals(call.getBoolean("light", false));
        final String color = call.getString("backgroundColor", light ? "#FFFFFF" : "#050607");
        final int background;
        try {
            // parseColor accepts forms such as "#RRGGBB"; anything it cannot read rejects the call
            // before the UI thread is used.
            background = Color.parseColor(color);
        } catch (IllegalArgumentException failure) {
            call.reject("Ungültige Farbe für Android-Systemleisten: " + color, failure);
            return;
        }

        getActivity().runOnUiThread(() -> {
            try {
                Window window = getActivity().getWindow();
                window.setStatusBarColor(background);
                window.setNavigationBarColor(background);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    window.setNavigationBarDividerColor(background);
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    window.setNavigationBarContrastEnforced(false);
                    window.setStatusBarContrastEnforced(false);
                }

                WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
                // Light appearance means dark icons on the light background chosen above.
                controller.setAppearanceLightStatusBars(light);
                controller.setAppearanceLightNavigationBars(light);

                View decorView = window.getDecorView();
                WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(decorView);
                int top = 0;
                int right = 0;
                int bottom = 0;
                int left = 0;
                if (rootInsets != null) {
                    Insets inset = rootInsets.getInsets(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
                    );
                    Insets ignoringVisibility = rootInsets.getInsetsIgnoringVisibility(
                        WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout()
                    );
                    // Gesture and tappable insets widen left, right and bottom only; top uses just
                    // the bar and cutout insets.
                    Insets gestures = rootInsets.getInsets(
                        WindowInsetsCompat.Type.systemGestures()
                            | WindowInsetsCompat.Type.mandatorySystemGestures()
                            | WindowInsetsCompat.Type.tappableElement()
                    );
                    top = Math.max(0, Math.max(inset.top, ignoringVisibility.top));
                    left = Math.max(
                        0,
                        Math.max(inset.left, Math.max(ignoringVisibility.left, gestures.left))
                    );
                    right = Math.max(
                        0,
                        Math.max(inset.right, Math.max(ignoringVisibility.right, gestures.right))
                    );
                    bottom = Math.max(
                        0,
                        Math.max(inset.bottom, Math.max(ignoringVisibility.bottom, gestures.bottom))
                    );
                }

                // Density is clamped to at least 1 so the conversion never enlarges values. CSS
                // values round up: a 126 px bottom inset at density 2.625 gives 48.
                float density = Math.max(1f, getActivity().getResources().getDisplayMetrics().density);
                int topCss = (int) Math.ceil(top / density);
                int rightCss = (int) Math.ceil(right / density);
                int bottomCss = (int) Math.ceil(bottom / density);
                int leftCss = (int) Math.ceil(left / density);
                int windowWidth = Math.max(0, decorView.getWidth());
                int windowHeight = Math.max(0, decorView.getHeight());
                // From API 30 the current window metrics replace the decor view size, which can
                // still be 0 before the first layout.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    Rect bounds = getActivity()
                        .getWindowManager()
                        .getCurrentWindowMetrics()
                        .getBounds();
                    windowWidth = Math.max(0, bounds.width());
                    windowHeight = Math.max(0, bounds.height());
                }

                JSObject metrics = new JSObject();
                metrics.put("bottomInsetPx", bottom);
                metrics.put("topInsetCssPx", topCss);
                metrics.put("rightInsetCssPx", rightCss);
                metrics.put("bottomInsetCssPx", bottomCss);
                metrics.put("leftInsetCssPx", leftCss);
                metrics.put("topInsetPx", top);
                metrics.put("leftInsetPx", left);
                metrics.put("rightInsetPx", right);
                metrics.put("windowWidthPx", windowWidth);
                metrics.put("windowHeightPx", windowHeight);
                // Safe size is window size minus both insets, clamped at 0: a width of 1080 px
                // with 0 left and 48 right gives 1032.
                metrics.put("safeContentWidthPx", Math.max(0, windowWidth - left - right));
                metrics.put("safeContentHeightPx", Math.max(0, windowHeight - top - bottom));
                metrics.put("displayDensity", density);
                call.resolve(metrics);
            } catch (Exception failure) {
                call.reject("Android-Systemleisten konnten nicht angepasst werden.", failure);
            }
        });
    }

    @PluginMethod
    public void exitApp(PluginCall call) {
        if (getActivity() == null) {
            call.reject("Die App kann derzeit nicht beendet werden.");
            return;
        }
        // The call is resolved before the task is finished so the web side gets its answer before
        // the activity goes away.
        getActivity().runOnUiThread(() -> {
            call.resolve();
            getActivity().finishAndRemoveTask();
        });
    }
}
