/*
 * Serves a cached jar as if it were a fresh HTTP 200 response. Headers are built from the file's
 * length and modification time, and the file itself is streamed as the body.
 */
package com.soltatra.space.bootstrap.rmi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CacheResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class SpaceCacheResponse extends CacheResponse {
	private Map<String, List<String>> m_headers;
	private File m_file;

	public SpaceCacheResponse(File file) {
		m_headers = new HashMap<String, List<String>>();
		m_file = file;
		reconstituteHeaders();
	}

	/**
	 * Each call replaces any earlier value for that name with a single-element list.
	 */
	private void addHeader(String name, String val) {
		List<String> valList = new ArrayList<String>();
		valList.add(val);
		m_headers.put(name, valList);
	}

	private void reconstituteHeaders() {

		long timestamp = System.currentTimeMillis();
		int length = (int) m_file.length();
		// This is the time SpaceCacheRequest stamped from the server, so Last-Modified repeats the
		// server's value.
		long modified = m_file.lastModified();

		// The null key holds the status line, as in HttpURLConnection header maps.
		addHeader(null, "HTTP/1.1 200 OK");
		addHeader("Date", RMIResponseCache.convertTimeStamp(timestamp));
		addHeader("Content-Length", Integer.toString(length));
		addHeader("Expires", RMIResponseCache.convertTimeStamp(timestamp));
		addHeader("Last-Modified", RMIResponseCache.convertTimeStamp(modified));
		addHeader("Content-Type", "application/java-archive");
		addHeader("Server", "Apache-Coyote/1.1");
	}

	public InputStream getBody() throws IOException {
		return new BufferedInputStream(new FileInputStream(m_file));
	}

	public Map<String, List<String>> getHeaders() {
		return m_headers;
	}

}
