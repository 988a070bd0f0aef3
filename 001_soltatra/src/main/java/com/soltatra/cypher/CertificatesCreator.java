/*
 * Contract for filling a key store with certificates.
 */
package com.soltatra.cypher;

import java.io.IOException;
import java.security.GeneralSecurityException;

public interface CertificatesCreator {

    boolean createCertsInKeyStore() throws GeneralSecurityException, IOException;

}
