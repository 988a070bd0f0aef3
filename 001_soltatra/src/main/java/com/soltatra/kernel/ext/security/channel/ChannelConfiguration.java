package com.soltatra.kernel.ext.security.channel;

import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * The channel settings of this install, kept in ${tw.home}/data/security/channel.cfg. The file is
 * read on first use or by {@link #load()}; changes reach the file through {@link #store()}.
 */
public class ChannelConfiguration
{
    private static final String CONFIGURATION_PATH = "${tw.home}${/}data${/}security${/}channel.cfg";
    private static final String SERVICES_PASSPHRASE = "tw.channel.passphrase";

    /**
     * null until first use. load replaces the whole object, so a Properties obtained earlier no
     * longer tracks the file.
     */
    private static Properties sm_properties = null;

    public static String getConfigurationPath()
    {
        return ConfPropsUtil.expand(CONFIGURATION_PATH);
    }

    /**
     * Reads channel.cfg again; a missing file loads empty.
     */
    public static synchronized void load()
    {
        Properties properties = new Properties();
        File file = new File(getConfigurationPath());
        if (file.isFile())
        {
            try
            {
                ConfPropsUtil.loadFileInto(file, properties);
            }
            catch (IOException e)
            {
                throw new IllegalStateException("Unable to read the channel configuration " + file.getAbsolutePath(), e);
            }
        }
        // Assigned only after a successful read; a read error throws and keeps the previous
        // properties.
        sm_properties = properties;
    }

    public static synchronized Properties getProperties()
    {
        if (sm_properties == null)
        {
            load();
        }
        return sm_properties;
    }

    /**
     * Not synchronized itself; store(String) takes the lock.
     */
    public static void store() throws IOException
    {
        store(getConfigurationPath());
    }

    public static synchronized void store(String path) throws IOException
    {
        // Writes the in-memory values, reading channel.cfg first if it was never read. A different
        // path therefore receives a copy of the current configuration.
        ConfPropsUtil.storeIntoFile(new File(path), getProperties());
    }

    public static void setValue(String key, String value)
    {
        // The change stays in memory until store(). A null value throws NullPointerException from
        // Properties.
        getProperties().setProperty(key, value);
    }

    /**
     * The value with its ${...} placeholders expanded, or the expanded default when absent.
     */
    public static String getValue(String key, String defaultValue)
    {
        return ConfPropsUtil.expand(getProperties().getProperty(key, defaultValue));
    }

    public static String getRequiredValue(String key)
    {
        String value = getValue(key, null);
        if (value == null)
        {
            throw new IllegalStateException("The channel configuration " + getConfigurationPath() + " has no value for " + key);
        }
        return value;
    }

    /**
     * The services passphrase as stored, or null when channel.cfg holds none.
     */
    public static String getServicesPassphrase()
    {
        // Returned without expansion, unlike getValue, so a "${" inside the passphrase stays
        // literal.
        return getProperties().getProperty(SERVICES_PASSPHRASE);
    }
}
