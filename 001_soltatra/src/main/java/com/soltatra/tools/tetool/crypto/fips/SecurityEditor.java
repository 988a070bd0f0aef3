/*
 * ConfigSetter whose default target is the ${java.security.properties} file.
 */
package com.soltatra.tools.tetool.crypto.fips;

class SecurityEditor extends ConfigSetter
{
    public SecurityEditor() {
        this("${java.security.properties}");
    }
    
    public SecurityEditor(String filepath) {
        super(filepath);
    }
}
