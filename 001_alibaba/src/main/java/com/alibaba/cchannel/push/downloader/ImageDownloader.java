package com.alibaba.cchannel.push.downloader;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class ImageDownloader
{
	protected final Context context;
	protected final int connectTimeout;
	protected final int readTimeout;

	public ImageDownloader(Context context) {
		this.context = context.getApplicationContext();
		// Milliseconds: five seconds to connect, twenty to read.
		this.connectTimeout = 5000;
		this.readTimeout = 20000;
	}

	public final InputStream openStream(String uri)
			throws IOException
	{
		switch (Scheme.ofUri(uri)) {
		case HTTP:
		case HTTPS:
			InputStream imageStream = openWithRedirects(uri);
			return new ForceSkipInputStream(imageStream, this.context);
		case FILE:
			String filePath = Scheme.FILE.crop(uri);
			return new BufferedInputStream(new FileInputStream(filePath), 8192);
		}
		throw new UnsupportedOperationException(
				String.format(
						"UIL doesn't support scheme(protocol) by default [%s]. You should implement this support yourself (BaseImageDownloader.getStreamFromOtherSource(...))",
						uri));
	}

	// Follows at most 5 redirects.
	private InputStream openWithRedirects(String uri)
			throws IOException
	{
		HttpURLConnection conn = null;
		try {
			int redirectCount = 0;
			// Any 3xx response is followed through its Location header; once five hops are taken
			// the loop stops and the sixth response's stream is opened whatever its code.
			for (conn = openConnection(uri); (conn.getResponseCode() / 100 == 3)
					&& (redirectCount < 5); redirectCount++) {
				String location = conn.getHeaderField("Location");
				conn.disconnect();
				conn = openConnection(location);
			}
			return new BufferedInputStream(conn.getInputStream(), 8192);
		} catch (IOException e) {
			if (conn != null) {
				conn.disconnect();
			}
			throw e;
		}
	}

	private HttpURLConnection openConnection(String uri)
			throws IOException
	{
		// Characters in the second argument stay as they are, keeping the url's structure and
		// existing %XX escapes; others are escaped, e.g. "a b.png" becomes "a%20b.png".
		String encodedUri = Uri.encode(uri, "@#&=*+-_.,:!?()/~'%");
		HttpURLConnection conn = (HttpURLConnection) new URL(encodedUri).openConnection();
		conn.setConnectTimeout(this.connectTimeout);
		conn.setReadTimeout(this.readTimeout);
		conn.connect();
		return conn;
	}

	public static enum Scheme
	{
		HTTP("http"), HTTPS("https"), FILE("file"), UNKNOWN("");

		private String scheme;
		private String uriPrefix;

		private Scheme(String scheme) {
			this.scheme = scheme;
			this.uriPrefix = (scheme + "://");
		}

		/**
		 * Checks values in declaration order; null or a uri without a known prefix gives UNKNOWN.
		 */
		public static Scheme ofUri(String uri) {
			if (uri != null) {
				for (Scheme s : values()) {
					if (s.matches(uri)) {
						return s;
					}
				}
			}
			return UNKNOWN;
		}

		private boolean matches(String uri) {
			return uri.startsWith(this.uriPrefix);
		}

		public final String wrap(String path) {
			return this.uriPrefix + path;
		}

		/**
		 * Throws IllegalArgumentException when the uri lacks this scheme's prefix.
		 */
		public final String crop(String uri) {
			if (!matches(uri)) {
				throw new IllegalArgumentException(String.format(
						"URI [%1$s] doesn't have expected scheme [%2$s]", uri, this.scheme));
			}

			return uri.substring(this.uriPrefix.length());
		}
	}

	protected static final class ForceSkipInputStream extends FilterInputStream {
		private Context context;

		public ForceSkipInputStream(InputStream in, Context context) {
			super(in);
			this.context = context;
		}

		// When the wrapped stream skips nothing, a single byte is read instead.
		public final long skip(long n) throws IOException {
			long skipped = 0L;
			while (skipped < n) {
				long len = this.in.skip(n - skipped);
				// E.g. n = 10 with the wrapped stream skipping 4 and then 0: one byte is read, the
				// total becomes 5 and the loop tries again; end of stream stops early with a
				// smaller count, and n ≤ 0 returns 0.
				if (len == 0L) {
					if (read() < 0) {
						break;
					}
					len = 1L;
				}

				skipped += len;
			}
			return skipped;
		}

		public final int read() throws IOException {
			return this.in.read();
		}

		public final void close() throws IOException {
			this.in.close();
		}

		/**
		 * Reads one byte at a time through read(). A failure or end of stream after some bytes
		 * returns the count so far; -1 or the exception comes back only when nothing was read. A
		 * length of 0 returns 0.
		 */
		public final int read(byte[] buffer, int offset, int length)
				throws IOException {
			// (offset | length) < 0 is true exactly when either value is negative.
			if (((offset | length) < 0) || (offset > buffer.length)
					|| (buffer.length - offset < length)) {
				throw new ArrayIndexOutOfBoundsException("length=" + buffer.length
						+ "; regionStart=" + offset + "; regionLength=" + length);
			}

			int i = 0;
			while (i < length) {
				int j = -1;
				try {
					j = read();
				} catch (IOException e) {
					if (i != 0) {
						return i;
					}
					throw e;
				}
				if (j == -1) {
					if (i != 0) {
						return i;
					}
					return -1;
				}

				buffer[(offset + i)] = (byte) j;

				i++;
			}

			return length;
		}
	}
}
