/*
 * Opens HTTP connections with query parameters appended to the URL and follows 3xx redirects
 * itself. It also downloads a URL to a file on an AsyncTask. Callers get back a connected
 * HttpURLConnection whatever the final status, so they must check the response code and disconnect
 * it themselves. readContent reads a 200 body as text.
 */
package com.alibaba.cchannel.core.support;

import android.os.AsyncTask;

import com.alibaba.cchannel.utils.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

public class HttpConnectionManager {
	public static HttpURLConnection openConnection(String url, Map<String, String> parameters, String method) throws IOException {
		return connect(url, parameters, method);
	}

	private static HttpURLConnection connect(String url, Map<String, String> parameters, String method) throws IOException {
		while (true) {
			// Starts with "?" when the URL has no query yet, otherwise "&"; each pair ends with
			// "&", so {a=1} on a bare URL adds "?a=1&". Only values are URL-encoded.
			StringBuilder paramContent = new StringBuilder(url.indexOf('?') != -1 ? "&" : "?");
			if (parameters != null) {
				for (Map.Entry<String, String> entry : parameters.entrySet()) {
					paramContent.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8") + "&");
				}
			}

			url += paramContent.toString();

			HttpURLConnection urlConnection = null;

			urlConnection = (HttpURLConnection) new URL(url).openConnection();
			urlConnection.setUseCaches(false);
			urlConnection.setRequestMethod(method == null ? "GET" : method);
			// Both timeouts are 6 seconds.
			urlConnection.setReadTimeout(6000);
			urlConnection.setConnectTimeout(6000);
			urlConnection.connect();

			int code = -1;
			try {
				code = urlConnection.getResponseCode();
			} catch (IOException e) {
				code = urlConnection.getResponseCode();
			}

			if (code == HttpURLConnection.HTTP_OK) {
				return urlConnection;
			} else if (code / 100 == 3) {
				// The loop then appends the parameters to this Location URL as well before
				// reopening.
				url = urlConnection.getHeaderField("Location");
			} else {
				// Any other status is returned as is, so the caller decides how to handle it.
				return urlConnection;
			}
		}
	}

	/**
	 * Runs the download off the main thread; onPostExecute reports a File result as onSuccess and
	 * an Exception result as onFailure.
	 */
	public static void downloadResource(final String url, final File file, final DownloadCallback callback) {
		new AsyncTask<String, Integer, Object>() {
			@Override
			protected Object doInBackground(String... params) {
				return download(params);
			}

			@Override
			protected void onPostExecute(Object result) {
				if (result != null && callback != null) {
					if (result instanceof File) {
						callback.onSuccess();
					} else if (result instanceof Exception) {
						callback.onFailure((Exception) result);
					}
				}
			}

			private Object download(String... params) {
				try {
					String remoteUrl = params[0];
					HttpURLConnection httpUrlConnection = openConnection(remoteUrl, null, null);
					if (httpUrlConnection != null) {
						// A non-200 final status makes getInputStream throw, and that IOException
						// reaches onFailure.
						FileUtils.copyStream(httpUrlConnection.getInputStream(), new FileOutputStream(file));
						return file;
					} else {
						return new Exception(new StringBuilder().append(remoteUrl).append(" is not found").toString());
					}
				} catch (IOException e) {
					return e;
				}
			}
		}.execute(url);
	}

	public static interface DownloadCallback {
		public void onSuccess();

		public void onFailure(Exception e);
	}

	/**
	 * Returns null when the connection is null or the status is not 200; lines are joined with
	 * "\n" and the result is trimmed.
	 */
	public static String readContent(HttpURLConnection urlConn) throws IOException {
		String content = null;
		if (urlConn != null && urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			StringBuilder message = new StringBuilder();
			BufferedReader reader = new BufferedReader(new InputStreamReader(urlConn.getInputStream()));
			String line;
			while ((line = reader.readLine()) != null) {
				message.append(line + "\n");
			}

			content = message.toString().trim();
			reader.close();
		}
		return content;
	}
}
