package com.soltatra.cypher.password;

import java.security.GeneralSecurityException;

/**
 * Checks a candidate against an expected value of another type.
 */
public interface PasswordVerifier<T, U> {
	/**
	 * Verifies {@code candidate} matches {@code expected}.
	 *
	 * @param candidate The password candidate.
	 * @param expected The configured password.
	 * @return {@code true} if the password candidate is valid, otherwise {@code false}.
	 * @throws GeneralSecurityException If an error is encountered verifying the candidate.
	 */
    boolean verify(T candidate, U expected) throws GeneralSecurityException;
}
