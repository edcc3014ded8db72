/*
 * Persists notification click records in the SQLite table "notication_click" so they survive until
 * they are acknowledged to the server. OfflineTaskManager inserts one row per ClickTask, reads
 * rows back with queryAll to send them, and deletes each row by its id once it is sent.
 */
package com.alibaba.cchannel.kernel.persistence.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.cchannel.kernel.task.ClickTask;

import java.util.ArrayList;
import java.util.List;

public final class ClickStore {

	private DBOpenHelper dbHelper;
	private static ClickStore instance = null;

	public ClickStore(DBOpenHelper dbOpenHelper) {
		this.dbHelper = dbOpenHelper;
	}

	public final void insert(ClickTask clickTask) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		try {
			ContentValues value = new ContentValues();
			// The message id goes into the uid column; queryAll reads it back into messageId.
			value.put(DBOpenHelper.COLUMN_UID.name, clickTask.getMessageId()); // uid
			value.put(DBOpenHelper.COLUMN_TYPE.name, clickTask.getType()); // 消息类型
			value.put(DBOpenHelper.COLUMN_TIMESTAMP.name, clickTask.getTimestamp()); // 时间戳
			value.put(DBOpenHelper.COLUMN_APP_ID.name, clickTask.getAppId());
			db.insert("notication_click", null, value);
		} catch (Throwable caught) {
			Log.e("insert", "save", caught);
		}
	}

	public final void delete(Long id) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		String whereClause = "id=?";
		String[] whereArgs = { id.toString() };
		db.delete("notication_click", whereClause, whereArgs);

	}

	public final List<ClickTask> queryAll() {
		List<ClickTask> result = new ArrayList<ClickTask>();
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		String[] args = new String[0];
		Cursor c = null;
		try {
			c = db.rawQuery(
					DBOpenHelper.buildQuery(1000, new DBOpenHelper.Order(DBOpenHelper.COLUMN_ID, DBOpenHelper.Order.Type.ASC)), args);

			while (c.moveToNext()) {
				ClickTask msg = new ClickTask();
				msg.setId(c.getInt(DBOpenHelper.COLUMN_ID.index));
				msg.setMessageId(c.getLong(DBOpenHelper.COLUMN_UID.index));
				// type is stored as a number and narrowed back to a byte.
				msg.setType((byte) c.getLong(DBOpenHelper.COLUMN_TYPE.index));
				msg.setTimestamp(c.getLong(DBOpenHelper.COLUMN_TIMESTAMP.index));
				msg.setAppId(c.getInt(DBOpenHelper.COLUMN_APP_ID.index));
				result.add(msg);
			}
			return result;
		} catch (Exception caught) {
			Log.e("CCP", "getMessageList", caught);
			// Callers get null on failure, as distinct from an empty list when the table has no
			// rows.
			return null;
		} finally {
			if (c != null)
				c.close();
		}

	}

}
