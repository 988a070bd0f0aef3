package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

/**
 * Base for config editors: backup copies of config files, named by a UTC timestamp inserted before
 * the file extension.
 */
public abstract class AbstractConfEditor implements ConfEditor
{
    protected boolean is64bitPlatform()
    {
        // matches() needs the whole arch string to match, so "amd64" passes but any longer value
        // such as "x86_64_foo" does not.
        return Pattern.compile("^(x86_64|amd64)", Pattern.CASE_INSENSITIVE).matcher(System.getProperty("os.arch")).matches();
    }
    
    public void backUpConfFile(String source) throws IOException {
        backUpFile(source);
    }

    public void backUpFile(String filePath) throws IOException
    {
        File sourceFile = ConfFileUtil.getFile(filePath);
        if (!sourceFile.exists())
        {
            // No file to backup - that's OK - no need to do anything
            return;
        }

        // pick a timestamped name for the backup copy.
        String backupPath = backupFilename(sourceFile.getAbsolutePath(), getTimestampString());

        // The source channel is opened outside the try, so if this constructor throws, nothing is
        // open yet to close.
        FileChannel source = new FileInputStream(sourceFile).getChannel();
        FileChannel backup = null;
        
        try
        {
            backup = new FileOutputStream(backupPath).getChannel();
            // A single transferFrom call copies the whole file from offset 0 to the current size
            // of the source.
            backup.transferFrom(source, 0, source.size());
        }
        finally
        {
            closeQuietly(backup);
            closeQuietly(source);
        }
    }
    
    private void closeQuietly(Closeable closeable) {
        
        try
        {
            if (closeable != null)
            {
                closeable.close();
            }
        }
        catch (IOException ioe)
        {
            // can't recover from this
        }
    }
    
    /**
     * Inserts the timestamp before the last extension, e.g. "/a/b.conf" with "T" gives
     * "/a/b.T.conf", and "/a/b" gives "/a/b.T".
     */
    public static String backupFilename(String filename, String timestamp)
    {
        int separatorIndex = filename.lastIndexOf(File.separatorChar);
        int extensionIndex = filename.lastIndexOf('.');

        // if the . is in the file path and not in the file name, cancel finding an extension index
        if (extensionIndex < separatorIndex)
        {
            extensionIndex = -1;
        }
        
        switch (extensionIndex)
        {
            case -1:
                return filename + '.' + timestamp;

            // Only a dot at index 0 of the whole path lands here, e.g. ".profile" with "T" gives
            // ".T.profile"; an absolute path starting "/." takes the default branch.
            case 0:
                return "." + timestamp + filename;

            default:
                return filename.substring(0, extensionIndex) + '.' + timestamp + filename.substring(extensionIndex);
        }
    }
    
    private static String getTimestampString()
    {
        // The format has no separator between date and time, e.g. "2000-01-02030405UTC".
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-ddHHmmsszzz", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }
    
    /**
     * Returns the renamed file, or null when the file is absent or the rename fails.
     */
    public static File renameToBackup(File file) {
        if (file.exists()) {
            File backup = new File(backupFilename(file.getAbsolutePath(), getTimestampString()));
            if (file.renameTo(backup)) {
                return backup;
            }
        }
        return null;
    }
}
