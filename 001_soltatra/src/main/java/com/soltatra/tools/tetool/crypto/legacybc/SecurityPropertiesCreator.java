/*
 * Writes a properties file built from a bundled resource: create loads the named resource,
 * resolved relative to ConfigResourceUtil's package, and stores its entries into the output file
 * given to the constructor.
 */
package com.soltatra.tools.tetool.crypto.legacybc;

import com.soltatra.space.tools.config.res.ConfigResourceUtil;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.io.IOException;
import java.util.Properties;

public class SecurityPropertiesCreator {
    String resourceFileName;
    File outputFile;

    public SecurityPropertiesCreator(String inputFileName, File outputFile) {
        this.resourceFileName = inputFileName;
        this.outputFile = outputFile;
    }

    public void create() throws IOException {
        Properties twSecProps = new Properties();
        ConfPropsUtil.loadURLInto(ConfigResourceUtil.class.getResource(resourceFileName), twSecProps);
        ConfPropsUtil.storeIntoFile(outputFile, twSecProps);
    }
}
