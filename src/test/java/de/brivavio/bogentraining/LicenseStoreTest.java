/*
 * Drives LicenseStore through the page bridge of the test activity. It covers the trial state, its
 * stored form, refused activations, licence files arriving by intent and picker, and activation
 * and move requests. Calls go through resolved and rejected from BridgeTestCase, or through
 * page.post and page.await when a native step such as a file picker must run in between. Most
 * tests call initialize first, because activation and request checks need the installation id
 * bound to the device key.
 */
package de.brivavio.bogentraining;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import host.DeviceFiles;
import host.HostPage;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;

/** LicenseStore through the bridge, on a device with its keystore; the licence check stays in force. */
public class LicenseStoreTest extends BridgeTestCase {
    /**
     * Starts or reads the trial and returns the installation id that later requests and licences
     * must carry.
     */
    private String initialize() throws Exception {
        return resolved("LicenseStore", "initialize", "{}").getString("installationId");
    }

    @Test
    public void initializeStartsOneTrialBoundToTheDeviceKey() throws Exception {
        // Before initialize there is no stored state, so getStatus is refused rather than
        // inventing a trial.
        assertEquals("Kein gültiger Lizenzstatus vorhanden.", rejected("LicenseStore", "getStatus", "{}").getString("message"));
        JSONObject trial = resolved("LicenseStore", "initialize", "{}");
        assertEquals("trial", trial.getString("mode"));
        assertEquals(45, trial.getInt("daysRemaining"));
        assertFalse(trial.getBoolean("expired"));
        assertEquals("BM_MOVE_FULL_REQUIRED", trial.getString("transferUnsupportedReason"));
        // The installation id must come from the public key stored under this alias in the Android
        // keystore.
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        byte[] deviceKey = ((KeyStore.PrivateKeyEntry) keyStore.getEntry("BM_Installation_Move_RSA_v1", null))
            .getCertificate().getPublicKey().getEncoded();
        assertEquals(BMDeactivationReceipt.installationId(deviceKey), trial.getString("installationId"));
        // getStatus returns exactly the status that initialize created.
        assertEquals(trial.toString(), resolved("LicenseStore", "getStatus", "{}").toString());
        // A second initialize keeps the first trial start, so calling it again never restarts the
        // 45 days.
        assertEquals(trial.getLong("trialStartedAt"), resolved("LicenseStore", "initialize", "{}").getLong("trialStartedAt"));
    }

    @Test
    public void aChangedStateIsRefusedAndNeverReplacedByANewTrial() throws Exception {
        initialize();
        // The stored state lives in this preferences file under "payload"; the test edits it
        // directly, from outside LicenseStore.
        SharedPreferences state = activity.getSharedPreferences("BM_LicenseState_v1", Context.MODE_PRIVATE);
        String changed = state.getString("payload", "").replace("\"mode\":\"trial\"", "\"mode\":\"full\"");
        state.edit().putString("payload", changed).commit();
        rejected("LicenseStore", "getStatus", "{}");
        // Once the stored state has been tampered with, initialize refuses it as unreadable
        // instead of starting over.
        assertTrue(rejected("LicenseStore", "initialize", "{}").getString("message").contains("nicht lesbar"));
        // The tampered payload is left as it was rather than replaced by a fresh trial.
        assertEquals(changed, state.getString("payload", ""));
    }

    @Test
    public void activationIsRefusedUnlessSignedForTheEmbeddedKey() throws Exception {
        // None of the codes below is signed by the embedded issuer, so each one must fail.
        String installation = initialize();
        KeyPair otherIssuer = Licences.rsa(2048);
        // Each row pairs a code with its error. The third row carries a foreign installation and a
        // wrong signer, and expects the installation error rather than the signature error.
        String[][] refused = {
            {Licences.bm2a(otherIssuer, installation, "1234567-7654321", "20261201100000"), "BM_LICENSE_SIGNATURE"},
            {Licences.v5(otherIssuer, installation, "1234567-7654321", "2026-12-01T10:00:00Z"), "BM_LICENSE_SIGNATURE"},
            {Licences.v5(otherIssuer, "ab".repeat(32), "1234567-7654321", "2026-12-01T10:00:00Z"), "BM_LICENSE_OTHER_INSTALLATION"},
            {"Freischaltcode bitte", "BM_LICENSE_FORMAT"},
        };
        for (String[] code : refused) {
            assertEquals(code[1], rejected("LicenseStore", "activate", new JSONObject().put("code", code[0]).toString()).getString("code"));
        }
        // The first code is built for this installation, but an installationId argument of another
        // installation is refused first.
        assertEquals("BM_LICENSE_OTHER_INSTALLATION", rejected("LicenseStore", "activate",
            new JSONObject().put("installationId", "cd".repeat(32)).put("code", refused[0][0]).toString()).getString("code"));
        // After all the refusals the licence is still the trial.
        assertEquals("trial", resolved("LicenseStore", "getStatus", "{}").getString("mode"));

        // In trial mode, contact changes are refused.
        assertTrue(rejected("LicenseStore", "savePersonalization", "{\"personalization\":{\"street\":\"Neu 1\"}}")
            .getString("message").startsWith("Kontaktangaben wurden nicht gespeichert"));
        // Deactivating needs confirmed; with both flags set, a trial still cannot move, and no
        // receipt exists to fetch.
        assertEquals("BM_MOVE_CONFIRM_REQUIRED", rejected("LicenseStore", "deactivate", "{}").getString("code"));
        assertEquals("BM_MOVE_FULL_REQUIRED", rejected("LicenseStore", "deactivate", "{\"confirmed\":true,\"backupConfirmed\":true}").getString("code"));
        assertEquals("BM_MOVE_NO_RECEIPT", rejected("LicenseStore", "getDeactivationCode", "{}").getString("code"));
    }

    @Test
    public void licenceFilesArriveByIntentAndPicker() throws Exception {
        // The file starts with a byte-order mark and a space and ends with a newline. The pending
        // code read back has all three stripped.
        File licence = deviceFile("Anna.bmliz", "\uFEFF BM2A.abc.abc\n".getBytes(StandardCharsets.UTF_8));
        // The intent arrives before any listener is registered.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, DeviceFiles.uriFor(licence)));
        String listener = page.post("LicenseStore", "addListener", new JSONObject().put("eventName", "licenseFileReceived"));
        // The event is held until the listener exists and is then delivered with save set to true.
        assertTrue("the event waits for its listener", page.await(listener).getBoolean("save"));
        JSONObject pending = resolved("LicenseStore", "getPendingLicenseImport", "{}");
        assertEquals("BM2A.abc.abc", pending.getString("code"));
        assertEquals("Anna.bmliz", pending.getString("fileName"));
        // Reading the pending import removes it, so a second read returns an empty object.
        assertEquals(0, resolved("LicenseStore", "getPendingLicenseImport", "{}").length());

        // A shared file that holds no licence still becomes a pending import, reported through
        // errorCode rather than as a rejected call.
        Intent send = new Intent(Intent.ACTION_SEND).putExtra(Intent.EXTRA_STREAM, DeviceFiles.uriFor(deviceFile("notes.txt", "Einkaufsliste".getBytes(StandardCharsets.UTF_8))));
        controller.newIntent(send);
        page.await(listener);
        assertEquals("BM_LICENSE_FORMAT", resolved("LicenseStore", "getPendingLicenseImport", "{}").getString("errorCode"));

        // A licence that arrives in the launch intent of a new activity is also kept until that
        // page registers its listener.
        Intent atLaunch = new Intent(Intent.ACTION_VIEW, DeviceFiles.uriFor(licence));
        MainActivity launched = Robolectric.buildActivity(MainActivity.class, atLaunch).setup().get();
        // The page bridge of the new activity is reached through the WebView, the first child of
        // its content view.
        HostPage launchedPage = new HostPage((WebView) ((ViewGroup) launched.findViewById(android.R.id.content)).getChildAt(0));
        launchedPage.await(launchedPage.post("LicenseStore", "addListener", new JSONObject().put("eventName", "licenseFileReceived")));
        assertEquals("BM2A.abc.abc", launchedPage.call("LicenseStore", "getPendingLicenseImport", null).getJSONObject("data").getString("code"));

        String picked = page.post("LicenseStore", "pickLicenseFile", new JSONObject());
        // The call stays pending until the document picker result is delivered.
        Intent picker = nextForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(DeviceFiles.uriFor(licence)));
        assertEquals("Anna.bmliz", page.await(picked).getJSONObject("data").getString("fileName"));
        String cancelled = page.post("LicenseStore", "pickLicenseFile", new JSONObject());
        shadowOf(activity).receiveResult(nextForResult(), Activity.RESULT_CANCELED, null);
        // Cancelling the picker resolves with cancelled instead of rejecting.
        assertTrue(page.await(cancelled).getJSONObject("data").getBoolean("cancelled"));
    }

    @Test
    public void activationRequestsArePreflightedSharedAndSaved() throws Exception {
        String installation = initialize();
        // An activation request without a shooter or a move proof, for this installation.
        String request = Licences.request(installation, "ACTIVATION", "-", "");
        JSONObject preflight = resolved("LicenseStore", "preflightActivationRequest", new JSONObject().put("text", request).put("remember", true).toString());
        assertTrue(preflight.getBoolean("valid"));
        // Preflighting only checks the request; it does not count as sent.
        assertFalse(preflight.getBoolean("sent"));
        // Replaces the first hex digit of the checksum with x, so the checksum no longer matches
        // the text.
        String wrongSum = request.replaceAll("SHA256=.", "SHA256=x");
        assertEquals("BM_LICENSE_FORMAT", rejected("LicenseStore", "preflightActivationRequest", new JSONObject().put("text", wrongSum).toString()).getString("code"));
        // A request whose checksum is correct but which names another installation is refused as
        // well.
        assertEquals("BM_LICENSE_FORMAT", rejected("LicenseStore", "preflightActivationRequest",
            new JSONObject().put("text", Licences.request("ef".repeat(32), "ACTIVATION", "-", "")).toString()).getString("code"));

        resolved("LicenseStore", "shareActivationRequest", new JSONObject().put("text", request).put("fileName", "Anna.lzmreq").toString());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Sharing goes through a chooser whose inner intent carries a FileProvider content URI.
        Uri shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
        assertTrue(shared.toString(), shared.toString().startsWith("content://de.brivavio.bogentraining.fileprovider/exports/activation-"));
        try (InputStream input = activity.getContentResolver().openInputStream(shared)) {
            // The shared file holds the request byte for byte.
            assertEquals(request, new String(input.readAllBytes(), StandardCharsets.UTF_8));
        }
        assertTrue(rejected("LicenseStore", "shareActivationRequest", new JSONObject().put("text", request).put("channel", "whatsapp").toString())
            .getString("message").contains("WhatsApp ist nicht verfuegbar"));
        // A parent path, a double dot and a wrong extension are each refused.
        for (String name : new String[] {"../Anna.lzmreq", "Anna..lzmreq", "Anna.txt"}) {
            rejected("LicenseStore", "shareActivationRequest", new JSONObject().put("text", request).put("fileName", name).toString());
        }

        String saved = page.post("LicenseStore", "saveActivationRequest", new JSONObject().put("text", request));
        Intent create = nextForResult();
        // Saving proposes this file name in the create-document dialog.
        assertEquals("BM-Freischaltung.lzmreq", create.getStringExtra(Intent.EXTRA_TITLE));
        File target = new File(activity.getExternalFilesDir(null), "BM-Freischaltung.lzmreq");
        // The chosen document is a file in app storage, so the test can read back what was
        // written.
        shadowOf(activity).receiveResult(create, Activity.RESULT_OK, new Intent().setData(DeviceFiles.uriFor(target)));
        assertTrue(page.await(saved).getJSONObject("data").getBoolean("saved"));
        assertEquals(request, Files.readString(target.toPath()));
    }

    @Test
    public void aMoveRequestNeedsAReceiptFromAnotherInstallationForThisShooter() throws Exception {
        String installation = initialize();
        KeyPair issuer = Licences.rsa(2048);
        KeyPair oldDevice = Licences.rsa(2048);
        String oldInstallation = Licences.installationId(oldDevice);
        // Creates a deactivation receipt on the old device for the same shooter's full licence,
        // with a no-op callback.
        String receipt = BMDeactivationReceipt.createAndCommit("", true, oldInstallation, "BM-L-1234567-7654321",
            Licences.v5(issuer, oldInstallation, "1234567-7654321", "2026-12-01T10:00:00Z"), oldDevice.getPublic().getEncoded(),
            oldDevice.getPrivate(), issuer.getPublic().getEncoded(), 1L, 2_000L, Licences.CODEC, (token, at, start) -> {});
        String move = Licences.request(installation, "MOVE", "1234567-7654321", receipt);
        // A MOVE request for this installation with that receipt as proof passes preflight.
        assertTrue(resolved("LicenseStore", "preflightActivationRequest", new JSONObject().put("text", move).toString()).getBoolean("valid"));
        // The same receipt for another shooter is refused.
        String otherShooter = Licences.request(installation, "MOVE", "1111111-1111111", receipt);
        assertEquals("BM_LICENSE_FORMAT", rejected("LicenseStore", "preflightActivationRequest",
            new JSONObject().put("text", otherShooter).toString()).getString("code"));
    }
}
