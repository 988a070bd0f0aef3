/*
 * Edits a .properties file through one shared Properties map. Loads from files or classpath
 * resources all merge into that map, with later loads replacing values for keys already present.
 * config loads the target file if it exists, runs the configProps hook, then overwrites the file
 * with the whole map. Subclasses change the map in the hook through the setIfNeeded overloads and
 * unset.
 */
package com.soltatra.tools.tetool.util;

import com.soltatra.space.tools.config.util.ConfStreamUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Class to handle <code>.properties</code> files.
 */
public class PropertiesEditor
{
    protected File m_file;
    /**
     * Every load and edit goes into this single map, and config writes all of it to m_file.
     */
    protected Properties m_props = new ImprovedProperties();

    public PropertiesEditor(File file)
    {
        m_file = file;
    }

    public void loadFileInto(File file) throws IOException
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(file);
            m_props.load(is);
        }
        finally
        {
            // Runs even when load throws, so the stream is closed on failure too.
            ConfStreamUtil.close(is);
        }
    }

    public void loadResourceInto(String resource, Class resloader) throws IOException
    {
        InputStream is = null;
        try
        {
            is = resloader.getResourceAsStream(resource);
            m_props.load(is);
        }
        finally
        {
            ConfStreamUtil.close(is);
        }
    }

    public void config() throws IOException
    {
        // When the file is missing, the map keeps only what earlier loads put in, so resources
        // loaded before config act as defaults that file values override.
        if (m_file.isFile())
            loadFileInto(m_file);
        configProps();
        OutputStream os = null;
        try
        {
            // Opening the stream truncates the file, and it happens after configProps so the
            // stored output holds the hook's edits.
            os = new FileOutputStream(m_file);
            m_props.store(os, null);
        }
        finally
        {
            ConfStreamUtil.close(os);
        }
    }

    protected void unset(String key)
    {
        m_props.remove(key);
    }

    protected void setIfNeeded(String key, int val)
    {
        setIfNeeded(key, val, true);
    }

    protected void setIfNeeded(String key, int val, boolean override)
    {
        // Integer.MIN_VALUE means "no value": setIfNeeded("port", Integer.MIN_VALUE) leaves the
        // key untouched.
        if (val == Integer.MIN_VALUE)
            return;
        setIfNeeded(key, "" + val, override);
    }

    protected void setIfNeeded(String key, String val)
    {
        setIfNeeded(key, val, true);
    }

    protected void setIfNeeded(String key, String val, boolean override)
    {
        // A null value is ignored, and with override false an existing value wins: a key holding
        // "8080" keeps it when "9090" is offered.
        if (val == null)
            return;
        else if (override == false && m_props.getProperty(key) != null)
            return;
        m_props.setProperty(key, val);
    }

    /**
     * This method can be overridden to tweak the properties loaded through
     * <code>loadFileInto</code> or <code>loadResourceInto</code>. By calling
     * <code>setIfNeeded</code> and <code>unset</code> you can set or remove the
     * desired properties. <code>config</code> will then save whatever gets
     * modified in this method back to the properties file.
     */
    public void configProps()
    {
    }
}
