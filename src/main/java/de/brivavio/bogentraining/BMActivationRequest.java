/*
 * Validates a text request file against this installation and extracts its personal data. verify
 * checks the framing, then that the 24 lines carry the expected keys in order, then the field
 * formats, then a SHA-256 over every line before the last. Base64 personal fields are decoded and
 * validated through BMLicenseV5 helpers. A license text with a fixed layout is then assembled and
 * passed, together with the proof, to BMDeactivationReceipt.requireV5ReceiptBudget. The returned
 * insertion-ordered map holds the personal fields plus fullName, installationId, shooterId,
 * requestId, kind and proof.
 */
package de.brivavio.bogentraining;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

final class BMActivationRequest {
    /**
     * Order matters: the lines must carry these keys in exactly this sequence, and verify reads
     * the values by position.
     */
    static final String[] KEYS = {"FORMAT","REQUEST_ID","PRODUCT","VISIBLE_VERSION",
        "BUILD","INSTALLATION_ID","KIND","SHOOTER_ID","FIRST_NAME_B64",
        "LAST_NAME_B64","STREET_B64","POSTAL_CODE_B64","CITY_B64","EMAIL_B64",
        "PHONE_B64","ORGANIZATION_NAME_B64","ORGANIZATION_POSTAL_CODE_B64",
        "ORGANIZATION_CITY_B64","ORGANIZATION_EMAIL_B64",
        "CUSTOMER_REFERENCE_B64","ORDER_REFERENCE_B64","ADDITIONAL_CLIENTS",
        "DEACTIVATION_PROOF_B64","SHA256"};

    static Map<String,String> verify(String text,String installationId,
        byte[] proof,BMDeactivationReceipt.Codec codec)throws Exception{
        // Rejects null, text over 65536 UTF-8 bytes, carriage returns, and anything that does not
        // end in exactly one newline.
        if(text==null||text.getBytes(StandardCharsets.UTF_8).length>65536||
            !text.endsWith("\n")||text.endsWith("\n\n")||text.indexOf('\r')>=0)
            throw BMLicenseV5.invalid("Die Anfrage muss eine vollstaendige unveraenderte LZM-Datei sein.");
        // The final newline is dropped before splitting with -1, so empty lines still count as
        // fields and a blank line makes the count differ from 24.
        String[]lines=text.substring(0,text.length()-1).split("\n",-1);
        String[]values=new String[KEYS.length];
        if(lines.length!=values.length)
            throw BMLicenseV5.invalid("Die Anfrage ist unvollstaendig.");
        for(int i=0;i<values.length;i++){if(!lines[i].startsWith(KEYS[i]+"="))
            throw BMLicenseV5.invalid("Die Anfragefelder sind ungueltig.");
            values[i]=lines[i].substring(KEYS[i].length()+1);
            // Surrounding whitespace in any value is refused rather than trimmed.
            if(!values[i].equals(values[i].trim()))
                throw BMLicenseV5.invalid("Die Anfragefelder sind nicht kanonisch.");}
        // Besides the formats, the installation id must equal the argument exactly, including
        // case. kind must be ACTIVATION or MOVE, the shooter id may be a single dash, and
        // ADDITIONAL_CLIENTS must be 0.
        if(!values[0].equals("BS-LZM-REQUEST-1")||!values[1].matches(
            "[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")||
            values[1].equals("00000000-0000-0000-0000-000000000000")||
            !values[2].equals("BM")||!values[3].matches(
                "[0-9]+\\.[0-9]+\\.[0-9]+\\.[0-9]+")||
            !values[4].matches("A[0-9]{5,10}")||
            !values[5].equals(installationId)||!(values[6].equals("ACTIVATION")||
                values[6].equals("MOVE"))||!(values[7].equals("-")||
                values[7].matches("[0-9]{7}-[0-9]{7}"))||
            !values[21].equals("0"))
            throw BMLicenseV5.invalid("Die Anfrage passt nicht zu dieser BM-Installation.");
        StringBuilder body=new StringBuilder();
        // The hashed body is every line except the SHA256 one, each followed by a newline, which
        // reproduces the text up to that line. The digest is compared as lower-case hex; for
        // example, byte 0x0A becomes "0a".
        for(int i=0;i<lines.length-1;i++)body.append(lines[i]).append('\n');
        byte[]digest=MessageDigest.getInstance("SHA-256")
            .digest(body.toString().getBytes(StandardCharsets.UTF_8));
        StringBuilder actual=new StringBuilder();
        for(byte b:digest)actual.append(String.format(Locale.ROOT,"%02x",b&255));
        if(!actual.toString().equals(values[23]))
            throw BMLicenseV5.invalid("Die Anfrage-Pruefsumme ist ungueltig.");
        // offset starts at 8, the first personal field, and advances only for entries that are
        // read. Index 2 of PERSONAL reads no line and is skipped.
        Map<String,String>personal=new LinkedHashMap<>();int offset=8;
        for(int index=0;index<BMLicenseV5.PERSONAL.length;index++){
            if(index==2)continue;
            String key=BMLicenseV5.PERSONAL[index];
            // Each value is decoded with a byte cap of four times its character limit and then
            // validated against that limit. A result that is empty after trimming fails.
            personal.put(key,BMLicenseV5.validatePersonal(key,BMLicenseV5.utf8(
                    BMLicenseV5.standardDecode(values[offset++],BMLicenseV5.LIMITS[index]*4,
                        codec)),BMLicenseV5.LIMITS[index]));
            if(personal.get(key).trim().isEmpty())throw BMLicenseV5.invalid(
                "Alle Personen- und Vereinsangaben muessen ausgefuellt sein.");
        }
        for(String key:new String[]{"email","organizationEmail"})
            if(!personal.get(key).matches("[^\\s@]+@[^\\s@]+\\.[^\\s@]+"))
                throw BMLicenseV5.invalid("Die Anfrage benoetigt gueltige E-Mail-Adressen.");
        // fullName joins the first and last names with a space and is checked against a limit of
        // 250.
        personal.put("fullName",(personal.get("firstName")+" "+personal.get("lastName")).trim());
        BMLicenseV5.validatePersonal("fullName",personal.get("fullName"),250);
        // The customer and order references are decoded and validated but may be empty, and they
        // are not stored in the result. Their byte caps of 480 and 640 keep the same four-to-one
        // ratio to their limits.
        BMLicenseV5.validatePersonal("customerReference",
            BMLicenseV5.utf8(BMLicenseV5.standardDecode(values[19],480,codec)),120);
        BMLicenseV5.validatePersonal("orderReference",
            BMLicenseV5.utf8(BMLicenseV5.standardDecode(values[20],640,codec)),160);
        // ACTIVATION requires an empty proof, while MOVE requires one starting with BSMOVE1.
        String decodedProof=BMLicenseV5.utf8(BMLicenseV5.standardDecode(values[22],
            16384,codec));
        if((values[6].equals("ACTIVATION")&&!decodedProof.isEmpty())||
            (values[6].equals("MOVE")&&!decodedProof.startsWith("BSMOVE1.")))
            throw BMLicenseV5.invalid("Die Anfrage enthaelt keinen passenden Umzugsnachweis.");
        // The first nine BMLicenseV5.KEYS take these values: the request's version and build, this
        // installation, fixed nine-digit identifiers and 128 C characters. The next twelve take
        // base64 of PERSONAL entries 0 to 11, and fixed lines follow, ending with the base64 of
        // 256 zero bytes.
        String[]notice={"BS-LIZENZ-5","BM",values[3],values[4],"APP",
            installationId,"9999999-9999999","BM-L-9999999-9999999",
            repeat('C',128)};
        StringBuilder noticeBuilder=new StringBuilder();
        for(int i=0;i<9;i++)
            noticeBuilder.append(BMLicenseV5.KEYS[i]).append('=').append(notice[i]).append('\n');
        for(int i=0;i<12;i++)
            noticeBuilder.append(BMLicenseV5.KEYS[i+9]).append('=')
                .append(BMLicenseV5.standardBase64(personal.get(BMLicenseV5
                    .PERSONAL[i]).getBytes(StandardCharsets.UTF_8),codec)).append('\n');
        noticeBuilder.append("LICENSE_TYPE=VOLLVERSION\nADDITIONAL_WORKSTATIONS=0\n"+
            "SERVER_PERMISSION=0\nVALID_FROM_UTC=9999-12-31T23:59:59Z\n"+
            "VALID_UNTIL_UTC=-\nISSUED_UTC=9999-12-31T23:59:59Z\n"+
            "SIGNATURE_ALGORITHM=RSA-SHA256\nSIGNATURE=")
            .append(BMLicenseV5.standardBase64(new byte[256],codec)).append('\n');
        // Throws if the assembled text, license id and proof fail the receipt check; it runs only
        // after every field above has passed.
        BMDeactivationReceipt.requireV5ReceiptBudget(noticeBuilder.toString(),
            installationId,"BM-L-9999999-9999999",proof,codec);
        // Adds the request metadata to the map; the proof is returned as decoded text.
        personal.put("installationId",installationId);personal.put("shooterId",values[7]);
        personal.put("requestId",values[1]);personal.put("kind",values[6]);
        personal.put("proof",decodedProof);
        return personal;
    }
    /**
     * Builds a string of count copies of value; a count of zero or less gives an empty string.
     */
    private static String repeat(char value,int count){StringBuilder b=new StringBuilder();
        for(int i=0;i<count;i++)b.append(value);return b.toString();}
}
