package com.alibaba.cchannel.push.downloader.cache.disk;

import java.io.File;

/**
 * Image files on disk, one per uri.
 */
public interface DiskCache {

    /**
     * The file that holds, or will hold, the image of the uri; never null.
     */
    File getFile(String uri);

    /**
     * Takes in a file that has just been written.
     */
    void save(File file);
}
