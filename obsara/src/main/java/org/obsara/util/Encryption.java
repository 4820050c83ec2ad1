package org.obsara.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.HexFormat;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of strings, either with a built-in key given as four numbers (config
 * passwords, DefaultEncryptor without a key, temporary file ids) or with a key string.
 * <p>
 * The scheme is AES-128 in GCM mode. The AES key is the first 16 bytes of the SHA-256 digest of the
 * four numbers or of the key string. Every encryption draws a fresh 12 byte nonce, so the same text
 * gives a different result each time. The result is printable: the nonce, the cipher text and the
 * 16 byte authentication tag, written as upper-case hexadecimal digits. A text is recognised as
 * encrypted when it has this form and its tag checks with the given key; a wrong key, a plain text
 * or a changed digit fail that check.
 * <p>
 * Decryption failures are returned as the text "DECRYPT_ERROR!", which DefaultEncryptor turns into a
 * DecryptionException.
 */
public class Encryption
{
  private static final String DECRYPT_ERROR = "DECRYPT_ERROR!";
  private static final int NONCE_LENGTH = 12;
  private static final int TAG_LENGTH = 16;
  /**
   * The output is upper-case, but parseHex accepts either case, so lower-case input still
   * decrypts.
   */
  private static final HexFormat HEX = HexFormat.of().withUpperCase();
  private static final SecureRandom random = new SecureRandom();

  /**
   * Encrypts str with the built-in key made of the four numbers. A null str gives null.
   */
  public static String encrypt(String str, int k1, int k2, int k3, int k4)
  {
    return encrypt(str, numberKey(k1, k2, k3, k4));
  }

  /**
   * Decrypts a text made by encrypt with the same four numbers, or returns "DECRYPT_ERROR!".
   */
  public static String decrypt(String str, int k1, int k2, int k3, int k4)
  {
    String result = decrypt(str, numberKey(k1, k2, k3, k4));
    return result == null ? DECRYPT_ERROR : result;
  }

  /**
   * Returns whether str was made by encrypt with the same four numbers.
   */
  public static boolean isEncrypted(String str, int k1, int k2, int k3, int k4)
  {
    // A null, non-hex or too short str, or a tag that fails with these numbers, gives false.
    return decrypt(str, numberKey(k1, k2, k3, k4)) != null;
  }

  /**
   * Encrypts str with the given key string. A null str gives null.
   */
  public static String encstr(String str, String key)
  {
    return encrypt(str, stringKey(key));
  }

  /**
   * Decrypts a text made by encstr with the same key, or returns "DECRYPT_ERROR!".
   */
  public static String decstr(String str, String key)
  {
    String result = decrypt(str, stringKey(key));
    return result == null ? DECRYPT_ERROR : result;
  }

  // The prefixes keep the number keys and the string keys apart, so no key string can stand for a
  // set of numbers.
  private static SecretKeySpec numberKey(int k1, int k2, int k3, int k4)
  {
    // The numbers 1, 2, 3, 4 give the key text "n:1:2:3:4". The ':' separators keep 1, 23 apart
    // from 12, 3.
    return aesKey("n:" + k1 + ":" + k2 + ":" + k3 + ":" + k4);
  }

  private static SecretKeySpec stringKey(String key)
  {
    return aesKey("s:" + key);
  }

  private static SecretKeySpec aesKey(String keyText)
  {
    try
    {
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
      // SHA-256 and AES are required on every Java platform, so the catch below is not expected to
      // run.
      return new SecretKeySpec(digest, 0, 16, "AES");
    }
    catch (GeneralSecurityException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  private static String encrypt(String str, SecretKeySpec key)
  {
    if (str == null)
      return null;
    try
    {
      byte[] nonce = new byte[NONCE_LENGTH];
      // A nonce must not repeat under one key; a fresh random nonce per call keeps that for
      // practical volumes.
      random.nextBytes(nonce);
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, nonce));
      // sealed is the cipher text followed by the 16 byte tag. "abc" gives 3 + 16 = 19 bytes, 31
      // with the nonce, so 62 hex digits.
      byte[] sealed = cipher.doFinal(str.getBytes(StandardCharsets.UTF_8));
      byte[] all = new byte[nonce.length + sealed.length];
      System.arraycopy(nonce, 0, all, 0, nonce.length);
      System.arraycopy(sealed, 0, all, nonce.length, sealed.length);
      return HEX.formatHex(all);
    }
    catch (GeneralSecurityException ex)
    {
      throw new IllegalStateException(ex);
    }
  }

  /**
   * Returns the clear text, or null when str is not a text encrypted with this key.
   */
  private static String decrypt(String str, SecretKeySpec key)
  {
    byte[] all;
    try
    {
      all = (str == null) ? null : HEX.parseHex(str);
    }
    catch (IllegalArgumentException ex)
    {
      return null;  // an odd length or a character that is no hex digit
    }
    // Anything shorter than 28 bytes (56 hex digits) cannot come from encrypt; an empty clear text
    // gives exactly 28.
    if (all == null || all.length < NONCE_LENGTH + TAG_LENGTH)
      return null;
    try
    {
      Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The first 12 bytes are the nonce; the rest is cipher text followed by tag.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_LENGTH * 8, all, 0, NONCE_LENGTH));
      byte[] clear = cipher.doFinal(all, NONCE_LENGTH, all.length - NONCE_LENGTH);
      return new String(clear, StandardCharsets.UTF_8);
    }
    catch (AEADBadTagException ex)
    {
      // A wrong key, a changed digit or a plain hex text that only looks encrypted all end here.
      return null;
    }
    catch (GeneralSecurityException ex)
    {
      throw new IllegalStateException(ex);
    }
  }
}
