/*
 * Keeps the VPN session state for the UI and drives LocalVpnService: connect resolves a server and
 * starts the service, which reports back through onServiceConnected. The connecting and connected
 * flags change together: connect sets connecting, a successful verdict swaps it for connected, and
 * shutdown clears both. Verdicts and listener calls are posted to one main-thread Handler, so they
 * run there in posting order. prepareAndConnect connects at once only when VPN permission is
 * already granted; otherwise it starts the system request with code 1002 and leaves connecting to
 * that result.
 */
package com.lanteren.vpn.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import com.lanteren.vpn.base.BaseActivity;
import com.lanteren.vpn.bean.ServerBean;
import com.lanteren.vpn.bean.ServerGroup;
import com.lanteren.vpn.tunnel.shadowsocks.CryptFactory;
import com.lanteren.vpn.tunnel.shadowsocks.ShadowSocksConfig;

import org.greenrobot.eventbus.EventBus;

import java.net.InetSocketAddress;

import app.prefs.RemoteConfig;
import app.vpn.common.tunnel.LocalVpnService;
import free.vpn.unblock.proxy.hypernet.R;

/**
 * Starts and stops the VPN for the chosen server. Listener calls come on the main thread; the
 * EventBus gets 104 when connecting starts, 101 when connected and 103 when disconnected.
 */
public class VpnManager {
    private static VpnManager instance;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private VpnListener listener;
    private ServerEntry server;
    private ShadowSocksConfig profile;
    private volatile boolean connected;
    private volatile boolean connecting;

    public static synchronized VpnManager getInstance() {
        if (instance == null) {
            instance = new VpnManager();
        }
        return instance;
    }

    public interface VpnListener {
        void onConnected(boolean showAd);

        void onConnecting();

        void onRetry(boolean showAd);

        void onServerChanged();

        void onError();
    }

    public void setListener(VpnListener listener) {
        this.listener = listener;
    }

    public boolean isConnected() {
        return connected;
    }

    public boolean isConnecting() {
        return connecting;
    }

    /** The chosen server, else the first free server of the stored list, else null. */
    public ServerEntry getServer() {
        if (server != null) {
            return server;
        }
        // The empty default makes a never-fetched list parse to null, so there is no server.
        ServerGroup group = AppUtils.parseServers(RemoteConfig.getString("server_data_key", ""));
        if (group == null || group.getServers() == null) {
            return null;
        }
        for (ServerBean bean : group.getServers()) {
            if (!bean.isVip()) {
                ServerEntry entry = new ServerEntry();
                entry.name = RemoteConfig.app.getString(R.string.server_name_default);
                entry.countryCode = bean.getCountryCode();
                entry.serverKey = bean.getServerKey();
                // A bad key leaves the profile null, and connect then reports onError instead of
                // starting.
                entry.profile = createProfile(bean.getServerKey());
                return entry;
            }
        }
        return null;
    }

    public void setServer(ServerEntry entry) {
        server = entry;
        notifyListener(l -> l.onServerChanged());
    }

    /** The profile of a key ss://base64url(method:password)@host:port, or null. */
    public ShadowSocksConfig createProfile(String key) {
        try {
            Uri uri = Uri.parse(key);
            if (!"ss".equals(uri.getScheme()) || uri.getHost() == null || uri.getPort() < 0) {
                return null;
            }
            // Split at the first colon only, so a password may contain colons; with no colon
            // userInfo[1] throws and the catch returns null.
            String[] userInfo = new String(Base64.decode(uri.getEncodedUserInfo(), Base64.URL_SAFE), "UTF-8").split(":", 2);
            // Called only for its exception, so an unsupported method is refused while parsing
            // rather than when a connection is made.
            CryptFactory.get(userInfo[0], userInfo[1]);
            return new ShadowSocksConfig(InetSocketAddress.createUnresolved(uri.getHost(), uri.getPort()),
                    userInfo[0], userInfo[1]);
        } catch (Exception e) {
            return null;
        }
    }

    public ShadowSocksConfig getProfile() {
        return profile;
    }

    public void prepareAndConnect(Activity activity) {
        Intent intent = VpnService.prepare(activity);
        if (intent != null) {
            activity.startActivityForResult(intent, 1002);
        } else {
            connect();
        }
    }

    public void connect() {
        ServerEntry entry = getServer();
        // Set even when null, so getProfile never returns a previous server's profile after a
        // failed connect.
        profile = entry == null ? null : entry.profile;
        if (profile == null) {
            notifyListener(l -> l.onError());
            return;
        }
        // Ends any earlier session first; a reconnect therefore posts 103 before the 104 below.
        shutdown();
        connecting = true;
        connected = false;
        EventBus.getDefault().post(104);
        notifyListener(l -> l.onConnecting());
        RemoteConfig.app.startService(new Intent(RemoteConfig.app, LocalVpnService.class));
    }

    /** The service tells whether the server answered a connection through the tunnel. */
    public void onServiceConnected(boolean success) {
        handler.post(() -> {
            // A verdict arriving after stop or a failed connect finds connecting false and only
            // tears the service down, so a late success can't mark a stopped VPN connected.
            if (!connecting) {
                shutdown();
            } else if (success) {
                connecting = false;
                connected = true;
                EventBus.getDefault().post(101);
                notifyListener(l -> l.onConnected(true));
            } else {
                shutdown();
                notifyListener(l -> l.onError());
            }
        });
    }

    public void stop(boolean showAd) {
        shutdown();
        notifyListener(l -> l.onRetry(showAd));
        // Posted after the onRetry call queued just above, so the resumed screen hears of the
        // disconnect after the listener, on the main thread.
        handler.post(BaseActivity::dispatchVpnDisconnected);
    }

    private void shutdown() {
        LocalVpnService service = LocalVpnService.instance;
        if (service != null) {
            service.disconnect();
        }
        // The guard keeps 103 from being posted again when shutdown runs on an idle manager, as
        // connect and stop both may.
        if (connected || connecting) {
            connected = false;
            connecting = false;
            EventBus.getDefault().post(103);
        }
    }

    private interface ListenerCall {
        void run(VpnListener listener);
    }

    private void notifyListener(ListenerCall call) {
        handler.post(() -> {
            // The listener is read when the post runs, not when it is queued, so a replacement set
            // in between receives the call and a null one drops it.
            if (listener != null) {
                call.run(listener);
            }
        });
    }
}
