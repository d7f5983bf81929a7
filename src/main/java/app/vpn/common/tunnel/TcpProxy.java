/*
 * Runs a selector loop on its own thread, serving a listening socket plus every tunnel registered
 * on it. Each accepted connection is matched, by its remote port, to the destination that
 * LocalVpnService saved in sessions. That destination is turned back into a hostname through
 * DnsProxy and handed to a ShadowSocksChannel paired with the accepted side. probe runs a separate
 * one-off channel on its own selector to check that the server relays traffic. close only signals
 * the loop, which does the closing itself.
 */
package app.vpn.common.tunnel;

import com.lanteren.vpn.tunnel.shadowsocks.ShadowSocksChannel;
import com.lanteren.vpn.tunnel.shadowsocks.ShadowSocksConfig;
import com.lanteren.vpn.utils.AppUtils;
import com.lanteren.vpn.utils.CloudConfigFetcher;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.HttpUrl;

/**
 * The local proxy that the VPN redirects TCP to. It finds each connection's destination by the
 * connection's source port and pairs it with a ShadowSocksChannel to the server.
 */
public class TcpProxy implements Runnable {
    private final ShadowSocksConfig config;
    private final DnsProxy dnsProxy;
    private final Selector selector;
    private final ServerSocketChannel serverChannel;
    public final int port;
    private volatile boolean running = true;
    /** source port -> {destination ip, destination port} */
    final Map<Integer, int[]> sessions = new ConcurrentHashMap<>();

    public TcpProxy(ShadowSocksConfig config, DnsProxy dnsProxy) throws IOException {
        this.config = config;
        this.dnsProxy = dnsProxy;
        selector = Selector.open();
        serverChannel = ServerSocketChannel.open();
        // Port 0 lets the system choose a free port. It is read back into port, which onPacket
        // redirects TCP to.
        serverChannel.bind(new InetSocketAddress(0));
        serverChannel.configureBlocking(false);
        serverChannel.register(selector, SelectionKey.OP_ACCEPT);
        port = serverChannel.socket().getLocalPort();
    }

    @Override
    public void run() {
        try {
            while (running) {
                // Selected keys are cleared after each pass. Otherwise the same keys would be
                // handled again on the next pass.
                selector.select();
                for (SelectionKey key : selector.selectedKeys()) {
                    // Only the server channel registers for accept. Every other key carries a
                    // Tunnel attachment.
                    if (key.isValid() && key.isAcceptable()) {
                        onAccepted();
                    } else {
                        dispatch(key);
                    }
                }
                selector.selectedKeys().clear();
            }
        } catch (IOException ignored) {
        } finally {
            // Runs whether the loop ended through close or through an I/O error. It closes every
            // registered channel, including the server channel.
            for (SelectionKey key : selector.keys()) {
                try {
                    key.channel().close();
                } catch (IOException ignored) {
                }
            }
            try {
                selector.close();
            } catch (IOException ignored) {
            }
        }
    }

    private void onAccepted() {
        Tunnel localTunnel = null;
        try {
            SocketChannel channel = serverChannel.accept();
            localTunnel = new LocalTunnel(channel, selector);
            // The accepted socket's remote port is the app's original source port, which onPacket
            // stored with the real destination.
            int[] session = sessions.get(channel.socket().getPort());
            if (session == null) {
                throw new IOException("no session");
            }
            // A fake address handed out by DnsProxy maps back to its hostname. Any other address
            // goes on as dotted text.
            String name = dnsProxy.nameOf(session[0]);
            if (name == null) {
                name = LocalVpnService.ipText(session[0]);
            }
            Tunnel remoteTunnel = new ShadowSocksChannel(config, selector);
            remoteTunnel.setBrotherTunnel(localTunnel);
            localTunnel.setBrotherTunnel(remoteTunnel);
            // createUnresolved passes the name on without a local lookup.
            remoteTunnel.connect(InetSocketAddress.createUnresolved(name, session[1]));
        } catch (Exception e) {
            // Closing the local side also closes its brother, if one was already set.
            if (localTunnel != null) {
                localTunnel.close();
            }
        }
    }

    /**
     * Only one event is handled per key per pass, checked in this order: readable, then writable,
     * then connectable.
     */
    private static void dispatch(SelectionKey key) {
        if (!key.isValid()) {
            return;
        }
        Tunnel tunnel = (Tunnel) key.attachment();
        if (key.isReadable()) {
            tunnel.onReadable(key);
        } else if (key.isWritable()) {
            tunnel.onWritable(key);
        } else if (key.isConnectable()) {
            tunnel.onConnectable();
        }
    }

    /**
     * One try to reach the server through a ShadowSocksChannel: true once a plain request, relayed
     * to the host and port of the app's config server, gets its first reply bytes, an HTTP reply,
     * within waitSeconds. No reply, other bytes, a close or a timeout fail the try.
     */
    public boolean probe(int waitSeconds) {
        // Written by the channel's callbacks and read by the wait loop below.
        final boolean[] state = new boolean[2]; // answered, closed
        // The probe targets the host and port of the config server URL.
        final HttpUrl target = HttpUrl.get(AppUtils.serverUrl(CloudConfigFetcher.CONFIG_URL));
        try (Selector probeSelector = Selector.open()) {
            ShadowSocksChannel channel = new ShadowSocksChannel(config, probeSelector) {
                @Override
                protected void onEstablished() throws IOException {
                    super.onEstablished();
                    // The request goes out through write directly, so beforeSend is applied here,
                    // as onReadable would do for a brother.
                    ByteBuffer request = ByteBuffer.wrap(("HEAD / HTTP/1.1\r\nHost: " + target.host() + "\r\n\r\n").getBytes());
                    beforeSend(request);
                    write(request, false);
                }

                @Override
                protected void afterReceive(ByteBuffer buffer) {
                    super.afterReceive(buffer);
                    if (buffer.hasRemaining()) {
                        // the reply must read as HTTP: what a wrong key decrypts is noise, even
                        // when the server, given a noise header, reached some host that answered
                        byte[] first = new byte[Math.min(5, buffer.remaining())];
                        buffer.get(first);
                        // The first bytes "HTTP/" set answered. Bytes such as "<html" set closed
                        // instead, which ends the wait with failure.
                        state[0] = "HTTP/".startsWith(new String(first, StandardCharsets.US_ASCII));
                        state[1] = !state[0];
                        // The reply is consumed so that nothing stays to forward.
                        buffer.position(buffer.limit());
                    }
                }

                @Override
                protected void onDispose() {
                    super.onDispose();
                    // Any disposal, whether a close, a failed connect or a read error, ends the
                    // wait loop.
                    state[1] = true;
                }
            };
            channel.connect(InetSocketAddress.createUnresolved(target.host(), target.port()));
            long end = System.currentTimeMillis() + waitSeconds * 1000L;
            while (!state[0] && !state[1] && System.currentTimeMillis() < end
                    && !Thread.currentThread().isInterrupted()) {
                // The timeout is held at 1 or more, because select(0) would block with no timeout.
                probeSelector.select(Math.max(1, end - System.currentTimeMillis()));
                for (SelectionKey key : probeSelector.selectedKeys()) {
                    dispatch(key);
                }
                probeSelector.selectedKeys().clear();
            }
            // The channel is closed whatever the outcome. The result is the answered flag alone.
            channel.close();
        } catch (IOException e) {
            return false;
        }
        return state[0];
    }

    /** Stops the proxy: its thread closes every connection. */
    public void close() {
        // wakeup makes select return, so the loop sees running as false and closes everything in
        // its finally block.
        running = false;
        selector.wakeup();
    }

    /** The accepted side: bytes pass unchanged. */
    private static class LocalTunnel extends Tunnel {
        /**
         * Reads from the app start only when the remote side calls beginReceive on its brother
         * once established.
         */
        LocalTunnel(SocketChannel channel, Selector selector) throws IOException {
            super(channel, selector);
        }

        @Override
        protected boolean isEstablished() {
            return true;
        }

        @Override
        protected void afterReceive(ByteBuffer buffer) {
        }

        @Override
        protected void beforeSend(ByteBuffer buffer) {
        }

        @Override
        protected void onConnected(ByteBuffer buffer) {
        }

        @Override
        protected void onDispose() {
        }
    }
}
