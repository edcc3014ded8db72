/*
 * Holds the executors, caches, downloader and decoder shared by the download classes, built
 * through Builder, which fills every unset part with a default. It also sets up a fallback disk
 * cache in the app's internal cache directory, which DownloadTask uses when the main cache
 * directory cannot be created.
 */
package com.alibaba.cchannel.push.downloader;

import android.content.Context;
import android.graphics.Bitmap;

import com.alibaba.cchannel.push.downloader.cache.disk.DiskCache;
import com.alibaba.cchannel.push.downloader.cache.disk.LimitedDiskCache;
import com.alibaba.cchannel.push.downloader.cache.memory.LruMemoryCache;
import com.alibaba.cchannel.push.downloader.cache.memory.MemoryCache;
import com.alibaba.cchannel.push.downloader.decode.BitmapDecoder;
import com.alibaba.cchannel.utils.FileUtils;

import java.io.File;
import java.util.concurrent.Executor;

public final class ImageLoader
{
	final Context context;
	final Executor diskExecutor;
	final Executor networkExecutor;
	final int threadPoolSize;
	final int threadPriority;
	final MemoryCache<String, Bitmap> memoryCache;
	public final DiskCache diskCache;
	public final ImageDownloader downloader;
	public final BitmapDecoder decoder;
	public final DiskCache defaultDiskCache;

	private ImageLoader(Builder builder) {
		this.context = builder.context;
		this.diskExecutor = builder.diskExecutor;
		this.networkExecutor = builder.networkExecutor;
		this.threadPoolSize = builder.threadPoolSize;
		this.threadPriority = builder.threadPriority;
		this.memoryCache = builder.memoryCache;
		this.diskCache = builder.diskCache;
		this.downloader = builder.downloader;
		this.decoder = builder.decoder;
		File cacheDir = this.context.getCacheDir();
		File dir = new File(cacheDir, "images");
		// Uses the "images" subdirectory when it exists or can be made, otherwise the cache
		// directory itself.
		if ((dir.exists()) || (dir.mkdir()))
			cacheDir = dir;
		// The limit 20971520 is 20 × 1024 × 1024.
		this.defaultDiskCache = new LimitedDiskCache(cacheDir, 20971520);
	}

	public static final class Builder
	{
		private Context context;
		private Executor diskExecutor = null;
		private Executor networkExecutor = null;
		/**
		 * Each executor defaults to three threads at priority 4.
		 */
		private int threadPoolSize = 3;
		private int threadPriority = 4;
		private int diskCacheSize = 30000000;
		private MemoryCache<String, Bitmap> memoryCache = null;
		private DiskCache diskCache = null;
		private ImageDownloader downloader = null;
		private BitmapDecoder decoder;

		public Builder(Context context) {
			this.context = context.getApplicationContext();
		}

		public final ImageLoader build() {
			// Disk and network work get separate executors of the same size, so reads of cached
			// files do not queue behind downloads.
			if (this.diskExecutor == null) {
				this.diskExecutor = ExecutorFactory.createExecutor(this.threadPoolSize, this.threadPriority);
			}
			if (this.networkExecutor == null) {
				this.networkExecutor = ExecutorFactory.createExecutor(this.threadPoolSize, this.threadPriority);
			}
			// This uses FileUtils.getCacheDirectory, whereas the fallback cache in the constructor uses
			// context.getCacheDir.
			if (this.diskCache == null) {
				File cacheDir = FileUtils.getCacheDirectory(this.context);
				File dir = new File(cacheDir, "images");
				if ((dir.exists()) || (dir.mkdir())) {
					cacheDir = dir;
				}
				// diskCacheSize is passed as this cache's size limit.
				this.diskCache = new LimitedDiskCache(cacheDir, this.diskCacheSize);
			}
			if (this.memoryCache == null) {
				// an eighth of the maximum heap
				int memoryCacheSize = (int) (Runtime.getRuntime().maxMemory() / 8L);
				this.memoryCache = new LruMemoryCache(memoryCacheSize);
			}
			if (this.downloader == null) {
				this.downloader = new ImageDownloader(this.context);
			}

			if (this.decoder == null) {
				this.decoder = new BitmapDecoder();
			}

			return new ImageLoader(this);
		}
	}
}
