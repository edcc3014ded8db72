/*
 * Process-wide entry point for push images: the first getInstance call builds the loader and
 * dispatcher from its context, and later contexts are ignored. loadImage serves a bitmap from the
 * memory cache or schedules a DownloadTask whose callbacks run on the main thread.
 */
package com.alibaba.cchannel.push.downloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class ImageFetcher
{
	public static final String TAG = ImageFetcher.class.getSimpleName();
	private ImageLoader imageLoader;
	private DownloadDispatcher dispatcher;
	private static volatile ImageFetcher instance;

	public static ImageFetcher getInstance(Context context) {
		if (instance == null)
			synchronized (ImageFetcher.class) {
				if (instance == null) {
					instance = new ImageFetcher(context);
				}
			}

		return instance;
	}

	private ImageFetcher(Context context) {
		this.imageLoader = new ImageLoader.Builder(context).build();
		this.dispatcher = new DownloadDispatcher(this.imageLoader);
	}

	public final void loadImage(String uri, DownloadCallback downloadCallback) {
		Log.d("CCP", "downloader uri is:" + uri);
		// Null or empty uris return without calling the callback.
		if (uri == null || uri.length() == 0) {
			return;
		}
		// Registered before the cache check so any earlier task for a uri with the same hash
		// becomes stale.
		this.dispatcher.putUri(uri);
		Bitmap cachedImage = this.imageLoader.memoryCache.get(uri);
		if ((cachedImage != null) && (!cachedImage.isRecycled())) {
			// A cache hit calls back synchronously on the caller's thread.
			downloadCallback.onSuccess(cachedImage);
		} else {
			DownloadTask downloadTask = new DownloadTask(this.dispatcher, uri, downloadCallback,
					this.dispatcher.getLock(uri), new Handler(Looper.getMainLooper()));
			dispatcher.submit(downloadTask);
		}
	}
}
