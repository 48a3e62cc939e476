/*
 * Formats bytes as upper-case hex text, two digits per byte.
 */
package io.confluent.connect.jdbc.util;

public class BytesUtil {
  private static final char[] HEX = "0123456789ABCDEF".toCharArray();

  /**
   * Upper-case hex digits, two per byte.
   */
  public static String toHex(byte[] bytes) {
    StringBuilder sb = new StringBuilder(bytes.length * 2);
    for (byte b : bytes) {
      // The mask drops the sign extension, so byte -1 gives "FF" and byte 10 gives "0A".
      sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
    }
    return sb.toString();
  }
}
