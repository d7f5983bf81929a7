/*
 * Feeds hand-built DNS wire messages to DnsMessage.parse and checks what it reads and where it
 * stops: a cut-off message must throw, while inputs of the wrong size or an impossible record
 * count must give null.
 */
package app.dns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import org.junit.Test;

public class DnsMessageTest {
  // A query for www.example.com, type A, as a resolver sends it.
  static final byte[] QUERY = bytes("1234 0100 0001 0000 0000 0000 03777777 076578616d706c65 03636f6d 00 0001 0001");
  // Its answer: a CNAME to cdn.example.com (compressed against the question) and that name's A record.
  static final byte[] RESPONSE = bytes("1234 8180 0001 0002 0000 0000 03777777 076578616d706c65 03636f6d 00 0001 0001"
      + " c00c 0005 0001 0000012c 0006 0363646e c010"
      + " c02d 0001 0001 0000012c 0004 5db8d822");

  /**
   * Spaces only group fields for the reader; each remaining pair of hex digits becomes one byte.
   */
  static byte[] bytes(String hex) {
    hex = hex.replace(" ", "");
    byte[] b = new byte[hex.length() / 2];
    for (int i = 0; i < b.length; i++) {
      b[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
    }
    return b;
  }

  @Test
  public void parsesQuery() {
    DnsMessage m = DnsMessage.parse(ByteBuffer.wrap(QUERY));
    assertEquals(0x1234, m.header.id);
    assertEquals("www.example.com", m.questions[0].name);
    assertEquals(1, m.questions[0].type);
    // 12 is the fixed header size; 21 is the encoded name, 1+3+1+7+1+3+1 = 17 bytes with its
    // closing zero, plus 2 bytes each for type and class.
    assertEquals(12, m.questions[0].getStartOffset());
    assertEquals(21, m.questions[0].getLength());
  }

  @Test(expected = BufferUnderflowException.class)
  public void truncatedMessageThrows() {
    DnsMessage.parse(ByteBuffer.wrap(Arrays.copyOf(RESPONSE, RESPONSE.length - 6)));
  }

  @Test
  public void rejectsShortOrOversized() {
    // 11 bytes can't hold the 12-byte header, and 513 is one past the 512-byte limit for DNS over
    // UDP.
    assertNull(DnsMessage.parse(ByteBuffer.wrap(new byte[11])));
    assertNull(DnsMessage.parse(ByteBuffer.wrap(new byte[513])));
    assertNull(DnsMessage.parse(ByteBuffer.wrap(bytes("1234 0100 0001 8000 0000 0000")))); // 32768 answers
  }
}
