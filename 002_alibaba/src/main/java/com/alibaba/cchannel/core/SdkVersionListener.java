/*
 * Reacts to a kernel's version change by downloading a new SDK into the container's lib file. When
 * the download succeeds, it restarts the app.
 */
package com.alibaba.cchannel.core;

import android.content.Context;
import android.util.Log;

import com.alibaba.cchannel.core.support.HttpConnectionManager;
import com.alibaba.cchannel.utils.SystemUtils;

final class SdkVersionListener implements VersionListener{

	final ServiceContainer container;

	SdkVersionListener(ServiceContainer container){
		this.container = container;
	}

	@Override
	public void onVersionChanged(String version) {
		// 更新服务
		Log.w("CCP:ServiceContainer", "ServiceContainer: try to download SDK ");
		// The version string is used directly as the download URL.
		final String url = version;
		final Context applicationContext = container.getApplicationContext();

		// 2G或未知网络时不更新
		if (SystemUtils.is2G(applicationContext) || SystemUtils.isUnknowNetwork(applicationContext)) {
			return;
		}

		HttpConnectionManager manager = new HttpConnectionManager();
		// The target is container.libFile, the file ServiceContainer.onCreate loads the external
		// kernel from, so the restart that follows success runs onCreate again with the downloaded
		// file.
		manager.downloadResource(url, container.libFile, new HttpConnectionManager.DownloadCallback() {

			@Override
			public void onSuccess() {
				Log.w("CCP:ServiceContainer", "ServiceContainer: update SDK success");
				SystemUtils.restartSelf(applicationContext);
			}

			@Override
			public void onFailure(Exception e) {
				Log.e("CCP:ServiceContainer", "ServiceContainer: update SDK failed", e);
			}

		});
	}

}
