package de.brivavio.bogentraining;

import static de.brivavio.bogentraining.Licences.CODEC;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;

/** The licence classes behind the check, with an issuer key pair that the test makes for itself. */
public class LicenceClassesTest {
    private static final String ISSUED = "2026-12-01T10:00:00Z";
    private static KeyPair issuer;
    private static KeyPair device;
    private static KeyPair newDevice;
    private static String installation;

    @BeforeClass
    public static void keys() throws Exception {
        issuer = Licences.rsa(2048);
        device = Licences.rsa(2048);
        newDevice = Licences.rsa(2048);
        installation = Licences.installationId(device);
    }

    private static String code(ThrowingRunnable refused) {
        Exception error = assertThrows(Exception.class, refused);
        if (error instanceof BMDeactivationReceipt.InvalidMove) return ((BMDeactivationReceipt.InvalidMove) error).code;
        return ((BMActivationPackage.InvalidActivation) error).code;
    }

    private static BMLicenseV5 verifyV5(String licence, KeyPair key, String installationId) throws Exception {
        return BMLicenseV5.verify(licence.getBytes(StandardCharsets.UTF_8), key.getPublic().getEncoded(), installationId, CODEC);
    }

    @Test
    public void v5LicencePassesOnlySignedForThisInstallation() throws Exception {
        String licence = Licences.v5(issuer, installation, "1234567-7654321", ISSUED);
        BMLicenseV5 verified = verifyV5(licence, issuer, installation);
        assertEquals("BM-L-1234567-7654321", verified.licenseId);
        assertEquals("Anna Berg", verified.personal.get("fullName"));
        assertEquals("BSV Musterstadt", verified.personal.get("organizationName"));

        assertEquals("BM_LICENSE_SIGNATURE", code(() -> verifyV5(licence, Licences.rsa(2048), installation)));
        assertEquals("BM_LICENSE_SIGNATURE", code(() -> verifyV5(licence.replace("CUSTOMER_ID=K-1001", "CUSTOMER_ID=K-1002"), issuer, installation)));
        assertEquals("BM_LICENSE_OTHER_INSTALLATION", code(() -> verifyV5(licence, issuer, Licences.installationId(newDevice))));
    }

    @Test
    public void v5LicenceRefusesEveryOtherSpelling() throws Exception {
        String licence = Licences.v5(issuer, installation, "1234567-7654321", ISSUED);
        List<String> malformed = new ArrayList<>(List.of(
            licence.replace("\n", "\r\n"),
            licence + "\n",
            licence.substring(0, licence.length() - 1),
            licence.replace("ROLE=APP", "ROLE=SERVER"),
            licence.replace("ADDITIONAL_WORKSTATIONS=0", "ADDITIONAL_WORKSTATIONS=1"),
            licence.replace("LICENSE_ID=BM-L-", "LICENSE_ID=BM-X-"),
            licence.replace("VALID_UNTIL_UTC=-", "VALID_UNTIL_UTC=2027-01-01T00:00:00Z"),
            licence.replace("FIRST_NAME_B64=" + Licences.b64("Anna"), "FIRST_NAME_B64=QW5uYQ"),
            licence.replace("FULL_NAME_B64=" + Licences.b64("Anna Berg"), "FULL_NAME_B64=" + Licences.b64("Anna  Berg")),
            licence.replace("CITY_B64=" + Licences.b64("Musterstadt"), "CITY_B64=" + Licences.b64("Muster\u0000stadt"))));
        malformed.add(Licences.v5(issuer, installation, "1234567-7654321", "2026-13-01T10:00:00Z"));
        for (String text : malformed) {
            assertEquals(text, "BM_LICENSE_FORMAT", code(() -> verifyV5(text, issuer, installation)));
        }
        KeyPair weakIssuer = Licences.rsa(1024);
        String weak = Licences.v5(weakIssuer, installation, "1234567-7654321", ISSUED);
        assertEquals("BM_LICENSE_FORMAT", code(() -> verifyV5(weak, weakIssuer, installation)));
    }

    @Test
    public void v5LicenceMustMatchTheRequestItAnswers() throws Exception {
        BMLicenseV5 licence = verifyV5(Licences.v5(issuer, installation, "1234567-7654321", ISSUED), issuer, installation);
        licence.assertRequestMatches(Map.of("installationId", installation, "shooterId", "-", "firstName", "Anna"), false);
        licence.assertRequestMatches(Map.of("street", "Anderswo 2"), true);
        for (Map<String, String> other : List.of(
            Map.of("shooterId", "1111111-1111111"), Map.of("installationId", "0".repeat(64)), Map.of("street", "Anderswo 2"),
            Map.of("lastName", "berg"))) {
            assertEquals(other.toString(), "BM_LICENSE_REQUEST_MISMATCH", code(() -> licence.assertRequestMatches(other, false)));
        }
    }

    @Test
    public void activationCodePassesOnlySignedAndWellFormed() throws Exception {
        byte[] payload = ("BM2|" + installation + "|1234567-7654321|BM-L-1234567-7654321|VOLLVERSION|20261201100000").getBytes(StandardCharsets.UTF_8);
        byte[] issuerKey = issuer.getPublic().getEncoded();
        BMActivationPackage activation = BMActivationPackage.verify(payload, Licences.sign(issuer, payload), issuerKey, " " + installation.toUpperCase() + " ");
        assertEquals("BM-L-1234567-7654321", activation.licenseId);

        assertEquals("BM_LICENSE_SIGNATURE", code(() -> BMActivationPackage.verify(payload, Licences.sign(newDevice, payload), issuerKey, installation)));
        assertEquals("BM_LICENSE_OTHER_INSTALLATION", code(() -> BMActivationPackage.verify(payload, Licences.sign(issuer, payload), issuerKey, "")));
        for (String text : new String[] {
            "BM2|" + installation + "|1234567-7654321|BM-L-1234567-7654321|VOLLVERSION|20261301100000",
            "BM2|" + installation + "|1234567-7654321|BM-L-1234567-7654321|DEMO|20261201100000",
            "BM2|" + installation + "|1234567-7654321|BM-L-1234567-7654321|VOLLVERSION|20261201100000|x"}) {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            assertEquals(text, "BM_LICENSE_FORMAT", code(() -> BMActivationPackage.verify(bytes, Licences.sign(issuer, bytes), issuerKey, installation)));
        }
        assertEquals("BM_LICENSE_FORMAT", code(() -> BMActivationPackage.verify(payload, new byte[255], issuerKey, installation)));
        assertEquals("BM_LICENSE_FORMAT", code(() -> BMDeactivationReceipt.verifyActivation("BM2B.a.b", issuerKey, installation, CODEC)));
    }

    @Test
    public void activationRequestIsCheckedForThisInstallationAndItsChecksum() throws Exception {
        Map<String, String> request = BMActivationRequest.verify(
            Licences.request(installation, "ACTIVATION", "-", ""), installation, device.getPublic().getEncoded(), CODEC);
        assertEquals("ACTIVATION", request.get("kind"));
        assertEquals("Anna Berg", request.get("fullName"));
        assertEquals("vorstand@example.org", request.get("organizationEmail"));

        String valid = Licences.request(installation, "ACTIVATION", "-", "");
        for (String text : new String[] {
            valid.replace("SHA256=", "SHA256=0").substring(0, valid.length()) + "\n",
            valid.replace("KIND=ACTIVATION", "KIND=UPGRADE"),
            Licences.request(Licences.installationId(newDevice), "ACTIVATION", "-", ""),
            Licences.request(installation, "MOVE", "-", ""),
            Licences.request(installation, "ACTIVATION", "-", "BSMOVE1.x.y"),
            Licences.request(installation, "ACTIVATION", "-", "").replace(Licences.b64("anna@example.org"), Licences.b64("anna")),
            valid.replace("\n", "\r\n")}) {
            assertEquals(text, "BM_LICENSE_FORMAT",
                code(() -> BMActivationRequest.verify(text, installation, device.getPublic().getEncoded(), CODEC)));
        }
    }

    @Test
    public void deactivationReceiptIsSignedByTheDeviceAndBoundToTheLicence() throws Exception {
        String licence = Licences.v5(issuer, installation, "1234567-7654321", ISSUED);
        List<String> committed = new ArrayList<>();
        String token = BMDeactivationReceipt.createAndCommit("", true, installation, "BM-L-1234567-7654321", licence,
            device.getPublic().getEncoded(), device.getPrivate(), issuer.getPublic().getEncoded(), 1_000_000_000_000L,
            1_700_000_000_000L, CODEC, (saved, deactivatedAt, trialStartedAt) -> committed.add(saved));
        assertEquals(List.of(token), committed);
        BMDeactivationReceipt.Verified verified = BMDeactivationReceipt.verify(
            token, licence, device.getPublic().getEncoded(), issuer.getPublic().getEncoded(), CODEC);
        assertEquals(installation, verified.installationId);
        assertEquals("BM-L-1234567-7654321", verified.licenseId);
        assertEquals(1_700_000_000_000L, verified.deactivatedAt);
        assertEquals("a stored receipt is handed back unchanged", token, BMDeactivationReceipt.createAndCommit(token, false, "", "",
            "", null, null, null, 0L, 0L, CODEC, (saved, deactivatedAt, trialStartedAt) -> committed.add(saved)));
        assertEquals(1, committed.size());

        String moveRequest = Licences.request(Licences.installationId(newDevice), "MOVE", "1234567-7654321", token);
        assertEquals(token, BMActivationRequest.verify(moveRequest, Licences.installationId(newDevice),
            newDevice.getPublic().getEncoded(), CODEC).get("proof"));

        String[] parts = token.split("\\.");
        String otherLicence = Licences.v5(issuer, installation, "7654321-1234567", ISSUED);
        assertEquals("BM_MOVE_SIGNATURE", code(() -> BMDeactivationReceipt.verifyDeviceProof(
            parts[0] + "." + parts[1] + "." + CODEC.encode(new byte[256]), CODEC)));
        assertEquals("BM_MOVE_FORMAT", code(() -> BMDeactivationReceipt.verify(
            token, otherLicence, device.getPublic().getEncoded(), issuer.getPublic().getEncoded(), CODEC)));
        assertEquals("BM_MOVE_FORMAT", code(() -> BMDeactivationReceipt.verify(
            token, licence, newDevice.getPublic().getEncoded(), issuer.getPublic().getEncoded(), CODEC)));
        assertEquals("BM_MOVE_FORMAT", code(() -> BMDeactivationReceipt.verifyDeviceProof(parts[0] + "." + parts[1] + "=." + parts[2], CODEC)));
    }

    @Test
    public void deactivationNeedsConfirmationTheDeviceKeyAndAnOrderedPeriod() throws Exception {
        String activation = Licences.bm2a(issuer, installation, "1234567-7654321", "20261201100000");
        byte[] devicePublic = device.getPublic().getEncoded();
        byte[] issuerPublic = issuer.getPublic().getEncoded();
        String token = BMDeactivationReceipt.createAndCommit("", true, installation, "BM-L-1234567-7654321", "  " + activation + "\n",
            devicePublic, device.getPrivate(), issuerPublic, 1L, 2_000L, CODEC, (saved, deactivatedAt, trialStartedAt) -> {});
        assertEquals("BM-L-1234567-7654321", BMDeactivationReceipt.verify(token, activation, devicePublic, issuerPublic, CODEC).licenseId);

        assertEquals("BM_MOVE_BACKUP_REQUIRED", code(() -> BMDeactivationReceipt.createAndCommit("", false, installation,
            "BM-L-1234567-7654321", activation, devicePublic, device.getPrivate(), issuerPublic, 1L, 2_000L, CODEC, (a, b, c) -> {})));
        assertEquals("BM_MOVE_LEGACY_UNSUPPORTED", code(() -> BMDeactivationReceipt.createAndCommit("", true, installation,
            "BM-L-1234567-7654321", activation, newDevice.getPublic().getEncoded(), newDevice.getPrivate(), issuerPublic, 1L, 2_000L, CODEC, (a, b, c) -> {})));
        assertEquals("BM_MOVE_FORMAT", code(() -> BMDeactivationReceipt.createAndCommit("", true, installation,
            "BM-L-1111111-1111111", activation, devicePublic, device.getPrivate(), issuerPublic, 1L, 2_000L, CODEC, (a, b, c) -> {})));
        assertEquals("BM_MOVE_FORMAT", code(() -> BMDeactivationReceipt.createAndCommit("", true, installation,
            "BM-L-1234567-7654321", activation, devicePublic, device.getPrivate(), issuerPublic, 3_000L, 2_000L, CODEC, (a, b, c) -> {})));
    }

    @Test
    public void trialDaysCountWholeDaysFromTheOriginalStart() {
        long day = 86_400_000L;
        assertEquals(45, BMDeactivationReceipt.daysRemaining(10 * day, 10 * day));
        assertEquals(35, BMDeactivationReceipt.daysRemaining(0, 10 * day + day / 2));
        assertEquals(0, BMDeactivationReceipt.daysRemaining(0, 46 * day));
        assertEquals(45, BMDeactivationReceipt.daysRemaining(5 * day, 0));
        assertEquals(7L, BMDeactivationReceipt.originalTrialStart(7L, 9L, 100 * day));
        assertEquals(9L, BMDeactivationReceipt.originalTrialStart(0L, 9L, 100 * day));
        assertEquals(55 * day, BMDeactivationReceipt.originalTrialStart(0L, 0L, 100 * day));
        assertTrue(BMDeactivationReceipt.isV5("FORMAT=BS-LIZENZ-5\nPRODUCT=BM\n"));
        assertEquals("BM2A.a.b", BMDeactivationReceipt.canonicalActivation(" \r\nBM2A.a.b\t"));
    }
}
