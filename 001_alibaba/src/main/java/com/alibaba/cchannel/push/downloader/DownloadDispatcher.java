/*
 * Shared state for image downloads: it records the latest uri per hash code so tasks can tell they
 * were superseded. It also gives out one lock per uri so tasks for the same uri run in turn. Each
 * task is routed to a disk or a network executor by whether its cache file exists.
 */
package com.alibaba.cchannel.push.downloader;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

public final class DownloadDispatcher
{
	/**
	 * Keyed by hashCode, so two colliding uris overwrite each other and the last putUri wins.
	 */
	private final Map<Integer, String> uriByHash = Collections.synchronizedMap(new HashMap<Integer, String>());
	/**
	 * Weak keys let a uri's lock vanish once its key string is unreachable; getLock then makes a
	 * new one.
	 */
	private final Map<String, ReentrantLock> urlLocks = new WeakHashMap<String, ReentrantLock>();
	private Executor diskExecutor;
	private Executor networkExecutor;
	private ExecutorService threadPool;
	final ImageLoader imageLoader;

	DownloadDispatcher(ImageLoader imageLoader) {
		this.imageLoader = imageLoader;
		this.diskExecutor = imageLoader.diskExecutor;
		this.networkExecutor = imageLoader.networkExecutor;
		this.threadPool = Executors.newCachedThreadPool();
	}

	/**
	 * The file-existence check runs on the cached pool, so the caller never touches the disk.
	 */
	final void submit(final DownloadTask task) {
		this.threadPool.execute(new Runnable() {
			public final void run() {
				boolean fileExist = imageLoader.diskCache.getFile(task.uri).exists();
				if (diskExecutor == null) {
					diskExecutor = createExecutor();
				}
				if (networkExecutor == null) {
					networkExecutor = createExecutor();
				}
				if (fileExist)
					diskExecutor.execute(task);
				else
					networkExecutor.execute(task);
			}
		});
	}

	private Executor createExecutor() {
		return ExecutorFactory.createExecutor(imageLoader.threadPoolSize, imageLoader.threadPriority);
	}

	/**
	 * May return a different uri with the same hash, which is exactly what DownloadTask.isStale
	 * compares against.
	 */
	final String getUri(String uri) {
		return this.uriByHash.get(uri.hashCode());
	}

	final void putUri(String uri) {
		this.uriByHash.put(uri.hashCode(), uri);
	}

	final ReentrantLock getLock(String uri) {
		ReentrantLock lock = this.urlLocks.get(uri);
		if (lock == null) {
			lock = new ReentrantLock();
			this.urlLocks.put(uri, lock);
		}
		return lock;
	}
}
