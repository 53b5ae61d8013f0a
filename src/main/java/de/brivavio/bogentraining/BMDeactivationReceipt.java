/*
 * Builds and checks signed proofs that a device gave up its product licence. createAndCommit
 * checks the original licence against the device key. It then writes a fixed-order text proof,
 * signs it with the device private key and verifies the token it just built. Only after that does
 * it hand the token to the Commit callback. verify and verifyDeviceProof parse that token
 * strictly, rebuild the device key from the embedded modulus and tie the proof back to the
 * original licence text through hashes. Callers supply byte/text conversion through Codec, and all
 * rejections surface as InvalidMove with a category code.
 */
package de.brivavio.bogentraining;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.UUID;

/** Creates and verifies offline deactivation receipts. */
final class BMDeactivationReceipt {
    /**
     * URL-safe base64 alphabet, indexed by a 6-bit value; base64Url uses it for the fingerprint,
     * the rights values and the proof fields.
     */
    private static final String ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
    /**
     * The exact order of the proof lines; createAndCommit writes them in this order, and
     * verifyDeviceProof requires exactly these 13 lines, in this order, with nothing else.
     */
    private static final String[] PROOF_FIELDS = {
            "Format", "Product", "Role", "LicenseIdB64", "OldInstallationId",
            "OldLicenseSha256", "RightsSha256", "MoveId", "DeactivatedUtc",
            "DemoStartedUtc", "Deactivated", "DeviceModulus", "DeviceExponent"
    };

    /**
     * decodePart requires encode(decode(v)) to give back v exactly, so any alternate spelling of
     * the same bytes is rejected.
     */
    interface Codec { byte[] decode(String value); String encode(byte[] data); }
    /**
     * Called only after the new token has passed verify; if it throws, createAndCommit throws too
     * and returns no token.
     */
    interface Commit { void save(String token, long deactivatedAt, long trialStartedAt)
            throws Exception; }

    /**
     * Values taken from a proof whose structure, key binding and device signature have all been
     * checked.
     */
    static final class Verified {
        final String installationId;
        final String licenseId;
        final String transferId;
        final long deactivatedAt;
        final long trialStartedAt;
        final String oldLicenseSha256;
        final String rightsSha256;
        final byte[] devicePublicDer;
        Verified(String installationId, String licenseId, String transferId,
                 long deactivatedAt, long trialStartedAt, String oldLicenseSha256,
                 String rightsSha256, byte[] devicePublicDer) {
            this.installationId = installationId;
            this.licenseId = licenseId;
            this.transferId = transferId;
            this.deactivatedAt = deactivatedAt;
            this.trialStartedAt = trialStartedAt;
            this.oldLicenseSha256 = oldLicenseSha256;
            this.rightsSha256 = rightsSha256;
            // Cloned so that later changes to the caller's array cannot alter the verified key
            // bytes.
            this.devicePublicDer = devicePublicDer.clone();
        }
    }

    /**
     * code gives the failure category, for example BM_MOVE_FORMAT from invalid() or
     * BM_MOVE_SIGNATURE for a bad signature; message is the user-facing text.
     */
    static final class InvalidMove extends IllegalArgumentException {
        final String code;
        InvalidMove(String code, String message) { super(message); this.code = code; }
    }

    /**
     * Unpadded base64url: each 3-byte group gives 4 characters, and a final short group gives 2
     * characters for 1 byte or 3 for 2. For example, 2 bytes need (2*4+2)/3 = 3 characters, which
     * is also the starting capacity.
     */
    private static String base64Url(byte[] data) {
        StringBuilder result = new StringBuilder((data.length * 4 + 2) / 3);
        for (int index = 0; index < data.length; index += 3) {
            int first = data[index] & 0xff;
            int second = index + 1 < data.length ? data[index + 1] & 0xff : 0;
            int third = index + 2 < data.length ? data[index + 2] & 0xff : 0;
            result.append(ALPHABET.charAt(first >>> 2));
            result.append(ALPHABET.charAt(((first & 3) << 4) | (second >>> 4)));
            // Characters are only written for bytes that exist, so no padding characters are ever
            // added.
            if (index + 1 < data.length) {
                result.append(ALPHABET.charAt(((second & 15) << 2) | (third >>> 6)));
            }
            if (index + 2 < data.length) result.append(ALPHABET.charAt(third & 63));
        }
        return result.toString();
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Lowercase hex of 64 characters, which is the form the [0-9a-f]{64} checks in
     * verifyDeviceProof expect.
     */
    private static String sha256(byte[] data) throws Exception {
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data);
        StringBuilder result = new StringBuilder(64);
        for (byte value : digest) result.append(String.format(Locale.ROOT, "%02x", value & 255));
        return result.toString();
    }

    private static InvalidMove invalid(String message) {
        return new InvalidMove("BM_MOVE_FORMAT", message);
    }

    private static RSAPublicKey requireDeviceKey(byte[] publicDer) throws Exception {
        // The size cap is applied before parsing, so oversized input never reaches the KeyFactory.
        if (publicDer == null || publicDer.length > 1024) throw invalid("Ungueltiger Installationspruefschluessel.");
        RSAPublicKey key = (RSAPublicKey) KeyFactory.getInstance("RSA")
                .generatePublic(new X509EncodedKeySpec(publicDer));
        // Only 2048-bit RSA keys with public exponent 65537 are accepted, which is what lets the
        // proof carry a fixed DeviceExponent value.
        if (key.getModulus().bitLength() != 2048
                || !key.getPublicExponent().equals(BigInteger.valueOf(65537)))
            throw invalid("Installationspruefschluessel muss RSA-2048 mit Exponent 65537 verwenden.");
        return key;
    }

    private static byte[] modulus(RSAPublicKey key) {
        // BigInteger.toByteArray adds a leading zero byte when the top bit is set, so a full
        // 2048-bit modulus comes back as 257 bytes. Stripping that byte gives exactly 256 bytes.
        byte[] raw = key.getModulus().toByteArray();
        if (raw.length == 257 && raw[0] == 0) raw = Arrays.copyOfRange(raw, 1, raw.length);
        // Requires a set top bit (a true 2048-bit value) and an odd last byte, so that the modulus
        // has exactly one 256-byte form.
        if (raw.length != 256 || (raw[0] & 0x80) == 0 || (raw[255] & 1) == 0)
            throw invalid("Installationsmodulus ist nicht kanonisch.");
        return raw;
    }

    /**
     * The same key always gives the same 64-character hex ID, because the hashed text depends only
     * on the modulus.
     */
    static String installationId(byte[] devicePublicDer) throws Exception {
        RSAPublicKey key = requireDeviceKey(devicePublicDer);
        String fingerprint = "BS-DEVICE-1\nBM\nAPP\n" + base64Url(modulus(key))
                + "\nAQAB";
        return sha256(utf8(fingerprint));
    }

    /**
     * Throws on malformed bytes instead of replacing them, so two different byte strings cannot
     * decode to the same text.
     */
    private static String strictUtf8(byte[] data) throws Exception {
        return StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(data)).toString();
    }

    /**
     * Cheap checks run before decoding. A length above twice maxBytes is rejected: for maxBytes
     * 256 that means more than 512 characters, while 256 bytes need only 342. The pattern rejects
     * empty text and padding characters.
     */
    private static byte[] decodePart(String value, Codec codec, int maxBytes) {
        if (value == null || value.length() > maxBytes * 2
                || !value.matches("[A-Za-z0-9_-]+"))
            throw invalid("Nachweisformat ist ungueltig.");
        byte[] data = codec.decode(value);
        // The round trip rejects encodings that decode to the same bytes but differ in text, such
        // as non-zero unused trailing bits.
        if (data.length > maxBytes || !codec.encode(data).equals(value))
            throw invalid("Nachweis ist nicht eindeutig kodiert.");
        return data;
    }

    static String canonicalActivation(String activation) {
        // Only spaces, tabs, CR and LF at both ends are removed, and null becomes empty. Inner
        // whitespace stays, so the hashed text keeps its inner layout.
        return activation == null ? "" : activation.replaceAll("^[ \\t\\r\\n]+|[ \\t\\r\\n]+$", "");
    }

    static BMActivationPackage verifyActivation(String activation,
                                                byte[] publicKey,
                                                String thisInstallationId,
                                                Codec codec) throws Exception {
        String package2 = canonicalActivation(activation);
        if (package2.length() > 16384)
            throw invalid("Originale BM-Lizenz ist zu gross.");
        // The -1 limit keeps empty trailing parts. "BM2A.x." therefore splits into three parts,
        // and decodePart then rejects the empty third part.
        String[] parts = package2.split("\\.", -1);
        // A wrong prefix or part count raises BMActivationPackage.InvalidActivation, not
        // InvalidMove.
        if (parts.length != 3 || !"BM2A".equals(parts[0]))
            throw new BMActivationPackage.InvalidActivation(
                    "BM_LICENSE_FORMAT", "Originale BM2A-Lizenz fehlt.");
        byte[] payload = decodePart(parts[1], codec, 12000);
        byte[] signature = decodePart(parts[2], codec, 256);
        return BMActivationPackage.verify(
                payload, signature, publicKey, thisInstallationId);
    }

    /** Without stored timestamps, the trial is taken to have started 45 days before now. */
    static long originalTrialStart(long stored, long installed, long now) {
        // The stored start wins, then the install time. Only when both are zero or less does it
        // fall back to now minus 45 days (3,888,000,000 ms), floored at 1 so that
        // createAndCommit's check for positive values passes.
        if (stored > 0L) return stored;
        if (installed > 0L) return installed;
        long trialDays = 45L;
        return Math.max(1L, now - trialDays * 86_400_000L);
    }

    static int daysRemaining(long trialStartedAt, long now) {
        int trialDays = 45;
        // Only whole elapsed days count, and a start in the future counts as zero elapsed. For
        // example, 10.5 days elapsed gives 10, so 35 days remain; 45 or more days gives 0.
        return (int) Math.max(0L,
                trialDays - Math.max(0L, now - trialStartedAt) / 86_400_000L);
    }

    static boolean isV5(String license) {
        // The match is on an exact prefix that includes the newline, so text with leading
        // whitespace is not V5 and takes the trimmed activation path.
        return license != null
                && license.startsWith("FORMAT=BS-LIZENZ-5\n");
    }

    static void requireV5ReceiptBudget(String license,
                                       String installationId,
                                       String licenseId,
                                       byte[] devicePublicDer,
                                       Codec codec) throws Exception {
        // Three conditions are checked: the licence size is measured in UTF-8 bytes, not
        // characters; the ID must fit the BM-L pattern; and the installation ID is recomputed from
        // the key. Every failure uses the same code.
        if (license == null
                || utf8(license).length > 16384
                || !licenseId.matches("BM-L-[0-9]{7}-[0-9]{7}")
                || !installationId(devicePublicDer).equals(installationId)) {
            throw new InvalidMove("BM_LICENSE_SIZE_BUDGET",
                    "Die BM-Lizenz ist zu umfangreich oder passt nicht zum "
                            + "Geraet. Der bisherige Zustand bleibt erhalten.");
        }
    }

    /**
     * Formats to whole seconds in UTC. Milliseconds are dropped, so the times a verified proof
     * carries can be up to 999 ms earlier than the values passed to commit.
     */
    private static String utc(long time) {
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(time));
    }

    private static long parseUtc(String value) {
        SimpleDateFormat source = new SimpleDateFormat(
                "yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.ROOT);
        source.setTimeZone(TimeZone.getTimeZone("UTC"));
        // Strict parsing, a full-string match and an identical reformatted string together allow
        // only one spelling for each instant. For example, a single-digit month would parse but
        // fails the comparison, because format writes two digits.
        source.setLenient(false);
        ParsePosition position = new ParsePosition(0);
        Date parsed = source.parse(value, position);
        if (parsed == null || position.getIndex() != value.length()
                || !source.format(parsed).equals(value))
            throw invalid("Ungueltiger Zeitpunkt im Nachweis.");
        return parsed.getTime();
    }

    private static String stringRight(String value) {
        // Marks string values with "s:", next to the "n:" and "b:" markers used for the number and
        // boolean rights, so values of different kinds cannot produce the same text.
        return "s:" + base64Url(utf8(value));
    }

    /** Hashes the rights as key=value lines sorted by key. */
    static String rightsHash(BMActivationPackage activation) throws Exception {
        // The TreeMap orders lines by key whatever the put order, so AdditionalWorkstations always
        // comes first and ShooterId last in the hashed text.
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("AdditionalWorkstations", "n:0");
        fields.put("Edition", stringRight("VOLLVERSION"));
        fields.put("LicenseId", stringRight(activation.licenseId));
        fields.put("Product", stringRight("BM"));
        fields.put("Role", stringRight("APP"));
        fields.put("ServerPermission", "b:0");
        fields.put("ShooterId", stringRight(activation.shooterId));
        StringBuilder canonical = new StringBuilder("BS-RIGHTS-1\n");
        for (Map.Entry<String, String> entry : fields.entrySet())
            canonical.append(entry.getKey()).append('=')
                    .append(entry.getValue()).append('\n');
        return sha256(utf8(canonical.toString()));
    }

    static String rightsHash(BMLicenseV5 license,
                             boolean includeCustomerId) throws Exception {
        TreeMap<String, String> fields = new TreeMap<>();
        fields.put("AdditionalWorkstations", "n:0");
        fields.put("Edition", stringRight("VOLLVERSION"));
        fields.put("LicenseId", stringRight(license.licenseId));
        fields.put("Product", stringRight("BM"));
        fields.put("Role", stringRight("APP"));
        fields.put("ServerPermission", "b:0");
        fields.put("ShooterId", stringRight(license.shooterId));
        // When present, LicensedCustomerId sorts after LicenseId and before Product, because 'I'
        // is less than 'd'. createAndCommit and verify both pass true, so their hashes match.
        if (includeCustomerId)
            fields.put("LicensedCustomerId",
                    stringRight(license.customerId));
        StringBuilder canonical =
                new StringBuilder("BS-RIGHTS-1\n");
        for (Map.Entry<String, String> entry : fields.entrySet())
            canonical.append(entry.getKey()).append('=')
                    .append(entry.getValue()).append('\n');
        return sha256(utf8(canonical.toString()));
    }

    /**
     * Creates and verifies the export first, then lets the caller commit storage.
     * If validation fails, commit is not called.
     */
    static String createAndCommit(String storedToken,
                                  boolean backupConfirmed,
                                  String installationId,
                                  String licenseId,
                                  String originalLicense,
                                  byte[] devicePublicDer,
                                  PrivateKey devicePrivateKey,
                                  byte[] publicKey,
                                  long trialStartedAt,
                                  long deactivatedAt,
                                  Codec codec,
                                  Commit commit) throws Exception {
        // Returns an existing token unchanged, with no checks and no commit, so repeated calls
        // give the same proof.
        if (storedToken != null && !storedToken.isEmpty()) return storedToken;
        if (!backupConfirmed)
            throw new InvalidMove("BM_MOVE_BACKUP_REQUIRED",
                    "Bitte zuerst die gespeicherte Datensicherung bestaetigen.");
        // Makes sure the given ID really belongs to this device key before anything else is
        // signed.
        if (!installationId(devicePublicDer).equals(installationId))
            throw new InvalidMove("BM_MOVE_LEGACY_UNSUPPORTED",
                    "Installations-ID und Geraeteschluessel passen nicht zusammen.");
        boolean v5 = isV5(originalLicense);
        // A V5 licence is hashed exactly as given, while other licences are trimmed first; verify
        // handles them the same way, so OldLicenseSha256 matches.
        if (!v5) {
            originalLicense = canonicalActivation(originalLicense);
        }
        String activationLicenseId;
        String rightsHash;
        if (v5) {
            BMLicenseV5 signedLicense = BMLicenseV5.verify(
                    utf8(originalLicense), publicKey, installationId, codec);
            activationLicenseId = signedLicense.licenseId;
            if (!activationLicenseId.equals(licenseId))
                throw invalid("Lizenzkennung stimmt nicht mit der Originalfreischaltung ueberein.");
            requireV5ReceiptBudget(originalLicense, installationId, licenseId,
                    devicePublicDer, codec);
            rightsHash = rightsHash(signedLicense, true);
        } else {
            BMActivationPackage signedActivation = verifyActivation(
                    originalLicense, publicKey, installationId, codec);
            activationLicenseId = signedActivation.licenseId;
            if (!activationLicenseId.equals(licenseId))
                throw invalid("Lizenzkennung stimmt nicht mit der Originalfreischaltung ueberein.");
            rightsHash = rightsHash(signedActivation);
        }
        // The times must be positive and in order, which matches verifyDeviceProof's rule that
        // deactivation is not before the trial start.
        if (deactivatedAt <= 0L || trialStartedAt <= 0L
                || deactivatedAt < trialStartedAt)
            throw invalid("Gespeicherter Lizenzzeitraum ist ungueltig.");

        // The lowercase text form of a random UUID matches the MoveId pattern, and a random UUID
        // is never all zeros.
        String transferId = UUID.randomUUID().toString();
        // Lines follow PROOF_FIELDS with a trailing newline. The licence ID is base64url-encoded
        // so that the field stays within printable ASCII with no spaces.
        byte[] proof = utf8("Format=BS-LICENSE-MOVE-1\nProduct=BM\nRole=APP"
                + "\nLicenseIdB64=" + base64Url(utf8(licenseId))
                + "\nOldInstallationId=" + installationId
                + "\nOldLicenseSha256=" + sha256(utf8(originalLicense))
                + "\nRightsSha256=" + rightsHash
                + "\nMoveId=" + transferId
                + "\nDeactivatedUtc=" + utc(deactivatedAt)
                + "\nDemoStartedUtc=" + utc(trialStartedAt)
                + "\nDeactivated=1"
                + "\nDeviceModulus=" + base64Url(modulus(requireDeviceKey(devicePublicDer)))
                + "\nDeviceExponent=AQAB\n");
        Signature signature = Signature.getInstance("SHA256withRSA");
        // Signed with the device private key, while verification uses a key rebuilt from the
        // modulus in the proof.
        signature.initSign(devicePrivateKey);
        signature.update(proof);
        String token = "BSMOVE1." + codec.encode(proof) + "."
                + codec.encode(signature.sign());
        // Runs the full check before storing anything. If the private key does not belong to
        // devicePublicDer, the signature check throws and commit is never called.
        verify(token, originalLicense, devicePublicDer, publicKey, codec);
        commit.save(token, deactivatedAt, trialStartedAt);
        return token;
    }

    static Verified verify(String token,
                           String originalLicense,
                           byte[] devicePublicDer,
                           byte[] publicKey,
                           Codec codec) throws Exception {
        // The token's own structure and signature are checked first; the binding to the caller's
        // key and licence comes after.
        Verified verified = verifyDeviceProof(token, codec);
        // Compares DER bytes, so the caller's key must encode exactly as the DER rebuilt from the
        // modulus; a different encoding of the same key fails.
        if (!Arrays.equals(devicePublicDer, verified.devicePublicDer))
            throw invalid("Der Nachweis gehoert zu einem anderen Geraeteschluessel.");
        String activationLicenseId;
        String rightsHash;
        // The branch is chosen from the licence text itself and trims only non-V5 text, just as
        // creation does, so the hashes can match.
        if (isV5(originalLicense)) {
            BMLicenseV5 signedLicense = BMLicenseV5.verify(
                    utf8(originalLicense), publicKey,
                    verified.installationId, codec);
            activationLicenseId = signedLicense.licenseId;
            rightsHash = rightsHash(signedLicense, true);
        } else {
            originalLicense = canonicalActivation(originalLicense);
            BMActivationPackage signedActivation = verifyActivation(
                    originalLicense, publicKey, verified.installationId, codec);
            activationLicenseId = signedActivation.licenseId;
            rightsHash = rightsHash(signedActivation);
        }
        // The proof must name the licence's ID and hold both the hash of the licence text and the
        // hash of its rights, so a proof cannot be reused with a different licence.
        if (!activationLicenseId.equals(verified.licenseId)
                || !sha256(utf8(originalLicense)).equals(verified.oldLicenseSha256)
                || !rightsHash.equals(verified.rightsSha256))
            throw invalid("Nachweis und signierte Originalrechte passen nicht zusammen.");
        return verified;
    }

    static Verified verifyDeviceProof(String token, Codec codec) throws Exception {
        // The token is limited to 16384 characters, well above the largest proof and signature
        // decodePart allows.
        if (token == null || token.length() > 16384) throw invalid("Nachweis ist zu gross oder fehlt.");
        String[] parts = token.split("\\.", -1);
        if (parts.length != 3 || !"BSMOVE1".equals(parts[0])) throw invalid("Kein BSMOVE1-Nachweis.");
        byte[] proof = decodePart(parts[1], codec, 8192);
        byte[] signature = decodePart(parts[2], codec, 256);
        // 256 bytes is the signature length for a 2048-bit RSA key.
        if (signature.length != 256) throw invalid("Nachweissignatur muss RSA-2048 verwenden.");
        String body = strictUtf8(proof);
        // Exactly one final newline is removed, and any CR rejects the body, so CRLF text fails.
        if (!body.endsWith("\n") || body.contains("\r"))
            throw invalid("Nachweis-Zeilenenden sind ungueltig.");
        // The -1 limit keeps empty lines, so an empty line counts as a line and then fails the
        // value check.
        String[] lines = body.substring(0, body.length() - 1).split("\n", -1);
        if (lines.length != PROOF_FIELDS.length)
            throw invalid("Nachweisfelder sind unvollstaendig.");
        Map<String, String> fields = new TreeMap<>();
        for (int index = 0; index < lines.length; index++) {
            String prefix = PROOF_FIELDS[index] + "=";
            if (!lines[index].startsWith(prefix))
                throw invalid("Nachweis-Feldreihenfolge ist ungueltig.");
            String value = lines[index].substring(prefix.length());
            // Each value must be non-empty printable ASCII with no spaces.
            if (!value.matches("[!-~]+"))
                throw invalid("Nachweisfeld ist nicht kanonisch.");
            fields.put(PROOF_FIELDS[index], value);
        }
        // All 13 keys were stored in the loop above, so none of these lookups returns null.
        if (!"BS-LICENSE-MOVE-1".equals(fields.get("Format"))
                || !"BM".equals(fields.get("Product"))
                || !"APP".equals(fields.get("Role"))
                || !"1".equals(fields.get("Deactivated"))
                || !"AQAB".equals(fields.get("DeviceExponent"))
                || !fields.get("OldInstallationId").matches("[0-9a-f]{64}")
                || !fields.get("OldLicenseSha256").matches("[0-9a-f]{64}")
                || !fields.get("RightsSha256").matches("[0-9a-f]{64}")
                || !fields.get("MoveId").matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")
                || UUID.fromString(fields.get("MoveId"))
                    .equals(new UUID(0L, 0L)))
            throw invalid("Nachweisinhalt passt nicht zu BM.");
        long movedAt = parseUtc(fields.get("DeactivatedUtc"));
        long trialStarted = parseUtc(fields.get("DemoStartedUtc"));
        if (movedAt < trialStarted) throw invalid("Deaktivierung liegt vor Demostart.");
        // The modulus is decoded again under the same canonical rules that modulus() applies on
        // creation.
        byte[] modulus = decodePart(fields.get("DeviceModulus"), codec, 256);
        if (modulus.length != 256 || (modulus[0] & 0x80) == 0 || (modulus[255] & 1) == 0)
            throw invalid("Installationsmodulus ist nicht kanonisch.");
        // The DER is rebuilt from the modulus with exponent 65537, so it does not depend on how
        // the signer encoded its key.
        byte[] devicePublicDer = KeyFactory.getInstance("RSA")
                .generatePublic(new RSAPublicKeySpec(new BigInteger(1, modulus),
                        BigInteger.valueOf(65537))).getEncoded();
        RSAPublicKey deviceKey = requireDeviceKey(devicePublicDer);
        // The installation ID and the modulus text must both match what this key produces, tying
        // OldInstallationId to the signing key.
        if (!installationId(devicePublicDer).equals(fields.get("OldInstallationId"))
                || !base64Url(modulus(deviceKey)).equals(fields.get("DeviceModulus")))
            throw invalid("Installations-ID und Pruefschluessel passen nicht zusammen.");
        // The licence ID is decoded strictly and must match the same pattern that
        // requireV5ReceiptBudget enforces.
        String licenseId = strictUtf8(decodePart(fields.get("LicenseIdB64"), codec, 192));
        if (!licenseId.matches("BM-L-[0-9]{7}-[0-9]{7}"))
            throw invalid("Der Nachweis enthaelt keine BM-Lizenzkennung.");
        // Checked last, over the exact proof bytes, after every field has been checked.
        Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(deviceKey);
        verifier.update(proof);
        if (!verifier.verify(signature))
            throw new InvalidMove("BM_MOVE_SIGNATURE",
                    "Digitale Signatur des Nachweises ist ungueltig.");
        // The times are the second-precision values parsed from the proof.
        return new Verified(fields.get("OldInstallationId"), licenseId,
                fields.get("MoveId"), movedAt, trialStarted,
                fields.get("OldLicenseSha256"), fields.get("RightsSha256"),
                devicePublicDer);
    }
}
