/*
 * Static helpers that read and write little-endian integer fields at an offset in byte arrays, and
 * that copy, reverse or hex-print arrays.
 */
package tool;

// Little-endian fields of byte arrays, as the wire carries them.
public class Tool {
  public static void setValue(byte[] b, long value, int pos, int len) {
    for(int i = 0; i < len; i++) {
      b[pos + i] = (byte)(value >> (8 * i));
    }
  }

  public static long getLong(byte[] b, int pos, int len) {
    long rc = 0;
    // Runs from the top byte down and shifts left each step, so bytes {0x34, 0x12} read as 0x1234;
    // the & 0xFF keeps a negative byte from sign-extending.
    for(int i = len - 1; i >= 0; i--) {
      rc = (rc << 8) | (b[pos + i] & 0xFF);
    }
    return rc;
  }

  public static int getInt(byte[] b, int pos, int len) {
    return (int)getLong(b, pos, len);
  }

  public static byte[] getByte(byte[] b, int pos, int len) {
    byte[] rc = new byte[len];
    System.arraycopy(b, pos, rc, 0, len);
    return rc;
  }

  public static byte[] reverse(byte[] b) {
    byte[] rc = new byte[b.length];
    for(int i = 0; i < b.length; i++) {
      rc[i] = b[b.length - 1 - i];
    }
    return rc;
  }

  public static void printHexBytes(byte[] b) {
    StringBuilder s = new StringBuilder();
    for(int i = 0; i < b.length; i++) {
      // Sixteen bytes per line: a newline follows every 16th byte, a space all the others.
      s.append(String.format("%02X", b[i] & 0xFF)).append(i % 16 == 15 ? "\n" : " ");
    }
    System.out.println(s);
  }
}
