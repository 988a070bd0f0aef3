package com.soltatra.kernel.ext.security.fips;

import com.soltatra.cypher.BouncyCastleFipsConfigurator;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;

import java.security.SecureRandom;
import java.security.Security;

/**
 * Checks and helpers around the crypto module that the tools and launchers share.
 */
public class CypherModuleAdapter
{
    /**
     * 62 characters give about 5.95 bits each, so a 16-character string carries about 95 bits.
     */
    private static final String RANDOM_STRING_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    /**
     * True when the security property tw.te.crypto.fipsmode is true.
     */
    public static boolean isFipsModeEnabled()
    {
        // An absent property, or any value other than "true" in any case, gives false.
        return Boolean.parseBoolean(Security.getProperty("tw.te.crypto.fipsmode"));
    }

    /**
     * Throws when the Bouncy Castle FIPS provider is not installed.
     */
    public static void validateProviders()
    {
        // Checks presence by name only, not the provider's position in the list.
        if (Security.getProvider(BouncyCastleFipsConfigurator.PROVIDER_NAME) == null)
        {
            throw new IllegalStateException("The " + BouncyCastleFipsConfigurator.PROVIDER_NAME + " security provider is not installed");
        }
    }

    public static String generateRandomString(int length)
    {
        SecureRandom random = new SecureRandom();
        // A length of 0 gives an empty string; a negative length throws from the StringBuilder.
        StringBuilder result = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            result.append(RANDOM_STRING_CHARACTERS.charAt(random.nextInt(RANDOM_STRING_CHARACTERS.length())));
        }
        return result.toString();
    }

    /**
     * Throws when the channel configuration holds no services passphrase, which RMI needs.
     */
    public static void validateRMISetup()
    {
        // Reloads first, so a passphrase written by setup since the last read is seen.
        ChannelConfiguration.load();
        if (ChannelConfiguration.getServicesPassphrase() == null)
        {
            throw new IllegalStateException("The channel configuration " + ChannelConfiguration.getConfigurationPath()
                    + " holds no services passphrase; run 'tetool setup' first.");
        }
    }
}
