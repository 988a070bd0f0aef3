/*
 * Builds key specs for one fixed password and computes each salt from the input with the supplied
 * calculator. The resulting hash therefore varies with the input rather than at random.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

import javax.crypto.spec.PBEKeySpec;

public class SaltCalculatingPBEKeySpecFactory<T> implements PBEKeySpecFactory<T> {
    private final char[] password;
    private final SaltCalculator<T> saltCalculator;
    private final int iterations;
    private final int derivedKeyLengthBits;

    public SaltCalculatingPBEKeySpecFactory(char[] password, SaltCalculator<T> saltCalculator, int iterationCount, int derivedKeyLengthBits) {
        this.password = password;
        this.saltCalculator = saltCalculator;
        this.iterations = iterationCount;
        this.derivedKeyLengthBits = derivedKeyLengthBits;
    }

    @Override
    public PBEKeySpec create(T input) throws GeneralSecurityException {
        // Any error from the calculator propagates before a spec is built.
        byte[] salt = saltCalculator.calculateSalt(input);
        return new PBEKeySpec(password, salt, iterations, derivedKeyLengthBits);
    }
}
