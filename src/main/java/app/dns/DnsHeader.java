/*
 * Reads the 12-byte DNS header into public fields and remembers where the header sits in the
 * backing array. That lets the setters patch the id and the counts directly in the message bytes.
 * The setters write only the bytes; the parsed fields keep their old values.
 */
package app.dns;

import app.util.ByteUtils;

import java.nio.ByteBuffer;

public class DnsHeader {

  public short id;
  public short additionalCount;
  public short authorityCount;
  public short answerCount;
  public short questionCount;

  public byte[] data;
  public int offset;

  public void setAdditionalCount(short additionalCount) {
    ByteUtils.writeShort(data, offset + 10, additionalCount);
  }

  public DnsHeader(byte[] data, int offset) {
    this.offset = offset;
    this.data = data;
  }

  public void setId(short id) {
    ByteUtils.writeShort(data, offset + 0, id);
  }

  public void setAnswerCount(short answerCount) {
    ByteUtils.writeShort(data, offset + 6, answerCount);
  }

  public void setAuthorityCount(short authorityCount) {
    ByteUtils.writeShort(data, offset + 8, authorityCount);
  }

  public static DnsHeader parse(ByteBuffer buffer) {
    // The start is recorded before the six getShort calls advance the buffer by 12 bytes; the
    // flags word is read so that the counts after it line up.
    DnsHeader header = new DnsHeader(buffer.array(), buffer.arrayOffset() + buffer.position());
    header.id = buffer.getShort();
    DnsFlags.parseFlags(buffer.getShort());
    header.questionCount = buffer.getShort();
    header.answerCount = buffer.getShort();
    header.authorityCount = buffer.getShort();
    header.additionalCount = buffer.getShort();
    return header;
  }

}
