package com.dalneto.mmcomp.xmlservices;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.security.MessageDigest;
import java.util.Date;

import org.junit.Test;

public class HelperTest {

   @Test
   public void digestIsBase64OfSha1OfNonceCreatedPassword() throws Exception {
      byte[] nonce = Helper.createNonce();
      String created = Helper.formatDate(new Date());
      ByteArrayOutputStream all = new ByteArrayOutputStream();
      all.write(nonce);
      all.write(created.getBytes("UTF-8"));
      all.write("s\u00e9cret".getBytes("UTF-8"));
      String expected = java.util.Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(all.toByteArray()));

      assertEquals(expected, Helper.computeDigest(Helper.decodeString("s\u00e9cret"), nonce, Helper.decodeString(created)));
      assertEquals(java.util.Base64.getEncoder().encodeToString(nonce), Helper.encodeBytes(nonce));
   }

   @Test
   public void createdIsUtcXsdDateTime() {
      // 1262349045123 ms after the epoch is 2010-01-01 12:30:45.123 UTC.
      assertEquals("2010-01-01T12:30:45.123Z", Helper.formatDate(new Date(1262349045123L)));
   }
}
