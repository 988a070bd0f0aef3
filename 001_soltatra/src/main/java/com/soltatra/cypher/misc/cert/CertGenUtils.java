/*
 * Builds the keys, requests and certificates of the legacy certificate creators with the Bouncy
 * Castle FIPS provider and the shared CertificateUtils helpers. createKeyPair makes a self-signed
 * CA entry in a key store. generateCSR turns an existing entry's subject and public key into a PEM
 * PKCS#10 request that carries the wanted extensions. processCSR runs against the issuer's key
 * store: it checks such a request and returns the signed certificate ahead of the issuer's chain.
 * importCertificate then puts that chain back on the requester's entry, using the requester's
 * store and password as generateCSR does.
 */
package com.soltatra.cypher.misc.cert;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.KeyStoreUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.GregorianCalendar;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.pkcs.Attribute;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentVerifierProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Key pairs, certificate requests and certificates of the legacy certificate creators.
 */
public class CertGenUtils implements BouncyCastleFipsProviderEnabled
{
    /**
     * RSA modulus size in bits for createKeyPair.
     */
    private static final int KEY_SIZE = 2048;
    /**
     * Validity of a self-signed certificate, counted forward from the moment of creation.
     */
    private static final int SELF_SIGNED_YEARS = 20;

    /**
     * Creates an RSA key pair with a self-signed CA certificate for the subject and stores it under
     * the alias.
     */
    public static void createKeyPair(KeyStore ks, char[] pass, String alias, String subjectDn)
    {
        try
        {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", BOUNCY_CASTLE_FIPS_PROVIDER);
            generator.initialize(KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();
            X500Principal subject = new X500Principal(subjectDn);
            GregorianCalendar notBefore = new GregorianCalendar();
            // Moves the start back one week, so the certificate is already valid for a peer whose
            // clock lags by up to a week.
            notBefore.add(GregorianCalendar.WEEK_OF_YEAR, -1);
            GregorianCalendar notAfter = new GregorianCalendar();
            notAfter.add(GregorianCalendar.YEAR, SELF_SIGNED_YEARS);
            // Subject and issuer are the same principal, which makes the certificate self-signed;
            // the serial comes from serialNumberFromPublicKey, which is given only the public key.
            JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject,
                    CertificateUtils.serialNumberFromPublicKey(keyPair.getPublic()), notBefore.getTime(), notAfter.getTime(),
                    subject, keyPair.getPublic());
            // Critical CA flag with no path length limit, so this key can sign the certificates
            // that processCSR issues.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
            X509Certificate certificate = CertificateUtils.generateCertificate(builder, CertificateUtils.createContentSigner(keyPair.getPrivate()));
            // Stores the key with a one-certificate chain; any failure here or above is rethrown
            // unchecked with the alias in the message.
            CertificateUtils.addToKeyStore(alias, keyPair, new Certificate[]{certificate}, ks, pass);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to create the key pair " + alias, e);
        }
    }

    /**
     * A PEM PKCS#10 request for the alias's key pair: TRUE asks for client use, FALSE for server use
     * and null for a CA.
     */
    public static byte[] generateCSR(KeyStore ks, char[] pass, String alias, Boolean client) throws GeneralSecurityException, IOException
    {
        // Subject and public key come from the entry's current certificate, so the alias must hold
        // a key entry with an X.509 certificate; the private key only signs the request.
        X509Certificate certificate = (X509Certificate) ks.getCertificate(alias);
        PrivateKey privateKey = KeyStoreUtil.getPrivateKey(ks, pass, alias);
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        // Null selects the CA extensions from addCaExtensions with the argument 0. TRUE adds
        // clientAuth and FALSE adds serverAuth, each as a non-critical extended key usage next to
        // the end-entity key usage.
        if (client == null)
        {
            CertificateUtils.addCaExtensions(extensions, 0);
        }
        else
        {
            CertificateUtils.addEndEntityKeyUsage(extensions);
            KeyPurposeId purpose = client ? KeyPurposeId.id_kp_clientAuth : KeyPurposeId.id_kp_serverAuth;
            extensions.addExtension(Extension.extendedKeyUsage, false, new ExtendedKeyUsage(purpose));
        }
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(
                certificate.getSubjectX500Principal(), certificate.getPublicKey());
        // The extensions travel as a PKCS#9 extensionRequest attribute, which is where processCSR
        // looks for them.
        builder.addAttribute(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest, extensions.generate());
        try
        {
            // Failures while signing or PEM-encoding become a GeneralSecurityException naming the
            // alias.
            return CertificateUtils.pemEncode(builder.build(CertificateUtils.createContentSigner(privateKey)));
        }
        catch (Exception e)
        {
            throw new GeneralSecurityException("Unable to create a certificate request for " + alias, e);
        }
    }

    /**
     * Verifies the request and issues its certificate, signed by the issuer and inside the issuer's
     * validity: an end entity when chainEnd, else a CA. Returns it followed by the issuer's chain.
     */
    public static X509Certificate[] processCSR(KeyStore issuerKs, char[] pass, String issuerAlias, byte[] csrPem, boolean chainEnd) throws GeneralSecurityException, IOException
    {
        // Decoded before the try, so a decode failure reaches the caller exactly as
        // pemDecodePkcs10Csr throws it, without the wrapping below.
        PKCS10CertificationRequest csr = CertificateUtils.pemDecodePkcs10Csr(csrPem);
        X509Certificate issuer = (X509Certificate) issuerKs.getCertificate(issuerAlias);
        try
        {
            ContentVerifierProvider verifier = new JcaContentVerifierProviderBuilder().setProvider(BOUNCY_CASTLE_FIPS_PROVIDER).build(csr.getSubjectPublicKeyInfo());
            // Rejects a request whose signature does not verify with the public key it carries, so
            // only the holder of the matching private key can get it signed.
            CertificateUtils.checkState(csr.isSignatureValid(verifier), new GeneralSecurityException("CSR signature is invalid"));
            // Issuer name comes from the issuer certificate, and the dates come from
            // notBeforeWithin and notAfterWithin applied to it; subject and public key come from
            // the request.
            X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(issuer,
                    CertificateUtils.serialNumberFromPublicKey(CertificateUtils.convertPublicKey(csr.getSubjectPublicKeyInfo())),
                    CertificateUtils.notBeforeWithin(issuer), CertificateUtils.notAfterWithin(issuer),
                    new X500Principal(csr.getSubject().getEncoded()), CertificateUtils.convertPublicKey(csr.getSubjectPublicKeyInfo()));
            // Copies every requested extension except basic constraints, which is set below from
            // chainEnd alone; only the first value of each extensionRequest attribute is read.
            for (Attribute attribute : csr.getAttributes(PKCSObjectIdentifiers.pkcs_9_at_extensionRequest))
            {
                Extensions requested = Extensions.getInstance(attribute.getAttrValues().getObjectAt(0));
                for (ASN1ObjectIdentifier oid : requested.getExtensionOIDs())
                {
                    if (!Extension.basicConstraints.equals(oid))
                    {
                        builder.addExtension(requested.getExtension(oid));
                    }
                }
            }
            // chainEnd true gives a non-CA certificate; false gives a CA with no path length
            // limit.
            builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(!chainEnd));
            JcaX509ExtensionUtils extensionUtils = new JcaX509ExtensionUtils();
            // Subject and authority key identifiers tie this certificate to the issuer's key when
            // chains are built.
            builder.addExtension(Extension.subjectKeyIdentifier, false, extensionUtils.createSubjectKeyIdentifier(csr.getSubjectPublicKeyInfo()));
            builder.addExtension(Extension.authorityKeyIdentifier, false, extensionUtils.createAuthorityKeyIdentifier(issuer.getPublicKey()));
            // Signed with the issuer's private key, read from its key store with pass.
            X509Certificate certificate = CertificateUtils.generateCertificate(builder, CertificateUtils.createContentSigner(issuerKs, pass, issuerAlias));
            X509Certificate[] issuerChain = KeyStoreUtil.getX509CertificateChain(issuerKs, issuerAlias);
            // Example: an issuer chain of [hostca, master] gives [new certificate, hostca,
            // master].
            X509Certificate[] chain = new X509Certificate[issuerChain.length + 1];
            chain[0] = certificate;
            System.arraycopy(issuerChain, 0, chain, 1, issuerChain.length);
            return chain;
        }
        catch (GeneralSecurityException e)
        {
            // GeneralSecurityException passes through unchanged, including the one raised for an
            // invalid signature, so only other failures get wrapped with the subject name.
            throw e;
        }
        catch (Exception e)
        {
            throw new GeneralSecurityException("Unable to sign the certificate request for " + csr.getSubject(), e);
        }
    }

    /**
     * Replaces the alias's certificate chain, keeping its key.
     */
    public static void importCertificate(KeyStore ks, char[] pass, String alias, X509Certificate[] chain) throws GeneralSecurityException
    {
        // The key must be readable with pass. For a private key, KeyStore requires the chain to
        // begin with the certificate of its public key, which is the order processCSR returns.
        Key key = ks.getKey(alias, pass);
        ks.setKeyEntry(alias, key, pass, chain);
    }
}
