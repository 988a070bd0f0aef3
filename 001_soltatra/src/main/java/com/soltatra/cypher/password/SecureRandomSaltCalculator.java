/*
 * Generates random salts, taking the length in bytes as input. For example, 16 yields 16 random
 * bytes.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

public class SecureRandomSaltCalculator implements SaltCalculator<Integer> {
    private final SecureRandom secureRandom;

    public SecureRandomSaltCalculator(SecureRandom secureRandom) {
        this.secureRandom = secureRandom;
    }

    public SecureRandomSaltCalculator() {
        this(new SecureRandom());
    }

    @Override
    public byte[] calculateSalt(Integer saltLength) throws GeneralSecurityException {
        byte[] bytes;

        // Locking on the generator serializes draws when one SecureRandom is shared.
        synchronized (secureRandom) {
            // A null length fails on unboxing, and a negative length throws
            // NegativeArraySizeException.
            bytes = new byte[saltLength];
            secureRandom.nextBytes(bytes);
        }

        return bytes;
    }
}
