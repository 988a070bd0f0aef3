package com.soltatra.cypher.password;

import com.soltatra.cypher.CertificateUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

import java.util.Base64;

/**
 * A salted password hash read from a PKCS#10 CSR. The hash is the Base64-decoded
 * challenge password of the request, and the salt is the SHA-1 fingerprint of the
 * request's public key.
 */
public class Pkcs10CsrChallengePassword extends SaltedPasswordHash {

	/**
	 * Salt depends only on the public key, so the same key always gives the same salt.
	 */
	public Pkcs10CsrChallengePassword(final PKCS10CertificationRequest csr) throws GeneralSecurityException {
		super(extractHash(csr), extractSalt(csr));
	}

	private static byte[] extractHash(final PKCS10CertificationRequest csr) throws GeneralSecurityException {
		try {
			final String base64hash = CertificateUtils.getChallengePasswordFromCsr(csr);
			// The decoded bytes are used directly as the expected hash.
			return Base64.getMimeDecoder().decode(base64hash);
		} catch (IllegalArgumentException e) {
			// Decoding failures surface as GeneralSecurityException.
			throw new GeneralSecurityException(e);
		}
	}

	private static byte[] extractSalt(final PKCS10CertificationRequest csr) throws GeneralSecurityException {
		final MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
		return new Pkcs10CsrPublicKeyFingerprintSaltCalculator(sha1).calculateSalt(csr);
	}
}
