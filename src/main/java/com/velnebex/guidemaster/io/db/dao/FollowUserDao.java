/*
 * Reads and clears the follow_user_id table, wrapping each stored user_id in an IdHolder.
 * queryFollowUsers lists them highest row id first. An empty table yields an empty list, but a
 * null cursor or an exception yields null.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnebex.guidemaster.io.remote.promise.pojo.IdHolder;

import java.util.ArrayList;

public final class FollowUserDao extends BaseDao {

    public FollowUserDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public final ArrayList<IdHolder> queryFollowUsers() {
        Cursor cursor = null;
        ArrayList<IdHolder> result = new ArrayList<>();
        try {
            cursor = getReadableDb().query("follow_user_id", null, null, null, null, null, "id desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    IdHolder holder = new IdHolder();
                    // Column 1 is user_id; the row's own id in column 0 only sets the order.
                    holder.id = cursor.getInt(1);
                    result.add(holder);
                }
                if (cursor != null)
                    cursor.close();
                return result;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception exception) {
            if (cursor != null)
                cursor.close();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Removes every row and returns the count deleted, or 0 when the delete throws.
     */
    public final int deleteAllFollowUsers() {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            result = db.delete("follow_user_id", null, null);
        } catch (Exception exception) {
        }
        return result;
    }
}
