/*
 * Builds a zip archive of support data. The constructor picks a destination directory and creates
 * a uniquely named, empty zip file there. build() then adds the newest core dump, chosen files
 * from bin, data/config, data/log and the security properties file, the captured output of a fixed
 * list of system commands, and a manifest entry. The command list is built once, when the class
 * loads, and is chosen by operating system. Callers construct, call build() and optionally
 * addFailureList, then close(); close() prefixes archives over 500 MB with FTP_Only_. All
 * instances share the sm_fileCounter and sm_version statics.
 */
package com.soltatra.space.tools.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;
import java.util.regex.Pattern;

public class TeSupportDataArchive extends TeZipArchiveBuilder
{    
    /**
     * Platform line separator used in the command output entries, the manifest and the failure
     * list.
     */
    public final static String LINE_SEPARATOR =  System.getProperty("line.separator");
    
    /** class counter for unique names */
    private static int  sm_fileCounter = 0;
    
    /** The max size file a customer is able to send by e-mail.  Above 500 mb filesize, the archive 
     * name is marked so that tripwire support requests the file using FTP instead.
     */
    private static final int EMAIL_FILE_SIZE = 500 * 1024 * 1024;
    /**
     * Used only when the constructor gets a null destination path; it goes through
     * ConfPropsUtil.expand first.
     */
    private static final String DEFAULT_DIR_PATH = "${tw.home}/tmp/tmpfilemgr";
    
    /**
     * Filled once by the static initializer and only read afterwards, by addSysinfoToArchive;
     * every instance runs the same commands.
     */
    private static final List<NamedCommand> COMMANDS = new ArrayList<NamedCommand>();
    /**
     * Entry-name prefix, so each command's output lands at sysinfo/<command name>, for example
     * sysinfo/netstat-an.
     */
    private static final String COMMAND_ARCHIVE_PATH = "sysinfo/";
    static 
    {
        // Runs once at class load, so executable paths and the OS branch are resolved then and not
        // per archive.
        buildCommandsList();
    }
    
    private String m_ticketId;
    private File m_destinationDir;
    
    /** cached TE version, read once from the version file */
    private static String sm_version = null;
    
    /**
     * Registers commands in run order: the netstat -an and -rn listings, one interface listing per
     * OS family (ipconfig on Windows, netstat -in on HP-UX, ifconfig elsewhere), then systeminfo
     * or uname, then a listing of the data/activemq/kahadb directory.
     */
    private static void buildCommandsList()
    {
        COMMANDS.add(new NamedCommand("netstat-an", new String[] {SystemProcess.absolutePathForExecutable("netstat"), "-an"}));
        COMMANDS.add(new NamedCommand("netstat-rn", new String[] {SystemProcess.absolutePathForExecutable("netstat"), "-rn"}));
        
        if (SystemUtil.isWindows())
        {
            // ipconfig and systeminfo are given by bare name, while the other executables go
            // through SystemProcess.absolutePathForExecutable.
            COMMANDS.add(new NamedCommand("ipconfig-all", new String[] {"ipconfig", "/all"}));
        } else if (SystemUtil.isHpux()) {
            COMMANDS.add(new NamedCommand("netstat-in", new String[] {SystemProcess.absolutePathForExecutable("netstat"), "-in"}));
        }
        else 
        {
            COMMANDS.add(new NamedCommand("ifconfig-a", new String[] {SystemProcess.absolutePathForExecutable("ifconfig"), "-a"}));
        }

        if (SystemUtil.isWindows())
        {
            COMMANDS.add(new NamedCommand("systeminfo", new String[] {"systeminfo"}));
        }
        else
        {
            COMMANDS.add(new NamedCommand("uname-a", new String[] {SystemProcess.absolutePathForExecutable("uname"), "-a"}));
        }
        
        // Made absolute here so the path embedded in the listing command does not depend on the
        // child process's working directory.
        String activeMqKahadbPath = new File(ConfPropsUtil.expand("${tw.home}/data/activemq/kahadb")).getAbsolutePath();
        if(SystemUtil.isWindows())
        {
            // dir is a cmd built-in, so it runs through cmd /c as one string; the quotes keep a
            // path with spaces together.
            COMMANDS.add(new NamedCommand("dir-activemq-kahadb",
                                            new String[] {"cmd", "/c", "dir \"" + activeMqKahadbPath + "\""}));
        }
        else
        {
            COMMANDS.add(new NamedCommand("ls-l-activemq-kahadb",
                                            new String[] {"ls", "-l", activeMqKahadbPath}));
        }
    } 
    
    public TeSupportDataArchive(String ticketId) throws IOException
    {
        // A null destination makes the other constructor use DEFAULT_DIR_PATH.
        this(ticketId, null);
    }
    
    public TeSupportDataArchive(String ticketId, String destinationPath) throws IOException
    {
        m_ticketId = ticketId;
        if (destinationPath == null) {
            m_destinationDir = new File(ConfPropsUtil.expand(DEFAULT_DIR_PATH));
        }
        else {
            m_destinationDir = new File(destinationPath);
        }
        // The zip file is created and opened during construction, so an unwritable destination
        // fails here with IOException, before build() is called.
        setFile(createZipFile());
    }
        
    /**
     * The call order fixes entry order in the archive: files first, then the sysinfo/ outputs,
     * then the manifest. This does not close the archive; close() must follow.
     */
    public void build() throws IOException
    {
        addRelativeLocations();
        addSysinfoToArchive();
        addSupportManifest();
    }

    private void addRelativeLocations() throws IOException 
    {                                                                                                   
        // The newest dump is added separately because the bin filter below accepts only names
        // ending in .conf or .log, which excludes most dump names.
        addLatestCoreDump();
        // addRelativeLocation returns false for a missing location; the result is ignored here, so
        // an absent location is simply left out.
        addRelativeLocation("bin", new ConfAndLogFileFilter());
        addRelativeLocation("data/config");
        // Leaves out .zip and .xml names, so zip files under the log tree are not nested into the
        // archive.
        addRelativeLocation("data/log", new ExcludeZipAndXmlFileFilter());
        addRelativeLocation("data/security/security.properties");
    }

    private void addLatestCoreDump() throws IOException 
    {
        final File binDir = new File(ConfPropsUtil.expand("${tw.home}/bin"));
        final File[] coreDumps = binDir.listFiles(new CoreDumpFilter());
        // listFiles returns null when bin is missing or unreadable; then no dump is added.
        if (coreDumps != null && coreDumps.length > 0)                                                             
        {
            // newest first
            Arrays.sort(coreDumps, new Comparator<File>()
            {
                public int compare(File f1, File f2)
                {
                    // The reversed comparison sorts newest first: for times 100 and 200, the file
                    // with 200 gets index 0.
                    return Long.valueOf(f2.lastModified())
                        .compareTo(Long.valueOf(f1.lastModified()));
                }
            });                          
            addRelativeLocation("bin/" + coreDumps[0].getName());
        }
    }                  
    
    private class CoreDumpFilter implements FilenameFilter 
    {
        public boolean accept(final File dir, final String name) 
        {
            // Matches names such as core or core.1234, and minidumps ending in .mdmp.
            return name.startsWith("core") || name.endsWith(".mdmp");
        }
    }
    
    private class ConfAndLogFileFilter implements FilenameFilter
    {
        public boolean accept(final File dir, final String name)
        {
            return name.endsWith(".conf") || name.endsWith(".log");
        }
    }
    
    private class ExcludeZipAndXmlFileFilter implements FilenameFilter
    {
        public boolean accept(final File dir, final String name)
        {
            return !name.endsWith(".zip") && !name.endsWith(".xml");
        }
    }
    
    /** Creates the (empty) archive file in the destination directory, replacing any existing file
     *  of the same name.
     * @throws IOException If file creation fails.
     */
    private File createZipFile() throws IOException
    {       
        // zipFileName also advances the shared sm_fileCounter.
        String fileName = zipFileName();
        
        if (!m_destinationDir.exists())
            m_destinationDir.mkdirs();
  
        File outputFile = new File(m_destinationDir, fileName);
        if (outputFile.exists()) {
            // An existing file of the same name is replaced. If the delete fails, createNewFile
            // returns false and the IOException below is raised.
            outputFile.delete();
        }
        
        if (!outputFile.createNewFile()) {
            throw new IOException("Could not create destination file: " + outputFile.getCanonicalPath());
        }

        return outputFile;
    }
    
    /**
     * Runs each command synchronously in list order. A failing command does not stop the loop; its
     * entry gets empty stdout and the exception message in place of stderr.
     */
    private void addSysinfoToArchive() throws IOException
    {        
        Iterator<NamedCommand> iter = COMMANDS.iterator();           
        while (iter.hasNext())
        {
            byte[] sErr, zipContents, sOut;

            NamedCommand cmd = iter.next();
            SystemProcess process = new SystemProcess(cmd.getArgs());
            SystemProcess.CaptureInputHandler stdErr = new SystemProcess.CaptureInputHandler();
            SystemProcess.CaptureInputHandler stdOut = new SystemProcess.CaptureInputHandler();
            process.setStdIoHandlers(stdOut, stdErr);
            try 
            {
                process.execAndWait();
                sOut = stdOut.getBytes();
                sErr = stdErr.getBytes();
            } 
            catch(Exception e) 
            { 
                sOut = new byte[0]; 
                // getMessage() may be null, which is written as "null".
                sErr = String.valueOf(e.getMessage()).getBytes(); 
                e.printStackTrace();
            }

           // The argument array is joined with spaces only for the header text; the entry name
           // comes from the command's short name.
           zipContents = assembleCommandOutput(sOut, sErr, StringUtil.asSingleString(cmd.getArgs(), " "));
           addNamedBytes(COMMAND_ARCHIVE_PATH + cmd.getName(), zipContents);
        }
    }

    /**
     * Layout: "Result of command: <cmd>", a separator, "Standard Out:", a separator, the raw
     * stdout bytes, "Standard Error:", a separator, the raw stderr bytes. Header text is encoded
     * with the default charset; captured bytes are copied unchanged.
     */
    private byte[] assembleCommandOutput(byte[] stdout, byte[] stderr, String cmd) 
    {                
        String header = "Result of command: " + cmd + LINE_SEPARATOR + "Standard Out:";
        byte[] fullContents = ArrayUtil.concatenate(header.getBytes(), LINE_SEPARATOR.getBytes());                                          
        fullContents = ArrayUtil.concatenate(fullContents, stdout);                         
        header = "Standard Error:" + LINE_SEPARATOR;                                                                                       
        fullContents = ArrayUtil.concatenate(fullContents, header.getBytes());
        fullContents = ArrayUtil.concatenate(fullContents, stderr);                        

        return fullContents;
    }
    
    /**
     * The ticket line is written only when m_ticketId is non-empty. The version comes from the
     * per-JVM cache, and no separator follows it.
     */
    public void addSupportManifest() throws IOException 
    {
        StringBuffer contents = new StringBuffer();
        contents.append("Tripwire Support Data Archive").append(LINE_SEPARATOR);
        if ((m_ticketId != null) && (m_ticketId.length() != 0))
            contents.append("Support Ticket ID: ").append(m_ticketId).append(LINE_SEPARATOR);
        // If the host lookup fails, getHostname returns null and StringBuffer appends the text
        // "null".
        contents.append("Hostname: ").append(getHostname()).append(LINE_SEPARATOR);
        contents.append("Timestamp: ").append(getTimestampString()).append(LINE_SEPARATOR);
        contents.append("TE version: ").append(getTeVersion());
        addNamedBytes("Tripwire_Support_Manifest.txt", contents.toString().getBytes());
    }
    
    /**
     * Provide an archive file that contains information about any failures
     * that occurred while running the distributed audit.
     */
    public void addFailureList(String[] nameList) throws IOException
    {
        // An empty list adds no entry at all, not even the heading.
        if (nameList.length < 1)
            return;
        StringBuffer contents = new StringBuffer();
        contents.append("Tripwire Support Data Archive Node Failure List").append(LINE_SEPARATOR);
        for(int i=0; i<nameList.length; i++)
        {
            contents.append(nameList[i]);
            contents.append(LINE_SEPARATOR);
        }
        addNamedBytes("Node_Failure_List.txt", contents.toString().getBytes());
    }
    
    /**
     * The time is formatted in UTC with a US-locale short zone name, so the manifest does not
     * depend on the host's zone.
     */
    private String getTimestampString() 
    {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
        formatter.setTimeZone( TimeZone.getTimeZone("UTC") );
        return formatter.format( new Date() );
    }  
    
    @Override
    public void close() throws IOException
    {        
        // The streams are closed first so that length() measures the finished archive, including
        // the zip trailer.
        super.close();          
        
        // Check the file size.  If the archive exceeds the recommended size, make sure the first few characters 
        // of the name indicate the file needs to be sent by FTP, NOT attached to an email
        if (m_outputFile.length() > EMAIL_FILE_SIZE)
        {
            // The file keeps its directory and gains a prefix; for example te_support_x.zip
            // becomes FTP_Only_te_support_x.zip.
            String newFilename = "FTP_Only_" + m_outputFile.getName();
            File newFile = new File(m_outputFile.getParentFile(), newFilename);
            // If the rename fails, m_outputFile keeps pointing to the file under its old name.
            if (m_outputFile.renameTo(newFile))
                m_outputFile = newFile;
        }
    }
    
    /**
     * Name parts, in order: te_support, the hostname if known, m_ticketId if non-empty, the local
     * time with a numeric zone offset, and the per-JVM counter. Archives made within the same
     * second still get different names.
     */
    private String zipFileName() 
    {
        String fileName = "te_support";
        String hostName = getHostname();
        if (hostName != null)                                                                        
            fileName = fileName + "_" + hostName;                                                    
        if ((m_ticketId != null) && (m_ticketId.length() != 0)) 
            fileName = fileName + "_" + m_ticketId;                                                  
        fileName = fileName + "_" + new SimpleDateFormat("yyyyMMddHHmmssZ").format(new Date());        
        // Post-increment, so the first archive in a JVM ends in _0 and the next in _1.
        fileName = fileName + "_" + sm_fileCounter++;                                                     
        fileName = fileName + ".zip";
        return fileName;
    }
    
    private String getHostname()
    {
        String name = null;
        try 
        { 
            // getCanonicalHostName may do a reverse lookup; if that cannot resolve, it returns the
            // address text instead.
            name = InetAddress.getLocalHost().getCanonicalHostName(); 
        }
        catch (UnknownHostException e) 
        { 
            e.printStackTrace(); 
        }
        return name;
    }
    
    /**
     * @return TE version string from TE_HOME/data/version
     */
    private static synchronized String getTeVersion() 
    {
        // Any result is cached after the first call, including the "(Unknown)" fallback, so the
        // version file is read at most once per JVM. The synchronized modifier keeps concurrent
        // first calls from both reading it.
        if (null != sm_version)
            return sm_version;
        sm_version = getVersionFromFile();
        return sm_version;
    }
    
    /**
     * @return TE version string from TE_HOME/data/version
     */
    private static String getVersionFromFile()
    {
        Properties versionProps = getVersionPropertyFromFile();
        // A missing or unreadable file leaves the Properties empty, so version is null here and
        // the "(Unknown)" branch is taken.
        String version = versionProps.getProperty("version");
        if (isVersionStringValid(version))
        {
            return version;
        }
        else
        {
            return "(Unknown)";
        }
    }

    private static Properties getVersionPropertyFromFile()
    {
        Properties versionProps = new Properties();
        try 
        {
            // Try-with-resources closes the stream. Any IOException, including a missing file, is
            // printed, and the empty Properties are returned.
            try (FileInputStream in = new FileInputStream(ConfPropsUtil.expand("${tw.home}${/}data${/}version")))
            {
                versionProps.load(in);
            }
        } catch (IOException e) 
        {
            e.printStackTrace();
        }
        return versionProps;
    }

    private static boolean isVersionStringValid(String version)
    {
        // Accepts 1 to 255 word characters, dots and hyphens. For example, 8.1.2-beta passes,
        // while an empty value or one containing a space yields "(Unknown)".
        Pattern versionPattern = Pattern.compile("[\\w\\.\\-_]{1,255}");
        return version != null && versionPattern.matcher(version).matches();
    }

    /**
     * Pairs an entry name under sysinfo/ with the argument array passed to SystemProcess.
     */
    private static class NamedCommand
    {
        private String[] m_args;
        private String m_name;

        private NamedCommand(String name, String[] args)
        {
            m_name = name;
            m_args = args;
        }

        public String[] getArgs()
        {
            return m_args;
        }

        public String getName()
        {
            return m_name;
        }
    }
}
