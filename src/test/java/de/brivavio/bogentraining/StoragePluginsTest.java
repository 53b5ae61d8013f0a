/*
 * Drives the app's storage plugins as the web page would, sending JSON calls through the bridge
 * and checking each reply, and for some plugins also the Android state behind it. Language tests
 * compare the reply with the locales that LocaleManager reports and with text resolved from
 * resources. Preference, dashboard slot and file tests each run a full sequence: set, read back,
 * overwrite or remove, clear, then check the empty and refused cases.
 */
package de.brivavio.bogentraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.LocaleManager;
import android.content.Context;
import android.os.LocaleList;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

/** AppLocale, Preferences, DashboardSlotStore and Filesystem through the bridge. */
public class StoragePluginsTest extends BridgeTestCase {
    /**
     * The one relative path the file tests use; filesystemRefusesEveryOtherPath expects writes to
     * several other paths to fail.
     */
    private static final String CATALOG = "catalog/official-disciplines-master-import.json";

    private LocaleList appLocales() {
        return activity.getSystemService(LocaleManager.class).getApplicationLocales();
    }

    @Test
    public void setLanguageStoresAndAppliesTheLanguage() throws Exception {
        // The padded, upper-case " EN " is expected back trimmed and lower-cased, with the
        // regional tag en-GB.
        JSONObject result = resolved("AppLocale", "setLanguage", "{\"language\":\" EN \"}");
        assertEquals("en", result.getString("language"));
        assertEquals("en-GB", result.getString("languageTag"));
        assertTrue(result.getBoolean("changed"));
        // Runs the main looper so the locale change has been applied before the LocaleManager
        // check below.
        page.poll();
        assertEquals("en-GB", appLocales().toLanguageTags());
        // Asking again for the language that is already active reports changed as false.
        assertFalse(resolved("AppLocale", "setLanguage", "{\"language\":\"en\"}").getBoolean("changed"));
        // An unsupported language is rejected and, per the next line, leaves en-GB in place.
        assertEquals("M_APP_LOCALE_UNSUPPORTED", rejected("AppLocale", "setLanguage", "{\"language\":\"it\"}").getString("message"));
        assertEquals("en-GB", appLocales().toLanguageTags());
    }

    @Test
    public void everyStartAppliesTheStoredLanguageAndRepairsAnUnknownOne() {
        LocaleManager locales = activity.getSystemService(LocaleManager.class);
        preferences("bogensport_training_bm_app_locale_v1").edit().putString("language", "nl").commit();
        // Clearing the app locales first means nl-NL can only come from the stored "nl" being
        // applied when the activity starts.
        locales.setApplicationLocales(LocaleList.getEmptyLocaleList());
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("nl-NL", appLocales().toLanguageTags());

        // An unknown stored language makes the start fall back to German: de-DE is applied and
        // "de" is written back over "klingon".
        preferences("bogensport_training_bm_app_locale_v1").edit().putString("language", "klingon").commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("de-DE", appLocales().toLanguageTags());
        assertEquals("de", preferences("bogensport_training_bm_app_locale_v1").getString("language", ""));
        // Both strings resolve in German, so resources follow the applied locale; the plural is
        // chosen for quantity 2.
        assertEquals("2 ungelesene Meldungen",
            AppLocalePlugin.getQuantityString(activity, R.plurals.club_message_unread_count, 2, 2));
        assertEquals("Seite 1 von 3", AppLocalePlugin.getString(activity, R.string.native_pdf_page, 1, 3));
    }

    @Test
    public void preferencesSetGetRemoveAndClear() throws Exception {
        resolved("Preferences", "set", "{\"key\":\"a\",\"value\":\"1\"}");
        // A set without a value stores an empty string rather than nothing, as the assertion two
        // lines down checks.
        resolved("Preferences", "set", "{\"key\":\"b\"}");
        assertEquals("1", resolved("Preferences", "get", "{\"key\":\"a\"}").getString("value"));
        assertEquals("a missing value is stored empty", "", resolved("Preferences", "get", "{\"key\":\"b\"}").getString("value"));
        resolved("Preferences", "remove", "{\"key\":\"a\"}");
        // A removed key, and after clear any key, reads back as a JSON null value.
        assertTrue(resolved("Preferences", "get", "{\"key\":\"a\"}").isNull("value"));
        resolved("Preferences", "clear", "{}");
        assertTrue(resolved("Preferences", "get", "{\"key\":\"b\"}").isNull("value"));
        // A key of only spaces is rejected by get, set and remove alike.
        for (String method : new String[] {"get", "set", "remove"}) {
            assertEquals("Preference key is missing.", rejected("Preferences", method, "{\"key\":\"  \"}").getString("message"));
        }
    }

    @Test
    public void dashboardSlotsAreStoredRestoredAndCleared() throws Exception {
        // Before any setSlots call the store reports stored as false.
        assertFalse(resolved("DashboardSlotStore", "getSlots", "{}").getBoolean("stored"));
        resolved("DashboardSlotStore", "setSlots", "{\"slot03\":\"\",\"slot04\":\"trend\"}");
        JSONObject slots = resolved("DashboardSlotStore", "getSlots", "{}");
        assertTrue("an emptied slot still counts as stored", slots.getBoolean("stored"));
        assertEquals("trend", slots.getString("slot04"));

        // A 129-character slot is too long, so the restore throws and slot04 keeps "trend".
        JSONObject tooLong = new JSONObject().put("stored", true).put("slot03", "x".repeat(129));
        assertThrows(IllegalArgumentException.class, () -> DashboardSlotStorePlugin.restorePortableState(activity, tooLong));
        assertEquals("trend", DashboardSlotStorePlugin.portableState(activity).getString("slot04"));
        // A restore replaces the whole state: {"slot03":"ring"} without a stored flag gives stored
        // false, and slot04 goes from "trend" to "".
        DashboardSlotStorePlugin.restorePortableState(activity, new JSONObject().put("slot03", "ring"));
        assertEquals("{\"stored\":false,\"slot03\":\"ring\",\"slot04\":\"\"}", DashboardSlotStorePlugin.portableState(activity).toString());
        assertTrue(DashboardSlotStorePlugin.clearPortableState(activity));
        assertEquals("", resolved("DashboardSlotStore", "getSlots", "{}").getString("slot03"));
    }

    @Test
    public void filesystemReadsWritesAndRenamesTheCatalog() throws Exception {
        // With utf8 encoding the text is written as UTF-8 and read back unchanged.
        resolved("Filesystem", "writeFile", "{\"path\":\"" + CATALOG + "\",\"data\":\"Bögen\",\"encoding\":\"utf8\"}");
        assertEquals("Bögen", resolved("Filesystem", "readFile", "{\"path\":\"" + CATALOG + "\",\"encoding\":\"utf8\"}").getString("data"));
        // Without an encoding the read returns Base64: "Bögen" is 6 UTF-8 bytes, since ö takes
        // two, giving 8 Base64 characters.
        assertEquals("QsO2Z2Vu", resolved("Filesystem", "readFile", "{\"path\":\"" + CATALOG + "\"}").getString("data"));
        // Without an encoding the data is taken as Base64: 8 characters with one padding sign
        // decode to 5 bytes, the size that stat reports.
        resolved("Filesystem", "writeFile", "{\"path\":\"" + CATALOG + "\",\"data\":\"aGVsbG8=\"}");
        JSONObject stat = resolved("Filesystem", "stat", "{\"path\":\"" + CATALOG + "\"}");
        assertEquals("file", stat.getString("type"));
        assertEquals(5, stat.getInt("size"));
        // The leading space in the path is trimmed, and the URI points into the app's files
        // folder.
        assertTrue(resolved("Filesystem", "getUri", "{\"path\":\" " + CATALOG + "\"}").getString("uri").endsWith("/files/" + CATALOG));
        // Renaming a file onto its own path reports samePath and renames nothing.
        JSONObject rename = resolved("Filesystem", "rename", "{\"from\":\"" + CATALOG + "\",\"to\":\"" + CATALOG + "\"}");
        assertTrue(rename.getBoolean("samePath"));
        assertFalse(rename.getBoolean("renamed"));
        resolved("Filesystem", "deleteFile", "{\"path\":\"" + CATALOG + "\"}");
        rejected("Filesystem", "stat", "{\"path\":\"" + CATALOG + "\"}");
        // Deleting a file that is already gone still succeeds, whereas stat before it and rename
        // after it are rejected.
        resolved("Filesystem", "deleteFile", "{\"path\":\"" + CATALOG + "\"}");
        rejected("Filesystem", "rename", "{\"from\":\"" + CATALOG + "\",\"to\":\"" + CATALOG + "\"}");
    }

    @Test
    public void filesystemRefusesEveryOtherPath() throws Exception {
        // Covers an empty path, another name, an absolute path, a traversal with slashes and one
        // with backslashes, and a scheme prefix.
        for (String path : new String[] {"", "other.json", "/" + CATALOG, "catalog/../" + CATALOG, "file:" + CATALOG, "catalog\\..\\x.json"}) {
            JSONObject options = new JSONObject().put("path", path).put("data", "x").put("encoding", "utf8");
            // The path is passed as the assertion message so that a failure names the path that
            // was let through.
            assertEquals(path, "App-interne Datei konnte nicht geschrieben werden.",
                page.call("Filesystem", "writeFile", options).getJSONObject("error").getString("message"));
        }
        // Checks that the refused write left no file behind.
        assertFalse(activity.getFilesDir().toPath().resolve("other.json").toFile().exists());
    }

    /**
     * Opens the app's private preferences file with the given name, the one the plugins under test
     * write to.
     */
    private android.content.SharedPreferences preferences(String name) {
        return activity.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
}
