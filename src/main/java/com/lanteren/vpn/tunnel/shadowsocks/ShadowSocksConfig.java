/*
 * A plain data holder whose three public, non-final fields are set by the constructor and can be
 * reassigned afterwards by any caller.
 */
package com.lanteren.vpn.tunnel.shadowsocks;

import java.net.InetSocketAddress;

/** A Shadowsocks server: its address, encryption method and password. */
public class ShadowSocksConfig {
    public InetSocketAddress serverAddress;
    public String encryptMethod;
    public String password;

    /**
     * Stores the arguments as given, without checking them for null or validating the method name.
     */
    public ShadowSocksConfig(InetSocketAddress serverAddress, String encryptMethod, String password) {
        this.serverAddress = serverAddress;
        this.encryptMethod = encryptMethod;
        this.password = password;
    }
}
