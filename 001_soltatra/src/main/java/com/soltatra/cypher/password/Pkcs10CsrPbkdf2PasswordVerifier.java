/*
 * Verifies a CSR by hashing the configured password with a salt taken from the CSR's public key,
 * then comparing the result with an expected hash.
 */
package com.soltatra.cypher.password;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class Pkcs10CsrPbkdf2PasswordVerifier extends HashingPasswordVerifier<PKCS10CertificationRequest> {
	public Pkcs10CsrPbkdf2PasswordVerifier(char[] password) throws NoSuchAlgorithmException {
		super(new Pkcs10Pbkdf2WithHmacSha256PasswordHasher(password));
	}
}
