/*
 * Derives a salt as the digest of a public key's encoded bytes. The method is synchronized because
 * a MessageDigest keeps state between updates.
 */
package com.soltatra.cypher.password;

import java.security.MessageDigest;
import java.security.PublicKey;

public class PublicKeyFingerprintSaltCalculator implements SaltCalculator<PublicKey> {
    private final MessageDigest messageDigest;

    public PublicKeyFingerprintSaltCalculator(MessageDigest messageDigest) {
        this.messageDigest = messageDigest;
    }

    @Override
    public synchronized byte[] calculateSalt(PublicKey publicKey) {
        return messageDigest.digest(publicKey.getEncoded());
    }
}
