/*
 * Reads and clears the follow_group_id table through the readable and writable databases BaseDao
 * provides, turning any failure into null or 0 instead of an exception.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnebex.guidemaster.io.remote.promise.pojo.StringId;

import java.util.ArrayList;

/**
 * Each call runs its own query or delete; nothing is cached between calls.
 */
public final class FollowGroupDao extends BaseDao {
    public FollowGroupDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Ids come newest first by id. Returns null on any failure and an empty list when the table
     * has no rows.
     */
    public final ArrayList<StringId> getFollowGroups() {
        Cursor cursor = null;
        ArrayList<StringId> lists = new ArrayList<StringId>();
        try {
            // All columns are fetched, and the loop reads column index 1, so the table's second
            // column must hold the id string.
            cursor = getReadableDb().query("follow_group_id", null, null, null, null, null, "id desc");
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                StringId item = new StringId();
                item.id = cursor.getString(1);
                lists.add(item);
            }
            return lists;
        } catch (Exception e) {
            return null;
        } finally {
            // The cursor is closed on every path, including the early null return and a caught
            // exception.
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Deletes every row and returns the count removed. It returns 0 on error too, so 0 alone
     * cannot tell an empty table from a failure.
     */
    public final int clear() {
        int result = 0;
        try {
            result = getWritableDb().delete("follow_group_id", null, null);
            return result;
        } catch (Exception e) {
            return 0;
        }
    }
}
