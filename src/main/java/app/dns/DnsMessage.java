/*
 * Parses a DNS message from a buffer positioned at its first byte: the header, then questions,
 * answers, authority and additional records in wire order, with each parser advancing the shared
 * buffer. readName decodes the label-encoded names used by the question and record parsers. It
 * follows compression pointers into earlier bytes of the same backing array.
 */
package app.dns;

import java.nio.ByteBuffer;

public class DnsMessage {
  public int size;
  public DnsHeader header;
  public DnsQuestion[] questions;
  public DnsRecord[] answers;

  public DnsRecord[] authorities;
  public DnsRecord[] additionals;


  public static DnsMessage parse(ByteBuffer buffer) {
    // Fewer than 12 bytes cannot hold a header, and messages over 512 bytes are refused; both
    // cases return null.
    if (buffer.limit() < 12) {
      return null;
    }

    if (buffer.limit() > 512) {
      return null;
    }
    DnsMessage message = new DnsMessage();
    message.size = buffer.limit();
    message.header = DnsHeader.parse(buffer);
    // Bounds the array sizes and the parsing work before anything is allocated. The counts are
    // unsigned 16-bit fields, so a count with the high bit set is large, not negative.
    if ((message.header.questionCount & 0xFFFF) > 2 || (message.header.answerCount & 0xFFFF) > 50
        || (message.header.authorityCount & 0xFFFF) > 50 || (message.header.additionalCount & 0xFFFF) > 50) {
      return null;
    }

    message.questions = new DnsQuestion[message.header.questionCount];
    message.answers = new DnsRecord[message.header.answerCount];
    message.authorities = new DnsRecord[message.header.authorityCount];
    message.additionals = new DnsRecord[message.header.additionalCount];

    for (int i = 0; i < message.questions.length; i++) {
      message.questions[i] = DnsQuestion.parse(buffer);
    }
    for (int i = 0; i < message.answers.length; i++) {
      message.answers[i] = DnsRecord.parse(buffer);
    }

    for (int i = 0; i < message.authorities.length; i++) {
      message.authorities[i] = DnsRecord.parse(buffer);
    }

    for (int i = 0; i < message.additionals.length; i++) {
      message.additionals[i] = DnsRecord.parse(buffer);
    }

    return message;
  }

  /**
   * offset is the array index where the message starts, so start is this name's position within
   * the message, and pointers are read as message-relative.
   */
  public static String readName(ByteBuffer buffer, int offset) {
    StringBuilder builder = new StringBuilder();
    int start = buffer.arrayOffset() + buffer.position() - offset;
    int len = 0;
    while (buffer.hasRemaining() && (len = (buffer.get() & 0xFF)) > 0) {

      if ((len & 0xC0) == 0xC0) {// pointer 1100 0000
        int pointer = buffer.get() & 0xFF;
        pointer |= (len & 0x3F) << 8;

        int end = buffer.arrayOffset() + buffer.limit();
        // A pointer is followed only if it points before this name, so each jump moves strictly
        // backward and a chain cannot loop. An out-of-range pointer ends the name with whatever
        // labels were already read.
        if (pointer >= start || offset + pointer >= end) {
          return builder.toString();
        }
        // For bytes C0 0C the pointer is 12, the first byte after the header. A pointer always
        // ends a name, so the result is returned right after the pointed-to name is appended.
        ByteBuffer pointerBuffer = ByteBuffer.wrap(buffer.array(), offset + pointer, end - offset - pointer);
        String pointerName = readName(pointerBuffer, offset);
        builder.append(pointerName);
        return builder.toString();
      } else {
        while (len > 0 && buffer.hasRemaining()) {
          builder.append((char) (buffer.get() & 0xFF));
          len--;
        }
        builder.append('.');
      }
    }
    // Removes the dot added after the last label when a zero byte ended the name, turning "a.b."
    // into "a.b".
    if (len == 0 && builder.length() > 0) {
      builder.deleteCharAt(builder.length() - 1);
    }

    return builder.toString();
  }
}
