/*
 * Plain serializable record describing one server: its address, port, key, index, country code,
 * display name and vip flag. Only the display name and vip flag have setters.
 */
package com.lanteren.vpn.bean;

import java.io.Serializable;

public class ServerBean implements Serializable {
    private int port;
    private boolean vip;
    private String serverIp;
    private String displayName;
    private String index;
    private String countryCode;
    private String serverKey;

    public String getCountryCode() {
        return countryCode;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getServerKey() {
        return serverKey;
    }

    public String getIndex() {
        return index;
    }

    public String getServerIp() {
        return serverIp;
    }


    public boolean isVip() {
        return vip;
    }

    /**
     * Renaming changes how ServerListAdapter labels the row and whether it matches the highlighted
     * server name.
     */
    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setVip(boolean vip) {
        this.vip = vip;
    }
}
