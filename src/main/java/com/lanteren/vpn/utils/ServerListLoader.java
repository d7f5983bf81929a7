/*
 * Runs each download on a new thread with a new OkHttpClient, stores the body only when the
 * response succeeded and parseServers can read it, and always posts one Integer result, even after
 * an exception.
 */
package com.lanteren.vpn.utils;

import app.prefs.RemoteConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.greenrobot.eventbus.EventBus;

/**
 * Fetches the server list into RemoteConfig "server_data_key" and posts 1 when it is stored,
 * 2 when the fetch failed (the stored list stays).
 */
public class ServerListLoader {
    private static final String SERVER_LIST_URL = "https://config-server.example/serverlist-1.0";
    private static ServerListLoader instance;
    public volatile boolean refreshing;

    public static ServerListLoader getInstance() {
        if (instance == null) {
            instance = new ServerListLoader();
        }
        return instance;
    }

    // force: refresh even while a refresh is running.
    public void refreshServerList(boolean force) {
        // Without force a running refresh makes this a no-op; the caller still sees that run's
        // result event.
        if (refreshing && !force) {
            return;
        }
        refreshing = true;
        new Thread() {
            @Override
            public void run() {
                boolean stored = false;
                Request request = new Request.Builder().url(AppUtils.serverUrl(SERVER_LIST_URL)).build();
                try (Response response = new OkHttpClient().newCall(request).execute()) {
                    String serverData = response.body().string();
                    // A failing status or unparseable JSON leaves the stored list untouched, so a
                    // good list is never replaced by a bad one.
                    if (response.isSuccessful() && AppUtils.parseServers(serverData) != null) {
                        RemoteConfig.putString("server_data_key", serverData);
                        stored = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted before refreshing is cleared, so a subscriber run during post still sees
                // a refresh in progress.
                EventBus.getDefault().post(stored ? 1 : 2);
                refreshing = false;
            }
        }.start();
    }
}
