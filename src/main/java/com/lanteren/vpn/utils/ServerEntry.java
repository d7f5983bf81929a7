package com.lanteren.vpn.utils;

import com.lanteren.vpn.tunnel.shadowsocks.ShadowSocksConfig;

/** The server the VPN connects to. */
public class ServerEntry {
    public String name;
    public String countryCode;
    public String serverKey;
    public boolean vip;
    public ShadowSocksConfig profile;
}
