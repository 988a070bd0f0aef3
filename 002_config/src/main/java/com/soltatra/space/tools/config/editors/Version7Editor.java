package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Editor for agent.properties that also regenerates agent.conf from a bundled template by token
 * replacement.
 */
public class Version7Editor extends AbstractConfEditor
{
    protected final static String OSNAME = System.getProperty("os.name");
    protected final static String JAVA_VERSION = System.getProperty("java.version");

    private PropertiesFile m_propFile = new PropertiesFile();

    public void load() throws IOException
    {
        m_propFile.load(getPropFile());
    }

    public PropertiesFile getPropertiesFile()
    {
        return m_propFile;
    }

    public boolean exists()
    {
        return getPropFile().isFile();
    }

    public File getPropFile()
    {
        return ConfFileUtil.getFile("${tw.home}/data/config/agent.properties");
    }

    protected String getInputConfRes()
    {
        return "agent.conf";
    }

    protected String getOutputConfFileName()
    {
        return "${tw.home}/bin/agent.conf";
    }

    protected File getOutputConfFile()
    {
        return ConfFileUtil.getFile(getOutputConfFileName());
    }

    /**
     * Every token the template uses must get a value here; where a flag is not wanted, a harmless
     * placeholder such as "-Dfoo=bar" is set so the JVM line stays valid.
     */
    protected Properties getReplacementProps()
    {
        Properties replacements = new Properties();

        // Some defaults
        replacements.setProperty("@STATION_SERVICE_NAME@", "teagent");
        replacements.setProperty("@STATION_SERVICE_DISPLAYNAME@", "Acme Sentinel Agent");
        replacements.setProperty("@STATION_SERVICE_DESCRIPTION@", "Acme Sentinel Agent");

        replacements.setProperty("@SERVER_SERVICE_NAME@", "teserver");
        replacements.setProperty("@SERVER_SERVICE_DISPLAYNAME@", "Acme Sentinel Server");
        replacements.setProperty("@SERVER_SERVICE_DESCRIPTION@", "Acme Sentinel Server");

        // Empty by default; it is overwritten only on SunOS when no agent.security file exists.
        replacements.setProperty("@SET_LD_LIBRARY_PATH64_FOR_SOLARIS@", "");

        replacements.setProperty("@TW_HOME@", ConfFileUtil.getTWHome().getAbsolutePath());

        // The Solaris library settings are applied only when agent.security is absent.
        if (ConfFileUtil.getFile("${tw.home}${/}data${/}security${/}agent.security").isFile())
        {
            replacements.setProperty("@SEC_PROPS_FILE@", "agent.security");
        }
        else
        {
            if ("SunOS".equals(OSNAME))
            {
                String javaArchitecture = System.getProperty("os.arch");
                if (javaArchitecture.equals("sparcv9"))
                {
                    replacements.setProperty("@SET_LD_LIBRARY_PATH64_FOR_SOLARIS@", "set.LD_LIBRARY_PATH=/usr/sfw/lib/sparcv9:/usr/local/lib/sparcv9:/usr/lib/sparcv9");
                }
                else if (javaArchitecture.equals("amd64"))
                {
                    // A null result keeps the empty default and only prints a warning, so the conf
                    // is still written.
                    String ldPreload64Path = getLdPreload64Path();
                    if (ldPreload64Path == null)
                    {
                        System.out.println("WARNING: Couldn't preload libgcc. Agent may be unstable.");
                    }
                    else
                    {
                        replacements.setProperty("@SET_LD_LIBRARY_PATH64_FOR_SOLARIS@", "set.LD_PRELOAD_64=" + ldPreload64Path);
                    }
                }
            }

            replacements.setProperty("@SEC_PROPS_FILE@", "security.properties");
        }

        // AIX, OS/400 and Windows NT get the placeholder instead of -server.
        if (!"AIX".equals(OSNAME) && !"OS/400".equals(OSNAME) && !OSNAME.startsWith("Windows NT"))
        {
            replacements.setProperty("@JVM_SERVER_FLAG@", "-server");
        }
        else
        {
            replacements.setProperty("@JVM_SERVER_FLAG@", "-Dfoo=bar");
        }
        
        if ("OS/400".equals(OSNAME))
        {
            replacements.setProperty("@JAVA_IO_TMPDIR_FLAG@", "-Dfoo=bar");
        }
        else
        {
            replacements.setProperty("@JAVA_IO_TMPDIR_FLAG@", "-Djava.io.tmpdir=%TW_HOME%%_FS%tmp");
        }

        // Set Java8 metaspace settings, but only if actually using Java8+
        if (isJavaOneEightOrNewer(JAVA_VERSION))
        {
            replacements.setProperty("@JAVA8_METASPACE_SIZE@", "-XX:MetaspaceSize=20m");
            replacements.setProperty("@JAVA8_MAXMETASPACE_SIZE@", "-XX:MaxMetaspaceSize=128m");
        }
        else
        {
            replacements.setProperty("@JAVA8_METASPACE_SIZE@", "-Dfoo=bar");
            replacements.setProperty("@JAVA8_MAXMETASPACE_SIZE@", "-Dfoo=bar");
        }

        // On Linux, use /dev/urandom for entropy.
        if ("Linux".equals(OSNAME))
        {
            replacements.setProperty("@USE_URANDOM_FOR_ENTROPY@", "-Djava.security.egd=file:/dev/urandom");
        }
        else
        {
            replacements.setProperty("@USE_URANDOM_FOR_ENTROPY@", "-Dunused=true");
        }

        return replacements;
    }
    
    /**
     * Searched in this order; the first directory holding libgcc_s.so wins, and libstdc++.so is
     * assumed to sit beside it.
     */
    private String[] knownLibgccLocations = new String[] {"/usr/lib/amd64", "/usr/sfw/lib/amd64"};
    private String getLdPreload64Path()
    {
        for (String location : knownLibgccLocations)
        {
            if ((new File(location + "/libgcc_s.so")).exists())
            {
                return location + "/libgcc_s.so:" + location + "/libstdc++.so";
            }
        }

        return null;
    }

    /**
     * Properties are stored first, then agent.conf is rebuilt from the template on every commit.
     */
    public void commit() throws IOException
    {
        m_propFile.store(getPropFile());

        List<String> lines = ConfUtils.extractToList(getInputConfRes());
        ConfUtils.replaceTokens(getReplacementProps(), lines);
        ConfFileUtil.writeToFile(getOutputConfFile(), lines);
    }

    /**
     * Check if a version is Java 1.8 or newer
     *
     * @param javaVersion
     * @return true if javaVersion == 1.8.x or newer (2.0.x+), false otherwise
     */
    protected boolean isJavaOneEightOrNewer(String javaVersion)
    {
        if (javaVersion == null)
        {
            return false;
        }

        // The dot is unescaped, so it matches any character; a trailing ".+" is needed, so a bare
        // "11" fails while "1.8.0_201" and "11.0.2" match.
        Pattern javaVersionPattern = Pattern.compile("^([1-9][0-9]*).([0-9]+).+");

        Matcher matcher = javaVersionPattern.matcher(javaVersion);
        if (matcher.matches())
        {
            try
            {
                int javaMajorVer = Integer.valueOf(matcher.group(1));
                int javaMinorVer = Integer.valueOf(matcher.group(2));

                // Only 1.x with x below 8 is rejected; any major version of 2 or higher passes.
                if ((javaMajorVer == 1) && (javaMinorVer < 8))
                {
                    return false;
                }

                return true;
            }
            catch (Exception ex)
            {
                // Unexpected version string!
                System.err.println(String.format("Unexpected Java Version: %s", javaVersion));
                return false;
            }
        }
        else
        {
            // Failed to match
            return false;
        }
    }

}
