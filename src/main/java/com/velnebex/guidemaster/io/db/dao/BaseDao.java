/*
 * Holds the SQLiteOpenHelper that subclasses share and opens databases through it. Each getter
 * call goes straight to the helper, which opens the file on first use and hands back the same open
 * database afterwards.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 描述：基础数据的操作
 */
public class BaseDao {

    protected SQLiteOpenHelper dbHelper;

    public BaseDao(SQLiteOpenHelper dbHelper) {
        this.dbHelper = dbHelper;
    }

    public final SQLiteOpenHelper getDbHelper() {
        return dbHelper;
    }

    public final SQLiteDatabase getWritableDb() {
        return dbHelper.getWritableDatabase();
    }

    public final SQLiteDatabase getReadableDb() {
        return dbHelper.getReadableDatabase();
    }
}
