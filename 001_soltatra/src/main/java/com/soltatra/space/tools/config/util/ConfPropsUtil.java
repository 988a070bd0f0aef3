/*
 * Expands ${name} placeholders in strings and moves Properties to and from files and URLs.
 * Placeholders resolve against a given Properties or, when none is given, against the system
 * properties. In both cases ${/} and ${:} stand for the platform file and path separators.
 */
package com.soltatra.space.tools.config.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Properties;

public class ConfPropsUtil {
	public static final String START_TOKEN = "${";
	public static final char END_TOKEN = '}';
	
	/**
	 * Expands each source value against target and stores it there in the map's insertion order,
	 * so a value can use keys already in target, including earlier map entries; a key that first
	 * appears later and is not yet in target stays as ${key}.
	 */
	public static void expand(LinkedHashMap source, Properties target) {
		for (Iterator iter = source.keySet().iterator(); iter.hasNext();) {
			String key = (String)iter.next();
			String rawval = (String)source.get(key);
			String newval = expand(rawval, target);
			
			target.setProperty(key,newval);
		}
	}
	
	public static String expand(String instr) {
		return expand(instr, null);
	}
	
	/**
	 * Replaces property placeholders in the given string with their
	 * corresponding values, taken from <code>sourceProps</code> or,
	 * when it is null, from the system properties.
	 *
	 * @param instr string with property placeholders
	 * @param sourceProps properties to resolve from, or null for system properties
	 * @return string with properties expanded
	 */
	public static String expand(String instr, Properties sourceProps) {
		if (instr == null) {
			return null;
		}

		// Strings without ${ are returned as the same object, skipping the buffer.
		int cur = instr.indexOf(START_TOKEN, 0);
		if (cur == -1) {
			return instr;
		}
		StringBuffer stringbuffer = new StringBuffer(instr.length());

		
		int end = instr.length();
		int beg = 0;
		// With tw.home=/opt/tw on Unix, ${tw.home}${/}bin yields /opt/tw on the first pass (beg
		// moves to 10, past the brace), then / on the second (beg 14); the tail bin is appended
		// once no further ${ is found.
		while (cur < end) {
			if (cur > beg) {
				stringbuffer.append(instr.substring(beg, cur));
				beg = cur;
			}

			int i;
			for (i = cur + START_TOKEN.length(); i < end
					&& instr.charAt(i) != END_TOKEN; i++) {
				if (i == end) {
					stringbuffer.append(instr.substring(cur, i));
					break;
				}
			}

			String propToExpand = instr.substring(cur + START_TOKEN.length(), i);
			if (propToExpand.equals("/")) {
				stringbuffer.append(File.separatorChar);
			}
			else if (propToExpand.equals(":")) {
				stringbuffer.append(File.pathSeparatorChar);
			}
			else {
				String expandValue = null;
				if (sourceProps == null) {
					expandValue = System.getProperty(propToExpand);
				}
				else {
					expandValue = sourceProps.getProperty(propToExpand);
				}
				if (expandValue == null) {
					// keep the unresolved placeholder, which may lack its closing token
					expandValue = instr.substring(cur, Math.min(i + 1, end));
				}
				// Names starting with .@ are turned into a canonical path, or into an absolute one
				// if canonicalization throws an IOException.
				if (propToExpand.startsWith(".@")) {
					try {
						expandValue = new File(expandValue).getCanonicalPath();
					} catch (IOException ex) {
						expandValue = new File(expandValue).getAbsolutePath();
					}
				}
				stringbuffer.append(expandValue);
			}

			beg = i + 1;
			cur = instr.indexOf(START_TOKEN, beg);
			if (cur != -1) {
				continue;
			}
			
			if (beg < end) {
				stringbuffer.append(instr.substring(beg, end));
			}
			break;
		}

		return stringbuffer.toString();
	}
	
	/**
	 * The file name is itself expanded against system properties before loading; Properties.load
	 * from a stream reads ISO 8859-1 text with escapes.
	 */
	public static void loadFileInto(String filename, Properties props) throws IOException {
		loadFileInto(new File(expand(filename)),props);
	}
	
	public static void loadFileInto(File file, Properties props) throws IOException {
		InputStream is = null;
		try {
			is = new FileInputStream(file);
			props.load(is);
		}
		finally {
			ConfStreamUtil.close(is);
		}
	}
	
	public static void loadURLInto(URL file, Properties props) throws IOException {
		InputStream is = null;
		try {
			is = file.openStream();
			props.load(is);
		}
		finally {
			ConfStreamUtil.close(is);
		}
	}
	
	public static void storeIntoFile(String filename, Properties props) throws IOException {
		storeIntoFile(new File(expand(filename)),props);
	}
	
	/**
	 * Since no comment text is given, Properties.store writes only a timestamp comment line before
	 * the entries.
	 */
	public static void storeIntoFile(File file, Properties props) throws IOException {
		OutputStream stream = null;
		try {
			stream = new FileOutputStream(file);
			props.store(stream,null);
		}
		finally {
			ConfStreamUtil.close(stream);
		}
	}

}
