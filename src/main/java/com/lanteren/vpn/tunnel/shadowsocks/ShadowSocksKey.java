/*
 * Derives a fixed-length key from a password and exposes it as a raw SecretKey. The key bytes come
 * from chained MD5 digests of the password, cut to the requested size.
 */
package com.lanteren.vpn.tunnel.shadowsocks;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.logging.Logger;

import javax.crypto.SecretKey;

public class ShadowSocksKey implements SecretKey {
    private Logger logger = Logger.getLogger(ShadowSocksKey.class.getName());

    private int keySize;
    private byte[] key;

    public ShadowSocksKey(String password, int keyBytes) {
        this.keySize = keyBytes;
        this.key = deriveKey(password);
    }


    /**
     * Fills 32 bytes as MD5(password) followed by MD5(MD5(password) + password); each digest is 16
     * bytes, so the loop runs twice. A keySize of 16 returns only the first digest, and a keySize
     * above 32 makes the copy into res throw. If getInstance throws, the key is null.
     */
    private byte[] deriveKey(String password) {
        byte[] m = new byte[32];
        byte[] passwordBytes = null;
        MessageDigest md = null;
        try {
            md = MessageDigest.getInstance("MD5");
            passwordBytes = password.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            logger.info("ShadowSocksKey: Unsupported string encoding");
        } catch (Exception ignored) {
            return null;
        }
        int i = 0, j = 0;
        byte[] k = null, data = null;
        while (i < m.length) {
            if (i == 0) {
                k = md.digest(passwordBytes);
                // Allocated once; each later round overwrites it with the previous digest followed
                // by the password bytes.
                data = new byte[k.length + passwordBytes.length];
            } else {
                System.arraycopy(k, 0, data, 0, k.length);
                System.arraycopy(passwordBytes, 0, data, k.length, passwordBytes.length);
                k = md.digest(data);
            }
            j = k.length;
            System.arraycopy(k, 0, m, i, j);
            i += j;
        }

        if (keySize != 32) {
            byte[] res = new byte[keySize];
            System.arraycopy(m, 0, res, 0, res.length);
            return res;
        }
        return m;
    }

    @Override
    public byte[] getEncoded() {
        return key;
    }

    @Override
    public String getAlgorithm() {
        return "shadowsocks";
    }

    @Override
    public String getFormat() {
        return "RAW";
    }
}
