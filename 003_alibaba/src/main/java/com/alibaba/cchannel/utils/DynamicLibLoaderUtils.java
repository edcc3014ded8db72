/*
 * Copies a bundled SDK package into external cache storage and loads a copy of it through a
 * DexClassLoader. extractInnerLib writes the resource to the path from getSDKCachePath.
 * updateSDKKernelFromInnerLib chains these two and can then restart the process.
 * createDexClassLoader later reads a given lib file, rewrites it as sdkKernel.apk in the
 * app-private tmpAPK directory through generateRealSDKKernelFile, and passes that file and the
 * private dex directory to the loader. Failures are logged rather than thrown, so callers get a
 * null loader or a missing file.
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

public class DynamicLibLoaderUtils {

    private static final String TAG = DynamicLibLoaderUtils.class.getSimpleName();

    /**
     * Returns null when any step throws, since every Throwable is caught and only logged, so
     * callers must check the result before loading classes.
     */
    public static DexClassLoader createDexClassLoader(Context context, File libPath, ClassLoader parent) {

        DexClassLoader dexClassloader = null;

        try {
            //[说明]:delete old optimized dex file
            File optimizedDexOutputPath = context.getDir("dex", Context.MODE_PRIVATE);
            if (optimizedDexOutputPath.exists() && optimizedDexOutputPath.canWrite()) {
                optimizedDexOutputPath.delete();
            }

            //[说明]: generate the sdk kernel apk and load it
            File realAPK = generateRealSDKKernelFile(context, libPath);
            // The directory handle is fetched again after the delete above so the loader gets a
            // path that getDir has created again if needed.
            optimizedDexOutputPath = context.getDir("dex", Context.MODE_PRIVATE);
            dexClassloader = new DexClassLoader(realAPK.getAbsolutePath(), optimizedDexOutputPath.getAbsolutePath(), null, parent);

        } catch (Throwable e) {

            Log.e("DynamicLibLoaderUtils", "failed to load third part lib.", e);
        }

        return dexClassloader;
    }

    /**
     * Extracts the bundled sdk package to the given path.
     *
     * @param sdkCachePath the target file of the extracted sdk.
     */
    public static void extractInnerLib(File sdkCachePath) {

        InputStream inputStream = null;

        try {
            // The leading slash makes the lookup start at the classpath root rather than in this
            // class's package.
            inputStream = DynamicLibLoaderUtils.class.getResourceAsStream("/latest_sdk.dpk");

            FileOutputStream outputStream = new FileOutputStream(sdkCachePath);
            // Only IOException is caught here, so a null target path raises NullPointerException
            // from FileOutputStream and it reaches the caller.
            FileUtils.copyStream(inputStream, outputStream);
        } catch (IOException e) {
            Log.e(TAG, "extract sdk error");
        } finally {
            close(inputStream);
        }
    }

    /**
     * Returns null when getCachePath yields no directory; passing that to extractInnerLib makes it
     * throw.
     */
    public static File getSDKCachePath(Context context) {

        File sdkCacheDir = getCachePath(context);

        if (sdkCacheDir != null) {
            return new File(sdkCacheDir.getAbsolutePath() + File.separator + "latest_sdk.apk");
        }

        return null;
    }

    public static File getCachePath(Context context) {

        return FileUtils.getExternalStoragePublicDirectory(context, "aliyun");
    }

    /**
     * 从包内部抽取内置的SDK文件到本地缓存目录。
     */
    public static void updateSDKKernelFromInnerLib(Context context, boolean needRestart) {

        try {
            //[说明]: 抽取最新的SDK到本地的缓存目录并按需重启
            Log.i("CCP", "ServiceContainer:  try to update sdk kernel ...");
            // A null cache path makes extractInnerLib throw, the catch below logs it, and the
            // restart is then skipped.
            DynamicLibLoaderUtils.extractInnerLib(DynamicLibLoaderUtils.getSDKCachePath(context));

            //[说明]: 重启
            if (needRestart) {
                SystemUtils.restartSelf(context);
            }

        } catch (Exception e) {
            Log.e("CCP", "DynamicLibLoaderUtils: failed update local sdk kernel ...");
        }
    }

    /**
     * Reads the whole file at libPath into memory, then writes the bytes out as
     * tmpAPK/sdkKernel.apk and returns that file; each call truncates and overwrites the previous
     * copy.
     */
    private static File generateRealSDKKernelFile(Context context, File libPath) throws IOException {

        //[说明]: create out the tmp file path ...
        File tmpAPK = context.getDir("tmpAPK", Context.MODE_PRIVATE);

        //[说明]: read the sdk kernel bytes
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        FileUtils.copyStream(new FileInputStream(libPath), bout, false);
        byte[] bytes = bout.toByteArray();
        bout.close();

        //[说明]: create out the tmp sdk kernel file ...
        File realAPK = new File(
                tmpAPK.getAbsolutePath() + File.separator + "sdkKernel.apk");
        FileUtils.copyStream(new ByteArrayInputStream(bytes), new FileOutputStream(realAPK));

        return realAPK;
    }

    /**
     * Close stream.
     *
     * @param closeable Stream to close.
     */
    public static void close(Closeable closeable) {
        // Null is accepted so finally blocks can pass streams that were never opened.
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException exp) {
                Log.e(TAG, "Could not close stream", exp);
            }
        }
    }
}
