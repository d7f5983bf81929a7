/*
 * Parses one resource record, keeping only its type and a copy of its data; the name, class and
 * TTL are read only to advance the buffer.
 */
package app.dns;

import java.nio.ByteBuffer;

public class DnsRecord {

  private int startOffset;

  public short type;
  public short dataLength;
  public byte[] data;


  public static DnsRecord parse(ByteBuffer buffer) {
    DnsRecord dnsRecord = new DnsRecord();
    dnsRecord.startOffset = buffer.arrayOffset() + buffer.position();
    String name = DnsMessage.readName(buffer, buffer.arrayOffset());
    dnsRecord.type = buffer.getShort();
    short qclass = buffer.getShort();
    int ttl = buffer.getInt();
    dnsRecord.dataLength = buffer.getShort();
    // Masking reads the length as unsigned, so 0x8000 gives 32768 bytes rather than a negative
    // size.
    dnsRecord.data = new byte[dnsRecord.dataLength & 0xFFFF];
    buffer.get(dnsRecord.data);
    int len = buffer.arrayOffset() + buffer.position() - dnsRecord.startOffset;
    return dnsRecord;
  }
}
