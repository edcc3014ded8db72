package com.alibaba.cchannel.kernel;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.alibaba.cpush.client.ChannelException;

/**
 * Network Task Executing Helper .
 * 
 */
final class NetworkTaskHelper {

	/** Power Manager **/
	private PowerManager powerManager;

	/**
	 * Constructor - 初始化需要ChannelService，以ChannelService取Context
	 * 
	 * @param service
	 *            ChannelService
	 */
	public NetworkTaskHelper(ChannelService service) {
		this.powerManager = (PowerManager) service.getContext().getSystemService(Context.POWER_SERVICE);
	}

	/**
	 * Execute Network Task in a new thread .
	 * 
	 * @param task
	 *            需要被执行的网络任务
	 */
	public final void execute(final NetworkTask task, final String threadName) {
		// Each task gets its own thread; threadName only tags the wake lock.
		new Thread(new Runnable() {
			@Override
			public void run() {
				PowerManager.WakeLock wakeLock = powerManager.newWakeLock(
						PowerManager.PARTIAL_WAKE_LOCK, threadName);
				try {
					try {
						// A failed acquire is ignored, so the task still runs, only without the
						// wake lock.
						wakeLock.acquire();
					} catch (Throwable ignored) {
					}
					// Only ChannelException reaches onError; any other failure is only logged.
					task.execute();
				} catch (ChannelException exception) {
					task.onError(exception);
				} catch (Throwable thrown) {
					Log.e("CCP:NetTaskHelper",
							"fail to invoke networkTask:" + task, thrown);
				} finally {
					try {
						// Runs on every path. Errors such as releasing a lock that was never
						// acquired are swallowed.
						wakeLock.release();
					} catch (Throwable ignored) {
					}
				}
			}
		}, "(NetworkTaskHelper): executeNetworkTask").start();
	}

	/**
	 * Interface for Network Task .
	 * 
	 */
	static interface NetworkTask {

		/**
		 * Run Network Task ; In the network task, this is application code
		 * responible for any IO or other so-called long-time operation
		 * 
		 * @throws ChannelException
		 * 
		 */
		public void execute() throws ChannelException;

		/**
		 * A error occured ;
		 * 
		 * @param exception
		 *            Exception
		 */
		public void onError(ChannelException exception);
	}

}
