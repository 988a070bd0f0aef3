package com.soltatra.cypher;

import com.soltatra.cypher.password.Pkcs10CsrChallengePassword;
import com.soltatra.cypher.password.Pkcs10CsrPbkdf2PasswordVerifier;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.CertIOException;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCSException;

/**
 * Base for enrollers that decodes a PEM CSR and copies requested extensions into a certificate
 * builder. The BCFIPS provider is installed the first time BOUNCY_CASTLE_FIPS_PROVIDER is read
 * here.
 */
public abstract class AbstractCertificateEnroller implements CertificateEnroller, BouncyCastleFipsProviderEnabled {
    @Override
    public X509Certificate[] sign(byte[] csr) throws GeneralSecurityException {
        // Only the first PEM block in the bytes is decoded before the request reaches the
        // subclass's sign.
        return sign(CertificateUtils.pemDecodePkcs10Csr(csr));
    }

    protected void verifyCsrSignature(PKCS10CertificationRequest csr) throws OperatorCreationException, PKCSException, GeneralSecurityException {
        // The verifier is built from the public key inside the CSR itself, so this proves the
        // requester holds the matching private key, not who the requester is.
        ContentVerifierProvider signatureVerifier = new JcaContentVerifierProviderBuilder().setProvider(BOUNCY_CASTLE_FIPS_PROVIDER).build(csr.getSubjectPublicKeyInfo());
        // A bad signature throws GeneralSecurityException instead of returning false.
        CertificateUtils.checkState(csr.isSignatureValid(signatureVerifier), new GeneralSecurityException("CSR signature is invalid"));
    }

    protected Iterable<Extensions> getCsrExtensionRequests(PKCS10CertificationRequest csr) {
        // A CSR without an extensionRequest attribute gives an empty array, so the result is an
        // empty list and the add helpers add nothing.
        Attribute[] attributes = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest);
        List<Extensions> extensionRequests = new ArrayList<>();
        for (Attribute attribute : attributes) {
            ASN1Encodable[] extensions = attribute.getAttributeValues();
            for (ASN1Encodable extension : extensions) {
                // Every value of every extensionRequest attribute is kept. A value that is not an
                // Extensions sequence makes getInstance throw.
                extensionRequests.add(Extensions.getInstance(extension));
            }
        }
        return extensionRequests;
    }

    protected String getChallengePasswordFromCsr(PKCS10CertificationRequest csr) {
        // Throws if the CSR carries no challenge password; see CertificateUtils.
        return CertificateUtils.getChallengePasswordFromCsr(csr);
    }

    /**
     * Extracts the {@link org.bouncycastle.asn1.x509.KeyUsage} from the requested extensions contained in the supplied CSR and adds it to the supplied {@link X509v3CertificateBuilder}.
     *
     * @param csr                The CSR
     * @param certificateBuilder {@link X509v3CertificateBuilder} to add the {@link org.bouncycastle.asn1.x509.KeyUsage} extension to
     * @throws org.bouncycastle.cert.CertIOException
     */
    protected void addKeyUsageFromCsr(PKCS10CertificationRequest csr, X509v3CertificateBuilder certificateBuilder) throws CertIOException {
        // Each extension request is examined separately, so a key usage present in several
        // requests is added once per request.
        for (Extensions extension : getCsrExtensionRequests(csr)) {
            addExtensionIfNotNull(certificateBuilder, KeyUsage.fromExtensions(extension), Extension.keyUsage);
        }
    }

    /**
     * Extracts the {@link org.bouncycastle.asn1.x509.ExtendedKeyUsage} from the requested extensions contained in the supplied CSR and adds it to the supplied {@link X509v3CertificateBuilder}.
     *
     * @param csr                The CSR
     * @param certificateBuilder {@link X509v3CertificateBuilder} to add the {@link org.bouncycastle.asn1.x509.ExtendedKeyUsage} extension to
     * @throws org.bouncycastle.cert.CertIOException
     */
    protected void addExtendedKeyUsageFromCsr(PKCS10CertificationRequest csr, X509v3CertificateBuilder certificateBuilder) throws CertIOException {
        for (Extensions extension : getCsrExtensionRequests(csr)) {
            addExtensionIfNotNull(certificateBuilder, ExtendedKeyUsage.fromExtensions(extension), Extension.extendedKeyUsage);
        }
    }

    /**
     * Extracts the {@link org.bouncycastle.asn1.x509.BasicConstraints} from the requested extensions contained in the supplied CSR and adds it to the supplied {@link X509v3CertificateBuilder}.
     *
     * @param csr                The CSR
     * @param certificateBuilder {@link X509v3CertificateBuilder} to add the {@link org.bouncycastle.asn1.x509.BasicConstraints} extension to
     * @throws org.bouncycastle.cert.CertIOException
     */
    protected void addBasicConstraintsFromCsr(PKCS10CertificationRequest csr, X509v3CertificateBuilder certificateBuilder) throws CertIOException {
        for (Extensions extension : getCsrExtensionRequests(csr)) {
            addExtensionIfNotNull(certificateBuilder, BasicConstraints.fromExtensions(extension), Extension.basicConstraints);
        }
    }

    /**
     * Adds the provided extension to the provided certificateBuilder with the specified extensionId if the extension is not null
     *
     * @param certificateBuilder {@link X509v3CertificateBuilder} to add the extension to
     * @param extension          {@link ASN1Object} the extension to add.  If null, nothing will be added to the certificateBuilder
     * @param extensionId        {@link ASN1ObjectIdentifier} identifier of the extension being added
     * @throws CertIOException
     */
    protected void addExtensionIfNotNull(X509v3CertificateBuilder certificateBuilder, ASN1Object extension, ASN1ObjectIdentifier extensionId) throws CertIOException {
        // A request without this extension gives null, and the builder is left untouched.
        if (extension != null) {
            // Always added as critical, whatever criticality the CSR asked for.
            certificateBuilder.addExtension(extensionId, true, extension);
        }
    }

    /**
     * Verifies the challenge password contained in the provided CSR against the provided expected password.
     *
     * @param csr              {@link PKCS10CertificationRequest} request to verify
     * @param expectedPassword char[] correct password
     * @return true if the password in the CSR matches otherwise false.
     * @throws GeneralSecurityException
     */
    protected boolean verifyChallengePasswordFromCsr(PKCS10CertificationRequest csr, char[] expectedPassword) throws GeneralSecurityException {
        // Matching is delegated to the PBKDF2 verifier, which receives both the CSR and its
        // challenge password.
        return new Pkcs10CsrPbkdf2PasswordVerifier(expectedPassword).verify(csr, new Pkcs10CsrChallengePassword(csr));
    }
}
