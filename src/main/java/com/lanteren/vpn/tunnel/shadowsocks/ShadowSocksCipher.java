/*
 * Encrypts and decrypts one connection's byte stream with AES-CFB, keeping separate state for each
 * direction so every call continues the stream where the previous one stopped. The sending side is
 * set up on the first encrypt, which prepends its fresh IV; the receiving side gathers the peer's
 * IV across as many decrypt calls as it takes. Both sides use the inner Cfb, so after the IV each
 * output is exactly as long as its input.
 */
package com.lanteren.vpn.tunnel.shadowsocks;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES CFB stream cipher of one connection: a random IV goes before the first bytes sent, and
 * the peer's IV is read before the first bytes received, which may arrive in parts.
 */
public class ShadowSocksCipher {
    private static final int IV_LENGTH = 16;
    private final ShadowSocksKey key;
    private Cfb encryptor;
    private Cfb decryptor;
    private final byte[] decryptIv = new byte[IV_LENGTH];
    private int decryptIvLength;

    public ShadowSocksCipher(ShadowSocksKey key) {
        this.key = key;
    }

    public byte[] encrypt(byte[] data) {
        if (encryptor != null) {
            return encryptor.update(data, 0, data.length, true);
        }
        byte[] iv = new byte[IV_LENGTH];
        new SecureRandom().nextBytes(iv);
        encryptor = new Cfb(key, iv);
        byte[] out = new byte[IV_LENGTH + data.length];
        System.arraycopy(iv, 0, out, 0, IV_LENGTH);
        byte[] encrypted = encryptor.update(data, 0, data.length, true);
        System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
        return out;
    }

    public byte[] decrypt(byte[] data) {
        if (decryptor != null) {
            return decryptor.update(data, 0, data.length, false);
        }
        // Takes only what the IV still lacks: with 10 IV bytes held and a 20-byte packet, 6 bytes
        // complete the IV and the other 14 are decrypted below.
        int taken = Math.min(IV_LENGTH - decryptIvLength, data.length);
        System.arraycopy(data, 0, decryptIv, decryptIvLength, taken);
        decryptIvLength += taken;
        if (decryptIvLength < IV_LENGTH) {
            // The IV is still incomplete, so there is no plaintext yet; callers get an empty
            // array, never null.
            return new byte[0];
        }
        decryptor = new Cfb(key, decryptIv);
        return decryptor.update(data, taken, data.length - taken, false);
    }

    /** CFB with 128-bit feedback, a byte at a time (the JDK's AES/CFB holds back partial blocks). */
    private static class Cfb {
        private final Cipher aes;
        private final byte[] register = new byte[IV_LENGTH];
        private byte[] stream;
        private int position = IV_LENGTH;

        Cfb(ShadowSocksKey key, byte[] iv) {
            try {
                aes = Cipher.getInstance("AES/ECB/NoPadding");
                // CFB only ever encrypts the register, so one encrypt-mode AES serves decryption
                // too; ECB without padding maps each 16-byte register to exactly one block.
                aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getEncoded(), "AES"));
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException(e);
            }
            System.arraycopy(iv, 0, register, 0, IV_LENGTH);
        }

        byte[] update(byte[] in, int offset, int length, boolean encrypt) {
            byte[] out = new byte[length];
            for (int i = 0; i < length; i++) {
                if (position == IV_LENGTH) {
                    try {
                        stream = aes.doFinal(register);
                    } catch (GeneralSecurityException e) {
                        throw new IllegalStateException(e);
                    }
                    position = 0;
                }
                out[i] = (byte) (in[offset + i] ^ stream[position]);
                // Feedback is always ciphertext: the output byte when encrypting, the input byte
                // when decrypting, so after 16 bytes the register holds the last ciphertext block
                // and both peers stay in step.
                register[position++] = encrypt ? out[i] : in[offset + i];
            }
            return out;
        }
    }
}
