package com.soltatra.kernel.ext.security.channel.legacy.bc;

import java.security.DigestException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * SHA-1 in the digest style of the legacy generator: update, then doFinal into a buffer, which
 * also resets the digest.
 */
@Deprecated
public class SHA1Digest
{
    private final MessageDigest m_digest;

    public SHA1Digest()
    {
        try
        {
            m_digest = MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-1, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public int getDigestSize()
    {
        return m_digest.getDigestLength();
    }

    public void update(byte[] in, int offset, int length)
    {
        m_digest.update(in, offset, length);
    }

    public int doFinal(byte[] out, int offset)
    {
        try
        {
            // Writes 20 bytes at offset and resets the digest. Too little room after offset raises
            // a DigestException, rethrown as IllegalArgumentException.
            return m_digest.digest(out, offset, getDigestSize());
        }
        catch (DigestException e)
        {
            throw new IllegalArgumentException(e);
        }
    }
}
