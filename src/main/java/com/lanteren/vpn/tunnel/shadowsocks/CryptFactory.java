/*
 * Turns a method name into a cipher for one connection by choosing the AES key length in bytes
 * (16, 24 or 32) and deriving a key of that length from the password.
 */
package com.lanteren.vpn.tunnel.shadowsocks;

public class CryptFactory {

    /** A new cipher for one connection; the method is aes-128-cfb, aes-192-cfb or aes-256-cfb. */
    public static ShadowSocksCipher get(String method, String password) {
        switch (method) {
            case "aes-128-cfb":
                return new ShadowSocksCipher(new ShadowSocksKey(password, 16));
            case "aes-192-cfb":
                return new ShadowSocksCipher(new ShadowSocksKey(password, 24));
            case "aes-256-cfb":
                return new ShadowSocksCipher(new ShadowSocksKey(password, 32));
            default:
                // VpnManager.createProfile relies on this throw to refuse keys that name any other
                // method.
                throw new IllegalArgumentException("unsupported method " + method);
        }
    }
}
