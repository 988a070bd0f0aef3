package com.soltatra.space.tools.config.editors;

import com.soltatra.space.tools.config.util.ConfFileUtil;
import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.Closeable;
import java.io.File;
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
            String[] splitConf = ConfPropsUtil.expand(conf).split("\\.conf$");
            // The backup keeps the text before the trailing ".conf" and inserts a UTC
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
	protected static String getTimestampString() {
		// Fixed-width fields and a fixed UTC zone keep backup names in time order when sorted as
		// text.
		DateFormat formatter = new SimpleDateFormat("yyyy-MM-ddHHmmsszzz", Locale.US);
		formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
		return formatter.format(new Date());
	}
	public void backUpFile(String filePath) throws IOException {
		File sourceFile = ConfFileUtil.getFile(filePath);
		if (!sourceFile.exists()) {
			// No file to backup - that's OK - no need to do anything
			return;
		}

		// pick a timestamped name for the backup copy.
		String backupPath = backupFilename(sourceFile.getAbsolutePath(), getTimestampString());

		// The source channel is opened outside the try, so if this constructor throws, nothing is
		// open yet to close.
		FileChannel source = new FileInputStream(sourceFile).getChannel();
		FileChannel backup = null;
		try {
			backup = new FileOutputStream(backupPath).getChannel();
			// A single transferFrom call copies the whole file from offset 0 to the current size
			// of the source.
			backup.transferFrom(source, 0, source.size());
		} finally {
			closeQuietly(backup);
			closeQuietly(source);
		}
	}

	private void closeQuietly(Closeable closeable) {
		try {
			if (closeable != null) {
				closeable.close();
			}
		} catch (IOException ioe) {
			// can't recover from this
		}
	}

	/**
	 * Inserts the timestamp before the last extension, e.g. "/a/b.conf" with "T" gives
	 * "/a/b.T.conf", and "/a/b" gives "/a/b.T".
	 */
	public static String backupFilename(String filename, String timestamp) {
		int separatorIndex = filename.lastIndexOf(File.separatorChar);
		int extensionIndex = filename.lastIndexOf('.');

		// if the . is in the file path and not in the file name, cancel finding an extension index
		if (extensionIndex < separatorIndex) {
			extensionIndex = -1;
		}

		switch (extensionIndex) {
			case -1:
				return filename + '.' + timestamp;

			// Only a dot at index 0 of the whole path lands here, e.g. ".profile" with "T" gives
			// ".T.profile"; an absolute path starting "/." takes the default branch.
			case 0:
				return "." + timestamp + filename;

			default:
				return filename.substring(0, extensionIndex) + '.' + timestamp + filename.substring(extensionIndex);
		}
	}

	/**
	 * Returns the renamed file, or null when the file is absent or the rename fails.
	 */
	public static File renameToBackup(File file) {
		if (file.exists()) {
			File backup = new File(backupFilename(file.getAbsolutePath(), getTimestampString()));
			if (file.renameTo(backup)) {
				return backup;
			}
		}
		return null;
	}
}
