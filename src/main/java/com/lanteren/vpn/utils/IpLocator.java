package com.lanteren.vpn.utils;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks an IP-info service where this device's address is. publicIp (asked at start) and vpnIp
 * (asked again while connected, so through the VPN) hold its JSON answer: query, country,
 * regionName, city, lat, lon.
 */
public class IpLocator {
    private static final String IP_INFO_URL = "https://config-server.example/ipinfo-1.0";
    private static IpLocator instance;
    public volatile String publicIp;
    public volatile String vpnIp;

    public interface IpInfoListener {
        void onFinish();
    }

    public static IpLocator getInstance() {
        if (instance == null) {
            instance = new IpLocator();
        }
        return instance;
    }

    public void fetchPublicIp() {
        new Thread() {
            @Override
            public void run() {
                String ipInfo = requestIpInfo();
                if (ipInfo != null) {
                    publicIp = ipInfo;
                }
            }
        }.start();
    }

    public void fetchVpnIp(final IpInfoListener listener) {
        new Thread() {
            @Override
            public void run() {
                vpnIp = requestIpInfo();
                listener.onFinish();
            }
        }.start();
    }

    // A new client each time: a pooled connection made before the VPN came up would bypass it.
    private String requestIpInfo() {
        Request request = new Request.Builder().url(AppUtils.serverUrl(IP_INFO_URL)).build();
        try (Response response = new OkHttpClient().newCall(request).execute()) {
            if (response.isSuccessful()) {
                return response.body().string();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
