/*
 * Parses one question entry and keeps its absolute start index and byte length, so the entry can
 * be located again in the backing array.
 */
package app.dns;

import java.nio.ByteBuffer;

public class DnsQuestion {
  public String name;
  public short qclass;
  public short type;
  private int startOffset;
  private int length;

  public int getLength() {
    return length;
  }

  public int getStartOffset() {
    return startOffset;
  }

  public static DnsQuestion parse(ByteBuffer buffer) {
    DnsQuestion question = new DnsQuestion();
    question.startOffset = buffer.arrayOffset() + buffer.position();
    question.name = DnsMessage.readName(buffer, buffer.arrayOffset());
    question.type = buffer.getShort();
    question.qclass = buffer.getShort();
    // The length covers the name plus 4 bytes of type and class: an uncompressed name a.b takes 5
    // bytes, giving 9.
    question.length = buffer.arrayOffset() + buffer.position() - question.startOffset;
    return question;
  }
}
