/*
 * Turns a byte array into a lowercase hex string.
 */
package free.vpn.unblock.proxy.agivpn.common.util;

public final class MD5Util {
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Two lowercase hex characters for each byte. */
    public static String toLowerCaseHex(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask makes the byte 0–255, so -1 becomes 255 and gives "ff".
            int v = bytes[i] & 0xFF;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0xF];
        }
        return new String(out);
    }
}
