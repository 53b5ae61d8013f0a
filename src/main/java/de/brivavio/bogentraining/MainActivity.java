/*
 * Hosts the app's web interface in a Capacitor bridge WebView and keeps it to local content and a
 * few native exits. onCreate applies the stored locale, installs the splash screen and registers
 * the plugins before the bridge is built, then tightens the WebView settings and swaps in a
 * WebViewClient that answers every non-local request with an empty 403. Window insets become
 * margins on the content view, so the WebView sits between the system bars, and the back gesture
 * is handed to a JavaScript handler. Navigations leave the app in only two cases: an
 * app-management intent for this package, or a user-tapped https link to a host on the fixed list.
 */
package de.brivavio.bogentraining;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.splashscreen.SplashScreen;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

import java.io.ByteArrayInputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class MainActivity extends BridgeActivity {
    /**
     * Lowercase host names that may be opened in an external browser; lookup is an exact match, so
     * a subdomain or parent domain of a listed name is not accepted.
     */
    private static final Set<String> TRUSTED_SOURCE_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
        "bsvleimen.de",
        "d-s-u.de",
        "daten2.verwaltungsportal.de",
        "dsb.de",
        "www.bdmp.de",
        "www.bdsnet.de",
        "www.bsb-web.de",
        "www.bssb.de",
        "www.bva.bund.de",
        "www.d-s-u.de",
        "www.kyffhaeuserbund.de",
        "www.reservistenverband.de",
        "www.sbsv.de",
        "www.wsv1850.de"
    )));

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Installiert SplashScreen und Plugins noch vor der WebView-Inflation.
        AppLocalePlugin.applyStoredLocale(this);
        // Locale and splash screen must be set before super.onCreate builds the bridge and
        // inflates the WebView.
        SplashScreen.installSplashScreen(this);
        // Capacitor picks up registered plugins when super.onCreate creates the bridge, so every
        // registerPlugin call has to come first.
        registerPlugin(AppLocalePlugin.class);
        registerPlugin(NativePrintPlugin.class);
        registerPlugin(SplashSoundPlugin.class);
        registerPlugin(CombinedSplashSoundPlugin.class);
        registerPlugin(NativeNavigationPlugin.class);
        registerPlugin(ClubMessagePlugin.class);
        registerPlugin(NativeSharePlugin.class);
        registerPlugin(DashboardSlotStorePlugin.class);
        registerPlugin(PreferencesPlugin.class);
        registerPlugin(FilesystemPlugin.class);
        registerPlugin(LicenseStorePlugin.class);

        // Edge-to-edge drawing is turned on here; the inset listener below then puts the bars'
        // space back as margins.
        WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        super.onCreate(savedInstanceState);
        // Runs after super.onCreate because the bridge and its WebView do not exist before that
        // call.
        hardenOfflineWebView();

        View contentView = findViewById(android.R.id.content);
        View webView = bridge != null ? bridge.getWebView() : null;
        if (contentView != null) {
            ViewCompat.setOnApplyWindowInsetsListener(contentView, (view, insets) -> {
                int mask = WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout();
                WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(getWindow().getDecorView());
                if (rootInsets == null) rootInsets = insets;
                Insets inset = rootInsets.getInsets(mask);
                Insets ignoringVisibility = rootInsets.getInsetsIgnoringVisibility(mask);
                // Taking the larger of the visible and ignore-visibility insets keeps the margin
                // stable when the bars hide: a status bar of 63 px that is hidden reports 0
                // visible but 63 ignoring visibility, so top stays 63.
                int top = Math.max(0, Math.max(inset.top, ignoringVisibility.top));
                int left = Math.max(0, Math.max(inset.left, ignoringVisibility.left));
                int right = Math.max(0, Math.max(inset.right, ignoringVisibility.right));
                int bottom = Math.max(0, Math.max(inset.bottom, ignoringVisibility.bottom));
                // Android-Systemflächen trennen die WebView physisch; die WebView füllt keinen
                // Bereich unter Statusleiste oder Gesture-/Navigationsleiste.
                ViewGroup.LayoutParams parameters = contentView.getLayoutParams();
                if (parameters instanceof ViewGroup.MarginLayoutParams) {
                    ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) parameters;
                    // Layout params are set only when a margin changed, which avoids a fresh
                    // layout pass on every inset dispatch.
                    if (
                        margins.leftMargin != left
                            || margins.topMargin != top
                            || margins.rightMargin != right
                            || margins.bottomMargin != bottom
                    ) {
                        margins.setMargins(left, top, right, bottom);
                        contentView.setLayoutParams(margins);
                    }
                    contentView.setPadding(0, 0, 0, 0);
                } else {
                    contentView.setPadding(left, top, right, bottom);
                }
                if (webView != null) webView.setPadding(0, 0, 0, 0);
                // The mask types are consumed so child views, including the WebView, do not apply
                // the same insets a second time.
                return new WindowInsetsCompat.Builder(insets)
                    .setInsets(mask, Insets.NONE)
                    .setInsetsIgnoringVisibility(mask, Insets.NONE)
                    .build();
            });
            ViewCompat.requestApplyInsets(contentView);
            // The second request runs after the next layout pass, when root insets on the decor
            // view are available if they were not yet at the first call.
            contentView.post(() -> ViewCompat.requestApplyInsets(contentView));
        }

        // Hardware-/Gestenrückweg wird von der Web-Oberfläche gesteuert. Fehlt deren Handler,
        // wird die App geschlossen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (bridge == null || bridge.getWebView() == null) {
                    finishAndRemoveTask();
                    return;
                }
                String script =
                    "(function(){"
                        + "if(typeof window.__SM_HANDLE_ANDROID_BACK__==='function'){"
                        + "window.__SM_HANDLE_ANDROID_BACK__();return 'handled';"
                        + "}return 'missing';"
                        + "})()";
                // evaluateJavascript returns the result JSON-encoded, so the string is matched
                // with contains; a null or "missing" result closes the app, while "handled" leaves
                // the decision to the web side.
                bridge.getWebView().evaluateJavascript(script, value -> {
                    if (value == null || value.contains("missing")) {
                        finishAndRemoveTask();
                    }
                });
            }
        });
    }

    /**
     * Schaltet eine zusätzliche native Sperrschicht unter dem von Capacitor bereitgestellten
     * WebViewClient. Nur vertrauenswürdige externe https-Quellen werden nach einer Nutzergeste
     * im Browser geöffnet. Dateizugriff, Netzwerkzugriff und Navigation in fremde Ursprünge
     * bleiben blockiert.
     */
    private void hardenOfflineWebView() {
        // Without a bridge WebView the method leaves the WebView settings and client unchanged.
        if (bridge == null || bridge.getWebView() == null) return;

        WebSettings settings = bridge.getWebView().getSettings();
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setGeolocationEnabled(false);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setSupportMultipleWindows(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        settings.setSaveFormData(false);
        settings.setBlockNetworkLoads(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            settings.setSafeBrowsingEnabled(true);
        }
        WebView.setWebContentsDebuggingEnabled(false);

        // The replacement client extends BridgeWebViewClient, so local asset serving by Capacitor
        // still goes through its super calls.
        bridge.setWebViewClient(new OfflineOnlyWebViewClient());
    }

    /**
     * Counts as local only when scheme and host equal the bridge's, there is no user info and no
     * explicit port, and the raw authority is exactly the host; for example "host:80" or
     * "user@host" fails.
     */
    private boolean isLocalAppUri(Uri uri) {
        if (uri == null || bridge == null || !uri.isHierarchical()) return false;
        final String encodedAuthority = uri.getEncodedAuthority();
        final String host = bridge.getHost();
        return (
            host != null &&
            bridge.getScheme().equalsIgnoreCase(uri.getScheme()) &&
            host.equalsIgnoreCase(uri.getHost()) &&
            uri.getUserInfo() == null &&
            uri.getPort() == -1 &&
            encodedAuthority != null &&
            host.equalsIgnoreCase(encodedAuthority)
        );
    }

    /**
     * Returns false for any non-intent scheme so the caller goes on to the next check. The parsed
     * URI only supplies the action; the launched Intent is rebuilt from that action and this
     * package, so components, extras and flags in the URI are dropped.
     */
    private boolean launchAllowedAppManagementIntent(Uri uri) {
        if (uri == null || !"intent".equalsIgnoreCase(uri.getScheme())) return false;
        try {
            Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
            Uri data = intent.getData();
            String action = intent.getAction();
            boolean ownPackage =
                data != null
                    && "package".equalsIgnoreCase(data.getScheme())
                    && getPackageName().equals(data.getSchemeSpecificPart());
            boolean allowedAction =
                Intent.ACTION_DELETE.equals(action)
                    || Settings.ACTION_APPLICATION_DETAILS_SETTINGS.equals(action);
            // Both conditions are needed: a delete or app-details request for another package is
            // not launched.
            if (!ownPackage || !allowedAction) return false;

            // Die Web-Oberfläche darf ausschließlich für die eigene Paketverwaltung einen
            // ausdrücklichen Android-Dialog anfordern.
            Intent launchIntent = new Intent(action, Uri.parse("package:" + getPackageName()));
            startActivity(launchIntent);
            return true;
        } catch (Exception failure) {
            Log.w("BM-OFFLINE-NAV", "Zulaessiger App-Verwaltungsdialog konnte nicht gestartet werden.", failure);
            // A failed launch is logged but still reported as handled, so the WebView does not try
            // to load the intent URI itself.
            return true;
        }
    }

    @Nullable
    private Uri canonicalTrustedExternalSource(Uri uri) {
        if (uri == null || !"https".equalsIgnoreCase(uri.getScheme()) || !uri.isHierarchical()) return null;
        final String authority = uri.getEncodedAuthority();
        // The character class lets only ASCII letters, digits, dots and hyphens through, with at
        // most ":443", so "user@" or ":8443" already fail here.
        if (authority == null || !authority.matches("[A-Za-z0-9.-]+(?::443)?")) return null;
        final String host = uri.getHost();
        if (
            host == null ||
            uri.getUserInfo() != null ||
            (uri.getPort() != -1 && uri.getPort() != 443)
        ) return null;

        final String normalizedHost = host.toLowerCase(Locale.ROOT);
        if (!TRUSTED_SOURCE_HOSTS.contains(normalizedHost)) return null;
        final String expectedAuthority = normalizedHost + (uri.getPort() == 443 ? ":443" : "");
        if (!expectedAuthority.equalsIgnoreCase(authority)) return null;

        // Nur eine Domain aus der festen Liste erreicht das systemweite Öffnen. Userinfo,
        // fremde Ports und Nicht-ASCII-Hosts werden bereits vor der Kanonisierung verworfen.
        return uri.buildUpon().scheme("https").encodedAuthority(expectedAuthority).build();
    }

    /**
     * Returns false only when the URI does not resolve to a listed host; otherwise the navigation
     * counts as handled even if no browser could be started.
     */
    private boolean launchTrustedExternalSource(Uri uri) {
        final Uri trustedUri = canonicalTrustedExternalSource(uri);
        if (trustedUri == null) return false;
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, trustedUri);
            // The browsable category restricts the view intent to activities that accept links
            // opened from a browser.
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
        } catch (Exception failure) {
            Log.w("BM-OFFLINE-NAV", "Vertrauenswuerdiger Quellennachweis konnte nicht im Browser geoeffnet werden.", failure);
        }
        return true;
    }

    /**
     * Inner class so its checks can use the activity's bridge and the helper methods above.
     */
    private final class OfflineOnlyWebViewClient extends BridgeWebViewClient {
        OfflineOnlyWebViewClient() {
            super(MainActivity.this.bridge);
        }

        @Nullable
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
            Uri uri = request == null ? null : request.getUrl();
            // Only local app requests reach Capacitor's handler; everything else, subresources
            // included, gets the blocked response.
            if (isLocalAppUri(uri)) return super.shouldInterceptRequest(view, request);
            return blockedResponse();
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request == null ? null : request.getUrl();
            // Returning false lets the WebView load local pages itself.
            if (isLocalAppUri(uri)) return false;
            if (launchAllowedAppManagementIntent(uri)) return true;
            // External sources open only for a top-level navigation caused by a user gesture;
            // scripted redirects and frame loads fall through to the block.
            if (request != null && request.isForMainFrame() && request.hasGesture() && launchTrustedExternalSource(uri)) {
                return true;
            }
            Log.w("BM-OFFLINE-NAV", "Externe oder unsichere Navigation blockiert: " + safeScheme(uri));
            return true;
        }

        @SuppressWarnings("deprecation")
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
            Uri uri = urlString == null ? null : Uri.parse(urlString);
            if (isLocalAppUri(uri)) return false;
            if (launchAllowedAppManagementIntent(uri)) return true;
            Log.w("BM-OFFLINE-NAV", "Externe oder unsichere Navigation blockiert: " + safeScheme(uri));
            return true;
        }

        /**
         * no-store keeps the blocked result out of the WebView cache.
         */
        private WebResourceResponse blockedResponse() {
            // Leere 403-Antwort für alle nicht lokalen Anfragen, auch für Subressourcen.
            return new WebResourceResponse(
                "text/plain",
                "UTF-8",
                403,
                "Blocked",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(new byte[0])
            );
        }

        /**
         * Only the lowercase scheme is logged, never the full address; a URI without one logs
         * "ohne Schema".
         */
        private String safeScheme(@Nullable Uri uri) {
            String scheme = uri == null ? null : uri.getScheme();
            return scheme == null ? "ohne Schema" : scheme.toLowerCase(Locale.ROOT);
        }
    }
}
