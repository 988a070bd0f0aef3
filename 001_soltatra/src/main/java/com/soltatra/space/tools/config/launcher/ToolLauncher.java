/*
 * Builds a Java command line from a cascaded configuration file and runs it as a child process,
 * exiting with the child's exit code. main fixes the tw.home and wrapper.bindir system properties,
 * picks and merges the configuration, then expands it into a resolved property set. Numbered
 * wrapper.* keys and the other keys become JVM options, classpath, main class and arguments;
 * launch and the relay threads then manage the child until it ends.
 */
package com.soltatra.space.tools.config.launcher;

import com.soltatra.space.tools.config.editors.EditorUtil;
import com.soltatra.space.tools.config.util.ConfPropsUtil;
import com.soltatra.space.tools.config.util.InstallLocator;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

public class ToolLauncher {
	/**
	 * Tries the server utility configuration, then the agent one, under tw.home's data/config
	 * folder; returns null when neither is an existing regular file.
	 */
	private static File getDefaultConf() {
		File conffile = new File(ConfPropsUtil.expand("${tw.home}${/}data${/}config${/}server-utility.conf")).getAbsoluteFile();
		if (conffile.exists() && conffile.isFile()) {
			return conffile;
		}
		
		conffile = new File(ConfPropsUtil.expand("${tw.home}${/}data${/}config${/}agent-utility.conf")).getAbsoluteFile();
		if (conffile.exists() && conffile.isFile()) {
			return conffile;
		}
		
		return null;
	}
	
	public static void main(String args[]) {
		try {
			/* Resolve installation folder */
			
			String twhomepath = InstallLocator.getRealTWHome();
			// Must be set before any expansion below, because the default bin path and
			// configuration paths are expanded against system properties.
			System.setProperty("tw.home", twhomepath);
			
			String bindirpath = System.getProperty("wrapper.bindir");
			if (bindirpath == null) {
				bindirpath = "${tw.home}${/}bin";
			}
			
			bindirpath = new File(ConfPropsUtil.expand(bindirpath)).getCanonicalPath();
			System.setProperty("wrapper.bindir", bindirpath);
			
			File bindir = new File(bindirpath);
	
			File conffile = null;
	
			/* Resolve configuration file to use */
	
			String confpath = ConfPropsUtil.expand(System.getProperty("tw.launcher.conf"));
			// The tw.launcher.conf system property wins when it names an existing path; a missing
			// property or path falls through to the defaults.
			if (confpath != null) {
				conffile = new File(confpath).getAbsoluteFile();
			}
			if (conffile == null || !conffile.exists()) {
				conffile = getDefaultConf();
			}
			if (conffile == null) {
				System.err.println("Error: the ToolLauncher was unable to find a configuration file!");
				System.exit(1);
			}
			conffile = conffile.getCanonicalFile();
			
			/* Read configuration */
	
			LinkedHashMap confprops = EditorUtil.mergeCascade(bindir, conffile);
			Properties resolved = new Properties();
	
			/* Compile command string. */
			
			resolved.setProperty("wrapper.bindir", bindir.getAbsolutePath());
			resolved.setProperty("file.separator", File.separator);
			resolved.setProperty("path.separator", File.pathSeparator);
	
			// Copies wrapper.* system properties so configuration values can reference them; a
			// configuration key with the same name replaces the copy during expansion.
			for (Iterator iter = System.getProperties().keySet().iterator(); iter.hasNext();) {
				String key = (String)iter.next();
				if (key.startsWith("wrapper.") && !"wrapper.bindir".equals(key)) {
					resolved.setProperty(key, System.getProperty(key));
				}
			}
	
			ConfPropsUtil.expand(confprops, resolved);
	
			List<String> argList = new ArrayList<String>();
			
			argList.add(resolved.getProperty("wrapper.java.command", "java"));
	
			addEnumerated(argList, resolved, "wrapper.java.additional.");
	
			// Memory values are bare numbers of megabytes, e.g. initmemory 256 becomes -Xms256m.
			String minMem = resolved.getProperty("wrapper.java.initmemory");
			if (minMem != null) {
				argList.add("-Xms" + minMem + "m");
			}
			String maxMem = resolved.getProperty("wrapper.java.maxmemory");
			if (maxMem != null) {
				argList.add("-Xmx" + maxMem + "m");
			}
			
			
			// Each other configuration key becomes a child system property, e.g. log.level
			// resolved to info gives -Dlog.level=info; keys starting with a dot, wrapper. or set.,
			// and the separator keys, are not passed.
			for (Iterator iter = confprops.keySet().iterator(); iter.hasNext();) {
				String key = (String) iter.next();
				if (key.charAt(0) !='.' &&
					!key.startsWith("wrapper.")&&
					!key.startsWith("set.") &&
					!"file.separator".equals(key) &&
					!"path.separator".equals(key) &&
					!":".equals(key) &&
				!"/".equals(key)) {
					argList.add("-D" + key + "=" + resolved.getProperty(key));
				}
			} 
			
			// Numbered library path entries are joined into one java.library.path option, which is
			// left out when no entry 1 exists.
			StringBuffer jlbuf = doConcatenate(resolved, "wrapper.java.library.path.", File.pathSeparator);
			if (jlbuf.length() > 0) {
				jlbuf.insert(0, "-Djava.library.path=");
				argList.add(jlbuf.toString());
			}
	
			StringBuffer cpbuf = doConcatenate(resolved, "wrapper.java.classpath.", File.pathSeparator);
			if (cpbuf.length() > 0) {
				argList.add("-classpath");
				argList.add(cpbuf.toString());
			}
		
			// JVM options must precede the main class; the configured parameters and then this
			// launcher's own arguments follow it.
			argList.add(resolved.getProperty("wrapper.java.mainclass"));
	
			addEnumerated(argList, resolved, "wrapper.app.parameter.");
			
			for (int i = 0;i < args.length;i++) {
				argList.add(args[i]);
			}
			
			String[] cmdargs = argList.toArray(new String[argList.size()]);
	
			// launch returns the child's exit code, or 1 when starting or waiting fails;
			// System.exit ends the JVM even while the stdin relay is blocked reading.
			System.exit(launch(cmdargs));
		}
		
		catch (IOException e) {
			System.err.println("Error in the ToolLauncher!:");
			e.printStackTrace();
		}
		
		// Reached only after an IOException is caught, since System.exit above does not return.
		System.exit(1);
	}
	
	/**
	 * Joins values of keyprefix1, keyprefix2 and so on up to 999, stopping at the first missing
	 * number; e.g. entries 1=a.jar, 2=b.jar, 4=d.jar give a.jar and b.jar joined by sep, and d.jar
	 * is dropped.
	 */
	private static StringBuffer doConcatenate(Properties resolved, String keyprefix,
			String sep) {
		StringBuffer buffer = new StringBuffer();
		for (int i = 1;i < 1000;i++) {
			String entry = resolved.getProperty(keyprefix + i);
			if (entry == null) {
				break;
			}
			else if (i > 1) {
				buffer.append(sep);
			}
			buffer.append(entry);
		}
		
		return buffer;
	}
	
	/**
	 * Uses the same numbering as doConcatenate, but adds each value as its own argument, so a
	 * value with spaces stays one argument.
	 */
	private static void addEnumerated(List<String> argList, Properties resolved, String keyprefix) {
		for (int i = 1;i < 1000;i++) {
			String addentry = resolved.getProperty(keyprefix + i);
			if (addentry == null) {
				break;
			}
			else {
				argList.add(addentry);
			}
		}
	}

	/**
	 * Prints the command as one line, each argument followed by a space and none quoted.
	 */
	protected static void traceCommand(List argList) {
		StringBuffer sb = new StringBuffer();
		for (Iterator iterator = argList.iterator(); iterator.hasNext();) {
			String s = (String) iterator.next();
			sb.append(s).append(" ");
		}
		
		System.out.println("EXEC: " + sb.toString());
	}


	private static int launch(String[] cmdarray) {
		int retval = 1;
		Process proc = null;

		try {
			// A null environment makes the child inherit this process's environment variables.
			proc = Runtime.getRuntime().exec(cmdarray, null);

			RelayThread stdout = new RelayThread("stdout", proc.getInputStream(), System.out);
			RelayThread stderr = new RelayThread("stderr", proc.getErrorStream(), System.err);
			RelayThread stdin  = new RelayThread("stdin", System.in, proc.getOutputStream());

			stdout.start();
			stderr.start();
			stdin.start();

			retval = proc.waitFor();

			// Joining the output relays ensures all child output is copied before returning; the
			// stdin relay is not joined because it may block on this process's input.
			stdout.join();
			stderr.join();
		}
		catch (Throwable e) {
			System.err.println("Error in the ToolLauncher!:");
			e.printStackTrace();
		}
		finally {
			if (proc != null) proc.destroy();
		}

		return retval;
	}

	/**
	 * Copies one stream to another on its own thread until end of input, flushing after each chunk
	 * so output appears as soon as it is produced.
	 */
	private static class RelayThread extends Thread {
		InputStream m_inputstream;
		OutputStream m_os;

		RelayThread(String name, InputStream inputStream, OutputStream os) {
			super(name);
			m_inputstream = inputStream;
			m_os = os;
		}

		@Override
		public void run() {
			InputStream input = new BufferedInputStream(m_inputstream);
			OutputStream output = new BufferedOutputStream(m_os);
			try {
				byte[] buf = new byte[2048];
				int read;
				while ((read = input.read(buf)) != -1) {
					if (read > 0) {
						output.write(buf, 0, read);
						output.flush();
					}
				}
			}
			catch (Exception e) {
				e.printStackTrace();
			}
			// At the end of this launcher's input the child's stdin is closed, so a child that
			// reads its input to the end finishes.
			if (m_inputstream == System.in) {
				try {
					output.close();
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}


}
