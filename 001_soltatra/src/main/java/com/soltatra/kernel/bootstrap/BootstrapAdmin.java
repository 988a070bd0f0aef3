package com.soltatra.kernel.bootstrap;

import com.soltatra.kernel.ext.security.TripwireSecurityManager;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

/**
 * Base of the service launcher: the configuration of the agent or server.
 */
public abstract class BootstrapAdmin
{
    /**
     * Selects server.properties or agent.properties below.
     */
    public static final boolean SERVER = TripwireSecurityManager.SERVER;

    private static boolean sm_configLoaded = false;

    static
    {
        // Loading at class init puts the settings into the system properties before any subclass
        // code reads them.
        getConfig();
    }

    /**
     * The system properties, to which the settings of server.properties or agent.properties that
     * the command line does not set were added once.
     */
    public static synchronized Properties getConfig()
    {
        Properties config = System.getProperties();
        if (!sm_configLoaded)
        {
            // The flag is set before reading, so an absent or unreadable file is not retried in
            // this JVM.
            sm_configLoaded = true;
            File file = new File(ConfPropsUtil.expand("${tw.home}/data/config/" + (SERVER ? "server" : "agent") + ".properties"));
            Properties settings = new Properties();
            try
            {
                if (file.isFile())
                {
                    ConfPropsUtil.loadFileInto(file, settings);
                }
            }
            catch (IOException e)
            {
                // A read error is only printed; startup goes on with whatever settings holds.
                e.printStackTrace();
            }
            for (String key : settings.stringPropertyNames())
            {
                // Any property already set, for example with -D, wins over the file.
                if (config.getProperty(key) == null)
                {
                    config.setProperty(key, settings.getProperty(key));
                }
            }
        }
        return config;
    }

    public abstract void shutdownJVM();

    public void shutdownJVM(Throwable e)
    {
        e.printStackTrace();
        shutdownJVM();
    }
}
