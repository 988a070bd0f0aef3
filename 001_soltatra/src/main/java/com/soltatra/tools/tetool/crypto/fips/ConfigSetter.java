/*
 * Wraps one properties file in a PropertiesFile and applies edits to it. config loads the file
 * when it exists, then runs configImpl, which subclasses override to change keys through
 * setIfNeeded and unset. save writes the in-memory properties back to the same file, and
 * configAndSave chains the two. The getters read the in-memory properties, so they show the file's
 * contents only after config or loadFrom has loaded it, plus any edits made since.
 */
package com.soltatra.tools.tetool.crypto.fips;

import com.soltatra.space.tools.config.editors.PropertiesFile;
import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.File;
import java.io.IOException;

public class ConfigSetter {
    protected final File m_file;
    protected final PropertiesFile m_props;
    
    public ConfigSetter(String filepath) {
        this(filepath, null);
    }
    
    /**
     * Callers in this package pass paths with ${...} placeholders through ConfFileUtil.getFile
     * here; a supplied PropertiesFile is used as given, otherwise an empty one is created.
     */
    public ConfigSetter(String filepath, PropertiesFile props) {
        m_file = ConfFileUtil.getFile(filepath);
        m_props = props != null ? props : new PropertiesFile();
    }
    
    /**
     * A missing file is not an error: loading is skipped and configImpl works on whatever the
     * properties already hold.
     */
    public final boolean config() throws IOException {
        if ( m_file.isFile()) {
            loadFrom(m_file);
        }
        return configImpl();
    }
    
    public ConfigSetter save() throws IOException {
        m_props.store(m_file);
        return this;
    }
    
    /**
     * Will load/make the required changes and then write them out to the
     * file system if necessary.
     */
    public boolean configAndSave() throws IOException {
        // A false from config means nothing should be written, so save is skipped and false is
        // passed back.
        if ( !config()) {
            return false;
        }
        
        save();
        return true;
    }
    
    public File getPropFile() {
        return m_file;
    }
    public String getPropFilePath() {
        return getPropFile().getPath();
    }
    
    public void loadFrom(File file) throws IOException {
        m_props.load(file);
    }
    
    protected void unset(String key) {
        m_props.remove(key);
    }
    protected boolean setIfNeeded(String key, int val ) {
        return setIfNeeded(key, val, true);
    }
    protected boolean setIfNeeded(String key, int val, boolean override ) {
        // Integer.MIN_VALUE acts as the int "no value" marker, as null does for strings, so it is
        // never written.
        if ( val==Integer.MIN_VALUE) { return false; }
        return setIfNeeded(key, ""+val, override);
    }
    protected boolean setIfNeeded(String key, String val) {
        return setIfNeeded(key, val, true);
    }
    protected boolean setIfNeeded(String key, String val, boolean override ) {
        if ( val==null ) { return false; }
        // With override false an existing key is kept; with override true any value is replaced,
        // and true is returned whenever put runs, even if the value is unchanged.
        if ( !override && m_props.get(key)!=null) return false;
        m_props.put(key,val);
        return true;
    }

    public String getProperty(String key) {
        return getProperty(key, null);
    }
    public String getProperty(String key, String def ) {
        String retval = getPropertyImpl(key);
        if ( retval==null ) { retval = def; }
        return retval;
    }
    
    /**
     * An absent key or a value parseInt rejects, such as "12a", leaves def in place; "42" yields
     * 42.
     */
    public int getPropertyAsInt(String prop, int def) {
        int value = def;
        try {
            String propVal = getPropertyImpl(prop);
            if ( propVal!=null ) {
                value = Integer.parseInt(propVal);
            }
        } catch(NumberFormatException e) {
            // Intentionally Left Empty
            /*
             * If we run into a bad value, we'll just ignore it and let them
             * go with a default value.
             */
        }
        return value;
    }
    
    public boolean getPropertyAsBoolean(String prop, boolean def) {
        boolean retval = def;
        String propVal = getPropertyImpl(prop);
        if ( propVal!=null ) {
            // A present value other than a case-insensitive "true", such as "yes", yields false
            // rather than def.
            retval = "true".equalsIgnoreCase(propVal);
        }
        return retval;
    }
    
    /**
     * Every getter reads through this method, so a subclass can override it to change where values
     * come from.
     */
    protected String getPropertyImpl(String key) {
        return m_props.get(key);
    }

    /**
     * Makes no edits and reports success, so configAndSave on a plain ConfigSetter writes the
     * loaded properties back unchanged.
     */
    protected boolean configImpl() throws IOException {
        return true;
    }
}
