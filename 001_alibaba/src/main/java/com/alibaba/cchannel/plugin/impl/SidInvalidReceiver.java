/*
 * Handles the session-id-invalid broadcast by fetching a new session id on a worker pool and
 * handing it to the push service, but only in the master process or in the app the broadcast names
 * as its package.
 */
package com.alibaba.cchannel.plugin.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.alibaba.cchannel.session.plugin.SessionContext;
import com.alibaba.cchannel.session.plugin.SessionService;
import com.alibaba.cchannel.utils.ThreadPoolFactory;

final class SidInvalidReceiver extends BroadcastReceiver
{
	final ChannelHelper helper;

	SidInvalidReceiver(ChannelHelper helper)
	{
		this.helper = helper;
	}

	public final void onReceive(Context context, Intent intent) {
		String hostPackageName = intent.getPackage();
		// Any other action is ignored.
		if ("com.alibaba.cchannel.action.CHANNEL_SID_INVALID".equals(intent.getAction())) {
			CloudPushServiceImpl instance = CloudPushServiceImpl.getInstance();
			if (Log.isLoggable("CCP:CCHelper", Log.INFO)) {
				Log.i("CCP:CCHelper", "hostPackageName" + hostPackageName + " , context packageName:"
						+ context.getApplicationInfo().packageName);
			}

			// getPackage is null for broadcasts without an explicit package, and equals(null) is
			// false, so then only the master check lets the refresh through.
			if ((instance.isMaster(context))
					|| (context.getApplicationInfo().packageName.equals(hostPackageName))) {
				SessionService service = (SessionService) SessionContext.appContext.getService(
						SessionService.class, null);
				// Nothing happens when the session service is absent or not initialised; the fetch
				// runs on the pool so onReceive returns without waiting for it.
				if ((service != null) && (service.isInit()))
					ThreadPoolFactory.getMultiThreadPool().execute(new Runnable() {
						public void run() {
							try {
								// A missing extra means a forced refresh.
								boolean force = intent.getBooleanExtra("force", true);
								String sid = service.getSid(force, null);
								if (Log.isLoggable("CCP:CCHelper", Log.INFO)) {
									Log.i("CCP:CCHelper", "fetch new sid by force:" + force);
								}
								// A null or blank id keeps the current one, so updateSID only ever
								// receives a non-blank value.
								if (sid == null || sid.trim().equals("")) {
									Log.e("CCP:CCHelper",
											"fail to fetch sid by SessionService.getSid()");
									return;
								}
								instance.updateSID(sid);
							} catch (Exception e) {
								Log.e("CCP",
										"Failed to fetch sid. CloudChannel will be disabled!", e);
							}
						}
					});
			}
		}
	}
}
