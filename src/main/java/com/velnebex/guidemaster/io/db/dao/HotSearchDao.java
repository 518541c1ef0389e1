/*
 * Loads the hot_search table into a list of AdInfoPojo items, newest id first.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnebex.guidemaster.io.remote.promise.pojo.AdInfoPojo;

import java.util.ArrayList;

public final class HotSearchDao extends BaseDao {
    public HotSearchDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Returns an empty list when the table has no rows, but null when the query fails.
     */
    public final ArrayList<AdInfoPojo> getHotSearches() {
        Cursor cursor = null;
        ArrayList<AdInfoPojo> lists = new ArrayList<AdInfoPojo>();
        try {
            cursor = getReadableDb().query("hot_search", null, null, null, null, null, "id desc");
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                AdInfoPojo item = new AdInfoPojo();
                // Column 2 supplies the title and column 1 the description, so the table's column
                // order must stay as read here.
                item.title = cursor.getString(2);
                item.description = cursor.getString(1);
                lists.add(item);
            }
            return lists;
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
}
