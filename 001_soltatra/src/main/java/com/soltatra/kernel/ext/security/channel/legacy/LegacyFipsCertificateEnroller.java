package com.soltatra.kernel.ext.security.channel.legacy;

import com.soltatra.cypher.AbstractCertificateEnroller;
import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.misc.cert.CertGenUtils;
import com.soltatra.kernel.ext.security.channel.SpaceKeyPairId;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

import org.bouncycastle.pkcs.PKCS10CertificationRequest;

/**
 * Enrolls a legacy FIPS agent.
 * <p>This signs the CSR with the legacy FIPS master key.</p>
 */
@Deprecated
public class LegacyFipsCertificateEnroller extends AbstractCertificateEnroller {

   private final KeyStore keyStore;
   private final char[] keyStorePassword;

   /**
    * Initializes an enroller which gets all of its parameters from the given key store.
    *
    * @param keyStore         The key store.
    * @param keyStorePassword The key store password.
    */
   public LegacyFipsCertificateEnroller(KeyStore keyStore, char[] keyStorePassword) {

      this.keyStore = keyStore;
      this.keyStorePassword = keyStorePassword;
   }

   /**
    * Signs the CSR with the enroller's private key. Throws an exception if the integrity of the CSR cannot be validated.
    *
    * @param csr The PKCS#10-formatted certification request.
    * @return A signed certificate.
    * @throws GeneralSecurityException if the signing procedure fails, or if the verification process fails.
    */
   @Override
   public X509Certificate[] sign(PKCS10CertificationRequest csr) throws GeneralSecurityException {

      try {
         verifyCsrSignature(csr);
         // Signed as a non-end-entity, the same way the host CA is signed in
         // LegacyAgentFipsCertificateCreator. The CSR is PEM encoded because processCSR takes
         // encoded bytes.
         return CertGenUtils.processCSR(keyStore, keyStorePassword, SpaceKeyPairId.LEGACY_FIPS_MASTER.getAlias(), CertificateUtils.pemEncode(csr), false);
      }
      catch (Exception e) {
         throw new GeneralSecurityException("An error occurred while trying to sign the csr with subject " + csr.getSubject(), e);
      }
   }

}
