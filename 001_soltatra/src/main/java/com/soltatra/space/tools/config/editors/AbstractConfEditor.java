package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractConfEditor implements ConfEditor {
	/**
	 * True only when os.arch is exactly x86_64 or amd64, ignoring case. matches() needs the whole
	 * string to match, so values such as sparcv9 give false.
	 */
	protected boolean is64bitPlatform() {
		Pattern pattern = Pattern.compile("^(x86_64|amd64)", Pattern.CASE_INSENSITIVE);
    	Matcher m = pattern.matcher(System.getProperty("os.arch"));
    	return m.matches();
	}
	
    public void backUpConfFile(String conf) throws IOException {
		FileChannel confFileIS = null;
		FileChannel backUpFileOS = null;
		
		// Ignore any io exceptions, probably means no confFile exists
		try {
			confFileIS = new FileInputStream(ConfFileUtil.getFile(conf)).getChannel();
            String[] splitConf = ConfPropsUtil.expand(conf).split(".conf");
            // The backup keeps the text before the first ".conf" match and inserts a UTC
            // timestamp, so a/agent.conf becomes a/agent.<timestamp>.conf next to it.
            backUpFileOS = new FileOutputStream(ConfFileUtil.getFile(splitConf[0] + "." + getTimestampString() + ".conf")).getChannel();
            backUpFileOS.transferFrom(confFileIS, 0, confFileIS.size());
        } catch (IOException chomp) { }
		// The channels are closed after the try, so a half-opened pair is still released. A
		// failure while closing goes to the caller.
		if (confFileIS != null) {
			confFileIS.close();
		}
		if (backUpFileOS != null) {
			backUpFileOS.close();
		}
    }
    
	/**
	 * getTimestampString creates a string of form yyyy-MM-ddHHmmsszzz used to tag backup files.
	 * 
	 * @return timestamp fragment of backup filename
	 */
	protected String getTimestampString() {
		// Fixed-width fields and a fixed UTC zone keep backup names in time order when sorted as
		// text.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-ddHHmmsszzz", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(new Date());
	}
}
