package com.soltatra.cypher;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

public interface CertificateEnroller {

    /**
     * Signs {@link PKCS10CertificationRequest} requests and returns the a {@link X509Certificate} array containing
     * the signed certificates.
     *
     * @param csr A {@link PKCS10CertificationRequest} request to be signed
     * @return an array of {@link X509Certificate} signed by this enroller
     */
    X509Certificate[] sign(PKCS10CertificationRequest csr) throws GeneralSecurityException;

    /**
     * Takes PEM-encoded CSR bytes. AbstractCertificateEnroller decodes them and calls the other
     * sign.
     */
    X509Certificate[] sign(byte[] csr) throws GeneralSecurityException;
}
