package stubs.vpn;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Stand-in for the TUN device (Robolectric can't build a VPN interface): a shadow of
 * VpnService.Builder that records what the service asks for, and whose establish() hands back one
 * end of a connected pair of loopback datagram sockets, one packet per datagram as a TUN device
 * gives them. The other end, {@link #peer}, is where a test writes and reads packets.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> addresses = new ArrayList<>();
    public static final List<String> routes = new ArrayList<>();
    public static final List<String> dnsServers = new ArrayList<>();
    public static final List<String> disallowedApplications = new ArrayList<>();
    public static DatagramSocket peer;
    private static DatagramChannel tunEnd;

    @RealObject
    private VpnService.Builder realBuilder;

    @Resetter
    public static void reset() {
        addresses.clear();
        routes.clear();
        dnsServers.clear();
        disallowedApplications.clear();
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // The service asks for its address first: a new interface starts a new record.
        reset();
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        // As on Android, a package that isn't installed is refused.
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        InetSocketAddress any = new InetSocketAddress(InetAddress.getLoopbackAddress(), 0);
        tunEnd = DatagramChannel.open().bind(any);
        peer = new DatagramSocket(any);
        tunEnd.connect(peer.getLocalSocketAddress());
        peer.connect(tunEnd.getLocalAddress());
        return new ParcelFileDescriptor(descriptorOf(tunEnd));
    }

    /** The JDK keeps a channel's descriptor private; sun.misc.Unsafe reads it without reflection access. */
    private static FileDescriptor descriptorOf(DatagramChannel channel) throws IOException {
        try {
            Field unsafeField = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe");
            unsafeField.setAccessible(true);
            sun.misc.Unsafe unsafe = (sun.misc.Unsafe) unsafeField.get(null);
            Field fd = channel.getClass().getDeclaredField("fd");
            return (FileDescriptor) unsafe.getObject(channel, unsafe.objectFieldOffset(fd));
        } catch (ReflectiveOperationException e) {
            throw new IOException(e);
        }
    }
}
