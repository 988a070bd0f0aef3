/*
 * Base for commands that change a stored passphrase. run parses the arguments, prints usage and
 * stops if parsing asked for it, loads the channel configuration, and sets the new passphrase only
 * when the old one given matches the stored value. Subclasses supply the parsing, the matching,
 * the length rules and the actual update. Any exception in these steps is printed and not
 * rethrown.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.tools.tetool.config.SimpleCommand;

import java.io.IOException;
import java.security.GeneralSecurityException;

abstract class PassphraseTool extends SimpleCommand {
    static final String SETCHANNELPASS_COMMAND = "setchannelpass";
    static final String SERVICES_PASSPHRASE_USAGE_LABEL = "services-passphrase";
    
    static final String DATABASE_PASSPHRASE_USAGE_LABEL = "database-passphrase";
    static final String SETDATABASEPASS_COMMAND = "setdatabasepass";

    /**
     * Bounds are inclusive character counts; the legacy minimum replaces the services minimum when
     * a subclass opts in.
     */
    public static final int MINIMUM_SERVICES_PASSPHRASE_LENGTH = 19;
    public static final int MAXIMUM_SERVICES_PASSPHRASE_LENGTH = 64;

    public static final int MINIMUM_DATABASE_PASSPHRASE_LENGTH = 6;
    public static final int MAXIMUM_DATABASE_PASSPHRASE_LENGTH = 64;

    public static final int LEGACY_MINIMUM_SERVICES_PASSPHRASE_LENGTH = 6;

    protected boolean m_showUsage = false;

    protected String m_oldPassphraseFromInput;
    protected String m_newPassphraseFromInput;

    @Override
    public void run(String cmd, String[] args) throws Exception {
        try {
            parseCommandLineArguments(cmd, args);
            if (m_showUsage) {
                printUsageText();
                return;
            }

            // Loading must come before the comparison because the stored passphrase is read from
            // the channel configuration.
            loadChannelConfigurationFile();

            if (passphraseInputMatchesStoredPassphrase()) {
                setNewPassphrase(m_newPassphraseFromInput);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    abstract void parseCommandLineArguments(String cmd, String[] args);

    abstract boolean passphraseInputMatchesStoredPassphrase();

    abstract void setNewPassphrase(String newPassphrase) throws IOException, GeneralSecurityException;

    abstract void printUsageText();

    abstract void displayPassphraseFormatError();

    abstract boolean passwordHasValidLength(String password);

    protected void loadChannelConfigurationFile() throws IOException {
        ChannelConfiguration.load();
    }

    protected void saveChannelConfigurationFile() throws IOException {
        ChannelConfiguration.store();
    }

    boolean isPassphraseValid(String password) {
        return passwordHasValidLength(password) && passwordHasValidCharacters(password);
    }

    boolean passwordHasValidCharacters(String password) {
        // Accepts visible characters and the space, minus backslash, angle brackets and both quote
        // marks. The empty string also matches, so length has to be checked separately, as
        // isPassphraseValid does.
        return password.matches("[\\p{Graph} &&[^\\\\<>'\"]]*");
    }
}
