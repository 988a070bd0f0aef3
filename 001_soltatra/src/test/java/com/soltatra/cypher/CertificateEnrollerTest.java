/*
 * Checks that AbstractCertificateEnroller accepts a PKCS#10 request whose challenge password
 * attribute holds the hash of the configured password, and rejects it for another password. The
 * test makes a key pair and self-signed certificate in a FIPS key store. It derives the hash from
 * a request built without the attribute, then adds the attribute and signs the final request with
 * the same key.
 */
package com.soltatra.cypher;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.cypher.password.Pkcs10Pbkdf2WithHmacSha256PasswordHasher;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.PKCS10CertificationRequestBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;
import org.junit.Test;

public class CertificateEnrollerTest implements BouncyCastleFipsProviderEnabled
{
    /**
     * sign is never called here, so the anonymous subclass only throws; the inherited
     * verifyChallengePasswordFromCsr is what is tested.
     */
    private final AbstractCertificateEnroller enroller = new AbstractCertificateEnroller()
    {
        public X509Certificate[] sign(PKCS10CertificationRequest csr)
        {
            throw new UnsupportedOperationException();
        }
    };

    @Test
    public void theChallengePasswordMustBeTheHashOfTheConfiguredPassword() throws Exception
    {
        char[] password = "enrollment-password".toCharArray();
        KeyStore keyStore = KeyStoreUtil.createEmptyKeyStore(BOUNCY_KEY_STORE_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER.getName());
        CertGenUtils.createKeyPair(keyStore, password, "agent", "CN=agent");
        X509Certificate certificate = (X509Certificate) keyStore.getCertificate("agent");
        PrivateKey key = KeyStoreUtil.getPrivateKey(keyStore, password, "agent");
        PKCS10CertificationRequestBuilder builder = new JcaPKCS10CertificationRequestBuilder(certificate.getSubjectX500Principal(), certificate.getPublicKey());
        // the salt comes from the public key alone, so a request without the challenge gives the hash
        String hash = new Pkcs10Pbkdf2WithHmacSha256PasswordHasher(password)
                .hash(builder.build(CertificateUtils.createContentSigner(key))).getHashAsBase64();
        // The attribute goes into the same builder, so the final request keeps the subject and
        // public key the hash was computed over.
        CertificateUtils.addChallengePasswordToCsr(builder, hash);
        PKCS10CertificationRequest csr = builder.build(CertificateUtils.createContentSigner(key));

        assertTrue(enroller.verifyChallengePasswordFromCsr(csr, password));
        // The same request fails for another password, so the check depends on the password, not
        // only on the attribute being present.
        assertFalse(enroller.verifyChallengePasswordFromCsr(csr, "another-password".toCharArray()));
    }
}
