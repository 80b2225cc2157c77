/*
 * Converts between bytes and lowercase hex text, and computes a CRC-16 and an MD5 hex digest.
 */
package terminal.tools;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HexTools {

    // lowercase hex of the first len bytes
    public static String getHexString(byte[] b, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < len; i++) {
            // Masking with 0xff keeps negative bytes to two digits, so (byte) 0xff gives ff rather
            // than a sign-extended value.
            sb.append(String.format("%02x", b[i] & 0xff));
        }
        return sb.toString();
    }

    // hex text of either case to bytes
    public static byte[] fromHexString(String s) {
        // An odd-length string loses its last character, and a pair that is not hex throws
        // NumberFormatException.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    // CRC-16, polynomial 0x1021, initial value 0
    public static int crc16(byte[] b) throws UnsupportedEncodingException {
        int crc = 0;
        for (byte c : b) {
            crc ^= (c & 0xff) << 8;
            for (int i = 0; i < 8; i++) {
                // Bits are shifted out from the top and can grow past bit 15, so the final mask
                // keeps only the low 16 bits.
                crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    // signature hash: hex MD5 of the text
    public static String md5Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
            return getHexString(d, d.length);
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            // Either failure yields an empty string instead of an exception.
            return "";
        }
    }
}
