/*
 * Contract for a key store holder that can return the store and its password, write the store out,
 * and zeroize.
 */
package com.soltatra.cypher;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public interface KeyStoreCreator extends Zeroizable {

    KeyStore getKeyStore() throws IOException, GeneralSecurityException;

    char[] getKeyStorePassword();

    void save() throws IOException, GeneralSecurityException;
}
