/*
 * Builds key specs from the password and salt that the candidate already carries, using a fixed
 * iteration count and key length. This lets a stored salt be replayed to reproduce a stored hash.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

import javax.crypto.spec.PBEKeySpec;

public class PasswordCandidatePBEKeySpecFactory implements PBEKeySpecFactory<PasswordCandidate> {
	private final int iterationCount;
	private final int derivedKeyLengthBits;

	public PasswordCandidatePBEKeySpecFactory(int iterationCount, int derivedKeyLengthBits) {
		this.iterationCount = iterationCount;
		this.derivedKeyLengthBits = derivedKeyLengthBits;
	}

	@Override
	public PBEKeySpec create(PasswordCandidate passwordCandidate) throws GeneralSecurityException {
		return new PBEKeySpec(passwordCandidate.getCandidate(), passwordCandidate.getSalt(), iterationCount, derivedKeyLengthBits);
	}
}
