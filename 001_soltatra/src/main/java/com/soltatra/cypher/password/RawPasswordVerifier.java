/*
 * Verifies a password candidate by re-deriving its hash from the candidate's own salt, using
 * RawPasswordHasher's iteration count and key length. The derived hash is then compared with the
 * expected one.
 */
package com.soltatra.cypher.password;

import java.security.NoSuchAlgorithmException;

public class RawPasswordVerifier extends HashingPasswordVerifier<PasswordCandidate> {
	public RawPasswordVerifier() throws NoSuchAlgorithmException {
		super(getCandidateHasher());
	}

	private static PasswordHasher<PasswordCandidate> getCandidateHasher() throws NoSuchAlgorithmException {
		PBEKeySpecFactory<PasswordCandidate> keySpecFactory = new PasswordCandidatePBEKeySpecFactory(Pbkdf2WithHmacSha256PasswordHasher.ITERATION_COUNT_80_000, Pbkdf2WithHmacSha256PasswordHasher.DERIVED_KEY_LENGTH_256_BITS);
		return new Pbkdf2WithHmacSha256PasswordHasher<PasswordCandidate>(keySpecFactory);
	}
}
