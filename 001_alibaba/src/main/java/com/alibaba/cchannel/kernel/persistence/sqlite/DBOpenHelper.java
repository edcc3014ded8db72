/*
 * Opens the kernel's SQLite database at a given path, creates the notication_click table of
 * pending click reports, and builds the query that reads them back. The Column constants pair each
 * column name with its position in the SELECT list, and Order names the column and direction that
 * buildQuery sorts by.
 */
package com.alibaba.cchannel.kernel.persistence.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

/**
 * The kernel's database: the click reports that wait for the channel, in table notication_click.
 */
public final class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * Each index equals the column's place in COLUMNS, so a cursor from buildQuery can be read by
     * column.index.
     */
    public static final Column COLUMN_ID = new Column("id", 0);
    public static final Column COLUMN_UID = new Column("uid", 1);
    public static final Column COLUMN_TYPE = new Column("type", 2);
    public static final Column COLUMN_TIMESTAMP = new Column("timestamp", 3);
    public static final Column COLUMN_APP_ID = new Column("app_id", 4);

    private static final Column[] COLUMNS = {COLUMN_ID, COLUMN_UID, COLUMN_TYPE, COLUMN_TIMESTAMP, COLUMN_APP_ID};

    public DBOpenHelper(Context context, String path) {
        // Version 1; raising it runs onUpgrade, which drops every stored report.
        super(context, path, null, 1);
        // Creates the parent directory first, since SQLite can't create the database file inside a
        // directory that doesn't exist.
        new File(path).getParentFile().mkdirs();
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE IF NOT EXISTS notication_click (id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "uid INTEGER, type INTEGER, timestamp INTEGER, app_id INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS notication_click");
        onCreate(db);
    }

    /**
     * Selects every column in index order, sorted and limited.
     */
    public static String buildQuery(int limit, Order order) {
        // Example: limit 10 with new Order(COLUMN_TIMESTAMP, Type.ASC) gives SELECT id, uid, type,
        // timestamp, app_id FROM notication_click ORDER BY timestamp ASC LIMIT 10.
        StringBuilder sql = new StringBuilder("SELECT ");
        for (int i = 0; i < COLUMNS.length; i++) {
            sql.append(i == 0 ? "" : ", ").append(COLUMNS[i].name);
        }
        return sql.append(" FROM notication_click ORDER BY ").append(order.column.name).append(' ')
                .append(order.type).append(" LIMIT ").append(limit).toString();
    }

    public static final class Column {
        public final String name;
        public final int index;

        Column(String name, int index) {
            this.name = name;
            this.index = index;
        }
    }

    public static final class Order {
        public enum Type {
            ASC, DESC
        }

        final Column column;
        final Type type;

        public Order(Column column, Type type) {
            this.column = column;
            this.type = type;
        }
    }
}
