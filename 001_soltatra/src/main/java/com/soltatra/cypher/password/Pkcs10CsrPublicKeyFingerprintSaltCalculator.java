/*
 * Computes a salt for a CSR by converting its subject public key info to a public key and
 * digesting that key's encoding.
 */
package com.soltatra.cypher.password;

import com.soltatra.cypher.CertificateUtils;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.PublicKey;

import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public class Pkcs10CsrPublicKeyFingerprintSaltCalculator implements SaltCalculator<PKCS10CertificationRequest> {
	private final SaltCalculator<PublicKey> publicKeySaltCalculator;

	Pkcs10CsrPublicKeyFingerprintSaltCalculator(MessageDigest messageDigest) {
		this.publicKeySaltCalculator = new PublicKeyFingerprintSaltCalculator(messageDigest);
	}

	@Override
	public synchronized byte[] calculateSalt(PKCS10CertificationRequest csr) throws GeneralSecurityException {
		try {
			return publicKeySaltCalculator.calculateSalt(CertificateUtils.convertPublicKey(csr.getSubjectPublicKeyInfo()));
		} catch (PEMException e) {
			// Conversion failures are rethrown as GeneralSecurityException to fit the
			// SaltCalculator contract.
			throw new GeneralSecurityException(e);
		}
	}
}
