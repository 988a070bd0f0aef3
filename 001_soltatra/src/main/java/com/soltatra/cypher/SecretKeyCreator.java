package com.soltatra.cypher;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A class that can create a single secret key in some collection of secret keys (e.g. KeyStore).
 */
public interface SecretKeyCreator {
    /**
     * True when the single key this creator makes is already present.
     */
    boolean keyStoreContainsKey() throws GeneralSecurityException, IOException;

    void createKeyInKeyStore() throws GeneralSecurityException, IOException;
}
