/*
 * Creates DynamicService instances from an external dex library and lets callers run code with
 * that library's class loader as the thread context loader.
 */
package com.alibaba.cchannel.core;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;

import java.io.File;

class ServiceFactory {

	private static final String TAG = "ServiceFactory";

	/**
	 * Replaced on every createServiceFromExternalLib call, even with null, and read by
	 * switchToExternalClassloader.
	 */
	private static ClassLoader externalClassLoader;

	/**
	 * Returns the previous context loader, to be handed back to switchToMainClassloader; before
	 * any library is loaded the switch does nothing.
	 */
	public static ClassLoader switchToExternalClassloader() {
		ClassLoader mainClassLoader = Thread.currentThread()
				.getContextClassLoader();
		if (externalClassLoader != null) {
			Thread.currentThread().setContextClassLoader(externalClassLoader);
		}
		return mainClassLoader;
	}

	public static void switchToMainClassloader(ClassLoader mainClassLoader) {
		if (mainClassLoader != null) {
			Thread.currentThread().setContextClassLoader(mainClassLoader);
		}
	}

	public static DynamicService createServiceFromExternalLib(Context ctx,
			File jarPath, String className) {
		DynamicService stat = null;
		externalClassLoader = DynamicLibLoaderUtils.createDexClassLoader(ctx,
				jarPath, ctx.getClassLoader());

		if (externalClassLoader != null) {
			try {
				stat = (DynamicService) externalClassLoader.loadClass(className)
						.newInstance();
			} catch (Throwable e) {
				Log.e(TAG, "failed to load class", e);
				return null;
			}
		}
		return stat;
	}

}
