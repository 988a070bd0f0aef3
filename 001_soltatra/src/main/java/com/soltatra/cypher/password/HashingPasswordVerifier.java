/*
 * Verifies a candidate by hashing it with the supplied hasher and comparing the result with an
 * expected hash, taking the same time wherever the bytes differ.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

public class HashingPasswordVerifier<T> implements PasswordVerifier<T, PasswordHash> {
    private final PasswordHasher<T> candidateHasher;

    public HashingPasswordVerifier(PasswordHasher<T> candidateHasher) {
        this.candidateHasher = candidateHasher;
    }
    
    @Override
    public boolean verify(T candidate, PasswordHash expected) throws GeneralSecurityException {
    	// Only the hash bytes are compared and the expected salt is never read, so a match depends
    	// on the hasher producing the same salt from the candidate.
    	return equalsWithNoEarlyReturn(candidateHasher.hash(candidate).getHash(), expected.getHash());
    }
    
    // Compares every byte without stopping at the first mismatch, so timing does not reveal where they differ.
    static boolean equalsWithNoEarlyReturn(byte[] candidate, byte[] expected) {
        // Unequal lengths make diff nonzero from the start. For example, 32 ^ 31 = 63, so the
        // result is false.
        int diff = candidate.length ^ expected.length;
        for(int i = 0; i < candidate.length && i < expected.length; i++) {
            diff |= candidate[i] ^ expected[i];
        }
        return diff == 0;
    }

}
