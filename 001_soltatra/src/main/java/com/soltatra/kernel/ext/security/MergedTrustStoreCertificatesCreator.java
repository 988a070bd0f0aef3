/*
 * Builds one merged trust store by copying every certificate entry from a list of source key
 * stores into a destination key store, and detects when that destination no longer matches its
 * sources. needsUpdating compares the destination's certificates with those of all sources, clear
 * empties the destination, and createCertsInKeyStore copies the entries in. A caller runs these in
 * that order, so no stale entries survive. Each copied entry gets a new alias prefixed by a
 * counter held by the instance, so entries from different sources with the same alias do not
 * overwrite each other.
 */
package com.soltatra.kernel.ext.security;

import com.soltatra.cypher.CertificatesCreator;
import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.KeyStoreUtil;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

public class MergedTrustStoreCertificatesCreator implements CertificatesCreator
{
   private final List<KeyStoreCreator> sourceTrustStores;
   private final KeyStoreCreator mergedTrustStore;
   /**
    * Counts every entry copied by this instance. clear does not reset it, so a second
    * createCertsInKeyStore on the same instance continues from a higher prefix.
    */
   private int uniqueCertNumber;


   public MergedTrustStoreCertificatesCreator(List<KeyStoreCreator> sourceTrustStores, KeyStoreCreator mergedTrustStore)
   {
      // The wrapper blocks changes made through this class. It is a view, so changes the caller
      // makes to its own list still show through.
      this.sourceTrustStores = Collections.unmodifiableList(sourceTrustStores);
      this.mergedTrustStore = mergedTrustStore;
      uniqueCertNumber = 0;
   }

   /**
    * Checks if the merged trust store file needs to be updated.
    *
    * @return true if the merged trust store contains different certificates than the
    * trust stores from which is derives
    * @throws GeneralSecurityException if a security-related error occurs
    * @throws IOException if there's an I/O related failure
    */
   public boolean needsUpdating() throws IOException, GeneralSecurityException
   {
      // The comparison works on sets, so order and repeats are ignored. A certificate present in
      // two sources is stored twice in the merged store under two aliases, and it still counts as
      // equal.
      return !sameElements(getCertificates(mergedTrustStore.getKeyStore()), sourceCertificates());
   }

   public void clear() throws IOException, GeneralSecurityException
   {
      KeyStoreUtil.clearKeyStore(mergedTrustStore.getKeyStore());
   }

   @Override
   public boolean createCertsInKeyStore() throws GeneralSecurityException, IOException
   {
      for (KeyStoreCreator sourceTrustStore : sourceTrustStores)
      {
         copyCerts(sourceTrustStore.getKeyStore(), mergedTrustStore.getKeyStore());
      }
      // Always returns true. A failure surfaces only as an exception.
      return true;
   }

   private List<Certificate> getCertificates(KeyStore keyStore) throws KeyStoreException
   {
      List<Certificate> certificates = new ArrayList<Certificate>();
      for (String alias : aliases(keyStore))
      {
         Certificate certificate = keyStore.getCertificate(alias);
         // getCertificate gives null for entries that hold no certificate, such as secret-key
         // entries, so those are skipped here and when copying.
         if (certificate != null)
         {
            certificates.add(certificate);
         }
      }
      return certificates;
   }

   private List<Certificate> sourceCertificates() throws IOException, GeneralSecurityException
   {
      List<Certificate> sourceCertificates = new ArrayList<Certificate>();
      for (KeyStoreCreator sourceTrustStore : sourceTrustStores)
      {
         sourceCertificates.addAll(getCertificates(sourceTrustStore.getKeyStore()));
      }
      return sourceCertificates;
   }


   private void copyCerts(KeyStore source, KeyStore destination)
          throws KeyStoreException
   {
      for (String alias : aliases(source))
      {
         Certificate certificate = source.getCertificate(alias);
         if (certificate != null)
         {
            destination.setCertificateEntry(getUniqueAlias(alias), certificate);
         }
      }
   }

   private String getUniqueAlias(String alias)
   {
      // Post-increment puts the current count before the alias. For example, a counter of 0 with
      // "root" gives "0root", then "ca" gives "1ca".
      return uniqueCertNumber++ + alias;
   }


   private List<String> aliases(KeyStore keyStore) throws KeyStoreException
   {
      return Collections.list(keyStore.aliases());
   }

   private <T> boolean sameElements(List<T> list1, List<T> list2)
   {
      // Relies on Certificate.equals and hashCode, which compare encoded forms.
      return new HashSet<T>(list1).equals(new HashSet<T>(list2));
   }
}
