/*
 * Stores pending report tasks as rows of the "notication_click" table reached through
 * DBOpenHelper, and reads them back in id order for OfflineTaskManager. That class saves a report
 * here when it is queued, fetches a batch with getMessageList, and deletes each row by id once it
 * has run. Reads map columns by the fixed columnIndex values of DBOpenHelper's column descriptors,
 * so those indexes must match the table's column order for "SELECT *".
 */
package com.alibaba.cchannel.kernel.persistence.sqlite;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.alibaba.cchannel.kernel.support.ReportTask;

import java.util.ArrayList;
import java.util.List;

public class MsgSqliteService {
	private DBOpenHelper dbOpenHelper;
	private static MsgSqliteService instance = null;

	public MsgSqliteService(DBOpenHelper dbOpenHelper) {
		this.dbOpenHelper = dbOpenHelper;
	}

	/**
	 * Insert errors are only logged, so a report that fails to store is lost without notice to the
	 * caller; the row id that the table assigns is not copied back onto reportTask.
	 */
	public  void save(ReportTask reportTask) {
		SQLiteDatabase sqliteDatabase = dbOpenHelper.getWritableDatabase();
		try {
			ContentValues insertValues = new ContentValues();
			insertValues.put(DBOpenHelper.MSG_ID_COLUMN.columnName,reportTask.getMsgId());
			insertValues.put(DBOpenHelper.MSG_STATUS_COLUMN.columnName, reportTask.getStatus());
			insertValues.put(DBOpenHelper.RUN_COUNT_COLUMN.columnName,reportTask.getRunCount());
			insertValues.put(DBOpenHelper.APPID_COLUMN.columnName, reportTask.getAppID());
			sqliteDatabase.insert("notication_click", null,insertValues);
	    } catch (Throwable e) {
	    	Log.e("insert", "save", e);
	    }
	}

	public void remove(Long id) {
		SQLiteDatabase sqliteDatabase = dbOpenHelper.getWritableDatabase();
		// Deletes by the id column; a null id throws NullPointerException from toString.
		sqliteDatabase.delete("notication_click", "id=?",new String[] { id.toString() });
	}

	public void removeAll() {
		SQLiteDatabase sqliteDatabase = dbOpenHelper.getWritableDatabase();
		// An empty where clause adds no WHERE condition, so every row is deleted.
		sqliteDatabase.delete("notication_click", "", null);
	}

	/**
	 * Matches the row by reportTask's id and rewrites all four value columns; a task with no
	 * stored row updates nothing.
	 */
	public void update(ReportTask reportTask) {
		SQLiteDatabase db = dbOpenHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(DBOpenHelper.MSG_ID_COLUMN.columnName,reportTask.getMsgId());
		values.put(DBOpenHelper.MSG_STATUS_COLUMN.columnName,reportTask.getStatus());
		values.put(DBOpenHelper.RUN_COUNT_COLUMN.columnName,reportTask.getRunCount());
		values.put(DBOpenHelper.MSG_APPID_COLUMN.columnName,reportTask.getAppID());
		db.update("notication_click", values, "id=?",
				(new String[] { reportTask.getId() + "" }));
	}

	public ReportTask find(Integer id) {
		SQLiteDatabase sqLiteDatabase = dbOpenHelper.getReadableDatabase();
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT * FROM ").append("notication_click")
				.append(" WHERE ")
				.append(DBOpenHelper.ID_COLUMN.columnName)
				.append(" = ?");
		Cursor cursor = sqLiteDatabase.rawQuery(sb.toString(),
				new String[] { Long.toString(id) });

		ReportTask reportTask;
		try {
			if (cursor.moveToFirst()) {
				reportTask = new ReportTask();

				reportTask.setId(cursor.getInt(DBOpenHelper.ID_COLUMN.columnIndex));
				reportTask.setMsgId(cursor.getLong(DBOpenHelper.MSG_ID_COLUMN.columnIndex));
				// The status is narrowed to a byte, so stored values outside -128..127 wrap; for
				// example, 300 becomes 44.
				reportTask.setStatus((byte) cursor.getLong(DBOpenHelper.MSG_STATUS_COLUMN.columnIndex));
				reportTask.setRunCount(cursor.getLong(DBOpenHelper.RUN_COUNT_COLUMN.columnIndex));
				reportTask.setAppID(cursor.getInt(DBOpenHelper.MSG_APPID_COLUMN.columnIndex));
				
			} else {
				// No row with that id yields null rather than an empty task.
				reportTask = null;
			}

			return reportTask;
		} finally {
			cursor.close();
		}
	}

	public List<ReportTask> getMessageList(int batchSize) {
		List<ReportTask> messages = new ArrayList<ReportTask>();
		SQLiteDatabase sqliteDatabase = dbOpenHelper.getReadableDatabase();
		Cursor cursor = null;
		try {
			// Selects the oldest rows first, at most batchSize of them, through
			// DBOpenHelper.createSelect with no filter.
			String selectQuery = DBOpenHelper.createSelect(null,batchSize,new DBOpenHelper.Order(DBOpenHelper.ID_COLUMN,DBOpenHelper.Order.Type.ASC));
 			cursor = sqliteDatabase.rawQuery(selectQuery, new String[] {});
			while (cursor.moveToNext()) {
				ReportTask reportTask = new ReportTask();
				reportTask.setId(cursor.getInt(DBOpenHelper.ID_COLUMN.columnIndex));
				reportTask.setMsgId(cursor.getLong(DBOpenHelper.MSG_ID_COLUMN.columnIndex));
				reportTask.setStatus((byte) cursor.getLong(DBOpenHelper.MSG_STATUS_COLUMN.columnIndex));
				reportTask.setRunCount(cursor.getLong(DBOpenHelper.RUN_COUNT_COLUMN.columnIndex));
				reportTask.setAppID(cursor.getInt(DBOpenHelper.MSG_APPID_COLUMN.columnIndex));
				messages.add(reportTask);
			}
			return messages;
		} catch (Exception ex) {
			Log.e("CloudChannel", "getMessageList", ex);
			// Any failure returns null rather than an empty list, so callers must check for null,
			// as OfflineTaskManager does.
			return null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	public int getCount() {
		SQLiteDatabase sqliteDatabase = dbOpenHelper.getReadableDatabase();
		// count(*) always yields exactly one row, so reading column 0 after moveToFirst gives 0
		// even on an empty table.
		Cursor cursor = sqliteDatabase.rawQuery("select count(*) from notication_click", null);
		try {
			cursor.moveToFirst();
			return cursor.getInt(0);
		} finally {
			cursor.close();
		}
	}
}
