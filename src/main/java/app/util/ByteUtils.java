package app.util;

/**
 * Big-endian writes into a byte array at an offset.
 */
public class ByteUtils {
  public static void writeShort(byte[] data, int offset, short value) {
    data[offset] = (byte) (value >> 8);
    data[offset + 1] = (byte) value;
  }

  public static void writeInt(byte[] data, int offset, int value) {
    writeShort(data, offset, (short) (value >> 16));
    writeShort(data, offset + 2, (short) value);
  }
}
