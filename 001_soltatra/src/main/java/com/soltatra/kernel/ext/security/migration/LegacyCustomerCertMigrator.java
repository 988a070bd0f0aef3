/*
 * Converts the customer trust store file from the JKS format to the BouncyCastle FIPS key store
 * format in place, keeping only its certificate entries. migrate first tries to read the file as
 * JKS and returns quietly if that fails. Otherwise it copies each certificate entry into a fresh
 * store and saves that store over the same file with the same password.
 */
package com.soltatra.kernel.ext.security.migration;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.kernel.ext.security.CustomerTrustStoreCreator;

import java.io.File;
import java.security.KeyStore;
import java.util.Collections;

/**
 * Moves the certificates of a customer trust store still in the legacy JKS format into a BCFKS
 * customer trust store written over it.
 */
public class LegacyCustomerCertMigrator implements BouncyCastleFipsProviderEnabled
{
    public void migrate()
    {
        File customerTrustStore = CustomerTrustStoreCreator.getFile();
        char[] password = CustomerTrustStoreCreator.TRUST_STORE_PASSWORD.toCharArray();
        KeyStore legacyTrustStore;
        try
        {
            // Naming both the JKS type and the SUN provider makes the read independent of the
            // default key store type, so a file already in the new format does not load here.
            legacyTrustStore = KeyStoreUtil.load(customerTrustStore, password, "JKS", "SUN");
        }
        catch (Exception e)
        {
            // missing, or not in the legacy format: nothing to migrate
            return;
        }
        try
        {
            // The new store starts empty, so only what the loop below copies ends up in the saved
            // file.
            KeyStore trustStore = KeyStoreUtil.createEmptyKeyStore(BOUNCY_KEY_STORE_ALGORITHM, BOUNCY_CASTLE_FIPS_PROVIDER.getName());
            for (String alias : Collections.list(legacyTrustStore.aliases()))
            {
                // Key entries are skipped; only trusted certificate entries move to the new store.
                if (legacyTrustStore.isCertificateEntry(alias))
                {
                    trustStore.setCertificateEntry(alias, legacyTrustStore.getCertificate(alias));
                }
            }
            System.out.println("Migrating the legacy customer trust store " + customerTrustStore.getName() + ".");
            // Unlike a failed read above, a failure here or during the copy is rethrown unchecked.
            KeyStoreUtil.save(customerTrustStore, password, trustStore);
        }
        catch (Exception e)
        {
            throw new RuntimeException("Unable to migrate the legacy customer trust store", e);
        }
    }
}
