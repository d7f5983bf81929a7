/*
 * Runs a VPN whose packet loop lives on its own thread. It starts a TcpProxy, sets up the TUN
 * device and probes the server through the proxy up to a configured number of times. Only after a
 * successful probe does it read packets. Each packet is rewritten in place by onPacket and written
 * back to the same device. The TCP rewrite shares the proxy's session map, keyed by the app's
 * source port, and the DNS answers share one DnsProxy with the proxy.
 */
package app.vpn.common.tunnel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.lanteren.vpn.tunnel.shadowsocks.ShadowSocksConfig;
import com.lanteren.vpn.utils.VpnManager;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import app.prefs.AppInfo;
import app.prefs.AppRepository;
import app.prefs.RemoteConfig;
import app.util.ByteUtils;

/**
 * The VPN: IPv4 packets from the TUN device. TCP is redirected to the local TcpProxy (addresses,
 * ports and checksums rewritten), UDP to port 53 is answered by the DnsProxy, the rest is dropped.
 */
public class LocalVpnService extends VpnService implements Runnable {
    /**
     * Set while the service runs, so that Tunnel.connect can protect its sockets. Cleared again in
     * disconnect.
     */
    public static volatile LocalVpnService instance;
    private static final int LOCAL_IP = 0x0A080002; // 10.8.0.2
    private static final String DNS_IP = "10.8.0.1";

    private ShadowSocksConfig config;
    /**
     * report compares this field with the current thread. disconnect sets it to null, so a run
     * that was stopped reports nothing.
     */
    private volatile Thread vpnThread;
    private TcpProxy tcpProxy;
    private final DnsProxy dnsProxy = new DnsProxy();
    private ParcelFileDescriptor tun;
    private FileChannel tunIn;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        instance = this;
        config = VpnManager.getInstance().getProfile();
        vpnThread = new Thread(this, "vpn");
        vpnThread.start();
        return START_NOT_STICKY;
    }

    @Override
    public void run() {
        boolean connected = false;
        try {
            tcpProxy = new TcpProxy(config, dnsProxy);
            new Thread(tcpProxy, "tcp-proxy").start();
            Builder builder = new Builder();
            // A /24 address with a default route sends all IPv4 traffic into the device. The DNS
            // server is another address in that /24, so its queries come back as UDP packets for
            // onPacket. Blocking mode makes each read wait for a packet.
            builder.addAddress(ipText(LOCAL_IP), 24).addRoute("0.0.0.0", 0).addDnsServer(DNS_IP).setBlocking(true);
            // Apps the user selected bypass the VPN.
            for (AppInfo app : AppRepository.getInstance(this).selectedApps) {
                try {
                    builder.addDisallowedApplication(app.getPackageName());
                } catch (PackageManager.NameNotFoundException e) {
                    // uninstalled since it was chosen: nothing to leave out
                }
            }
            // Unless the remote config allows it, the app's own traffic also bypasses the VPN.
            if (!RemoteConfig.isAllowProxySelf()) {
                builder.addDisallowedApplication(getPackageName());
            }
            tun = builder.establish();
            tunIn = new FileInputStream(tun.getFileDescriptor()).getChannel();
            FileOutputStream tunOut = new FileOutputStream(tun.getFileDescriptor());

            // Each probe waits up to getConnectWaitTime seconds, and the loop stops at the first
            // success or on interrupt. With a retry count of 0, connected stays false and the
            // packet loop below never runs.
            for (int i = 0; i < RemoteConfig.getRetryCount() && !connected && !Thread.currentThread().isInterrupted(); i++) {
                connected = tcpProxy.probe(RemoteConfig.getConnectWaitTime());
            }
            report(connected);

            ByteBuffer packet = ByteBuffer.allocate(32767);
            // Each read takes one packet into the buffer, and only a positive length from onPacket
            // is written back. When the read ends in an exception, for example because disconnect
            // closed tunIn, control passes to the catch.
            while (connected && tunIn.read(packet) > 0) {
                int length = onPacket(packet.array(), packet.position());
                if (length > 0) {
                    tunOut.write(packet.array(), 0, length);
                }
                packet.clear();
            }
        } catch (Exception e) {
            // A failure after a successful report ends the run quietly. Before that point, the
            // failure is reported once as not connected.
            if (!connected) {
                report(false);
            }
        }
    }

    /** Tells VpnManager, unless this run was stopped meanwhile. */
    private void report(boolean connected) {
        if (vpnThread == Thread.currentThread()) {
            VpnManager.getInstance().onServiceConnected(connected);
        }
    }

    /** Stops the VPN: the threads end, the TUN device is closed and the service stops. */
    public void disconnect() {
        // The interrupt stops the probe loop. Nulling the field first makes any later report from
        // that thread a no-op.
        if (vpnThread != null) {
            vpnThread.interrupt();
            vpnThread = null;
        }
        if (tcpProxy != null) {
            tcpProxy.close();
        }
        try {
            if (tunIn != null) {
                tunIn.close();
            }
            if (tun != null) {
                tun.close();
            }
        } catch (Exception ignored) {
        }
        instance = null;
        stopSelf();
    }

    /** Rewrites the packet in place; returns the length of the packet to send back, or 0. */
    private int onPacket(byte[] p, int length) {
        // Packets shorter than a minimal IPv4 header, or not of version 4, are dropped.
        if (length < 20 || (p[0] & 0xF0) != 0x40) {
            return 0;
        }
        // IHL counts 32-bit words: a first byte of 0x45 gives 5 * 4 = 20 bytes.
        int ihl = (p[0] & 0x0F) * 4;
        int total = readShort(p, 2);
        int protocol = p[9] & 0xFF;
        int source = readInt(p, 12);
        int dest = readInt(p, 16);
        // The packet must be complete, must come from the VPN address, and must hold at least 8
        // bytes past the header, enough for both ports.
        if (total > length || total < ihl + 8 || source != LOCAL_IP) {
            return 0;
        }
        int sourcePort = readShort(p, ihl);
        int destPort = readShort(p, ihl + 2);
        // TCP example: the app at port 40000 sends to D:443. The packet becomes D:40000 to the VPN
        // address at the proxy port P, so the proxy accepts a connection whose remote port is
        // 40000. The proxy's reply, from P to D:40000, is turned back into D:443 to port 40000.
        if (protocol == 6) {
            if (sourcePort == tcpProxy.port) {
                // the proxy answers the app: back as from the original destination
                int[] session = tcpProxy.sessions.get(destPort);
                if (session == null) {
                    return 0;
                }
                ByteUtils.writeInt(p, 12, session[0]);
                ByteUtils.writeShort(p, ihl, (short) session[1]);
            } else {
                // the app's packet goes to the proxy, as from its destination
                tcpProxy.sessions.put(sourcePort, new int[]{dest, destPort});
                ByteUtils.writeInt(p, 12, dest);
                ByteUtils.writeShort(p, ihl + 2, (short) tcpProxy.port);
            }
            // Both directions end addressed to the VPN address, so once written back the system
            // delivers them locally.
            ByteUtils.writeInt(p, 16, LOCAL_IP);
            // The TCP checksum sits 16 bytes into its header.
            setChecksums(p, ihl, total, 16);
            return total;
        }
        if (protocol == 17 && destPort == 53) {
            // The DNS payload starts after the 8-byte UDP header. The answer is written over the
            // query in the same array.
            int dnsLength = dnsProxy.answer(p, ihl + 8, total - ihl - 8);
            if (dnsLength < 0) {
                return 0;
            }
            // Swaps addresses and ports so the answer returns to the asker from the DNS address.
            // The UDP length covers the 8-byte header plus the answer.
            total = ihl + 8 + dnsLength;
            ByteUtils.writeShort(p, 2, (short) total);
            ByteUtils.writeInt(p, 12, dest);
            ByteUtils.writeInt(p, 16, source);
            ByteUtils.writeShort(p, ihl, (short) destPort);
            ByteUtils.writeShort(p, ihl + 2, (short) sourcePort);
            ByteUtils.writeShort(p, ihl + 4, (short) (8 + dnsLength));
            // The UDP checksum sits 6 bytes into its header.
            setChecksums(p, ihl, total, 6);
            return total;
        }
        return 0;
    }

    /** The IPv4 header checksum and the TCP/UDP checksum, whose field is at ihl + at. */
    private static void setChecksums(byte[] p, int ihl, int total, int at) {
        // The header checksum field is zeroed first, so the old value is left out of the sum.
        ByteUtils.writeShort(p, 10, (short) 0);
        ByteUtils.writeShort(p, 10, (short) ~fold(sum(p, 0, ihl)));
        ByteUtils.writeShort(p, ihl + at, (short) 0);
        // The pseudo-header sum adds both addresses (8 bytes from offset 12), the protocol, and
        // the segment length total - ihl.
        long pseudo = sum(p, 12, 8) + (p[9] & 0xFF) + total - ihl;
        int checksum = ~fold(pseudo + sum(p, ihl, total - ihl)) & 0xFFFF;
        // For UDP a computed 0 is sent as 0xFFFF, because a 0 there means no checksum.
        ByteUtils.writeShort(p, ihl + at, (short) (checksum == 0 && at == 6 ? 0xFFFF : checksum));
    }

    /**
     * Adds big-endian 16-bit words, padding an odd last byte with a zero low byte: bytes 01 02 03
     * give 0x0102 + 0x0300.
     */
    private static long sum(byte[] p, int offset, int length) {
        long sum = 0;
        for (int i = 0; i < length; i += 2) {
            sum += (p[offset + i] & 0xFF) << 8 | (i + 1 < length ? p[offset + i + 1] & 0xFF : 0);
        }
        return sum;
    }

    /**
     * Folds carries back into 16 bits: 0x1FFFE becomes 0xFFFE + 1 = 0xFFFF.
     */
    private static int fold(long sum) {
        while ((sum >> 16) != 0) {
            sum = (sum & 0xFFFF) + (sum >> 16);
        }
        return (int) sum;
    }

    private static int readShort(byte[] p, int offset) {
        return (p[offset] & 0xFF) << 8 | (p[offset + 1] & 0xFF);
    }

    private static int readInt(byte[] p, int offset) {
        return readShort(p, offset) << 16 | readShort(p, offset + 2);
    }

    static String ipText(int ip) {
        return (ip >>> 24) + "." + (ip >> 16 & 0xFF) + "." + (ip >> 8 & 0xFF) + "." + (ip & 0xFF);
    }
}
