package com.dalneto.mmcomp.xmlservices;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import net.iharder.Base64;

/**
 * WS-Security UsernameToken helpers for the SOAP envelopes: nonce, xsd:dateTime stamps and the
 * password digest Base64(SHA-1(nonce + created + password)).
 */
public class Helper {
   /**
    * Created once and shared by every nonce request.
    */
   private static final SecureRandom random = new SecureRandom();

   /**
    * 16 random bytes; the envelope carries them Base64-encoded.
    */
   public static byte[] createNonce() {
      byte[] nonce = new byte[16];
      random.nextBytes(nonce);
      return nonce;
   }

   /**
    * The UTF-8 bytes of the text.
    */
   public static byte[] decodeString(String s) {
      try {
         // Every JVM supports UTF-8, so the catch below cannot run in practice.
         return s.getBytes("UTF-8");
      } catch (UnsupportedEncodingException e) {
         throw new RuntimeException(e);
      }
   }

   public static String encodeBytes(byte[] bytes) {
      return Base64.encodeBytes(bytes);
   }

   /**
    * xsd:dateTime in UTC with milliseconds, for example 2010-03-04T12:30:05.123Z.
    */
   public static String formatDate(Date date) {
      // SimpleDateFormat is not thread safe, so each call makes its own.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
      // Without the UTC zone, the literal 'Z' would mark local time as UTC.
      format.setTimeZone(TimeZone.getTimeZone("UTC"));
      return format.format(date);
   }

   /**
    * The UsernameToken PasswordDigest: the SHA-1 of nonce, created and password bytes in this
    * order, Base64-encoded.
    */
   public static String computeDigest(byte[] password, byte[] nonce, byte[] created) {
      try {
         // Every JVM must provide SHA-1, so the catch cannot run in practice.
         MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
         // The receiver recomputes the digest in this same order, and any other order gives a
         // different value. The nonce must be the raw bytes, and created must be the exact text
         // sent.
         sha1.update(nonce);
         sha1.update(created);
         sha1.update(password);
         return encodeBytes(sha1.digest());
      } catch (NoSuchAlgorithmException e) {
         throw new RuntimeException(e);
      }
   }
}
