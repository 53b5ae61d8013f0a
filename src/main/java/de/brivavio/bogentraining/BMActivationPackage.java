/*
 * Checks a signed activation payload and turns it into a record of its installation, shooter,
 * license, type and issue fields. verify runs its checks in a fixed order: size limits, an
 * RSA-SHA256 signature over the raw bytes, strict UTF-8 decoding, the six-field layout, a match
 * with the expected installation, and finally the issue timestamp. Each failure throws
 * InvalidActivation carrying a code string for the caller. Only a payload that passes every check
 * reaches the private constructor.
 */
package de.brivavio.bogentraining;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

final class BMActivationPackage {
    /**
     * Subclassing IllegalArgumentException lets callers also catch it as one. code names the check
     * that failed, while the message is German user text.
     */
    static final class InvalidActivation extends IllegalArgumentException {
        final String code;

        InvalidActivation(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    final String installationId;
    final String shooterId;
    final String licenseId;
    final String licenseType;
    final String issuedAt;

    /**
     * Expects an array already checked by verify; index 0 holds the format marker and is not kept.
     */
    private BMActivationPackage(String[] fields) {
        installationId = fields[1];
        shooterId = fields[2];
        licenseId = fields[3];
        licenseType = fields[4];
        issuedAt = fields[5];
    }

    static BMActivationPackage verify(
            byte[] payload,
            byte[] signature,
            byte[] publicKey,
            String expectedInstallationId
    ) throws Exception {
        // Rejects empty payloads, payloads over 12000 bytes, and any signature that is not exactly
        // 256 bytes, all before any cryptographic work.
        if (payload == null || payload.length == 0 || payload.length > 12000
                || signature == null || signature.length != 256) {
            throw new InvalidActivation(
                    "BM_LICENSE_FORMAT",
                    "Freischaltcode hat ein ungueltiges Format."
            );
        }
        // publicKey must be an X.509 SubjectPublicKeyInfo encoding; a malformed key throws a
        // key-spec exception rather than InvalidActivation.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicKey)));
        verifier.update(payload);
        if (!verifier.verify(signature)) {
            throw new InvalidActivation(
                    "BM_LICENSE_SIGNATURE",
                    "Digitale Signatur des Freischaltcodes ist ungueltig."
            );
        }

        // The signature is checked over the raw bytes before decoding. REPORT makes invalid UTF-8
        // throw instead of being replaced, and limit -1 keeps trailing empty fields, so "a|b|"
        // counts as three fields.
        String[] fields = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(payload))
                .toString()
                .split("\\|", -1);
        // Requires the marker BM2, a 64-character lower-case hex installation id, two seven-digit
        // groups for the shooter, the BM-L license pattern and the full-version type.
        if (fields.length != 6 || !"BM2".equals(fields[0])
                || !fields[1].matches("[0-9a-f]{64}")
                || !fields[1].equals(fields[1].trim().toLowerCase(Locale.ROOT))
                || !fields[2].matches("[0-9]{7}-[0-9]{7}")
                || !fields[3].matches("BM-L-[0-9]{7}-[0-9]{7}")
                || !"VOLLVERSION".equals(fields[4])) {
            throw new InvalidActivation(
                    "BM_LICENSE_FORMAT",
                    "Freischaltcode enthaelt keine gueltige Vollversionslizenz."
            );
        }
        // A null or blank expected id is always rejected. Otherwise the id is compared after
        // trimming and lower-casing, so upper-case hex from the caller still matches.
        String expected = expectedInstallationId == null
                ? ""
                : expectedInstallationId.trim().toLowerCase(Locale.ROOT);
        if (expected.isEmpty() || !fields[1].equals(expected)) {
            throw new InvalidActivation(
                    "BM_LICENSE_OTHER_INSTALLATION",
                    "Freischaltcode gehoert zu einer anderen Installation."
            );
        }
        // Non-lenient parsing in UTC rejects impossible values that pass the digit pattern, such
        // as month 13, and the index check ensures all 14 characters were consumed.
        SimpleDateFormat issuedFormat = new SimpleDateFormat("yyyyMMddHHmmss", Locale.ROOT);
        issuedFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        issuedFormat.setLenient(false);
        ParsePosition issuedParsePosition = new ParsePosition(0);
        if (!fields[5].matches("[0-9]{14}")
                || issuedFormat.parse(fields[5], issuedParsePosition) == null
                || issuedParsePosition.getIndex() != 14) {
            throw new InvalidActivation(
                    "BM_LICENSE_FORMAT",
                    "Ausstellungszeitpunkt im Freischaltcode ist ungueltig."
            );
        }
        return new BMActivationPackage(fields);
    }
}
