/*
 * Loads a code package from a file through DexClassLoader, and refreshes that file from a resource
 * bundled on the classpath. createDexClassLoader copies the given library to sdkKernel.apk in the
 * app-private "tmpAPK" directory. It then builds a DexClassLoader on that copy, with the private
 * "dex" directory as the optimized output. updateSDKKernelFromInnerLib writes the bundled
 * "/latest_sdk.dpk" to latest_sdk.apk under the "aliyun" directory from FileUtils, then can
 * restart the process through SystemUtils. Failures are logged rather than thrown.
 */
package com.alibaba.cchannel.utils;

import android.content.Context;
import android.util.Log;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class DynamicLibLoaderUtils {
    
    public static DexClassLoader createDexClassLoader(Context context, File libPath, ClassLoader parent) {
        // Stays null if any step throws, so callers must check the returned loader for null.
        DexClassLoader dexClassloader = null;
        try {
            // 释放dex到应用私有目录的dex下
            File optimizedDexOutputPath = context.getDir("dex", Context.MODE_PRIVATE);

            // 删除已有的dex目录
            if (optimizedDexOutputPath.exists() && optimizedDexOutputPath.canWrite()) {
                // File.delete removes a directory only when it is empty; the later getDir call
                // recreates the directory if it was removed.
                optimizedDexOutputPath.delete();
            }
            
            File realAPK = generateRealSDKKernelFile(context, libPath);

            optimizedDexOutputPath = context.getDir("dex", Context.MODE_PRIVATE);

            // The null library search path gives the loader no native library directory.
            dexClassloader = new DexClassLoader(realAPK.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(),
                    null, parent);
        } catch (Throwable e) {
            Log.e("DynamicLibLoaderUtils", "failed to load third part lib.", e);
        }
        return dexClassloader;
    }

    public static void extractInnerLib(File sdkCachePath) throws Exception {
        // An absolute path, so the resource is looked up from the classpath root; the .dpk bytes
        // are written unchanged to the caller's file.
        InputStream inputStream = DynamicLibLoaderUtils.class.getResourceAsStream("/latest_sdk.dpk");

        FileOutputStream outputStream = new FileOutputStream(sdkCachePath);
        FileUtils.copyStream(inputStream, outputStream);
        inputStream.close();
    }

    public static File getSDKCachePath(Context context) {
        File sdkCacheDir = getCachePath(context);

        if (sdkCacheDir != null) {
            // Returns null when no cache directory is available; extractInnerLib then fails
            // creating the FileOutputStream, and updateSDKKernelFromInnerLib logs that.
            return new File(sdkCacheDir.getAbsolutePath() + File.separator + "latest_sdk.apk");
        } else {
            return null;
        }
    }

    public static File getCachePath(Context context) {
        return FileUtils.getExternalStoragePublicDirectory(context, "aliyun");
    }

    /**
     * 从内嵌的lib中更新当前 service container 的 kernel
     *
     * @param context
     * @param needRestart 更新后是否重启自身
     */
    public static void updateSDKKernelFromInnerLib(Context context, boolean needRestart) {
        try {
            Log.i("CloudChannel", "ServiceContainer:  try to update sdk kernel ...");

            File targetCachePath = getSDKCachePath(context);
            DynamicLibLoaderUtils.extractInnerLib(targetCachePath);

            // Reached only when extraction did not throw, so a failed copy never triggers a
            // restart.
            if (needRestart) {
                SystemUtils.restartSelf(context);
            }
        } catch (Exception e) {
            Log.e("CloudChannel", "DynamicLibLoaderUtils: failed update local sdk kernel ...");
        }
    }
    
    /**
     * Reads the whole library into memory and then writes it out; FileOutputStream truncates, so
     * each call overwrites the previous sdkKernel.apk.
     */
    private static File generateRealSDKKernelFile(Context context, File libPath) throws IOException {
        File tmpAPK = context.getDir("tmpAPK", Context.MODE_PRIVATE);

        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        FileUtils.copyStream(new FileInputStream(libPath), bout, false);

        byte[] bytes = bout.toByteArray();
        bout.close();

        File realAPK = new File(tmpAPK.getAbsolutePath() + File.separator + "sdkKernel.apk");
        FileUtils.copyStream(new ByteArrayInputStream(bytes), new FileOutputStream(realAPK));
        
        return realAPK;
    }
}
