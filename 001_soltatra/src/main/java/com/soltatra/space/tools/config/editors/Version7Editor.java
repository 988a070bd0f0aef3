/*
 * Keeps one properties file that load reads from getPropFile and that callers edit through
 * getPropertiesFile. commit stores that file back, then rereads the conf template resource, fills
 * its tokens from a map built for the running OS and Java version, and writes the result to the
 * output conf path. Subclasses change the target files by overriding the property file, template
 * resource and output name methods.
 */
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
 * Editor for performing all operations supported by installer on agent config files.
 */

public class Version7Editor extends AbstractConfEditor {
	/**
	 * Read once when the class loads; the OS checks below compare this exact string.
	 */
	protected static final String OSNAME = System.getProperty("os.name");
	protected static final String JAVA_VERSION = System.getProperty("java.version");
	
	/**
	 * This one instance is what load fills, getPropertiesFile hands out for edits and commit
	 * writes back.
	 */
	private PropertiesFile m_propFile = new PropertiesFile();
	
	public Version7Editor() {
	}

	/**
	 * Initialize by loading in properties from saved files.
	 */
	public void load() throws IOException {
		m_propFile.load(getPropFile());
	}
	
	
	public PropertiesFile getPropertiesFile() {
	    return m_propFile;
	}
	
	
	public boolean exists() {
	    // isFile is false both for a missing path and for a directory.
	    return getPropFile().isFile();
	}
	
	

	public File getPropFile() {
		// The ${tw.home} placeholder is handed to ConfFileUtil.getFile to resolve.
		return ConfFileUtil.getFile("${tw.home}/data/config/agent.properties");	
	}
	
	
	protected String getInputConfRes() {
		// Resource name passed to ConfUtils.extractToList in commit.
		return "agent.conf";
	}
	
	protected String getOutputConfFileName() {
		return "${tw.home}/bin/agent.conf";
	}
	
	protected File getOutputConfFile() {
		return ConfFileUtil.getFile(getOutputConfFileName());
	}
	
	/**
	 * Handle token replacement for the generated conf file.
	 * 
	 * @return Properties contain all values necessary for token replacement
	 */
	protected Properties getReplacementProps() {
		// Every token gets a value on every path, so the Solaris library token starts as an empty
		// string and is overwritten only in the SunOS branches.
		Properties replacementProps = new Properties();
		replacementProps.setProperty("@STATION_SERVICE_NAME@","teagent");
		replacementProps.setProperty("@STATION_SERVICE_DISPLAYNAME@",
				  "Tripwire Enterprise Agent");
		replacementProps.setProperty("@STATION_SERVICE_DESCRIPTION@",
				  "Tripwire Enterprise Agent");
		replacementProps.setProperty("@SERVER_SERVICE_NAME@","teserver");
		replacementProps.setProperty("@SERVER_SERVICE_DISPLAYNAME@",
				  "Tripwire Enterprise Server");
		replacementProps.setProperty("@SERVER_SERVICE_DESCRIPTION@",
				  "Tripwire Enterprise Server");
		replacementProps.setProperty("@SET_LD_LIBRARY_PATH64_FOR_SOLARIS@", "");
		replacementProps.setProperty("@TW_HOME@", ConfFileUtil.getTWHome().getAbsolutePath());
		
		// When agent.security exists, the SunOS library settings are skipped entirely and the
		// library token stays empty.
		if (ConfFileUtil.getFile("${tw.home}${/}data${/}security${/}agent.security").isFile()) {
		    replacementProps.setProperty("@SEC_PROPS_FILE@", "agent.security");
		} else {
		    if ("SunOS".equals(OSNAME)) {
		    	// On SunOS, override the library settings for 64 bit JVMs (sparcv9 and amd64).
		    	String javaArchitecture = System.getProperty("os.arch");
		    	if (javaArchitecture.equals("sparcv9")) {
		    		replacementProps.setProperty("@SET_LD_LIBRARY_PATH64_FOR_SOLARIS@", "set.LD_LIBRARY_PATH=/usr/sfw/lib/sparcv9:/usr/local/lib/sparcv9:/usr/lib/sparcv9");
		    	}
		    	else if (javaArchitecture.equals("amd64")) {
		    		String ldPreload64Path = getLdPreload64Path();
		    		// Null means neither known location had libgcc_s.so, so the token keeps its
		    		// empty default.
		    		if (ldPreload64Path == null) {
		    			System.out.println("WARNING: Couldn't preload libgcc. Agent may be unstable.");
		    		} else {
		    			replacementProps.setProperty("@SET_LD_LIBRARY_PATH64_FOR_SOLARIS@", "set.LD_PRELOAD_64=" + ldPreload64Path);
		    		}
		    	}
		    }
		    replacementProps.setProperty("@SEC_PROPS_FILE@", "security.properties");
		}
		
		// These platforms get -Dfoo=bar in the slot where the others get -server.
		if ("AIX".equals(OSNAME) || "OS/400".equals(OSNAME) || OSNAME.startsWith("Windows NT")) {
		    replacementProps.setProperty("@JVM_SERVER_FLAG@", "-Dfoo=bar");
		} else {
		    replacementProps.setProperty("@JVM_SERVER_FLAG@", "-server");
		}
		
		if ("OS/400".equals(OSNAME)) {
		    replacementProps.setProperty("@JAVA_IO_TMPDIR_FLAG@", "-Dfoo=bar");
		} else {
		    replacementProps.setProperty("@JAVA_IO_TMPDIR_FLAG@", "-Djava.io.tmpdir=%TW_HOME%%_FS%tmp");
		}
		
		// For example "1.7.0_80" gives false, while "1.8.0_202" and "11" give true.
		if (isJavaOneEightOrNewer(JAVA_VERSION))
        {
		    replacementProps.setProperty("@JAVA8_METASPACE_SIZE@", "-XX:MetaspaceSize=20m");
		    replacementProps.setProperty("@JAVA8_MAXMETASPACE_SIZE@", "-XX:MaxMetaspaceSize=128m");
        } 
        else 
        {
            replacementProps.setProperty("@JAVA8_METASPACE_SIZE@", "-Dfoo=bar");
            replacementProps.setProperty("@JAVA8_MAXMETASPACE_SIZE@", "-Dfoo=bar");
        }
		
		// Only an exact "Linux" match gets the urandom setting; others get an unused property.
		if ("Linux".equals(OSNAME)) {
			replacementProps.setProperty("@USE_URANDOM_FOR_ENTROPY@", "-Djava.security.egd=file:/dev/urandom");
		} else {
			replacementProps.setProperty("@USE_URANDOM_FOR_ENTROPY@", "-Dunused=true");		
		}
		
		return replacementProps;
	}
	

	/**
	 * Searched in order; the first directory holding libgcc_s.so is used, and libstdc++.so there
	 * is not checked for existence.
	 */
	private String[] knownLibgccLocations = new String[] {"/usr/lib/amd64", "/usr/sfw/lib/amd64"};
	private String getLdPreload64Path() {
		for (String location : knownLibgccLocations) {
			if ((new File(location + "/libgcc_s.so")).exists()) {
				return location + "/libgcc_s.so:" + location + "/libstdc++.so";
			}
		}
		return null;
	}

	public void commit() throws IOException {
		// Properties are stored first, so if that throws, the conf file is not regenerated.
		m_propFile.store(getPropFile());
		
        // The template is reread and tokens rebuilt on every commit, picking up current files such
        // as agent.security.
        List<String> lines = ConfUtils.extractToList(getInputConfRes());
        ConfUtils.replaceTokens(getReplacementProps(), lines);
        ConfFileUtil.writeToFile(getOutputConfFile(), lines);
	}
	
	protected boolean isJavaOneEightOrNewer(String javaVersion) {
	    if (javaVersion == null) {
	        return false;
	    }
	    
	    // Accepts both "1.x..." and "N", "N.x..." version strings
	    Pattern javaVersionPattern = Pattern.compile("^([1-9][0-9]*)(?:\\.([0-9]+))?.*");
        Matcher matcher = javaVersionPattern.matcher(javaVersion);
        // No valid version found
        if (!matcher.matches()) {
            return false;
        }
        
        try {
            // A digit run too large for an int throws here; the catch prints it and the method
            // returns false.
            int javaMajorVer = Integer.valueOf(matcher.group(1));
            int javaMinorVer = matcher.group(2) == null ? 0 : Integer.valueOf(matcher.group(2));
            
            // Only major 1 with minor below 8 is old: "9" gives major 9 and minor 0, so true.
            return !(javaMajorVer == 1 && javaMinorVer < 8);            
        } catch (Exception ex) {
            System.err.println(String.format("Unexpected Java Version: %s", javaVersion));
        }
        
        return false;
	}
}
