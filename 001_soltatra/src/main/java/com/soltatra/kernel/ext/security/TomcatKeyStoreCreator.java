/*
 * Opens tomcat.ks under the install's home as a file-backed key store whose password is the
 * services passphrase from channel.cfg. getInstance reads the passphrase and refuses to build the
 * store without one. getFile lets callers test for the file before that.
 */
package com.soltatra.kernel.ext.security;

import com.soltatra.cypher.FileBackedKeyStoreCreator;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The web server's key store, ${tw.home}/data/security/tomcat.ks (BCFKS), protected by the
 * services passphrase.
 */
public class TomcatKeyStoreCreator extends FileBackedKeyStoreCreator
{
    /**
     * Private, so every instance comes from getInstance with a passphrase that has been checked.
     */
    private TomcatKeyStoreCreator(char[] passphrase) throws IOException, GeneralSecurityException
    {
        super(getFile(), passphrase);
    }

    public static File getFile()
    {
        return ConfFileUtil.getFile("${tw.home}/data/security/tomcat.ks");
    }

    public static TomcatKeyStoreCreator getInstance() throws IOException, GeneralSecurityException
    {
        String passphrase = ChannelConfiguration.getServicesPassphrase();
        if (passphrase == null)
        {
            throw new IllegalStateException("The channel configuration holds no services passphrase");
        }
        return new TomcatKeyStoreCreator(passphrase.toCharArray());
    }
}
