/*
 * Implements the setchannelpass command, which changes the services passphrase. It takes an
 * optional flag that lowers the minimum length, plus exactly two positional values: the current
 * and the new passphrase. Once the base class confirms the current passphrase, the new one is
 * checked. Every key entry in the channel and tomcat keystores is then re-protected and each store
 * is saved with the new password, and only after that is the passphrase written to the channel
 * configuration.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.cypher.KeyStoreUtil;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ServicesPassphraseTool extends PassphraseTool implements BouncyCastleFipsProviderEnabled {
    static final String ALLOW_INSECURE_SHORT_PASSPHRASE_LABEL = "allow-insecure-short-passphrase";
    static final String ALLOW_INSECURE_SHORT_PASSPHRASE_OPTION = "--" + ALLOW_INSECURE_SHORT_PASSPHRASE_LABEL;
    /**
     * Defaults to 19, and the insecure-short option drops it to 6. Both the length check and the
     * error message read this field.
     */
    int minimumLength = MINIMUM_SERVICES_PASSPHRASE_LENGTH;

    @Override
    void parseCommandLineArguments(String cmd, String[] args) {
        //UNIX and Windows CLI scripts differ in how and when they escape input strings.
        //On Linux, we should guide the user to surround each arg in single-quotes. On Windows,
        //we should guide the user to surround each arg in double-quotes.
        List<LongOpt> optionList = new ArrayList<LongOpt>();
        optionList.add(new LongOpt("help", LongOpt.NO_ARGUMENT, null, '?'));
        optionList.add(new LongOpt(ALLOW_INSECURE_SHORT_PASSPHRASE_LABEL, LongOpt.NO_ARGUMENT, null, 'i'));
        LongOpt[] longOptionsArray = optionList.toArray(new LongOpt[optionList.size()]);
        // An empty short-option string means only the long options are recognised. Getopt returns
        // '?' both for --help and for unknown options, so either one shows usage.
        Getopt getopt = new Getopt(cmd, args, "", longOptionsArray);
        getopt.setOpterr(true);
        int currentOptionCharacter;
        while ((currentOptionCharacter = getopt.getopt()) != -1) {
            switch (currentOptionCharacter) {
            case 'i':
                minimumLength = LEGACY_MINIMUM_SERVICES_PASSPHRASE_LENGTH;
                break;
            case '?':
                m_showUsage = true;
                break;
            default:
                break;
            }
        }
        int indexOfNextArgvElement = getopt.getOptind();
        // Exactly two non-option arguments must remain. For example, with
        // --allow-insecure-short-passphrase old new, getOptind is 1 and 3 - 1 = 2 values remain;
        // one passphrase or three values shows usage instead.
        if (args.length - indexOfNextArgvElement != 2) {
            m_showUsage = true;
            return;
        }
        m_oldPassphraseFromInput = args[indexOfNextArgvElement++];
        m_newPassphraseFromInput = args[indexOfNextArgvElement];
    }

    @Override
    boolean passphraseInputMatchesStoredPassphrase() {
        if (!getExistingPassphrase().equals(m_oldPassphraseFromInput)) {
            System.out.println("Invalid Channel Passphrase!");
            printUsageText();
            return false;
        }
        return true;
    }

    private String getExistingPassphrase() {
        return ChannelConfiguration.getServicesPassphrase();
    }

    @Override
    void setNewPassphrase(String newPassphrase) throws IOException, GeneralSecurityException {
        if (!isPassphraseValid(newPassphrase)) {
            displayPassphraseFormatError();
            return;
        }
        // Keystores are changed before the configuration is saved. changePasswordForKeyStores
        // reads the current password from the configuration, so saving first would make it open
        // the stores with the new passphrase.
        changePasswordForKeyStores(newPassphrase.toCharArray());
        savePassphrase(newPassphrase);
    }

    @Override
    void printUsageText() {
        System.out.println(getUsageText());
    }

    String getUsageText() {
        return String.format("usage:\t%s [%s] <%s> <new-%s>\n\tOn Windows, surround each passphrase in double-quotes.\n\tOn UNIX platforms, surround each passphrase in single-quotes.\n\t",
                        SETCHANNELPASS_COMMAND,
                        ALLOW_INSECURE_SHORT_PASSPHRASE_OPTION,
                        SERVICES_PASSPHRASE_USAGE_LABEL,
                        SERVICES_PASSPHRASE_USAGE_LABEL);
    }

    private void savePassphrase(String newPassphrase) throws IOException {
        ChannelConfiguration.setValue("tw.channel.passphrase", newPassphrase);
        saveChannelConfigurationFile();
    }

    /**
     * Changes the password for the channel.ks and tomcat.ks key store files
     */
    private void changePasswordForKeyStores(char[] newPassword)
            throws GeneralSecurityException, IOException {
        // Both keystores are opened with the same current password, so they are expected to share
        // the services passphrase. If the tomcat step throws, the channel store has already been
        // saved with the new one.
        char[] currentPassword = getExistingPassphrase().toCharArray();

        changeChannelKsPassword(currentPassword, newPassword);

        changeTomcatKsPassword(currentPassword, newPassword);
    }

    void changeChannelKsPassword(char[] currentPassword, char[] newPassword) throws GeneralSecurityException, IOException {
        // Falls back to channel.ks under the tw.home data/security directory when the
        // configuration has no keystore path.
        String channelKsPath = ChannelConfiguration.getValue("tw.channel.keystore",
                "${tw.home}/data/security/channel.ks");
        File channelKsFile = new File(channelKsPath);
        changeKeyStorePasswords(channelKsFile, currentPassword, newPassword);
    }

    void changeTomcatKsPassword(char[] currentPassword, char[] newPassword) throws GeneralSecurityException, IOException {
        File tomcatKeystoreFile = new File(ConfPropsUtil.expand("${tw.home}${/}data${/}security${/}tomcat.ks"));
        changeKeyStorePasswords(tomcatKeystoreFile, currentPassword, newPassword);
    }

    private void changeKeyStorePasswords(File keyStoreFile, char[] currentPassword, char[] newPassword)
            throws GeneralSecurityException {
        // A missing file is skipped without error, so an install that lacks one of the stores
        // still gets its passphrase changed.
        if (keyStoreFile.exists()) {
            KeyStore keyStore = getKeystore(currentPassword, keyStoreFile);
            changePasswordForKeyEntries(keyStore, currentPassword, newPassword);
            // The store is also saved under the new password, so afterward the store and all its
            // key entries use the same passphrase.
            KeyStoreUtil.save(keyStoreFile, newPassword,  keyStore);
        }
    }

    KeyStore getKeystore(char[] password, File tomcatKeystoreFile) {
        return KeyStoreUtil.load(tomcatKeystoreFile, password, "BCFKS", BOUNCY_CASTLE_FIPS_PROVIDER.getName());
    }
    /**
     * Changes the password for each key pair in keyStore, from currentPassword to newPassword.
     * Does not save changes to disk.
     */
    void changePasswordForKeyEntries(KeyStore keyStore, char[] currentPassword, char[] newPassword) throws GeneralSecurityException {
        Enumeration<String> entries = keyStore.aliases();
        while (entries.hasMoreElements()) {
            String alias = entries.nextElement();
            // Only key entries carry a password, and trusted certificate entries are skipped. Each
            // key is read with the current password, which must equal the store password, and is
            // written back with its chain under the same alias.
            if (keyStore.isKeyEntry(alias)) {
                Key key = keyStore.getKey(alias, currentPassword);
                Certificate[] certificateChain = keyStore.getCertificateChain(alias);
                keyStore.setKeyEntry(alias, key, newPassword,  certificateChain );
            }
        }
    }

    @Override
    protected void displayPassphraseFormatError() {
        System.out.println(String
                .format("ERROR: The passphrase must be between %d and %d characters in length, and consist of allowed characters (alphanumeric, space, and most punctuation). Use --help to see other arguments. See the product documentation for more details on passphrase restrictions.",
                        minimumLength, MAXIMUM_SERVICES_PASSPHRASE_LENGTH));
    }

    @Override
    boolean passwordHasValidLength(String password) {
        // The range is inclusive. With the default minimum, a 19-character passphrase passes and
        // an 18-character one fails, while the option lets 6 through; 65 characters always fails.
        return password.length() >= minimumLength && password.length() <= MAXIMUM_SERVICES_PASSPHRASE_LENGTH;
    }

}
