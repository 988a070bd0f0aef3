/*
 * Converts between archive entry names and absolute file paths, turning backslashes into forward
 * slashes. A name becomes a path by prefixing sm_prefix, computed lazily in getPath; a File
 * becomes a name by dropping everything through the first match of sm_prefix.
 */
package com.soltatra.space.tools.config.util;

import java.io.File;

/**
 * Describes a data archive entry
 */
public class EntryName
{
	private String m_name;
	private String m_expanded = null;
	static String sm_prefix = normalize( ConfPropsUtil.expand( "${tw.home}/" ) );


	public EntryName( String entryName )
	{
		m_name = entryName;
	}

	public EntryName( File entryPathname )
	{
		m_expanded = normalize( entryPathname.getAbsolutePath() );
		// Example: with prefix /h/ and path /x/h/a/b, the start index is 3 + 2 = 5, giving name
		// a/b.
		m_name = m_expanded.substring
		(
			sm_prefix.length() + m_expanded.indexOf( sm_prefix ),
			m_expanded.length() 
		);
	}

	public String getEntryName()
	{
		return m_name;
	}

	public String getPath()
	{
		if ( null == m_expanded )
		{
			m_expanded = normalize( sm_prefix + m_name );
		}

		return m_expanded;
	}

	public File getFile()
	{
		return new File( getPath() );
	}

	// our file format normalizes on unix conventions
	static String normalize( String path )
	{
		return path.replace( '\\', '/' );
	}
}
