package com.soltatra.space.bootstrap.rmi;

import com.soltatra.space.tools.config.util.ConfPropsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.HttpURLConnection;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import org.bouncycastle.util.encoders.Base64;

/**
 * RMICache implements a cache for downloaded jars from an RMI server.
 * Normally a cache would respect directives like Cache-Control, Expires, etc.,
 * but since we aren't actually dealing with a real web server here, those don't
 * apply. Perhaps unfortunately, the RMI server doesn't return any cache headers,
 * so this cache attempts to do the minimum necessary -- checks size/last modified
 * or MD5 hashcode to determine validity.
 */
public class RMIResponseCache extends ResponseCache {
	/**
	 * Headers the server adds to cacheable responses. The path header names the cache file
	 * relative to the cache directory, and the MD5 header carries a Base64 digest of the body.
	 */
	public static final String CACHEABLE_PATH_HEADER = "X-TW-CACHEABLE-PATH";
	public static final String CACHEABLE_MD5_HEADER = "X-TW-CACHEABLE-MD5";
	/**
	 * Read once at class load. The ${tw.home} placeholder is expanded later, on every getTempDir
	 * call.
	 */
	public static final String CACHE_DIR = System.getProperty("tw.rmi.cache.dir", "${tw.home}/data/rmicache");
	public static final boolean CACHE_ENABLED = !Boolean.getBoolean("tw.rmi.cache.disabled");

	private static final String TOMCAT_TIMESTAMP_FORMAT = "EEE, dd MMM yyyy HH:mm:ss zzz";
	private static final long WINDOWS_FILEMOD_GRANULARITY = 2000; // granularity of file mod time is 2000 ms


	public RMIResponseCache() {
		getTempDir().mkdirs();    // ensure the cache directory exists
	}

	/**
	 * create our cache and set as default cache
	 */
	public static void initialize() {
		if (CACHE_ENABLED) {
			ResponseCache.setDefault(new RMIResponseCache());
		}
	}

	/**
	 * Only GET responses are served from the cache. Each lookup sends a HEAD request to the
	 * server, so a hit still costs one round trip but skips the body.
	 */
	@Override
	public CacheResponse get(URI uri, String method, Map rqstHeaders) throws IOException {
		if (!"GET".equals(method)) {
			return null;
		}

		HeaderInfo headInfo = createHeaderInfo(uri);
		if (!checkCacheValidity(headInfo)) {
			return null;
		}
		return new SpaceCacheResponse(headInfo.getFile());
	}

	@Override
	public CacheRequest put(URI uri, URLConnection con) throws IOException {
		if (!(con instanceof HttpURLConnection)) {
			return null;
		}
		HttpURLConnection httpCon = (HttpURLConnection) con;
		if (!"GET".equals(httpCon.getRequestMethod())) {
			return null;
		}

		HeaderInfo headInfo = createHeaderInfo(uri, httpCon);
		File file = headInfo.getFile();
		if (file == null) {
			return null;
		}
		return new SpaceCacheRequest(file, headInfo.getLastModified());
	}

	/**
	 * An MD5 header, when present, is the only test. Without it, the length must match exactly and
	 * the modification times may differ by up to 2000 ms. For example, a server time of
	 * 10:00:01.500 and a file time of 10:00:03.000 differ by 1500 ms and still pass.
	 */
	private boolean checkCacheValidity(HeaderInfo headInfo) throws IOException {
		File file = headInfo.getFile();
		if ((file == null) || !file.isFile()) {   // must be an existing file
			return false;
		}

		String curMD5 = headInfo.getMd5();
		if (curMD5 != null) {  // we have an MD5 header - check the md5's
			String cacheMD5 = calcMD5Hash(file);
			if (!curMD5.equals(cacheMD5)) {  // a cached file that cannot be read (null) is a miss
				return false;
			}
		} else {  // check file size and last modified instead
			int cacheLength = (int) file.length();
			int curLength = headInfo.getContentLength();
			if (curLength != cacheLength) {
				return false;
			}

			long cacheModified = file.lastModified();
			long curModified = headInfo.getLastModified();
			if (Math.abs(curModified - cacheModified) > WINDOWS_FILEMOD_GRANULARITY) { // granularity of 2 second b/c Windows file mod time is rounded up to multiple of 2
				return false;
			}

		}
		return true;
	}

	public static File getTempDir() {
		return new File(ConfPropsUtil.expand(CACHE_DIR)).getAbsoluteFile();
	}

	/**
	 * Produces an HTTP date such as "Tue, 05 Mar 2024 10:00:00 GMT". Locale.US keeps the day and
	 * month names in English, and a new formatter is built per call because SimpleDateFormat is
	 * not thread-safe.
	 */
	public static String convertTimeStamp(long value) {
		SimpleDateFormat format = new SimpleDateFormat(TOMCAT_TIMESTAMP_FORMAT, Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		return format.format(new Date(value));
	}

	/**
	 * Returns the Base64 MD5 digest of the whole file, or null if the file cannot be read.
	 */
	public static String calcMD5Hash(File file) {
		DigestInputStream dis = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			dis = new DigestInputStream(new FileInputStream(file), digest);
			byte[] buf = new byte[2048];
			while (dis.read(buf) != -1) ;
			return new String(Base64.encode(dis.getMessageDigest().digest()));
		} catch (IOException e) {
			e.printStackTrace();
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} finally {
			if (dis != null)
				try {
					dis.close();
				} catch (Exception ignored) {
				}
		}
		return null;
	}

	/**
	 * HEAD fetches only the headers needed for validation. The connection is disconnected even
	 * when reading headers throws.
	 */
	private static HeaderInfo createHeaderInfo(URI uri) throws IOException {
		URL url;
		HttpURLConnection con = null;
		try {
			url = uri.toURL();
			con = (HttpURLConnection) url.openConnection();
			con.setRequestMethod("HEAD");
			return createHeaderInfo(uri, con);
		} finally {
			if (con != null) {
				try {
					con.disconnect();
				} catch (Exception ignored) {
				}
			}
		}
	}

	private static HeaderInfo createHeaderInfo(URI uri, HttpURLConnection con) throws IOException {
		return new HeaderInfo(uri, con);
	}

	private static class HeaderInfo {
		private URI m_uri;
		private long m_lastModified;
		private int m_contentLength;
		private String m_path;
		private String m_md5;

		public HeaderInfo(URI uri, HttpURLConnection con) {
			m_uri = uri;
			m_path = con.getHeaderField(CACHEABLE_PATH_HEADER);
			m_md5 = con.getHeaderField(CACHEABLE_MD5_HEADER);
			m_lastModified = con.getLastModified();
			m_contentLength = con.getContentLength();
		}

		public String getPath() {
			return m_path;
		}

		/**
		 * Resolves the path header inside the cache directory. Any path whose canonical form
		 * leaves it, such as "../x.jar", yields null.
		 */
		public File getFile() {
			if (m_path != null) {
				File baseDir = RMIResponseCache.getTempDir();
				File file = new File(baseDir, m_path);
				try {
					String basePath = baseDir.getCanonicalPath();
					// The trailing separator stops a sibling directory like "rmicache2" from
					// matching the prefix "rmicache".
					if (!basePath.endsWith(File.separator)) {
						basePath += File.separator;
					}
					if (file.getCanonicalPath().startsWith(basePath)) {
						return file;
					}
				} catch (IOException ignored) {
				}
			}
			return null;
		}

		public String getMd5() {
			return m_md5;
		}

		public long getLastModified() {
			return m_lastModified;
		}

		public int getContentLength() {
			return m_contentLength;
		}

		public URI getURI() {
			return m_uri;
		}

	}

}
