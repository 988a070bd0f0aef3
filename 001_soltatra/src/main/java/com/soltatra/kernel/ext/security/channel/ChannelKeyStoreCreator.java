package com.soltatra.kernel.ext.security.channel;

import com.soltatra.cypher.FileBackedKeyStoreCreator;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

/**
 * The channel key store named by tw.channel.keystore in channel.cfg (BCFKS), protected by the
 * services passphrase.
 */
public class ChannelKeyStoreCreator extends FileBackedKeyStoreCreator
{
    public ChannelKeyStoreCreator() throws IOException, GeneralSecurityException
    {
        // A missing keystore entry throws IllegalStateException; a missing passphrase throws
        // NullPointerException. validateRMISetup checks the latter.
        super(new File(ChannelConfiguration.getRequiredValue("tw.channel.keystore")),
                ChannelConfiguration.getServicesPassphrase().toCharArray());
    }
}
