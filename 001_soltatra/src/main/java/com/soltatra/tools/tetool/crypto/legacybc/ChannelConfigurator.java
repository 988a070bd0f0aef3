/*
 * Writes a fresh channel configuration. It deletes any existing channel.cfg and has
 * ChannelConfiguration store to that path, then loads the configuration, sets the channel name,
 * timeout, TLS context, keystore path, hostname and both passphrases, and stores it again. The
 * file is replaced before load() is called, so the values set here are written over a new file
 * rather than merged into an old one.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class ChannelConfigurator
{
    public static final String CHANNEL_ALIAS = "spacechannel";
    public static final String SSL_VERSION_STRING = "TLSv1.2";
    /**
     * Kept unresolved so the ${tw.home} and ${/} placeholders go into the configuration as
     * written; CHANNEL_CONFIG below is resolved through ConfFileUtil.getFile instead.
     */
    public static final String CHANNEL_KEYSTORE = "${tw.home}${/}data${/}security${/}channel.ks";
    public static final String CHANNEL_CONFIG = "${tw.home}${/}data${/}security${/}channel.cfg";
    
    public void configure(String channelTimeout, String databasePassphrase, char[] channelPassphrase, boolean verbose, String hostname)
    throws IOException, GeneralSecurityException
    {
        ensureNewChannelConfig();
        
        // create channel config
        ChannelConfiguration.load();
        ChannelConfiguration.setValue("tw.channel.name", CHANNEL_ALIAS);
        ChannelConfiguration.setValue("tw.channel.timeout", channelTimeout);
        ChannelConfiguration.setValue("tw.channel.context", SSL_VERSION_STRING);
        ChannelConfiguration.setValue("tw.channel.keystore", CHANNEL_KEYSTORE);
        ChannelConfiguration.setValue("tw.channel.hostname",hostname);
        
        // The char[] passphrase becomes a String because setValue takes a String; the same
        // conversion is reused for the database fallback below.
        ChannelConfiguration.setValue("tw.channel.passphrase", new String(channelPassphrase));
        // With no database passphrase, the channel passphrase stands in for it: configure(t, null,
        // "abc".toCharArray(), ...) stores "abc" under both passphrase keys.
        if (databasePassphrase != null) {
            ChannelConfiguration.setValue("tw.database.passphrase", databasePassphrase);
        }
        else {
            ChannelConfiguration.setValue("tw.database.passphrase", new String(channelPassphrase));
        }
        ChannelConfiguration.store();

        if (verbose) {
            // The dump includes both passphrases in plain text, as stored.
            ConfigUtils.dumpProperties(ChannelConfiguration.getProperties());
        }
    }
    
    private void ensureNewChannelConfig()
    throws IOException
    {
        try {
            File channelConfig = ConfFileUtil.getFile(CHANNEL_CONFIG);
            deleteIfExists(channelConfig);
            createNewChannelConfig(channelConfig);
        }
        catch (IOException ioe) {
            // Wraps the delete or store failure with context and keeps the original as the cause.
            throw new IOException("An error occurred while creating the channel configuration file", ioe);
        }
    }

    private void createNewChannelConfig(final File channelConfig)
        throws IOException
    {
        ChannelConfiguration.store(channelConfig.getAbsolutePath());
    }

    private void deleteIfExists(final File channelConfig)
        throws IOException
    {
        // Throws only when the file exists and delete() returns false; a missing file is not an
        // error.
        if (channelConfig.exists() && (! channelConfig.delete())) {
            throw new IOException("Unable to delete channel configuration file at" + channelConfig.getAbsolutePath());
        }
    }

}
