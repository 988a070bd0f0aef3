/*
 * Static helpers, built on Bouncy Castle and the JCA, for making certificates and CSRs, PEM
 * encoding and decoding, key store entries and public key digests. Implementing
 * BouncyCastleFipsProviderEnabled brings its provider constant into scope, and reading that
 * constant installs the FIPS provider first if it is absent. Signers, the certificate factory and
 * the PEM key converter here all name that provider. A self-signed flow runs
 * createSelfSignedCertificateBuilder, then optionally addCaExtensions or addEndEntityKeyUsage,
 * then generateCertificate with a signer from createContentSigner. The class keeps no state.
 */
package com.soltatra.cypher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.DERPrintableString;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMException;
import org.bouncycastle.openssl.jcajce.JcaPEMKeyConverter;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.util.io.pem.PemObject;
import org.bouncycastle.util.io.pem.PemReader;

public class CertificateUtils implements BouncyCastleFipsProviderEnabled {

    /**
     * Signature algorithm for every signer this class builds, so the private key it is given must
     * be an RSA key.
     */
    public static final String SHA_512_WITH_RSA = "SHA512withRSA";

    /**
     * Wraps the message in an IllegalStateException, which is built on every call even when the
     * state holds.
     */
    public static void checkState(boolean state, String message) {
        checkState(state, new IllegalStateException(message));
    }

    /**
     * Returns the same reference so the caller can check and assign in one expression.
     */
    public static <T> T checkNotNull(T obj, String message) {
        checkState(obj != null, message);
        return obj;
    }

    /**
     * Throws the caller's own throwable as is, which lets callers raise checked exceptions such as
     * GeneralSecurityException without wrapping them.
     */
    public static <T extends Throwable> void checkState(boolean state, T throwable) throws T {
        if (!state) {
            throw throwable;
        }
    }

    /**
     * Adds key usage and basic constraints extensions suitable for a CA to the {@link X509v3CertificateBuilder}.
     *
     * @param certBuilder Certificate builder to add extensions to.
     * @param pathLength  Basic constraints path length.
     * @throws IOException
     */
    public static void addCaExtensions(X509v3CertificateBuilder certBuilder, int pathLength) throws IOException {

        // The flags are OR-ed bits in one KeyUsage; both extensions are marked critical, so a
        // verifier that cannot parse them must reject the certificate.
        certBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.cRLSign | KeyUsage.keyCertSign));
        certBuilder.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLength));
    }

    /**
     * Same two critical extensions as the builder overload, written to an ExtensionsGenerator
     * instead, for example to build the extension request of a CSR.
     */
    public static void addCaExtensions(ExtensionsGenerator extensionsGenerator, int pathLength) throws IOException {

        extensionsGenerator.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.cRLSign | KeyUsage.keyCertSign));
        extensionsGenerator.addExtension(Extension.basicConstraints, true, new BasicConstraints(pathLength));
    }

    /**
     * Sets key usage only; unlike addCaExtensions it adds no basic constraints extension.
     */
    public static void addEndEntityKeyUsage(JcaX509v3CertificateBuilder certBuilder) throws IOException {
        certBuilder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature | KeyUsage.keyAgreement));
    }

    public static void addEndEntityKeyUsage(ExtensionsGenerator extensionsGenerator) throws IOException {
        extensionsGenerator.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyEncipherment | KeyUsage.digitalSignature | KeyUsage.keyAgreement));
    }

    /**
     * Get a {@link java.util.Date} one day after the start of validity of the {@link java.security.cert.Certificate} stored
     * in the specified {@link KeyStore} under the given alias.
     */
    public static Date notBeforeWithin(KeyStore ks, String alias) throws KeyStoreException {
        // KeyStore.getCertificate returns null for an unknown alias, and the overload below does
        // not accept null.
        X509Certificate c = (X509Certificate) ks.getCertificate(alias);
        return notBeforeWithin(c);
    }

    /**
     * @see #notBeforeWithin(java.security.KeyStore, String)
     */
    public static Date notBeforeWithin(X509Certificate certificate) {

        // GregorianCalendar works in the default time zone, so adding one DAY_OF_YEAR moves to the
        // same clock time on the next calendar day, which need not be exactly 24 hours apart
        // across a daylight saving change.
        GregorianCalendar notBefore = new GregorianCalendar();
        notBefore.setTime(certificate.getNotBefore());
        notBefore.add(GregorianCalendar.DAY_OF_YEAR, 1);
        return notBefore.getTime();
    }

    /**
     * Get a {@link java.util.Date} one day before the end of validity of the {@link java.security.cert.Certificate} stored
     * in the specified {@link KeyStore} under the given alias.
     */

    public static Date notAfterWithin(KeyStore ks, String alias) throws KeyStoreException {
        X509Certificate c = (X509Certificate) ks.getCertificate(alias);
        return notAfterWithin(c);
    }

    /**
     * @see #notAfterWithin(java.security.KeyStore, String)
     */
    public static Date notAfterWithin(X509Certificate certificate) {
        GregorianCalendar notAfter = new GregorianCalendar();
        notAfter.setTime(certificate.getNotAfter());
        // Mirror of notBeforeWithin: a notAfter at noon on some day gives noon on the day before.
        notAfter.add(GregorianCalendar.DAY_OF_YEAR, -1);
        return notAfter.getTime();
    }

    public static X509Certificate generateCertificate(X509v3CertificateBuilder b, ContentSigner contentSigner) throws GeneralSecurityException, IOException {
        // Signs the builder's content with the given signer, then converts the Bouncy Castle
        // holder into a JCA X509Certificate; the converter here has no provider set.
        return new JcaX509CertificateConverter().getCertificate(b.build(contentSigner));
    }

    public static ContentSigner createContentSigner(KeyStore ks, char[] ksPass, String alias) throws OperatorCreationException {
        // The key is fetched by KeyStoreUtil with the store password; the signer then comes from
        // the PrivateKey overload.
        PrivateKey key = KeyStoreUtil.getPrivateKey(ks, ksPass, alias);
        return createContentSigner(key);
    }

    public static ContentSigner createContentSigner(PrivateKey privateKey) throws OperatorCreationException {
        return new JcaContentSignerBuilder(SHA_512_WITH_RSA).setProvider(BOUNCY_CASTLE_FIPS_PROVIDER).build(privateKey);
    }

    /**
     * Subject and issuer are the same principal, and the certificate is signed by the key pair's
     * own private key.
     */
    public static X509Certificate createSelfSignedCertificate(KeyPair kp, X500Principal principal) throws OperatorCreationException, GeneralSecurityException, IOException {
        JcaX509v3CertificateBuilder b = createSelfSignedCertificateBuilder(kp, principal);
        return generateCertificate(b, createContentSigner(kp.getPrivate()));

    }

    public static JcaX509v3CertificateBuilder createSelfSignedCertificateBuilder(KeyPair kp, X500Principal principal) {
        // Validity runs from now to now plus 7 days, that is 7 × 86,400,000 = 604,800,000 ms
        // later; the serial number is the current time in milliseconds, so two certificates built
        // within the same millisecond share a serial.
        Date oneWeekFromNow = new Date(System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7));
        return new JcaX509v3CertificateBuilder(principal, BigInteger.valueOf(System.currentTimeMillis()), new Date(), oneWeekFromNow, principal, kp.getPublic());
    }

    public static X509Certificate[] pemDecodeX509CertificateArray(byte[] chain) throws GeneralSecurityException {
        ByteArrayInputStream chainStream = new ByteArrayInputStream(chain);
        // Parses every certificate in the stream, not only the first, keeping the order they
        // appear in.
        CertificateFactory f = CertificateFactory.getInstance("X.509", BOUNCY_CASTLE_FIPS_PROVIDER);
        Collection<? extends Certificate> certificates = f.generateCertificates(chainStream);
        List<X509Certificate> x509Certificates = new ArrayList<>(certificates.size());
        for (Certificate certificate : certificates) {
            x509Certificates.add((X509Certificate) certificate);
        }
        // With an X.509 factory each entry is an X509Certificate, so the casts above hold; empty
        // input yields an empty array.
        return x509Certificates.toArray(new X509Certificate[certificates.size()]);
    }

    public static byte[] pemEncode(PKCS10CertificationRequest csr) throws GeneralSecurityException {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JcaPEMWriter pemWrt = new JcaPEMWriter(new OutputStreamWriter(baos));
            pemWrt.writeObject(csr);
            // Closing flushes the writer into the byte stream; reading baos before this could
            // return missing bytes.
            pemWrt.close();
            return baos.toByteArray();
        } catch (IOException ioe) {
            throw new GeneralSecurityException(ioe);
        }
    }

    public static PKCS10CertificationRequest pemDecodePkcs10Csr(byte[] pemEncodedCsr) throws GeneralSecurityException {
        try {
            PemReader pemReader = new PemReader(new InputStreamReader(new ByteArrayInputStream(pemEncodedCsr)));
            // Only the first PEM object is read; any later ones in the input are ignored.
            PemObject pemObject = pemReader.readPemObject();
            pemReader.close();
            // The PEM body is the DER encoding of the request, parsed directly here, and IO errors
            // come back wrapped in GeneralSecurityException.
            return new PKCS10CertificationRequest(pemObject.getContent());
        } catch (IOException ioe) {
            throw new GeneralSecurityException(ioe);
        }
    }

    public static byte[] pemEncode(X509Certificate[] certificateChain) {
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            JcaPEMWriter pemWriter = new JcaPEMWriter(new OutputStreamWriter(baos));
            for (X509Certificate x509Certificate : certificateChain) {
                pemWriter.writeObject(x509Certificate);
                // Writes a line break after each certificate, so the output holds one PEM block
                // per chain entry in array order.
                pemWriter.newLine();
            }
            pemWriter.close();
            return baos.toByteArray();
        } catch (IOException e) {
            // Not expected, writing to a ByteArrayOutputStream doesn't throw IOExceptions.
            throw new RuntimeException(e);
        }
    }

    /**
     * Signum 1 makes the 20-byte SHA-1 digest read as a non-negative number, so the serial is at
     * most 160 bits and the same key always gives the same serial.
     */
    public static synchronized BigInteger serialNumberFromPublicKey(PublicKey publicKey) throws GeneralSecurityException {
        return new BigInteger(1, sha1PublicKey(publicKey));
    }

    /**
     * @return a new instance of JcaX509ExtensionUtils.
     */
    public static JcaX509ExtensionUtils getFipsX509ExtensionUtils() throws NoSuchAlgorithmException {
        // A fresh instance per call; no provider is set on it here.
        return new JcaX509ExtensionUtils();
    }

    public static String getChallengePasswordFromCsr(PKCS10CertificationRequest csr) {
        // Uses the first challengePassword attribute and its first value, so the CSR must carry at
        // least one; the value must decode as a PrintableString.
        Attribute attribute = csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_challengePassword)[0];
        ASN1Encodable value = attribute.getAttributeValues()[0];
        return DERPrintableString.getInstance(value).getString();
    }

    /**
     * @see #getChallengePasswordFromCsr(PKCS10CertificationRequest)
     */
    public static void addChallengePasswordToCsr(PKCS10CertificationRequestBuilder csrBuilder, String challengePassword) throws InvalidKeySpecException, NoSuchAlgorithmException {
        // Encoded as a PrintableString so getChallengePasswordFromCsr can read it back with
        // DERPrintableString.getInstance.
        ASN1Encodable asn1ChallengePassword = new DERPrintableString(challengePassword);
        csrBuilder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_challengePassword, asn1ChallengePassword);
    }

    public static Certificate[] prependEndEntityCertificateToIssuerChain(Certificate endEntity, Certificate[] issuerChain) {
        // An issuer chain of length 2 gives a chain of length 3: the end entity at index 0, then
        // the two issuers in their original order.
        Certificate[] chain = new Certificate[issuerChain.length + 1];
        chain[0] = endEntity;
        System.arraycopy(issuerChain, 0, chain, 1, issuerChain.length);
        return chain;
    }

    public static void addToKeyStore(String alias, KeyPair keyPair, Certificate[] certChain, KeyStore ks, char[] ksPass) throws KeyStoreException {
        // Stores the private key with the chain under the alias, protected by the store password;
        // KeyStore.setKeyEntry replaces any entry already under that alias.
        ks.setKeyEntry(alias, keyPair.getPrivate(), ksPass, certChain);
    }

    public static void logCertificateCreation(X500Principal displayName) {
        // The principal is shown through its toString.
        System.out.println(String.format("Creating %s certificate.", displayName));
    }


    public static byte[] sha1PublicKey(SubjectPublicKeyInfo publicKeyInfo) throws PEMException, NoSuchAlgorithmException {
        // Converts to a JCA key through the FIPS provider, then hashes that key's encoding.
        return sha1PublicKey(convertPublicKey(publicKeyInfo));
    }

    public static byte[] sha1PublicKey(PublicKey publicKey) throws NoSuchAlgorithmException {
        MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
        // getEncoded of a public key is its X.509 SubjectPublicKeyInfo DER, so the digest covers
        // the algorithm identifier as well as the key bits.
        return sha1.digest(publicKey.getEncoded());
    }

    public static PublicKey convertPublicKey(SubjectPublicKeyInfo subjectPublicKeyInfo) throws PEMException {
        return new JcaPEMKeyConverter().setProvider(BOUNCY_CASTLE_FIPS_PROVIDER).getPublicKey(subjectPublicKeyInfo);
    }

    public static SubjectPublicKeyInfo convertPublicKey(PublicKey publicKey) {
        // Inverse of the SubjectPublicKeyInfo overload: it parses the key's X.509 encoding back
        // into the Bouncy Castle structure.
        return SubjectPublicKeyInfo.getInstance(ASN1Sequence.getInstance(publicKey.getEncoded()));
    }


}
