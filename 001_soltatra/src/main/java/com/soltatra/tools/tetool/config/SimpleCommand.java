/*
 * Adapts void run to exec; a normal return yields exit status zero, and exceptions propagate.
 */
package com.soltatra.tools.tetool.config;

public abstract class SimpleCommand extends Command
{
	public abstract void run( String cmd, String[] args ) throws Exception;

	public int exec( String cmd, String[] args ) throws Exception
	{
		run( cmd, args );
		return 0;
	}
}
