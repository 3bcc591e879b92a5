package com.galrotix.aus.common.tool;

import java.io.ByteArrayOutputStream;
import java.security.Key;
import java.security.KeyFactory;
import java.security.interfaces.RSAKey;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA encryption of transport bodies with the public key a server hands out (X.509 encoded).
 * A body longer than one RSA block is encrypted block by block and the blocks are joined.
 */
public class RSACoder {
    public static final String KEY_ALGORITHM = "RSA";
    /** PKCS#1 v1.5 padding takes 11 bytes of each block. */
    private static final int PADDING_BYTES = 11;

    public static byte[] encryptByPublicKey(byte[] data, byte[] key) throws Exception {
        Key publicKey = KeyFactory.getInstance(KEY_ALGORITHM).generatePublic(new X509EncodedKeySpec(key));
        Cipher cipher = Cipher.getInstance(KEY_ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        int block = ((RSAKey) publicKey).getModulus().bitLength() / 8 - PADDING_BYTES;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int offset = 0; offset < data.length; offset += block) {
            out.write(cipher.doFinal(data, offset, Math.min(block, data.length - offset)));
        }
        return out.toByteArray();
    }
}
