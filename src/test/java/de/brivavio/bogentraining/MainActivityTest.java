/*
 * Checks MainActivity once it has launched. It covers bridge registration of each plugin, the
 * WebView request and navigation policy, back handling and how system bar insets are applied.
 * Policy checks call the activity's WebViewClient directly with requests built by
 * HostWebView.request, which takes the URL, whether it is for the main frame and whether it came
 * from a user gesture. After each navigation decision the test checks the activity it started
 * next, if any. Most tests use the activity and page set up by BridgeTestCase; the inset test
 * builds its own activity after changing Robolectric's system UI.
 */
package de.brivavio.bogentraining;

import static host.HostWebView.request;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class MainActivityTest extends BridgeTestCase {
    /**
     * An intent: URI that asks to uninstall this app, as a page link would encode it.
     */
    private static final String OWN_UNINSTALL =
        new Intent(Intent.ACTION_DELETE, Uri.parse("package:de.brivavio.bogentraining")).toUri(Intent.URI_INTENT_SCHEME);

    @Test
    public void launchRegistersEveryPluginUnderItsNameAndLoadsTheLocalPage() throws Exception {
        assertEquals("https://localhost/", shadowOf(webView()).getLastLoadedUrl());
        assertEquals("the splash screen gives way to the app theme", R.style.AppTheme_NoActionBar, activity.getThemeResId());
        String[][] answers = {
            {"AppLocale", "setLanguage", "M_APP_LOCALE_UNSUPPORTED"},
            {"Preferences", "get", "Preference key is missing."},
            {"DashboardSlotStore", "getSlots", "\"stored\":false"},
            {"Filesystem", "getUri", "App-interne Datei-URI konnte nicht ermittelt werden."},
            {"NativeNavigation", "openActivationRequest", "ACTIVATION_REQUEST_INVALID"},
            {"NativePrint", "print", "Kein Druckinhalt vorhanden."},
            {"SplashSound", "playBowImpact", "\"played\":false"},
            {"CombinedSplashSound", "stopSequence", "\"stopped\":false"},
            {"ClubMessages", "getMessages", "\"unread\":0"},
            {"NativeShare", "openUri", "Keine Datei angegeben."},
            {"LicenseStore", "getStatus", "Kein gültiger Lizenzstatus vorhanden."},
        };
        // Calls each plugin with empty options; a reply holding the expected text shows that the
        // name reaches that plugin.
        for (String[] answer : answers) {
            String reply = page.call(answer[0], answer[1], new JSONObject()).toString();
            assertTrue(reply, reply.contains(answer[2]));
        }
    }

    @Test
    public void webViewPolicyPassesLocalRequestsAndOpensOnlyListedLinks() throws Exception {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A localhost request is answered from the app's own library files.
        WebResourceResponse local = client.shouldInterceptRequest(webView(), request("https://localhost/m-library/library-manifest-v3.json", false, false));
        assertTrue(new String(local.getData().readAllBytes()).contains("documents/de/BM-Handbuch.pdf"));
        // A request for a foreign host gets a 403 with an empty body.
        assertBlocked(client.shouldInterceptRequest(webView(), request("https://example.org/tracker.js", false, false)));

        // false lets the WebView load localhost routes itself.
        assertFalse(client.shouldOverrideUrlLoading(webView(), request("https://localhost/#/training", true, false)));
        // A listed external link is consumed, but without a user gesture no browser starts.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://dsb.de/regeln", true, false)));
        assertNull("no gesture, no browser", shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://dsb.de/regeln", true, true)));
        Intent browser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://dsb.de/regeln", browser.getDataString());
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE));

        // An intent: link is honoured for uninstalling this app.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request(OWN_UNINSTALL, true, true)));
        Intent uninstall = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DELETE, uninstall.getAction());
        assertEquals("package:de.brivavio.bogentraining", uninstall.getDataString());
        String otherUninstall = new Intent(Intent.ACTION_DELETE, Uri.parse("package:com.example.other")).toUri(Intent.URI_INTENT_SCHEME);
        // An uninstall link for another package is consumed but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request(otherUninstall, true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void webViewPolicyRefusesLookAlikesOfTheAllowedForms() throws Exception {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // A port, user info or plain http on localhost are neither served nor opened.
        for (String lookAlike : new String[] {"https://localhost:8080/app.js", "https://user@localhost/app.js", "http://localhost/app.js"}) {
            assertBlocked(client.shouldInterceptRequest(webView(), request(lookAlike, false, false)));
            assertTrue(lookAlike, client.shouldOverrideUrlLoading(webView(), request(lookAlike, true, true)));
        }
        // A port other than the default, user info, a longer host, plain http or a percent-encoded
        // host are each consumed without starting anything.
        for (String refused : new String[] {
            "https://dsb.de:8443/", "https://user@dsb.de/", "https://dsb.de.example.org/", "http://dsb.de/", "https://d%73b.de/"}) {
            assertTrue(refused, client.shouldOverrideUrlLoading(webView(), request(refused, true, true)));
        }
        assertTrue("a subframe never leaves", client.shouldOverrideUrlLoading(webView(), request("https://dsb.de/", false, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Host case and an explicit 443 are accepted; the opened URL has the host lowercased and
        // keeps the port.
        assertTrue(client.shouldOverrideUrlLoading(webView(), request("https://DSB.de:443/a?b=1", true, true)));
        assertEquals("https://dsb.de:443/a?b=1", shadowOf(activity).getNextStartedActivity().getDataString());

        String ownDetails = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:de.brivavio.bogentraining"))
            .toUri(Intent.URI_INTENT_SCHEME);
        // The string overload still opens this app's settings details page.
        assertTrue(client.shouldOverrideUrlLoading(webView(), ownDetails));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        String ownView = new Intent(Intent.ACTION_VIEW, Uri.parse("package:de.brivavio.bogentraining")).toUri(Intent.URI_INTENT_SCHEME);
        // Viewing this app's package URI is consumed but starts nothing; only the details intent
        // above was started.
        assertTrue(client.shouldOverrideUrlLoading(webView(), ownView));
        assertTrue("links without gesture data stay blocked", client.shouldOverrideUrlLoading(webView(), "https://dsb.de/"));
        assertFalse(client.shouldOverrideUrlLoading(webView(), "https://localhost/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backGoesToThePageHandlerOrClosesTheApp() throws Exception {
        // The page reports that it handled back, so the activity stays open; poll lets the page
        // answer.
        page.setBackHandler(true);
        activity.onBackPressed();
        page.poll();
        assertFalse(activity.isFinishing());

        // When the page does not handle back, the activity closes.
        page.setBackHandler(false);
        activity.onBackPressed();
        page.poll();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemBarInsetsBecomeTheContentMargins() throws Exception {
        // The device gets a status bar and a three-button navigation bar (Robolectric's SystemUi).
        Class<?> systemUi = Class.forName("org.robolectric.shadows.SystemUi");
        // Uses reflection to reach Robolectric's SystemUi for the default display and set a
        // standard status bar and a three-button navigation bar.
        Method forDefaultDisplay = systemUi.getDeclaredMethod("systemUiForDefaultDisplay");
        forDefaultDisplay.setAccessible(true);
        Field statusBar = systemUi.getDeclaredField("STANDARD_STATUS_BAR");
        Field navigationBar = systemUi.getDeclaredField("THREE_BUTTON_NAVIGATION");
        statusBar.setAccessible(true);
        navigationBar.setAccessible(true);
        for (Method method : systemUi.getDeclaredMethods()) {
            if (method.getName().equals("setBehavior")) {
                method.setAccessible(true);
                method.invoke(forDefaultDisplay.invoke(null), statusBar.get(null), navigationBar.get(null));
            }
        }
        // The activity is built after the bars are set, so the insets it receives include them.
        View content = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(android.R.id.content);
        // Running the main looper lets the inset listener apply its margins before they are read.
        ShadowLooper.idleMainLooper();
        ViewGroup.MarginLayoutParams margins = (ViewGroup.MarginLayoutParams) content.getLayoutParams();
        // The test expects the status bar inset, 24, as the top margin and the navigation bar
        // inset, 48, as the bottom margin, with no padding added.
        assertEquals(24, margins.topMargin);
        assertEquals(48, margins.bottomMargin);
        assertEquals(0, content.getPaddingTop());
    }

    /**
     * A blocked request is answered with 403 and an empty body.
     */
    private static void assertBlocked(WebResourceResponse response) throws Exception {
        assertEquals(403, response.getStatusCode());
        assertEquals(0, response.getData().readAllBytes().length);
    }
}
