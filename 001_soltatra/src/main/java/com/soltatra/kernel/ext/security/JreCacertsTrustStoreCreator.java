package com.soltatra.kernel.ext.security;

import com.soltatra.cypher.FileBackedKeyStoreCreator;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * Read-only view of the JRE's CA trust store, opened with the JDK's own keystore code (type JKS,
 * which reads a PKCS12 cacerts too).
 */
public class JreCacertsTrustStoreCreator extends FileBackedKeyStoreCreator
{
    public JreCacertsTrustStoreCreator() throws IOException, GeneralSecurityException
    {
        // "changeit" is the JDK's default cacerts password; a cacerts under any other password
        // fails to open here.
        super(new File(System.getProperty("java.home"), "lib/security/cacerts"), "changeit".toCharArray(), "JKS", "SUN");
    }

    @Override
    public void save()
    {
        // save and zeroize both throw, so the JRE's file is never written or cleared through this
        // class.
        throw new UnsupportedOperationException("This is a read-only provider");
    }

    @Override
    public void zeroize()
    {
        throw new UnsupportedOperationException("This is a read-only provider");
    }
}
