/*
 * Keeps this installation's license state (trial, full activation, or deactivated after a move) as
 * one JSON payload in private shared preferences, signed with an HMAC-SHA256 key held in the
 * Android keystore, and exposes it to the web layer as a Capacitor plugin. Every state change
 * reads through loadValidPayload, edits a copy and writes through savePayload, which re-signs it.
 * A per-installation RSA key derives the installation ID and backs move receipts, while activation
 * codes are checked against the embedded public key. License files from VIEW/SEND intents are read
 * on the bridge executor, queued and announced by an event that the web side answers with
 * getPendingLicenseImport.
 */
package de.brivavio.bogentraining;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcelable;
import android.provider.OpenableColumns;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.activity.result.ActivityResult;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.ActivityCallback;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import org.json.JSONObject;

@CapacitorPlugin(name = "LicenseStore")
public class LicenseStorePlugin extends Plugin {
  /**
   * Changing this name orphans the stored state: initialize then finds neither key and silently
   * starts a fresh trial.
   */
  private static final String PREFS_NAME = "BM_LicenseState_v1";
  /**
   * Holds the exact JSON text that the signature covers. Both entries are always written together
   * in one commit.
   */
  private static final String KEY_PAYLOAD = "payload";
  /**
   * Holds the Base64 HMAC of the payload text, byte for byte.
   */
  private static final String KEY_SIGNATURE = "signature";
  /**
   * If this alias changes or the key is lost, a new key is generated and every stored signature
   * stops verifying.
   */
  private static final String KEY_ALIAS = "BM_License_State_HMAC_v1";
  /**
   * The encoded public key of this pair is what the installation ID is derived from, so a new key
   * pair means a different installation ID.
   */
  private static final String DEVICE_KEY_ALIAS = "BM_Installation_Move_RSA_v1";
  /**
   * Decoded with standard Base64 wherever an activation code or V5 license is verified.
   */
  private static final String ACTIVATION_PUBLIC_KEY_B64 = "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAqTrvXne3DPBCq6HqmCtzU3i3t3Ucc0Yj//ceSla8T1rGBi6dFPCoNvtlPliFjLaIGMtRPBCSPaiLruQ+pIB/sZq61IR/JyrK/1lRmFea4VbGT3vyHjTFhgxOq2VnhmdJRGuVa6m2y70+dPI0H69BJLAPtRw1aZOMfGgSKG4+nJsprge5Wo2m85Rfo6nRy5DS3OjlPMFkvPmE9OP+k/UFtwlIXuFpgC4zHetlBS6ogBorw7/K0gh7NfuLfl4BDF/SArHNRzeKOgbYqORifTnkqd8Qj8kdiftk2VShBPYNrKx0rwKAxCWl7YvA2x4K8BJN687R4loYn5U69zsfIG//XwIDAQAB";
  /**
   * Reported as daysRemaining for every mode other than trial. The trial countdown itself comes
   * from BMDeactivationReceipt.daysRemaining.
   */
  private static final int TRIAL_DAYS = 45;
  /**
   * Applied as a byte limit while reading files and as a character limit on codes in
   * decodeAndVerifyActivationPackage.
   */
  private static final int MAX_LICENSE_BYTES = 16 * 1024;
  // URL-safe Base64 without padding or line breaks.
  private static final BMDeactivationReceipt.Codec MOVE_CODEC = new BMDeactivationReceipt.Codec() {
    public String encode(byte[] data) {
      return Base64.encodeToString(data, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING);
    }
    public byte[] decode(String value) { return Base64.decode(value, Base64.NO_WRAP | Base64.URL_SAFE | Base64.NO_PADDING); }
  };
  /**
   * Holds import results waiting for the web side. It is filled by bridge-executor tasks rather
   * than synchronized plugin methods, so it is guarded by its own monitor and capped at 8 entries.
   */
  private final ArrayDeque<JSObject> pendingImports = new ArrayDeque<JSObject>();
  /**
   * Once a commit fails this flag is never cleared, so for the rest of this plugin instance
   * loadValidPayload returns null instead of trusting whatever the preferences now hold. It is
   * volatile because it is read and written from different threads.
   */
  private volatile boolean stateWriteFailed;

  private SharedPreferences prefs() {
    return getContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * The key lives only in this installation's keystore, so a payload copied from another
   * installation won't verify here.
   */
  private SecretKey getOrCreateStateKey() throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore");
    // An AndroidKeyStore instance must be loaded before it can be queried.
    ks.load(null);
    if (ks.containsAlias(KEY_ALIAS)) {
      KeyStore.SecretKeyEntry entry = (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null);
      return entry.getSecretKey();
    }
    KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_HMAC_SHA256, "AndroidKeyStore");
    // The sign and verify purposes, together with the SHA-256 digest, are what an HmacSHA256 Mac
    // needs from a keystore key.
    KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(
      KEY_ALIAS,
      KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY
    ).setDigests(KeyProperties.DIGEST_SHA256).build();
    generator.init(spec);
    return generator.generateKey();
  }

  /**
   * Signs the UTF-8 bytes of the exact text and returns standard Base64 without line breaks. A new
   * Mac is created per call, so no Mac state is shared between threads.
   */
  private String signState(String payloadJson) throws Exception {
    Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(getOrCreateStateKey());
    return Base64.encodeToString(mac.doFinal(payloadJson.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
  }

  /**
   * Recomputes the signature and compares the encoded bytes with MessageDigest.isEqual. Any
   * exception, including a keystore failure, counts as a mismatch, so callers see "no valid state"
   * rather than an error.
   */
  private boolean verifyState(String payloadJson, String signature) {
    if (payloadJson == null || signature == null) return false;
    try {
      byte[] expected = signState(payloadJson).getBytes(StandardCharsets.UTF_8);
      byte[] actual = signature.getBytes(StandardCharsets.UTF_8);
      return MessageDigest.isEqual(expected, actual);
    } catch (Exception ignored) {
      return false;
    }
  }

  /**
   * Rereads the preferences on every call. Callers that need the latest state after a write must
   * therefore call it again instead of reusing an earlier result.
   */
  private JSONObject loadValidPayload() {
    try {
      if (stateWriteFailed) return null;
      String payload = prefs().getString(KEY_PAYLOAD, null);
      String signature = prefs().getString(KEY_SIGNATURE, null);
      if (!verifyState(payload, signature)) return null;
      // A signed text that still fails to parse as JSON ends up in the catch and also yields null.
      return new JSONObject(payload);
    } catch (Exception ignored) {
      return null;
    }
  }

  /**
   * Serializes once and signs that same string, so the stored payload and signature always match.
   * commit() waits for the disk write, unlike apply(), which is what lets a failure be detected
   * here.
   */
  private JSONObject savePayload(JSONObject payload) throws Exception {
    String text = payload.toString();
    String signature = signState(text);
    boolean committed = prefs().edit()
      .putString(KEY_PAYLOAD, text)
      .putString(KEY_SIGNATURE, signature)
      .commit();
    if (!committed) {
      stateWriteFailed = true;
      // The message tells the user that no deactivation code was issued; deactivate performs its
      // save inside createAndCommit's callback.
      throw new IllegalStateException("Lizenzstatus konnte nicht dauerhaft gespeichert werden. BM bitte neu starten; es wurde kein Deaktivierungscode ausgegeben.");
    }
    return payload;
  }

  /**
   * With create false this returns null when the key is absent, and only initialize passes true.
   * The RSA key is 2048-bit with SHA-256 and PKCS#1 padding; its public key is read from the
   * certificate entry that keystore generation attaches.
   */
  private KeyStore.PrivateKeyEntry deviceKey(boolean create) throws Exception {
    KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
    if (!ks.containsAlias(DEVICE_KEY_ALIAS)) {
      if (!create) return null;
      KeyPairGenerator g = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, "AndroidKeyStore");
      g.initialize(new KeyGenParameterSpec.Builder(DEVICE_KEY_ALIAS, KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY).setKeySize(2048).setDigests(KeyProperties.DIGEST_SHA256).setSignaturePaddings(KeyProperties.SIGNATURE_PADDING_RSA_PKCS1).build());
      g.generateKeyPair();
    }
    return (KeyStore.PrivateKeyEntry) ks.getEntry(DEVICE_KEY_ALIAS, null);
  }

  /**
   * An empty result means a move is possible, or that the payload is already deactivated. Trial
   * mode yields BM_MOVE_FULL_REQUIRED. Otherwise the device key must exist and derive the stored
   * installationId, and the stored activation code must re-verify and name the stored licenseId;
   * any mismatch or exception yields BM_MOVE_LEGACY_UNSUPPORTED. Because response calls this,
   * every status read reruns the full verification.
   */
  private String moveUnsupportedReason(JSONObject payload) {
    // transferSupported still comes out false for deactivated payloads, because response also
    // checks the deactivated flag.
    if (payload.optBoolean("deactivated", false)) return "";
    if (!"full".equals(payload.optString("mode", "trial"))) return "BM_MOVE_FULL_REQUIRED";
    try {
      KeyStore.PrivateKeyEntry entry = deviceKey(false);
      String installationId = payload.optString("installationId", "");
      if (entry == null || !BMDeactivationReceipt.installationId(entry.getCertificate().getPublicKey().getEncoded()).equals(installationId)) return "BM_MOVE_LEGACY_UNSUPPORTED";
      // V5 codes are verified as raw UTF-8 bytes and must also pass requireV5ReceiptBudget against
      // this installation's public key. All other codes go through verifyActivation.
      if (BMDeactivationReceipt.isV5(payload.optString("activationCode", ""))) {
        BMLicenseV5 v5 = BMLicenseV5.verify(payload.optString("activationCode", "").getBytes(StandardCharsets.UTF_8), Base64.decode(ACTIVATION_PUBLIC_KEY_B64, Base64.DEFAULT), installationId, MOVE_CODEC);
        BMDeactivationReceipt.requireV5ReceiptBudget(v5.text, installationId, v5.licenseId, entry.getCertificate().getPublicKey().getEncoded(), MOVE_CODEC);
        return v5.licenseId.equals(payload.optString("licenseId", "")) ? "" : "BM_MOVE_LEGACY_UNSUPPORTED";
      }
      BMActivationPackage activation = BMDeactivationReceipt.verifyActivation(payload.optString("activationCode", ""), Base64.decode(ACTIVATION_PUBLIC_KEY_B64, Base64.DEFAULT), installationId, MOVE_CODEC);
      return activation.licenseId.equals(payload.optString("licenseId", "")) ? "" : "BM_MOVE_LEGACY_UNSUPPORTED";
    } catch (Exception ignored) { return "BM_MOVE_LEGACY_UNSUPPORTED"; }
  }

  /**
   * A missing mode counts as trial. Deactivated payloads are set back to trial mode, so they count
   * down again from their restored trial start.
   */
  private int trialDaysRemaining(JSONObject payload) {
    if (!"trial".equals(payload.optString("mode", "trial"))) return TRIAL_DAYS;
    long startedAt = payload.optLong("trialStartedAt", 1L);
    return BMDeactivationReceipt.daysRemaining(startedAt, System.currentTimeMillis());
  }

  /**
   * Missing fields become 0, an empty string or an empty object, never absent. expired is true
   * only in trial mode once daysRemaining is at or below 0. Example: full mode with a matching key
   * gives transferSupported true and an empty reason; trial mode gives false and
   * BM_MOVE_FULL_REQUIRED.
   */
  private JSObject response(JSONObject payload) {
    JSObject result = new JSObject();
    String mode = payload.optString("mode", "trial");
    int daysRemaining = trialDaysRemaining(payload);
    result.put("mode", mode);
    result.put("daysRemaining", daysRemaining);
    result.put("expired", "trial".equals(mode) && daysRemaining <= 0);
    result.put("trialStartedAt", payload.optLong("trialStartedAt", 0L));
    result.put("activatedAt", payload.optLong("activatedAt", 0L));
    result.put("source", payload.optString("source", ""));
    result.put("installationId", payload.optString("installationId", ""));
    result.put("shooterId", payload.optString("shooterId", ""));
    result.put("licenseId", payload.optString("licenseId", ""));
    result.put("licenseType", payload.optString("licenseType", ""));
    result.put("codeVersion", payload.optString("codeVersion", ""));
    // licenseFormat carries the same value as codeVersion.
    result.put("licenseFormat", payload.optString("codeVersion", ""));
    result.put("personalization", payload.optJSONObject("personalization") == null ? new JSONObject() : payload.optJSONObject("personalization"));
    result.put("signedPersonalization", payload.optJSONObject("signedPersonalization") == null ? new JSONObject() : payload.optJSONObject("signedPersonalization"));
    String unsupported = moveUnsupportedReason(payload);
    result.put("deactivated", payload.optBoolean("deactivated", false));
    result.put("deactivatedAt", payload.optLong("deactivatedAt", 0L));
    result.put("deactivationCode", payload.optString("deactivationCode", ""));
    result.put("transferSupported", !payload.optBoolean("deactivated", false) && "full".equals(mode) && unsupported.isEmpty());
    result.put("transferUnsupportedReason", unsupported);
    result.put("transferProtocol", "BS-LICENSE-MOVE-1");
    result.put("integrity", "android-keystore-hmac-sha256+rsa2048-activation");
    return result;
  }

  /**
   * Lower-casing with Locale.ROOT keeps the comparison in activate independent of the device
   * language. The stored ID is compared as it stands, so it only matches if it is already lower
   * case.
   */
  private String normalizeInstallationId(String value) {
    return value == null ? "" : value.trim().toLowerCase(Locale.ROOT);
  }

  private byte[] decodeBase64Url(String value) {
    return Base64.decode(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * Codes longer than MAX_LICENSE_BYTES characters are rejected before any cryptographic work. A
   * null code passes this length check and is left to verifyActivation. Only the identity fields
   * that activate needs are copied out.
   */
  private JSONObject decodeAndVerifyActivationPackage(String code, String installationId) throws Exception {
    if (code != null && code.length() > MAX_LICENSE_BYTES) throw new BMActivationPackage.InvalidActivation("BM_LICENSE_FORMAT", "Lizenzdatei oder Freischaltcode ist zu gross.");
    BMActivationPackage activation = BMDeactivationReceipt.verifyActivation(code, Base64.decode(ACTIVATION_PUBLIC_KEY_B64, Base64.DEFAULT), installationId, MOVE_CODEC);
    JSONObject result = new JSONObject();
    result.put("installationId", activation.installationId);
    result.put("shooterId", activation.shooterId);
    result.put("licenseId", activation.licenseId);
    result.put("licenseType", activation.licenseType);
    result.put("issuedAt", activation.issuedAt);
    return result;
  }

  /**
   * Only the two typed exceptions carry their own code. Keystore, JSON, I/O and all other failures
   * are reported as BM_LICENSE_READ.
   */
  private String errorCode(Exception error) {
    return error instanceof BMDeactivationReceipt.InvalidMove
      ? ((BMDeactivationReceipt.InvalidMove) error).code
      : error instanceof BMActivationPackage.InvalidActivation
        ? ((BMActivationPackage.InvalidActivation) error).code
        : "BM_LICENSE_READ";
  }

  /**
   * Handles the intent the activity was launched with. Intents that arrive while the app is
   * running come through handleOnNewIntent, and both paths end in receiveLicenseIntent.
   */
  @Override
  public void load() {
    receiveLicenseIntent(getActivity().getIntent());
  }

  @Override
  protected void handleOnNewIntent(Intent intent) {
    receiveLicenseIntent(intent);
  }

  /**
   * The URI comes from VIEW data or the SEND stream extra, and any other action is ignored. Read
   * failures are queued as objects carrying errorCode and error, so the web side learns about them
   * the same way it learns about successful imports.
   */
  private void receiveLicenseIntent(final Intent intent) {
    if (intent == null) return;
    Uri uri = null;
    if (Intent.ACTION_VIEW.equals(intent.getAction())) {
      uri = intent.getData();
    } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
      Parcelable stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
      if (stream instanceof Uri) uri = (Uri) stream;
    }
    if (uri == null) return;
    final Uri importedUri = uri;
    getBridge().execute(() -> {
      JSObject imported;
      try {
        imported = readLicenseFile(importedUri);
      } catch (Exception error) {
        imported = new JSObject();
        imported.put("errorCode", errorCode(error));
        imported.put("error", error.getMessage() == null ? "Lizenzdatei konnte nicht gelesen werden." : error.getMessage());
      }
      synchronized (pendingImports) {
        // A ninth unread import drops the oldest one.
        if (pendingImports.size() >= 8) pendingImports.removeFirst();
        pendingImports.addLast(imported);
      }
      // The event carries no data; the listener must call getPendingLicenseImport to dequeue. The
      // true flag has Capacitor retain the event until a listener registers, so an import at
      // launch isn't lost before the web layer listens.
      notifyListeners("licenseFileReceived", new JSObject(), true);
    });
  }

  /**
   * Only content and file URIs are accepted. The name comes from the provider's display name when
   * available, otherwise from the last path segment, and falls back to BM.bmliz.
   */
  private JSObject readLicenseFile(Uri uri) throws Exception {
    if (!"content".equalsIgnoreCase(uri.getScheme()) && !"file".equalsIgnoreCase(uri.getScheme())) {
      throw new IllegalArgumentException("Die Lizenz muss als lokale Datei geoeffnet werden.");
    }
    String name = uri.getLastPathSegment();
    if ("content".equalsIgnoreCase(uri.getScheme())) {
      try (Cursor cursor = getContext().getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
        if (cursor != null && cursor.moveToFirst()) name = cursor.getString(0);
      }
    }
    try (InputStream input = getContext().getContentResolver().openInputStream(uri); ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
      if (input == null) throw new IllegalArgumentException("Lizenzdatei ist nicht lesbar.");
      byte[] tmp = new byte[2048]; int read;
      // Aborts as soon as the total would pass the cap, so an oversized file is never fully
      // buffered. Example: 16000 bytes buffered plus a 2048-byte read gives 18048, which exceeds
      // 16384 and throws.
      while ((read = input.read(tmp)) != -1) {
        if (buffer.size() + read > MAX_LICENSE_BYTES) throw new IllegalArgumentException("Lizenzdatei ist zu gross.");
        buffer.write(tmp, 0, read);
      }
      // The strict decoder throws on malformed UTF-8 instead of inserting replacement characters,
      // so a corrupted file is rejected rather than altered.
      CharsetDecoder strict = StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT);
      String text = strict.decode(ByteBuffer.wrap(buffer.toByteArray())).toString();
      // V5 text is kept verbatim because it is verified as exact bytes. Any other text loses byte
      // order marks and surrounding whitespace.
      if (!BMDeactivationReceipt.isV5(text)) text = text.replace("\uFEFF", "").trim();
      // The (?is) flags make the match case-insensitive and let the dots match across lines. The
      // segments after the BM2A prefix may contain URL-safe Base64 characters and whitespace.
      if (!BMDeactivationReceipt.isV5(text) && !text.matches("(?is)BM2A\\.[A-Za-z0-9_\\-\\s]+\\.[A-Za-z0-9_\\-\\s]+")) throw new BMActivationPackage.InvalidActivation("BM_LICENSE_FORMAT", "Diese Datei enthaelt keine unterstuetzte BM-Lizenz.");
      JSObject result = new JSObject();
      result.put("code", text);
      result.put("fileName", name == null ? "BM.bmliz" : name);
      return result;
    }
  }

  /**
   * Returns an empty object when the queue is empty, so the web side can keep dequeuing until it
   * receives one.
   */
  @PluginMethod
  public void getPendingLicenseImport(PluginCall call) {
    synchronized (pendingImports) {
      call.resolve(pendingImports.isEmpty() ? new JSObject() : pendingImports.removeFirst());
    }
  }

  /**
   * Any MIME type is allowed because license files may not have a registered type. The result
   * arrives in licenseFilePicked, whose name must match the callback string given here.
   */
  @PluginMethod
  public void pickLicenseFile(PluginCall call) {
    try {
      Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE);
      intent.setType("*/*");
      startActivityForResult(call, intent, "licenseFilePicked");
    } catch (Exception error) {
      call.reject("Lizenzdatei konnte nicht ausgewaehlt werden.", "BM_LICENSE_PICKER", error);
    }
  }

  /**
   * A cancelled pick, or a result without a URI, resolves with cancelled rather than rejecting.
   * Unlike intent imports, read failures here reject the call instead of being queued.
   */
  @ActivityCallback
  private void licenseFilePicked(PluginCall call, ActivityResult result) {
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      JSObject cancelled = new JSObject();
      cancelled.put("cancelled", true);
      call.resolve(cancelled);
      return;
    }
    Uri uri = result.getData().getData();
    getBridge().execute(() -> {
      try {
        call.resolve(readLicenseFile(uri));
      } catch (Exception error) {
        call.reject("Lizenzdatei konnte nicht gelesen werden: " + error.getMessage(), errorCode(error), error);
      }
    });
  }

  /**
   * On first run this creates the installation key, derives the ID and starts the trial now. When
   * either preference key exists but does not verify (edited, signed with a lost key, or after a
   * failed write), it refuses to overwrite, so a damaged full license is never replaced by a fresh
   * trial.
   */
  @PluginMethod
  public synchronized void initialize(PluginCall call) {
    try {
      JSONObject payload = loadValidPayload();
      if (payload == null) {
        if (prefs().contains(KEY_PAYLOAD) || prefs().contains(KEY_SIGNATURE)) {
          throw new IllegalStateException("Gespeicherter Lizenzstatus ist nicht lesbar; bitte Lizenzdatei erneut importieren. Bestehende Daten bleiben erhalten.");
        }
        long now = System.currentTimeMillis();
        payload = new JSONObject();
        payload.put("schema", 3);
        payload.put("installationId", BMDeactivationReceipt.installationId(deviceKey(true).getCertificate().getPublicKey().getEncoded()));
        payload.put("mode", "trial");
        payload.put("trialStartedAt", now);
        payload.put("source", "fresh-installation-45-day-trial");
        savePayload(payload);
      }
      call.resolve(response(payload));
    } catch (Exception error) {
      call.reject("Lizenzstatus konnte nicht initialisiert werden: " + error.getMessage(), error);
    }
  }

  /**
   * This never creates state. It rejects without a code until initialize has succeeded.
   */
  @PluginMethod
  public synchronized void getStatus(PluginCall call) {
    JSONObject payload = loadValidPayload();
    if (payload == null) {
      call.reject("Kein g\u00fcltiger Lizenzstatus vorhanden.");
      return;
    }
    call.resolve(response(payload));
  }

  /**
   * The checks run in this order: valid and not deactivated state, the requested ID equal to the
   * stored ID, the device key still deriving that ID, then the code verified for this
   * installation. V5 codes must also match any pending or expected request and not be dated ahead.
   * Identity must match an existing full license, and a stored V5 license may only be replaced by
   * a newer one. The state is saved only after every check passes.
   */
  @PluginMethod
  public synchronized void activate(PluginCall call) {
    try {
      JSONObject payload = loadValidPayload();
      if (payload == null) throw new IllegalStateException("Lizenzstatus bitte zuerst initialisieren.");
      if (payload.optBoolean("deactivated", false)) throw new BMDeactivationReceipt.InvalidMove("BM_LICENSE_DEACTIVATED", "Diese alte Installation wurde beim Lizenzumzug deaktiviert. Die alte Lizenzdatei kann sie nicht erneut freischalten.");
      String installationId = payload.optString("installationId", "");
      // The requested ID defaults to the stored ID, so a call that omits it passes this check.
      String code = normalizeInstallationId(call.getString("installationId", installationId));
      if (installationId.isEmpty() || !installationId.equals(code)) {
        throw new BMActivationPackage.InvalidActivation("BM_LICENSE_OTHER_INSTALLATION", "Freischaltung muss zur angezeigten Installations-ID gehoeren.");
      }
      KeyStore.PrivateKeyEntry entry = deviceKey(false);
      if (entry == null || !installationId.equals(BMDeactivationReceipt.installationId(entry.getCertificate().getPublicKey().getEncoded()))) {
        throw new IllegalStateException("Installationsschluessel fehlt. Die Lizenz kann nicht auf eine andere Installation uebertragen werden.");
      }
      String activationCode = call.getString("code", "");
      boolean v5 = BMDeactivationReceipt.isV5(activationCode);
      // Non-V5 codes are canonicalized before verification and stored in that canonical form. V5
      // text is used exactly as given.
      if (!v5) activationCode = BMDeactivationReceipt.canonicalActivation(activationCode);
      BMLicenseV5 v5License = v5 ? BMLicenseV5.verify(activationCode.getBytes(StandardCharsets.UTF_8), Base64.decode(ACTIVATION_PUBLIC_KEY_B64, Base64.DEFAULT), installationId, MOVE_CODEC) : null;
      JSONObject activation = v5 ? new JSONObject() : decodeAndVerifyActivationPackage(activationCode, installationId);
      if (v5) {
        // For V5 the identity fields are taken from the verified license, and licenseType is
        // always VOLLVERSION.
        BMDeactivationReceipt.requireV5ReceiptBudget(activationCode, installationId, v5License.licenseId, deviceKey(false).getCertificate().getPublicKey().getEncoded(), MOVE_CODEC);
        activation.put("shooterId", v5License.shooterId); activation.put("licenseId", v5License.licenseId); activation.put("licenseType", "VOLLVERSION");
        JSObject expected = call.getObject("expectedRequest");
        JSONObject pending = payload.optJSONObject("pendingActivationRequest");
        // This is true only when rememberRequest stored a MOVE request, whose proof checkedRequest
        // had already verified.
        boolean verifiedPendingMove = pending != null && "MOVE".equals(pending.optString("kind", "")) && pending.optBoolean("moveProofVerified", false);
        // For a verified move, the new license must carry the licenseId from the old device's
        // proof. Its rights hash must also equal the stored hash when computed with either the
        // true or the false flag; either form is accepted.
        if (verifiedPendingMove && (!v5License.licenseId.equals(pending.optString("moveLicenseId", "")) || !(BMDeactivationReceipt.rightsHash(v5License, true).equals(pending.optString("moveRightsSha256", ""))) && !(BMDeactivationReceipt.rightsHash(v5License, false).equals(pending.optString("moveRightsSha256", ""))))) throw new BMActivationPackage.InvalidActivation("BM_LICENSE_REQUEST_MISMATCH", "Die neue Lizenz stimmt nicht mit den signierten BM-Umzugsrechten ueberein.");
        // Both the stored pending request and the caller's expectedRequest are checked when
        // present.
        if (pending != null) assertRequestMatches(v5License, pending, verifiedPendingMove);
        if (expected != null) assertRequestMatches(v5License, expected, verifiedPendingMove);
        // Allows 300000 ms of clock skew. Example: a license issued at 10:06 on a device reading
        // 10:00 is rejected, while one issued at 10:04 passes.
        if (v5License.issuedAtMillis > System.currentTimeMillis() + 5 * 60 * 1000L) throw new BMActivationPackage.InvalidActivation("BM_LICENSE_NOT_YET_VALID", "Die Lizenz ist noch nicht gueltig. Bitte Datum und Uhrzeit dieses Geraets pruefen.");
      }
      // Once the mode is full, a new activation must keep the same shooterId and licenseId. A
      // trial accepts any identity.
      if ("full".equals(payload.optString("mode", "")) && (!payload.optString("shooterId", "").equals(activation.optString("shooterId", "")) || !payload.optString("licenseId", "").equals(activation.optString("licenseId", "")))) {
        throw new BMActivationPackage.InvalidActivation("BM_LICENSE_IDENTITY", "Die neue Freischaltung gehoert zu einem anderen Schuetzen. Die vorhandene Vollversion bleibt erhalten.");
      }
      // A stored V5 license can't be replaced by a non-V5 code and requires the same customerId.
      // Identical text returns the current state without writing. Otherwise the new license must
      // be strictly newer: a license issued at the same time as the stored one is rejected as a
      // replay.
      if (BMDeactivationReceipt.isV5(payload.optString("activationCode", ""))) {
        if (!v5) throw new BMActivationPackage.InvalidActivation("BM_LICENSE_REPLAY", "Eine personalisierte Vollversion kann nicht durch einen alten Freischaltcode ersetzt werden.");
        BMLicenseV5 stored = BMLicenseV5.verify(payload.optString("activationCode", "").getBytes(StandardCharsets.UTF_8), Base64.decode(ACTIVATION_PUBLIC_KEY_B64, Base64.DEFAULT), installationId, MOVE_CODEC);
        if (!stored.customerId.equals(v5License.customerId)) throw new BMActivationPackage.InvalidActivation("BM_LICENSE_IDENTITY", "Die signierte Kundenzuordnung stimmt nicht mit der vorhandenen Lizenz ueberein.");
        if (stored.text.equals(activationCode)) { call.resolve(response(payload)); return; }
        if (v5License.issuedAtMillis <= stored.issuedAtMillis) throw new BMActivationPackage.InvalidActivation("BM_LICENSE_REPLAY", "Eine aeltere oder widerspruechliche Lizenz wird nicht uebernommen.");
      }
      long now = System.currentTimeMillis();
      // The copy keeps fields that this update does not touch, such as installationId.
      JSONObject updated = new JSONObject(payload.toString());
      updated.put("schema", 3);
      updated.put("mode", "full");
      // Uses the same helper as deactivate, so the trial start survives both activation and a
      // later move.
      updated.put("trialStartedAt", BMDeactivationReceipt.originalTrialStart(payload.optLong("trialStartedAt", 0L), payload.optLong("activatedAt", 0L), now));
      updated.put("activatedAt", now);
      updated.put("source", "rsa2048-signed-offline-activation");
      updated.put("shooterId", activation.optString("shooterId", ""));
      updated.put("licenseId", activation.optString("licenseId", ""));
      updated.put("licenseType", activation.optString("licenseType", ""));
      updated.put("codeVersion", v5 ? "BS-LIZENZ-5" : "BM2A");
      updated.put("activationCode", activationCode);
      // signedPersonalization is the locked copy that savePersonalization compares against.
      // personalization is the copy the user may edit.
      if (v5) { updated.put("signedPersonalization", new JSONObject(v5License.personal)); updated.put("personalization", new JSONObject(v5License.personal)); updated.put("customerId", v5License.customerId); updated.put("issuedAt", v5License.issuedAt); }
      // The pending request is consumed on success, so it can't constrain a later activation.
      updated.remove("pendingActivationRequest");
      savePayload(updated);
      call.resolve(response(updated));
    } catch (Exception error) {
      call.reject("Freischaltung fehlgeschlagen: " + error.getMessage(), errorCode(error), error);
    }
  }

  /**
   * Flattens the JSON into a string map in key order. optString renders non-string values as text,
   * so the stored moveProofVerified flag arrives as "true" or "false".
   */
  private static void assertRequestMatches(BMLicenseV5 license, JSONObject json, boolean verifiedPendingMove) throws Exception {
    LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
    Iterator<String> keys = json.keys();
    while (keys.hasNext()) { String key = keys.next(); values.put(key, json.optString(key, "")); }
    license.assertRequestMatches(values, verifiedPendingMove);
  }

  /**
   * Only full licenses with signed personalization can be edited. Each key must be listed in
   * PERSONAL and be a string. The first three entries must equal their locked values, and later
   * ones are validated against the matching LIMITS entry and merged. Fields that are not sent keep
   * their previous values, and one invalid field rejects the whole update without saving.
   */
  @PluginMethod
  public synchronized void savePersonalization(PluginCall call) {
    try {
      JSONObject payload = loadValidPayload();
      JSONObject requested = call.getObject("personalization");
      if (payload == null || !"full".equals(payload.optString("mode", "")) || payload.optJSONObject("signedPersonalization") == null) {
        throw BMLicenseV5.invalid("Kontaktangaben koennen nach der personalisierten Freischaltung geaendert werden.");
      }
      if (requested == null) throw BMLicenseV5.invalid("Kontaktangaben fehlen.");
      JSONObject locked = payload.getJSONObject("signedPersonalization");
      // getJSONObject throws if personalization is missing, which turns into a rejection.
      JSONObject merged = new JSONObject(payload.getJSONObject("personalization").toString());
      Iterator<String> keys = requested.keys();
      while (keys.hasNext()) {
        String key = keys.next(); int index = Arrays.asList(BMLicenseV5.PERSONAL).indexOf(key); if (index < 0 || !(requested.get(key) instanceof String)) throw BMLicenseV5.invalid("Unbekanntes Kontaktfeld.");
        String value = requested.getString(key);
        // If the locked copy lacks this key, getString throws and the call is rejected.
        if (index < 3 && !locked.getString(key).equals(value)) throw new BMActivationPackage.InvalidActivation("BM_LICENSE_NAME_LOCKED", "Vor- und Nachname sind durch die Lizenz fest hinterlegt. Eine Namensaenderung kann nur der Aussteller bestaetigen.");
        if (index >= 3) merged.put(key, BMLicenseV5.validatePersonal(key, value, BMLicenseV5.LIMITS[index]));
      }
      JSONObject updated = new JSONObject(payload.toString()); updated.put("personalization", merged); savePayload(updated); call.resolve(response(updated));
    } catch (Exception error) {
      call.reject("Kontaktangaben wurden nicht gespeichert: " + error.getMessage(), errorCode(error), error);
    }
  }

  /**
   * Verifies the request against the stored installationId and the device public key, and requires
   * the shooterId to stay the same once one is stored. A MOVE proof must come from a different
   * installation and name licenseId "BM-L-" + shooterId; for example, shooterId X requires BM-L-X.
   * The proof's license ID and hashes are then added to the returned map.
   */
  private Map<String, String> checkedRequest(String text) throws Exception {
    JSONObject payload = loadValidPayload();
    if (payload == null) throw new IllegalStateException("Lizenzstatus bitte zuerst initialisieren.");
    KeyStore.PrivateKeyEntry entry = deviceKey(false);
    if (entry == null) throw new IllegalStateException("Der Installationsschluessel fehlt.");
    Map<String, String> request = BMActivationRequest.verify(text, payload.optString("installationId", ""), entry.getCertificate().getPublicKey().getEncoded(), MOVE_CODEC);
    String shooterId = request.get("shooterId");
    String existing = payload.optString("shooterId", "");
    if (!existing.isEmpty() && !existing.equals(shooterId)) throw BMLicenseV5.invalid("Die Anfrage muss die bestehende Schuetzen-ID beibehalten.");
    if ("MOVE".equals(request.get("kind"))) {
      BMDeactivationReceipt.Verified old = BMDeactivationReceipt.verifyDeviceProof(request.get("proof"), MOVE_CODEC);
      if (old.installationId.equals(request.get("installationId")) || !old.licenseId.equals("BM-L-" + shooterId)) throw BMLicenseV5.invalid("Der Umzugsnachweis muss zu diesem Schuetzen und zu seinem vorherigen Geraet gehoeren.");
      request.put("moveLicenseId", old.licenseId); request.put("moveRightsSha256", old.rightsSha256); request.put("moveOldLicenseSha256", old.oldLicenseSha256);
    }
    return request;
  }

  /**
   * Reloads the state rather than taking a payload from the caller, so it never writes a stale
   * copy. It replaces any earlier pending request and leaves out the proof; moveProofVerified
   * records that checkedRequest already verified it, which activate relies on.
   */
  private void rememberRequest(Map<String, String> request) throws Exception {
    JSONObject payload = loadValidPayload();
    if (payload == null) throw new IllegalStateException("Kein gueltiger Lizenzstatus.");
    JSONObject updated = new JSONObject(payload.toString());
    JSONObject memo = new JSONObject();
    for (Map.Entry<String, String> value : request.entrySet()) if (!value.getKey().equals("proof")) memo.put(value.getKey(), value.getValue());
    memo.put("moveProofVerified", "MOVE".equals(request.get("kind")));
    updated.put("pendingActivationRequest", memo);
    savePayload(updated);
  }

  /**
   * Only validates the request, and remembers it when asked. sent is always false because the
   * plugin never learns whether anything was sent.
   */
  @PluginMethod
  public synchronized void preflightActivationRequest(PluginCall call) {
    try {
      Map<String, String> request = checkedRequest(call.getString("text", ""));
      if (Boolean.TRUE.equals(call.getBoolean("remember", false))) rememberRequest(request);
      JSObject result = new JSObject(); result.put("valid", true); result.put("sent", false); call.resolve(result);
    } catch (Exception error) {
      call.reject("Anfrage nicht freigegeben: " + error.getMessage(), errorCode(error), error);
    }
  }

  /**
   * The name must start with a letter or digit, use only letters, digits, dots, underscores and
   * hyphens, end in .lzmreq and stay within 120 characters. The separate ".." check rejects names
   * like a..lzmreq that the pattern alone would allow.
   */
  private String requestFilename(PluginCall call) {
    String name = call.getString("fileName", "BM-Freischaltung.lzmreq");
    if (name == null || name.length() > 120 || !name.matches("[A-Za-z0-9][A-Za-z0-9._-]*\\.lzmreq") || name.contains("..")) throw BMLicenseV5.invalid("Der Dateiname der Anfrage ist ungueltig.");
    return name;
  }

  /**
   * Writes the exact request text to a new cache file and shares it through FileProvider with a
   * read grant. The request is remembered only after the intent is built and the channel is
   * available, so earlier failures leave the pending state untouched.
   */
  @PluginMethod
  public synchronized void shareActivationRequest(PluginCall call) {
    try {
      String text = call.getString("text", "");
      Map<String, String> request = checkedRequest(text);
      String filename = requestFilename(call); String channel = call.getString("channel", "share");
      if (!Arrays.asList("share", "whatsapp", "email").contains(channel)) throw BMLicenseV5.invalid("Unbekannter Versandweg.");
      // A unique directory per share keeps an earlier file intact while another app may still be
      // reading it.
      File dir = new File(getContext().getCacheDir(), "exports/activation-" + UUID.randomUUID());
      if (!dir.isDirectory() && !dir.mkdirs()) throw new IllegalStateException("Anfragedatei kann nicht erstellt werden.");
      File file = new File(dir, filename);
      // Syncing to the file descriptor puts the bytes on disk before another app opens the URI.
      try (FileOutputStream output = new FileOutputStream(file, false)) { output.write(text.getBytes(StandardCharsets.UTF_8)); output.getFD().sync(); }
      // The authority must match the FileProvider declared for this package name plus
      // ".fileprovider", or getUriForFile throws.
      Uri uri = FileProvider.getUriForFile(getContext(), getContext().getPackageName() + ".fileprovider", file);
      // Setting the ClipData lets the read grant carry through the chooser to the chosen target.
      Intent intent = new Intent(Intent.ACTION_SEND); intent.setType("application/octet-stream"); intent.putExtra(Intent.EXTRA_STREAM, uri); intent.setClipData(ClipData.newRawUri("BM-Freischaltanfrage", uri));
      intent.putExtra(Intent.EXTRA_SUBJECT, "BM \u2013 Freischaltanfrage"); intent.putExtra(Intent.EXTRA_TEXT, "BM-Freischaltanfrage im Anhang. Empfaenger: +49 30 0000 0000. Bitte Empfaenger und Anhang vor dem Senden kontrollieren."); intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
      // For the whatsapp channel the standard package is tried first, then the business package.
      // If neither resolves, the call fails before anything is remembered.
      if ("whatsapp".equals(channel)) { intent.setPackage("com.whatsapp"); if (intent.resolveActivity(getContext().getPackageManager()) == null) intent.setPackage("com.whatsapp.w4b"); if (intent.resolveActivity(getContext().getPackageManager()) == null) throw new IllegalStateException("WhatsApp ist nicht verfuegbar. Bitte Datei speichern oder Teilen verwenden."); }
      rememberRequest(request); Intent chooser = Intent.createChooser(intent, "whatsapp".equals(channel) ? "In WhatsApp an +49 30 0000 0000 senden" : "Freischaltanfrage teilen"); chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION); getContext().startActivity(chooser);
      // opened only confirms that the chooser was launched.
      JSObject result = new JSObject(); result.put("opened", true); result.put("sent", false); call.resolve(result);
    } catch (Exception error) { call.reject("Anfrage konnte nicht geteilt werden: " + error.getMessage(), errorCode(error), error); }
  }

  /**
   * Validates before the picker opens, so invalid text never creates a file. The write and the
   * remembering happen in activationRequestSaved, which reads the text from the saved call again.
   */
  @PluginMethod
  public synchronized void saveActivationRequest(PluginCall call) {
    try {
      checkedRequest(call.getString("text", ""));
      Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
      intent.addCategory(Intent.CATEGORY_OPENABLE); intent.setType("application/octet-stream"); intent.putExtra(Intent.EXTRA_TITLE, requestFilename(call));
      startActivityForResult(call, intent, "activationRequestSaved");
    } catch (Exception error) { call.reject("Anfrage konnte nicht gespeichert werden: " + error.getMessage(), errorCode(error), error); }
  }

  /**
   * Revalidates because the state may have changed while the picker was open. The "wt" mode
   * truncates any existing content, and the request is remembered only after the write succeeds.
   */
  @ActivityCallback
  private synchronized void activationRequestSaved(PluginCall call, ActivityResult result) {
    if (call == null) return;
    if (result.getResultCode() != Activity.RESULT_OK || result.getData() == null || result.getData().getData() == null) {
      JSObject cancelled = new JSObject(); cancelled.put("cancelled", true); call.resolve(cancelled); return;
    }
    try {
      String text = call.getString("text", "");
      Map<String, String> request = checkedRequest(text);
      try (OutputStream output = getContext().getContentResolver().openOutputStream(result.getData().getData(), "wt")) {
        if (output == null) throw new IllegalStateException("Dateiziel ist nicht schreibbar.");
        output.write(text.getBytes(StandardCharsets.UTF_8)); output.flush();
      }
      rememberRequest(request);
      JSObject response = new JSObject(); response.put("saved", true); response.put("sent", false); call.resolve(response);
    } catch (Exception error) { call.reject("Anfrage konnte nicht gespeichert werden: " + error.getMessage(), errorCode(error), error); }
  }

  /**
   * Already deactivated with a stored code, it returns that state without issuing a new receipt.
   * Otherwise it needs explicit confirmation and an empty move reason. The callback passed to
   * createAndCommit performs the save, setting the mode back to trial with type DEMO and the
   * returned trial start.
   */
  @PluginMethod
  public synchronized void deactivate(PluginCall call) {
    try {
      JSONObject payload = loadValidPayload();
      if (payload == null) throw new IllegalStateException("Kein gueltiger Lizenzstatus vorhanden.");
      if (payload.optBoolean("deactivated", false) && !payload.optString("deactivationCode", "").isEmpty()) {
        call.resolve(response(payload));
        return;
      }
      if (!Boolean.TRUE.equals(call.getBoolean("confirmed", false))) {
        throw new BMDeactivationReceipt.InvalidMove("BM_MOVE_CONFIRM_REQUIRED", "Bitte die Deaktivierung ausdruecklich bestaetigen.");
      }
      // This is the same check that drives transferSupported in status responses.
      String unsupportedReason = moveUnsupportedReason(payload);
      if (!unsupportedReason.isEmpty()) {
        throw new BMDeactivationReceipt.InvalidMove(unsupportedReason, "BM_MOVE_FULL_REQUIRED".equals(unsupportedReason) ? "Nur eine aktive Vollversion kann umziehen." : "Diese Bestandslizenz benoetigt vor dem Umzug eine bestaetigte Lizenzmigration. Die Vollversion bleibt aktiv. Bitte den Entwickler kontaktieren.");
      }
      JSONObject updated = new JSONObject(payload.toString());
      KeyStore.PrivateKeyEntry entry = deviceKey(false);
      long now = System.currentTimeMillis();
      long originalTrialStart = BMDeactivationReceipt.originalTrialStart(
        payload.optLong("trialStartedAt", 0L),
        payload.optLong("activatedAt", 0L),
        now);
      BMDeactivationReceipt.createAndCommit("",
        Boolean.TRUE.equals(call.getBoolean("backupConfirmed", false)),
        payload.optString("installationId", ""),
        payload.optString("licenseId", ""),
        payload.optString("activationCode", ""),
        entry.getCertificate().getPublicKey().getEncoded(),
        entry.getPrivateKey(),
        Base64.decode(ACTIVATION_PUBLIC_KEY_B64, Base64.DEFAULT),
        originalTrialStart,
        now,
        MOVE_CODEC,
        (code, deactivatedAt, trialStart) -> {
          updated.put("schema", 3);
          updated.put("mode", "trial");
          updated.put("licenseType", "DEMO");
          updated.put("deactivated", true);
          updated.put("deactivatedAt", deactivatedAt);
          updated.put("deactivationCode", code);
          updated.put("trialStartedAt", trialStart);
          updated.put("source", "license-move-original-trial");
          // A failed save throws out of the callback, sets the write-failure flag, and reports
          // that no deactivation code was issued.
          savePayload(updated);
        });
      // updated reflects the deactivated state only because the callback above has run and filled
      // it in.
      call.resolve(response(updated));
    } catch (Exception error) {
      call.reject("Lizenzumzug nicht abgeschlossen: " + error.getMessage(), errorCode(error), error);
    }
  }

  /**
   * Rejects with BM_MOVE_NO_RECEIPT both when no code is stored and when the state itself is
   * missing or invalid.
   */
  @PluginMethod
  public synchronized void getDeactivationCode(PluginCall call) {
    JSONObject payload = loadValidPayload();
    if (payload != null && payload.optBoolean("deactivated", false) && !payload.optString("deactivationCode", "").isEmpty()) {
      call.resolve(response(payload));
      return;
    }
    call.reject("Kein gespeicherter Deaktivierungsnachweis vorhanden.", "BM_MOVE_NO_RECEIPT");
  }
}
