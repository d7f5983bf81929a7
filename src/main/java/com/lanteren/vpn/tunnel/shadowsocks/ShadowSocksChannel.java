/*
 * Carries tunnel traffic through a cipher built from the config's method and password. Incoming
 * buffers are decrypted in place and outgoing buffers encrypted in place. On connect it first
 * sends an encrypted destination header. Only a successful write of that header sets connected,
 * which isEstablished reports, and then calls onEstablished; a failed write closes the channel.
 */
package com.lanteren.vpn.tunnel.shadowsocks;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.Selector;

import app.vpn.common.tunnel.Tunnel;

public class ShadowSocksChannel extends Tunnel {
    private ShadowSocksConfig config;
    private boolean connected;
    private ShadowSocksCipher cipher;

    public ShadowSocksChannel(ShadowSocksConfig config, Selector selector) throws IOException {
        super(config.serverAddress, selector);
        this.config = config;
        this.cipher = CryptFactory.get(this.config.encryptMethod, this.config.password);
    }

    @Override
    protected boolean isEstablished() {
        return connected;
    }

    @Override
    protected void afterReceive(ByteBuffer inputBuffer) {
        // Reads limit bytes from the current position, so the buffer must arrive flipped with
        // position 0. Afterwards it holds the decrypted bytes ready to read, with limit equal to
        // their length.
        byte[] inputBytes = new byte[inputBuffer.limit()];
        inputBuffer.get(inputBytes);
        byte[] decrypt = cipher.decrypt(inputBytes);

        inputBuffer.clear();
        inputBuffer.put(decrypt);
        inputBuffer.flip();
    }

    @Override
    protected void beforeSend(ByteBuffer inputBuffer) {
        byte[] inputBytes = new byte[inputBuffer.limit()];
        inputBuffer.get(inputBytes);
        byte[] encrypt = cipher.encrypt(inputBytes);
        inputBuffer.clear();
        inputBuffer.put(encrypt);
        inputBuffer.flip();
    }

    @Override
    protected void onConnected(ByteBuffer outputBuffer) throws IOException {
        outputBuffer.clear();

        // address type 3: domain name, then its length, the name and the port
        outputBuffer.put((byte) 3);
        byte[] domainBytes = destAddress.getHostName().getBytes();
        // Only the low 8 bits of the length survive the cast, so the name must be at most 255
        // bytes.
        outputBuffer.put((byte) domainBytes.length);
        outputBuffer.put(domainBytes);
        // The port is written as two big-endian bytes, ByteBuffer's default order. For example,
        // host a.com with port 443 gives 1+1+5+2 = 9 header bytes, the port being 0x01 0xBB.
        outputBuffer.putShort((short) destAddress.getPort());
        outputBuffer.flip();
        byte[] header = new byte[outputBuffer.limit()];
        outputBuffer.get(header);

        outputBuffer.clear();
        // The header is encrypted as one block after being copied out of the buffer, and then
        // replaces the buffer's contents.
        outputBuffer.put(cipher.encrypt(header));
        outputBuffer.flip();

        if (write(outputBuffer, true)) {
            connected = true;
            onEstablished();
        } else {
            connected = false;
            close();
        }
    }

    @Override
    protected void onDispose() {
        config = null;
        cipher = null;
    }
}
