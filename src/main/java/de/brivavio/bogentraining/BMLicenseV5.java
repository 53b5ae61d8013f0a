/*
 * Checks a signed licence text of a fixed line format and, if it passes, keeps its identifiers,
 * issue time and decoded personal fields. verify is the only way to build an instance. It decodes
 * the bytes as strict UTF-8 and splits them into one line per KEYS entry. It then checks fixed
 * values and patterns, decodes and checks the Base64 personal fields, and last checks an RSA
 * SHA-256 signature against the given root key. Rule failures throw
 * BMActivationPackage.InvalidActivation with a code for the kind of failure, and
 * assertRequestMatches later compares a verified licence with a stored request map.
 */
package de.brivavio.bogentraining;

import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

final class BMLicenseV5 {
    /**
     * Lines must appear in exactly this order, and indexes into this array are the field numbers
     * used below: for example 5 is the installation, 26 the issue time and 28 the signature, which
     * is always last.
     */
    static final String[] KEYS = {
        "FORMAT", "PRODUCT", "VISIBLE_VERSION", "BUILD", "ROLE",
        "INSTALLATION_ID", "SHOOTER_ID", "LICENSE_ID", "CUSTOMER_ID",
        "FIRST_NAME_B64", "LAST_NAME_B64", "FULL_NAME_B64", "STREET_B64",
        "POSTAL_CODE_B64", "CITY_B64", "EMAIL_B64", "PHONE_B64",
        "ORGANIZATION_NAME_B64", "ORGANIZATION_POSTAL_CODE_B64",
        "ORGANIZATION_CITY_B64", "ORGANIZATION_EMAIL_B64", "LICENSE_TYPE",
        "ADDITIONAL_WORKSTATIONS", "SERVER_PERMISSION", "VALID_FROM_UTC",
        "VALID_UNTIL_UTC", "ISSUED_UTC", "SIGNATURE_ALGORITHM", "SIGNATURE"
    };
    /**
     * These are map keys for the twelve Base64 fields, in KEYS order 9 to 20, so PERSONAL[i] reads
     * fields[i + 9], and LIMITS[i] is its maximum length in UTF-16 chars.
     */
    static final String[] PERSONAL = {
        "firstName", "lastName", "fullName", "street", "postalCode", "city",
        "email", "phone", "organizationName", "organizationPostalCode",
        "organizationCity", "organizationEmail"
    };
    static final int[] LIMITS = {120, 120, 250, 180, 24, 160, 254, 80, 200, 24, 160, 254};

    final String installationId;
    final String shooterId;
    final String licenseId;
    final String customerId;
    final String issuedAt;
    final long issuedAtMillis;
    final String text;
    final Map<String, String> personal;

    private BMLicenseV5(String[] f, String text, Map<String, String> personal, long issuedAt) {
        installationId = f[5];
        shooterId = f[6];
        licenseId = f[7];
        customerId = f[8];
        this.issuedAt = f[26];
        issuedAtMillis = issuedAt;
        this.text = text;
        this.personal = Collections.unmodifiableMap(personal);
    }

    static BMActivationPackage.InvalidActivation invalid(String message) {
        return new BMActivationPackage.InvalidActivation("BM_LICENSE_FORMAT", message);
    }

    /**
     * Decoding uses REPORT instead of replacement, so invalid byte sequences throw
     * CharacterCodingException rather than becoming U+FFFD and passing later checks.
     */
    static String utf8(byte[] bytes) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString();
    }

    /**
     * The codec's output is mapped to the standard alphabet and padded to a multiple of four. For
     * example, one input byte gives two characters plus '=='.
     */
    static String standardBase64(byte[] bytes, BMDeactivationReceipt.Codec codec) {
        String encoded = codec.encode(bytes).replace('-', '+').replace('_', '/');
        while (encoded.length() % 4 != 0) {
            encoded += "=";
        }
        return encoded;
    }

    static byte[] standardDecode(String value, int maxBytes, BMDeactivationReceipt.Codec codec) {
        // The length cap is the padded size for maxBytes: for 256 bytes, (258 / 3) * 4 = 344
        // characters. The pattern allows only full groups of four plus one padded final group.
        if (value.length() > ((maxBytes + 2) / 3) * 4
            || !value.matches("(?:[A-Za-z0-9+/]{4})*(?:[A-Za-z0-9+/]{2}==|[A-Za-z0-9+/]{3}=)?")) {
            throw invalid("Lizenzfeld ist kein kanonisches Base64.");
        }
        byte[] bytes = codec.decode(value.replace('+', '-').replace('/', '_').replace("=", ""));
        // Re-encoding must reproduce the input exactly. 'QR==' and 'QQ==' both carry the byte 'A',
        // but only 'QQ==' survives this check if the codec decodes both, so each byte string has
        // one accepted spelling.
        if (bytes.length > maxBytes || !standardBase64(bytes, codec).equals(value)) {
            throw invalid("Lizenzfeld ist nicht eindeutig kodiert.");
        }
        return bytes;
    }

    /**
     * The length counts UTF-16 chars, so a character outside the BMP uses two of the limit, and a
     * null value is reported as too long. Tab, LF and CR are allowed; other C0 controls, DEL and
     * lone surrogates are rejected.
     */
    static String validatePersonal(String key, String value, int limit) {
        if (value == null || value.length() > limit) {
            throw invalid("Persoenliches Feld ist zu lang: " + key);
        }
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c < 0x20 && c != '\t' && c != '\n' && c != '\r') || c == 0x7F
                || (Character.isHighSurrogate(c)
                    && (i + 1 >= value.length() || !Character.isLowSurrogate(value.charAt(i + 1))))
                || Character.isLowSurrogate(c)) {
                throw invalid("Persoenliches Feld enthaelt ungueltige Zeichen: " + key);
            }
            // Ein gueltiges Surrogatpaar wird als Ganzes uebersprungen.
            if (Character.isHighSurrogate(c)) {
                i++;
            }
        }
        return value;
    }

    /**
     * Only second-precision UTC text is accepted. The regex fixes the shape, the strict parser
     * checks ranges, and formatting back must give the same text, so month 13 or hour 24 fails.
     */
    private static long utc(String value) {
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}Z")) {
            throw invalid("Lizenzdatum ist ungueltig.");
        }
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        format.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date date = format.parse(value, position);
        if (date == null || position.getIndex() != value.length() || !format.format(date).equals(value)) {
            throw invalid("Lizenzdatum ist ungueltig.");
        }
        return date.getTime();
    }

    static BMLicenseV5 verify(
        byte[] raw, byte[] rootPublicKey, String installationId, BMDeactivationReceipt.Codec codec
    ) throws Exception {
        if (raw == null || raw.length == 0 || raw.length > 128 * 1024) {
            throw invalid("Lizenzdatei fehlt oder ist zu gross.");
        }
        String exact = utf8(raw);
        // Exactly one LF must end the file: a missing final LF and a trailing blank line both
        // fail.
        if (!exact.endsWith("\n") || exact.endsWith("\n\n")) {
            throw invalid("Lizenzdatei benoetigt unveraenderte LF-Zeilenenden.");
        }
        // CR and every other control except LF are rejected, so CRLF files fail and no field can
        // hide a line break.
        for (int i = 0; i < exact.length(); i++) {
            if (Character.isISOControl(exact.charAt(i)) && exact.charAt(i) != '\n') {
                throw invalid("Lizenzdatei enthaelt Steuerzeichen.");
            }
        }
        // The final LF is dropped first; limit -1 keeps empty strings, so an empty line still
        // counts as a field and the count check stays exact.
        String[] lines = exact.substring(0, exact.length() - 1).split("\n", -1);
        String[] fields = new String[KEYS.length];
        if (lines.length != KEYS.length) {
            throw invalid("Falsche Anzahl Lizenzfelder.");
        }
        for (int i = 0; i < lines.length; i++) {
            String prefix = KEYS[i] + "=";
            if (!lines[i].startsWith(prefix)) {
                throw invalid("Lizenzfelder fehlen oder stehen in falscher Reihenfolge.");
            }
            fields[i] = lines[i].substring(prefix.length());
            if (!fields[i].equals(fields[i].trim())) {
                throw invalid("Lizenzfeld enthaelt Rand-Leerzeichen.");
            }
        }
        // LICENSE_ID must be 'BM-L-' plus SHOOTER_ID. CUSTOMER_ID has at most 128 chars, starts
        // and ends alphanumeric and has no '..'. Workstations and server permission must both be
        // '0'.
        if (!fields[0].equals("BS-LIZENZ-5") || !fields[1].equals("BM")
            || !fields[4].equals("APP")
            || !fields[2].matches("[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")
            || !fields[3].matches("A[0-9]{5,10}")
            || !fields[5].matches("[0-9a-f]{64}")
            || !fields[6].matches("[0-9]{7}-[0-9]{7}")
            || !fields[7].equals("BM-L-" + fields[6])
            || fields[8].length() > 128
            || !fields[8].matches("[A-Za-z0-9](?:[A-Za-z0-9._-]*[A-Za-z0-9])?")
            || fields[8].contains("..")
            || !fields[21].equals("VOLLVERSION") || !fields[22].equals("0")
            || !fields[23].equals("0") || !fields[27].equals("RSA-SHA256")) {
            throw invalid("Die Lizenz gehoert nicht zur BM-Vollversion oder enthaelt ungueltige Rechte.");
        }
        if (installationId == null || !fields[5].equals(installationId)) {
            throw new BMActivationPackage.InvalidActivation(
                "BM_LICENSE_OTHER_INSTALLATION", "Die Lizenz gehoert zu einem anderen Geraet.");
        }
        // Both times are parsed to check their format; VALID_FROM must then equal ISSUED, and
        // VALID_UNTIL must be '-'.
        long issuedAt = utc(fields[26]);
        utc(fields[24]);
        if (!fields[24].equals(fields[26]) || !fields[25].equals("-")) {
            throw invalid("Gueltigkeitsangaben passen nicht zur Vollversion.");
        }
        Map<String, String> personal = new LinkedHashMap<>();
        for (int i = 0; i < PERSONAL.length; i++) {
            String key = PERSONAL[i];
            String encoded = fields[i + 9];
            // The byte cap is four times the char limit, which is enough UTF-8 for any text within
            // it; the exact char limit is checked after decoding.
            byte[] bytes = standardDecode(encoded, LIMITS[i] * 4, codec);
            personal.put(key, validatePersonal(key, utf8(bytes), LIMITS[i]));
        }
        // Names must not be blank after trim, and fullName must equal first and last name joined
        // by one space and trimmed: 'A' and 'B' give 'A B'.
        if (personal.get("firstName").trim().isEmpty()
            || personal.get("lastName").trim().isEmpty()
            || personal.get("organizationName").trim().isEmpty()
            || !personal.get("fullName").equals(
                (personal.get("firstName") + " " + personal.get("lastName")).trim())) {
            throw invalid("Signierter Name oder Verein ist unvollstaendig.");
        }
        // A 2048-bit RSA signature is 256 bytes; shorter decodings fail here, and longer ones
        // already fail in standardDecode.
        byte[] signature = standardDecode(fields[28], 256, codec);
        if (signature.length != 256) {
            throw invalid("Lizenzsignatur hat eine falsche Laenge.");
        }
        RSAPublicKey issuerKey = (RSAPublicKey) KeyFactory.getInstance("RSA")
            .generatePublic(new X509EncodedKeySpec(rootPublicKey));
        if (issuerKey.getModulus().bitLength() != 2048) {
            throw invalid("Ausstellerpruefschluessel muss RSA-2048 verwenden.");
        }
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(issuerKey);
        // The signed data is the first 28 lines joined with LF, without the SIGNATURE line and
        // without a final LF.
        String signed = "";
        for (int i = 0; i < fields.length - 1; i++) {
            signed += (i == 0 ? "" : "\n") + lines[i];
        }
        verifier.update(signed.getBytes(StandardCharsets.UTF_8));
        if (!verifier.verify(signature)) {
            throw new BMActivationPackage.InvalidActivation(
                "BM_LICENSE_SIGNATURE", "Die digitale Lizenzsignatur ist ungueltig.");
        }
        return new BMLicenseV5(fields, exact, personal, issuedAt);
    }

    /**
     * A missing installationId key counts as a match, and a shooterId that is absent, empty or '-'
     * is not checked. Personal keys are compared only when the request has them, and a key mapped
     * to null is a mismatch.
     */
    void assertRequestMatches(Map<String, String> request, boolean nameFieldsOnly) {
        String requestInstallation = request.containsKey("installationId")
            ? request.get("installationId") : installationId;
        String requestShooter = request.containsKey("shooterId")
            ? request.get("shooterId") : "";
        if (!installationId.equals(requestInstallation)
            || !(requestShooter.isEmpty() || requestShooter.equals("-")
                || shooterId.equals(requestShooter))) {
            throw new BMActivationPackage.InvalidActivation(
                "BM_LICENSE_REQUEST_MISMATCH", "Lizenz und gespeicherte Anfrage gehoeren nicht zusammen.");
        }
        for (int i = 0; i < PERSONAL.length; i++) {
            String key = PERSONAL[i];
            // Bei nameFieldsOnly werden nur Vor-, Nach- und Vollname verglichen.
            if ((!nameFieldsOnly || i < 3) && request.containsKey(key)
                && !personal.get(key).equals(request.get(key))) {
                throw new BMActivationPackage.InvalidActivation(
                    "BM_LICENSE_REQUEST_MISMATCH",
                    "Die signierten Angaben weichen von der gespeicherten Anfrage ab. " +
                    "Bitte die Angaben mit dem Aussteller klaeren.");
            }
        }
    }
}
