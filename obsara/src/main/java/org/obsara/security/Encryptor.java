package org.obsara.security;

/**
 * All encryption/decryption classes should implement this interface.
 */
public interface Encryptor 
{
    /**
     * An one way encryption that cannot be reversed. Make sure the storage has enough 
     * field width to store the new string. 
     * The salt value is provided by the implementation instance.
     */
    public String oneWayEncrypt(String str);
    
    /**
     * An one way encryption that cannot be reversed. Make sure the storage has enough
     * field width to store the new string. 
     * The salt value is provided by the parameter.
     * @param str - the string to be encrypted. 
     * @param salt - the salt value to be used with str. 
     */
    public String oneWayEncrypt(String str, String salt);
    
    /**
     * Encrypts the given string and returns the encrypted string.
     * @param securedValue the string to be encrypted
     * @param key the key used for encryption, or null to use the implementation's
     * default scheme.
     */
    public String encrypt(String securedValue, String key);
    /**
     * Reverses encrypt for the same key, with null selecting the default scheme. Throws
     * DecryptionException when the value cannot be decrypted.
     */
    public String decrypt(String securedValue, String key)
        throws DecryptionException;    
    
    /**
     * Evaluate the str to see if it is encrypted or not.
     * @param str 
     * @param key the key used for encryption, or null.
     */
    public boolean isEncrypted(String str, String key);
}
