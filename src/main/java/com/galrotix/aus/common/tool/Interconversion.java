package com.galrotix.aus.common.tool;

/**
 * Conversions between hex text and bytes.
 */
public class Interconversion {

    /**
     * Two hex digits a byte, upper or lower case: "0aFF" gives {0x0a, (byte) 0xff}.
     */
    public static byte[] hexStringToByte(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
