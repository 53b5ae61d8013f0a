package de.brivavio.bogentraining;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.pdf.PdfDocument;
import android.graphics.pdf.PdfRenderer;
import android.icu.text.Normalizer2;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintManager;
import android.print.pdf.PrintedPdfDocument;
import android.provider.OpenableColumns;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "NativeShare")
public class NativeSharePlugin extends Plugin {
  private static final String DOCUMENT_CACHE_DIRECTORY = "m-library-documents";
  private static final String EXPORT_CACHE_DIRECTORY = "exports";
  private static final int MAX_EXPORT_BYTES = 32 * 1024 * 1024;
  private static final int MAX_PDF_BYTES = 32 * 1024 * 1024;
  private static final int MAX_BACKUP_JSON_BYTES = 25 * 1024 * 1024;
  private static final int MAX_CATALOG_BYTES = 25 * 1024 * 1024;
  private static final int MAX_NATIVE_STATE_BYTES = 3 * 1024 * 1024;
  private static final int MAX_ARCHIVE_ENTRIES = 512;
  private static final int MAX_ARCHIVE_ENTRY_BYTES = 64 * 1024 * 1024;
  private static final int MAX_ARCHIVE_MANIFEST_BYTES = 1024 * 1024;
  private static final long MAX_ARCHIVE_UNCOMPRESSED_BYTES = 384L * 1024L * 1024L;
  private static final long MAX_SELECTED_ARCHIVE_BYTES = 256L * 1024L * 1024L;
  private static final long CACHE_RETENTION_MS = 30L * 60L * 1000L;
  private static final String BACKUP_JSON_ENTRY = "Benutzerdaten/bm-datensicherung.json";
  private static final String NATIVE_STATE_ENTRY = "Benutzerdaten/native-state.json";
  private static final String CATALOG_ENTRY =
      "Benutzerdaten/catalog/official-disciplines-master-import.json";
  private static final String MANIFEST_ENTRY = "Sicherungsmanifest.json";
  private static final String CATALOG_RELATIVE_PATH =
      "catalog/official-disciplines-master-import.json";
  private static final Normalizer2 ZIP_ENTRY_COLLISION_NORMALIZER =
      Normalizer2.getNFKCCasefoldInstance();
  private static final Set<String> DOCUMENT_LANGUAGES = new HashSet<>(
      Arrays.asList("de", "ru", "en", "nl", "fr", "es", "pt", "el"));

  @PluginMethod
  public void openAsset(final PluginCall call) {
    try {
      final Activity activity = activeActivity();
      final File source = copyAssetFileToCache(call);
      final String title = call.getString("title", "Bogensport-Training BM - Handbuch");
      final Intent intent = new Intent(activity, InternalPdfViewerActivity.class);
      intent.putExtra("pdf_path", source.getAbsolutePath());
      intent.putExtra("pdf_title", title);
      scheduleCacheDeletion(source);
      activity.runOnUiThread(() -> {
        try {
          activity.startActivity(intent);
          call.resolve();
        } catch (Exception error) {
          call.reject("Die interne Handbuchanzeige konnte nicht gestartet werden.", error);
        }
      });
    } catch (Exception error) {
      call.reject("Das Handbuch konnte nicht fuer die Anzeige vorbereitet werden.", error);
    }
  }

  @PluginMethod
  public void openUri(final PluginCall call) {
    try {
      final Activity activity = activeActivity();
      final String uri = call.getString("uri", "");
      if (uri == null || uri.trim().isEmpty()) {
        call.reject("Keine Datei angegeben.");
        return;
      }
      final File source = fileFromUriForViewer(uri);
      final String title = call.getString("title", "Bogensport-Training BM - Dokument");
      final Intent intent = new Intent(activity, InternalPdfViewerActivity.class);
      intent.putExtra("pdf_path", source.getAbsolutePath());
      intent.putExtra("pdf_title", title);
      scheduleCacheDeletion(source);
      activity.runOnUiThread(() -> {
        try {
          activity.startActivity(intent);
          call.resolve();
        } catch (Exception error) {
          call.reject("Die interne Dokumentanzeige konnte nicht gestartet werden.", error);
        }
      });
    } catch (Exception error) {
      call.reject("Das lokale Dokument konnte nicht geöffnet werden.", error);
    }
  }

  @PluginMethod
  public void printUri(final PluginCall call) {
    try {
      final Activity activity = activeActivity();
      final String uri = call.getString("uri", "");
      if (uri == null || uri.trim().isEmpty()) {
        call.reject("Keine PDF-Datei angegeben.");
        return;
      }
      final File source = fileFromUriForViewer(uri);
      final String title = call.getString("title", "Bogensport-Training BM - Dokument");
      scheduleCacheDeletion(source);
      activity.runOnUiThread(() -> {
        try {
          final PrintManager printManager =
              (PrintManager) getContext().getSystemService(Context.PRINT_SERVICE);
          if (printManager == null) {
            throw new IllegalStateException("Android-Druckdienst ist nicht verfügbar.");
          }
          final PrintAttributes attributes = new PrintAttributes.Builder()
              .setMediaSize(PrintAttributes.MediaSize.ISO_A4)
              .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
              .build();
          printManager.print(
              title,
              new LocalPdfPrintAdapter(getContext(), source, title),
              attributes);
          final JSObject result = new JSObject();
          result.put("dialogOpened", true);
          result.put("printCompletionKnown", false);
          call.resolve(result);
        } catch (Exception error) {
          call.reject("PDF-Druck konnte nicht gestartet werden.", error);
        }
      });
    } catch (Exception error) {
      call.reject("PDF-Druck konnte nicht vorbereitet werden.", error);
    }
  }

  @PluginMethod
  public void shareText(final PluginCall call) {
    try {
      launch(call, null, call.getString("mimeType", "text/plain"));
      call.resolve();
    } catch (Exception error) {
      call.reject("Teilen konnte nicht gestartet werden.", error);
    }
  }

  @PluginMethod
  public void exportTextFile(final PluginCall call) {
    String step = "Parameter";
    try {
      final String requestedFilename = call.getString("filename", "");
      if (requestedFilename == null || requestedFilename.trim().isEmpty()) {
        throw new IllegalArgumentException("Dateiname fehlt.");
      }
      final String filename = safeExportFilename(requestedFilename);
      final String data = call.getString("data", "");
      final String text = data == null ? "" : data;
      step = "Cache-Verzeichnis";
      final File directory = prepareCacheDirectory(EXPORT_CACHE_DIRECTORY);
      final File target = new File(directory, filename);
      step = "Datei schreiben";
      final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
      if (bytes.length > MAX_EXPORT_BYTES) {
        throw new IllegalArgumentException("Exportdatei ist groesser als 32 MB.");
      }
      try (FileOutputStream output = new FileOutputStream(target, false)) {
        output.write(bytes);
        output.flush();
      }
      if (!target.isFile()) {
        throw new IllegalStateException("Exportdatei wurde nicht angelegt.");
      }
      if (target.length() != bytes.length) {
        throw new IllegalStateException(
            "Exportdatei ist unvollstaendig (" + target.length() + "/" + bytes.length + " Byte).");
      }
      step = "FileProvider";
      final Uri shareUri = fileProviderUri(target);
      final String mimeType = call.getString("mimeType", "application/octet-stream");
      final String delivery = call.getString("delivery", "share");
      step = "Android-Teilen";
      scheduleCacheDeletion(target);
      if ("email".equalsIgnoreCase(delivery)) {
        launchEmail(call, shareUri, mimeType);
      } else {
        launch(call, shareUri, mimeType);
      }
      final JSObject result = new JSObject();
      result.put("filename", filename);
      result.put("bytes", target.length());
      result.put("uri", shareUri.toString());
      result.put("delivery", delivery);
      call.resolve(result);
    } catch (Exception error) {
      final String message = "M1807_EXPORT_" + step + ": " + error.getClass().getSimpleName()
          + ": " + (error.getMessage() == null ? "ohne Detail" : error.getMessage());
      Log.e("SMX-M1807-EXPORT", message, error);
      call.reject(message, error);
    }
  }

  @PluginMethod
  public void createBackupArchive(final PluginCall call) {
    String phase = "Parameter";
    try {
      final boolean includeData = call.getBoolean("includeUserData", false);
      final boolean includeDocuments = call.getBoolean("includeDocuments", false);
      final boolean includeLibrary = call.getBoolean("includeLibrary", false);
      if (!includeData && !includeDocuments && !includeLibrary) {
        throw new IllegalArgumentException("Kein Sicherungsbereich ausgewählt.");
      }
      String filename = safeExportFilename(call.getString(
          "filename",
          "BM-Deinstallationssicherung.zip"));
      if (!filename.toLowerCase().endsWith(".zip")) {
        filename += ".zip";
      }
      final File directory = prepareCacheDirectory(EXPORT_CACHE_DIRECTORY);
      final File archive = new File(directory, filename);
      phase = "Bereiche prüfen";
      if (includeDocuments && !bundledAssetTreeHasContent("public/m-library/documents")) {
        throw new IllegalStateException("Gebündelte Dokumentbibliothek fehlt.");
      }
      if (includeLibrary && !bundledAssetTreeHasContent("public/m-library/languages")) {
        throw new IllegalStateException("Gebündelte Sprach-/Programmbibliothek fehlt.");
      }

      final byte[] backupBytes;
      final byte[] nativeStateBytes;
      final byte[] catalogBytes;
      if (includeData) {
        final String backupText = call.getString("userData", "");
        if (backupText == null || backupText.trim().isEmpty()) {
          throw new IllegalStateException("Benutzerdaten fehlen.");
        }
        backupBytes = backupText.getBytes(StandardCharsets.UTF_8);
        if (backupBytes.length > MAX_BACKUP_JSON_BYTES) {
          throw new IllegalStateException("Benutzerdaten sind groesser als 25 MB.");
        }
        final JSONObject backup = new JSONObject(backupText);
        validateBMUserData(backup);
        assertNoPortableLicenseSecrets(backup, "Benutzerdaten");
        nativeStateBytes = createPortableNativeState().toString(2)
            .getBytes(StandardCharsets.UTF_8);
        final File catalog = appDataFile(CATALOG_RELATIVE_PATH);
        if (catalog.isFile()) {
          catalogBytes = readFileLimited(catalog, MAX_CATALOG_BYTES, "Importierter Masterkatalog");
          validateCatalogOverride(new String(catalogBytes, StandardCharsets.UTF_8));
        } else {
          catalogBytes = null;
        }
      } else {
        backupBytes = null;
        nativeStateBytes = null;
        catalogBytes = null;
      }

      phase = "ZIP schreiben";
      final JSONObject manifest = new JSONObject();
      manifest.put("Format", "BOGENSPORT-MANAGER-DEINSTALLATION-BACKUP");
      manifest.put("FormatVersion", "2.0");
      manifest.put("LicensePolicy", "PRESERVE-LOCAL-NEVER-EXPORT");
      final JSONObject checksums = new JSONObject();
      try (ZipOutputStream archiveStream = new ZipOutputStream(new FileOutputStream(archive, false))) {
        if (includeData) {
          addChecksummedBytesToZip(archiveStream, checksums, BACKUP_JSON_ENTRY, backupBytes);
          addChecksummedBytesToZip(archiveStream, checksums, NATIVE_STATE_ENTRY, nativeStateBytes);
          if (catalogBytes != null) {
            addChecksummedBytesToZip(archiveStream, checksums, CATALOG_ENTRY, catalogBytes);
          }
        }
        if (includeDocuments) {
          addBundledAssetTreeToZip(archiveStream, "public/m-library/documents", "Dokumente");
        }
        if (includeLibrary) {
          addBundledAssetTreeToZip(archiveStream, "public/m-library/languages", "Bibliothek/languages");
          addBundledAssetFileToZip(
              archiveStream,
              "public/m-library/library-manifest-v3.json",
              "Bibliothek/library-manifest-v3.json");
        }
        manifest.put("Files", checksums);
        manifest.put("IncludesUserData", includeData);
        manifest.put("IncludesDocuments", includeDocuments);
        manifest.put("IncludesLibrary", includeLibrary);
        manifest.put("BundledContentSource", "SIGNED-APK-ASSETS-NO-REDUNDANT-DATA-COPY");
        addBytesToZip(
            archiveStream, MANIFEST_ENTRY, manifest.toString(2).getBytes(StandardCharsets.UTF_8));
      }
      if (!archive.isFile() || archive.length() <= 0) {
        throw new IllegalStateException("Sicherungs-ZIP wurde nicht angelegt.");
      }

      phase = "Teilen";
      final Uri shareUri = fileProviderUri(archive);
      scheduleCacheDeletion(archive);
      launch(call, shareUri, "application/zip");
      final JSObject result = new JSObject();
      result.put("filename", filename);
      result.put("bytes", archive.length());
      result.put("uri", shareUri.toString());
      call.resolve(result);
    } catch (Exception error) {
      final String message = "M1930_BACKUP_" + phase + ": " + error.getClass().getSimpleName()
          + ": " + (error.getMessage() == null ? "ohne Detail" : error.getMessage());
      Log.e("SMX-M1930-BACKUP", message, error);
      call.reject(message, error);
    }
  }

  @PluginMethod
  public void pickBackupPayload(final PluginCall call) {
    try {
      final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {
        "application/zip",
        "application/x-zip",
        "application/x-zip-compressed",
        "application/json",
        "text/json",
        "text/plain",
        "application/octet-stream"
      });
      startActivityForResult(call, intent, "pickBackupPayloadResult");
    } catch (Exception error) {
      call.reject("Sicherungsdatei konnte nicht ausgewaehlt werden.", error);
    }
  }

  @ActivityCallback
  private void pickBackupPayloadResult(final PluginCall call, final ActivityResult result) {
    if (call == null) {
      return;
    }
    if (result.getResultCode() != Activity.RESULT_OK
        || result.getData() == null
        || result.getData().getData() == null) {
      call.reject("Auswahl der Sicherungsdatei wurde abgebrochen.");
      return;
    }
    final Uri uri = result.getData().getData();
    getBridge().execute(() -> {
      try {
        final JSObject payload = readSelectedBackup(uri);
        payload.put("uri", uri.toString());
        payload.put("filename", displayName(uri));
        call.resolve(payload);
      } catch (Exception error) {
        call.reject("Sicherungsdatei konnte nicht sicher gelesen werden: "
            + (error.getMessage() == null ? "ohne Detail" : error.getMessage()), error);
      }
    });
  }

  @PluginMethod
  public void getPortableBackupState(final PluginCall call) {
    try {
      final JSONObject nativeState = createPortableNativeState();
      final File catalog = appDataFile(CATALOG_RELATIVE_PATH);
      final String catalogOverride;
      if (catalog.isFile()) {
        final byte[] catalogBytes = readFileLimited(
            catalog, MAX_CATALOG_BYTES, "Importierter Masterkatalog");
        catalogOverride = new String(catalogBytes, StandardCharsets.UTF_8);
        validateCatalogOverride(catalogOverride);
      } else {
        catalogOverride = "";
      }
      final JSObject result = new JSObject();
      result.put("nativeState", nativeState.toString());
      result.put("catalogOverride", catalogOverride);
      result.put("licenseExported", false);
      result.put("licensePolicy", "PRESERVE-LOCAL-NEVER-EXPORT");
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Portabler Sicherungszustand konnte nicht gelesen werden.", error);
    }
  }

  @PluginMethod
  public void restoreBackupNativeState(final PluginCall call) {
    byte[] previousCatalog = null;
    boolean hadPreviousCatalog = false;
    boolean catalogCaptured = false;
    JSONObject previousClubMessages = null;
    JSONObject previousDashboardSlots = null;
    try {
      final String nativeStateText = call.getString("nativeState", "");
      if (nativeStateText == null || nativeStateText.trim().isEmpty()) {
        final JSObject unsupported = new JSObject();
        unsupported.put("restored", false);
        unsupported.put("licensePreserved", true);
        unsupported.put("reason", "Kein nativer Sicherungszustand enthalten.");
        call.resolve(unsupported);
        return;
      }
      if (nativeStateText.getBytes(StandardCharsets.UTF_8).length
          > MAX_NATIVE_STATE_BYTES) {
        throw new IllegalArgumentException("Nativer Sicherungszustand ist zu gross.");
      }
      final JSONObject nativeState = new JSONObject(nativeStateText);
      validatePortableNativeState(nativeState);
      final String requestedCatalog = call.getString("catalogOverride", "");
      final String catalogOverride = requestedCatalog == null ? "" : requestedCatalog;
      if (!catalogOverride.isEmpty()) {
        validateCatalogOverride(catalogOverride);
      }
      previousClubMessages = ClubMessageStore.portableState(getContext());
      previousDashboardSlots = DashboardSlotStorePlugin.portableState(getContext());
      final File catalog = appDataFile(CATALOG_RELATIVE_PATH);
      hadPreviousCatalog = catalog.isFile();
      if (hadPreviousCatalog) {
        previousCatalog = readFileLimited(catalog, MAX_CATALOG_BYTES, "Vorheriger Masterkatalog");
      }
      catalogCaptured = true;
      ClubMessageStore.restorePortableState(
          getContext(), nativeState.getJSONObject("ClubMessages"));
      DashboardSlotStorePlugin.restorePortableState(
          getContext(), nativeState.getJSONObject("DashboardSlots"));
      if (!catalogOverride.isEmpty()) {
        writeFileAtomically(catalog, catalogOverride.getBytes(StandardCharsets.UTF_8));
      } else if (nativeState.optBoolean("CatalogOverrideIncluded", false)) {
        throw new IllegalArgumentException("Angekündigter Masterkatalog fehlt.");
      } else {
        deleteFileIfPresent(catalog);
      }
      final JSObject result = new JSObject();
      result.put("restored", true);
      result.put("licensePreserved", true);
      result.put("catalogOverrideRestored", !catalogOverride.isEmpty());
      call.resolve(result);
    } catch (Exception error) {
      try {
        if (previousClubMessages != null) {
          ClubMessageStore.restorePortableState(getContext(), previousClubMessages);
        }
        if (previousDashboardSlots != null) {
          DashboardSlotStorePlugin.restorePortableState(getContext(), previousDashboardSlots);
        }
        // The catalog is only changed after its previous state was captured.
        if (catalogCaptured) {
          final File catalog = appDataFile(CATALOG_RELATIVE_PATH);
          if (hadPreviousCatalog && previousCatalog != null) {
            writeFileAtomically(catalog, previousCatalog);
          } else {
            deleteFileIfPresent(catalog);
          }
        }
      } catch (Exception rollbackError) {
        call.reject("Nativer Restore und Ruecksetzung des vorherigen Zustands sind fehlgeschlagen.",
            rollbackError);
        return;
      }
      call.reject("Nativer Sicherungszustand wurde nicht uebernommen.", error);
    }
  }

  @PluginMethod
  public void clearPortableNativeData(final PluginCall call) {
    byte[] previousCatalog = null;
    boolean hadPreviousCatalog = false;
    boolean catalogCaptured = false;
    JSONObject previousClubMessages = null;
    JSONObject previousDashboardSlots = null;
    try {
      final boolean preserveLicense = Boolean.TRUE.equals(call.getBoolean("preserveLicense", true));
      if (!preserveLicense) {
        throw new SecurityException("Der Lizenzspeicher darf ueber den Datenreset nicht geloescht werden.");
      }
      previousClubMessages = ClubMessageStore.portableState(getContext());
      previousDashboardSlots = DashboardSlotStorePlugin.portableState(getContext());
      final File catalog = appDataFile(CATALOG_RELATIVE_PATH);
      hadPreviousCatalog = catalog.isFile();
      if (hadPreviousCatalog) {
        previousCatalog = readFileLimited(catalog, MAX_CATALOG_BYTES, "Vorheriger Masterkatalog");
      }
      catalogCaptured = true;
      if (!ClubMessageStore.clearPortableState(getContext())) {
        throw new IllegalStateException("Vereinsmeldungen konnten nicht geloescht werden.");
      }
      if (!DashboardSlotStorePlugin.clearPortableState(getContext())) {
        throw new IllegalStateException("Dashboardzustand konnte nicht geloescht werden.");
      }
      deleteFileIfPresent(catalog);
      final JSObject result = new JSObject();
      result.put("cleared", true);
      result.put("licensePreserved", true);
      call.resolve(result);
    } catch (Exception error) {
      try {
        if (previousClubMessages != null) {
          ClubMessageStore.restorePortableState(getContext(), previousClubMessages);
        }
        if (previousDashboardSlots != null) {
          DashboardSlotStorePlugin.restorePortableState(getContext(), previousDashboardSlots);
        }
        // The catalog is only changed after its previous state was captured.
        if (catalogCaptured) {
          final File catalog = appDataFile(CATALOG_RELATIVE_PATH);
          if (hadPreviousCatalog && previousCatalog != null) {
            writeFileAtomically(catalog, previousCatalog);
          } else {
            deleteFileIfPresent(catalog);
          }
        }
      } catch (Exception rollbackError) {
        call.reject("Nativer Datenreset und Ruecksetzung des vorherigen Zustands sind fehlgeschlagen.",
            rollbackError);
        return;
      }
      call.reject("Getrennte native App-Daten konnten nicht vollstaendig geloescht werden.", error);
    }
  }

  @PluginMethod
  public void shareAsset(final PluginCall call) {
    try {
      final File source = copyAssetFileToCache(call);
      final Uri shareUri = fileProviderUri(source);
      scheduleCacheDeletion(source);
      launch(call, shareUri, "application/pdf");
      final JSObject result = new JSObject();
      result.put("dialogOpened", true);
      result.put("deliveryConfirmed", false);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Datei konnte nicht geteilt werden.", error);
    }
  }

  @PluginMethod
  public void shareUri(final PluginCall call) {
    try {
      final String uri = call.getString("uri", "");
      if (uri == null || uri.trim().isEmpty()) {
        call.reject("Keine Datei angegeben.");
        return;
      }
      final ShareablePdf shareable = resolveShareablePdf(uri);
      if (shareable.temporaryFile != null) {
        scheduleCacheDeletion(shareable.temporaryFile);
      }
      launch(call, shareable.uri, "application/pdf");
      final JSObject result = new JSObject();
      result.put("dialogOpened", true);
      result.put("deliveryConfirmed", false);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("Datei konnte nicht geteilt werden.", error);
    }
  }

  @PluginMethod
  public void shareUriToWhatsApp(final PluginCall call) {
    try {
      final Activity activity = activeActivity();
      final String uri = call.getString("uri", "");
      if (uri == null || uri.trim().isEmpty()) {
        call.reject("Keine PDF-Datei angegeben.");
        return;
      }
      final ShareablePdf shareable = resolveShareablePdf(uri);
      if (shareable.temporaryFile != null) {
        scheduleCacheDeletion(shareable.temporaryFile);
      }

      final String targetPackage;
      if (installedPackage("com.whatsapp")) {
        targetPackage = "com.whatsapp";
      } else if (installedPackage("com.whatsapp.w4b")) {
        targetPackage = "com.whatsapp.w4b";
      } else {
        targetPackage = "";
      }
      if (targetPackage.isEmpty()) {
        throw new IllegalStateException("WhatsApp oder WhatsApp Business ist nicht installiert.");
      }
      final Intent intent = new Intent(Intent.ACTION_SEND);
      intent.setType("application/pdf");
      intent.setPackage(targetPackage);
      intent.putExtra(Intent.EXTRA_STREAM, shareable.uri);
      final String text = call.getString("text", "");
      if (text != null && !text.trim().isEmpty()) {
        intent.putExtra(Intent.EXTRA_TEXT, text);
      }
      intent.setClipData(ClipData.newRawUri("BM-PDF", shareable.uri));
      intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      if (intent.resolveActivity(getContext().getPackageManager()) == null) {
        throw new IllegalStateException(
            "Die installierte WhatsApp-Variante kann diese PDF nicht übernehmen.");
      }
      activity.runOnUiThread(() -> {
        try {
          activity.startActivity(intent);
          final JSObject result = new JSObject();
          result.put("dialogOpened", true);
          result.put("targetPackage", targetPackage);
          result.put("recipientPreset", false);
          result.put("deliveryConfirmed", false);
          call.resolve(result);
        } catch (Exception error) {
          call.reject("WhatsApp-PDF-Freigabe konnte nicht geöffnet werden.", error);
        }
      });
    } catch (Exception error) {
      call.reject("WhatsApp-PDF-Freigabe konnte nicht geöffnet werden: "
          + (error.getMessage() == null ? "ohne Detail" : error.getMessage()), error);
    }
  }

  @PluginMethod
  public void emailUri(final PluginCall call) {
    try {
      final String uri = call.getString("uri", "");
      if (uri == null || uri.trim().isEmpty()) {
        call.reject("Keine Datei angegeben.");
        return;
      }
      final ShareablePdf shareable = resolveShareablePdf(uri);
      if (shareable.temporaryFile != null) {
        scheduleCacheDeletion(shareable.temporaryFile);
      }
      launchEmail(call, shareable.uri, "application/pdf");
      final JSObject result = new JSObject();
      result.put("dialogOpened", true);
      result.put("deliveryConfirmed", false);
      call.resolve(result);
    } catch (Exception error) {
      call.reject("E-Mail-Export konnte nicht gestartet werden.", error);
    }
  }

  private File fileFromUriForViewer(final String uri) throws Exception {
    if (uri.startsWith("asset://")) {
      return copyBundledUriToCache(uri);
    }
    if (uri.startsWith("content://")) {
      return copyContentPdfToCache(Uri.parse(uri));
    }
    if (uri.contains(":") && !uri.startsWith("file://")) {
      throw new SecurityException("Unerlaubtes Dokument-Schema.");
    }
    String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
    if (path == null || path.trim().isEmpty()) {
      throw new IllegalArgumentException("Dokumentpfad fehlt.");
    }
    return validateOwnedPdfFile(new File(path));
  }

  private Activity activeActivity() {
    final Activity activity = getActivity();
    if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
      throw new IllegalStateException("Android-Appfenster ist nicht verfügbar.");
    }
    return activity;
  }

  private File copyBundledUriToCache(final String uri) throws Exception {
    final String assetPath = uri.substring("asset://".length()).replace('\\', '/');
    if (assetPath.startsWith("/")) {
      throw new SecurityException("Absoluter M-Library-Assetpfad ist unzulaessig.");
    }
    final String[] parts = assetPath.split("/", -1);
    if (parts.length != 5
        || !"public".equals(parts[0])
        || !"m-library".equals(parts[1])
        || !"documents".equals(parts[2])
        || !DOCUMENT_LANGUAGES.contains(parts[3])
        || parts[4].isEmpty()
        || parts[4].contains("..")
        || !parts[4].toLowerCase(Locale.ROOT).endsWith(".pdf")) {
      throw new SecurityException("Ungueltiger M-Library-Assetpfad.");
    }
    final File target = uniqueDocumentCacheFile(parts[4]);
    try (InputStream input = getContext().getAssets().open(assetPath)) {
      copyPdfStream(input, target, "M-Library-Dokument");
    }
    try {
      return validateOwnedPdfFile(target);
    } catch (Exception error) {
      if (target.exists() && !target.delete()) {
        target.deleteOnExit();
      }
      throw error;
    }
  }

  private ShareablePdf resolveShareablePdf(final String uri) throws Exception {
    if (uri.startsWith("asset://")) {
      final File file = copyBundledUriToCache(uri);
      return new ShareablePdf(fileProviderUri(file), file);
    }
    if (uri.startsWith("content://")) {
      final File file = copyContentPdfToCache(Uri.parse(uri));
      return new ShareablePdf(fileProviderUri(file), file);
    }
    if (uri.contains(":") && !uri.startsWith("file://")) {
      throw new SecurityException("Unerlaubtes Datei-Schema.");
    }
    final String path = uri.startsWith("file://") ? Uri.parse(uri).getPath() : uri;
    if (path == null || path.trim().isEmpty()) {
      throw new IllegalArgumentException("Dateipfad fehlt.");
    }
    final File file = validateOwnedPdfFile(new File(path));
    return new ShareablePdf(fileProviderUri(file), null);
  }

  private File copyContentPdfToCache(final Uri uri) throws Exception {
    if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
      throw new SecurityException("Nur content:// ist fuer gewaehlte Dokumente erlaubt.");
    }
    String filename = displayName(uri);
    if (filename == null || filename.trim().isEmpty()) {
      filename = "Dokument.pdf";
    }
    final String mime = getContext().getContentResolver().getType(uri);
    final String normalizedMime = mime == null
        ? ""
        : mime.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
    final boolean genericMime = "application/octet-stream".equals(normalizedMime);
    final boolean pdfName = filename.toLowerCase(Locale.ROOT).endsWith(".pdf");
    final boolean pdfMime = "application/pdf".equals(normalizedMime)
        || "application/x-pdf".equals(normalizedMime);
    if (!pdfMime && !(genericMime && pdfName) && !(normalizedMime.isEmpty() && pdfName)) {
      throw new IllegalArgumentException("Ausgewaehlte Datei besitzt keinen PDF-MIME-Typ.");
    }
    final long reportedSize = queryOpenableSize(uri);
    if (reportedSize == 0L || reportedSize > MAX_PDF_BYTES) {
      throw new IllegalArgumentException("PDF ist leer oder groesser als 32 MB.");
    }
    final File target = uniqueDocumentCacheFile(filename);
    try (InputStream input = getContext().getContentResolver().openInputStream(uri)) {
      if (input == null) {
        throw new IllegalStateException("Dokument-URI konnte nicht gelesen werden.");
      }
      copyPdfStream(input, target, "Ausgewaehltes PDF");
    }
    try {
      return validateOwnedPdfFile(target);
    } catch (Exception error) {
      if (target.exists() && !target.delete()) {
        target.deleteOnExit();
      }
      throw error;
    }
  }

  private void copyPdfStream(final InputStream input, final File target, final String label)
      throws Exception {
    boolean success = false;
    try {
      int total = 0;
      try (FileOutputStream output = new FileOutputStream(target, false)) {
        final byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
          total += read;
          if (total > MAX_PDF_BYTES) {
            throw new IllegalArgumentException(label + " ist groesser als 32 MB.");
          }
          output.write(buffer, 0, read);
        }
        output.flush();
      }
      if (total < 5) {
        throw new IllegalArgumentException(label + " ist leer oder unvollstaendig.");
      }
      success = true;
    } finally {
      if (!success && target.exists() && !target.delete()) {
        target.deleteOnExit();
      }
    }
  }

  private File validateOwnedPdfFile(final File candidate) throws Exception {
    final File root = prepareCacheDirectory(DOCUMENT_CACHE_DIRECTORY);
    final File canonical = candidate.getCanonicalFile();
    if (!canonical.getPath().startsWith(root.getPath() + File.separator)) {
      throw new SecurityException("PDF liegt ausserhalb des freigegebenen Dokument-Caches.");
    }
    if (!canonical.isFile()
        || canonical.length() < 5L
        || canonical.length() > MAX_PDF_BYTES) {
      throw new IllegalArgumentException("PDF fehlt oder besitzt eine ungueltige Groesse.");
    }
    final byte[] header = new byte[5];
    try (FileInputStream input = new FileInputStream(canonical)) {
      if (input.read(header) != 5
          || !"%PDF-".equals(new String(header, StandardCharsets.US_ASCII))) {
        throw new IllegalArgumentException("Datei besitzt keine gueltige PDF-Signatur.");
      }
    }
    return canonical;
  }

  private File uniqueDocumentCacheFile(final String requestedFilename) throws Exception {
    final File root = prepareCacheDirectory(DOCUMENT_CACHE_DIRECTORY);
    final String safeName = safeDocumentFilename(requestedFilename);
    return new File(root, UUID.randomUUID() + "-" + safeName).getCanonicalFile();
  }

  private Uri fileProviderUri(final File file) throws Exception {
    final File canonical = file.getCanonicalFile();
    final File documentsRoot = prepareCacheDirectory(DOCUMENT_CACHE_DIRECTORY);
    final File exportsRoot = prepareCacheDirectory(EXPORT_CACHE_DIRECTORY);
    final String path = canonical.getPath();
    if (!path.startsWith(documentsRoot.getPath() + File.separator)
        && !path.startsWith(exportsRoot.getPath() + File.separator)) {
      throw new SecurityException("Datei liegt ausserhalb der FileProvider-Allowlist.");
    }
    if (!canonical.isFile()) {
      throw new IllegalArgumentException("Freizugebende Datei fehlt.");
    }
    return FileProvider.getUriForFile(
        getContext(), getContext().getPackageName() + ".fileprovider", canonical);
  }

  private File prepareCacheDirectory(final String relative) throws Exception {
    if (!DOCUMENT_CACHE_DIRECTORY.equals(relative) && !EXPORT_CACHE_DIRECTORY.equals(relative)) {
      throw new SecurityException("Unerlaubter Cachebereich.");
    }
    final File cache = getContext().getCacheDir().getCanonicalFile();
    final File directory = new File(cache, relative).getCanonicalFile();
    if (!directory.getPath().startsWith(cache.getPath() + File.separator)) {
      throw new SecurityException("Cachepfad verlaesst den App-Cache.");
    }
    if (!directory.isDirectory() && !directory.mkdirs()) {
      throw new IllegalStateException("Cacheverzeichnis konnte nicht angelegt werden.");
    }
    deleteExpiredCacheFiles(directory);
    return directory;
  }

  private String safeExportFilename(final String requested) {
    return safeLeafFilename(requested, "Exportdateiname", false);
  }

  private String safeDocumentFilename(final String requested) {
    final String safe = safeLeafFilename(requested, "PDF-Dateiname", true);
    return safe.toLowerCase(Locale.ROOT).endsWith(".pdf") ? safe : safe + ".pdf";
  }

  private String safeLeafFilename(final String requested, final String label, final boolean pdf) {
    final String filename = requested == null ? "" : requested.trim();
    if (filename.isEmpty()
        || ".".equals(filename)
        || "..".equals(filename)
        || filename.length() > 160
        || filename.indexOf('/') >= 0
        || filename.indexOf('\\') >= 0
        || filename.indexOf(':') >= 0
        || filename.indexOf('\u0000') >= 0) {
      throw new IllegalArgumentException(label + " ist ungueltig.");
    }
    for (int index = 0; index < filename.length(); index += 1) {
      if (Character.isISOControl(filename.charAt(index))) {
        throw new IllegalArgumentException(label + " enthaelt Steuerzeichen.");
      }
    }
    if (!pdf && filename.endsWith(".")) {
      throw new IllegalArgumentException(label + " endet ungueltig.");
    }
    return filename;
  }

  private long queryOpenableSize(final Uri uri) {
    try (Cursor cursor = getContext().getContentResolver().query(
        uri,
        new String[] { OpenableColumns.SIZE },
        null,
        null,
        null)) {
      if (cursor != null && cursor.moveToFirst()) {
        final int index = cursor.getColumnIndex(OpenableColumns.SIZE);
        if (index >= 0 && !cursor.isNull(index)) {
          return cursor.getLong(index);
        }
      }
    } catch (Exception ignored) {
      // Size is advisory; the stream remains hard-limited.
    }
    return -1L;
  }

  private boolean installedPackage(final String packageName) {
    try {
      getContext().getPackageManager().getPackageInfo(packageName, 0);
      return true;
    } catch (PackageManager.NameNotFoundException error) {
      return false;
    }
  }

  private void scheduleCacheDeletion(final File file) {
    if (file == null) {
      return;
    }
    final File target;
    try {
      target = file.getCanonicalFile();
      final File documentsRoot = prepareCacheDirectory(DOCUMENT_CACHE_DIRECTORY);
      final File exportsRoot = prepareCacheDirectory(EXPORT_CACHE_DIRECTORY);
      final String path = target.getPath();
      if (!path.startsWith(documentsRoot.getPath() + File.separator)
          && !path.startsWith(exportsRoot.getPath() + File.separator)) {
        return;
      }
    } catch (Exception ignored) {
      return;
    }
    new Handler(Looper.getMainLooper()).postDelayed(() -> {
      if (target.isFile() && !target.delete()) {
        Log.w("SMX-M1961-CACHE", "Temporäre Cachedatei konnte nicht geloescht werden.");
      }
    }, CACHE_RETENTION_MS);
  }

  private void deleteExpiredCacheFiles(final File directory) {
    final long expiry = System.currentTimeMillis() - CACHE_RETENTION_MS;
    final File[] children = directory.listFiles();
    if (children == null) {
      return;
    }
    for (final File child : children) {
      if (child.isFile() && child.lastModified() > 0L && child.lastModified() < expiry) {
        if (!child.delete()) {
          Log.w("SMX-M1961-CACHE", "Veraltete Cachedatei konnte nicht geloescht werden.");
        }
      }
    }
  }

  private void addBytesToZip(
      final ZipOutputStream archive,
      final String entryName,
      final byte[] data) throws Exception {
    archive.putNextEntry(new ZipEntry(entryName.replace('\\', '/')));
    archive.write(data);
    archive.closeEntry();
  }

  private void addChecksummedBytesToZip(
      final ZipOutputStream archive,
      final JSONObject checksums,
      final String entryName,
      final byte[] data) throws Exception {
    addBytesToZip(archive, entryName, data);
    final JSONObject entry = new JSONObject();
    entry.put("Size", data.length);
    entry.put("Sha256", sha256Hex(data));
    checksums.put(entryName, entry);
  }

  private boolean bundledAssetTreeHasContent(final String assetPath) throws Exception {
    final String[] children = getContext().getAssets().list(assetPath);
    return children != null && children.length > 0;
  }

  private void addBundledAssetTreeToZip(
      final ZipOutputStream archive,
      final String assetPath,
      final String zipPath) throws Exception {
    final AssetManager assets = getContext().getAssets();
    final String[] children = assets.list(assetPath);
    if (children == null || children.length == 0) {
      throw new IllegalStateException("APK-Bibliotheksordner ist leer: " + assetPath);
    }
    for (final String child : children) {
      if (child == null || child.isEmpty() || child.contains("/") || child.contains("\\")
          || child.contains("..")) {
        throw new SecurityException("Ungueltiger Assetname in der APK-Bibliothek.");
      }
      final String nextAsset = assetPath + "/" + child;
      final String nextZip = zipPath + "/" + child;
      final String[] nested = assets.list(nextAsset);
      if (nested != null && nested.length > 0) {
        addBundledAssetTreeToZip(archive, nextAsset, nextZip);
      } else {
        addBundledAssetFileToZip(archive, nextAsset, nextZip);
      }
    }
  }

  private void addBundledAssetFileToZip(
      final ZipOutputStream archive,
      final String assetPath,
      final String zipPath) throws Exception {
    archive.putNextEntry(new ZipEntry(safeZipEntryName(zipPath)));
    try (InputStream input = getContext().getAssets().open(
        assetPath,
        AssetManager.ACCESS_STREAMING)) {
      final byte[] buffer = new byte[16 * 1024];
      int read;
      long total = 0L;
      while ((read = input.read(buffer)) >= 0) {
        total += read;
        if (total > MAX_ARCHIVE_ENTRY_BYTES) {
          throw new IllegalArgumentException("APK-Bibliotheksdatei ist groesser als 64 MB.");
        }
        archive.write(buffer, 0, read);
      }
    } finally {
      archive.closeEntry();
    }
  }

  private JSObject readSelectedBackup(final Uri uri) throws Exception {
    if (uri == null || !"content".equalsIgnoreCase(uri.getScheme())) {
      throw new SecurityException(
          "Nur eine ueber Android ausgewaehlte content://-Sicherungsdatei ist erlaubt.");
    }
    final String rawMime = getContext().getContentResolver().getType(uri);
    final String mime = rawMime == null
        ? ""
        : rawMime.toLowerCase(Locale.ROOT).split(";", 2)[0].trim();
    final boolean octet = mime.isEmpty()
        || "application/octet-stream".equals(mime);
    final boolean zipMime = "application/zip".equals(mime)
        || "application/x-zip".equals(mime)
        || "application/x-zip-compressed".equals(mime);
    final boolean jsonMime = "application/json".equals(mime)
        || "text/json".equals(mime)
        || "text/plain".equals(mime);
    if (!octet && !zipMime && !jsonMime) {
      throw new IllegalArgumentException("Sicherungsdatei besitzt einen unzulaessigen MIME-Typ.");
    }
    final long advertisedSize = queryOpenableSize(uri);
    if (advertisedSize == 0L || advertisedSize > MAX_SELECTED_ARCHIVE_BYTES) {
      throw new IllegalArgumentException("Sicherungsdatei ist leer oder groesser als 256 MB.");
    }
    try (InputStream raw = getContext().getContentResolver().openInputStream(uri)) {
      if (raw == null) {
        throw new IllegalStateException("Dateiinhalt ist nicht lesbar.");
      }
      final BufferedInputStream input =
          new BufferedInputStream(new LimitedInputStream(raw, MAX_SELECTED_ARCHIVE_BYTES));
      input.mark(8);
      final int first = input.read();
      final int second = input.read();
      input.reset();
      if (first == 'P' && second == 'K') {
        if (!octet && !zipMime) {
          throw new IllegalArgumentException("ZIP-Inhalt und MIME-Typ widersprechen sich.");
        }
        return readBackupZip(input);
      }
      if (!octet && !jsonMime) {
        throw new IllegalArgumentException("JSON-Inhalt und MIME-Typ widersprechen sich.");
      }
      final byte[] bytes = readLimited(input, MAX_BACKUP_JSON_BYTES, "Sicherungs-JSON");
      final String text = new String(bytes, StandardCharsets.UTF_8);
      final JSONObject backup = new JSONObject(stripBom(text));
      if (!"BOGENSPORT-MANAGER-DEVICE-TRANSFER-RECEIPT".equals(backup.optString("Format", ""))) {
        validateBMUserData(backup);
      }
      assertNoPortableLicenseSecrets(backup, "Sicherungs-JSON");
      final JSObject result = new JSObject();
      result.put("payload", stripBom(text));
      result.put("nativeState", "");
      result.put("catalogOverride", "");
      result.put("archive", false);
      result.put("legacyArchive", false);
      result.put("manifestVerified", false);
      return result;
    }
  }

  private static final class LimitedInputStream extends FilterInputStream {
    private final long maximum;
    private long count;

    LimitedInputStream(final InputStream delegate, final long maximum) {
      super(delegate);
      this.maximum = maximum;
    }

    private void counted(final long bytes) throws IOException {
      if (bytes <= 0L) {
        return;
      }
      count += bytes;
      if (count > maximum) {
        throw new IOException("Sicherungsdatei ist groesser als 256 MB.");
      }
    }

    @Override public int read() throws IOException {
      final int value = super.read();
      if (value >= 0) {
        counted(1L);
      }
      return value;
    }

    @Override public int read(final byte[] buffer, final int offset, final int length)
        throws IOException {
      final int read = super.read(buffer, offset, length);
      counted(read);
      return read;
    }
  }

  private JSObject readBackupZip(final InputStream source) throws Exception {
    final Set<String> seen = new HashSet<>();
    byte[] backupBytes = null;
    byte[] nativeStateBytes = null;
    byte[] catalogBytes = null;
    byte[] manifestBytes = null;
    long total = 0L;
    int count = 0;
    try (ZipInputStream archive = new ZipInputStream(source, StandardCharsets.UTF_8)) {
      ZipEntry entry;
      while ((entry = archive.getNextEntry()) != null) {
        count += 1;
        if (count > MAX_ARCHIVE_ENTRIES) {
          throw new IllegalArgumentException("Sicherungs-ZIP enthaelt zu viele Eintraege.");
        }
        final String rawName = entry.getName();
        final String name = entry.isDirectory() && rawName != null && rawName.endsWith("/")
            ? rawName.substring(0, rawName.length() - 1)
            : rawName;
        final String safe = safeZipEntryName(name);
        if (!seen.add(canonicalZipEntryCollisionKey(safe))) {
          throw new IllegalArgumentException("Sicherungs-ZIP enthaelt doppelte oder mehrdeutige Pfade.");
        }
        if (entry.isDirectory()) {
          archive.closeEntry();
          continue;
        }
        if (entry.getSize() > MAX_ARCHIVE_ENTRY_BYTES) {
          throw new IllegalArgumentException("Sicherungs-ZIP-Eintrag ist groesser als 64 MB.");
        }
        long read = 0L;
        if (BACKUP_JSON_ENTRY.equals(safe)) {
          backupBytes = readLimited(archive, MAX_BACKUP_JSON_BYTES, BACKUP_JSON_ENTRY);
          read = backupBytes.length;
        } else if (NATIVE_STATE_ENTRY.equals(safe)) {
          nativeStateBytes = readLimited(archive, MAX_NATIVE_STATE_BYTES, NATIVE_STATE_ENTRY);
          read = nativeStateBytes.length;
        } else if (CATALOG_ENTRY.equals(safe)) {
          catalogBytes = readLimited(
              archive, MAX_CATALOG_BYTES, CATALOG_ENTRY);
          read = catalogBytes.length;
        } else if (MANIFEST_ENTRY.equals(safe)) {
          manifestBytes = readLimited(archive, MAX_ARCHIVE_MANIFEST_BYTES, MANIFEST_ENTRY);
          read = manifestBytes.length;
        } else {
          read = discardLimited(archive, MAX_ARCHIVE_ENTRY_BYTES, safe);
        }
        total += read;
        if (total > MAX_ARCHIVE_UNCOMPRESSED_BYTES) {
          throw new IllegalArgumentException("Sicherungs-ZIP ist entpackt groesser als 384 MB.");
        }
        archive.closeEntry();
      }
    }
    if (backupBytes == null || backupBytes.length == 0) {
      throw new IllegalArgumentException("ZIP enthaelt keine " + BACKUP_JSON_ENTRY + ".");
    }
    final String backupText = stripBom(
        new String(backupBytes, StandardCharsets.UTF_8));
    final JSONObject backup = new JSONObject(backupText);
    validateBMUserData(backup);
    assertNoPortableLicenseSecrets(backup, BACKUP_JSON_ENTRY);

    final String nativeStateText = nativeStateBytes == null
        ? "" : stripBom(new String(nativeStateBytes, StandardCharsets.UTF_8));
    if (!nativeStateText.isEmpty()) {
      validatePortableNativeState(new JSONObject(nativeStateText));
    }
    final String catalogText = catalogBytes == null
        ? "" : stripBom(new String(catalogBytes, StandardCharsets.UTF_8));
    if (!catalogText.isEmpty()) {
      validateCatalogOverride(catalogText);
    }

    final boolean legacyArchive = manifestBytes == null;
    boolean manifestVerified = false;
    if (manifestBytes != null) {
      final JSONObject manifest = new JSONObject(
          stripBom(new String(manifestBytes, StandardCharsets.UTF_8)));
      if (!"BOGENSPORT-MANAGER-DEINSTALLATION-BACKUP".equals(manifest.optString("Format"))
          || !"2.0".equals(manifest.optString("FormatVersion"))) {
        throw new IllegalArgumentException("Unbekanntes Sicherungsmanifest.");
      }
      if (!"PRESERVE-LOCAL-NEVER-EXPORT".equals(manifest.optString("LicensePolicy"))) {
        throw new SecurityException("Unsichere Lizenzregel im Sicherungsmanifest.");
      }
      final JSONObject files = manifest.optJSONObject("Files");
      if (files == null) {
        throw new IllegalArgumentException("Dateiliste im Sicherungsmanifest fehlt.");
      }
      verifyManifestFile(files, BACKUP_JSON_ENTRY, backupBytes, true);
      verifyManifestFile(files, NATIVE_STATE_ENTRY, nativeStateBytes, nativeStateBytes != null);
      verifyManifestFile(files, CATALOG_ENTRY, catalogBytes, catalogBytes != null);
      if (!manifest.optBoolean("IncludesUserData", false)) {
        throw new IllegalArgumentException(
            "Sicherungsmanifest widerspricht den enthaltenen Benutzerdaten.");
      }
      manifestVerified = true;
    }
    final JSObject result = new JSObject();
    result.put("payload", backupText);
    result.put("nativeState", nativeStateText);
    result.put("catalogOverride", catalogText);
    result.put("archive", true);
    result.put("legacyArchive", legacyArchive);
    result.put("manifestVerified", manifestVerified);
    return result;
  }

  private JSONObject createPortableNativeState() throws Exception {
    final JSONObject nativeState = new JSONObject();
    nativeState.put("Format", "BOGENSPORT-MANAGER-PORTABLE-NATIVE-STATE");
    nativeState.put("FormatVersion", "1.0");
    nativeState.put("LicensePolicy", "PRESERVE-LOCAL-NEVER-EXPORT");
    nativeState.put("CatalogOverrideIncluded",
        appDataFile(CATALOG_RELATIVE_PATH).isFile());
    nativeState.put("ClubMessages", ClubMessageStore.portableState(getContext()));
    nativeState.put("DashboardSlots", DashboardSlotStorePlugin.portableState(getContext()));
    assertNoPortableLicenseSecrets(nativeState, "Nativer Sicherungszustand");
    return nativeState;
  }

  private void validateBMUserData(final JSONObject document) throws Exception {
    final String format = document.optString("Format", "");
    if ("BOGENSPORT-MANAGER-BACKUP".equals(format)) {
      return;
    }
    if ("BOGENSPORT-MANAGER-DEVICE-TRANSFER".equals(format)) {
      final JSONObject backup = document.optJSONObject("Backup");
      if (backup != null
          && "BOGENSPORT-MANAGER-BACKUP".equals(backup.optString("Format", ""))) {
        return;
      }
    }
    throw new IllegalArgumentException(
        "Diese Benutzerdaten stammen nicht aus einer BM-Datensicherung.");
  }

  private void validatePortableNativeState(final JSONObject nativeState) throws Exception {
    if (!"BOGENSPORT-MANAGER-PORTABLE-NATIVE-STATE".equals(nativeState.optString("Format"))
        || !"1.0".equals(nativeState.optString("FormatVersion"))) {
      throw new IllegalArgumentException("Unbekannter nativer Sicherungszustand.");
    }
    if (!"PRESERVE-LOCAL-NEVER-EXPORT".equals(nativeState.optString("LicensePolicy"))) {
      throw new SecurityException("Unsichere Lizenzregel im nativen Sicherungszustand.");
    }
    ClubMessageStore.validatePortableState(nativeState.optJSONObject("ClubMessages"));
    final JSONObject slots = nativeState.optJSONObject("DashboardSlots");
    if (slots == null
        || slots.optString("slot03", "").length() > 128
        || slots.optString("slot04", "").length() > 128) {
      throw new IllegalArgumentException("Dashboardzustand ist ungueltig.");
    }
    assertNoPortableLicenseSecrets(nativeState, "Nativer Sicherungszustand");
  }

  private void validateCatalogOverride(final String text) throws Exception {
    final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
    if (bytes.length == 0 || bytes.length > MAX_CATALOG_BYTES) {
      throw new IllegalArgumentException("Masterkatalog ist leer oder zu gross.");
    }
    final JSONObject catalog = new JSONObject(stripBom(text));
    if (!"BOGENSPORT-MANAGER-DISCIPLINES".equals(catalog.optString("Format"))
        || !"1.0".equals(catalog.optString("FormatVersion"))) {
      throw new IllegalArgumentException("Importierter Masterkatalog hat ein unbekanntes Format.");
    }
    final JSONArray disciplines = catalog.optJSONArray("Disciplines");
    if (disciplines == null || disciplines.length() != 24) {
      throw new IllegalArgumentException(
          "Der BM-Masterkatalog muss genau 24 DSB-Basisprofile enthalten.");
    }
    final Set<String> ids = new HashSet<>();
    for (int index = 0; index < disciplines.length(); index += 1) {
      final JSONObject discipline = disciplines.optJSONObject(index);
      if (discipline == null
          || !"DSB".equals(discipline.optString("federation", ""))
          || (!"Bogen".equals(discipline.optString("weaponType", ""))
              && !"Armbrust".equals(discipline.optString("weaponType", "")))
          || discipline.optString("id", "").isEmpty()
          || !ids.add(discipline.optString("id", ""))) {
        throw new IllegalArgumentException(
            "Der BM-Katalog enthaelt fremde, fehlende oder doppelte Profile.");
      }
    }
    assertNoPortableLicenseSecrets(catalog, "Masterkatalog");
  }

  private void assertNoPortableLicenseSecrets(final Object value, final String path)
      throws Exception {
    if (value instanceof JSONArray) {
      final JSONArray array = (JSONArray) value;
      for (int index = 0; index < array.length(); index += 1) {
        assertNoPortableLicenseSecrets(array.opt(index), path + "[" + index + "]");
      }
      return;
    }
    if (!(value instanceof JSONObject)) {
      return;
    }
    final JSONObject object = (JSONObject) value;
    final Iterator<String> keys = object.keys();
    while (keys.hasNext()) {
      final String key = keys.next();
      final String lower = key.toLowerCase(Locale.ROOT);
      if (lower.equals("activationcode") || lower.equals("activationtoken")
          || lower.equals("licensecode") || lower.equals("licensepayload")
          || lower.equals("licensesignature") || lower.equals("licensestate")
          || lower.equals("privatekey") || lower.equals("privatekeyb64")
          || lower.equals("keystore") || lower.equals("keypassword")
          || lower.equals("storepassword")) {
        throw new SecurityException(
            path + "/" + key + ": persoenliche Freischaltung darf nicht exportiert werden.");
      }
      assertNoPortableLicenseSecrets(object.opt(key), path + "/" + key);
    }
  }

  private void verifyManifestFile(
      final JSONObject files,
      final String path,
      final byte[] actual,
      final boolean included) throws Exception {
    final JSONObject expected = files.optJSONObject(path);
    if (!included) {
      if (expected != null) {
        throw new IllegalArgumentException(
            "Sicherungsmanifest nennt eine nicht enthaltene Datei: " + path);
      }
      return;
    }
    if (expected == null || actual == null) {
      throw new IllegalArgumentException(
          "Sicherungsmanifest enthaelt keine Pruefdaten fuer " + path);
    }
    if (expected.optLong("Size", -1L) != actual.length
        || !sha256Hex(actual).equalsIgnoreCase(expected.optString("Sha256", ""))) {
      throw new SecurityException("Sicherungsdatei stimmt nicht mit dem Manifest ueberein: " + path);
    }
  }

  private String safeZipEntryName(final String requested) throws Exception {
    String name = requested == null ? "" : requested.replace('\\', '/');
    while (name.startsWith("./")) {
      name = name.substring(2);
    }
    if (name.isEmpty() || name.startsWith("/") || name.indexOf('\u0000') >= 0
        || name.contains(":")) {
      throw new SecurityException("Ungueltiger Pfad in Sicherungs-ZIP.");
    }
    for (final String part : name.split("/", -1)) {
      if (part.isEmpty() || ".".equals(part) || "..".equals(part)) {
        throw new SecurityException("Ungueltiger Pfad in Sicherungs-ZIP.");
      }
    }
    return name;
  }

  private String canonicalZipEntryCollisionKey(final String safeName) throws Exception {
    return safeZipEntryName(ZIP_ENTRY_COLLISION_NORMALIZER.normalize(safeName));
  }

  private byte[] readLimited(final InputStream input, final int maximum, final String label)
      throws Exception {
    try (ByteArrayOutputStream output = new ByteArrayOutputStream(Math.min(maximum, 64 * 1024))) {
      final byte[] buffer = new byte[16 * 1024];
      int total = 0;
      int read;
      while ((read = input.read(buffer)) >= 0) {
        total += read;
        if (total > maximum) {
          throw new IllegalArgumentException(label + " ist zu gross.");
        }
        output.write(buffer, 0, read);
      }
      return output.toByteArray();
    }
  }

  private long discardLimited(
      final InputStream input,
      final int maximum,
      final String label) throws Exception {
    final byte[] buffer = new byte[16 * 1024];
    long total = 0L;
    int read;
    while ((read = input.read(buffer)) >= 0) {
      total += read;
      if (total > maximum) {
        throw new IllegalArgumentException("ZIP-Eintrag ist zu gross: " + label);
      }
    }
    return total;
  }

  private byte[] readFileLimited(final File file, final int maximum, final String label)
      throws Exception {
    if (!file.isFile() || file.length() > maximum) {
      throw new IllegalArgumentException(label + " fehlt oder ist zu gross.");
    }
    try (FileInputStream input = new FileInputStream(file)) {
      return readLimited(input, maximum, label);
    }
  }

  private String sha256Hex(final byte[] bytes) throws Exception {
    final byte[] digest = MessageDigest.getInstance("SHA-256").digest(bytes);
    final StringBuilder result = new StringBuilder(digest.length * 2);
    for (final byte value : digest) {
      result.append(String.format(Locale.ROOT, "%02x", value & 0xff));
    }
    return result.toString();
  }

  private File appDataFile(final String relativePath) throws Exception {
    final String relative = relativePath == null ? "" : relativePath.replace('\\', '/');
    if (!CATALOG_RELATIVE_PATH.equals(relative)) {
      throw new SecurityException("App-Datenpfad ist nicht freigegeben.");
    }
    final File root = getContext().getFilesDir().getCanonicalFile();
    final File target = new File(root, relative).getCanonicalFile();
    if (!target.getPath().startsWith(root.getPath() + File.separator)) {
      throw new SecurityException("App-Datenpfad verlaesst den geschuetzten Bereich.");
    }
    return target;
  }

  private void writeFileAtomically(final File target, final byte[] data) throws Exception {
    final File parent = target.getParentFile();
    if (parent == null || !parent.isDirectory() && !parent.mkdirs()) {
      throw new IllegalStateException("Zielordner konnte nicht angelegt werden.");
    }
    final File temporary = new File(parent, target.getName() + ".restore-" + UUID.randomUUID());
    final File fallback = new File(parent, target.getName() + ".before-restore-" + UUID.randomUUID());
    boolean activated = false;
    boolean movedExisting = false;
    try {
      try (FileOutputStream output = new FileOutputStream(temporary, false)) {
        output.write(data);
        output.flush();
        output.getFD().sync();
      }
      if (!temporary.isFile() || temporary.length() != data.length) {
        throw new IllegalStateException("Temporare Wiederherstellungsdatei ist unvollstaendig.");
      }
      if (target.exists()) {
        if (!target.isFile() || !target.renameTo(fallback)) {
          throw new IllegalStateException("Alter Masterkatalog konnte nicht gesichert werden.");
        }
        movedExisting = true;
      }
      if (!temporary.renameTo(target)) {
        throw new IllegalStateException("Wiederhergestellte Datei konnte nicht atomar aktiviert werden.");
      }
      activated = true;
      if (!target.isFile() || target.length() != data.length) {
        throw new IllegalStateException("Wiederhergestellte Datei ist unvollstaendig.");
      }
      if (movedExisting && !fallback.delete()) {
        fallback.deleteOnExit();
      }
    } catch (Exception error) {
      if (activated && target.exists() && !target.delete()) {
        throw new IllegalStateException(
            "Fehlerhafte Wiederherstellungsdatei konnte nicht entfernt werden; vorherige Fassung "
                + "bleibt als Sicherung erhalten.",
            error);
      }
      if (movedExisting && !fallback.renameTo(target)) {
        throw new IllegalStateException(
            "Wiederherstellung fehlgeschlagen und vorheriger Masterkatalog konnte nicht reaktiviert werden.",
            error);
      }
      throw error;
    } finally {
      if (temporary.exists() && !temporary.delete()) {
        temporary.deleteOnExit();
      }
    }
  }

  private void deleteFileIfPresent(final File file) throws Exception {
    if (file.exists() && (!file.isFile() || !file.delete())) {
      throw new IllegalStateException("App-interne Datei konnte nicht geloescht werden.");
    }
  }

  private String displayName(final Uri uri) {
    try (Cursor cursor = getContext().getContentResolver().query(
        uri, new String[] { OpenableColumns.DISPLAY_NAME }, null, null, null)) {
      if (cursor != null && cursor.moveToFirst()) {
        final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
        if (index >= 0) return cursor.getString(index);
      }
    } catch (Exception ignored) {
      // Display name is advisory only.
    }
    return "Sicherungsdatei";
  }

  private String stripBom(final String value) {
    return value != null && !value.isEmpty() && value.charAt(0) == '\uFEFF'
        ? value.substring(1)
        : value;
  }

  private File copyAssetFileToCache(final PluginCall call) throws Exception {
    final String assetPath = call.getString("assetPath", "");
    if (assetPath == null || assetPath.trim().isEmpty()) {
      throw new IllegalArgumentException("Keine Datei angegeben.");
    }
    final String normalized = assetPath.replace('\\', '/');
    if (normalized.startsWith("/")) {
      throw new SecurityException("Absoluter Assetpfad ist unzulaessig.");
    }
    return copyBundledUriToCache(
        "asset://" + (normalized.startsWith("public/") ? normalized : "public/" + normalized));
  }

  private void launchEmail(final PluginCall call, final Uri fileUri, final String mimeType) {
    final Intent send = new Intent(Intent.ACTION_SEND);
    send.setType(mimeType == null || mimeType.isEmpty() ? "application/octet-stream" : mimeType);
    String title = call.getString("title", "Bogensport-Training BM Export");
    String text = call.getString("text", "");

    if (title != null && !title.isEmpty()) {
      send.putExtra(Intent.EXTRA_SUBJECT, title);
    }
    if (text != null && !text.isEmpty()) {
      send.putExtra(Intent.EXTRA_TEXT, text);
    }
    if (fileUri != null) {
      send.putExtra(Intent.EXTRA_STREAM, fileUri);
      send.setClipData(ClipData.newRawUri("BM-Export", fileUri));
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    final Intent mailProbe = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
    final List<ResolveInfo> mailApps = getContext()
        .getPackageManager()
        .queryIntentActivities(mailProbe, 0);
    final List<Intent> initialIntents = new ArrayList<>();
    final Set<String> seenPackages = new HashSet<>();
    for (final ResolveInfo info : mailApps) {
      if (info.activityInfo == null || info.activityInfo.packageName == null) {
        continue;
      }
      final String packageName = info.activityInfo.packageName;
      if (!seenPackages.add(packageName)) {
        continue;
      }
      final Intent targeted = new Intent(send);
      targeted.setPackage(packageName);
      if (targeted.resolveActivity(getContext().getPackageManager()) != null) {
        initialIntents.add(targeted);
      }
    }

    final String chooserTitle = call.getString("chooserTitle", "E-Mail-App auswählen");
    if (initialIntents.isEmpty()) {
      throw new IllegalStateException(
          "Keine E-Mail-App ist installiert.");
    }

    final Intent primaryMailIntent = initialIntents.remove(0);
    final Intent chooser = Intent.createChooser(primaryMailIntent, chooserTitle);
    if (!initialIntents.isEmpty()) {
      chooser.putExtra(
          Intent.EXTRA_INITIAL_INTENTS,
          initialIntents.toArray(new Intent[0]));
    }
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    getContext().startActivity(chooser);
  }

  private void launch(final PluginCall call, final Uri fileUri, final String mimeType) {
    final Intent send = new Intent(Intent.ACTION_SEND);
    send.setType(mimeType == null || mimeType.isEmpty() ? "text/plain" : mimeType);

    final String title = call.getString("title", "Bogensport-Training BM");
    final String text = call.getString("text", "");
    if (title != null && !title.isEmpty()) {
      send.putExtra(Intent.EXTRA_SUBJECT, title);
    }
    if (text != null && !text.isEmpty()) {
      send.putExtra(Intent.EXTRA_TEXT, text);
    }
    if (fileUri != null) {
      send.putExtra(Intent.EXTRA_STREAM, fileUri);
      send.setClipData(ClipData.newRawUri("BM-Export", fileUri));
      send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    final Intent chooser = Intent.createChooser(send, call.getString("chooserTitle", "Teilen mit"));
    chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    getContext().startActivity(chooser);
  }

  private static final class ShareablePdf {
    final Uri uri;
    final File temporaryFile;

    ShareablePdf(final Uri uri, final File temporaryFile) {
      this.uri = uri;
      this.temporaryFile = temporaryFile;
    }
  }

  private static final class LocalPdfPrintAdapter extends PrintDocumentAdapter {
    private static final long MAX_PRINT_BITMAP_PIXELS = 4_000_000L;
    private static final int MAX_SOURCE_PAGE_DIMENSION = 100_000;
    private static final float MAX_PAGE_ASPECT_RATIO = 8.0f;
    private final Context context;
    private final File source;
    private final String title;
    private final ExecutorService printExecutor = Executors.newSingleThreadExecutor(runnable -> {
      final Thread worker = new Thread(runnable, "m-pdf-print");
      worker.setPriority(Thread.NORM_PRIORITY - 1);
      return worker;
    });
    private PrintAttributes attributes;
    private int pageCount;
    private volatile boolean finished;

    LocalPdfPrintAdapter(final Context context, final File source, final String title) {
      this.context = context;
      this.source = source;
      this.title = title;
    }

    @Override public void onLayout(
        final PrintAttributes oldAttributes,
        final PrintAttributes newAttributes,
        final CancellationSignal cancellationSignal,
        final LayoutResultCallback callback,
        final Bundle metadata) {
      if (cancellationSignal.isCanceled()) {
        callback.onLayoutCancelled();
        return;
      }
      try {
        printExecutor.execute(() -> {
          if (finished || cancellationSignal.isCanceled()) {
            callback.onLayoutCancelled();
            return;
          }
          try {
            final int pages = readPageCount();
            if (finished || cancellationSignal.isCanceled()) {
              callback.onLayoutCancelled();
              return;
            }
            attributes = newAttributes;
            pageCount = pages;
            callback.onLayoutFinished(
                new PrintDocumentInfo.Builder(title)
                  .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                  .setPageCount(pageCount)
                  .build(),
                !newAttributes.equals(oldAttributes));
          } catch (Exception error) {
            callback.onLayoutFailed("PDF-Seiten konnten nicht geprüft werden.");
          }
        });
      } catch (final RejectedExecutionException error) {
        callback.onLayoutFailed("PDF-Druckauftrag ist bereits beendet.");
      }
    }

    @Override public void onWrite(
        final PageRange[] requestedRanges,
        final ParcelFileDescriptor destination,
        final CancellationSignal cancellationSignal,
        final WriteResultCallback callback) {
      if (destination == null) {
        callback.onWriteFailed("Druckziel fehlt.");
        return;
      }
      try {
        printExecutor.execute(() -> {
          try {
            if (finished || cancellationSignal.isCanceled()) {
              callback.onWriteCancelled();
              return;
            }
            if (pageCount <= 0) {
              pageCount = readPageCount();
            }
            final boolean[] selected = selectedPages(requestedRanges, pageCount);
            if (cancellationSignal.isCanceled()) {
              callback.onWriteCancelled();
              return;
            }
            if (allPagesSelected(selected)) {
              copyCompletePdf(destination, cancellationSignal);
            } else {
              writeSelectedPages(selected, destination, cancellationSignal);
            }
            if (finished || cancellationSignal.isCanceled()) {
              callback.onWriteCancelled();
              return;
            }
            callback.onWriteFinished(compactRanges(selected));
          } catch (Exception | OutOfMemoryError error) {
            callback.onWriteFailed(
                error.getMessage() == null ? "PDF-Druck fehlgeschlagen." : error.getMessage());
          }
        });
      } catch (final RejectedExecutionException error) {
        callback.onWriteFailed("PDF-Druckauftrag ist bereits beendet.");
      }
    }

    @Override public void onFinish() {
      finished = true;
      printExecutor.shutdownNow();
    }

    private int readPageCount() throws Exception {
      try (
          ParcelFileDescriptor descriptor =
              ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
          PdfRenderer renderer = new PdfRenderer(descriptor)) {
        final int result = renderer.getPageCount();
        if (result <= 0 || result > 1_000) {
          throw new IllegalArgumentException("PDF-Seitenzahl ist ungueltig.");
        }
        return result;
      }
    }

    private void copyCompletePdf(
        final ParcelFileDescriptor destination,
        final CancellationSignal cancellationSignal) throws Exception {
      try (
          FileInputStream input = new FileInputStream(source);
          FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
        final byte[] buffer = new byte[32 * 1024];
        int read;
        while ((read = input.read(buffer)) >= 0) {
          if (cancellationSignal.isCanceled()) {
            return;
          }
          output.write(buffer, 0, read);
        }
        output.flush();
      }
    }

    private void writeSelectedPages(
        final boolean[] selected,
        final ParcelFileDescriptor destination,
        final CancellationSignal cancellationSignal) throws Exception {
      final PrintAttributes effectiveAttributes = attributes;
      if (effectiveAttributes == null) {
        throw new IllegalStateException("Drucklayout fehlt.");
      }
      try (
          ParcelFileDescriptor sourceDescriptor =
              ParcelFileDescriptor.open(source, ParcelFileDescriptor.MODE_READ_ONLY);
          PdfRenderer renderer = new PdfRenderer(sourceDescriptor)) {
        final PrintedPdfDocument document = new PrintedPdfDocument(context, effectiveAttributes);
        try {
          for (int index = 0; index < selected.length; index += 1) {
            if (!selected[index]) {
              continue;
            }
            if (cancellationSignal.isCanceled()) {
              return;
            }
            final PdfDocument.Page page = document.startPage(index);
            Bitmap bitmap = null;
            try (PdfRenderer.Page sourcePage = renderer.openPage(index)) {
              final int sourceWidth = sourcePage.getWidth();
              final int sourceHeight = sourcePage.getHeight();
              final float sourceAspect = sourceHeight / (float) sourceWidth;
              if (sourceWidth <= 0
                  || sourceHeight <= 0
                  || sourceWidth > MAX_SOURCE_PAGE_DIMENSION
                  || sourceHeight > MAX_SOURCE_PAGE_DIMENSION
                  || !Float.isFinite(sourceAspect)
                  || sourceAspect < 1f / MAX_PAGE_ASPECT_RATIO
                  || sourceAspect > MAX_PAGE_ASPECT_RATIO) {
                throw new IllegalArgumentException("PDF-Seitenformat ist ungueltig.");
              }
              final Rect content = page.getInfo().getContentRect();
              if (content.width() <= 0 || content.height() <= 0) {
                throw new IllegalArgumentException("Druckbarer Seitenbereich ist ungueltig.");
              }
              int bitmapWidth = Math.max(1, Math.min(1_800, content.width()));
              int bitmapHeight = Math.max(1, Math.round(sourceAspect * bitmapWidth));
              final long requestedPixels = (long) bitmapWidth * bitmapHeight;
              if (requestedPixels > MAX_PRINT_BITMAP_PIXELS) {
                final float pixelScale =
                    (float) Math.sqrt((double) MAX_PRINT_BITMAP_PIXELS / requestedPixels);
                bitmapWidth = Math.max(1, Math.round(bitmapWidth * pixelScale));
                bitmapHeight = Math.max(1, Math.round(bitmapHeight * pixelScale));
              }
              bitmap = Bitmap.createBitmap(
                  bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
              bitmap.eraseColor(Color.WHITE);
              final Matrix matrix = new Matrix();
              final float matrixScale = bitmapWidth / (float) sourceWidth;
              matrix.setScale(matrixScale, matrixScale);
              sourcePage.render(bitmap, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_PRINT);
              if (cancellationSignal.isCanceled()) {
                return;
              }
              final float fitScale = Math.min(
                  content.width() / (float) bitmapWidth,
                  content.height() / (float) bitmapHeight);
              final float renderedWidth = bitmapWidth * fitScale;
              final float renderedHeight = bitmapHeight * fitScale;
              final float left = content.left + (content.width() - renderedWidth) / 2f;
              final float top = content.top + (content.height() - renderedHeight) / 2f;
              final RectF destinationRect = new RectF(
                  left, top, left + renderedWidth, top + renderedHeight);
              page.getCanvas().drawBitmap(
                  bitmap,
                  null,
                  destinationRect,
                  new Paint(Paint.FILTER_BITMAP_FLAG));
            } finally {
              if (bitmap != null) {
                bitmap.recycle();
              }
              document.finishPage(page);
            }
          }
          try (FileOutputStream output = new FileOutputStream(destination.getFileDescriptor())) {
            document.writeTo(output);
            output.flush();
          }
        } finally {
          document.close();
        }
      }
    }

    private boolean[] selectedPages(final PageRange[] requestedRanges, final int pages) {
      final boolean[] selected = new boolean[pages];
      if (requestedRanges == null || requestedRanges.length == 0) {
        Arrays.fill(selected, true);
        return selected;
      }
      for (final PageRange range : requestedRanges) {
        if (range == null) {
          continue;
        }
        int start = Math.max(0, range.getStart());
        int end = Math.min(pages - 1, range.getEnd());
        for (int index = start; index <= end; index += 1) {
          selected[index] = true;
        }
      }
      boolean any = false;
      for (final boolean value : selected) {
        any |= value;
      }
      if (!any) {
        throw new IllegalArgumentException("Keine gueltige Druckseite gewaehlt.");
      }
      return selected;
    }

    private boolean allPagesSelected(final boolean[] pages) {
      for (final boolean page : pages) {
        if (!page) {
          return false;
        }
      }
      return true;
    }

    private PageRange[] compactRanges(final boolean[] pages) {
      final ArrayList<PageRange> ranges = new ArrayList<>();
      int start = -1;
      for (int index = 0; index <= pages.length; index += 1) {
        final boolean selected = index < pages.length && pages[index];
        if (selected && start < 0) {
          start = index;
        }
        if (!selected && start >= 0) {
          ranges.add(new PageRange(start, Math.max(start, index - 1)));
          start = -1;
        }
      }
      return ranges.toArray(new PageRange[0]);
    }
  }
}
