/*
 * Finds the package that runs the service class named by SERVICE_CLASSNAME. It scans running
 * services from ActivityManager and returns the package of the first match, or an empty string if
 * none matches.
 */
package com.alibaba.cchannel.util;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.Context;

import java.util.List;

public final class ServiceProcessFinder {

	private static final String SERVICE_CLASSNAME = "com.alibaba.cchannel.core.ServiceContainer";

	public static String findServicePackageName(Context context) {
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);

		// Only the first 100 running services are returned, so a match outside that list is
		// reported as "".
		List<RunningServiceInfo> list = manager.getRunningServices(100);
		if (list.size() <= 0) {
			return "";
		}

		for (int i = 0; i < list.size(); i++) {
			RunningServiceInfo info = list.get(i);

			if (info.service.getClassName().equals(SERVICE_CLASSNAME)) {
				return list.get(i).service.getPackageName();
			}
		}

		return "";
	}
}
