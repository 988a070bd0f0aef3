package com.soltatra.cypher;

import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A file system object that holds file system resources to be zeroized by calling {@link #zeroize()}.
 */
public interface Zeroizable {
    /**
     * Writes a NULL to each octet of each of this file system object's resources.
     * @throws GeneralSecurityException if zeroization cannot be performed due to a security issue
     * @throws IOException if zeroization cannot be performed due to an I/O issue
     */
    void zeroize() throws GeneralSecurityException, IOException;
}
