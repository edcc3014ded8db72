/*
 * Queues messages that must reach the server and sends them when dispatchAll is given a client.
 * ClickTasks are written to SQLite through ClickStore so they survive restarts, while all other
 * messages wait in an in-memory list. One lock guards the list and the store's inserts and
 * deletes.
 */
package com.alibaba.cchannel.kernel.task;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.kernel.persistence.AttachStore;
import com.alibaba.cchannel.kernel.persistence.sqlite.ClickStore;
import com.alibaba.cchannel.kernel.persistence.sqlite.DBOpenHelper;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;
import com.alibaba.cpush.client.ProtocolClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 离线消息管理器
 * 
 *
 */
public final class OfflineTaskManager {

	/**
	 * Holds only non-click messages; they are lost if the process ends.
	 */
	private List<ChannelMessage> pendingTasks;

	private ClickStore clickStore;

	private AttachStore attachStore;
	
	private Object lock = new Object();

	private final Context context;
	
	public OfflineTaskManager(Context context) {
		this.pendingTasks = new ArrayList<ChannelMessage>();
		this.context = context;
		//初始化SQLite
		DBOpenHelper dbOpenHelper = 
			new DBOpenHelper(context, DynamicLibLoaderUtils.getCachePath(context).getAbsolutePath()
				+ File.separator + "database" + File.separator
				+ "cpush_data.db");
		clickStore = new ClickStore(dbOpenHelper);
		this.attachStore = new AttachStore(context);
		Log.i("CCP", "init sqlite db success");
	}

	public final AttachStore getAttachStore() {
		return this.attachStore;
	}

	/**
	 * 添加任务
	 * 
	 * @param task
	 */
	public final OfflineTaskManager addTask(final ChannelMessage task) {
		Log.i("CCP", "OfflineTaskManager: add task ...");
		synchronized (lock) {
			if (task instanceof ClickTask) {
				ClickTask clickTask = (ClickTask) task;
				clickStore.insert(clickTask);
			} else {
				this.pendingTasks.add(task);
			}
		}
		return this;
	}

	/**
	 * 分发任务
	 * 
	 * @param client
	 * @param notifyHandler
	 */
	public final void dispatchAll(final ProtocolClient client, final Handler notifyHandler) {
		List<ChannelMessage> tasks;
		synchronized (lock) {
			// Copied under the lock so the posted runnables can remove from pendingTasks while
			// this loop runs.
			tasks = new ArrayList<ChannelMessage>(this.pendingTasks);
		}
		
		//把sqlite中的数据加进内存
		List<ClickTask> result = clickStore.queryAll();
		if (result != null && result.size() > 0) {
			tasks.addAll(result);
		}

		for (final ChannelMessage message : tasks) {
			// Each task runs later on the handler's thread and is removed only after execute
			// returns, so a task that throws stays queued for the next dispatchAll.
			notifyHandler.post(new Runnable() {
				public void run() {
					try {
						message.execute(client);
						synchronized(lock) {
							if (message instanceof ClickTask) {
								ClickTask clickTask = (ClickTask) message;
								clickStore.delete(clickTask.getId());
							} else {
								pendingTasks.remove(message);
							}
						}
					} catch (Throwable e) {
						Log.e("CCP", "ex", e);
					}
				}
			});
		}
	}

}
