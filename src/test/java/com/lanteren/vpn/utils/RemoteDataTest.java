/*
 * Tests the app's network fetches against ReplacementServer on port 18080. These cover the cloud
 * config landing in RemoteConfig with one retry after a failed answer, the server list being
 * stored and kept when the server is down, and IP info for the requesting address. Tests run under
 * a plain Application, so nothing is fetched on start, except in the test that asks for
 * BaseApplication. Helpers poll for background results for up to about 10 seconds and read the
 * same data files the server serves, to compare against them.
 */
package com.lanteren.vpn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.prefs.RemoteConfig;

import com.lanteren.vpn.base.BaseApplication;
import com.lanteren.vpn.bean.ServerBean;
import com.lanteren.vpn.bean.ServerGroup;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.server.ReplacementServer;

// The app's fetches from the replacement server on 127.0.0.1:18080 (hypernet.server).
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoteDataTest {
    /**
     * The list test stops this server and starts a new one in its finally block, so later tests
     * still find one running.
     */
    private static ReplacementServer server;

    /**
     * This collects the Integer events posted on the default EventBus. Registered with the default
     * POSTING mode, they arrive on the posting thread, and the queue lets a test wait for them
     * with a timeout.
     */
    public static class Events {
        final BlockingQueue<Integer> queue = new LinkedBlockingQueue<>();

        @Subscribe
        public void on(Integer event) {
            queue.add(event);
        }
    }

    @BeforeClass
    public static void startServer() {
        server = ReplacementServer.start(18080);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void setUp() {
        // Robolectric builds a fresh application for each test, so RemoteConfig's context is set
        // again every time.
        RemoteConfig.app = RuntimeEnvironment.getApplication();
    }

    // BaseApplication.onCreate fetches the config at the start.
    @Test
    @Config(application = BaseApplication.class)
    public void configLandsAndAFailedAnswerIsRetriedOnce() throws Exception {
        // The first "requestcloud" log line comes from the fetch BaseApplication.onCreate makes. A
        // line ending in "true" marks a fetch that stored the config.
        await(() -> !cloudLogs().isEmpty());
        JSONObject cfg = new JSONObject(read("cloudapi-1.0.json"));
        assertTrue(cloudLogs().get(0).endsWith("true"));
        assertTrue(RemoteConfig.getBoolean("con_page_enable", false));
        assertTrue(RemoteConfig.getBoolean("iphiderna_enable", false));
        assertEquals(cfg.getJSONArray("splashIds20200820").toString(), RemoteConfig.getSplashId());
        assertEquals(cfg.getString("homeId"), RemoteConfig.getHomeAdId());
        assertEquals(cfg.getInt("adShowCount"), RemoteConfig.getAdShowCount());
        assertEquals(cfg.getInt("adClickCount"), RemoteConfig.getAdClickCount());
        assertEquals(cfg.getInt("splashAdWaitTimeNew"), RemoteConfig.getSplashAdWaitTime());
        assertEquals(cfg.getInt("connectWaitTime"), RemoteConfig.getConnectWaitTime());
        assertEquals(cfg.getInt("remoteVersion"), RemoteConfig.getInt("remote_version", 0));
        assertEquals(cfg.getString("updateUrl"), RemoteConfig.getString("update_url", ""));

        // With one 503 answer, the single retry succeeds, so the log ends in "true" and conPageIds
        // is stored. With two 503 answers, the retry fails too, and since the settings were
        // cleared the ad id reads "[]".
        assertTrue(fetchConfigFailing(1).endsWith("true"));
        assertEquals(cfg.getJSONArray("conPageIds").toString(), RemoteConfig.getConPageAdId());
        assertTrue(fetchConfigFailing(2).endsWith("false"));
        assertEquals("[]", RemoteConfig.getConPageAdId());
    }

    @Test
    public void serverListIsStoredAndKeptWhenTheServerIsDown() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            ServerListLoader.getInstance().refreshServerList(false);
            // Event 1 marks a list fetched and stored. In the stored list, every main server is
            // non-VIP and every backup server is VIP.
            assertEquals(1, (int) events.queue.poll(10, TimeUnit.SECONDS));
            String stored = RemoteConfig.getString("server_data_key", "");
            ServerGroup group = AppUtils.parseServers(stored);
            assertFalse(group.getServers().isEmpty() || group.getBackupServers().isEmpty());
            for (ServerBean bean : group.getServers()) {
                assertFalse(bean.isVip());
            }
            for (ServerBean bean : group.getBackupServers()) {
                assertTrue(bean.isVip());
            }

            // The server is not stopped until the first refresh has dropped the refreshing flag.
            await(() -> !ServerListLoader.getInstance().refreshing);
            server.stop();
            ServerListLoader.getInstance().refreshServerList(false);
            // Event 2 marks a failed fetch, and the stored list must stay exactly as it was.
            assertEquals(2, (int) events.queue.poll(10, TimeUnit.SECONDS));
            assertEquals(stored, RemoteConfig.getString("server_data_key", ""));
        } finally {
            EventBus.getDefault().unregister(events);
            server = ReplacementServer.start(18080);
        }
    }

    @Test
    public void ipInfoIsTheAnswerForTheRequester() throws Exception {
        IpLocator locator = IpLocator.getInstance();
        // publicIp is cleared so the wait below can only end on a new answer. The server answers
        // the row for the loopback address and adds "query".
        locator.publicIp = null;
        locator.fetchPublicIp();
        await(() -> locator.publicIp != null);
        JSONObject row = new JSONObject(read("ip-table.json")).getJSONObject("127.0.0.1");
        JSONObject info = new JSONObject(locator.publicIp);
        assertEquals("127.0.0.1", info.getString("query"));
        assertEquals(row.getString("city"), info.getString("city"));
        assertEquals(row.getDouble("lat"), info.getDouble("lat"), 0);

        CountDownLatch finished = new CountDownLatch(1);
        locator.vpnIp = null;
        // No VPN is running here, so the VPN-side lookup reaches the same server from the same
        // address and must equal publicIp.
        locator.fetchVpnIp(finished::countDown);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(locator.publicIp, locator.vpnIp);
    }

    // Fetches the config again into empty settings, the server failing its first answers.
    private static String fetchConfigFailing(int failures) throws Exception {
        // The settings are cleared so that every value asserted afterwards can only come from this
        // fetch. The variable logged is the log count expected once this fetch has reported.
        RemoteConfig.app.getSharedPreferences("vpn_preference", 0).edit().clear().commit();
        ReplacementServer.fail("/cloudapi-1.0", failures);
        int logged = cloudLogs().size() + 1;
        new CloudConfigFetcher().fetchCloudConfig();
        await(() -> cloudLogs().size() == logged);
        return cloudLogs().get(logged - 1);
    }

    private static List<String> cloudLogs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AnalyticsHelper")) {
            if (item.msg.startsWith("requestcloud")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        // This polls for up to about 10 seconds (100 × 100 ms), then asserts once more, so a
        // timeout fails the test.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(done.getAsBoolean());
    }

    private static String read(String name) throws Exception {
        return new String(RemoteDataTest.class.getResourceAsStream("/server/" + name).readAllBytes(),
                StandardCharsets.UTF_8);
    }
}
