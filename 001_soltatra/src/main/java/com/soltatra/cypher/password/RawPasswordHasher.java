/*
 * Hashes raw passwords with PBKDF2-HMAC-SHA256, using a fresh random 16-byte salt on each call,
 * 80,000 iterations and a 32-byte key. The salt is returned so it can be stored beside the hash.
 */
package com.soltatra.cypher.password;

import java.security.NoSuchAlgorithmException;

public class RawPasswordHasher extends Pbkdf2WithHmacSha256PasswordHasher<char[]> {
    protected static final int SALT_LENGTH_BYTES = 16;

    public RawPasswordHasher() throws NoSuchAlgorithmException {
        super(getKeySpecFactory());
    }

    private static PBEKeySpecFactory<char[]> getKeySpecFactory() {
        final SaltCalculator<Integer> saltCalculator = new SecureRandomSaltCalculator();
        return new PasswordPBEKeySpecFactory(SALT_LENGTH_BYTES, saltCalculator, ITERATION_COUNT_80_000, DERIVED_KEY_LENGTH_256_BITS);
    }
}
