package org.obsara.security;

import org.obsara.util.Encryption;

/**
 * This is the default implementation of the encryptor spi class.
 * Note: this class is for demonstration purpose, is not very secured. 
 */
public class DefaultEncryptor implements Encryptor 
{
    /**
     * Encrypts the given string. Without a key a fixed built-in scheme is used,
     * otherwise the string is encrypted with the given key.
     * @param str the string value entered by the user
     * @param key a string used to scramble the input, or null.
     * @return the encrypted string.
     */
    public String encrypt(String str, String key) {
        if(key == null) {
            // A null key selects the fixed-parameter scheme. Decrypt must pass the same numbers,
            // or values written here cannot be read back.
            return Encryption.encrypt(str, 10, 52845, 11719, 133);
        }
        return Encryption.encstr(str, key);
    }
    
    
    /**
     * This will decrypt the strings that are encrypted by the encrypt function.
     * @param str string value has been encrypted.
     * @param key the key used for encryption, or null.
     * @return the clear text of str.
     * @throws DecryptionException if there is error occurred during decryption.
     */
    public String decrypt(String str, String key) throws DecryptionException {
        String result = null;
        if(key == null) {
            result = Encryption.decrypt(str, 10, 52845, 11719, 133);
        }
        else {
            result = Encryption.decstr(str, key);
        }
        // A result equal to this marker string is treated as a failed decryption.
        if(result != null && result.equals("DECRYPT_ERROR!")) {
            throw new DecryptionException();
        }
        return result;
    }
    
    
    /**
     * An one way encryption that cannot be reversed. Make sure the storage has enough 
     * field width to store the new string.
     * @param str the string to be encrypted.
     * @return the encrypted string.
     */
    public String oneWayEncrypt(String str) {
        String s = str;
    	// The output is the decimal int hash followed by " ." and is at most 13 characters, as in
    	// "-2147483648 .". A null str throws NullPointerException.
    	s = (s + s.length() + s).hashCode() + " .";
        s = (s + s.length() + s).hashCode() + " .";
        return s;
    }
    
    /**
     * An one way encryption that cannot be reversed. Make sure the storage has enough 
     * field width to store the new string. 
     * The salt value is provided by the parameter.
     * @param str the string to be encrypted.
     * @param salt the salt value to be used with str.
     * @return the encrypted string.
     */
    public String oneWayEncrypt(String str, String salt) {
        // A null salt counts as empty, so for a non-null str this matches oneWayEncrypt(str).
        String s = (salt == null ? "" : salt) + str;
        s = (s + s.length() + s).hashCode() + " .";
        s = (s + s.length() + s).hashCode() + " .";
        return s;
    }
    
    
    /**
     * Evaluate the str to see if it is encrypted or not. A string is considered
     * encrypted if it is a one way encrypted value or if it can be decrypted.
     * @return returns true if the string is encrypted.
     */
    public boolean isEncrypted(String str, String key) {
        // The " ." suffix marks one-way values. Any other string counts as encrypted only if
        // decrypt returns without throwing.
        if(str.endsWith(" .")) return true;
        
        try {            
            decrypt(str, key);
            return true;
        }
        catch(Exception ex) {
            return false;
        }
    }
}
