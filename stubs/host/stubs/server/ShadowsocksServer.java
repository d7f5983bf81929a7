/*
 * Starts the real Shadowsocks server that the replacement server list points at (stubs/): Debian's
 * ss-server on 127.0.0.1:18388, aes-256-cfb, password "hypernetpass", as in servers.json.
 */
package stubs.server;

import java.io.IOException;
import java.net.Socket;

public class ShadowsocksServer {
    public static final int PORT = 18388;
    private static Process process;

    /** Starts ss-server once and waits until it accepts connections. */
    public static synchronized void start() throws IOException, InterruptedException {
        if (process == null) {
            process = new ProcessBuilder("ss-server", "-s", "127.0.0.1", "-p", "" + PORT, "-k", "hypernetpass",
                    "-m", "aes-256-cfb").redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));
        }
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", PORT)) {
                return;
            } catch (IOException e) {
                Thread.sleep(50);
            }
        }
        throw new IOException("ss-server did not start");
    }
}
