/*
 * Sets up the legacy FIPS agent keystore by first copying the legacy FIPS master certificate out
 * of the channel keystore and then creating RMI host CA, server and client key pairs, all under
 * one common name. It then signs each pair through a CSR. The host CA is signed by the master key
 * held in the channel keystore. The server and client are signed by the host CA key held in the
 * agent keystore. The host CA is signed and its chain imported before the other two, so they are
 * issued by an entry that already carries its master-signed chain.
 */
package com.soltatra.kernel.ext.security.channel.legacy;

import static com.soltatra.kernel.ext.security.channel.SpaceKeyPairId.LEGACY_AGENT_FIPS_MASTER;
import static com.soltatra.kernel.ext.security.channel.SpaceKeyPairId.LEGACY_AGENT_FIPS_RMI_CLIENT;
import static com.soltatra.kernel.ext.security.channel.SpaceKeyPairId.LEGACY_AGENT_FIPS_RMI_HOSTCA;
import static com.soltatra.kernel.ext.security.channel.SpaceKeyPairId.LEGACY_AGENT_FIPS_RMI_SERVER;
import static com.soltatra.kernel.ext.security.channel.SpaceKeyPairId.LEGACY_FIPS_MASTER;

import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.ChannelKeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.SpaceKeyPairId;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * A {@link CertificatesCreator} which copies and signs the required certificates to a FIPS Legacy
 * agent keystore.
 */
@Deprecated
public class LegacyAgentFipsCertificateCreator extends AbstractLegacyFipsCertificatesCreator {

   /**
    * Target keystore: receives the copied master certificate and every generated and signed key
    * pair.
    */
   private final KeyStoreCreator legacyAgentFipsKeyStoreCreator;
   /**
    * Source of the legacy FIPS master certificate and of the master private key that signs the
    * host CA.
    */
   private final KeyStoreCreator channelKeyStoreCreator;
   private final String commonName;

   /**
    * Constructs a LegacyAgentFipsCertificateCreator.
    *
    * @param legacyAgentFipsKeyStoreCreator the legacy agent FIPS keystore.
    * @param channelKeyStoreCreator         the channel keystore containing the FIPS master cert.
    * @param commonName                     the commonName Rdn for the subject Dn of all
    *                                       certificates created for the legacy FIPS agent.
    */
   public LegacyAgentFipsCertificateCreator(LegacyAgentFipsKeyStoreCreator legacyAgentFipsKeyStoreCreator, ChannelKeyStoreCreator channelKeyStoreCreator, String commonName) {
      this.legacyAgentFipsKeyStoreCreator = legacyAgentFipsKeyStoreCreator;
      this.channelKeyStoreCreator = channelKeyStoreCreator;
      this.commonName = commonName;
   }

   /**
    * Creates certificates for the Legacy FIPS agent.
    *
    * @return Returns always true since one can only create the non-existent Legacy FIPS agent key
    * store.
    */
   @Override
   public boolean createCertsInKeyStore() throws GeneralSecurityException, IOException {

      // Runs first so a missing master certificate aborts the process before any key pair is
      // generated in the agent keystore.
      copyMasterCertFromChannelKeyStore();

      createRmiHostCaCertificate();
      createRmiServerCertificate();
      createRmiClientCertificate();
      signRmiHostCaCertificate();
      signRmiServerCertificate();
      signRmiClientCertificate();

      // Never returns false; every failure leaves through an exception instead.
      return true;
   }

   /**
    * Copies the Legacy FIPS master certificate from the channel keystore to the Legacy agent FIPS
    * keystore.
    *
    * @throws IOException             an error copying the certificate arises.
    * @throws GeneralSecurityException an error copying the certificate arises.
    */
   void copyMasterCertFromChannelKeyStore() throws IOException, GeneralSecurityException {

      // Thrown as an unchecked exception, so callers that catch only GeneralSecurityException or
      // IOException will not intercept it.
      if (channelKeyStoreDoesNotContainLegacyFipsMasterCert())
         throw new ChannelKeyStoreDoesNotContainLegacyFipsMasterCertException();
      // The certificate is read under the channel alias and stored under the separate agent master
      // alias. Only the certificate is copied; the master private key stays in the channel
      // keystore.
      final Certificate certificate = channelKeyStoreCreator.getKeyStore()
            .getCertificate(LEGACY_FIPS_MASTER.getAlias());
      legacyAgentFipsKeyStoreCreator.getKeyStore()
            .setCertificateEntry(LEGACY_AGENT_FIPS_MASTER.getAlias(), certificate);
      legacyAgentFipsKeyStoreCreator.save();
   }

   /**
    * Checks only whether the alias is present, not whether its entry holds a usable certificate.
    */
   private boolean channelKeyStoreDoesNotContainLegacyFipsMasterCert() throws IOException, GeneralSecurityException {
      return !(channelKeyStoreCreator.getKeyStore().containsAlias(LEGACY_FIPS_MASTER.getAlias()));
   }

   /**
    * All three pairs share the same common name and are told apart only by their key pair id.
    */
   private void createRmiHostCaCertificate() throws IOException, GeneralSecurityException {
      createKeyPairForCommonName(legacyAgentFipsKeyStoreCreator.getKeyStore(), legacyAgentFipsKeyStoreCreator.getKeyStorePassword(), LEGACY_AGENT_FIPS_RMI_HOSTCA, commonName);
   }

   private void createRmiClientCertificate() throws IOException, GeneralSecurityException {
      createKeyPairForCommonName(legacyAgentFipsKeyStoreCreator.getKeyStore(), legacyAgentFipsKeyStoreCreator.getKeyStorePassword(), LEGACY_AGENT_FIPS_RMI_CLIENT, commonName);
   }

   private void createRmiServerCertificate() throws IOException, GeneralSecurityException {
      createKeyPairForCommonName(legacyAgentFipsKeyStoreCreator.getKeyStore(), legacyAgentFipsKeyStoreCreator.getKeyStorePassword(), LEGACY_AGENT_FIPS_RMI_SERVER, commonName);
   }

   /**
    * The issuer store here is the channel keystore, because the master private key is never copied
    * into the agent keystore.
    */
   private void signRmiHostCaCertificate() throws IOException, GeneralSecurityException {
      signKeyPair(LEGACY_AGENT_FIPS_RMI_HOSTCA, LEGACY_FIPS_MASTER, channelKeyStoreCreator);
   }

   /**
    * Client and server depend on the host CA entry, so they must run after
    * signRmiHostCaCertificate.
    */
   private void signRmiClientCertificate() throws GeneralSecurityException, IOException {
      signKeyPair(LEGACY_AGENT_FIPS_RMI_CLIENT, LEGACY_AGENT_FIPS_RMI_HOSTCA, legacyAgentFipsKeyStoreCreator);
   }

   private void signRmiServerCertificate() throws GeneralSecurityException, IOException {
      signKeyPair(LEGACY_AGENT_FIPS_RMI_SERVER, LEGACY_AGENT_FIPS_RMI_HOSTCA, legacyAgentFipsKeyStoreCreator);
   }

   /**
    * Builds a CSR from the subject's entry in the agent keystore and has the issuer's keystore
    * process it with the issuer's key. The returned chain is then imported back under the
    * subject's alias, replacing the entry that createKeyPairForCommonName made.
    */
   private void signKeyPair(SpaceKeyPairId subject, SpaceKeyPairId issuer, KeyStoreCreator issuerKeyStoreCreator) throws GeneralSecurityException, IOException {
      KeyStore subjectKeyStore = legacyAgentFipsKeyStoreCreator.getKeyStore();
      char[] subjectKeyStorePassword = legacyAgentFipsKeyStoreCreator.getKeyStorePassword();
      byte[] csr = generateCSR(subjectKeyStore, subjectKeyStorePassword, subject);
      X509Certificate[] signedCertificateChain = processCsr(issuerKeyStoreCreator.getKeyStore(), issuerKeyStoreCreator.getKeyStorePassword(), subject, issuer, csr);
      importCertificateChain(subjectKeyStore, subjectKeyStorePassword, subject, signedCertificateChain);
   }

   /**
    * A non-static inner class, so each instance is tied to an enclosing creator; its message names
    * the missing channel alias.
    */
   @Deprecated
   class ChannelKeyStoreDoesNotContainLegacyFipsMasterCertException extends RuntimeException {

      public ChannelKeyStoreDoesNotContainLegacyFipsMasterCertException() {
         super("The Channel KeyStore does not currently contain an alias named: " + LEGACY_FIPS_MASTER.getAlias());
      }
   }
}
