/*
 * Creates a dex class loader over the given path, with the app's class loader as parent, then
 * loads the named class and creates it through its no-argument constructor as a ServiceKernel. A
 * missing class, a failing constructor or a failed cast is logged and returns null.
 */
package com.alibaba.cchannel.core;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;

import java.io.File;

/**
 * 通道内核动态加载ClassLoader处理器，主要通过ClassLoader对jar包进行隔离以便实现动态加载升级能力
 * 
 */
final class KernelLoader {
    private static ClassLoader loader = null;

    public static ServiceKernel loadKernel(Context context, File path, String kernelClassName) {
        ServiceKernel kernel = null;
        loader = DynamicLibLoaderUtils.createDexClassLoader(context, path, context.getClassLoader());
        if (loader != null) {
            try {
                Class<?> kernelClass = loader.loadClass(kernelClassName);
                kernel = (ServiceKernel) kernelClass.newInstance();
            } catch (Throwable e) {
                Log.e("ServiceFactory", "failed to load class", e);
                return null;
            }
        }
        return kernel;
    }
}
