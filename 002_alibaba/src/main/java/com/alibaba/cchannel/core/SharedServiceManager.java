/*
 * Starts and binds the shared push service using data from a SharedServiceConnection, extracting
 * the bundled SDK library first when needed. From construction until destroy it also watches for
 * removed packages. For each one that is really uninstalled, it broadcasts a detach notice naming
 * that package.
 */
package com.alibaba.cchannel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.util.Log;

import com.alibaba.cchannel.CloudChannelConstants;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public class SharedServiceManager {

	private SharedServiceConnection sharedServiceConnection;

	private String mainPackage;

	private Context context;

	private AtomicBoolean startingWithLinkToDeath = new AtomicBoolean(false);

	private final BroadcastReceiver uninstallReceiver;

	public SharedServiceManager(final Context ctx) {
		this.context = ctx;
		uninstallReceiver = new BroadcastReceiver() {

			@Override
			public void onReceive(Context context, Intent intent) {
				// The data string has the form package:<name>, so removing the prefix leaves the
				// bare package name.
				String packageName = intent.getDataString().replace("package:", "");
				// An update also removes the package first; it stays installed.
				if (packageName.equals(ctx.getPackageName()) || intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) {
					return;
				} else {
					Intent detachIntent = new Intent("com.alibaba.cpush.app.detach");
					try {
						detachIntent.putExtra("packageName", packageName);
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1){
							// Lets the broadcast reach apps that are in the stopped state; the
							// flag exists only from API 12.
							detachIntent.setFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
						}
						ctx.sendBroadcast(detachIntent);
					} catch (Exception e) {
						Log.e("CloudChannel","detachIntent"+e);
					}
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter(
				Intent.ACTION_PACKAGE_REMOVED);
		intentFilter.addDataScheme("package");
		ctx.registerReceiver(uninstallReceiver, intentFilter);
	}

	public void startSharedService(final SharedServiceConnection sharedServiceConn) {

		ServiceContainer.ProductionModel model = ServiceContainer.getProductionModel(context, ServiceContainer.class);
		File libSdkFile = DynamicLibLoaderUtils.getSDKCachePath(context);
		// Extraction happens only for release builds with dynamic loading enabled, and only when
		// the cached file is missing or unreadable. A failed extraction is only logged and the
		// service is still started.
		if (CloudChannelConstants.isEnableDynamicLib() && model == ServiceContainer.ProductionModel.RELEASE) {
			if (libSdkFile == null || !libSdkFile.canRead()) {
				try {
					DynamicLibLoaderUtils.extractInnerLib(libSdkFile);
				} catch (Exception e) {
					Log.w("CloudChannel","SharedServiceManager: extract sdk to (" + libSdkFile + ")");
				}
			}
		}

		doStartSharedService(sharedServiceConn);
	}

	private void doStartSharedService(SharedServiceConnection conn) {
		this.sharedServiceConnection = conn;

		Intent serviceIntent = new Intent();
		serviceIntent.setAction(conn.getAction());
		serviceIntent.putExtra("sid", conn.getSID());
		serviceIntent.putExtra("appID", conn.getAppID());
		serviceIntent.putExtra("platformKey", conn.getPlatformId());
		serviceIntent.putExtra("account", conn.getAppAccount());
		
		// Starting before binding keeps the service running after this side unbinds; with
		// BIND_AUTO_CREATE alone its life would be tied to the binding.
		context.startService(serviceIntent);
		context.bindService(serviceIntent, conn, Context.BIND_AUTO_CREATE);
	}

	public void setMainPackage(String mainPackage) {
		this.mainPackage = mainPackage;
	}

	public void setStartingWithLinkToDeath(boolean startingWithLinkToDeath) {
		this.startingWithLinkToDeath.set(startingWithLinkToDeath);
	}

	/**
	 * Each step swallows its own errors, so a failed unregister does not stop the unbind.
	 */
	public void destroy() {
		try {
			context.unregisterReceiver(uninstallReceiver);
		} catch (Throwable e) {
		}
		try {
			if (sharedServiceConnection != null) {
				context.unbindService(sharedServiceConnection);
			}
		} catch (Throwable e) {
		}
	}

	/**
	 * Valid only after startSharedService has stored a connection; before that these getters throw
	 * NullPointerException.
	 */
	public int getAppId() {
		return sharedServiceConnection.getAppID();
	}

	public String getSID() {
		return sharedServiceConnection.getSID();
	}

	public int getPlatformId() {
		return sharedServiceConnection.getPlatformId();
	}

}
