/*
 * Picks storage directories for the app and copies streams. The directory helpers prefer external
 * storage when it is mounted, fall back to internal app storage, and create the chosen directory.
 * copyStream moves bytes in 8 KB chunks and is used by the SDK loader code; it closes the output
 * unless told not to.
 */
package com.alibaba.cchannel.utils;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class FileUtils {

    public static boolean isExternalStorageMounted() {
        // Only the exact MEDIA_MOUNTED state counts, so storage mounted read-only returns false.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    public static File getCacheDirectory(Context context) {
        File appCacheDir;
        if (isExternalStorageMounted()) {
            // getExternalCacheDir exists only from API 8. Older releases build the same
            // app-specific cache path by hand under the external storage root.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
                appCacheDir = context.getExternalCacheDir();
            } else {
                appCacheDir = new File(Environment.getExternalStorageDirectory(),
                        "/Android/data/" + context.getApplicationInfo().packageName + "/cache/");
            }
        } else {
            appCacheDir = context.getCacheDir();
        }
        // getExternalCacheDir can return null. The check avoids calling mkdirs on null, and in
        // that case null is still returned.
        if (appCacheDir != null && !appCacheDir.exists()) {
            appCacheDir.mkdirs();
        }
        return appCacheDir;
    }

    /**
     * A directory of the given name on the external storage, or in the app's files when that is
     * not writable; it exists once this returns.
     */
    public static File getExternalStoragePublicDirectory(Context context, String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), name);
        // Short-circuit order matters. mkdirs is tried only when storage is mounted and the path
        // is not already a directory, and canWrite is checked last. Any failing step switches to
        // the internal files directory.
        if (!isExternalStorageMounted() || !(dir.isDirectory() || dir.mkdirs()) || !dir.canWrite()) {
            dir = new File(context.getFilesDir(), name);
            dir.mkdirs();
        }
        return dir;
    }


    /**
     * Copies the input stream into the output stream, then flushes and closes the output stream
     *
     * @param is InputStream to read from
     * @param os OutputStream to write to
     * @throws IOException if reading or writing fails
     */
    public static void copyStream(InputStream is, OutputStream os) throws IOException {
        copyStream(is, os, true);
    }

    /**
     * Copies the input stream into the output stream until its end or until the thread is interrupted,
     * then flushes the output stream
     *
     * @param is     InputStream to read from
     * @param os     OutputStream to write to
     * @param closeStream whether to close the output stream
     * @throws IOException if reading or writing fails
     */
    public static void copyStream(InputStream is, OutputStream os, boolean closeStream) throws IOException {
        // Each read may fill less than the buffer, and only count bytes are written. For example,
        // a 10000-byte stream is written as 8192 bytes and then 1808.
        final int bufferSize = 1024 * 8;
        byte[] bytes = new byte[bufferSize];
        int count;
        // stop copying once the thread is interrupted
        while (!Thread.interrupted() && (count = is.read(bytes, 0, bufferSize)) != -1) {
            os.write(bytes, 0, count);
        }
        // The flush runs even when closeStream is false. If an IOException is thrown, neither the
        // flush nor the close runs.
        os.flush();
        if (closeStream) {
            os.close();
        }

    }
}
