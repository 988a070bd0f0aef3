/*
 * Parses a .properties file into the inherited line list and key-value map, so each original line
 * can be written back while its key is known. load joins backslash-continued lines, records every
 * line, skips comments and blanks for the map, splits the rest into key and value and unescapes
 * both through loadConvert. saveConvert does the reverse escaping. loadSansComments fills only the
 * map.
 */
package com.soltatra.space.tools.config.editors;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * A .properties file that keeps its comments and line order when stored; keys and values are read
 * and written with the escapes of java.util.Properties.
 */
public class PropertiesFile extends KeyValueFile
{
	private static final String WHITESPACE = " \t\f";

	/**
	 * Records every line, continuation lines joined to their first, with the key it sets.
	 */
	@Override
	public synchronized void load(BufferedReader in) throws IOException {
		String line;
		while ((line = in.readLine()) != null) {
			// Leading whitespace is dropped before the comment test, so an indented # line is
			// still a comment.
			String text = stripLeading(line);
			boolean comment = text.startsWith("#") || text.startsWith("!");
			// Comment lines never continue, even when they end in a backslash.
			while (!comment && endsWithContinuation(text)) {
				String next = in.readLine();
				// At end of file the join stops and the trailing backslash stays in text.
				if (next == null) {
					break;
				}
				// line keeps the raw text with its line break for writing back, while text drops
				// the backslash and the next line's indent: a b\ followed by an indented c gives a
				// bc.
				line = line + "\n" + next;
				text = text.substring(0, text.length() - 1) + stripLeading(next);
			}
			// Comments and blank lines are recorded too, so storing keeps them; only key lines get
			// m_key.
			LineData lineData = new LineData(line);
			m_lines.add(lineData);
			if (comment || text.length() == 0) {
				continue;
			}

			// the key ends at the first unescaped separator or whitespace
			int keyEnd = 0;
			while (keyEnd < text.length() && "=:".indexOf(text.charAt(keyEnd)) == -1
					&& WHITESPACE.indexOf(text.charAt(keyEnd)) == -1) {
				// A backslash skips the character after it, so an escaped separator stays in the
				// key: a\=b=c gives key a=b and value c.
				keyEnd += text.charAt(keyEnd) == '\\' ? 2 : 1;
			}
			// A backslash as the last character pushes keyEnd one past the end; min keeps
			// substring in range.
			keyEnd = Math.min(keyEnd, text.length());
			int valueStart = keyEnd;
			// Whitespace, then at most one = or :, separate key from value; k : v and k v both
			// give value v.
			while (valueStart < text.length() && WHITESPACE.indexOf(text.charAt(valueStart)) != -1) {
				valueStart++;
			}
			if (valueStart < text.length() && "=:".indexOf(text.charAt(valueStart)) != -1) {
				valueStart++;
			}
			String key = loadConvert(text.substring(0, keyEnd));
			String value = loadConvert(stripLeading(text.substring(valueStart)));
			lineData.m_key = key;
			// A key repeated later overwrites the earlier value, while both lines stay recorded.
			m_props.put(key, value);
		}
	}

	/**
	 * Loads the keys and values only; no line is recorded.
	 */
	public void loadSansComments(InputStream in) throws IOException {
		Properties properties = new Properties();
		properties.load(in);
		m_props.putAll(properties);
	}

	@Override
	protected String loadConvert(String text) {
		StringBuilder result = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			if (c != '\\' || i + 1 == text.length()) {
				result.append(c);
				continue;
			}
			c = text.charAt(++i);
			if (c == 'u' && i + 4 < text.length()) {
				result.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
				i += 4;
			} else {
				int escape = "tnrf".indexOf(c);
				// t, n, r and f become their control characters; any other escaped character
				// stands for itself, so \= gives =.
				result.append(escape == -1 ? c : "\t\n\r\f".charAt(escape));
			}
		}
		return result.toString();
	}

	@Override
	protected String saveConvert(String text, boolean escapeSpace) {
		StringBuilder result = new StringBuilder(text.length() * 2);
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			int escape = "\t\n\r\f".indexOf(c);
			if (escape != -1) {
				result.append('\\').append("tnrf".charAt(escape));
			} else if (c == ' ' && (i == 0 || escapeSpace)) {
				result.append("\\ ");
			} else if ("\\=:#!".indexOf(c) != -1) {
				result.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				result.append(String.format("\\u%04X", (int) c));
			} else {
				result.append(c);
			}
		}
		return result.toString();
	}

	private static boolean endsWithContinuation(String text) {
		int backslashes = 0;
		for (int i = text.length() - 1; i >= 0 && text.charAt(i) == '\\'; i--) {
			backslashes++;
		}
		// Only an odd count of trailing backslashes continues; a line ending in two is an escaped
		// backslash.
		return backslashes % 2 == 1;
	}

	private static String stripLeading(String text) {
		int start = 0;
		while (start < text.length() && WHITESPACE.indexOf(text.charAt(start)) != -1) {
			start++;
		}
		return text.substring(start);
	}
}
