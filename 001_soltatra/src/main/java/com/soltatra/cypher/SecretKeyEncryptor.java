package com.soltatra.cypher;

/**
 * Encrypts and decrypts bytes with a secret key.
 */
public interface SecretKeyEncryptor {
    byte[] encrypt(byte[] b);

    /**
     * Inverse of encrypt, using the same secret key on whole arrays.
     */
    byte[] decrypt(byte[] b);
}
