/*
 * Changes the stored database passphrase from the command line. Argument parsing fills the old and
 * new passphrase fields and the --dbpass flag, which the other overrides read. The old passphrase
 * is checked against the services passphrase or, with --dbpass, against the current database
 * passphrase. A new passphrase that passes validation is written to tw.database.passphrase and the
 * channel configuration file is saved.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

public class DatabasePassphraseTool extends PassphraseTool
{
    /**
     * A leading '+' makes GNU getopt stop at the first non-option argument, so passphrases that
     * begin with '-' after the options are not read as options.
     */
    private static final String VALID_SHORT_ARGUMENTS = "+d";
    private boolean m_useDatabasePassphrase = false;

    @Override
    void parseCommandLineArguments(final String cmd, final String[] args)
    {
        List<LongOpt> optionList = new ArrayList<LongOpt>();

        optionList.add(new LongOpt(   "dbpass", LongOpt.NO_ARGUMENT, null, 'd'  ));
        optionList.add(new LongOpt(     "help", LongOpt.NO_ARGUMENT, null, '?'  ));
        LongOpt[] longOptionsArray = optionList.toArray(new LongOpt[optionList.size()]);
                
        Getopt getopt = new Getopt(cmd, args, VALID_SHORT_ARGUMENTS, longOptionsArray);
        // Getopt prints its own message for an unknown option and returns '?', which the loop
        // below turns into a usage request.
        getopt.setOpterr(true);

        int currentOptionCharacter;
        while (( currentOptionCharacter = getopt.getopt())  !=  -1)
        {
            switch(currentOptionCharacter) {
                case '?':
                    m_showUsage = true;
                    break;
                case 'd':
                    m_useDatabasePassphrase = true;
                    break;
                default:
                    break;
            }
        }

        int indexOfNextArgvElement = getopt.getOptind();
        // Exactly two positional arguments must follow the options: for {"--dbpass", "old", "new"}
        // optind is 1 and 3 - 1 = 2, so the check passes.
        if (args.length - indexOfNextArgvElement != 2) {
            m_showUsage = true;
            return;
        }
        
        m_oldPassphraseFromInput = args[indexOfNextArgvElement++];
        m_newPassphraseFromInput = args[indexOfNextArgvElement  ];
    }

    @Override
    boolean passphraseInputMatchesStoredPassphrase()
    {
        // Exact, case-sensitive comparison; the error message names whichever passphrase was used
        // for the check.
        if ( ! getExistingPassphrase().equals(m_oldPassphraseFromInput)) {
            System.out.println(m_useDatabasePassphrase ? "Invalid Database Passphrase!" : "Invalid Channel Passphrase!");
            printUsageText();
            return false;
        }
        return true;
    }

    private String getExistingPassphrase()
    {
        if (m_useDatabasePassphrase) {
            return ChannelConfiguration.getRequiredValue("tw.database.passphrase");
        } else {
            // Without --dbpass the services (channel) passphrase is the credential.
            return ChannelConfiguration.getServicesPassphrase();
        }
    }

    @Override
    void setNewPassphrase(String newPassphrase)
    throws IOException, GeneralSecurityException
    {
        if ( ! isPassphraseValid(newPassphrase)) {
            displayPassphraseFormatError();
            return;
        }
        
        // The database passphrase is always the one changed; --dbpass only selects which stored
        // value authenticates the request.
        ChannelConfiguration.setValue("tw.database.passphrase", newPassphrase);
        saveChannelConfigurationFile();
    }

    @Override
    void printUsageText()
    {
        System.out.println(String.format(
                "usage:\t%s [--dbpass] <%s> <new-%s>\n" +
                        "\t[--dbpass] use the old database-passphrase for authentication instead of the services-passphrase\n" +
                "\tOn Windows, surround each passphrase in double-quotes.\n" +
                "\tOn UNIX platforms, surround each passphrase in single-quotes.\n",
            SETDATABASEPASS_COMMAND, SERVICES_PASSPHRASE_USAGE_LABEL, DATABASE_PASSPHRASE_USAGE_LABEL
        ));
    }

    @Override
    boolean passwordHasValidLength(String password)
    {
        // Both bounds are inclusive.
        return (password.length() >= MINIMUM_DATABASE_PASSPHRASE_LENGTH) && (password.length() <= MAXIMUM_DATABASE_PASSPHRASE_LENGTH);
    }

    @Override
    protected void displayPassphraseFormatError()
    {
        System.out.println(String.format("ERROR: The database passphrase must be between %d and %d " +
                "characters in length, and consist of allowed characters (alphanumeric, space, and " +
                "most punctuation). See the product documentation for more details on passphrase " +
                "restrictions.", MINIMUM_DATABASE_PASSPHRASE_LENGTH, MAXIMUM_DATABASE_PASSPHRASE_LENGTH
        ));
    }

}
