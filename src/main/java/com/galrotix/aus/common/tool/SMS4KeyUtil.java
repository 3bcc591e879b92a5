package com.galrotix.aus.common.tool;

import java.nio.charset.StandardCharsets;

import org.bouncycastle.crypto.InvalidCipherTextException;
import org.bouncycastle.crypto.engines.SM4Engine;
import org.bouncycastle.crypto.paddings.PaddedBufferedBlockCipher;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * SM4 (ECB, PKCS#7 padding) decryption of the hex text that the UI sends, with the default key
 * that the UI and this class share.
 */
public class SMS4KeyUtil {
    /** The 16-byte SM4 key shared with the UI. */
    static final byte[] DEFAULT_KEY = "aus-sm4-default!".getBytes(StandardCharsets.UTF_8);

    public static String decodeWithDefaultKey(String hex) {
        PaddedBufferedBlockCipher cipher = new PaddedBufferedBlockCipher(new SM4Engine());
        cipher.init(false, new KeyParameter(DEFAULT_KEY));
        byte[] input = Interconversion.hexStringToByte(hex);
        byte[] output = new byte[cipher.getOutputSize(input.length)];
        int length = cipher.processBytes(input, 0, input.length, output, 0);
        try {
            length += cipher.doFinal(output, length);
        } catch (InvalidCipherTextException e) {
            throw new IllegalArgumentException("not SM4 text of the default key", e);
        }
        return new String(output, 0, length, StandardCharsets.UTF_8);
    }
}
