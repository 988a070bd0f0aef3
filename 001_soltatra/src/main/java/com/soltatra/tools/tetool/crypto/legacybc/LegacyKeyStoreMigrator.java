/*
 * Cleans up keystores left by an older release during an upgrade. The public method first deletes
 * the channel keystore if it still opens as a default-type keystore with the services passphrase,
 * overwriting its contents before the delete. It then opens the tomcat keystore with the
 * passphrase kept in server.properties and copies its entry under the tomcat alias into a keystore
 * made by TomcatKeyStoreCreator. Finally it removes that passphrase property.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.cypher.KeyStoreCreator;
import com.soltatra.cypher.ZeroizableFile;
import com.soltatra.kernel.ext.security.TomcatKeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.kernel.ext.security.channel.SpaceKeyPairId;
import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;

@Deprecated
public class LegacyKeyStoreMigrator {
    private static final String WEBSERVER_KEYSTORE_PASSPHRASE = "webserver.keystore.passphrase";
    private static final String PATH_TO_SERVER_PROPERTIES_FILE = "${tw.home}/data/config/server.properties";

    public void removeOldKeyStoresIfUpgradingFromAthenaOrEarlier() throws GeneralSecurityException, IOException {
        removeLegacyChannelKeyStore();
        replaceLegacyTomcatKeyStore();
    }

    private void removeLegacyChannelKeyStore() throws GeneralSecurityException, IOException {
        ChannelConfiguration.load();
        String channelKsPath = ChannelConfiguration.getRequiredValue("tw.channel.keystore");
        File channelKsFile = new File(channelKsPath);
        // Only an existing regular file that opens in the legacy format is removed; a missing path
        // or a keystore in another format is left alone.
        if (channelKsFile.isFile() && isOldChannelKsFile(channelKsFile)) {
            // The contents are overwritten through ZeroizableFile before the delete; a delete that
            // fails is reported as an IOException.
            new ZeroizableFile(channelKsFile).zeroize();
            if (!channelKsFile.delete()) {
                throw new IOException("Unable to delete legacy channel.ks file");
            }
        }
    }

    private boolean isOldChannelKsFile(File channelKsFile) {
        try {
            // The format is judged by trial: the load either succeeds, meaning legacy, or throws.
            // Any exception, including a wrong passphrase or an unreadable file, counts as not
            // legacy.
            getLegacyKeyStore(channelKsFile, ChannelConfiguration.getServicesPassphrase().toCharArray());
            return true;
        } catch (Exception e) {
            // silently ignore the error as we are OK with file not being in the old format
            return false;
        }
    }

    private KeyStore getLegacyKeyStore(File keyStoreFile, char[] password) throws KeyStoreException, IOException, CertificateException,
            NoSuchAlgorithmException {
        InputStream keyStoreInputStream = null;
        try {
            KeyStore legacyKeyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            keyStoreInputStream = new FileInputStream(keyStoreFile);
            legacyKeyStore.load(keyStoreInputStream, password);
            return legacyKeyStore;
        } finally {
            if (keyStoreInputStream != null) {
                try {
                    keyStoreInputStream.close();
                } catch (Exception e) {
                }
            }
        }
    }

    private void replaceLegacyTomcatKeyStore() throws IOException {
        File tomcatKs = ConfFileUtil.getFile("${tw.home}${/}data${/}security${/}tomcat.ks");
        if (tomcatKs.isFile()) {
            byte[] legacyTomcatKs = null;
            try {
                KeyStore tomcatKeyStore = getLegacyKeyStore(tomcatKs, getLegacyTomcatKeyStorePassword().toCharArray());
                verifyOnlyOneEntryInKeyStore(tomcatKeyStore);
                // getEntry returns null when no entry has the tomcat alias, which leads to the
                // keep-the-old-file path. The two verify calls around it only print warnings to
                // standard error and never stop the migration.
                KeyStore.Entry tomcatKeyStoreEntry = tomcatKeyStore.getEntry(SpaceKeyPairId.TOMCAT.getAlias(),
                        new KeyStore.PasswordProtection(getLegacyTomcatKeyStorePassword().toCharArray()));
                verifyTomcatAliasExistsInKeyStore(tomcatKeyStoreEntry);
                // If the alias is missing, the old file is kept for the certificate to be
                // re-imported. Otherwise it is deleted before the new keystore is written, and
                // written back if that fails.
                if (tomcatKeyStoreEntry != null) {
                    // The bytes are read before the delete so they can be restored if deleting or
                    // building the new keystore throws.
                    legacyTomcatKs = Files.readAllBytes(tomcatKs.toPath());
                    deleteLegacyTomcatKeyStore(tomcatKs);
                    createNewTomcatKeystore(tomcatKeyStoreEntry);
                }
            } catch (Exception e) {
                // A tomcat.ks that does not load as a legacy keystore is not migrated; continuing.
                if (legacyTomcatKs != null) {
                    // legacyTomcatKs is set only after the old bytes were read, so failures before
                    // that point are dropped silently. Failures during deletion or creation
                    // restore the file and are rethrown as an IOException carrying the cause.
                    Files.write(tomcatKs.toPath(), legacyTomcatKs);
                    throw new IOException("Unable to migrate the legacy tomcat.ks; the old file was kept", e);
                }
            }
        }
    }

    private void deleteLegacyTomcatKeyStore(File tomcatKs) {
        // The RuntimeException is caught by the caller's catch block, which writes the saved bytes
        // back.
        if (!tomcatKs.delete()) {
            throw new RuntimeException("Unable to delete legacy tomcat.ks file");
        }
    }

    private void verifyOnlyOneEntryInKeyStore(KeyStore tomcatKeyStore) throws KeyStoreException {
        // Any count other than one, including zero, prints the warning, and only the tomcat alias
        // is migrated.
        if (tomcatKeyStore.size() != 1) {
            System.err.println(String.format("Multiple tomcat.ks entries found; this is unexpected. " +
                    "You may need to re-import your webserver SSL certificate with an alias of '%s' after the upgrade " +
                    "is complete. Please contact Technical Support for assistance.", SpaceKeyPairId.TOMCAT.getAlias()));
        }
    }

    private void verifyTomcatAliasExistsInKeyStore(KeyStore.Entry tomcatKeyStoreEntry) {
        if (tomcatKeyStoreEntry == null) {
            System.err.println(String.format("The tomcat.ks KeyStore did not contain an alias named '%1$s'; this is " +
                    "unexpected. You may need to re-import your webserver SSL certificate with an alias of '%1$s' " +
                    "after the upgrade is complete. Please contact Technical Support for assistance.", SpaceKeyPairId.TOMCAT.getAlias()));
        }
    }

    private void createNewTomcatKeystore(KeyStore.Entry tomcatKeyStoreEntry) throws IOException, GeneralSecurityException {
        if (tomcatKeyStoreEntry != null) {
            createNewTomcatKeyStoreWithOldKey(tomcatKeyStoreEntry);
            removeLegacyTomcatKeystorePassphraseFromServerPropertiesFile();
        }
    }

    private void createNewTomcatKeyStoreWithOldKey(KeyStore.Entry tomcatKeyStoreEntry) throws IOException, GeneralSecurityException {
        KeyStoreCreator keyStoreCreator = TomcatKeyStoreCreator.getInstance();
        // The migrated entry is protected with the new keystore's own password, so the legacy
        // passphrase is not needed afterwards.
        keyStoreCreator.getKeyStore().setEntry(SpaceKeyPairId.TOMCAT.getAlias(), tomcatKeyStoreEntry,
                new KeyStore.PasswordProtection(keyStoreCreator.getKeyStorePassword()));
        keyStoreCreator.save();
    }

    /**
     * Each call reloads server.properties from disk, and a migration reads the value twice: once
     * for the store and once for the entry.
     */
    private String getLegacyTomcatKeyStorePassword() throws IOException {
        PropertiesFile serverPropertiesFile = new PropertiesFile();
        serverPropertiesFile.load(ConfFileUtil.getFile(PATH_TO_SERVER_PROPERTIES_FILE));
        return serverPropertiesFile.get(WEBSERVER_KEYSTORE_PASSPHRASE);
    }

    private void removeLegacyTomcatKeystorePassphraseFromServerPropertiesFile() throws IOException {
        PropertiesFile serverPropertiesFile = new PropertiesFile();
        serverPropertiesFile.load(ConfFileUtil.getFile(PATH_TO_SERVER_PROPERTIES_FILE));
        // This runs only after the new keystore has been saved, so the passphrase is not dropped
        // while the old file is still the one in use.
        serverPropertiesFile.remove(WEBSERVER_KEYSTORE_PASSPHRASE);
        serverPropertiesFile.store(ConfFileUtil.getFile(PATH_TO_SERVER_PROPERTIES_FILE));
    }
}
