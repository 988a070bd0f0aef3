/*
 * Resolves file paths after expanding placeholders against system properties, and writes text
 * files line by line.
 */
package com.soltatra.space.tools.config.util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.List;

public class ConfFileUtil {
	public static File getTWHome() {
		return InstallLocator.getRealTWHomeAsFile();
	}

	public static File getFile(String name) {
		return new File(ConfPropsUtil.expand(name)).getAbsoluteFile();
	}
	
	/**
	 * Returns an empty file: any existing file at the expanded path is deleted before
	 * createNewFile.
	 */
	public static File recreateFile(String path) throws IOException {
		File resultingFile = getFile(path);
		if (resultingFile.exists()) {
			resultingFile.delete();
		}
		
		resultingFile.createNewFile();
		
		return resultingFile;
	}
	
	public static void writeToFile(File file, List lines) throws IOException {
		writeToFile(file, lines, null);
	}
	
	/**
	 * Writes each list element, which must be a String, followed by the platform line separator; a
	 * null charset uses the platform default encoding.
	 */
	public static void writeToFile(File file, List lines, String charset) throws IOException {
		BufferedWriter stream = null;
		try {
			if (charset == null) {
				stream = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file)));
			}
			else {
				stream = new BufferedWriter(new OutputStreamWriter(
					new FileOutputStream(file), charset));
			}
			
			for (Iterator iter = lines.iterator(); iter.hasNext();) {
				String line = (String) iter.next();
				stream.write(line);
				stream.newLine();
			}
			
			// The explicit flush and close let write errors surface here as an IOException; the
			// finally step handles the case where writing threw first.
			stream.flush();
			stream.close();
		}
		finally {
			ConfStreamUtil.close(stream);
		}
	}
}
