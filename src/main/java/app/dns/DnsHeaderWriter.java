/*
 * Writes header fields into a byte array at fixed offsets from offset, so a reply can be built in
 * place.
 */
package app.dns;

import app.util.ByteUtils;

public class DnsHeaderWriter {
  byte[] data;
  int offset;

  public DnsHeaderWriter(byte[] data, int offset) {

    this.data = data;
    this.offset = offset;
  }

  public void setQuestionCount(short questionCount) {
    ByteUtils.writeShort(data, offset + 4, questionCount);
  }

  /**
   * One 4-byte write covers bytes 6 to 9, setting the answer and authority counts together.
   */
  public void setAnswerCounts(int answerCounts) {
    ByteUtils.writeInt(data, offset + 6, answerCounts);
  }

  public void setId(short id) {
    ByteUtils.writeShort(data, offset + 0, id);
  }

  public void setFlags(short flags) {
    ByteUtils.writeShort(data, offset + 2, flags);
  }

  /**
   * Bytes 12 to 15 lie just past the 12-byte header.
   */
  public void setExtraField(int extra) {
    ByteUtils.writeInt(data, offset + 12, extra);
  }

  public void setAdditionalCount(short additionalCount) {
    ByteUtils.writeShort(data, offset + 10, additionalCount);
  }
}
