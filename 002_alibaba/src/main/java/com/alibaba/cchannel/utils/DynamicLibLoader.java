/*
 * Keeps a bundled SDK package in app-private storage and loads it into a DexClassLoader.
 * updateSdkKernel gets the target path from getLatestSdkFile, which creates the aliyun directory
 * through getSdkDir, writes the bundled resource there with extractBundledSdk, and may restart the
 * process. loadDexFromApk copies a given APK into a private temp directory and builds a class
 * loader over that copy. It returns null instead of throwing when any step fails.
 */
package com.alibaba.cchannel.utils;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DynamicLibLoader {

    private static final String TAG = DynamicLibLoader.class.getSimpleName();

    public static DexClassLoader loadDexFromApk(Context context, File sdkApk,
            ClassLoader parentClassLoader) {
        // Stays null when any step below throws, so callers must check for null rather than catch
        // an exception.
        DexClassLoader dexClassLoader = null;

        try {
            // 1. 清除可能已存在的dex
            File cachePath = context.getDir("dex", Context.MODE_PRIVATE);
            // File.delete removes only an empty directory, so a dex directory that still holds
            // files is left in place. The later getDir call returns the directory whether or not
            // it was removed.
            if (cachePath.exists() && cachePath.canWrite()) {
                cachePath.delete();
            }

            // 2. 将apk复制到本地再加载
            File tmpDir = context.getDir("tmpAPK", Context.MODE_PRIVATE);
            File localSdkApk = new File(tmpDir.getAbsolutePath() + File.separator + "sdkKernel.apk");

            // The whole APK is held in memory before it is written out. The false flag leaves os
            // open, so toByteArray still has its contents.
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            FileInputStream in = new FileInputStream(sdkApk);
            FileUtils.copyStream(in, os, false);

            byte[] bytes = os.toByteArray();
            os.close();

            ByteArrayInputStream bais = new ByteArrayInputStream(bytes);
            FileOutputStream output = new FileOutputStream(localSdkApk);
            // The two-argument copyStream closes output, so the local copy is complete on disk
            // before DexClassLoader reads it.
            FileUtils.copyStream(bais, output);

            // 3. 加载到classloader中
            File dexOutputDir = context.getDir("dex", Context.MODE_PRIVATE);

            // Loads from the local copy, not from sdkApk. The null library path means no native
            // library directory is given, and class lookups go to parentClassLoader first.
            dexClassLoader = new DexClassLoader(localSdkApk.getAbsolutePath(), dexOutputDir.getAbsolutePath(), null, parentClassLoader);
        } catch (Throwable t) {
            // Catching Throwable also covers linkage and memory errors, so this method never
            // throws.
            Log.e("DynamicLibLoaderUtils", "failed to load third part lib.", t);
        }

        return dexClassLoader;
    }

    /**
     * 从当前的jar文件中提取出SDK文件
     * @param targetFile SDK的目标文件
     */
    public static void extractBundledSdk(File targetFile) {
        InputStream input = null;
        try {
            // The name is resolved against the classpath root of the loader that loaded this
            // class.
            input = DynamicLibLoader.class.getResourceAsStream("/latest_sdk.dpk");
            FileOutputStream output = new FileOutputStream(targetFile);
            // On success copyStream closes output. input is closed in the finally block on every
            // path.
            FileUtils.copyStream(input, output);
        } catch (IOException e) {
            Log.e(TAG, "extract sdk error");
        } finally {
            closeQuietly(input);
        }
    }

    public static File getLatestSdkFile(Context context) {
        File sdkDir = getSdkDir(context);
        if (sdkDir != null) {
            return new File(sdkDir.getAbsolutePath() + File.separator + "latest_sdk.apk");
        }

        return null;
    }

    public static File getSdkDir(Context context) {
        String sdkDirName = "aliyun";
        // Created on first use under the app's private files directory. Repeated calls return the
        // same path.
        final File sdkDir = new File(context.getFilesDir(), sdkDirName);
        if (!sdkDir.exists()) {
            sdkDir.mkdirs();
        }
        return sdkDir;
    }

    /**
     * 提取内置的SDK文件，按需重启服务
     */
    public static void updateSdkKernel(Context context, boolean immediatelyAutoRestartSdk) {
        try {
            Log.i("CCP", "ServiceContainer:  try to update sdk kernel ...");

            // 解压sdk文件
            File latestSdkFile = DynamicLibLoader.getLatestSdkFile(context);
            // Overwrites any earlier file at that path. Extraction errors are logged inside
            // extractBundledSdk and do not stop the restart below.
            DynamicLibLoader.extractBundledSdk(latestSdkFile);

            // 重启sdk
            if (immediatelyAutoRestartSdk) {
                // The restart is requested only after the extraction call has returned.
                SystemUtils.restartSelf(context);
            }
        } catch (Exception e) {
            Log.e("CCP", "DynamicLibLoaderUtils: failed update local sdk kernel ...");
        }
    }

    /**
     * Used where a close failure must not hide the result of the copy. The failure is only logged.
     */
    private static void closeQuietly(final Closeable input) {
        if (input != null) {
            try {
                input.close();
            } catch (IOException e) {
                Log.e(TAG, "Could not close stream", e);
            }
        }
    }
}
