/*
 * Writes a zip archive with deflate compression at best level to a file or a caller-supplied
 * stream. The target is set once; entries are then added as raw byte arrays, single files or whole
 * directory trees, and close() finishes the archive. Trees are walked recursively, each directory
 * gets its own entry ending in '/', and an optional FilenameFilter prunes names. When adding files
 * and directories, a failure to open an entry is traced and its contents skipped; addNamedBytes
 * throws instead.
 */
package com.soltatra.space.tools.config.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class TeZipArchiveBuilder implements Closeable
{
    /**
     * Tracing is on only when the system property com.soltatra.common.zip.debug is set to true.
     */
    public final static boolean DEBUG = Boolean.getBoolean("com.soltatra.common.zip.debug");

    /**
     * The stream fields are protected so subclasses can work with them; m_outputFile stays null
     * for builders made from a stream.
     */
    protected OutputStream m_outputStream = null;
    protected ZipOutputStream m_zipOutputStream = null;
    protected File m_outputFile = null;

    /**
     * Leaves every stream null, so setFile must be called before any add method.
     */
    public TeZipArchiveBuilder() {}
    
    public TeZipArchiveBuilder(File destinationFile) throws IOException
    {
        setFile(destinationFile);
    }

    public TeZipArchiveBuilder(OutputStream destinationStream)
    {
        // The check runs only when assertions are enabled.
        assert destinationStream != null;

        m_outputStream = destinationStream;
        m_zipOutputStream = new ZipOutputStream(m_outputStream);
        setZipOptions();
    }
    
    public void setFile(File destinationFile) throws IOException   
    {
        // The target file can be set only once; a second call throws IllegalStateException.
        if (m_outputFile == null)
        {
            if (!destinationFile.exists())               
                destinationFile.createNewFile();            
        
            m_outputFile = destinationFile;
            // FileOutputStream truncates any existing content of the file.
            m_outputStream = new FileOutputStream(destinationFile);  
            m_zipOutputStream = new ZipOutputStream(m_outputStream);
            setZipOptions();
        }                                           
        else
            throw new IllegalStateException("File has already been set");
    }
    
    public File getFile()
    {
        return m_outputFile;
    }
    
    public boolean addRelativeLocation(String location) throws IOException
    {
        return addRelativeLocation(location, null);
    }

    /**
     * Returns false if the location does not exist or a plain file is rejected by the filter; for
     * a plain file the filter receives the whole location string, such as bin/x.log, as its name.
     * For a directory the filter is applied inside the walk and true is returned.
     */
    public boolean addRelativeLocation(String location, final FilenameFilter filter) throws IOException
    {
        EntryName en = new EntryName(location);
        File file = en.getFile();
        if (!file.exists())
            return false;

        if (file.isDirectory())
            insertDirectory(en, filter);
        else
        {
            if (filter == null || filter.accept(file.getParentFile(), location))
                insertFile(en);
            else
                return false;
        }
        return true;
    }

    public void close() throws IOException                                                        
    {                                                                                                   
        // The zip stream is closed before the underlying stream so its trailing data is written
        // first. Both fields are then set to null.
        ConfStreamUtil.close(m_zipOutputStream);                                                        
        m_zipOutputStream = null;                                                                       
        ConfStreamUtil.close(m_outputStream);                                                           
        m_outputStream = null;                                                                          
    } 

    public void addNamedBytes(String name, byte[] input) throws IOException                             
    {                                                                                                   
        // putNextEntry closes any entry still open. A duplicate name raises ZipException, which
        // here propagates to the caller.
        m_zipOutputStream.putNextEntry(new ZipEntry(name));                                             
        m_zipOutputStream.write(input);                                                                 
    }  

    public void addNamedFile(String name, File source) throws IOException
    {
        trace("Adding named file: " + name + " from " + source.getAbsolutePath());
        // As in insertFile, no contents are written without an open entry.
        if (addZipEntry(name))
            addFileContents(source);
    }

    private void insertDirectory(EntryName directoryEntry, final FilenameFilter filter) throws IOException 
    {
        // The filter applies to subdirectory names as well as files, so rejecting a directory name
        // skips its whole subtree. listFiles returns null on an I/O error, and then only the
        // directory's own entry is added.
        final File dir = directoryEntry.getFile();
        // The filter applies to subdirectories as well as files, so a filter that rejects a
        // directory name also skips that whole subtree. listFiles returns null on an I/O error,
        // and then only the directory's own entry is added.
        File files[] = dir.listFiles(filter);
        trace("Adding directory: " + directoryEntry.getEntryName());
        insertFile(directoryEntry);
        if (files == null)
            return;
        for (File file : files) 
        {
            final EntryName fileEntry = new EntryName(file);
            // The equality check keeps the walk from recursing into the directory it is already
            // listing.
            if (file.isDirectory() && !dir.equals(file))
                insertDirectory(fileEntry, filter);
            else 
                insertFile(fileEntry);
        }
    }

    private void insertFile(EntryName entryName) throws IOException
    {
        trace("Adding file: " + entryName.getEntryName());
        File inFile = entryName.getFile();
        if (inFile.isDirectory())
        {
            // Directory entries carry no data; the trailing slash marks them as directories inside
            // the zip.
            addZipEntry(entryName.getEntryName() + "/");
        }
        else
        { 
            boolean added = addZipEntry(entryName.getEntryName());
            if (added) 
                addFileContents(entryName.getFile());
            else
                trace("   skipping contents for file: " + entryName.getEntryName());
        }
    }

    /**
     * @return True if added successfully or False if an exception occurred during the add.
     */
    private boolean addZipEntry(String entryName) throws IOException
    {
        ZipEntry entry = new ZipEntry(entryName);
        boolean retval = true;
        try
        {
            // A duplicate name, such as the same file added twice, makes putNextEntry throw
            // ZipException; it is caught here and the caller skips the contents.
            m_zipOutputStream.putNextEntry(entry);
        } catch (Exception e) 
        {
            trace("      exception: " + e.getMessage());
            retval = false;
        } 
        return retval;
    }    

    private void addFileContents(File source) throws IOException
    {
        InputStream is = null;
        try
        {
            is = new FileInputStream(source);
            // The bytes go into whichever entry is currently open; the finally block closes the
            // input even if the copy fails.
            ConfStreamUtil.copy(is, m_zipOutputStream);
        } finally 
        {
            ConfStreamUtil.close(is);
        }
    }

    private void setZipOptions()
    {
        // Every entry is deflated, at the best-compression level.
        m_zipOutputStream.setMethod(ZipOutputStream.DEFLATED);
        m_zipOutputStream.setLevel(Deflater.BEST_COMPRESSION);
    }

    private void trace(String msg) 
    {
        if (DEBUG)
            Dbg.trace(msg);
    }
}
