/*
 * Builds key specs for a raw password and asks the calculator for a new salt on every call.
 * Because of this, hashing the same password twice gives different salts and different hashes.
 */
package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

import javax.crypto.spec.PBEKeySpec;

public class PasswordPBEKeySpecFactory implements PBEKeySpecFactory<char[]> {
	private final int saltLengthBytes;
	private final SaltCalculator<Integer> saltCalculator;
	private final int iterationCount;
	private final int derivedKeyLengthBits;

	public PasswordPBEKeySpecFactory(int saltLengthBytes, SaltCalculator<Integer> saltCalculator, int iterationCount, int derivedKeyLengthBits) {
		this.saltLengthBytes = saltLengthBytes;
		this.saltCalculator = saltCalculator;
		this.iterationCount = iterationCount;
		this.derivedKeyLengthBits = derivedKeyLengthBits;
	}

	@Override
	public PBEKeySpec create(char[] password) throws GeneralSecurityException {
		// The configured byte length is the calculator's input. For example, 16 yields a 16-byte
		// salt from SecureRandomSaltCalculator.
		return new PBEKeySpec(password, saltCalculator.calculateSalt(saltLengthBytes), iterationCount, derivedKeyLengthBits);
	}
}
