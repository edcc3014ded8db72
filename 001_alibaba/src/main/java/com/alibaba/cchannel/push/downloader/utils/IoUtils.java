/*
 * Stream helpers for the image loader: a copy that delegates to FileUtils.copyStream with its
 * third argument false, and a quiet close.
 */
package com.alibaba.cchannel.push.downloader.utils;

import com.alibaba.cchannel.utils.FileUtils;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IoUtils {

    /**
     * Copies and flushes; both streams stay open.
     */
    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        FileUtils.copyStream(in, out, false);
    }

    /**
     * Accepts null and swallows the IOException from close, so it can sit in a finally block.
     */
    public static void closeSilently(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing to do
            }
        }
    }
}
