/*
 * Exposes a derived hash and its salt as raw bytes or as Base64 text.
 */
package com.soltatra.cypher.password;

public interface PasswordHash {

    byte[] getHash();

    String getHashAsBase64();

    byte[] getSalt();

    String getSaltAsBase64();

}
