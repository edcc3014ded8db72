/*
 * Stores the bound account in a private preference file and delivers callback results on the
 * handler's thread. It also installs two broadcast receivers. One asks the push service's task
 * manager to dispatch pending work on the same handler when the channel reports CONNECTED. The
 * other refreshes the session id when it is reported invalid.
 */
package com.alibaba.cchannel.plugin.impl;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.core.task.RunnableCallback;
import com.alibaba.cchannel.push.receiver.CPushMessageReceiver;
import com.alibaba.cchannel.push.receiver.ChannelStatus;

final class ChannelHelper
{
	private static final String TAG = "CCP:CCHelper";
	private static final String PREFERENCE_NAME = "connection_info";

	private Context context;

	private Handler handler;
	private BroadcastReceiver sidReceiver;
	private CPushMessageReceiver pushReceiver;

	ChannelHelper(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	/**
	 * A null account is ignored and any stored one stays in place; commit writes synchronously
	 * before returning.
	 */
	final void saveAccount(String account)
	{
		if (account == null) {
			return;
		}
		Log.d("CCP", "save account:" + account);
		context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().putString("account", account)
				.commit();
	}

	/**
	 * Returns the empty string, not null, when nothing has been saved or after clearAccount.
	 */
	public final String getAccount()
	{
		String account = this.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).getString("account",
				"");
		Log.d("CCP", "get account:" + account);
		return account;
	}

	public final void clearAccount()
	{
		this.context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit().remove("account").commit();
	}

	/**
	 * Runs onSuccess with a null result on the handler's thread; anything the callback throws is
	 * logged there instead of reaching the looper.
	 */
	final void postSuccess(final RunnableCallback callback)
	{
		if (callback != null)
			this.handler.post(new Runnable() {
				public final void run() {
					try {
						callback.onSuccess(null);
					} catch (Throwable e) {
						Log.e(TAG, "fail to call callback.onSuccess:" + callback
								+ " by result:null", e);
					}
				}
			});
	}

	/**
	 * With a callback the failure is delivered later on the handler; with none, the exception is
	 * rethrown at once on the calling thread, wrapped in a RuntimeException.
	 */
	final void postFailure(final RunnableCallback callback,
			final Exception exception)
	{
		if (callback != null)
			this.handler.post(new Runnable() {
				public final void run() {
					try {
						callback.onFailed(exception);
					} catch (Throwable e) {
						Log.e(TAG, "fail to call callback.onFailed:" + callback
								+ " by exception:" + exception, e);
					}
				}
			});
		else {
			throw new RuntimeException(exception);
		}
	}

	/**
	 * Receivers are created once and reused by later calls, but each call registers them again
	 * with fresh filters.
	 */
	final void registerReceivers() {
		if (this.pushReceiver == null) {
			this.pushReceiver = new CPushMessageReceiver()
			{
				protected final void onChannelStatusChanged(Context context,
						ChannelStatus channelStatus) {
					if (channelStatus == ChannelStatus.CONNECTED)
						CloudPushServiceImpl.getInstance()
								.getRunnableTaskManager().dispatchPending(ChannelHelper.this.handler);
				}
			};
		}
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.alibaba.cchannel.action.CHANNEL_STATUS");
		intentFilter.addAction("com.alibaba.cchannel.action.APP_INFO_SYNC");
		this.context.registerReceiver(this.pushReceiver, intentFilter);
		if (this.sidReceiver == null) {
			this.sidReceiver = new SidInvalidReceiver(this);
		}
		intentFilter = new IntentFilter();
		intentFilter.addAction("com.alibaba.cchannel.action.CHANNEL_SID_INVALID");
		this.context.registerReceiver(this.sidReceiver, intentFilter);
	}

	/**
	 * Only receivers that were ever created are unregistered; Android rejects unregistering one
	 * that is not currently registered, so this should follow a matching registerReceivers.
	 */
	final void unregisterReceivers() {
		if (this.pushReceiver != null) {
			this.context.unregisterReceiver(this.pushReceiver);
		}
		if (this.sidReceiver != null)
			this.context.unregisterReceiver(this.sidReceiver);
	}
}
