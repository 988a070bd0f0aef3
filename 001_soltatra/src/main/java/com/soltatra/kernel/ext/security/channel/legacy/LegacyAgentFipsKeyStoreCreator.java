package com.soltatra.kernel.ext.security.channel.legacy;

import com.soltatra.cypher.KeyStoreUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * A Legacy Agent FIPS java keystore implementation of the {@link KeyStoreCreator} interface.
 */
@Deprecated
public class LegacyAgentFipsKeyStoreCreator extends LegacyFipsKeyStoreProvider {

   /**
    * Constructs a LegacyAgentFipsKeyStoreCreator.
    *
    * @param keyStoreFile         the keystore file.
    * @param keyStorePassphrase   the passphrase for the keystore.
    * @throws IOException             if the keystore file exists but contains bad data.
    * @throws GeneralSecurityException if the keystore contains incompatible or missing algorithms, certs or keys.
    */
   public LegacyAgentFipsKeyStoreCreator(File keyStoreFile, char[] keyStorePassphrase) throws IOException, GeneralSecurityException {
      // Fixes the keystore type and provider names passed to the parent. Both are used as they
      // stand.
      super(keyStoreFile, keyStorePassphrase, "TWKS", "TWJCEX");
   }

   /**
    * Writes this keystore to disk.
    *
    * @throws IOException If the key store fails to save.
    */
   @Override
   public void save() throws IOException {
      // Saves with the same file and passphrase the keystore was loaded with.
      KeyStoreUtil.save(keyStoreFile, keyStorePassphrase, keyStore);
   }

}
