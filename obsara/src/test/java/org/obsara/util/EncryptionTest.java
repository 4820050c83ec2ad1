/*
 * Checks round trips of Encryption with its four numeric arguments and that isEncrypted rejects
 * plain text, bare hex and other numbers. decrypt must return the marker DECRYPT_ERROR! for wrong
 * numbers, a changed last digit and null. ConfigParameter.passwordValue must decrypt only
 * recognised values. DefaultEncryptor must need the same key to decrypt, and its keyless output
 * must match Encryption with the config password numbers.
 */
package org.obsara.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.obsara.config.ConfigParameter;
import org.obsara.security.DecryptionException;
import org.obsara.security.DefaultEncryptor;

/** The reversible encryption of config passwords and of DefaultEncryptor. */
public class EncryptionTest {

  @Test
  public void encryptedConfigPasswordIsRecognisedAndDecrypted() throws Exception {
    String encrypted = Encryption.encrypt("s3cr\u00e9t pass", 10, 52845, 11719, 133);
    // The encrypted form consists only of upper-case hex digits.
    assertTrue(encrypted, encrypted.matches("[0-9A-F]+"));
    assertTrue(Encryption.isEncrypted(encrypted, 10, 52845, 11719, 133));
    // passwordValue gives back the plain text, including the non-ASCII character.
    assertEquals("s3cr\u00e9t pass", new ConfigParameter("password", encrypted).passwordValue());
  }

  @Test
  public void plainConfigPasswordIsTakenAsWritten() throws Exception {
    assertFalse(Encryption.isEncrypted("s3cret", 10, 52845, 11719, 133));
    // hex digits alone do not make an encrypted value
    String hex = "0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF0123456789ABCDEF";
    // Sixty-four hex digits are still rejected, so passwordValue returns such a value unchanged.
    assertFalse(Encryption.isEncrypted(hex, 10, 52845, 11719, 133));
    assertEquals(hex, new ConfigParameter("password", hex).passwordValue());
  }

  @Test
  public void otherNumbersOrAChangedDigitDoNotDecrypt() {
    String encrypted = Encryption.encrypt("report_17.pdf", 9, 132, 12, 9872);
    assertEquals("report_17.pdf", Encryption.decrypt(encrypted, 9, 132, 12, 9872));
    assertFalse(Encryption.isEncrypted(encrypted, 10, 52845, 11719, 133));
    assertEquals("DECRYPT_ERROR!", Encryption.decrypt(encrypted, 10, 52845, 11719, 133));
    char last = encrypted.charAt(encrypted.length() - 1);
    // Flips the last character between '0' and '1', e.g. a trailing 'A' becomes '0' and a trailing
    // '0' becomes '1'.
    String changed = encrypted.substring(0, encrypted.length() - 1) + (last == '0' ? '1' : '0');
    assertEquals("DECRYPT_ERROR!", Encryption.decrypt(changed, 9, 132, 12, 9872));
    // Null input yields the marker rather than an exception.
    assertEquals("DECRYPT_ERROR!", Encryption.decrypt(null, 9, 132, 12, 9872));
  }

  @Test
  public void keyedEncryptionOfDefaultEncryptorNeedsTheSameKey() throws Exception {
    DefaultEncryptor encryptor = new DefaultEncryptor();
    String encrypted = encryptor.encrypt("username=ann&password=42", "accurlK1");
    assertEquals("username=ann&password=42", encryptor.decrypt(encrypted, "accurlK1"));
    assertTrue(encryptor.isEncrypted(encrypted, "accurlK1"));
    assertFalse(encryptor.isEncrypted("ann", "accurlK1"));
    try {
      // A different key must throw DecryptionException.
      encryptor.decrypt(encrypted, "accurlK2");
      fail("decrypted with another key");
    }
    catch (DecryptionException expected) {
    }
    // the keyless scheme of the encryptor is the one of config passwords
    String keyless = encryptor.encrypt("pw", null);
    // Output made with a null key decrypts with the same four numbers as config passwords.
    assertEquals("pw", Encryption.decrypt(keyless, 10, 52845, 11719, 133));
  }
}
