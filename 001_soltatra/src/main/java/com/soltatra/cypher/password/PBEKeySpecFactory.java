/*
 * Turns an input of type T into a PBE key spec for key derivation.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

import javax.crypto.spec.PBEKeySpec;

public interface PBEKeySpecFactory<T> {
    PBEKeySpec create(T input) throws GeneralSecurityException;
}
