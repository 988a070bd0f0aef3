/*
 * Prepares trust stores at startup. It creates the customer trust store file if it is missing,
 * then rebuilds the merged trust store from the JRE cacerts, the customer store and, when
 * available, the web server key store. The rebuild happens only when the merged store's
 * certificates differ from those sources. Any failure is rethrown as a RuntimeException.
 */
package com.soltatra.kernel.ext.security;

import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.ext.security.channel.legacy.LegacyTomcatKeyStoreCreator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class TrustStoreInitializer
{

   public void initialize()
   {
      try
      {
         // The customer store must exist before it is listed as a merge source, so this step runs
         // first.
         createCustomerTrustStoreIfItDoesNotExist();
         createOrUpdateMergedTrustStore();
      }
      catch (Exception e)
      {
         throw new RuntimeException(e);
      }
   }

   private void createCustomerTrustStoreIfItDoesNotExist() throws Exception
   {
      if (!CustomerTrustStoreCreator.getFile().exists())
      {
         new CustomerTrustStoreCreator().save();
      }
   }

   private void createOrUpdateMergedTrustStore() throws Exception
   {
      MergedTrustStoreCreator mergedTrustStore = new MergedTrustStoreCreator();
      MergedTrustStoreCertificatesCreator mergedTrustStoreCertificates =
             new MergedTrustStoreCertificatesCreator(mergedTrustStoreSources(), mergedTrustStore);
      // When the contents already match, the merged file is not rewritten.
      if (mergedTrustStoreCertificates.needsUpdating())
      {
         // Clearing first is required. The copied entries get new numbered aliases, so without it
         // the old entries would remain next to the new ones.
         mergedTrustStoreCertificates.clear();
         mergedTrustStoreCertificates.createCertsInKeyStore();
         mergedTrustStore.save();
      }
   }

   private List<KeyStoreCreator> mergedTrustStoreSources() throws Exception
   {
      List<KeyStoreCreator> sources = new ArrayList<KeyStoreCreator>();
      sources.add(new JreCacertsTrustStoreCreator());
      sources.add(new CustomerTrustStoreCreator());
      // The web server store is considered only when both the channel configuration and tomcat.ks
      // exist.
      if (channelCfgExists() && tomcatKsExists())
      {
         // Both load attempts run even when the first one succeeds. The current format is
         // preferred and the legacy format is the fallback; a failed load yields null.
         TomcatKeyStoreCreator tomcatKeyStore = attemptToLoadTomcatKeyStore();
         LegacyTomcatKeyStoreCreator legacyTomcatKeyStore = attemptToLoadLegacyTomcatKeyStore();
         if (tomcatKeyStore != null)
         {
            sources.add(tomcatKeyStore);
         }
         else if (legacyTomcatKeyStore != null)
         {
            sources.add(legacyTomcatKeyStore);
         }
         else
         {
            // If neither format loads, only this message is printed, and the merged store is built
            // without that certificate.
            System.out.printf("Error reading tomcat.ks.  Its certificate will not be trusted by TE.\n");
         }
      }
      return sources;
   }

   private boolean tomcatKsExists()
   {
      return TomcatKeyStoreCreator.getFile().exists();
   }

   private boolean channelCfgExists()
   {
      return new File(ChannelConfiguration.getConfigurationPath()).exists();
   }

   private TomcatKeyStoreCreator attemptToLoadTomcatKeyStore()
   {
      try
      {
         return TomcatKeyStoreCreator.getInstance();
      }
      catch (Exception e)
      {
         return null;
      }
   }

   /**
    * Declares Exception but catches every exception, so it returns either a creator or null.
    */
   public static LegacyTomcatKeyStoreCreator attemptToLoadLegacyTomcatKeyStore() throws Exception
   {
      try
      {
         return new LegacyTomcatKeyStoreCreator();
      }
      catch (Exception e)
      {
         return null;
      }
   }

}
