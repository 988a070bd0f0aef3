package com.soltatra.space.tools.config.editors;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

/**
 * Comment-preserving java wrapper editor.
 * 
 */

public class WrapperFile extends KeyValueFile
{

    /**
     * Set a java system property.
     * 
     * Sets the property without quoting.
     */
    
    public void setJavaAdditionalSystemProperty(String key, String value) {
    	setJavaAdditionalSystemProperty(key, value, false);
    }

	/**
	 * Set a java system property, optionally mark as "quotable".
	 * 
	 * A null value removes the property and shifts the following entries down.
	 */
    
	public void setJavaAdditionalSystemProperty(String key, String value, boolean quotable)
	{
		List lines = getEnumerated("wrapper.java.additional");

		boolean assigned = false;

		// replace the matching entry, or shift later entries over a removed one
		for (int i = 1; i <= lines.size(); i++) { 
			String line = (String) lines.get(i - 1);

			// Read before any put in this pass, so the flag moves together with its entry.
			String wasStripquotes = get("wrapper.java.additional." + i + ".stripquotes");
			// Skips a leading quote so that quoted entries still match on their key.
			int offset = line.charAt(0) == '"' ? 1 : 0;
			// Matches "-Dkey=" exactly, so key "a" does not match "-Dab=1". Only the first match is
			// replaced or removed; once it was removed, a later duplicate shifts down like any entry.
			if (!assigned && line.startsWith("-D" + key + "=", offset))
			{
				assigned = true;

				if (value != null) {
					String newval = "-D" + key + "=" + value;

					if (quotable) {
						newval = "\"" + newval + "\"";
						put("wrapper.java.additional." + i + ".stripquotes", "true");
					} else {
						// Null clears a stripquotes flag left behind by an earlier quoted value.
						put("wrapper.java.additional." + i + ".stripquotes", null);
					}

					put("wrapper.java.additional." + i, newval);
					// After an update nothing shifts, so the loop stops at the first match and
					// later duplicates are left as they are.
					break;
				}
			} else if (assigned) {
				// Once the removed entry has been passed, each later entry and its stripquotes
				// flag move down one index. Removing entry 2 of 4 copies 3 to 2 and 4 to 3.
				put("wrapper.java.additional." + (i - 1), line);
				put("wrapper.java.additional." + (i - 1) + ".stripquotes", wasStripquotes);
			}
		}
		if (!assigned) {
			if (value != null) {
				// A new property goes after the last contiguous entry: with 5 entries it becomes
				// number 6.
				String newval = "-D" + key + "=" + value;
				put("wrapper.java.additional." + (lines.size() + 1), quotable ? "\"" + newval + "\"" : newval);
				put("wrapper.java.additional." + (lines.size() + 1) + ".stripquotes", quotable ? "true" : null);
			}
		} else if (value == null) {
			// entries are numbered from 1, so the now-duplicated last one is at lines.size()
			int lastIdx = lines.size();
			put("wrapper.java.additional." + lastIdx, null);
			put("wrapper.java.additional." + lastIdx + ".stripquotes", null);
		}
	}

	@Override
	public synchronized void load(BufferedReader in) throws IOException {
		while (true) {
		    String line = in.readLine();
		    
		    //end of file
		    if (line == null)
		        return;
		    
		    LineData lineData = new LineData(line);
		    // Added before parsing, so blank, comment and include lines are kept for store() too.
		    m_lines.add(lineData);
		    
	        if (line.length() > 0) {
	            /*
	             * key/val extraction is here
	             */
                // Read in the key.
                //
                // Lines consisting of only whitespace
                // characters are ignored
                int len = line.length();
                int keyStart;
                for (keyStart = 0; keyStart < len; keyStart++) {
                    if ("\u0020\t\r\n\f".indexOf(line.charAt(keyStart)) == -1)
                        break;
                }
                if (keyStart == len) {
                    //whitespace line
                    continue;
                }
                
                char firstChar = line.charAt(keyStart);
                
                //comment line
                if (firstChar == '#') {
                    //record include directive
                    if (line.substring(keyStart).startsWith("#include ")) {
                        // "#include ../conf/x.conf" records "../conf/x.conf". The line is still
                        // treated as a comment by store().
                        lineData.m_include = line.substring(
                            keyStart + "#include ".length()).trim();
                    }
                    continue;
                }
                
                int separatorIndex;
                for (separatorIndex = keyStart;
                    separatorIndex < len; separatorIndex++) {
                    char currentChar = line.charAt(separatorIndex);

                    // Only '=' ends the key. A line such as "a:b" or "a b" with no '=' becomes a
                    // whole key with value "".
                    if (currentChar == '=')
                        break;
                }

                // Skip over whitespace after key if any
                int valueIndex;
                for (valueIndex = separatorIndex;
                    valueIndex < len; valueIndex++) {
                    if ("\u0020\t\r\n\f".indexOf(line.charAt(
                        valueIndex)) == -1)
                        break;
                }

                // Skip over one non whitespace key value separators if any
                if (valueIndex < len) {
                    char currentChar = line.charAt(valueIndex);
                    int separatorPos = ":=".indexOf(currentChar);
                    if (separatorPos != -1)
                        valueIndex++;
                }
                // Skip over whitespace after other separators if any
                while (valueIndex < len) {
                    char currentChar = line.charAt(valueIndex);
                    int whitespacePos = "\u0020\t\r\n\f".indexOf(currentChar);
                    if (whitespacePos == -1)
                        break;
                    valueIndex++;
                }

                // The key is not trimmed: "a = b" gives key "a " and value "b".
                String key = line.substring(keyStart, separatorIndex);
                String value =
                    (separatorIndex < len) ?
                        line.substring(valueIndex, len) : "";

                key = loadConvert(key);
                value = loadConvert(value);
                lineData.m_key = key;
                
                //set k/v pair in underlying map
                m_props.put(key, value);
	        }
		}
	}

}
