/*
 * Streams a downloaded response body into a temporary file beside the target cache file. Closing
 * the stream returned by getBody calls finish. finish then either deletes the temporary file, when
 * abort was called, or replaces the target with it and stamps the server's last-modified time.
 */
package com.soltatra.space.bootstrap.rmi;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.CacheRequest;

class SpaceCacheRequest extends CacheRequest {
	private BufferedOutputStream m_os;
	private File m_tmp;
	private boolean m_aborted;
	private File m_file;
	private long m_lastModified;

	public SpaceCacheRequest(File file, long lastModified) throws IOException {
		m_file = file;
		m_lastModified = lastModified;

		File parentDir = m_file.getCanonicalFile().getParentFile();
		parentDir.mkdirs();
		// The temporary file is created in the target's own directory, so the later renameTo only
		// moves it within that directory.
		m_tmp = File.createTempFile("tmp", ".zip", parentDir);
		m_os = new BufferedOutputStream(new FileOutputStream(m_tmp)) {
			public void close()
					throws IOException {
				super.close();
				SpaceCacheRequest.this.finish();
			}
		};
	}

	public OutputStream getBody() throws IOException {
		return m_os;
	}

	public synchronized void abort() {
		m_aborted = true;
		try {
			m_os.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void finish() {
		if (m_aborted) {
			if (!m_tmp.delete()) {
				m_tmp.deleteOnExit();
			}
		} else {
			if (m_file.isFile()) {
				m_file.delete();
			}
			if (!m_tmp.renameTo(m_file)) {
				m_tmp.delete();
				return;   // we lose
			}
			// Stamping the server time lets RMIResponseCache's size and last-modified check accept
			// this file on later lookups.
			m_file.setLastModified(m_lastModified);
		}
	}
}
