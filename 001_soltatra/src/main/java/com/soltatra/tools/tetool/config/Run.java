package com.soltatra.tools.tetool.config;

import java.io.File;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * A tetool command carried out by a class that is looked up by name: a command class (a Command,
 * created and run) or a main class (its main method gets the arguments). Without class names it is
 * the hidden "run" command, whose first argument names the main class.
 */
public class Run extends SimpleCommand
{
	protected String[] m_classNames;
	protected boolean m_isCommandSubclass;
	private int m_status;

	public Run()
	{
		// With no class names, this is the "run" command.
		this( false );
	}

	public Run( String className, boolean command )
	{
		// The argument order is swapped to reach the varargs constructor with one name.
		this( command, className );
	}

	/**
	 * The first of the class names that loads is the one that runs.
	 */
	public Run( boolean command, String... classNames )
	{
		m_isCommandSubclass = command;
		m_classNames = classNames;
	}

	public boolean isAvailable()
	{
		// Always false for the "run" command, since it has no class names.
		return findAvailableClass( Run.class.getClassLoader(), m_classNames ) != null;
	}

	protected static Class<?> findAvailableClass( ClassLoader loader, String[] classNames )
	{
		for ( String className : classNames )
		{
			try
			{
				// With initialize false, static initializers do not run while probing. Catching
				// LinkageError lets a class whose dependencies are missing fall through to the
				// next name.
				return Class.forName( className, false, loader );
			}
			catch ( ClassNotFoundException | LinkageError e )
			{
				// try the next one
			}
		}
		return null;
	}

	/**
	 * A new class loader over the entries of java.class.path. It is parented on tetool's own
	 * loader: the command is cast to tetool's SimpleCommand and shares its installed providers.
	 */
	protected ClassLoader getNewClassLoader() throws MalformedURLException
	{
		String[] entries = System.getProperty( "java.class.path" ).split( File.pathSeparator );
		URL[] urls = new URL[entries.length];
		for ( int i = 0; i < entries.length; i++ )
		{
			// An empty classpath entry becomes the URL of the current folder.
			urls[i] = new File( entries[i] ).toURI().toURL();
		}
		return new URLClassLoader( urls, Run.class.getClassLoader() );
	}

	/**
	 * A command's own status becomes the exit status.
	 */
	public int exec( String cmd, String[] args ) throws Exception
	{
		// Reset so an earlier run's status does not carry over. Main classes and SimpleCommand
		// commands leave it 0.
		m_status = 0;
		run( cmd, args );
		return m_status;
	}

	public void run( String cmd, String[] args ) throws Exception
	{
		String[] classNames = m_classNames;
		if ( classNames.length == 0 )
		{
			if ( args.length < 1 )
			{
				throw new IllegalArgumentException( "Usage: tetool " + cmd + " <class> [arguments]" );
			}
			// The first argument names the class and is removed, so the class sees only the rest.
			classNames = new String[] { args[0] };
			String[] rest = new String[args.length - 1];
			System.arraycopy( args, 1, rest, 0, rest.length );
			args = rest;
		}
		Class<?> clazz = findAvailableClass( Run.class.getClassLoader(), classNames );
		if ( clazz == null )
		{
			// Only the first name is reported, even when several were tried.
			throw new ClassNotFoundException( classNames[0] );
		}
		if ( m_isCommandSubclass )
		{
			// Needs an accessible no-argument constructor.
			Command command = (Command) clazz.getDeclaredConstructor().newInstance();
			if ( command instanceof SimpleCommand )
			{
				( (SimpleCommand) command ).run( cmd, args );
			}
			else
			{
				// Only a command that is not a SimpleCommand sets the status.
				m_status = command.exec( cmd, args );
			}
		}
		else
		{
			Method method = clazz.getMethod( "main", String[].class );
			// Wrapping args in an Object[] passes the array as the single argument instead of
			// spreading it as varargs. Exceptions from main arrive wrapped in
			// InvocationTargetException.
			method.invoke( null, new Object[] { args } );
		}
	}
}
