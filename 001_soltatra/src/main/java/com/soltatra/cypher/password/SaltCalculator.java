/*
 * Computes salt bytes from an input of type T.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

public interface SaltCalculator<T> {
    byte[] calculateSalt(T input) throws GeneralSecurityException;
}
