/*
 * Builds the licence material that the tests feed to LicenseStore, using RSA key pairs made in the
 * test itself. It can build a V5 licence file, a BM2A activation code and an .lzmreq request. The
 * V5 file and the BM2A code are signed with SHA256withRSA by a given issuer key, and the .lzmreq
 * request is sealed with a SHA-256 line. PERSON supplies the same contact details to both the
 * licence and the request, and each value is Base64-encoded before it is written.
 */
package de.brivavio.bogentraining;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.Base64;
import java.util.UUID;

/** Licences, codes and requests signed with key pairs that the tests make for themselves. */
final class Licences {
    /**
     * Passed to BMDeactivationReceipt and used for BM2A codes: it uses URL-safe Base64 and writes
     * no padding, unlike b64 and the V5 signature line, which use standard padded Base64.
     */
    static final BMDeactivationReceipt.Codec CODEC = new BMDeactivationReceipt.Codec() {
        public byte[] decode(String value) {
            return Base64.getUrlDecoder().decode(value);
        }

        public String encode(byte[] data) {
            return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
        }
    };
    /**
     * The twelve contact values, in order. Entry 2 (the full name) goes into V5 licences but is
     * skipped in requests.
     */
    static final String[] PERSON = {"Anna", "Berg", "Anna Berg", "Am Schießstand 1", "12345", "Musterstadt",
        "anna@example.org", "+49 30 1234", "BSV Musterstadt", "12345", "Musterstadt", "vorstand@example.org"};

    private Licences() {}

    /**
     * Each call makes a fresh key pair, so any key pair other than the app's embedded issuer key
     * fails its signature check.
     */
    static KeyPair rsa(int bits) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(bits);
        return generator.generateKeyPair();
    }

    /**
     * Standard padded Base64 of the UTF-8 bytes; UTF-8 matters because values such as
     * "Schießstand" are not ASCII.
     */
    static String b64(String value) {
        return Base64.getEncoder().encodeToString(value.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Signs with the private half of the key; the result is what the public half of the same pair
     * verifies.
     */
    static byte[] sign(KeyPair key, byte[] data) throws Exception {
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initSign(key.getPrivate());
        signature.update(data);
        return signature.sign();
    }

    /**
     * Derives the id from the X.509 encoding of the device public key, the same way the test
     * compares against the keystore key.
     */
    static String installationId(KeyPair device) throws Exception {
        return BMDeactivationReceipt.installationId(device.getPublic().getEncoded());
    }

    /** A V5 licence file: the 28 signed lines, then the signature line. */
    static String v5(KeyPair issuer, String installationId, String shooterId, String issuedUtc) throws Exception {
        // One slot per signed key. The values are filled as 9 header fields at 0..8, 12 PERSON
        // values at 9..20 and 7 rights at 21..27, so all 28 slots are filled.
        String[] values = new String[BMLicenseV5.KEYS.length - 1];
        String[] fields = {"BS-LIZENZ-5", "BM", "2.0.0.0", "A02000", "APP", installationId, shooterId, "BM-L-" + shooterId, "K-1001"};
        System.arraycopy(fields, 0, values, 0, fields.length);
        for (int index = 0; index < PERSON.length; index++) values[index + 9] = b64(PERSON[index]);
        String[] rights = {"VOLLVERSION", "0", "0", issuedUtc, "-", issuedUtc, "RSA-SHA256"};
        System.arraycopy(rights, 0, values, 21, rights.length);
        StringBuilder text = new StringBuilder();
        for (int index = 0; index < values.length; index++) line(text, BMLicenseV5.KEYS[index], values[index]);
        // The signed bytes are the lines without the final newline: for "A=1\nB=2\n" it signs
        // "A=1\nB=2".
        byte[] signed = text.substring(0, text.length() - 1).getBytes(StandardCharsets.UTF_8);
        return text + "SIGNATURE=" + Base64.getEncoder().encodeToString(sign(issuer, signed)) + "\n";
    }

    /** A BM2A activation code. */
    static String bm2a(KeyPair issuer, String installationId, String shooterId, String issued) throws Exception {
        // The pipe-joined payload is signed as it stands, so changing any field breaks the
        // signature.
        byte[] payload = ("BM2|" + installationId + "|" + shooterId + "|BM-L-" + shooterId + "|VOLLVERSION|" + issued)
            .getBytes(StandardCharsets.UTF_8);
        // Joins three dot-separated parts, "BM2A", the payload and the signature, each in the
        // URL-safe unpadded codec.
        return "BM2A." + CODEC.encode(payload) + "." + CODEC.encode(sign(issuer, payload));
    }

    /** An .lzmreq activation or move request for installationId, with its SHA-256 line. */
    static String request(String installationId, String kind, String shooterId, String proof) throws Exception {
        StringBuilder text = new StringBuilder();
        // A random request id per call, so two requests built for the same data still differ.
        String[] head = {"BS-LZM-REQUEST-1", UUID.randomUUID().toString(), "BM", "2.0.0.0", "A02000", installationId, kind, shooterId};
        for (int index = 0; index < head.length; index++) line(text, BMActivationRequest.KEYS[index], head[index]);
        // The PERSON keys continue right after the 8 header keys, and key advances only for the
        // entries written. Skipping index 2 puts the 11 remaining values at keys 8..18.
        int key = head.length;
        for (int index = 0; index < PERSON.length; index++) {
            if (index != 2) line(text, BMActivationRequest.KEYS[key++], b64(PERSON[index]));
        }
        // An empty customer reference is written as "CUSTOMER_REFERENCE_B64=" with nothing after
        // it.
        line(text, "CUSTOMER_REFERENCE_B64", "");
        line(text, "ORDER_REFERENCE_B64", b64("Bestellung 7"));
        line(text, "ADDITIONAL_CLIENTS", "0");
        line(text, "DEACTIVATION_PROOF_B64", b64(proof));
        // The checksum covers every line above, including the last newline, so editing any earlier
        // character makes it mismatch.
        StringBuilder digest = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(text.toString().getBytes(StandardCharsets.UTF_8))) {
            // Masking widens the byte to 0..255, so each byte gives exactly two lowercase hex
            // digits: -16 becomes 240, then "f0".
            digest.append(String.format("%02x", value & 255));
        }
        return text + "SHA256=" + digest + "\n";
    }

    /**
     * Every entry ends with '\n'; v5 relies on this when it cuts the last character before
     * signing.
     */
    private static void line(StringBuilder text, String key, String value) {
        text.append(key).append('=').append(value).append('\n');
    }
}
