/*
 * Hashes one fixed password with PBKDF2-HMAC-SHA256, using as salt the SHA-1 fingerprint of each
 * CSR's public key. The same password and key therefore always give the same hash.
 */
package com.soltatra.cypher.password;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class Pkcs10Pbkdf2WithHmacSha256PasswordHasher extends Pbkdf2WithHmacSha256PasswordHasher<PKCS10CertificationRequest> {
	public Pkcs10Pbkdf2WithHmacSha256PasswordHasher(char[] password) throws NoSuchAlgorithmException {
		super(getKeySpecFactory(password));
	}

	private static PBEKeySpecFactory<PKCS10CertificationRequest> getKeySpecFactory(char[] password) throws NoSuchAlgorithmException {
		// SHA-1 yields a 20-byte salt. Each hasher creates its own digest, so no instance is
		// shared with other hashers.
		final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		SaltCalculator<PKCS10CertificationRequest> saltCalculator = new Pkcs10CsrPublicKeyFingerprintSaltCalculator(sha1);
		return new SaltCalculatingPBEKeySpecFactory<PKCS10CertificationRequest>(password, saltCalculator, ITERATION_COUNT_80_000, DERIVED_KEY_LENGTH_256_BITS);
	}
}
