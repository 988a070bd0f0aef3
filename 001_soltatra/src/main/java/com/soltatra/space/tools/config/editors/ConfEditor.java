package com.soltatra.space.tools.config.editors;

import java.io.IOException;

/**
 * Common operations supported by all editors.
 * 
 */
public interface ConfEditor {
	/**
	 * Writes the editor's pending changes to its files. I/O failures reach the caller.
	 */
	public void commit() throws IOException;
}
