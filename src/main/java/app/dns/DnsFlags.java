/*
 * Reads bit fields out of the 16-bit flags word of a DNS header, laid out as in the diagram.
 */
package app.dns;

public class DnsFlags {

  /*
                                  1  1  1  1  1  1
    0  1  2  3  4  5  6  7  8  9  0  1  2  3  4  5
  +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
  |QR|   Opcode  |AA|TC|RD|RA|   Z    |   RCODE   |
  +--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+--+
 */
  public static DnsFlags parseFlags(short _flags) {
    // Masking with 0xFFFF undoes the short's sign extension, so flags >> 15 gives QR as exactly 0
    // or 1.
    int flags = _flags & 0xFFFF;
    DnsFlags dnsFlags = new DnsFlags();
    int ra = ((flags >> 7) & 1);
    int rcodeBit2 = ((flags >> 2) & 1);
    int rcodeBit1 = ((flags >> 1) & 1);
    int rcodeBit0 = ((flags) & 1);
    int qr = (flags >> 15);
    return dnsFlags;
  }

}
