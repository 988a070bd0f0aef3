/*
 * Configures an install or reinstall. It parses options, requires a services passphrase unless
 * channel.cfg already exists, and creates the working directories. It then updates security
 * properties and extracts the wrapper license, creating the channel configuration only when none
 * exists, and removes old keystores. Server installs also get server.properties rebuilt through
 * server.conf. agent.properties is rebuilt on every run, and FIPS mode is enabled last if
 * requested. ConfigSetter layers bundled defaults, the existing file and option values.
 * Integer.MIN_VALUE marks an unset port and null an unset string, and both leave the key
 * untouched.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.kernel.ext.util.FileUtil;
import com.soltatra.space.kernel.SpaceKernelConfig;
import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.editors.ServerConfEditor;
import com.soltatra.space.tools.config.editors.Version7Editor;
import com.soltatra.space.tools.config.res.ConfigResourceUtil;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfStreamUtil;
import com.soltatra.space.tools.config.util.ConfUtils;
import com.soltatra.tools.tetool.config.ConfiguratorOptions;
import com.soltatra.tools.tetool.crypto.fips.FipsCommand;
import com.soltatra.tools.tetool.util.VersionNumber;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Properties;

class InstallConfigurator extends ConfiguratorOptions
{
    /**
     * Used only on server installs with no local port given; the agent then gets this value plus
     * one, 9899.
     */
    private static final int DEFAULT_SERVICES_PORT = 9898;
    private static final String WRAPPER_LICENSE_RESOURCE = "wrapper-license.conf";
    private static final String WRAPPER_LICENSE_PATH = "${tw.home}${/}bin${/}wrapper-license.conf";
    
    public InstallConfigurator()
    {
        // Set before run() parses arguments, so the local FQDN is the starting value.
        m_hostname = SpaceKernelConfig.getInstance().getLocalFqdn();
    }

    @Override
    public void run(String cmd, String[] args) throws Exception
    {
        // Validation relies on isReinstall(), which must see channel.cfg before
        // ChannelConfigurator could create it further down.
        parseArgs(cmd, args);
        validateOptions();
        validateDirs();

        //ensure security properties exist and are updated
        new SecurityPropertiesUpdater("security.properties").createOrUpdate();

        // Stays null without a database host, so ChannelConfigurator stores the channel passphrase
        // as the database passphrase.
        String dbpass = null;
        if (isDatabaseHostSet())
        {
            dbpass = m_dbPass;
        }

        // Written on every run, reinstalls included.
        extractWrapperLicense();

        // An existing channel.cfg is left as is; this is also why validateOptions accepts a
        // missing passphrase on reinstall.
        if (isReinstall()) {
            System.out.println("Found existing channel.cfg; will not overwrite the file. If you need to change the services passphrase, please use 'tetool setchannelpass'.");
        }
        else {
            System.out.println("The channel.cfg file does not exist; creating it.");
            ChannelConfigurator channelConfigurator = new ChannelConfigurator();
            channelConfigurator.configure(m_timeout, dbpass, m_passphrase, m_verbose, m_hostname);
        }
        
        new LegacyKeyStoreMigrator().removeOldKeyStoresIfUpgradingFromAthenaOrEarlier();

        if (m_server) {
            //ensure security properties exist and are updated
            new SecurityPropertiesUpdater("agent.security").createOrUpdate();
            
            removeExplodedTeDataApiWar();
            
            ServerConfEditor serverConfEditor = new ServerConfEditor();
            // Backs up server.conf before the setter and commit below change its properties.
            serverConfEditor.backUpConfFile("${tw.home}/bin/server.conf");

            new ConfigSetter("server.properties", serverConfEditor.getPropertiesFile())
            {
                @Override
                public void configProps()
                {
                    // override false keeps a value already present in the layered file and fills
                    // the key only when it is absent.
                    setIfNeeded("tw.rpc.interfaceAddr", m_ipAddr, false);
                    setIfNeeded("webserver.http.port", m_httpPort, false);
                    setIfNeeded("webserver.https.port", m_httpsPort, false);
                    // The short form overrides, so this key is always blanked.
                    setIfNeeded("space.bootstrapables", "");

                    setIfNeeded("tw.local.port", m_localPort, false);
                    setIfNeeded("tw.server.port", m_serverPort, false);
                    setIfNeeded("tw.activemq.tw.change.RuleRunResults.options", "consumer.prefetchSize=100", false);

                    setIfNeeded("java.rmi.server.hostname", m_hostname, false);
                    setIfNeeded("tw.server.host", m_hostname, false);
                    setIfNeeded("webserver.hostname", m_hostname, false);
                    // Override applies only on upgrades from below 8.5.0: upgrading from "8.4.1"
                    // forces "true", while a fresh install keeps any existing value.
                    setIfNeeded("tw.via.bridge.enabled", "true", upgradingFromBefore850());  // Force-enable VIA when upgrading from before 8.5.0

                    if (isDatabaseHostSet()) {
                        setIfNeeded("tw.database.host", m_dbHost);
                        setIfNeeded("tw.database.path", m_dbPath);
                        setIfNeeded("tw.database.port", m_dbPort);
                        setIfNeeded("tw.database.user", m_dbUser);
                        // SQL Server variants collapse to "sqlserver": "sqlserver2000" also sets
                        // useReadpast, while "sqlserver2005" sets only the type.
                        if (m_dbType != null && m_dbType.startsWith("sqlserver")) {
                            setIfNeeded("tw.database.type", "sqlserver");
                            if (m_dbType.endsWith("2000")) {
                                setIfNeeded("tw.database.tds.useReadpast", "true");
                            }
                        }
                        else {
                            setIfNeeded("tw.database.type", m_dbType);
                        }
                        setIfNeeded("tw.database.service", m_dbService);
                    }
                }
            }.config();

            // Writes the edited server configuration.
            serverConfEditor.commit();
        }

        Version7Editor ed = new Version7Editor()
        {
            @Override
            protected Properties getReplacementProps()
            {
                Properties retval = super.getReplacementProps();
                if (m_server) {
                    retval.setProperty("", "");
                }
                return retval;
            }
        };
        ed.backUpConfFile("${tw.home}/bin/agent.conf");

        // With no explicit server host on a server install that has a hostname and IP address, the
        // agent points at this host. Otherwise m_serverHost is used, and a null value leaves the
        // key untouched.
        String serverHostName = (m_serverHost == null &&
                                 m_server && m_hostname != null &&
                                 m_ipAddr != null) ?
                                 m_hostname : m_serverHost;

        new ConfigSetter("agent.properties", ed.getPropertiesFile())
        {
            @Override
            public void configProps()
            {
                setIfNeeded("tw.server.host", serverHostName);
                setIfNeeded("tw.server.port", m_serverPort);

                // The generator port is set only when eg.data shows the event generator is
                // installed.
                if(isEventGeneratorInstalled() )
                {
                    setIfNeeded("tw.agent.generator.port", m_rtmPort);
                }

                // On a server install the agent listens one above the services port, e.g. 9898
                // becomes 9899. Elsewhere the value passes through unchanged, and an unset
                // MIN_VALUE is then skipped.
                int localPort = m_localPort;
                if (m_server) {
                    if (localPort == Integer.MIN_VALUE) {
                        localPort = DEFAULT_SERVICES_PORT;
                    }
                    localPort++;
                }
                setIfNeeded("tw.local.port", localPort);

                setIfNeeded("tw.proxy.host", m_proxyHost);
                setIfNeeded("tw.proxy.port", m_proxyPort);
                setIfNeeded("webserver.http.port", m_httpPort, false);
            }
        }.config();

        // Writes the edited agent configuration.
        ed.commit();


        if (CypherModuleAdapter.isFipsModeEnabled()) ; //if already in fips mode, do not
                                                       // reenter fips
        else if ( m_fips ) { // user wants to be in fips mode
            // Reached only when FIPS is not already enabled and the option requested it.
            new FipsCommand().exec("fips", new String[]{"--enable"});
        }
    }

    private void removeExplodedTeDataApiWar() throws IOException
    {
        // Deletes the exploded changedata webapp and its compiled JSP work directory, each only if
        // present.
        File explodedTeDataApiWar = new File(ConfFileUtil.getTWHome(), "data/tomcat/webapps/changedata");
        if (explodedTeDataApiWar.exists()) {
            FileUtil.deleteRecursively(explodedTeDataApiWar);
        }

        File teDataApiJspClasses = new File(ConfFileUtil.getTWHome(), "data/tomcat/work/Standalone/localhost/changedata");
        if (teDataApiJspClasses.exists()) {
            FileUtil.deleteRecursively(teDataApiJspClasses);
        }
    }

    private boolean upgradingFromBefore850()
    {
        // False when no upgrade version is set. "8.4.2" gives true because 8.5.0 is newer.
        return isUpgradeFromVersionSet() &&
            new VersionNumber("8.5.0").isNewerThan(new VersionNumber(m_upgradeFromVersion));
    }

    private void extractWrapperLicense() throws IOException
    {
        List<String> lines = ConfUtils.extractToList(WRAPPER_LICENSE_RESOURCE);
        File licenseFile = ConfFileUtil.getFile(WRAPPER_LICENSE_PATH);
        ConfFileUtil.writeToFile(licenseFile, lines);
    }

    private boolean isReinstall()
    {
        return ConfFileUtil.getFile("${tw.home}/data/security/channel.cfg").isFile();
    }

    private boolean isEventGeneratorInstalled()
    {
        return ConfFileUtil.getFile("${tw.home}/data/agent/eg.data").isFile();
    }

    private boolean isDatabaseHostSet()
    {
        // A blank value or "undefined" in any letter case counts as not set.
        return (null != m_dbHost) && (m_dbHost.trim().length() >= 1) && !"undefined".equalsIgnoreCase(m_dbHost);
    }

    private boolean isUpgradeFromVersionSet()
    {
        return (null != m_upgradeFromVersion)
                && (m_upgradeFromVersion.trim().length() >= 1)
                && !"undefined".equalsIgnoreCase(m_upgradeFromVersion);
    }

    private void validateOptions() throws Exception
    {
        //if no services-passphrase has been specified and this is not a reinstall, error
        if (passphraseIsRequiredButNotProvided()) {
            throw new Exception("service passphrase must be specified");
        }
    }

    private boolean passphraseIsRequiredButNotProvided() {
        // A passphrase is needed only when channel.cfg will be created; an empty array counts as
        // missing.
        return !isReinstall() && (m_passphrase == null || m_passphrase.length < 1);
    }

    private void validateDirs() throws IOException
    {
        File twhome = ConfFileUtil.getTWHome();

        ensureDirectoryExists(new File(twhome, "tmp"));
        ensureDirectoryExists(new File(twhome, "data/log"));
        ensureDirectoryExists(new File(twhome, "data/security"));
        ensureDirectoryExists(new File(twhome, "data/agent"));
        ensureDirectoryExists(new File(twhome, "data/config"));

        if (m_server) {
            ensureDirectoryExists(new File(twhome, "data/scripts"));
        }
    }

    private void ensureDirectoryExists(File dir) throws IOException
    {
        if (m_verbose) {
            System.out.print("Ensuring \"" + dir + "\" exists ... ");
        }

        // The result of mkdirs() is ignored because it returns false for a directory that already
        // exists. The check below decides success instead.
        dir.mkdirs();

        if (dir.exists() && dir.isDirectory()) {
            if (m_verbose) {
                System.out.println("done.");
            }
            return;
        }

        if (m_verbose) {
            System.out.println("failed.");
        }

        throw new IOException("Failed to create/validate folder at " + dir.getAbsolutePath());
    }

    /**
     * Builds one properties file in layers: bundled defaults without comments, then the existing
     * data/config file or the commented defaults, then the overrides from configProps().
     */
    private class ConfigSetter
    {
        private Class m_resloader;
        private String m_propsName;
        protected File m_file;
        protected PropertiesFile m_props;

        public ConfigSetter(String propsName, PropertiesFile props)
        {
            // Bundled property resources are looked up relative to this class.
            m_resloader = ConfigResourceUtil.class; //class used to get resources
            m_file = ConfFileUtil.getFile("${tw.home}/data/config/" + propsName);
            m_propsName = propsName;
            m_props = props;
        }

        public PropertiesFile config() throws IOException
        {
            //load the bundled defaults without comments, then overlay the existing
            // data/config file if present, otherwise the bundled defaults with comments;
            // configProps() applies the overrides last
            loadResourceInto(m_propsName, m_resloader, false); // pre-defaults
            if (m_file.isFile()) {
                loadFileInto(m_file);
            }
            else {
                loadResourceInto(m_propsName, m_resloader, true); // defaults
            }

            // Runs last, so option values win over both the defaults and the existing file.
            configProps();

            return m_props;
        }

        public void loadFileInto(File file) throws IOException
        {
            m_props.load(file);
        }

        public void loadResourceInto(String resource, Class resloader, boolean comments) throws IOException
        {
            // The commented load goes through a Reader with load(). The uncommented one uses a
            // byte stream with loadSansComments().
            if (comments) {
                BufferedReader in = null;
                try {
                    in = new BufferedReader(new InputStreamReader(resloader.getResourceAsStream(resource)));
                    m_props.load(in);
                }
                finally {
                    ConfStreamUtil.close(in);
                }
            }
            else {
                BufferedInputStream in = null;
                try {
                    in = new BufferedInputStream(resloader.getResourceAsStream(resource));
                    m_props.loadSansComments(in);
                }
                finally {
                    ConfStreamUtil.close(in);
                }
            }
        }

        //typed convenience methods for setting props if the user specified a value
        protected void setIfNeeded(String key, int val)
        {
            setIfNeeded(key, val, true);
        }

        protected void setIfNeeded(String key, int val, boolean override)
        {
            // MIN_VALUE marks a port or number the user did not give, so nothing is written.
            if (val == Integer.MIN_VALUE) {
                return;
            }
            setIfNeeded(key, "" + val, override);
        }

        protected void setIfNeeded(String key, String val)
        {
            setIfNeeded(key, val, true);
        }

        /**
         * Null never writes. With override false, an existing key keeps its value. Otherwise the
         * value replaces any existing one.
         */
        protected void setIfNeeded(String key, String val, boolean override)
        {
            if (val == null) {
                return;
            }
            if (!override && m_props.get(key) != null) {
                return;
            }
            m_props.put(key, val);
        }

        //subclasses provide specific overrides invoked on load
        public void configProps()
        {
        }
    }

}
