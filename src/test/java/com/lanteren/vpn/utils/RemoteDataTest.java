package com.lanteren.vpn.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.prefs.RemoteConfig;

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

import java.nio.charset.StandardCharsets;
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
    private static ReplacementServer server;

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
        RemoteConfig.app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void serverListIsStoredAndKeptWhenTheServerIsDown() throws Exception {
        Events events = new Events();
        EventBus.getDefault().register(events);
        try {
            ServerListLoader.getInstance().refreshServerList(false);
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

            await(() -> !ServerListLoader.getInstance().refreshing);
            server.stop();
            ServerListLoader.getInstance().refreshServerList(false);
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
        locator.fetchVpnIp(finished::countDown);
        assertTrue(finished.await(10, TimeUnit.SECONDS));
        assertEquals(locator.publicIp, locator.vpnIp);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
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
