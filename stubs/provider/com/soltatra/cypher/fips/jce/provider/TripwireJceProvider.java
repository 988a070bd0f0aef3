/*
 * STAND-IN: the maker's legacy FIPS JCE module (provider TWJCE) is not served anywhere. This plain
 * replacement offers SHA-1 through the JDK and runs a known-answer self test over it.
 */
package com.soltatra.cypher.fips.jce.provider;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.MessageDigestSpi;
import java.security.Provider;
import java.util.HexFormat;

public class TripwireJceProvider extends Provider
{
    private static final String SHA1_OF_ABC = "a9993e364706816aba3e25717850c26c9cd0d89d";

    public TripwireJceProvider()
    {
        super("TWJCE", "1.0", "Legacy FIPS JCE module (stand-in)");
        put("MessageDigest.SHA-1", Sha1.class.getName());
    }

    /**
     * Hashes a known input through this provider and compares it with the known answer.
     */
    public void runSelfTest()
    {
        try
        {
            byte[] digest = MessageDigest.getInstance("SHA-1", this).digest("abc".getBytes("US-ASCII"));
            if (!SHA1_OF_ABC.equals(HexFormat.of().formatHex(digest)))
            {
                throw new IllegalStateException("TWJCE self test failed: wrong SHA-1 answer");
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("TWJCE self test failed", e);
        }
    }

    public static final class Sha1 extends MessageDigestSpi
    {
        private final MessageDigest m_digest;

        public Sha1() throws GeneralSecurityException
        {
            m_digest = MessageDigest.getInstance("SHA-1", "SUN");
        }

        protected void engineUpdate(byte input)
        {
            m_digest.update(input);
        }

        protected void engineUpdate(byte[] input, int offset, int len)
        {
            m_digest.update(input, offset, len);
        }

        protected byte[] engineDigest()
        {
            return m_digest.digest();
        }

        protected void engineReset()
        {
            m_digest.reset();
        }
    }
}
