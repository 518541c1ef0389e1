/*
 * Tracks group chats in the group_data table: whether the user is in each group and when its
 * notice was last modified. The time is stored as a decimal string and compared as a long in
 * needsNoticeUpdate. exists decides whether a group has a row yet, which needsNoticeUpdate uses to
 * report any unknown group as needing an update. insertGroup creates a row marked as joined, while
 * markIn and updateNoticeTime change an existing row through updateGroup.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class GroupDao extends BaseDao {

    public GroupDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Returns the number of rows changed, or 0 when no row has this group id or the update throws.
     */
    private int updateGroup(String hxGroupId, ContentValues values) {
        int result = 0;
        try {
            result = getReadableDb().update(
                    "group_data", values,
                    "group_id=?", new String[]{String.valueOf(hxGroupId)});

        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Unknown groups always need an update; for known ones the stored time must be strictly older,
     * so stored 100 with modifyTime 150 gives true and with 100 gives false.
     */
    public final boolean needsNoticeUpdate(String hxGroupId, long modifyTime) {
        if (!exists(hxGroupId)) {
            return true;
        }
        Cursor cursor = getReadableDb().query(
                "group_data",
                new String[]{"notice_modify_time"},
                "group_id=?", new String[]{hxGroupId},
                null, null, null);
        try {
            cursor.moveToFirst();
            // Throws if the stored text is null or not a number, since there is no catch here.
            return modifyTime > Long.valueOf(cursor.getString(0));
        } finally {
            cursor.close();
        }
    }

    public final int updateNoticeTime(String hxGroupId, long modifyTime) {
        ContentValues values = new ContentValues();
        values.put("notice_modify_time", String.valueOf(modifyTime));
        return updateGroup(hxGroupId, values);
    }

    public final int markIn(String hxGroupId) {
        ContentValues values = new ContentValues();
        values.put("is_in", 1);
        return updateGroup(hxGroupId, values);
    }

    /**
     * Returns the new row id, or -1 on failure; the row starts with is_in set to 1.
     */
    public final long insertGroup(String hxGroupId, long modifyTime) {
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = new ContentValues();
            values.put("group_id", hxGroupId);
            values.put("is_in", 1);
            values.put("notice_modify_time",
                    String.valueOf(modifyTime));
            long result = db.insert("group_data", null, values);

            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * True when at least one row has this group id.
     */
    public final boolean exists(String hxgroupId) {
        final String sql = "SELECT * FROM group_data WHERE group_id = ?";
        Cursor cursor = getReadableDb().rawQuery(sql, new String[]{String.valueOf(hxgroupId)});
        try {
            return cursor.getCount() > 0;
        } finally {
            cursor.close();
        }
    }
}
