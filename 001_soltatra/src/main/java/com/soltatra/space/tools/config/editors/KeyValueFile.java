package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * A Properties object which stores backing lines.
 * 
 * Many-to-one key/value mapping, used to read, set, and delete property
 * values.
 * 
 * Line break significant, keeps un-set lines as-is.	
 * 
 * Outgoing: line breaks LF only.
 * 
 * Due to java property implementation, currently not thread safe.  Additional
 * state must be kept if this is to be addressed.
 * 
 */
public abstract class KeyValueFile {
	
    /**
     * Null means the platform default charset is used for both reading and writing.
     */
    private String m_charset = null;
	protected Properties m_props = new Properties();
	protected ArrayList<LineData> m_lines = new ArrayList<LineData>();
		
	protected KeyValueFile() {}
	    
    protected KeyValueFile(String charset) {
        m_charset = charset;
    }
    
	/**
	 * Load from file, relay to load(stream).
	 */
			
	public void load(File file) throws IOException {
		load(new FileInputStream(file));
	}

    /**
     * Save to file, relay to store(stream).
     */
	
	public void store(File file) throws IOException {
		store(new FileOutputStream(file));
	}
	
	/**
	 * Remove key-value pair, o.k. if was not set before.
	 */

	public boolean remove(String key) {
		return put(key, null);	
	}
	
	/**
	 * Overwrite key-value pair, or delete if val is null.
	 */
	
	public boolean put(String key, String value) {
	    if (value == null) {
	        // True only if the key was present.
	        return m_props.remove(key) != null;
	    }
		// setProperty returns the previous value. The result is true unless the key already held
		// an equal value, and setting a key for the first time returns true.
		return !value.equals(m_props.setProperty(key, value));
	}
	
	/**
	 * Return key-value pair.
	 */
	
	public String get(String key) {
		return m_props.getProperty(key);	
	}
	
    /**
     * Overwrite enumerated format: key.1, key.2 ...
     */
    
    public void putEnumerated(String metakey, List values) {
        // Every index up to 999 is visited, so any key.N left over from a longer list is removed.
        // Entries past index 999 are never written.
        for (int i = 1; i < 1000; i++) {
            String key = metakey + "." + i;
            if (i <= values.size()) {
                //overwrite value
                m_props.put(key, values.get(i - 1));
            } else {
                //delete extra value
                m_props.remove(key);
            }
        }
    }

    /**
     * Read enumerated format: key.1, key.2 ...
     */
    
    public List getEnumerated(String metakey) {
        ArrayList retval = new ArrayList();
        
        // Reading stops at the first gap: key.1, key.2, key.4 yields two values. key.0 is never
        // read.
        for (int i = 1; i < 1000; i++) {
            String key = metakey + "." + i;
            String val = m_props.getProperty(key);
            if (val == null) {
                break;
            }
            retval.add(val);
        }
        
        return retval;
    }

	/**
	 * Return all keys.
	 */

	public Set getKeys() {
		// This is the live key view of the backing Properties, so removing from it removes
		// properties.
		return m_props.keySet();
	}
	
	/**
	 * Return all lines.
	 */

	public List getLines() {
		// Shallow copy: the list is new, but its LineData objects are shared with this file.
		return (ArrayList)m_lines.clone();
	}
	

	/*
	 * Delegate to charset conversion reader.
	 */ 

	private synchronized void load(InputStream stream) throws IOException {
	    BufferedReader in = null;
	    
	    try {
			if (m_charset == null) {
			    in = new BufferedReader(new InputStreamReader(stream));
			} else {
			    in = new BufferedReader(new InputStreamReader(stream, m_charset));
			}
			
			load(in); 
	    } finally {
	        if (in != null) {
	            try {
			        in.close();
	            } catch (Exception e) {
	                // o.k. to swallow
	            }
	        }
	    }
	}

	/*
	 * Delegate to charset conversion writer.
	 */
	
	private void store(OutputStream stream) throws IOException {
	    BufferedWriter out = null;
	    
	    try {
			if (m_charset == null) {
			    out = new BufferedWriter(new OutputStreamWriter(stream));
			} else {
			    out = new BufferedWriter(new OutputStreamWriter(stream, m_charset));
			}
			
			store(out);
	    } finally {
	        if (out != null) {
	            try {
		            out.close();
	            } catch (Exception e) {
	            	// o.k. to swallow
	            }
	        }
	    }
	}
	
	/*
	 * Return content of string argument.
	 */

	protected String loadConvert(String text) {
		return text;
	}
	
	/*
	 * Return content of string argument.
	 */

	protected String saveConvert(String text, boolean escapeSpace) {
		return text;
	}
	
	/**
	 * Load and parse all key/value pairs from stream.
	 */
	
	public abstract void load(BufferedReader in) throws IOException;
	
	/**
	 * Save all key/value pairs to stream, keep comments and ordering for those
	 * which have not been deleted or modified.  
	 */

	protected void store(BufferedWriter out) throws IOException
	{
		synchronized (this) {
			Set<String> usedKeys = new HashSet<String>();
			
			//first loop, restore ordering
			for (Iterator iter = m_lines.iterator(); iter.hasNext();) {
			    LineData lineData = (LineData)iter.next();
			    
			    //write out all lines excluding those w/ a key
			    if (lineData.m_key == null) {
			        ConfUtils.writeln(out, lineData.m_line);
			        continue;
			    }
			    
				// A keyed line is written only at its first occurrence and only while its key is
				// still set. Removed keys vanish, and duplicate keys collapse to one key=value
				// line at the first position.
				String rawKey = lineData.m_key;
				
				//if this key has been set but not updated yet...
				if (m_props.containsKey(rawKey) && !usedKeys.contains(rawKey)) {
					//write out new key value
					usedKeys.add(rawKey);
					
					String key = saveConvert(rawKey, true);
					String val = saveConvert(m_props.getProperty(rawKey), false);
					
					ConfUtils.writeln(out, key + "=" + val);
				}
			}
			
			//second loop, add in any keys which were not previously present
			for (Enumeration e = m_props.keys(); e.hasMoreElements();) {
				// This second pass appends keys that have no backing line. They come out in
				// hash-table order, not in the order they were added.
				String key = (String) e.nextElement();
				
				//if this is a new key...
			    if (usedKeys.add(key)) {
					String val = (String)m_props.get(key);
					//write out new key value
					key = saveConvert(key, true);
					val = saveConvert(val, false);
					ConfUtils.writeln(out, key + "=" + val);
				}
			}
		}
		// The flush happens outside the lock. Closing the writer is left to the caller.
		out.flush();
	}
	
	/**
	 * (Maybe) contains a key/value pair.
	 */
	
    public static class LineData
    {
        public LineData(String line)
        {
            m_line = line;
        }
       
        public String m_line;
        public String m_key;
        /**
         * m_include holds the text after "#include " on comment lines. m_key stays null on
         * comment, blank and whitespace-only lines, which store() writes back verbatim.
         */
        public String m_include;
    }
}
