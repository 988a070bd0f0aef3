/*
 * Switches FIPS crypto mode on or off in the TE property files. exec turns fipsenable into the
 * same command with --enable, parses options into FipsToolOpts, rejects enable with disable, and
 * refuses to go on while a server or agent pidfile exists. doSomething then calls doDisable, which
 * removes tw.te.crypto.fipsmode from the java.security.properties file and from an agent.security
 * file beside it, or doEnable, which sets that key to true in those files and sets
 * java.rmi.server.hostname in the agent configuration. Static helpers cover the pidfile checks,
 * plain Properties file I/O and option registration.
 */
package com.soltatra.tools.tetool.crypto.fips;

import com.soltatra.kernel.ext.security.fips.CypherModuleAdapter;
import com.soltatra.space.kernel.SpaceKernelConfig;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.tools.tetool.config.Command;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

public class FipsCommand extends Command
{
    /**
     * The constructor fills authid with generateRandomString(32) before parsing, so --authid only
     * overrides that value.
     */
    protected FipsToolOpts m_opts = new FipsToolOpts();
    
    static {
        // CypherModuleAdapter.validateProviders runs once when the class loads, before any
        // instance is built.
        CypherModuleAdapter.validateProviders();
    }
    
    public FipsCommand() {
        m_opts.authid = CypherModuleAdapter.generateRandomString(32);
    }
    
    @Override
    public int exec( String cmd, String[] args ) throws Exception {
        /*
         * fipsenable is handled as this command with --enable appended
         * to the command line.
         */
        if ( "fipsenable".equals(cmd)) {
            // Arrays.asList gives a fixed-size list, so it is copied before --enable is appended;
            // e.g. fipsenable --hostname h becomes --hostname h --enable.
            ArrayList<String> argList = new ArrayList<String>(Arrays.asList(args));
            argList.add("--enable");
            args = argList.toArray(new String[argList.size()]);
        }
        
        m_opts.parseArgs(cmd,args);

        // Checked after parsing, so --reset, which also sets disable, combined with --enable is
        // rejected as well.
        if ( m_opts.enable && m_opts.disable ) {
            throw new IllegalArgumentException("Arguments 'enable' and 'disable' conflict");
        }
        
        // usage exits the JVM with status 1, so nothing after this runs when showusage was set.
        if ( m_opts.showusage ) { usage(cmd); }

        // FipsToolException carries a message meant for the user, such as the running-daemon text,
        // so only that is printed; any other exception gets a stack trace. Both return 1 before
        // any file is touched.
        try {
            validateEnvironment();
        } catch (FipsToolException e) {
            System.err.println(e.getMessage());
            return 1;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        }
        return doSomething();
    }
    
    protected int doSomething() throws Exception {
        if ( m_opts.disable ) {
            return doDisable();
        } else if ( m_opts.enable ) {
            return doEnable();
        }
        // Neither flag set: no file changes and 0 is returned.
        return 0;
    }
    
    protected void validateEnvironment() {
        // The server is checked first and the check throws, so a running server is reported and
        // the agent check is never reached.
        checkServerRunning(true); /* throws */
        checkAgentRunning(true); /* throws */
    }
    
    protected int doDisable() throws Exception {
        // The embedded agent path is null when there is no such file, which doDisableSecurity
        // treats as nothing to do.
        doDisableSecurity("${java.security.properties}");
        doDisableSecurity(getEmbeddedAgentSecurityFile());
        return 0;
    }
    
    protected int doDisableSecurity(String path) throws Exception {
        if ( path == null ) { return 0; }
        // configImpl only removes the key; configAndSave loads the file if present and then writes
        // it back.
        new ConfigSetter(path) {
            @Override
            protected boolean configImpl() {
                unset("tw.te.crypto.fipsmode");
                return true;
            }
        }
        .configAndSave();
        return 0;
    }
    
    protected int doEnable() throws Exception {
        doEnableSecurity("${java.security.properties}");
        doEnableSecurity(getEmbeddedAgentSecurityFile());
        // hostname stays null unless --hostname was given, and --no-hostname resets it to null;
        // setIfNeeded then writes nothing.
        doEnableAgent(m_opts.hostname);
        return 0;
    }
    
    protected void doEnableAgent(final String hostname) throws Exception {
        ConfigSetterEx agentHandler = new ConfigSetterEx(false) {
            @Override
            protected boolean configImplEx() {
                // override false keeps an existing java.rmi.server.hostname, so a value already in
                // the file wins over the command line.
                setIfNeeded("java.rmi.server.hostname", hostname, false);
                return true;
            }
        };
        
        // isValid checks that the agent editor's file exists; without it configImpl would return
        // false and nothing would be written.
        if ( agentHandler.isValid() ) {
            agentHandler.configAndSave();
        }
    }
    
    protected ConfigSetter doEnableSecurity(String path) throws IOException {
        if ( path == null ) { return null; }
        ConfigSetter setter = new ConfigSetter(path) {
            @Override
            protected boolean configImpl() {
                // override true here, so an existing value such as false is replaced by true.
                setIfNeeded("tw.te.crypto.fipsmode","true");
                return true;
            }
        };
        setter.configAndSave();
        return setter;
    }
    
    
    
    private void usage(String cmd) {
        System.err.println(
                "Usage: tetool " + cmd + 
                    "\n\t[--disable]" +
                    "\n\t[--enable]" +
                    "\n\t[--authid <authid>]" +
                    "\n\t[--hostname <hostname>]" +
                    "\n\t[--no-hostname]" +
                    "\n\t[--agent-validation]" +
                    "\n\t[--no-agent-validation]" +
                    "\n\t[--agent-report]");
        // Exits the JVM, so exec never returns a status when usage is shown.
        System.exit(1);
    }
    
    public static void addOpt(List<LongOpt> optList, String longopt, int reqOpt, int shortopt ) {
        // The last argument is the value getopt returns when this long option matches, which
        // parseArgs switches on.
        optList.add(new LongOpt(longopt,reqOpt,null,shortopt));
    }
    
    static boolean checkAgentRunning() { return checkAgentRunning(false); }
    static boolean checkAgentRunning(boolean throwOnFailure) { return checkRunning("agent",throwOnFailure); }
    static boolean checkServerRunning() { return checkServerRunning(false); }
    static boolean checkServerRunning(boolean throwOnFailure) { return checkRunning("server",throwOnFailure); }
    
    static boolean checkRunning(String daemonname, boolean throwOnFailure) {
        /*
         * An existing pidfile is taken to mean the TE daemon is still running.
         */
        File pidfile = ConfFileUtil.getFile("${tw.home}/tmp/te"+daemonname+".pid");
        // No pidfile means not running; a stale pidfile left behind still counts as running, hence
        // the advice to delete it.
        if ( !pidfile.isFile() ) {
            return false;
        }

        StringBuffer msgbuf = new StringBuffer();
        msgbuf.append("ERROR: We've detected the TE " + daemonname + " is currently running!\n\n");
        msgbuf.append("Please stop the service and try executing the command again. ");
        msgbuf.append("If you believe the service is actually stopped, you can ");
        msgbuf.append("manually delete the leftover pidfile in order to allow this ");
        msgbuf.append("command to complete: ").append(pidfile.getAbsolutePath());

        // With throwOnFailure the message travels in FipsToolException to exec, which prints it;
        // otherwise it is printed here after a blank line and true is returned.
        if ( throwOnFailure ) {
            throw new FipsToolException(msgbuf.toString());
        }
        
        System.err.println("");
        System.err.println(msgbuf.toString());
        
        return true;
    }
    
    /**
     * IOException is rethrown as RuntimeException so callers need no throws clause, and close
     * failures are ignored; closing the buffered stream also closes the file stream beneath it.
     */
    public static void loadInto(Properties props, File file) {
        
        InputStream is = null;
        try {
            is = new FileInputStream(file);
            is = new BufferedInputStream(is);
            props.load(is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if ( is!=null) { try { is.close(); } catch ( Exception e ) { /* eat it */ } }
        }
    }
    
    public static void saveFrom(Properties props, File file) {
        OutputStream os = null;
        try {
            os = new FileOutputStream(file);
            os = new BufferedOutputStream(os);
            // A null comments argument makes store write only its timestamp comment line before
            // the entries; the file is replaced, not appended to.
            props.store(os, null);
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            if ( os!=null) { try { os.close(); } catch ( Exception e ) { /* eat it */ } }
        }
    }
    
    public static String getEmbeddedAgentSecurityFile() {
        
        // Returns null when the main security file is itself agent.security, so the same file is
        // not edited twice, or when no agent.security sits in its directory; e.g.
        // conf/server.security yields conf/agent.security if that file exists.
        File secFile = ConfFileUtil.getFile("${java.security.properties}");
        
        if (secFile.getName().equals( "agent.security" )) {
            return null;
        } else {
            
            File parent = secFile.getParentFile();
            
            File embeddedFile = new File( parent, "agent.security" );
            
            if ( !embeddedFile.isFile() ) {
                return null;
            }
            
            return embeddedFile.getAbsolutePath();
        }
    }
    
    protected static class FipsToolOpts {
        /**
         * Long-only option codes start at 1000, above the character codes the short options
         * return, so the switch can tell them apart.
         */
        private static final int HOSTNAME_OPT               = 1000;
        private static final int NO_HOSTNAME_OPT            = 1001;
        private static final int AGENT_SCAN_OPT             = 1003;
        private static final int NO_AGENT_SCAN_OPT          = 1004;
        private static final int AGENT_REPORT_OPT           = 1005;
        private static final int USAGE_OPT                  = 1006;
        
        public boolean disable;
        public boolean enable;
        public boolean reset;
        public String hostname;
        public String authid;
        public boolean agentValidation;
        public boolean no_agentValidation;
        public boolean agentReport;
        public boolean showusage;

        public int parseArgs( String exename, String[] argv ) {

            List<LongOpt> optList = new ArrayList<LongOpt>();
            addOpt(optList,"disable",        LongOpt.NO_ARGUMENT,       100);
            addOpt(optList,"enable",         LongOpt.NO_ARGUMENT,       101);
            addOpt(optList,"reset",          LongOpt.NO_ARGUMENT,       'r');
            addOpt(optList,"authid",         LongOpt.REQUIRED_ARGUMENT, 'p');
            addOpt(optList,"hostname",       LongOpt.OPTIONAL_ARGUMENT, HOSTNAME_OPT);
            addOpt(optList,"no-hostname",    LongOpt.NO_ARGUMENT,       NO_HOSTNAME_OPT);
            addOpt(optList,"agent-validation",          LongOpt.NO_ARGUMENT,       AGENT_SCAN_OPT);
            addOpt(optList,"no-agent-validation",       LongOpt.NO_ARGUMENT,       NO_AGENT_SCAN_OPT);
            addOpt(optList,"agent-report",   LongOpt.NO_ARGUMENT,       AGENT_REPORT_OPT);
            
            addOpt(optList,"?",              LongOpt.NO_ARGUMENT,       USAGE_OPT);
            addOpt(optList,"help",           LongOpt.NO_ARGUMENT,       USAGE_OPT);
            addOpt(optList,"usage",          LongOpt.NO_ARGUMENT,       USAGE_OPT);
            
            LongOpt[] longOptsArr = optList.toArray( new LongOpt[optList.size()]);
            
            // The leading + makes getopt stop at the first non-option argument instead of
            // reordering; -v has no case below, so it reaches default and parsing stops with -3.
            Getopt getopt = new Getopt(exename,argv,"+p:v",longOptsArr);
            // With opterr on, getopt prints its own message for an unknown option and returns '?',
            // which is mapped to showusage.
            getopt.setOpterr(true);
            
            int c;
            while((c=getopt.getopt()) != -1 ) {
                switch(c) {
                    case 100: disable = true; break;
                    case 101: enable = true; break;
                    // reset also implies disable
                    case 'r': reset = true; disable = true; break;
                    case 'p': authid = getopt.getOptarg(); break;
                    case HOSTNAME_OPT: 
                        hostname = getopt.getOptarg();
                        // --hostname with no value falls back to getLocalFqdn from
                        // SpaceKernelConfig.
                        if ( hostname==null ) {
                            hostname = SpaceKernelConfig.getInstance().getLocalFqdn();
                        }
                        break;
                    // Later options win: --hostname x --no-hostname leaves hostname null.
                    case NO_HOSTNAME_OPT: hostname = null; break;
                    case AGENT_SCAN_OPT: agentValidation = true; break;
                    case NO_AGENT_SCAN_OPT: no_agentValidation = true; break;
                    case AGENT_REPORT_OPT: agentReport = true; break;
                    case '?':
                    case USAGE_OPT: showusage = true; break;
                    // Returning -3 stops parsing and leaves later arguments unread; exec ignores
                    // the return value.
                    default: return -3;
                }
            }
            
            // An optind of 0 after the loop is taken to mean no arguments were parsed and turns on
            // usage.
            if ( 0==getopt.getOptind()) {
                showusage = true;
            }
            
            return getopt.getOptind();
        }
    }
    
    /**
     * Unchecked, so it passes through validateEnvironment and the check helpers without throws
     * clauses; exec catches it and prints only the message.
     */
    public static class FipsToolException extends RuntimeException {
        public FipsToolException() {
            super();
        }

        public FipsToolException(String message) {
            super(message);
        }

        public FipsToolException(String message, Throwable cause) {
            super(message, cause);
        }

        public FipsToolException(Throwable cause) {
            super(cause);
        }
    }
}
