package com.soltatra.kernel.ext.security.channel.legacy;

import com.soltatra.cypher.FileBackedKeyStoreCreator;
import com.soltatra.space.tools.config.util.ConfPropsUtil;
import com.soltatra.kernel.ext.security.channel.ChannelConfiguration;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Security;

/**
 * Read-only keystore provider that fetches the legacy security csp.
 */
@Deprecated
public class LegacyFipsKeyStoreProvider extends FileBackedKeyStoreCreator {

    static final String TRIPWIRE_KEY_STORE_ALGORITHM = "TWKS";

    public LegacyFipsKeyStoreProvider(File keyStoreFile, char[] keyStorePassphrase, String algorithm, String provider)
            throws IOException, GeneralSecurityException {
        super(keyStoreFile, keyStorePassphrase, algorithm, provider);
    }

    public LegacyFipsKeyStoreProvider(File keyStoreFile, char[] keyStorePassphrase)
            throws IOException, GeneralSecurityException {
        // Two-argument form always uses the TWKS keystore type and the TWJCEX provider.
        this(keyStoreFile, keyStorePassphrase, TRIPWIRE_KEY_STORE_ALGORITHM, "TWJCEX");
    }

    /**
     * Returns a file backed key provider with the currently known system configuration.
     * The csp bundle path and passphrase come from the security properties; if no path is
     * configured, the default security.csp and the services passphrase are used.
     */
    public static LegacyFipsKeyStoreProvider getInstance() throws GeneralSecurityException, IOException {
        // The bundle path and its passphrase are read as a pair. If no path is configured, both
        // fall back together, so a configured passphrase with no path is ignored.
        String legacyFipsKeyStorePath = ConfPropsUtil.expand(Security.getProperty("tw.te.crypto.csp_bundle_path"));
        String legacyFipsKeyStorePassword = Security.getProperty("tw.te.crypto.csp_bundle_auth");
        if (legacyFipsKeyStorePath == null) { // fall back to the default security.csp location
            legacyFipsKeyStorePath = ConfPropsUtil.expand("${tw.home}/data/security/security.csp");
            legacyFipsKeyStorePassword = ChannelConfiguration.getServicesPassphrase();
        }

        // Throws NullPointerException when a path is configured but tw.te.crypto.csp_bundle_auth
        // is not set.
        return new LegacyFipsKeyStoreProvider(new File(legacyFipsKeyStorePath), legacyFipsKeyStorePassword.toCharArray());
    }

    @Override
    public void save() throws IOException {
        // Read-only: the legacy csp file must never be overwritten, so any save attempt fails.
        throw new UnsupportedOperationException("This is a read-only provider");
    }
}
