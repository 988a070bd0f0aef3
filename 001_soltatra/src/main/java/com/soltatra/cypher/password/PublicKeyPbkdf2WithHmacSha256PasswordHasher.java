/*
 * Hashes one fixed password with PBKDF2-HMAC-SHA256, salted with the SHA-1 fingerprint of each
 * public key. The result is a distinct but repeatable hash per key.
 */
package com.soltatra.cypher.password;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;

public class PublicKeyPbkdf2WithHmacSha256PasswordHasher extends Pbkdf2WithHmacSha256PasswordHasher<PublicKey> {
    public PublicKeyPbkdf2WithHmacSha256PasswordHasher(char[] password) throws NoSuchAlgorithmException {
        super(getKeySpecFactory(password));
    }

    private static PBEKeySpecFactory<PublicKey> getKeySpecFactory(char[] password) throws NoSuchAlgorithmException {
        // This digest belongs only to this hasher's calculator, whose lock guards every use.
        final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        SaltCalculator<PublicKey> saltCalculator = new PublicKeyFingerprintSaltCalculator(sha1);
        return new SaltCalculatingPBEKeySpecFactory<PublicKey>(password, saltCalculator, ITERATION_COUNT_80_000, DERIVED_KEY_LENGTH_256_BITS);
    }
}
