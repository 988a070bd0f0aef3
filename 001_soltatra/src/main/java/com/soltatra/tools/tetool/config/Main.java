/*
 * Serves as the entry point of the tetool command-line program. A static initializer fills a
 * public and a hidden name-to-Command registry, and main picks the command named by argv[0],
 * passes it the remaining arguments and exits with its return value. Public names appear in the
 * usage output; hidden ones can be reached by name only. Before any command runs, main checks the
 * Common Criteria restriction, then runs certificate migration and trust store initialization.
 * Every path through main ends in System.exit.
 */
package com.soltatra.tools.tetool.config;

import com.soltatra.kernel.ext.security.TripwireSecurityManager;
import com.soltatra.kernel.ext.security.TrustStoreInitializer;
import com.soltatra.kernel.ext.security.channel.legacy.TripwireFipsConfigurator;
import com.soltatra.kernel.ext.security.migration.LegacyCustomerCertMigrator;
import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.tools.tetool.crypto.legacybc.LegacyBCRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings( "nls" )
public class Main
{
	static final Map<String, Command> sm_commandsByName = new HashMap<String,Command>();
	private static final Map<String, Command> sm_hiddenCommandsByName = new HashMap<String,Command>();
	
	private static final String IMPORT_COMMAND_NAME = "import";	
	/**
	 * Subcommands refused when the security audit log is enabled; only import is listed.
	 */
	private static final List<String> COMMANDS_DISABLED_DUE_TO_COMMON_CRITERIA = Collections.unmodifiableList(Arrays.asList(
			IMPORT_COMMAND_NAME));
	
	/**
	 * Read once when the class loads; true only if the system property then equals true, ignoring
	 * case.
	 */
	private static final boolean SECURITY_AUDIT_LOG_ENABLED = Boolean.getBoolean("tw.securityAuditLog.enabled");

	/**
	 * Order matters: the hidden commands reuse the public fips entry, so public commands must be
	 * registered first.
	 */
	static 
	{	   
	   installOldFipsProviderIfRunningOnTheServer();
	   addPublicCommands();
	   addHiddenCommands();
	}

    private static void installOldFipsProviderIfRunningOnTheServer()
    {	
		if (TripwireSecurityManager.SERVER)
		{
		    TripwireFipsConfigurator.getInstance().ensureFipsProviderInstalled();
		}	
    }

	private static void addPublicCommands()
	{
	    // Each command here is registered only when isAvailable reports true, except
	    // setdatabasepass and setchannelpass below, which are registered unconditionally.
	    Run backupCmd = new Run( "com.soltatra.tools.tetool.backup.Backup", true );
		addPublicCommandIfAvailable( "backup", backupCmd );
		Run restoreCmd = new Run( "com.soltatra.tools.tetool.backup.Restore", true );
		addPublicCommandIfAvailable( "restore", restoreCmd );
	    Run collectsysinfoCmd = new Run( "com.soltatra.tools.tetool.sdcs.SystemInfoCollector", true );
		addPublicCommandIfAvailable( "collectsysinfo", collectsysinfoCmd );
		Run checkCmd = new Run( "com.soltatra.tools.tetool.check.CheckTool", false );
		addPublicCommandIfAvailable( "check", checkCmd );
		Run elementcountCmd = new Run( "com.soltatra.tools.tetool.server.ElementCountTool", true );
		addPublicCommandIfAvailable( "elementcount", elementcountCmd );
		Run bulkimportCmd = new Run( "com.soltatra.tools.tetool.server.BulkImportTool", true );
		addPublicCommandIfAvailable( IMPORT_COMMAND_NAME, bulkimportCmd );
		
		Run fipsCmd = new Run( true, "com.soltatra.tools.tetool.server.fips.FipsServerCommand",
				"com.soltatra.tools.tetool.crypto.fips.FipsCommand" );
		addPublicCommandIfAvailable( "fips", fipsCmd );
		
		Run createAgentKeyStoreCmd = new Run( "com.soltatra.tools.tetool.server.keystore.generator.CreateAgentKeyStoreCommand", true ); 
		 addPublicCommandIfAvailable( "create-agent-key-store", createAgentKeyStoreCmd );
		 
		Run legacyFipsAgentKeyStoreCmd = new Run( "com.soltatra.tools.tetool.server.keystore.generator.CreateLegacyFipsAgentKeyStoreCommand", true ); 
		addPublicCommandIfAvailable( "create-legacy-fips-agent-key-store", legacyFipsAgentKeyStoreCmd );
		 		 
		 Run setDatabasePassCmd = new Run( "com.soltatra.tools.tetool.crypto.legacybc.DatabasePassphraseTool", true );
		 addPublicCommand( "setdatabasepass", setDatabasePassCmd );
		 
		 Run setServicesPassphraseCmd = new Run( "com.soltatra.tools.tetool.crypto.legacybc.ServicesPassphraseTool", true );
		 addPublicCommand( "setchannelpass", setServicesPassphraseCmd );
		 
		 Run samlCmd = new Run( "com.soltatra.tools.tetool.server.saml.ProduceServiceProviderSamlMetadataCommand", true );	
		 addPublicCommandIfAvailable( "saml-produce-metadata", samlCmd );
	}

	static 
	void	addPublicCommandIfAvailable( String name, Run command )
	{
		if ( command.isAvailable() )
		{
			addPublicCommand( name, command );
		}
	}
	
	
	private static void addHiddenCommands()
	{
		// Looks up the public fips entry; if it was not available, this maps fipsenable to null,
		// which commandForName then reports as unknown.
		addHiddenCommand( "fipsenable", sm_commandsByName.get( "fips" ) );
		addHiddenCommand( "fipsagent", new Run( "com.soltatra.tools.tetool.crypto.fips.FipsCommand", true ) );
		addHiddenCommand( "fipsserver", new Run( "com.soltatra.tools.tetool.server.fips.FipsServerTool", true ) );
		addHiddenCommand( "run", new Run() );
		addHiddenCommand( "genlicense", new Run( "com.soltatra.cypher.tools.licensegen.space.LicenseGenTool", false ) );
		addHiddenCommand( "setup", LegacyBCRunner.INSTALL_CONFIGURATOR );
		addHiddenCommand( "dropDatabase", new Run( "com.soltatra.tools.tetool.server.DropDatabaseTool", true ) );
	}

	public static void addPublicCommand( String name, Command cmd )
	{
		sm_commandsByName.put( name, cmd );
	}

	public static void addHiddenCommand( String name, Command cmd )
	{
		sm_hiddenCommandsByName.put( name, cmd );
	}

	/**
	 * Returns the registry map itself, so changes made through it affect both dispatch and usage.
	 */
	public static Map<String,Command> getPublicCommands()
	{
		return sm_commandsByName;
	}

	public static Command commandForName( String name )
	{
		// Public names shadow hidden ones; a name found in neither map yields null.
		Command theCmd = sm_commandsByName.get( name );
		if ( theCmd == null )
		{
			theCmd = sm_hiddenCommandsByName.get( name );
		}
		return theCmd;
	}

	public static void main( String[] argv ) throws Exception
	{
		// Routes all error output, including usage text and stack traces, to standard output.
		System.setErr( System.out );
		System.setProperty( "tw.home", ConfFileUtil.getTWHome().getAbsolutePath() );
		System.setProperty( "tw.tetool", "true" );
		System.setProperty( "tw.server", "false" );
		
		if ( argv.length < 1 )
		{
			usage();
			exitApp( "No subcommand specified!" );
		}
		else
		{
			String cmdname = argv[0];
			Command cmd = commandForName( cmdname );
			
			// Relies on exitApp never returning; otherwise cmd.exec below would be called on null.
			if ( cmd == null )
			{
				usage();
				exitApp( "Unknown subcommand: " + cmdname );
			} 
			
			// Checked before migration and trust store setup, so a refused command leaves both
			// unrun.
			assertCommandIsNotDisabled(cmdname);

			new LegacyCustomerCertMigrator().migrate();
			new TrustStoreInitializer().initialize();
			
			// Drops the subcommand name: tetool backup -p x passes [-p, x] to exec.
			String[] cmdargs = new String[argv.length-1];
			System.arraycopy( argv, 1, cmdargs, 0, cmdargs.length );

			try
			{
				// The command's int result becomes the process exit status; any Throwable prints
				// its stack trace and exits with status 1.
				exitApp( cmd.exec( cmdname, cmdargs ));
			}
			catch ( Throwable e )
			{				
				exitApp( e );
			}
		}
	}

	private static void assertCommandIsNotDisabled(String cmdname)
	{
		if (SECURITY_AUDIT_LOG_ENABLED && COMMANDS_DISABLED_DUE_TO_COMMON_CRITERIA.contains(cmdname)) {
			exitApp(String.format("Error: the '%s' subcommand is disabled because TE is configured for Common Criteria (tw.securityAuditLog.enabled=true).", cmdname));
		}
	}
	
	private static void usage()
	{
		System.err.println( "Usage: tetool subcommand [subcommand-options]" );
		System.err.println( "\t where subcommand is one of:" );

		// Lists only public names, sorted; hidden commands never appear here.
		List<String> commands = new ArrayList<String>( getPublicCommands().keySet() );
		Collections.sort( commands );
		for ( String command : commands )
		{
			System.err.println( "\t\t" + command );
		}
		System.err.println();
	}

	private static void exitApp( int val )
	{
		System.exit( val );
	}

	/**
	 * The message and Throwable variants both exit with status 1.
	 */
	private static void exitApp( String msg )
	{
		System.err.println( msg );
		System.exit( 1 );
	}

	private static void exitApp( Throwable e )
	{
		e.printStackTrace();
		System.exit( 1 );
	}
}
