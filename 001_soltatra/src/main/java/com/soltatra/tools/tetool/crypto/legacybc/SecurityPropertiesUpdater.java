/*
 * Makes sure a security properties file exists under the data/security directory. In an existing
 * file it turns on legacy FIPS support when the old FIPS key file is present and the fipsmode
 * security property is true. A missing file is created from the bundled resource of the same name
 * and is left without the legacy flag.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.io.IOException;
import java.security.Security;

public class SecurityPropertiesUpdater {
    private static final String OLD_FIPS_KEY_FILE = "${tw.home}${/}data${/}security${/}security.csp";

    PropertiesFile securityProperties = new PropertiesFile();
    File securityPropertiesOutputFile;
    File oldFipsKeyFile;
    boolean fipsModeEnabled;
    SecurityPropertiesCreator securityPropertiesCreator;

    public SecurityPropertiesUpdater(String fileName) {
        securityPropertiesOutputFile = getOutputFile(fileName);
        oldFipsKeyFile = new File(ConfPropsUtil.expand(OLD_FIPS_KEY_FILE));
        // Boolean.valueOf yields false when the security property is unset or is anything other
        // than "true", ignoring case.
        fipsModeEnabled = Boolean.valueOf(Security.getProperty("tw.te.crypto.fipsmode"));
        securityPropertiesCreator = new SecurityPropertiesCreator(fileName, securityPropertiesOutputFile);
    }

    /**
     * Leaves every field except securityProperties unset, so those fields must be assigned before
     * createOrUpdate is called.
     */
    SecurityPropertiesUpdater() {
    }

    public void createOrUpdate() throws IOException {

        if (!securityPropertiesOutputFile.isFile()) {
            createNewSecurityPropertiesFile();
            return;
        }

        if (oldFipsModeIsEnabled()) {
            enableLegacyFipsModeInSecurityProperties(securityPropertiesOutputFile);
        }
    }

    private File getOutputFile(String resourceName) {
        String secdir = "${tw.home}${/}data${/}security${/}";
        return new File(ConfPropsUtil.expand(secdir + resourceName));
    }

    boolean oldFipsModeIsEnabled() {
        return oldFipsKeyFile.isFile() && fipsModeEnabled;
    }

    private void enableLegacyFipsModeInSecurityProperties(File outFile) throws IOException {
        securityProperties.load(outFile);
        securityProperties.put("tw.te.crypto.allow_legacy_fips", "true");
        securityProperties.store(outFile);
    }

    private void createNewSecurityPropertiesFile() throws IOException {
        securityPropertiesCreator.create();
    }
}
