/*
 * Passes both hash and salt through CertificateUtils.checkNotNull, with a message naming each one,
 * before storing them.
 */
package com.soltatra.cypher.password;

import com.soltatra.cypher.CertificateUtils;

public class SaltedPasswordHash extends BasePasswordHash {
    public SaltedPasswordHash(byte[] hash, byte[] salt) {
        super(
                CertificateUtils.checkNotNull(hash, "Hash must not be null"),
                CertificateUtils.checkNotNull(salt, "Salt must not be null"));
    }
}
