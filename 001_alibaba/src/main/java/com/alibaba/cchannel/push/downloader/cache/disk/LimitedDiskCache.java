/*
 * Stores cached images as files in one directory, each named by its uri's String.hashCode. After
 * each save it trims the directory, deleting the least recently modified files until the total
 * size is within the limit.
 */
package com.alibaba.cchannel.push.downloader.cache.disk;

import java.io.File;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Files named by the hash of their uri in one directory, the oldest deleted first once their
 * sizes add up to more than the limit.
 */
public class LimitedDiskCache implements DiskCache {
    private final File cacheDir;
    private final long sizeLimit;

    public LimitedDiskCache(File cacheDir, int sizeLimit) {
        this.cacheDir = cacheDir;
        this.sizeLimit = sizeLimit;
    }

    @Override
    public File getFile(String uri) {
        // Example: a uri whose hashCode is -42 maps to the file named "-42".
        return new File(cacheDir, String.valueOf(uri.hashCode()));
    }

    @Override
    public synchronized void save(File file) {
        File[] files = cacheDir.listFiles();
        // listFiles returns null when the directory is missing or unreadable, and nothing is
        // trimmed then.
        if (files == null) {
            return;
        }
        long size = 0;
        for (File f : files) {
            size += f.length();
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(a.lastModified(), b.lastModified());
            }
        });
        for (int i = 0; size > sizeLimit && i < files.length; i++) {
            // The file just saved is never deleted, even if it is the oldest, so the total can
            // stay above the limit.
            if (!files[i].equals(file)) {
                size -= files[i].length();
                files[i].delete();
            }
        }
    }
}
