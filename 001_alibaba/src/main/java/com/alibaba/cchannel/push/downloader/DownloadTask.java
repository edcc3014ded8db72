/*
 * Loads one uri into a Bitmap by trying the memory cache, then the disk-cache file, then a network
 * download saved to that file. It posts the result or a failure to the given handler. The per-uri
 * lock is held for the whole load, so a second task for the same uri waits and then usually finds
 * the bitmap already in memory. A task whose uri has been superseded in the dispatcher ends
 * without calling the listener.
 */
package com.alibaba.cchannel.push.downloader;

import android.graphics.Bitmap;
import android.os.Handler;

import com.alibaba.cchannel.push.downloader.decode.BitmapDecoder;
import com.alibaba.cchannel.push.downloader.decode.ImageRequest;
import com.alibaba.cchannel.push.downloader.utils.IoUtils;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.locks.ReentrantLock;

final class DownloadTask
		implements Runnable
{
	final String uri;
	final DownloadCallback listener;
	final ReentrantLock lock;
	private final DownloadDispatcher dispatcher;
	private final Handler handler;
	private final ImageLoader imageLoader;
	private final ImageDownloader downloader;
	private final BitmapDecoder decoder;

	public DownloadTask(DownloadDispatcher dispatcher, String uri,
			DownloadCallback downloadCallback, ReentrantLock reentrantLock, Handler handler) {
		this.dispatcher = dispatcher;
		this.handler = handler;
		this.imageLoader = dispatcher.imageLoader;
		this.downloader = this.imageLoader.downloader;
		this.decoder = this.imageLoader.decoder;
		this.uri = uri;
		this.listener = downloadCallback;
		this.lock = reentrantLock;
	}

	public final void run() {
		this.lock.lock();
		try {
			if (isStale()) {
				return;
			}
			Bitmap bitmap = this.imageLoader.memoryCache.get(this.uri);
			if (bitmap == null) {
				bitmap = loadBitmap();
				if (bitmap == null) {
					return;
				}

				// Rechecked after the slow load so a superseded or interrupted task neither caches
				// nor reports its bitmap; Thread.interrupted also clears the interrupt flag.
				if ((isStale()) || (Thread.interrupted())) {
					return;
				}

				this.imageLoader.memoryCache.put(this.uri, bitmap);
			}
			final Bitmap result = bitmap;
			this.handler.post(new Runnable() {
				public final void run() {
					listener.onSuccess(result);
				}
			});
		} finally {
			this.lock.unlock();
		}
	}

	// True when another uri with the same hash code has been registered since.
	private boolean isStale() {
		String latest = this.dispatcher.getUri(this.uri);
		return !this.uri.equals(latest);
	}

	/**
	 * Returns null after posting a failure when neither the cached file nor a fresh download
	 * decodes; any Throwable is reported as a failure the same way.
	 */
	private Bitmap loadBitmap() {
		File imageFile = this.imageLoader.diskCache.getFile(this.uri);
		File parent = imageFile.getParentFile();
		// fall back to the default cache when the configured directory is unusable
		if ((parent == null) || ((!parent.exists()) && (!parent.mkdirs()))) {
			imageFile = this.imageLoader.defaultDiskCache.getFile(this.uri);
			parent = imageFile.getParentFile();
			if ((parent != null) && (!parent.exists())) {
				parent.mkdirs();
			}
		}

		Bitmap bitmap = null;
		try {
			if (imageFile.exists()) {
				String localPath = ImageDownloader.Scheme.FILE.wrap(imageFile.getAbsolutePath());
				bitmap = decode(localPath);
			}
			if (bitmap == null) {
				// When the download fails downloadToFile returns the remote uri, so decode is
				// handed that uri instead of a local file.
				bitmap = decode(downloadToFile(imageFile));
				if (bitmap == null)
					notifyFailure();
			}
		} catch (Throwable e) {
			notifyFailure();
		}
		return bitmap;
	}

	private Bitmap decode(String path)
			throws IOException
	{
		ImageRequest request = new ImageRequest(path, this.downloader);
		return BitmapDecoder.decode(request);
	}

	// Returns the local file uri, or the original uri when the download failed.
	private String downloadToFile(File localFile) {
		try {
			InputStream inputStream = this.downloader.openStream(this.uri);
			if (inputStream != null) {
				try {
					BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(
							new FileOutputStream(localFile), 8192);
					try {
						IoUtils.copyStream(inputStream, bufferedOutputStream);
					} finally {
						IoUtils.closeSilently(bufferedOutputStream);
					}
				} finally {
					IoUtils.closeSilently(inputStream);
				}
			}

			// The file is registered with the disk cache even when openStream returned null and
			// nothing was written.
			this.imageLoader.diskCache.save(localFile);

			return ImageDownloader.Scheme.FILE.wrap(localFile.getAbsolutePath());
		} catch (IOException ignored) {
		}
		return this.uri;
	}

	/**
	 * No failure is posted from an interrupted thread; the check also clears the interrupt flag.
	 */
	private void notifyFailure() {
		if (!Thread.interrupted())
			this.handler.post(new Runnable() {
				public final void run() {
					listener.onFailure();
				}
			});
	}
}
