package de.brivavio.bogentraining;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.View;

import host.DeviceFiles;
import host.HostPrintManager;
import host.HostScreen;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/** NativeShare through the bridge: the PDF viewer, printing, sharing, backup and restore. */
public class NativeShareTest extends BridgeTestCase {
    private static final String MANUAL = "m-library/documents/de/BM-Handbuch.pdf";
    private static final String USER_DATA = "{\"Format\":\"BOGENSPORT-MANAGER-BACKUP\",\"Trainings\":[1,2]}";

    @Test
    public void openAssetShowsTheManualInTheViewer() throws Exception {
        resolved("NativeShare", "openAsset", "{\"assetPath\":\"" + MANUAL + "\",\"title\":\"Handbuch\"}");
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(InternalPdfViewerActivity.class.getName(), viewer.getComponent().getClassName());
        List<String> texts = HostScreen.texts(Robolectric.buildActivity(InternalPdfViewerActivity.class, viewer).setup().get());
        assertTrue(texts.toString(), texts.contains("Handbuch"));
        assertTrue(texts.toString(), texts.contains("Seite 1 von 1"));
    }

    @Test
    public void viewerPagesThroughAndNamesWhatItCannotShow() throws Exception {
        File twoPages = new File(activity.getCacheDir(), "two.pdf");
        Files.writeString(twoPages.toPath(), "%PDF-1.4\n<< /Type /Page /MediaBox [0 0 200 400] >>\n<< /Type /Page >>\n<< /Type /Pages >>\n");
        ActivityController<InternalPdfViewerActivity> viewer = viewer(twoPages.getPath(), null);
        assertTrue(HostScreen.texts(viewer.get()).containsAll(List.of("Dokument", "Seite 1 von 2")));
        button(viewer.get(), "Weiter").performClick();
        assertTrue(HostScreen.texts(viewer.get()).contains("Seite 2 von 2"));
        assertFalse(button(viewer.get(), "Weiter").isEnabled());
        button(viewer.get(), "Zurück").performClick();
        assertTrue(HostScreen.texts(viewer.get()).contains("Seite 1 von 2"));
        button(viewer.get(), "Schließen").performClick();
        assertTrue(viewer.get().isFinishing());

        assertTrue(HostScreen.texts(viewer("/missing.pdf", "T").get()).contains("Das Dokument wurde nicht gefunden."));
        File notPdf = new File(activity.getCacheDir(), "plain.pdf");
        Files.writeString(notPdf.toPath(), "plain text");
        assertTrue(HostScreen.texts(viewer(notPdf.getPath(), "T").get()).contains("Das Dokument konnte nicht geöffnet werden."));
    }

    @Test
    public void openUriCopiesAChosenPdfAndRefusesOtherFiles() throws Exception {
        File chosen = asset(MANUAL, "chosen.pdf");
        resolved("NativeShare", "openUri", "{\"uri\":\"" + DeviceFiles.uriFor(chosen) + "\"}");
        String copy = shadowOf(activity).getNextStartedActivity().getStringExtra("pdf_path");
        assertTrue(copy, copy.contains("/cache/m-library-documents/") && copy.endsWith("-chosen.pdf"));

        File text = new File(activity.getFilesDir(), "notes.txt");
        Files.writeString(text.toPath(), "%PDF-1.4 but text");
        for (String uri : new String[] {DeviceFiles.uriFor(text).toString(), chosen.getPath(), "https://example.org/a.pdf",
            "asset://public/m-library/documents/xx/BM-Handbuch.pdf", "asset://public/m-library/documents/de/../x.pdf"}) {
            assertEquals(uri, "Das lokale Dokument konnte nicht geöffnet werden.",
                rejected("NativeShare", "openUri", new JSONObject().put("uri", uri).toString()).getString("message"));
        }
    }

    @Test
    public void printUriPrintsEveryPageOfThePdf() throws Exception {
        byte[] plan = "%PDF-1.4\n<< /Type /Page >>\n<< /Type /Page >>\n<< /Type /Page >>\n".getBytes(StandardCharsets.US_ASCII);
        JSONObject result = resolved("NativeShare", "printUri",
            new JSONObject().put("uri", DeviceFiles.uriFor(deviceFile("plan.pdf", plan)).toString()).put("title", "Plan").toString());
        assertTrue(result.getBoolean("dialogOpened"));
        HostPrintManager.Job job = HostPrintManager.takeJobs().get(0);
        assertEquals(List.of("Plan", 3), List.of(job.name(), job.pages()));
        assertArrayEquals(plan, Files.readAllBytes(job.file().toPath()));
        assertEquals("PDF-Druck konnte nicht vorbereitet werden.",
            rejected("NativeShare", "printUri", "{\"uri\":\"content://elsewhere/x.pdf\"}").getString("message"));
    }

    @Test
    public void textAndFilesAreSharedWithAReadGrant() throws Exception {
        resolved("NativeShare", "shareText", "{\"text\":\"Ergebnis 287\",\"title\":\"Training\"}");
        Intent shared = chosen();
        assertEquals("Ergebnis 287", shared.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Training", shared.getStringExtra(Intent.EXTRA_SUBJECT));

        JSONObject export = resolved("NativeShare", "exportTextFile", "{\"filename\":\"Ergebnisse.csv\",\"data\":\"Ring;10\\n\",\"mimeType\":\"text/csv\"}");
        Intent file = chosen();
        Uri uri = file.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertEquals(export.getString("uri"), uri.toString());
        assertEquals("text/csv", file.getType());
        assertTrue((file.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertEquals("Ring;10\n", new String(read(uri), StandardCharsets.UTF_8));

        resolved("NativeShare", "shareAsset", "{\"assetPath\":\"" + MANUAL + "\"}");
        assertTrue(new String(read(chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class))).startsWith("%PDF-"));
        resolved("NativeShare", "shareUri", "{\"uri\":\"" + DeviceFiles.uriFor(asset(MANUAL, "mine.pdf")) + "\"}");
        assertEquals("application/pdf", chosen().getType());

        for (String name : new String[] {"../Ergebnisse.csv", "a/b.csv", "Ergebnisse.", " "}) {
            assertTrue(name, rejected("NativeShare", "exportTextFile", new JSONObject().put("filename", name).toString())
                .getString("message").startsWith("M1807_EXPORT_Parameter"));
        }
    }

    @Test
    public void mailAndWhatsAppNeedTheirAppsInstalled() throws Exception {
        String pdf = "{\"uri\":\"asset://public/" + MANUAL + "\"}";
        assertEquals("M1807_EXPORT_Android-Teilen: IllegalStateException: Keine E-Mail-App ist installiert.",
            rejected("NativeShare", "exportTextFile", "{\"filename\":\"a.txt\",\"data\":\"x\",\"delivery\":\"email\"}").getString("message"));
        rejected("NativeShare", "emailUri", pdf);
        assertTrue(rejected("NativeShare", "shareUriToWhatsApp", pdf).getString("message").endsWith("ist nicht installiert."));

        install("org.example.mailer", intentFilter(Intent.ACTION_SENDTO, null, "mailto"), intentFilter(Intent.ACTION_SEND, "*/*", null));
        install("com.whatsapp.w4b", intentFilter(Intent.ACTION_SEND, "application/pdf", null));
        resolved("NativeShare", "emailUri", pdf);
        Intent mail = chosen();
        assertEquals("org.example.mailer", mail.getPackage());
        assertTrue(mail.hasExtra(Intent.EXTRA_STREAM));
        assertEquals("com.whatsapp.w4b", resolved("NativeShare", "shareUriToWhatsApp", pdf).getString("targetPackage"));
        Intent whatsApp = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.whatsapp.w4b", whatsApp.getPackage());
        assertTrue((whatsApp.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void backupArchiveHoldsUserDataNativeStateAndBundledContent() throws Exception {
        resolved("DashboardSlotStore", "setSlots", "{\"slot03\":\"ring\"}");
        JSONObject options = new JSONObject().put("includeUserData", true).put("includeDocuments", true)
            .put("includeLibrary", true).put("userData", USER_DATA);
        resolved("NativeShare", "createBackupArchive", options.toString());
        Map<String, byte[]> entries = unzip(read(chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
        assertEquals(List.of("Benutzerdaten/bm-datensicherung.json", "Benutzerdaten/native-state.json",
            "Dokumente/de/BM-Handbuch.pdf", "Bibliothek/languages/de.json", "Bibliothek/library-manifest-v3.json",
            "Sicherungsmanifest.json"), new ArrayList<>(entries.keySet()));
        JSONObject manifest = new JSONObject(new String(entries.get("Sicherungsmanifest.json"), StandardCharsets.UTF_8));
        assertEquals(USER_DATA.length(), manifest.getJSONObject("Files").getJSONObject("Benutzerdaten/bm-datensicherung.json").getInt("Size"));
        assertTrue(new String(entries.get("Benutzerdaten/native-state.json"), StandardCharsets.UTF_8).contains("\"slot03\": \"ring\""));

        assertTrue(rejected("NativeShare", "createBackupArchive", "{}").getString("message").contains("Kein Sicherungsbereich"));
        options.put("includeDocuments", false).put("includeLibrary", false);
        assertTrue(rejected("NativeShare", "createBackupArchive", options.put("userData", "{\"Format\":\"OTHER\"}").toString())
            .getString("message").endsWith("Diese Benutzerdaten stammen nicht aus einer BM-Datensicherung."));
        options.put("userData", "{\"Format\":\"BOGENSPORT-MANAGER-BACKUP\",\"x\":{\"ActivationCode\":\"BM2A.a.b\"}}");
        assertTrue(rejected("NativeShare", "createBackupArchive", options.toString())
            .getString("message").endsWith("Benutzerdaten/x/ActivationCode: persoenliche Freischaltung darf nicht exportiert werden."));
    }

    @Test
    public void aPickedBackupIsVerifiedAndItsNativeStateRestored() throws Exception {
        resolved("ClubMessages", "setMonitoredSender", "{\"sender\":\"TSV\"}");
        resolved("DashboardSlotStore", "setSlots", "{\"slot03\":\"ring\",\"slot04\":\"trend\"}");
        resolved("Filesystem", "writeFile", "{\"path\":\"catalog/official-disciplines-master-import.json\",\"data\":"
            + JSONObject.quote(catalog().toString()) + ",\"encoding\":\"utf8\"}");
        resolved("NativeShare", "createBackupArchive", new JSONObject().put("includeUserData", true).put("userData", USER_DATA).toString());
        byte[] archive = read(chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        assertTrue(resolved("NativeShare", "clearPortableNativeData", "{}").getBoolean("cleared"));
        assertFalse(resolved("DashboardSlotStore", "getSlots", "{}").getBoolean("stored"));

        JSONObject picked = pick("backup.zip", archive).getJSONObject("data");
        assertTrue(picked.getBoolean("manifestVerified"));
        assertEquals(USER_DATA, picked.getString("payload"));
        JSONObject restore = new JSONObject().put("nativeState", picked.getString("nativeState")).put("catalogOverride", picked.getString("catalogOverride"));
        assertTrue(resolved("NativeShare", "restoreBackupNativeState", restore.toString()).getBoolean("catalogOverrideRestored"));
        assertEquals("trend", resolved("DashboardSlotStore", "getSlots", "{}").getString("slot04"));
        assertEquals("TSV", resolved("ClubMessages", "getStatus", "{}").getString("sender"));
        assertEquals(catalog().toString(), resolved("Filesystem", "readFile",
            "{\"path\":\"catalog/official-disciplines-master-import.json\",\"encoding\":\"utf8\"}").getString("data"));

        JSONObject json = pick("backup.json", USER_DATA.getBytes(StandardCharsets.UTF_8)).getJSONObject("data");
        assertFalse(json.getBoolean("archive"));
        assertEquals(USER_DATA, json.getString("payload"));
    }

    @Test
    public void pickedArchivesThatDoNotMatchTheirManifestOrEscapeAreRefused() throws Exception {
        resolved("NativeShare", "createBackupArchive", new JSONObject().put("includeUserData", true).put("userData", USER_DATA).toString());
        Map<String, byte[]> entries = unzip(read(chosen().getParcelableExtra(Intent.EXTRA_STREAM, Uri.class)));
        entries.put("Benutzerdaten/bm-datensicherung.json", USER_DATA.replace("1,2", "1,3").getBytes(StandardCharsets.UTF_8));
        assertTrue(pick("changed.zip", zip(entries)).getJSONObject("error").getString("message").contains("stimmt nicht mit dem Manifest"));

        Map<String, byte[]> escaping = new LinkedHashMap<>();
        escaping.put("Benutzerdaten/bm-datensicherung.json", USER_DATA.getBytes(StandardCharsets.UTF_8));
        escaping.put("../../shared_prefs/x.xml", new byte[] {1});
        assertTrue(pick("escape.zip", zip(escaping)).getJSONObject("error").getString("message").contains("Ungueltiger Pfad"));
        escaping.remove("../../shared_prefs/x.xml");
        escaping.put("benutzerdaten/BM-DATENSICHERUNG.json", new byte[] {1});
        assertTrue(pick("twice.zip", zip(escaping)).getJSONObject("error").getString("message").contains("doppelte"));

        String cancelled = page.post("NativeShare", "pickBackupPayload", new JSONObject());
        shadowOf(activity).receiveResult(nextForResult(), Activity.RESULT_CANCELED, null);
        assertEquals("Auswahl der Sicherungsdatei wurde abgebrochen.", page.await(cancelled).getJSONObject("error").getString("message"));
    }

    @Test
    public void aFailedRestoreRollsEveryPartBack() throws Exception {
        resolved("DashboardSlotStore", "setSlots", "{\"slot03\":\"ring\"}");
        resolved("ClubMessages", "setMonitoredSender", "{\"sender\":\"TSV\"}");
        JSONObject state = new JSONObject(resolved("NativeShare", "getPortableBackupState", "{}").getString("nativeState"));
        assertFalse(resolved("NativeShare", "getPortableBackupState", "{}").getBoolean("licenseExported"));
        state.getJSONObject("ClubMessages").put("sender", "Neuer Verein");
        state.getJSONObject("DashboardSlots").put("slot03", "neu");
        state.put("CatalogOverrideIncluded", true);
        assertEquals("Nativer Sicherungszustand wurde nicht uebernommen.", rejected("NativeShare", "restoreBackupNativeState",
            new JSONObject().put("nativeState", state.toString()).toString()).getString("message"));
        assertEquals("ring", resolved("DashboardSlotStore", "getSlots", "{}").getString("slot03"));
        assertEquals("TSV", resolved("ClubMessages", "getStatus", "{}").getString("sender"));

        JSONObject wrongCatalog = catalog();
        wrongCatalog.getJSONArray("Disciplines").getJSONObject(3).put("federation", "ISSF");
        rejected("NativeShare", "restoreBackupNativeState",
            new JSONObject().put("nativeState", state.toString()).put("catalogOverride", wrongCatalog.toString()).toString());
        assertEquals("ring", resolved("DashboardSlotStore", "getSlots", "{}").getString("slot03"));
        assertFalse(resolved("NativeShare", "restoreBackupNativeState", "{}").getBoolean("restored"));

        assertEquals("Getrennte native App-Daten konnten nicht vollstaendig geloescht werden.",
            rejected("NativeShare", "clearPortableNativeData", "{\"preserveLicense\":false}").getString("message"));
        assertEquals("ring", resolved("DashboardSlotStore", "getSlots", "{}").getString("slot03"));
    }

    private static JSONObject catalog() throws Exception {
        JSONArray disciplines = new JSONArray();
        for (int index = 0; index < 24; index++) {
            disciplines.put(new JSONObject().put("id", "dsb-" + index).put("federation", "DSB")
                .put("weaponType", index % 2 == 0 ? "Bogen" : "Armbrust"));
        }
        return new JSONObject().put("Format", "BOGENSPORT-MANAGER-DISCIPLINES").put("FormatVersion", "1.0").put("Disciplines", disciplines);
    }

    /** The page asks for a backup file and the user picks one whose bytes are content. */
    private JSONObject pick(String name, byte[] content) throws Exception {
        File file = deviceFile(name, content);
        String call = page.post("NativeShare", "pickBackupPayload", new JSONObject());
        shadowOf(activity).receiveResult(nextForResult(), Activity.RESULT_OK, new Intent().setData(DeviceFiles.uriFor(file)));
        return page.await(call);
    }

    private File asset(String path, String name) throws Exception {
        try (InputStream input = activity.getAssets().open("public/" + path)) {
            return deviceFile(name, input.readAllBytes());
        }
    }

    /** The intent inside the chooser that the app started last. */
    private Intent chosen() {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    private byte[] read(Uri uri) throws Exception {
        try (InputStream input = activity.getContentResolver().openInputStream(uri)) {
            return input.readAllBytes();
        }
    }

    private static Map<String, byte[]> unzip(byte[] archive) throws Exception {
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(archive))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null;) entries.put(entry.getName(), zip.readAllBytes());
        }
        return entries;
    }

    private static byte[] zip(Map<String, byte[]> entries) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(entry.getKey()));
                zip.write(entry.getValue());
            }
        }
        return bytes.toByteArray();
    }

    private static IntentFilter intentFilter(String action, String type, String scheme) throws Exception {
        IntentFilter filter = new IntentFilter(action);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        if (type != null) filter.addDataType(type);
        if (scheme != null) filter.addDataScheme(scheme);
        return filter;
    }

    private void install(String packageName, IntentFilter... filters) {
        ComponentName component = new ComponentName(packageName, packageName + ".Main");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(component);
        for (IntentFilter filter : filters) shadowOf(activity.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    private ActivityController<InternalPdfViewerActivity> viewer(String path, String title) {
        Intent intent = new Intent(activity, InternalPdfViewerActivity.class).putExtra("pdf_path", path).putExtra("pdf_title", title);
        return Robolectric.buildActivity(InternalPdfViewerActivity.class, intent).setup();
    }

    private static View button(Activity screen, String text) {
        List<View> found = new ArrayList<>();
        screen.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
