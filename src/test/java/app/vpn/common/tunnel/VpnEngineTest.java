/*
 * Runs the VPN end to end: VpnManager connects to a real ss-server process on the loopback
 * address, Robolectric builds the LocalVpnService it starts, and tests write raw IPv4 packets to
 * ShadowVpnBuilder.peer and read the tunnel's replies from the same socket. Every reply is first
 * checked for valid IP and TCP/UDP checksums. Listener calls are collected in arrival order,
 * marked when off the main thread. The servers live for the whole class, and each test ends with
 * stop so the singleton VpnManager starts the next test idle.
 */
package app.vpn.common.tunnel;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.util.Base64;
import app.prefs.AppInfo;
import app.prefs.AppRepository;
import app.prefs.RemoteConfig;
import com.lanteren.vpn.utils.ServerEntry;
import com.lanteren.vpn.utils.VpnManager;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import stubs.server.ReplacementServer;
import stubs.vpn.ShadowVpnBuilder;

/** The VPN against a real ss-server (aes-256-cfb) on 127.0.0.1 with an HTTP server behind it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class VpnEngineTest {
  private static Process ssServer;
  private static HttpServer http;
  private static int ssPort;
  private static final byte[] LOCAL = {10, 8, 0, 2};
  private final List<String> calls = new ArrayList<>();
  private final VpnManager vpn = VpnManager.getInstance();

  @BeforeClass
  public static void startServers() throws Exception {
    ReplacementServer.start(18080); // the config server that the probe reaches through the tunnel
    http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    http.createContext("/", ex -> {
      // Giving the exact length 5 sends a fixed-length body, so "hello" is the last thing get
      // reads before the connection ends.
      ex.sendResponseHeaders(200, 5);
      ex.getResponseBody().write("hello".getBytes());
      ex.close();
    });
    http.start();
    ssPort = freePort();
    ssServer = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + ssPort, "-k", "secret",
        "-m", "aes-256-cfb").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
    // Polls up to 100 times at 50 ms, about 5 s, returning at the first accepted connection once
    // ss-server is listening.
    for (int i = 0; i < 100; i++) {
      try (Socket s = new Socket("127.0.0.1", ssPort)) {
        return;
      } catch (IOException e) {
        Thread.sleep(50);
      }
    }
  }

  @AfterClass
  public static void stopServers() {
    ssServer.destroy();
    http.stop(0);
  }

  @Before
  public void listen() {
    RemoteConfig.app = RuntimeEnvironment.getApplication();
    vpn.setListener(new VpnManager.VpnListener() {
      public void onConnected(boolean showAd) { call("connected " + showAd); }
      public void onConnecting() { call("connecting"); }
      public void onRetry(boolean showAd) { call("retry " + showAd); }
      public void onServerChanged() { call("server"); }
      public void onError() { call("error"); }
    });
  }

  @After
  public void stop() {
    vpn.stop(false);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void call(String name) {
    calls.add((Looper.myLooper() == Looper.getMainLooper() ? "" : "off main: ") + name);
  }

  private static int freePort() throws IOException {
    try (ServerSocket s = new ServerSocket(0)) {
      return s.getLocalPort();
    }
  }

  private static String key(String method, String password, int port) {
    String userInfo = Base64.encodeToString((method + ":" + password).getBytes(), Base64.URL_SAFE | Base64.NO_WRAP);
    return "ss://" + userInfo + "@127.0.0.1:" + port;
  }

  /** Connects through VpnManager, building the service it starts, until it reports 3 calls. */
  private void connect(String password, int port) throws Exception {
    ServerEntry entry = new ServerEntry();
    entry.profile = vpn.createProfile(key("aes-256-cfb", password, port));
    vpn.setServer(entry);
    vpn.connect();
    Application app = RuntimeEnvironment.getApplication();
    // Robolectric only records startService, so the test takes that intent and drives the
    // service's create and onStartCommand itself.
    Robolectric.buildService(LocalVpnService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 0);
    // Up to 200 rounds of 25 ms, about 5 s; each idle runs the verdict and listener calls posted
    // meanwhile, and the three expected are server, connecting and then connected or error.
    for (int i = 0; i < 200 && calls.size() < 3; i++) {
      Thread.sleep(25);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  private static byte[] exchange(int protocol, byte[] dest, byte[] payload) throws IOException {
    ByteBuffer p = ByteBuffer.allocate(20 + payload.length);
    // A 20-byte IPv4 header: 0x45 is version 4 with a five-word header, then total length, zero id
    // and fragment fields, TTL 64, the protocol, a zero checksum, then LOCAL as source and dest.
    p.put((byte) 0x45).put((byte) 0).putShort((short) p.capacity()).putInt(0).put((byte) 64).put((byte) protocol)
        .putShort((short) 0).put(LOCAL).put(dest).put(payload);
    ShadowVpnBuilder.peer.send(new DatagramPacket(p.array(), p.capacity()));
    DatagramPacket reply = new DatagramPacket(new byte[2048], 2048);
    ShadowVpnBuilder.peer.setSoTimeout(5000);
    ShadowVpnBuilder.peer.receive(reply);
    byte[] r = Arrays.copyOf(reply.getData(), reply.getLength());
    // the header and the TCP/UDP segment (with its pseudo header) each sum to 0xFFFF
    assertEquals(0xFFFF, sum(r, 0, 20, 0));
    // The pseudo header adds the two addresses at bytes 12 to 19 plus protocol and segment length;
    // for a UDP reply of 20 + 8 + n bytes that is 17 + 8 + n.
    assertEquals(0xFFFF, sum(r, 20, r.length - 20, sum(r, 12, 8, protocol + r.length - 20)));
    return r;
  }

  private static int sum(byte[] b, int offset, int length, int sum) {
    for (int i = 0; i < length; i += 2) {
      sum += (b[offset + i] & 0xFF) << 8 | (i + 1 < length ? b[offset + i + 1] & 0xFF : 0);
    }
    while (sum > 0xFFFF) sum = (sum & 0xFFFF) + (sum >> 16);
    return sum;
  }

  private static byte[] dnsQuery(String name, int type) throws IOException {
    ByteArrayOutputStream q = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(q);
    out.write(new byte[] {0, 53, 0, 53, 0, 0, 0, 0, 0x12, 0x34, 1, 0, 0, 1, 0, 0, 0, 0, 0, 0}); // UDP, DNS header
    for (String label : name.split("\\.")) {
      out.writeByte(label.length());
      out.writeBytes(label);
    }
    out.write(new byte[] {0, 0, (byte) type, 0, 1});
    byte[] b = q.toByteArray();
    // Byte 5 is the low byte of the UDP length, patched once the name is known; the zero checksum
    // bytes mean none is sent, which IPv4 allows.
    b[5] = (byte) b.length;
    return b;
  }

  /** A SYN from the app to dest:port; the socket bound to its source port plays the app's end. */
  private static Socket syn(byte[] dest, int port) throws IOException {
    Socket app = new Socket();
    app.bind(new InetSocketAddress("127.0.0.1", 0));
    // Source port is the bound socket's, then zero sequence and acknowledgement, 0x5002 for a
    // five-word header with only SYN set, and a 65535 window.
    byte[] tcp = ByteBuffer.allocate(20).putShort((short) app.getLocalPort()).putShort((short) port).putLong(0)
        .putShort((short) 0x5002).putShort((short) 65535).array();
    byte[] r = exchange(6, dest, tcp);
    assertArrayEquals(dest, Arrays.copyOfRange(r, 12, 16));
    assertArrayEquals(LOCAL, Arrays.copyOfRange(r, 16, 20));
    // The reply's TCP source port, bytes 22 and 23, is where the tunnel takes the app's
    // connection; connecting the bound socket there plays the app.
    app.connect(new InetSocketAddress("127.0.0.1", (r[22] & 0xFF) << 8 | r[23] & 0xFF));
    app.setSoTimeout(2000);
    return app;
  }

  private static String get(Socket app) {
    StringBuilder answer = new StringBuilder();
    try (Socket s = app) {
      s.getOutputStream().write("GET / HTTP/1.0\r\nHost: localhost\r\n\r\n".getBytes());
      InputStream in = s.getInputStream();
      // HTTP/1.0 lets the server close after answering, so reading to end of stream collects the
      // whole response; a timeout or error ends with what was read.
      for (int c; (c = in.read()) >= 0; ) answer.append((char) c);
    } catch (IOException ignored) {
    }
    return answer.toString();
  }

  @Test
  public void connectsWithDisallowedAppsThenStops() throws Exception {
    // With self-proxying off, the app's own package is expected last in the disallowed list.
    RemoteConfig.setAllowProxySelf(false);
    PackageInfo installed = new PackageInfo();
    installed.packageName = "com.example.mail";
    shadowOf(RemoteConfig.app.getPackageManager()).installPackage(installed);
    List<AppInfo> saved = AppRepository.getInstance(RemoteConfig.app).selectedApps;
    for (String name : new String[] {"com.example.gone", "com.example.mail"}) { // the first was uninstalled after it was saved
      AppInfo app = new AppInfo();
      app.setPackageName(name);
      saved.add(app);
    }
    connect("secret", ssPort);
    // Cleared right after connecting, so the check below shows the disallowed list was taken at
    // connect time.
    saved.clear();
    assertEquals(Arrays.asList("server", "connecting", "connected true"), calls);
    assertTrue(vpn.isConnected());
    // Only the installed saved app is excluded, ahead of the app itself; the uninstalled one is
    // dropped.
    assertEquals(Arrays.asList("com.example.mail", RemoteConfig.app.getPackageName()),
        ShadowVpnBuilder.disallowedApplications);
    vpn.stop(true);
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("retry true", calls.get(3));
    assertFalse(vpn.isConnected());
  }

  @Test
  public void dnsGivesFakeAddressesAndTcpReachesTheirNamesThroughShadowsocks() throws Exception {
    connect("secret", ssPort);
    byte[] dns = {10, 8, 0, 1};
    byte[] empty = exchange(17, dns, dnsQuery("example.com", 28));
    // Offset 20 + 8 + 7 is the low byte of the DNS answer count after the IP and UDP headers; the
    // AAAA query, type 28, gets no answer.
    assertEquals(0, empty[20 + 8 + 7]); // no answer
    byte[] a = exchange(17, dns, dnsQuery("localhost", 1));
    assertEquals(1, a[20 + 8 + 7]);
    assertArrayEquals(new byte[] {0, 53}, Arrays.copyOfRange(a, 20, 22));
    // The last 4 bytes are the A record's address, expected to start with 10; a SYN to it must
    // reach the HTTP server behind ss-server.
    byte[] fake = Arrays.copyOfRange(a, a.length - 4, a.length);
    assertEquals(10, fake[0]);
    assertTrue(get(syn(fake, http.getAddress().getPort())).endsWith("hello"));
  }

  @Test
  public void wrongPasswordGetsNoAnswer() throws Exception {
    // A wait of 1 and 2 retries keep the failing attempt short; the listener must end at error,
    // with no connected call.
    RemoteConfig.setConnectWaitTime(1);
    RemoteConfig.setRetryCount(2);
    connect("wrong", ssPort);
    assertEquals(Arrays.asList("server", "connecting", "error"), calls);
  }

  @Test
  public void unreachableServerEndsInErrorAndUnreadableKeysAreRefused() throws Exception {
    RemoteConfig.setRetryCount(2);
    connect("secret", freePort());
    assertEquals(Arrays.asList("server", "connecting", "error"), calls);
    assertFalse(vpn.isConnecting());
    // A key with no port is refused; the next one is well formed but names a method CryptFactory
    // rejects.
    assertNull(vpn.createProfile("ss://bm90IGEga2V5@127.0.0.1"));
    assertNull(vpn.createProfile(key("rc4-md5", "secret", ssPort)));
  }
}
