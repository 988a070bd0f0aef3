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

/**
 * Builds a zip of config, logs, the newest core dump and command output for support.
 */
public class TeSupportDataArchive extends TeZipArchiveBuilder
{
    public final static String LINE_SEPARATOR = System.getProperty("line.separator");
    
    /**
     * Static and incremented without locking; it keeps names distinct when several archives are
     * made within the same second in one JVM.
     */
    private static int m_fileCounter = 0;
    /**
     * 500 * 1024 * 1024 = 524288000 bytes, which still fits in an int.
     */
    private final static int EMAIL_FILE_SIZE = 500*1024*1024; // 500 megabytes, in bytes

    private static final String DEFAULT_DIR_PATH = "${tw.home}/tmp/tmpfilemgr";

    private static final List<NamedCommand> COMMANDS = new ArrayList<NamedCommand>();
    private static final String COMMAND_ARCHIVE_PATH = "sysinfo/";

    private String m_ticketId;
    private File m_destinationDir;

    private static String sm_version = null;
    
    /**
     * The command list is fixed once per JVM at class load, using the platform detected then.
     */
    static
    {
        buildCommandsList();
    }

    private static void buildCommandsList()
    {
        COMMANDS.add(new NamedCommand("netstat-an", new String[] {SystemProcess.absolutePathForExecutable("netstat"),"-an"}));
        COMMANDS.add(new NamedCommand("netstat-rn", new String[] {SystemProcess.absolutePathForExecutable("netstat"),"-rn"}));

        if (SystemUtil.isWindows())
        {
            COMMANDS.add(new NamedCommand("ipconfig-all", new String[] {"ipconfig","/all"}));
        }
        else if (SystemUtil.isHpux())
        {
            COMMANDS.add(new NamedCommand("netstat-in", new String[] {SystemProcess.absolutePathForExecutable("netstat"), "-in"}));
        }
        else
        {
            COMMANDS.add(new NamedCommand("ifconfig-a", new String[] {SystemProcess.absolutePathForExecutable("ifconfig"),"-a"}));
        }

        if (SystemUtil.isWindows())
        {
            COMMANDS.add(new NamedCommand("systeminfo", new String[] {"systeminfo"}));
        }
        else
        {
            COMMANDS.add(new NamedCommand("uname-a", new String[] {SystemProcess.absolutePathForExecutable("uname"),"-a"}));
        }

        String activeMqKahadbPath = new File(ConfPropsUtil.expand("${tw.home}/axon-access-point/data/activemq/kahadb")).getAbsolutePath();

        if (SystemUtil.isWindows())
        {
            // The path is wrapped in quotes inside a single cmd /c argument so that paths with
            // spaces survive.
            COMMANDS.add(new NamedCommand("dir-activemq-kahadb", new String[] { "cmd", "/c", "dir /s \"" + activeMqKahadbPath + "\"" }));
        }
        else
        {
            COMMANDS.add(new NamedCommand("ls-l-activemq-kahadb", new String[] { "ls", "-lR", activeMqKahadbPath }));
        }
    }

    public TeSupportDataArchive(String ticketId) throws IOException
    {
        this(ticketId, null);
    }

    /**
     * Public constructor.
     *
     * @throws IOException
     */
    public TeSupportDataArchive(String ticketId, String destinationPath) throws IOException
    {
        m_ticketId = ticketId;
        if (destinationPath == null)
        {
            m_destinationDir = new File(ConfPropsUtil.expand(DEFAULT_DIR_PATH));
        }
        else
        {
            m_destinationDir = new File(destinationPath);
        }
        // The zip file is created empty during construction; build() then fills it.
        setFile(createZipFile());
    }

    /**
     * Add files and data to the archive.
     */
    public void build() throws IOException
    {
        addRelativeLocations();
        addSysinfoToArchive();
        addSupportManifest();
    }

    /**
     * Add files, relative to TW_HOME, to the archive.
     */
    private void addRelativeLocations() throws IOException
    {
        addLatestCoreDump();
        addRelativeLocation("bin",                      new ConfAndLogFileFilter());
        addRelativeLocation("data/config");
        addRelativeLocation("data/log",                 new ExcludeZipAndXmlFileFilter());
        addRelativeLocation("data/security/security.properties");
        addRelativeLocation("axon-access-point/bin",    new ConfAndLogFileFilter());
        addRelativeLocation("axon-access-point/config");
        addRelativeLocation("axon-access-point/log");
    }

    private void addLatestCoreDump() throws IOException
    {
        File dir = new File(ConfPropsUtil.expand("${tw.home}/bin"));
        File[] filesInBin = dir.listFiles(new CoreDumpFilter());

        // listFiles returns null if bin is missing or cannot be read; in that case, or when
        // nothing matches, no core dump is added.
        if (filesInBin != null && filesInBin.length > 0)
        {
            // Sort list of core dumps (if there are multiple) in descending order
            Arrays.sort(filesInBin, new Comparator<File>()
            {
                public int compare(File f1, File f2)
                {
                    // Sorts newest first, so index 0 is the most recently modified file.
                    return Long.valueOf(f2.lastModified()).compareTo(f1.lastModified());
                }
            });

            // Add most recent core dump to archive
            addRelativeLocation("bin/" + filesInBin[0].getName());
        }
    }

    /**
     * FilenameFilter that accepts TE core dump files.
     */
    private class CoreDumpFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            // Any name starting with "core" matches, not only core dumps.
            return (name.startsWith("core") || name.endsWith(".mdmp"));
        }
    }

    /**
     * FilenameFilter that accepts only .conf and .log files.
     */
    private class ConfAndLogFileFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            return (name.endsWith(".conf") || name.endsWith(".log"));
        }

    }

    /**
     * FilenameFilter that accepts everything but .zip and .xml files.
     */
    private class ExcludeZipAndXmlFileFilter implements FilenameFilter
    {
        public boolean accept(File dir, String name)
        {
            return (!name.endsWith(".zip") && !name.endsWith(".xml"));
        }

    }


    private File createZipFile() throws IOException
    {
        String fileName = zipFileName();
        if (!m_destinationDir.exists())
        {
            m_destinationDir.mkdirs();
        }
        File outputFile = new File(m_destinationDir, fileName);
        // An existing file of the same name is deleted; if the delete fails, createNewFile returns
        // false and the IOException below is thrown.
        if (outputFile.exists())
        {
            outputFile.delete();
        }

        if (!outputFile.createNewFile())
        {
            throw new IOException("Could not create destination file: " +
                    outputFile.getCanonicalPath());
        }

        return outputFile;
    }

    /**
     * Add the output of each command in the list to the archive zip.
     *
     * @throws IOException
     */
    private void addSysinfoToArchive() throws IOException
    {
        for (Iterator cmds = COMMANDS.iterator(); cmds.hasNext(); )
        {
            NamedCommand cmd = (NamedCommand) cmds.next();
            SystemProcess process = new SystemProcess(cmd.getArgs());
            SystemProcess.CaptureInputHandler stdErr = new SystemProcess.CaptureInputHandler();
            SystemProcess.CaptureInputHandler stdOut = new SystemProcess.CaptureInputHandler();
            byte[] sOut, sErr;
            process.setStdIoHandlers(stdOut, stdErr);
            try
            {
                process.execAndWait();
                sOut = stdOut.getBytes();
                sErr = stdErr.getBytes();
            }
            catch (Exception e)
            {
                sOut = new byte[0];
                // getMessage may be null for some exceptions, which would throw a
                // NullPointerException here and abort the loop.
                sErr = e.getMessage().getBytes();
                e.printStackTrace();
            }

            byte[] zipContents = assembleCommandOutput(sOut, sErr,
                                    StringUtil.asSingleString(cmd.getArgs(), " "));
            // Each command's output goes under "sysinfo/" using its name as the entry name.
            addNamedBytes(COMMAND_ARCHIVE_PATH + cmd.getName(), zipContents);
        }
    }


    /**
     * Generate serialized String output for a single command.
     *
     * @return a formatted representation of the command's output
     */
    private byte[] assembleCommandOutput(byte[] stdout, byte[] stderr, String cmd)
    {
        String header = "Result of command: " + cmd + LINE_SEPARATOR + "Standard Out:";
        // getBytes uses the platform default charset.
        byte[] fullContents = ArrayUtil.concatenate(header.getBytes(), LINE_SEPARATOR.getBytes());

        // Standard Out
        fullContents = ArrayUtil.concatenate(fullContents, stdout);
        header = "Standard Error:" + LINE_SEPARATOR;
        fullContents = ArrayUtil.concatenate(fullContents, header.getBytes());

        // Standard Error
        fullContents = ArrayUtil.concatenate(fullContents, stderr);

        return fullContents;
    }


    /**
     * Add a manifest file to the archive with some basic identification info.
     *
     * @throws IOException
     */
    public void addSupportManifest() throws IOException
    {
        StringBuffer contents = new StringBuffer();
        contents.append("Acme Support Data Archive").append(LINE_SEPARATOR);
        if (m_ticketId != null && m_ticketId.length() != 0)
        {
            contents.append("Support Ticket ID: ").append(m_ticketId).append(LINE_SEPARATOR);
        }
        contents.append("Hostname: ").append(getHostname()).append(LINE_SEPARATOR);
        contents.append("Timestamp: ").append(getTimestampString()).append(LINE_SEPARATOR);
        contents.append("TE version: ").append(getTeVersion());

        addNamedBytes("Acme_Support_Manifest.txt", contents.toString().getBytes());
    }

    /**
     * Add a file to the archive with a list of any nodes that failed
     * to transmit their data.
     *
     * @param nameList List of hostnames or canonical names of nodes that failed
     * @throws IOException
     */
    public void addFailureList(String[] nameList) throws IOException
    {
        // An empty list adds no file; a null array throws.
        if(nameList.length < 1)
        {
            return;
        }

        StringBuffer contents = new StringBuffer();
        contents.append("Acme Support Data Archive Node Failure List").append(LINE_SEPARATOR);

        for(int i = 0; i < nameList.length; i++)
        {
            contents.append(nameList[i]);
            contents.append(LINE_SEPARATOR);
        }

        addNamedBytes("Node_Failure_List.txt", contents.toString().getBytes());
    }




    private String getTimestampString()
    {
        DateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz", Locale.US);
        formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        return formatter.format(new Date());
    }

    /**
     * Close the archive.  This also adds "FTP_Only_" to the file's name
     * if it's bigger than the maximum allowed size to email.
     */
    @Override
    public void close() throws IOException
    {
        super.close();
        // The rename result is not checked, yet m_outputFile is updated either way.
        if (m_outputFile.length() > EMAIL_FILE_SIZE)
        {
            String newFilename = "FTP_Only_" + m_outputFile.getName();
            File newFile = new File(m_outputFile.getParentFile(), newFilename);
            m_outputFile.renameTo(newFile);
            m_outputFile = newFile;
        }
    }

    private String zipFileName()
    {
        String fileName = "te_support";
        String hostName = getHostname();

        // Host lookup can fail and return null; the host part is then left out of the name.
        if (hostName != null)
        {
            fileName += "_" + hostName;
        }

        if (m_ticketId != null && m_ticketId.length() != 0)
        {
            fileName += "_" + m_ticketId;
        }

        // Local time with a numeric offset, e.g. "20000102030405+0000"; unlike the manifest
        // timestamp, this is not UTC.
        fileName += "_" + new SimpleDateFormat("yyyyMMddHHmmssZ").format(new Date());

        fileName += "_" + m_fileCounter++;
        fileName += ".zip";

        return fileName;
    }

    private String getHostname()
    {
        String name = null;

        try
        {
            name = InetAddress.getLocalHost().getCanonicalHostName();
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
        }

        return name;
    }

    /**
     * The version is cached for the whole JVM; "(Unknown)" is cached too, so the file is read only
     * once.
     */
    private static synchronized String getTeVersion()
    {
        if (sm_version != null) return sm_version;

        sm_version = getVersionFromFile();
        return sm_version;
    }

    private static String getVersionFromFile()
    {
        Properties versionProps = getVersionPropertyFromFile();

        String version = versionProps.getProperty("version");

        if (isVersionStringValid(version)) return version;

        return "(Unknown)";
    }

    private static Properties getVersionPropertyFromFile()
    {
        Properties versionProps = new Properties();

        try
        {
            // A missing file only prints a stack trace and leaves the properties empty, which
            // gives "(Unknown)".
            versionProps.load(new FileInputStream(ConfPropsUtil.expand("${tw.home}${/}data${/}version")));
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return versionProps;
    }

    private static boolean isVersionStringValid(String version)
    {
        // Accepts 1 to 255 word characters, dots or hyphens; an empty or longer value is rejected.
        Pattern versionPattern = Pattern.compile("[\\w\\.\\-_]{1,255}");

        return (version != null && versionPattern.matcher(version).matches());
    }

    /**
     * Inner class to hold a system command (as a String[] for use with SystemProcess)
     * and a name.  Names are used when adding data to an archive, so they should
     * be reasonable for filenames.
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
