/*
 * Keeps a small SQLite table of received message ids so that repeat pushes can be recognised and
 * dropped. The expected sequence is to call contains with an incoming id and save the id only when
 * it is absent, because save itself never checks for an existing row. A single shared instance
 * comes from getInstance, and every method opens its database through the one DbHelper. getCount
 * and remove let callers trim the table one row at a time.
 */
package com.alibaba.cchannel.push.receiver;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 过滤重复消息
 */
public class MsgDuplicateService {

    /**
     * Created lazily by getInstance; the Context passed on the first call is the one kept, and
     * Contexts passed later are ignored.
     */
    private static MsgDuplicateService instance;
    private DbHelper dbHelper;

    public MsgDuplicateService(Context context) {
        this.dbHelper = new DbHelper(context);
    }


    public static synchronized MsgDuplicateService getInstance(Context context) {
        if (instance == null) {
            instance = new MsgDuplicateService(context);
        }
        return instance;
    }


    /**
     * 删除
     *
     * @param id
     */
    private void delete(Integer id) {
        // Deletes by the autoincrement row id, not by msg_id, so it removes exactly one row.
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        db.delete("message", "id=?", new String[]{id.toString()});
    }

    /**
     * 保存
     *
     * @param msgId
     */
    public void save(long msgId) {
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("msg_id", msgId);
        // The insert result is ignored, so a failed insert passes silently and that id will not be
        // found later.
        db.insert("message", null, values);
    }


    /**
     * 是否包含msgId
     *
     * @param globalMsgId
     */
    public boolean contains(long globalMsgId) {
        return find(globalMsgId) != null;
    }

    /**
     * 查询
     *
     * @param globalMsgId
     */
    private MessageRecord find(Long globalMsgId) {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // The final "1" is the LIMIT argument, so at most one matching row is read even if the
        // same msg_id was saved twice.
        Cursor cursor = db.query("message", new String[]{"id,msg_id"}, "msg_id=?", new String[]{globalMsgId.toString()}, null, null, null, "1");
        try {
            if (cursor.moveToFirst()) {
                return new MessageRecord(cursor.getInt(cursor.
                        getColumnIndex("id")), cursor.getLong(cursor.
                        getColumnIndex("msg_id")));
            }
            return null;
        } finally {
            cursor.close();
        }
    }


    /**
     * 获取行数
     */
    public int getCount() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        // count(*) always yields one row, so reading column 0 after moveToFirst is safe even when
        // the table is empty (result 0).
        Cursor cursor = db.rawQuery("select count(*) from message", null);
        try {
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            cursor.close();
        }
    }


    public void remove() {
        // getMessageList returns at most one row, the lowest id. For rows with ids 3, 5 and 9,
        // only row 3 is deleted, so each call drops the oldest entry.
        List<MessageRecord> list = this.getMessageList();
        if (list != null && list.size() > 0) {
            for (MessageRecord message : list) {
                delete(message.id);
            }
        }

    }


    /**
     * 查询
     */
    public List<MessageRecord> getMessageList() {
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        List<MessageRecord> result = new ArrayList<MessageRecord>();
        // Ascending order with LIMIT 1 selects the single oldest row; the list is empty, never
        // null, when the table has no rows.
        Cursor cursor = db.rawQuery("select * from message order by id asc limit 1", new String[0]);
        try {
            while (cursor.moveToNext()) {
                MessageRecord message = new MessageRecord(cursor.getInt(cursor
                        .getColumnIndex("id")), cursor.getLong(cursor
                        .getColumnIndex("msg_id")));
                result.add(message);
            }
        } finally {
            cursor.close();
        }
        return result;

    }

    private final class DbHelper extends SQLiteOpenHelper{

        public DbHelper(Context context) {
            // Database file "msgId.db" at schema version 3; onUpgrade does nothing, so an existing
            // table is kept unchanged when the version changes.
            super(context, "msgId.db", null, 3);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE message (id integer primary key autoincrement,msg_id long(64))");
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        }
    }

    /**
     * msg record
     */
    private final class MessageRecord {
        public int id;
        public long msgId;

        public MessageRecord(int id, long msgId) {
            this.id = id;
            this.msgId = msgId;
        }
    }

}
