/*
 * Supplies password characters with the salt needed to re-derive their hash.
 */
package com.soltatra.cypher.password;

public interface PasswordCandidate {
    char[] getCandidate();
    byte[] getSalt();
}
