/*
 * Memory cache of bitmaps over android.util.LruCache, sized in bytes rather than in entries.
 */
package com.alibaba.cchannel.push.downloader.cache.memory;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Bitmaps by uri, the least recently used dropped once their bytes pass the limit.
 */
public class LruMemoryCache implements MemoryCache<String, Bitmap> {
    private final LruCache<String, Bitmap> cache;

    public LruMemoryCache(int maxBytes) {
        cache = new LruCache<String, Bitmap>(maxBytes) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                // Counting getByteCount makes maxBytes a byte budget; e.g. a 100x100 ARGB_8888
                // bitmap weighs 40,000.
                return value.getByteCount();
            }
        };
    }

    @Override
    public Bitmap get(String key) {
        return cache.get(key);
    }

    @Override
    public void put(String key, Bitmap value) {
        cache.put(key, value);
    }
}
