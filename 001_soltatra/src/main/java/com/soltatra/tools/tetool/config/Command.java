/*
 * Subcommand base: exec returns the process exit status; log discards messages.
 */
package com.soltatra.tools.tetool.config;

public abstract class Command
{
	public abstract int exec( String cmd, String[] args ) throws Exception;

	protected void log( String msg )
	{
	}
}
