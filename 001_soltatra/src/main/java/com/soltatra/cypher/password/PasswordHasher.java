/*
 * Derives a salted password hash from an input of type T.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

public interface PasswordHasher<T> {
    PasswordHash hash(T input) throws GeneralSecurityException;
}
