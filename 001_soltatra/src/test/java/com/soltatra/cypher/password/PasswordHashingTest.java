/*
 * Verifies that a raw password hash matches only the exact password it was made from.
 */
package com.soltatra.cypher.password;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PasswordHashingTest {

    /**
     * The candidate reuses the stored hash's salt, so the two checks differ only in the password.
     */
    private static PasswordCandidate candidate(final String password, final PasswordHash stored) {
        return new PasswordCandidate() {
            public char[] getCandidate() {
                return password.toCharArray();
            }

            public byte[] getSalt() {
                return stored.getSalt();
            }
        };
    }

    @Test
    public void rawHashVerifiesOnlyTheRightPassword() throws Exception {
        PasswordHash stored = new RawPasswordHasher().hash("correct horse".toCharArray());
        RawPasswordVerifier verifier = new RawPasswordVerifier();

        assertTrue(verifier.verify(candidate("correct horse", stored), stored));
        // Dropping the last character must already fail.
        assertFalse(verifier.verify(candidate("correct hors", stored), stored));
    }
}
