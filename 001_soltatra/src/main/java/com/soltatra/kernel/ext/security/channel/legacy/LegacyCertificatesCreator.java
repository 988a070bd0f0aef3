package com.soltatra.kernel.ext.security.channel.legacy;

import static com.soltatra.kernel.ext.security.channel.SpaceKeyPairId.SPACECHANNEL;
import static com.soltatra.kernel.ext.security.channel.SpaceKeyPairId.TRIPWIRE_SITE_MASTER;

import com.soltatra.cypher.CertificateUtils;
import com.soltatra.cypher.CertificatesCreator;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.kernel.ext.security.channel.SpaceKeyPairId;
import com.soltatra.kernel.ext.security.channel.legacy.bc.OldBouncyCastleDsaKeyPairGenerator;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.bouncycastle.asn1.x509.AuthorityKeyIdentifier;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Creates the certificates the console needs to function on a console keystore.
 */
@Deprecated
public class LegacyCertificatesCreator implements CertificatesCreator {
   /**
    * Both aliases must exist for keyStoreContainsCerts to report the keystore as complete. The
    * order also matches creation order, since the channel cert is signed by the site master.
    */
   public static final SpaceKeyPairId[] EXPECTED_CERTIFICATES =
         new SpaceKeyPairId[]{TRIPWIRE_SITE_MASTER, SPACECHANNEL};
   /**
    * Gives a validity of about 50 years counted from now. The start date is backdated a week
    * separately.
    */
   private static final int TRIPWIRE_SITE_MASTER_YEARS = 50;
   private static final String SHA_1_WITH_DSA = "SHA1withDSA";
   private static final int DSA_KEY_SIZE_1024 = 1024;
   private final KeyStoreCreator keyStoreCreator;
   private final char[] servicesPassphrase;
   private final KeyStore keyStore;
   private final char[] keyStorePassword;

   /**
    * Constructor.
    *
    * @param keyStoreCreator   the store to create certificates in.
    * @param servicesPassphrase The services passphrase.
    */
   public LegacyCertificatesCreator(KeyStoreCreator keyStoreCreator, char[] servicesPassphrase) throws IOException, GeneralSecurityException {
      this.servicesPassphrase = servicesPassphrase;
      this.keyStoreCreator = keyStoreCreator;
      keyStore = keyStoreCreator.getKeyStore();
      keyStorePassword = keyStoreCreator.getKeyStorePassword();
   }

   /**
    * Creates the various cryptographic objects the console needs to function if any are missing.
    *
    * @return false if no objects were created (all necessary objects already existed); true if
    * objects were created.
    * @throws GeneralSecurityException On a security-related exception.
    * @throws IOException              On I/O errors with the certificate keystore.
    */
   @Override
   public boolean createCertsInKeyStore() throws GeneralSecurityException, IOException {
      // When any expected entry is missing, or the site master has serial 1, both entries are
      // recreated and overwrite what is already stored.
      if (!keyStoreContainsCerts()) {
         try {
            // The site master key pair, seeded from the services passphrase.
            createTripwireSiteMaster(keyStore, keyStorePassword);
            // The space channel key pair, signed by the site master.
            createSpacechannel(keyStore, keyStorePassword);

            return true;
         }
         catch (Exception e) {
            // Any failure, including a checked builder exception, is rethrown as a
            // KeyStoreException. Either entry may already have been written by then.
            throw new KeyStoreException("Error creating console certificates.", e);
         }
      }
      return false;
   }

   /**
    * Creates the site master cert using the services passphrase as a seed for random
    * generation.
    *
    * @param keyStore         the keystore to use for creating the certificate.
    * @param keyStorePassword the keystore password.
    * @throws GeneralSecurityException if security challenge arises.
    * @throws IOException              if I/O error from keystore.
    */
   private void createTripwireSiteMaster(KeyStore keyStore, char[] keyStorePassword) throws GeneralSecurityException, IOException, OperatorCreationException {
      CertificateUtils.logCertificateCreation(SpaceKeyPairId.TRIPWIRE_SITE_MASTER.getPrincipal());

      // The same generator instance seeds the key pair and then supplies the certificate serial,
      // so the serial comes from the seeded stream.
      TWSecureRandom random = new TWSecureRandom();
      KeyPair keyPair = createTripwireSiteMasterDsaKeyPair(random);
      Certificate cert = createTripwireSiteMasterCertificate(keyPair, random);
      CertificateUtils.addToKeyStore(TRIPWIRE_SITE_MASTER.getAlias(), keyPair, new Certificate[]{cert}, keyStore, keyStorePassword);
   }

   /**
    * Creates the Space Channel cert.
    *
    * @param keyStore         the keystore to use for creating the certificate.
    * @param keyStorePassword the keystore password.
    * @throws GeneralSecurityException if security challenge arises.
    * @throws IOException              if I/O error from keystore.
    */
   private void createSpacechannel(KeyStore keyStore, char[] keyStorePassword) throws GeneralSecurityException, IOException, OperatorCreationException {
      CertificateUtils.logCertificateCreation(SpaceKeyPairId.SPACECHANNEL.getPrincipal());

      // This key pair is not seeded, so it differs on each run, unlike the site master.
      KeyPairGenerator keyPairGenerator = new OldBouncyCastleDsaKeyPairGenerator();
      keyPairGenerator.initialize(DSA_KEY_SIZE_1024);
      KeyPair keyPair = keyPairGenerator.generateKeyPair();
      Certificate[] certificateChain = createSpacechannelCertificate(keyPair);
      CertificateUtils.addToKeyStore(SPACECHANNEL.getAlias(), keyPair, certificateChain, keyStore, keyStorePassword);
   }

   /**
    * Checks if all certificates created by the creator are in the keystore.
    *
    * @return true if and only if the keystore currently has all of the certificates in
    * {@link #EXPECTED_CERTIFICATES}.
    * @throws GeneralSecurityException if security challenge arises.
    * @throws IOException              if I/O error from keystore.
    */
   public boolean keyStoreContainsCerts() throws GeneralSecurityException, IOException {
      for (SpaceKeyPairId id : EXPECTED_CERTIFICATES) {
         if (!keyStoreCreator.getKeyStore().containsAlias(id.getAlias()))
            return false;
      }

      // A site master with serial 1 counts as missing, which forces both certs to be regenerated.
      return tripwireSiteMasterDoesNotHaveWrongSerialNumberFrom841Bug();
   }

   private boolean tripwireSiteMasterDoesNotHaveWrongSerialNumberFrom841Bug() throws IOException, GeneralSecurityException {

      X509Certificate tripwireSiteMaster = (X509Certificate) keyStoreCreator.getKeyStore().getCertificate(TRIPWIRE_SITE_MASTER.getAlias());
      // Throws if the alias holds something that is not an X509Certificate. This is only reached
      // after the alias has been found to exist.
      return !tripwireSiteMaster.getSerialNumber().equals(BigInteger.ONE);
   }

   private KeyPair createTripwireSiteMasterDsaKeyPair(TWSecureRandom random) throws GeneralSecurityException, UnsupportedEncodingException {

      java.security.MessageDigest md5 = java.security.MessageDigest.getInstance("MD5");
      // The MD5 digest of the UTF-8 passphrase gives a 16-byte seed. The same passphrase therefore
      // gives the same seed, and so the same site master key pair, provided the generator keeps to
      // the seeded stream.
      byte[] seed = md5.digest(new String(servicesPassphrase).getBytes("UTF-8"));
      random.setSeed(seed);
      KeyPairGenerator keyPairGenerator = new OldBouncyCastleDsaKeyPairGenerator();
      keyPairGenerator.initialize(DSA_KEY_SIZE_1024, random);
      return keyPairGenerator.genKeyPair();
   }

   private Certificate createTripwireSiteMasterCertificate(KeyPair kp, TWSecureRandom random) throws GeneralSecurityException, OperatorCreationException, IOException {

      GregorianCalendar c = new GregorianCalendar();
      // The start is backdated one week, which tolerates clocks that run behind.
      c.add(Calendar.WEEK_OF_YEAR, -1);

      Date notBefore = c.getTime();
      c = new GregorianCalendar();
      c.add(Calendar.YEAR, TRIPWIRE_SITE_MASTER_YEARS);
      Date notAfter = c.getTime();

      // random positive long for certificate serial uniqueness
      JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
            TRIPWIRE_SITE_MASTER.getPrincipal(),
            BigInteger.valueOf(Math.abs(random.nextLong())),
            notBefore,
            notAfter,
            TRIPWIRE_SITE_MASTER.getPrincipal(),
            kp.getPublic());

      SubjectKeyIdentifier keyIdentifier = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(kp.getPublic());
      b.addExtension(Extension.subjectKeyIdentifier, false, keyIdentifier);
      // Marks the self-signed site master as a CA, so it is able to issue the space channel cert.
      b.addExtension(Extension.basicConstraints, false, new BasicConstraints(true));

      return CertificateUtils.generateCertificate(b, createLegacyContentSigner(kp.getPrivate()));
   }

   private Certificate[] createSpacechannelCertificate(KeyPair kp) throws GeneralSecurityException, IOException, OperatorCreationException {

      // The validity window is taken from the site master, so the channel cert falls within its
      // issuer's lifetime.
      Date notBefore = CertificateUtils.notBeforeWithin(keyStore, TRIPWIRE_SITE_MASTER.getAlias());
      Date notAfter = CertificateUtils.notAfterWithin(keyStore, TRIPWIRE_SITE_MASTER.getAlias());

      // the serial is derived from the public key
      JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(
            TRIPWIRE_SITE_MASTER.getPrincipal(),
            CertificateUtils.serialNumberFromPublicKey(kp.getPublic()),
            notBefore,
            notAfter,
            SPACECHANNEL.getPrincipal(),
            kp.getPublic());

      JcaX509ExtensionUtils x509ExtensionUtils = new JcaX509ExtensionUtils();
      SubjectKeyIdentifier subjectKeyIdentifier = x509ExtensionUtils.createSubjectKeyIdentifier(kp.getPublic());
      b.addExtension(Extension.subjectKeyIdentifier, false, subjectKeyIdentifier);
      b.addExtension(Extension.authorityKeyIdentifier, false, siteMasterAuthorityKeyIdentifier(x509ExtensionUtils));
      // The space channel is an end entity and cannot issue certificates.
      b.addExtension(Extension.basicConstraints, false, new BasicConstraints(false));

      Certificate signedCert = CertificateUtils.generateCertificate(b, createLegacyContentSigner(keyStore, keyStorePassword, TRIPWIRE_SITE_MASTER));
      Certificate[] issuerChain = keyStore.getCertificateChain(TRIPWIRE_SITE_MASTER.getAlias());
      // The resulting chain is the channel cert first, followed by the site master's chain.
      return CertificateUtils.prependEndEntityCertificateToIssuerChain(signedCert, issuerChain);
   }

   private AuthorityKeyIdentifier siteMasterAuthorityKeyIdentifier(JcaX509ExtensionUtils x509ExtensionUtils) throws KeyStoreException, NoSuchAlgorithmException {

      X509Certificate tripwireSiteMaster = (X509Certificate) keyStore.getCertificate(TRIPWIRE_SITE_MASTER.getAlias());
      PublicKey publicKey = tripwireSiteMaster.getPublicKey();
      return x509ExtensionUtils.createAuthorityKeyIdentifier(publicKey);
   }

   private ContentSigner createLegacyContentSigner(PrivateKey privateKey) throws OperatorCreationException {
      return new JcaContentSignerBuilder(SHA_1_WITH_DSA).build(privateKey);
   }

   private ContentSigner createLegacyContentSigner(KeyStore ks, char[] ksPass, SpaceKeyPairId id) throws OperatorCreationException {
      PrivateKey key = KeyStoreUtil.getPrivateKey(ks, ksPass, id.getAlias());
      return createLegacyContentSigner(key);
   }
}
