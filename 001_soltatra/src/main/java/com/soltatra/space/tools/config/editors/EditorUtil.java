package com.soltatra.space.tools.config.editors;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class EditorUtil {
	/**
	 * Returns the keys and values of a wrapper conf in file order, with each "#include" file
	 * (relative to bindir, a missing one skipped) merged in where it stands; later values win.
	 */
	public static LinkedHashMap mergeCascade(File bindir, File conf) throws IOException {
		LinkedHashMap merged = new LinkedHashMap();
		WrapperFile wrapperFile = new WrapperFile();
		wrapperFile.load(conf);
		for (Iterator iter = wrapperFile.getLines().iterator(); iter.hasNext();) {
			KeyValueFile.LineData lineData = (KeyValueFile.LineData) iter.next();
			if (lineData.m_include != null) {
				File include = new File(lineData.m_include);
				if (!include.isAbsolute()) {
					// Relative includes resolve against bindir even inside a nested include, not
					// against the including file's folder.
					include = new File(bindir, lineData.m_include);
				}
				if (include.isFile()) {
					// Re-putting a key keeps its first position in the LinkedHashMap; only the
					// value is replaced.
					merged.putAll(mergeCascade(bindir, include));
				}
			} else if (lineData.m_key != null) {
				// The value is looked up by key in the whole file, not read from this line.
				merged.put(lineData.m_key, wrapperFile.get(lineData.m_key));
			}
		}
		return merged;
	}
}
