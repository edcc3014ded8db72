/*
 * Builds a class loader over a dex-carrying lib file and instantiates the named ServiceKernel
 * class from it. It returns null when either step fails.
 */
package com.alibaba.cchannel.core;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.utils.DynamicLibLoader;

import java.io.File;

final class DynamicLoader {

	private static ClassLoader classLoader;

	public static ServiceKernel loadService(Context context, File libFile, String serviceCls){
		ServiceKernel service = null;
		// Each call replaces the static loader.
		classLoader = DynamicLibLoader.loadDexFromApk(context, libFile, context.getClassLoader());
		if(classLoader != null){
			try {
				// newInstance needs a public no-argument constructor. A missing class or a failed
				// cast also lands in the catch.
				service = (ServiceKernel)classLoader.loadClass(serviceCls).newInstance();
			} catch (Throwable e) {
				Log.e("ServiceFactory", "failed to load class", e);
				return null;
			}
		}
		return service;
	}

}
