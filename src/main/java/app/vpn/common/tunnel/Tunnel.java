/*
 * Wraps one non-blocking socket registered on a shared selector, with the Tunnel itself as the key
 * attachment that TcpProxy.dispatch uses. A remote side follows connect, then onConnectable, then
 * onConnected. Subclasses call onEstablished when ready, which starts reading on both sides. Reads
 * go through afterReceive, then the brother's beforeSend, then the brother's write. When a write
 * falls short, reading pauses until onWritable drains the rest. close cascades to the brother.
 */
package app.vpn.common.tunnel;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;

/**
 * One side of a proxied TCP connection on a selector: a remote side (connects to a server) or a
 * local side (an accepted socket). Bytes read on one side go to its brother through the hooks.
 */
public abstract class Tunnel {
    protected InetSocketAddress destAddress;
    private final SocketChannel innerChannel;
    private final Selector selector;
    private InetSocketAddress serverAddress;
    /**
     * One buffer per side, cleared and reused for every read.
     */
    private final ByteBuffer buffer = ByteBuffer.allocate(20000);
    /**
     * Holds bytes a write left unsent, until the socket becomes writable.
     */
    private ByteBuffer sendRemainBuffer;
    private Tunnel brotherTunnel;
    private boolean disposed;

    public Tunnel(InetSocketAddress serverAddress, Selector selector) throws IOException {
        this.innerChannel = SocketChannel.open();
        this.innerChannel.configureBlocking(false);
        this.serverAddress = serverAddress;
        this.selector = selector;
    }

    public Tunnel(SocketChannel innerChannel, Selector selector) throws IOException {
        this.innerChannel = innerChannel;
        this.innerChannel.configureBlocking(false);
        this.selector = selector;
    }

    protected abstract boolean isEstablished();

    protected abstract void afterReceive(ByteBuffer buffer) throws Exception;

    protected abstract void beforeSend(ByteBuffer buffer) throws Exception;

    protected abstract void onConnected(ByteBuffer buffer) throws Exception;

    protected abstract void onDispose();

    public void setBrotherTunnel(Tunnel brotherTunnel) {
        this.brotherTunnel = brotherTunnel;
    }

    /** Connects to the server for destAddress; the socket is kept out of the VPN. */
    public void connect(InetSocketAddress destAddress) throws IOException {
        this.destAddress = destAddress;
        // protect keeps this socket's traffic out of the VPN. Without it, the tunnel's own traffic
        // would route back into the TUN device.
        if (LocalVpnService.instance != null && !LocalVpnService.instance.protect(innerChannel.socket())) {
            throw new IOException("VPN protect socket failed");
        }
        // Building a new address from the host string resolves the name here.
        if (serverAddress.isUnresolved()) {
            serverAddress = new InetSocketAddress(serverAddress.getHostString(), serverAddress.getPort());
        }
        // The Tunnel is attached to the key, where dispatch reads it.
        innerChannel.register(selector, SelectionKey.OP_CONNECT, this);
        innerChannel.connect(serverAddress);
    }

    public void onConnectable() {
        try {
            // On a non-blocking channel, false means the connection is still pending. This code
            // treats that as a failure and closes.
            if (innerChannel.finishConnect()) {
                onConnected(buffer);
            } else {
                close();
            }
        } catch (Exception e) {
            close();
        }
    }

    /**
     * Read interest is set on both sides here and nowhere earlier, so no bytes move before the
     * subclass is ready.
     */
    protected void onEstablished() throws IOException {
        beginReceive();
        if (brotherTunnel != null) {
            brotherTunnel.beginReceive();
        }
    }

    private void beginReceive() throws IOException {
        if (!disposed) {
            // Registering again replaces the key's interest set with reading only, which also ends
            // any write interest.
            innerChannel.register(selector, SelectionKey.OP_READ, this);
        }
    }

    public void onReadable(SelectionKey key) {
        try {
            buffer.clear();
            int bytesRead = innerChannel.read(buffer);
            if (bytesRead > 0) {
                buffer.flip();
                afterReceive(buffer);
                // Forwards only once established, and only the bytes that afterReceive left in the
                // buffer.
                if (isEstablished() && buffer.hasRemaining()) {
                    brotherTunnel.beforeSend(buffer);
                    if (!brotherTunnel.write(buffer, true)) {
                        // the brother is full: read again once it has sent what is left
                        key.interestOps(0);
                    }
                }
            } else if (bytesRead < 0) {
                // End of stream closes this side, and through it the brother.
                close();
            }
        } catch (Exception e) {
            close();
        }
    }

    public void onWritable(SelectionKey key) {
        try {
            // Once the rest is sent, both sides go back to reading, which undoes the pause that
            // onReadable set.
            if (write(sendRemainBuffer, false)) {
                sendRemainBuffer = null;
                beginReceive();
                brotherTunnel.beginReceive();
            }
        } catch (Exception e) {
            close();
        }
    }

    /** Sends buffer; what the socket does not take now is kept and sent when it is writable. */
    protected boolean write(ByteBuffer buffer, boolean copyRemainIfFail) throws IOException {
        // Writes until everything is sent or the socket takes no more bytes.
        while (buffer.hasRemaining() && innerChannel.write(buffer) > 0) {
        }
        if (!buffer.hasRemaining()) {
            return true;
        }
        if (copyRemainIfFail) {
            // The remainder is copied because the caller's buffer is the reader's, and the next
            // read clears it.
            sendRemainBuffer = ByteBuffer.allocate(buffer.remaining());
            sendRemainBuffer.put(buffer).flip();
            // Write interest replaces read interest until onWritable finishes.
            innerChannel.register(selector, SelectionKey.OP_WRITE, this);
        }
        return false;
    }

    public void close() {
        // The flag also stops the mutual close between brothers: A closes B, and B's call back to
        // A returns here.
        if (disposed) {
            return;
        }
        disposed = true;
        try {
            innerChannel.close();
        } catch (IOException ignored) {
        }
        onDispose();
        if (brotherTunnel != null) {
            brotherTunnel.close();
        }
    }
}
