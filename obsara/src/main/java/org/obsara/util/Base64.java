package org.obsara.util;

/**
 * Base64 encoding (RFC 4648 alphabet, with padding) of byte arrays.
 */
public class Base64
{
  public static String encode(byte[] data)
  {
    // Padding is always written: two bytes give three characters plus one "=".
    return java.util.Base64.getEncoder().encodeToString(data);
  }

  /**
   * A character outside the alphabet throws IllegalArgumentException.
   */
  public static byte[] decode(String text)
  {
    return java.util.Base64.getDecoder().decode(text);
  }
}
