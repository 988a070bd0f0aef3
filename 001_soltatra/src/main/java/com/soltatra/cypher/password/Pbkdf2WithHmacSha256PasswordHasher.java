/*
 * Fixes key derivation to PBKDF2 with HMAC-SHA256 from the named provider, leaving only the key
 * spec source open. It also holds the 80,000 iteration count and the 256-bit (32-byte) key length
 * that subclasses and RawPasswordVerifier reuse.
 */
package com.soltatra.cypher.password;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;

import java.security.NoSuchAlgorithmException;

import javax.crypto.SecretKeyFactory;

public class Pbkdf2WithHmacSha256PasswordHasher<T> extends PasswordBasedEncryptionPasswordHasher<T> implements BouncyCastleFipsProviderEnabled {
    protected static final int ITERATION_COUNT_80_000 = 80_000;
    protected static final int DERIVED_KEY_LENGTH_256_BITS = 256;
    protected static final String DIGEST_ALGORITHM = "SHA256";

    public Pbkdf2WithHmacSha256PasswordHasher(PBEKeySpecFactory<T> keySpecFactory) throws NoSuchAlgorithmException {
        super(SecretKeyFactory.getInstance("PBKDF2WithHMACSHA256", BOUNCY_CASTLE_FIPS_PROVIDER), keySpecFactory);
    }
}
