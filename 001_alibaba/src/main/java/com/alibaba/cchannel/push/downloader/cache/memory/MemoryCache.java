/*
 * Minimal key-value cache contract, which LruMemoryCache implements for bitmaps.
 */
package com.alibaba.cchannel.push.downloader.cache.memory;

/**
 * Values kept in memory by key.
 */
public interface MemoryCache<K, V> {

    V get(K key);

    void put(K key, V value);
}
