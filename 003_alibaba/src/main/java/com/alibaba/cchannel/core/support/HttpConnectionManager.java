/*
 * Opens HTTP connections with URL-encoded query parameters, following up to two redirects. It also
 * offers a background file download and a helper that reads a successful response as text. When a
 * Context is given the connection is made through HttpDNSMini, otherwise straight from
 * java.net.URL. downloadResource runs openConnection on an AsyncTask and hands the file or the
 * exception back through DownloadCallback on the main thread.
 */
package com.alibaba.cchannel.core.support;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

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

    private static final String TAG = "CCPhttpClient";

    public static HttpURLConnection openConnection(String url, Map<String, String> parameters, String method) throws IOException {
        return openConnection(url, parameters, method, 0, null);
    }

    public static HttpURLConnection openConnection(String url, Map<String, String> parameters, String method, Context context) throws IOException {
        return openConnection(url, parameters, method, 0, context);
    }

    /**
     * 请求
     *
     * @param parameters 请求参数
     * @param method     请求方式
     * @return 响应结果
     * @throws java.io.IOException
     */
    private static HttpURLConnection openConnection(String url, Map<String, String> parameters, String method, int redirectCount, Context context) throws IOException {
        // The first request runs with count 0 and each redirect adds one, so a third redirect in a
        // row makes this return null instead of a connection.
        if (redirectCount >= 3) {
            return null;
        }
        StringBuilder queryString = new StringBuilder(url.indexOf('?') != -1 ? "&" : "?");
        if (parameters != null) {
            for (Map.Entry<String, String> entry : parameters.entrySet()) {
                queryString.append(entry.getKey() + "=" + URLEncoder.encode(entry.getValue(), "utf-8") + "&");
            }
        }

        final String realURL = url + queryString.toString();
        HttpURLConnection connection = null;

        if (context == null) {
            connection = (HttpURLConnection) new URL(realURL).openConnection();
            Log.d(TAG, "http connection");
        } else {
            connection = HttpDNSMini.getHttpURLConnection(realURL, context);
            Log.d(TAG, "httpdns connection");
        }
        connection.setUseCaches(false);
        connection.setRequestMethod(method == null ? "GET" : method);
        // Both timeouts are six seconds.
        connection.setReadTimeout(6000);
        connection.setConnectTimeout(6000);
        connection.connect();

        int responseCode = 0;
        try {
            responseCode = connection.getResponseCode();
            Log.d(TAG, "responseCode: " + responseCode);
        } catch (IOException e) {
            // If reading the code throws, it is read once more; a second failure propagates to the
            // caller.
            responseCode = connection.getResponseCode();
        }
        if (responseCode == HttpURLConnection.HTTP_OK) {
            return connection;
        } else if (responseCode / 100 == 3) {
            String location = connection.getHeaderField("Location");
            // The same parameters are appended again to the Location URL, and the method and
            // context are kept.
            return openConnection(location, parameters, method, redirectCount + 1, context);
        } else {
            // Other codes return the open connection so the caller can inspect the error;
            // readContent gives null for these.
            return connection;
        }
    }


    public static void downloadResource(final String url, final File sdkCachePath, final DownloadCallback callback) {
        AsyncTask<String, Integer, Object> downloadTask = new AsyncTask<String, Integer, Object>() {
            @Override
            protected Object doInBackground(String... params) {
                try {
                    final String url = params[0];
                    // Passes a null Context, so downloads never go through HttpDNSMini.
                    HttpURLConnection connection = HttpConnectionManager.openConnection(url, null, null, null);
                    if (connection != null) {
                        // The status of a non-null connection is not checked here; reading the
                        // body of a 4xx or 5xx response makes getInputStream throw IOException,
                        // which reaches onFailed.
                        FileUtils.copyStream(connection.getInputStream(), new FileOutputStream(sdkCachePath));
                        return sdkCachePath;
                    } else {
                        // A null connection means too many redirects; it becomes an Exception
                        // result instead of being thrown.
                        return new Exception(url + " is not found");
                    }
                } catch (IOException exception) {
                    return exception;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // onPostExecute runs on the main thread, so callbacks can touch the UI; a null
                // callback drops the result.
                if (result != null && callback != null) {
                    if (result instanceof File) {
                        callback.onDownloaded((File) result);
                    } else if (result instanceof Exception) {
                        callback.onFailed((Exception) result);
                    }
                }
            }
        };

        downloadTask.execute(url);
    }

    public interface DownloadCallback {
        void onDownloaded(File cacheFile);

        void onFailed(Exception e);
    }

    public static String readContent(HttpURLConnection httpURLConnection) throws IOException {
        String content = null;
        // Returns null for a null connection or any status other than 200.
        if (httpURLConnection != null && httpURLConnection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            StringBuilder stb = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(httpURLConnection.getInputStream()));
            String line;
            while ((line = reader.readLine()) != null) {
                stb.append(line + "\n");
            }
            // Lines are rejoined with "\n" and then trimmed, which drops the final newline and any
            // leading or trailing blanks.
            content = stb.toString().trim();
            reader.close();
        }
        return content;
    }

}
