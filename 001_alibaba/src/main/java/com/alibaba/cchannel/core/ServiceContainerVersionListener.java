/*
 * Version listener that the container hands to its kernel. Given a download URL, it fetches the
 * new library into the container's cachePath. On success it calls SystemUtils.restartSelf, and on
 * failure it only logs.
 */
package com.alibaba.cchannel.core;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.core.support.HttpConnectionManager;
import com.alibaba.cchannel.utils.SystemUtils;

import java.io.File;

/**
 * 
 * 升级侦听器，主要用来更新内部SDK时使用
 * 
 */
final class ServiceContainerVersionListener implements VersionListener {

	final ServiceContainer container;

	ServiceContainerVersionListener(ServiceContainer container) {
		this.container = container;
	}

	@Override
	public void onVersionChanged(final String downloadUrl) {
		Log.w("CCP:ServiceContainer", "ServiceContainer: try to download SDK ");
		// The application context outlives the service, so the download callback can still use it
		// after the service is destroyed.
		final Context context = container.getApplicationContext();
		// 如果非2G、且非未知网络拉取线上SDK
		if (!SystemUtils.is2G(context) && !SystemUtils.isUnknowNetwork(context)) {
			// On 2G or an unknown network type nothing is downloaded, and this listener schedules
			// no retry.
			new HttpConnectionManager().downloadResource(downloadUrl,
					container.cachePath,
					new HttpConnectionManager.DownloadCallback() {
						@Override
						public void onDownloaded(File file) {
							Log.w("CCP:ServiceContainer",
									"ServiceContainer: update SDK success");
							SystemUtils.restartSelf(context);
						}

						@Override
						public void onFailed(Exception e) {
							Log.e("CCP:ServiceContainer",
									"ServiceContainer: update SDK failed", e);
						}
					});
		}
	}

}
