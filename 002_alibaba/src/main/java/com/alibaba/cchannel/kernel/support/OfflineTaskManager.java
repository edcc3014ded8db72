/*
 * Queues work that must run once the channel client is available. ReportTask instances are written
 * to SQLite through MsgSqliteService and survive restarts, while other OfflineTask types sit in an
 * in-memory list. executeOfflineTask gathers both kinds and posts each one to a Handler. A task
 * leaves its store only after execute returns normally, so a task that throws stays queued for the
 * next run; taskLock guards add and remove.
 */
package com.alibaba.cchannel.kernel.support;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.alibaba.cchannel.kernel.persistence.AttachService;
import com.alibaba.cchannel.kernel.persistence.sqlite.DBOpenHelper;
import com.alibaba.cchannel.kernel.persistence.sqlite.MsgSqliteService;
import com.alibaba.cchannel.utils.DynamicLibLoaderUtils;
import com.alibaba.cpush.client.CloudChannelClient;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class OfflineTaskManager {
	private final Context context;
	private MsgSqliteService msgSqliteService;
	private AttachService attachService;
	private Object taskLock = new Object();
	private List<OfflineTask> taskLists = new ArrayList<OfflineTask>();

	public OfflineTaskManager(Context context) {
		this.context = context;

		DBOpenHelper dbOpenHelper = new DBOpenHelper(context, getDbPath());
		msgSqliteService = new MsgSqliteService(dbOpenHelper);
		attachService = new AttachService(context);
		
		Log.i("CloudChannel","init sqlite db success");
	}

	public AttachService getAttachService() {
		return attachService;
	}

	public MsgSqliteService getMsgSqliteService() {
		return msgSqliteService;
	}

	private String getDbPath() {
		// Places the database at database/cpush_data.db under the cache directory from
		// DynamicLibLoaderUtils.
		return DynamicLibLoaderUtils.getCachePath(context).getAbsolutePath()
				+ File.separator + "database" + File.separator
				+ "cpush_data.db";
	}

	public OfflineTaskManager addTask(OfflineTask task) {
		Log.i("CloudChannel","OfflineTaskManager: add task ...");
		synchronized (taskLock) {
			add(task);
		}
		return this;
	}

	private void add(OfflineTask task) {
		if (task instanceof ReportTask) {
			ReportTask reportTask = ((ReportTask) task);
			msgSqliteService.save(reportTask);
		} else {
			taskLists.add(task);
		}
	}

	private void remove(OfflineTask task) {
		if (task instanceof ReportTask) {
			ReportTask reportTask = ((ReportTask) task);
			// Deletes by the task's row id, which getMessageList sets from the table.
			msgSqliteService.remove(reportTask.getId());
		} else {
			taskLists.remove(task);
		}
	}

	public void executeOfflineTask(final CloudChannelClient client,
			Handler handler) {
		// Copies the in-memory list so removals made by finished tasks do not disturb this loop;
		// reports are capped at the 1000 oldest rows per call.
		List<OfflineTask> tmpTasks = new ArrayList<OfflineTask>(taskLists);
		List<ReportTask> list = msgSqliteService.getMessageList(1000);
		if (list != null && list.size() > 0){
			tmpTasks.addAll(list);
		}

		for (final OfflineTask task : tmpTasks) {
			// Tasks run on the handler's thread in the order posted: in-memory tasks first, then
			// reports by ascending id.
			handler.post(new Runnable() {
				@Override
				public void run() {
					try {
						task.execute(client);
						synchronized (taskLock) {
							remove(task);
						}
					} catch (Throwable ex) {
						Log.e("CloudChannel", "ex", ex);
					}
				}
			});
		}
	}

}
