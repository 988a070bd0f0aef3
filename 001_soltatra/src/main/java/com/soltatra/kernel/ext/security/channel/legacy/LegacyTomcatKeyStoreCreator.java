package com.soltatra.kernel.ext.security.channel.legacy;

import com.soltatra.cypher.FileBackedKeyStoreCreator;
import com.soltatra.space.tools.config.util.ConfPropsUtil;
import com.soltatra.kernel.ext.security.TomcatKeyStoreCreator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Properties;

/**
 * Provides predefined values for the keystore file, storetype and passphrase reference assuming
 * that the keystore used is the tomcat keystore JKS.
 * <p/>
 * The file is the one given by {@link TomcatKeyStoreCreator#getFile()}.
 * <p/>
 * The passphrase is found in ${tw.home}/data/config/server.properties as the value of
 * webserver.keystore.passphrase.
 *
 * Corresponds to the existing tomcat keystore, which is a released file format.
 *
 * Only used as a migration path for the legacy tomcat keystore.
 */
@Deprecated
public class LegacyTomcatKeyStoreCreator extends FileBackedKeyStoreCreator {

    private static final String WEBSERVER_KEYSTORE_PASSPHRASE = "webserver.keystore.passphrase";
    private static final String PATH_TO_SERVER_PROPERTIES_FILE = "${tw.home}/data/config/server.properties";

    /**
     * Reads server.properties on every construction; a missing file gives IOException and a
     * missing passphrase property a RuntimeException.
     */
    public LegacyTomcatKeyStoreCreator() throws IOException, GeneralSecurityException {
        // Not configuring the provider (last param null) because we expect it to be the default.
        super(TomcatKeyStoreCreator.getFile(), getPassphrase().toCharArray(), "JKS", null);
    }

    /**
     * @return the password for accessing the Tripwire Keystore, which is found in
     *         ${tw.home}/data/config/server.properties
     *         under the property webserver.keystore.passphrase.
     */
    private static String getPassphrase() throws IOException {

        Properties serverProperties = getServerProperties();

        String webserverKeystorePassphrase = serverProperties.getProperty(WEBSERVER_KEYSTORE_PASSPHRASE);

        if (webserverKeystorePassphrase == null) {
            // Unchecked, so it escapes the constructor without being declared; an empty value is
            // accepted.
            throw new RuntimeException("Could not find passphrase in server.properties");
        }

        return webserverKeystorePassphrase;
    }

    private static Properties getServerProperties() throws IOException {

        Properties serverProperties = new Properties();

        FileInputStream stream = new FileInputStream(getServerPropertiesFile());

        try {
            serverProperties.load(stream);
        } finally {
            // The stream is closed in finally so the file handle is released even when load fails.
            stream.close();
        }

        return serverProperties;
    }

    private static File getServerPropertiesFile() {

        // The ${tw.home} placeholder is expanded from system properties before the path is used.
        String serverPath = ConfPropsUtil.expand(
                PATH_TO_SERVER_PROPERTIES_FILE);

        return new File(serverPath);
    }
}
