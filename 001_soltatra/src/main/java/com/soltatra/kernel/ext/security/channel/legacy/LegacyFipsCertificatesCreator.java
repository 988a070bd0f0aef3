/*
 * Migrates legacy FIPS key material into the channel keystore, or creates it there, unless the
 * channel keystore already holds all four expected aliases. When the legacy store has entries,
 * each mapped legacy alias is copied under its new alias. When it is empty, four key pairs are
 * generated and then chained: master signs hostca, and hostca signs client and server. The create,
 * CSR, signing and import steps are inherited helpers that work on the destination store and its
 * password.
 */
package com.soltatra.kernel.ext.security.channel.legacy;

import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.SpaceKeyPairId;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

/**
 * Handles creating certificates in a {@link KeyStore} for legacy FIPS keystore and configuration.
 * </p>
 * When FIPS mode for client side mode is in use, there is an existing console's keystore that must
 * be migrated to the new "one key store" model.
 */
@Deprecated
public class LegacyFipsCertificatesCreator extends AbstractLegacyFipsCertificatesCreator {

    /**
     * The collection of certificates that must be present for the legacy certificate creator
     * to no-op. This helps make it idempotent.
     */
    public static final SpaceKeyPairId[] EXPECTED_CERTIFICATES = {
            SpaceKeyPairId.LEGACY_FIPS_MASTER,
            SpaceKeyPairId.LEGACY_FIPS_RMI_HOSTCA,
            SpaceKeyPairId.LEGACY_FIPS_RMI_SERVER,
            SpaceKeyPairId.LEGACY_FIPS_RMI_CLIENT
    };

    /**
     * Maps existing aliases to new ones for the existing certificates.
     */
    static final Map<String, String> legacyFipsAliasToNewAlias = new HashMap<>();

    /*
     * Add mappings from the old certificate alias to the new certificate alias.
     */
    static {
        // Keys are aliases read from the legacy store and values are aliases written to the
        // channel keystore; HashMap iteration order is unspecified, but each entry is copied on
        // its own, so order does not matter.
        legacyFipsAliasToNewAlias.put(SpaceKeyPairId.MASTER.getAlias(), SpaceKeyPairId.LEGACY_FIPS_MASTER.getAlias());
        legacyFipsAliasToNewAlias.put(SpaceKeyPairId.RMI_HOSTCA.getAlias(), SpaceKeyPairId.LEGACY_FIPS_RMI_HOSTCA.getAlias());
        legacyFipsAliasToNewAlias.put("rmi_client", SpaceKeyPairId.LEGACY_FIPS_RMI_CLIENT.getAlias());
        legacyFipsAliasToNewAlias.put("rmi_server", SpaceKeyPairId.LEGACY_FIPS_RMI_SERVER.getAlias());
    }

    /**
     * Source store, read only when certificates must be copied or created.
     */
    private final KeyStoreCreator legacyFipsKeystoreProvider;
    /**
     * Destination store, also the one checked by keyStoreContainsCerts.
     */
    private final KeyStoreCreator channelKeystoreProvider;

    public LegacyFipsCertificatesCreator(KeyStoreCreator legacyFipsKeyStoreProvider, KeyStoreCreator newChannelKsKeyStoreProvider) {
        this.legacyFipsKeystoreProvider = legacyFipsKeyStoreProvider;
        this.channelKeystoreProvider = newChannelKsKeyStoreProvider;
    }

    /**
     * Returns true when keys were copied or created and false when nothing was done; a failure
     * inside the try, including loading either store, is rethrown as a KeyStoreException, while a
     * failure in keyStoreContainsCerts propagates unwrapped.
     */
    @Override
    public boolean createCertsInKeyStore() throws GeneralSecurityException, IOException {
        if (!keyStoreContainsCerts()) {
            KeyStore securityCspStore;
            try {
                securityCspStore = legacyFipsKeystoreProvider.getKeyStore();
                char[] securityCspPassword = legacyFipsKeystoreProvider.getKeyStorePassword();

                KeyStore keyStore = channelKeystoreProvider.getKeyStore();
                copyOrCreateLegacyKeys(securityCspStore, securityCspPassword, keyStore, channelKeystoreProvider.getKeyStorePassword());
                return true;
            } catch (Exception e) {
                throw new KeyStoreException("Error creating console certificates.", e);
            }
        } else {
            return false;
        }
    }

    private void copyOrCreateLegacyKeys(KeyStore securityCspStore, char[] securityCspPassword, KeyStore destinationKeyStore,
                                        char[] destinationKeyStorePassword) throws GeneralSecurityException, IOException {
        // A legacy store with no entries means there is nothing to migrate, so fresh keys are
        // generated instead of copied.
        if (securityCspStore.size() == 0) {
            createLegacyKeysInNewKeyStore(destinationKeyStore, destinationKeyStorePassword);
        } else {
            copyLegacyKeysToNewKeyStore(securityCspStore, securityCspPassword, destinationKeyStore, destinationKeyStorePassword);
        }

    }

    private void createLegacyKeysInNewKeyStore(KeyStore destinationKeyStore, char[] destinationKeyStorePassword)
            throws GeneralSecurityException, IOException {

        // Create all key pairs.
        createKeyPair(destinationKeyStore, destinationKeyStorePassword, SpaceKeyPairId.LEGACY_FIPS_RMI_HOSTCA);
        // All four pairs must exist before any signing, because signKeyPair reads the issuer's key
        // from the same store.
        createKeyPair(destinationKeyStore, destinationKeyStorePassword, SpaceKeyPairId.LEGACY_FIPS_RMI_CLIENT);
        createKeyPair(destinationKeyStore, destinationKeyStorePassword, SpaceKeyPairId.LEGACY_FIPS_RMI_SERVER);
        createKeyPair(destinationKeyStore, destinationKeyStorePassword, SpaceKeyPairId.LEGACY_FIPS_MASTER);

        // Sign the three derived key pairs.
        signKeyPair(destinationKeyStore, destinationKeyStorePassword,
                SpaceKeyPairId.LEGACY_FIPS_RMI_HOSTCA, SpaceKeyPairId.LEGACY_FIPS_MASTER);
        // Hostca's entry is replaced with its master-signed chain before hostca issues the client
        // and server certificates.
        signKeyPair(destinationKeyStore, destinationKeyStorePassword,
                SpaceKeyPairId.LEGACY_FIPS_RMI_CLIENT, SpaceKeyPairId.LEGACY_FIPS_RMI_HOSTCA);
        signKeyPair(destinationKeyStore, destinationKeyStorePassword,
                SpaceKeyPairId.LEGACY_FIPS_RMI_SERVER, SpaceKeyPairId.LEGACY_FIPS_RMI_HOSTCA);
    }

    private void signKeyPair(KeyStore keyStore, char[] keyStorePassword, SpaceKeyPairId subject, SpaceKeyPairId issuer)
            throws GeneralSecurityException, IOException {
        // A CSR is built from the subject's key, signed with the issuer's key into a chain, and
        // that chain is imported back under the subject's alias.
        byte[] csr = generateCSR(keyStore, keyStorePassword, subject);
        X509Certificate[] signedCertificateChain = processCsr(keyStore, keyStorePassword, subject, issuer, csr);

        importCertificateChain(keyStore, keyStorePassword, subject, signedCertificateChain);
    }

    private void copyLegacyKeysToNewKeyStore(KeyStore securityCspStore, char[] securityCspPassword, KeyStore destinationKeyStore,
                                             char[] destinationKeyStorePassword) throws UnrecoverableKeyException,
            NoSuchAlgorithmException, KeyStoreException {
        // Progress goes to standard output, not to a logger.
        System.out.println("Copying legacy certificates from security.csp to channel.ks");
        for (Map.Entry<String, String> legacyToNew : legacyFipsAliasToNewAlias.entrySet()) {
            String legacyAlias = legacyToNew.getKey();
            // Only the master alias, and only when it holds a bare certificate, is copied as a
            // certificate entry; every other alias is copied as a key entry, re-protected with the
            // destination password and keeping its chain.
            if (isLegacyMasterCertificateEntry(securityCspStore, legacyAlias)) {
                Certificate masterCert = securityCspStore.getCertificate(legacyAlias);
                destinationKeyStore.setCertificateEntry(legacyToNew.getValue(), masterCert);
            } else {
                Key key = securityCspStore.getKey(legacyAlias, securityCspPassword);
                Certificate[] chain = securityCspStore.getCertificateChain(legacyAlias);
                destinationKeyStore.setKeyEntry(legacyToNew.getValue(), key, destinationKeyStorePassword, chain);
            }
        }
    }

    /**
     * Both checks are needed: a master alias that holds a private key must go through the
     * key-entry path.
     */
    private boolean isLegacyMasterCertificateEntry(KeyStore securityCspStore, String legacyAlias) throws KeyStoreException {
        return SpaceKeyPairId.MASTER.getAlias().equals(legacyAlias) && securityCspStore.isCertificateEntry(legacyAlias);
    }

    /**
     * Checks in EXPECTED_CERTIFICATES order and stops at the first missing alias; for example,
     * with only master and hostca present it returns false on the server alias, and it returns
     * true only when all four are present.
     */
    public boolean keyStoreContainsCerts() throws GeneralSecurityException, IOException {
        for (SpaceKeyPairId id : EXPECTED_CERTIFICATES) {
            if(!channelKeystoreProvider.getKeyStore().containsAlias(id.getAlias())) {
                return false;
            }
        }
        return true;
    }

}
