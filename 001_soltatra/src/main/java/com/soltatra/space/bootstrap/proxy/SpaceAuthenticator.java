/*
 * Supplies SOCKS5 credentials for proxied connections once installed as the JVM default
 * Authenticator. The user name comes from a system property with a fixed default. The password is
 * the Base64-encoded SHA-256 digest of either the java.net.socks.password property or the services
 * passphrase from the channel configuration, and it is computed once at construction.
 */
package com.soltatra.space.bootstrap.proxy;

import com.soltatra.cypher.BouncyCastleFipsProviderEnabled;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;

import java.io.IOException;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import java.util.Base64;

public class SpaceAuthenticator  extends Authenticator implements BouncyCastleFipsProviderEnabled
{
    private final String m_socksUser;
    private final char[] m_socksPassword;

    public static void install() throws IOException, GeneralSecurityException
    {
        Authenticator.setDefault(new SpaceAuthenticator());
    }

    private SpaceAuthenticator() throws IOException, GeneralSecurityException
    {
        m_socksUser = System.getProperty("java.net.socks.username", "tripwire");
        m_socksPassword = encodeSocksPassword();
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication()
    {
        // Any other protocol gets null, which supplies no credentials.
        if ("SOCKS5".equals(getRequestingProtocol()))
        {
            return new PasswordAuthentication(m_socksUser, m_socksPassword);
        }
        else
        {
            return null;
        }
    }

    private static char[] encodeSocksPassword() throws IOException, GeneralSecurityException
    {
        // The channel configuration is loaded on every construction, even when the password
        // property overrides the passphrase.
        String servicesPassword = getServicesPassword();
        String socksPassword = System.getProperty("java.net.socks.password");
        if (socksPassword == null) socksPassword = servicesPassword;
        // getBytes uses the platform default charset. The 32-byte SHA-256 digest always encodes to
        // a 44-character Base64 string ending in one '=' pad.
        byte[] digest = hash(socksPassword.getBytes());
        String base64 = Base64.getEncoder().encodeToString(digest);
        return base64.toCharArray();
    }

    private static String getServicesPassword()
    {
        ChannelConfiguration.load();
        return ChannelConfiguration.getServicesPassphrase();
    }

    private static byte[] hash(byte[] bytes) throws GeneralSecurityException
    {
        // The digest comes from the named FIPS provider; GeneralSecurityException is thrown if
        // that provider or algorithm is unavailable.
        MessageDigest md = MessageDigest.getInstance("SHA-256", BOUNCY_CASTLE_FIPS_PROVIDER);
        return md.digest(bytes);
    }
}
