/*
 * Binds ConfigSetter to a Version7Editor, the server or agent editor picked by the boolean, which
 * supplies both the file path and its PropertiesFile, so the setters and the editor share one set
 * of properties. configImpl returns false when the editor's file does not exist, otherwise runs
 * the configImplEx hook and commits through the editor. save likewise commits through the editor
 * instead of storing the file directly.
 */
package com.soltatra.tools.tetool.crypto.fips;

import com.soltatra.space.tools.config.editors.ServerConfEditor;
import com.soltatra.space.tools.config.editors.Version7Editor;

import java.io.IOException;

public class ConfigSetterEx extends ConfigSetter {
    private final boolean m_server;
    private final Version7Editor m_editor;
    
    public ConfigSetterEx(boolean server) {
        this(server, server ? new ServerConfEditor() : new Version7Editor());
    }
    private ConfigSetterEx(boolean server, Version7Editor editor) {
        super(editor.getPropFile().getAbsolutePath(), editor.getPropertiesFile());
        m_server = server;
        m_editor = editor;
    }
    
    @Override
    public ConfigSetter save() throws IOException {
        getEditor().commit();
        return this;
    }
    
    protected Version7Editor getEditor() {
        return m_editor;
    }
    
    @Override
    protected final boolean configImpl() throws IOException {
        Version7Editor ed = getEditor();
        // A false here makes configAndSave skip its save.
        if ( !ed.exists()) { return false; }
        if ( !configImplEx() ) { return false; }
        ed.commit();
        return true;
    }
    
    protected boolean configImplEx() throws IOException {
        return true;
    }
    
    public String getBaseName() {
        if ( isServer() ) {
            return "server";
        }
        return "agent";
    }
    
    public boolean isServer() {
        return m_server;
    }
    
    public boolean isValid() {
        return getEditor().exists();
    }
}
