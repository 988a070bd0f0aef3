/*
 * Parses GNU-style command-line options into fields that subclasses read after parseArgs returns.
 * parseArgs registers each long option with a numeric code, lets gnu.getopt walk argv, and stores
 * each value according to that code. Integer values pass through safeParseInt, so a bad number
 * leaves a default in place. Every int field starts at Integer.MIN_VALUE, the same value as
 * UNSET_INT_OPT, which marks a port as not given. The return value is the index of the first
 * operand, or -3.
 */
package com.soltatra.tools.tetool.config;

import gnu.getopt.Getopt;
import gnu.getopt.LongOpt;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings( "nls" )
public abstract class ConfiguratorOptions extends SimpleCommand
{
	public static final String DEFAULT_IP_ADDRESS = "0.0.0.0";
	/**
	 * Codes that getopt returns for long-only options; they differ from the 'p' and 'v'
	 * short-option codes, so one switch can handle both kinds.
	 */
	public static final int SERVER_OPT = 1000;
	public static final int HOSTNAME_OPT = 1001;
	public static final int TIMEOUT_OPT = 1002;
	public static final int HTTP_PORT_OPT = 1003;
	public static final int HTTPS_PORT_OPT = 1004;
	public static final int SERVER_HOST_OPT = 1005;
	public static final int SERVER_PORT_OPT = 1006;
	public static final int LOCAL_PORT_OPT = 1007;
	public static final int SERVICES_PORT_OPT = 1008;
	public static final int DATABASE_TYPE_OPT = 1009;
	public static final int DATABASE_PORT_OPT = 1010;
	public static final int DATABASE_PATH_OPT = 1011;
	public static final int DATABASE_PASS_OPT = 1012;
	public static final int DATABASE_USER_OPT = 1013;
	public static final int DATABASE_HOST_OPT = 1014;
	public static final int DATABASE_FACTORY_OPT = 1015;
	public static final int UPGRADE_FROM_VERSION_OPT = 1016;
	public static final int DATABASE_SERVICE_OPT = 1017;
	public static final int RTM_PORT_OPT = 1018;
	public static final int PROXY_HOST_OPT = 1019;
	public static final int PROXY_PORT_OPT = 1020;
	public static final int FIPS_OPT = 1021;
	public static final int IP_ADDRESS_OPT = 1022;
	/**
	 * Sentinel for an integer option that was never given; it equals the initial value of every
	 * int field here, so comparing against it detects an unset port.
	 */
	public static final int UNSET_INT_OPT = Integer.MIN_VALUE;

	protected boolean m_server = false;
	protected String m_hostname = "localhost";
	/**
	 * Kept as text; no numeric check is made on it here.
	 */
	public String m_timeout = "60000";

	public int m_httpPort =  Integer.MIN_VALUE;
	public int m_httpsPort = Integer.MIN_VALUE;

	/**
	 * Filled from the -p or --passphrase value as a char array; stays null if neither appears.
	 */
	public char[] m_passphrase = null;
	/**
	 * Set only by the short -v flag; no long form is registered for it.
	 */
	public boolean m_verbose = false;

	public String m_serverHost = null;
	public int m_serverPort = Integer.MIN_VALUE;
	public String m_proxyHost = null;
	public int m_proxyPort = Integer.MIN_VALUE;
	public int m_localPort =  Integer.MIN_VALUE;

	protected String m_dbType = null;
	protected String m_dbHost = null;
	protected String m_dbPath = null;
	protected String m_dbUser = null;
	protected String m_dbPass = null;
	protected String m_dbService = null;
	protected int m_dbPort = Integer.MIN_VALUE;
	protected String m_dbFactory = null;

	protected String m_upgradeFromVersion = null;
	protected int m_rtmPort = Integer.MIN_VALUE;

	//FIPS operation mode: server options
	protected boolean m_fips = false;
	/**
	 * Stays null when --bound-nic is absent or is given only as 0.0.0.0.
	 */
	protected String m_ipAddr = null;

	/**
	 * The null flag buffer makes getopt return shortOpt itself when this long option matches.
	 */
	private void addOpt( List<LongOpt> optList, String longopt, int reqOpt, int shortOpt )
	{
		optList.add( new LongOpt(longopt, reqOpt, null, shortOpt) );
	}

	public int parseArgs( String exename, String[] argv )
	{
		List<LongOpt> optList = new ArrayList<LongOpt>();
		addOpt( optList, "passphrase",        LongOpt.REQUIRED_ARGUMENT, 'p' );
		addOpt( optList, "server",            LongOpt.NO_ARGUMENT,       SERVER_OPT );
		addOpt( optList, "hostname",          LongOpt.REQUIRED_ARGUMENT, HOSTNAME_OPT );
		addOpt( optList, "timeout",           LongOpt.REQUIRED_ARGUMENT, TIMEOUT_OPT );

		addOpt( optList, "http-port",         LongOpt.REQUIRED_ARGUMENT, HTTP_PORT_OPT );
		addOpt( optList, "https-port",        LongOpt.REQUIRED_ARGUMENT, HTTPS_PORT_OPT );
		addOpt( optList, "server-host",       LongOpt.REQUIRED_ARGUMENT, SERVER_HOST_OPT );
		addOpt( optList, "server-port",       LongOpt.REQUIRED_ARGUMENT, SERVER_PORT_OPT );
		addOpt( optList, "local-port",        LongOpt.REQUIRED_ARGUMENT, LOCAL_PORT_OPT );
		addOpt( optList, "services-port",     LongOpt.REQUIRED_ARGUMENT, SERVICES_PORT_OPT );
		addOpt( optList, "proxy-host",        LongOpt.REQUIRED_ARGUMENT, PROXY_HOST_OPT );
		addOpt( optList, "proxy-port",        LongOpt.REQUIRED_ARGUMENT, PROXY_PORT_OPT );

		addOpt( optList, "database-type",     LongOpt.REQUIRED_ARGUMENT, DATABASE_TYPE_OPT );
		addOpt( optList, "database-service",  LongOpt.REQUIRED_ARGUMENT, DATABASE_SERVICE_OPT );
		addOpt( optList, "database-host",     LongOpt.REQUIRED_ARGUMENT, DATABASE_HOST_OPT );
		addOpt( optList, "database-port",     LongOpt.REQUIRED_ARGUMENT, DATABASE_PORT_OPT );
		addOpt( optList, "database-path",     LongOpt.REQUIRED_ARGUMENT, DATABASE_PATH_OPT );
		addOpt( optList, "database-passphrase",    LongOpt.REQUIRED_ARGUMENT, DATABASE_PASS_OPT );
		addOpt( optList, "database-user",     LongOpt.REQUIRED_ARGUMENT, DATABASE_USER_OPT );
		addOpt( optList, "database-factory",  LongOpt.REQUIRED_ARGUMENT, DATABASE_FACTORY_OPT );
		addOpt( optList, "upgrade-from-version",   LongOpt.REQUIRED_ARGUMENT, UPGRADE_FROM_VERSION_OPT );
		addOpt( optList, "rtm-port",          LongOpt.REQUIRED_ARGUMENT, RTM_PORT_OPT );

		//FIPS operation mode
		addOpt( optList, "fips",          LongOpt.NO_ARGUMENT, FIPS_OPT );
		//FIPS server options
		addOpt( optList, "bound-nic",         LongOpt.REQUIRED_ARGUMENT, IP_ADDRESS_OPT );

		LongOpt[] longOptsArr = optList.toArray( new LongOpt[optList.size()] );

		// The leading '+' stops parsing at the first non-option argument, so operands and
		// everything after them stay unparsed; 'p:' takes a value and 'v' does not.
		Getopt getopt = new Getopt( exename, argv, "+p:v", longOptsArr );

		// Suppresses getopt's own error output; unknown options arrive as '?' and are reported by
		// the case below.
		getopt.setOpterr( false );
		int c;
		while ((c = getopt.getopt()) != -1)
		{
			switch (c)
			{
				case 'p':
					m_passphrase = getopt.getOptarg().toCharArray();
					break;

				case SERVER_OPT:
					m_server = true;
					break;

				case 'v':
					m_verbose = true;
					break;

				case HOSTNAME_OPT:
					m_hostname = getopt.getOptarg();
					break;

				case TIMEOUT_OPT:
					m_timeout = getopt.getOptarg();
					break;

				case HTTP_PORT_OPT:
					m_httpPort = safeParseInt( getopt.getOptarg(), m_httpPort );
					break;

				case HTTPS_PORT_OPT:
					m_httpsPort = safeParseInt( getopt.getOptarg(), m_httpsPort );
					break;

				case SERVER_HOST_OPT:
					m_serverHost = getopt.getOptarg();
					break;

				case SERVER_PORT_OPT:
					m_serverPort = safeParseInt( getopt.getOptarg(),m_serverPort  );
					break;

				case LOCAL_PORT_OPT:
					m_localPort = safeParseInt( getopt.getOptarg(), m_localPort );
					break;

				case PROXY_HOST_OPT:
					m_proxyHost = getopt.getOptarg();
					break;

				case PROXY_PORT_OPT:
					// Unlike the other ports, a value that fails to parse resets this to unset
					// instead of keeping the earlier one: --proxy-port 3128 --proxy-port x leaves
					// m_proxyPort at UNSET_INT_OPT.
					m_proxyPort = safeParseInt( getopt.getOptarg(), UNSET_INT_OPT );
					break;

				case SERVICES_PORT_OPT:
					// Shorthand for both the server and local ports, applied only to whichever is
					// still unset, so an explicit port wins in either order. For example,
					// --server-port 9000 --services-port 9898 gives server 9000 and local 9898,
					// and the reverse order gives the same because --server-port then overwrites.
					// A non-numeric value changes nothing.
					int port = safeParseInt( getopt.getOptarg(), UNSET_INT_OPT );
					if( port != UNSET_INT_OPT )
					{
						m_serverPort = m_serverPort == UNSET_INT_OPT ? port : m_serverPort ;
						m_localPort = m_localPort == UNSET_INT_OPT ? port : m_localPort ;
					}
					break;

				case DATABASE_TYPE_OPT:
					m_dbType = getopt.getOptarg();
					break;

				case DATABASE_PORT_OPT:
					m_dbPort = safeParseInt( getopt.getOptarg(), m_dbPort );
					break;

				case DATABASE_PATH_OPT:
					m_dbPath = getopt.getOptarg();
					break;

				case DATABASE_PASS_OPT:
					m_dbPass = getopt.getOptarg();
					break;

				case DATABASE_USER_OPT:
					m_dbUser = getopt.getOptarg();
					break;

				case DATABASE_HOST_OPT:
					m_dbHost = getopt.getOptarg();
					break;

				case DATABASE_FACTORY_OPT:
					m_dbFactory = getopt.getOptarg();
					break;
				case UPGRADE_FROM_VERSION_OPT:
					m_upgradeFromVersion = getopt.getOptarg();
					break;

				case DATABASE_SERVICE_OPT:
					m_dbService = getopt.getOptarg();
					break;

				case RTM_PORT_OPT:
					m_rtmPort = safeParseInt( getopt.getOptarg(), m_rtmPort );
					break;

				case FIPS_OPT:
					m_fips = true;
					break;
				case IP_ADDRESS_OPT:
					String ipAddrOpt = getopt.getOptarg();
					// Configure only if IP_ADDRESS option contains IP address other than
					// 0.0.0.0(which means default i.e. bind to wildcard address) is passed
					if(!DEFAULT_IP_ADDRESS.equals(ipAddrOpt))
						m_ipAddr = ipAddrOpt;
					break;

				// Reached for unknown options and for options missing a required value; parsing
				// continues after the message.
				case '?':
					System.out.println( "unknown arg:" + getopt.getOptopt() );
					break;

				default:
					// Any other code aborts parsing with -3, which callers can tell apart from a
					// non-negative index.
					return -3;
			}
		}
		// Index in argv of the first argument not consumed as an option or option value.
		return getopt.getOptind();
	}

	/**
	 * Returns iDef when str is null, not a decimal int, or out of int range: "8080" gives 8080,
	 * while "80a" or "99999999999" gives iDef.
	 */
	private static int safeParseInt( String str, int iDef )
	{
		int retval = iDef;
		try
		{
			retval = Integer.parseInt( str );
		}
		catch (Exception e)
		{
		}
		return retval;
	}

}
