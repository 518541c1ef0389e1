/*
 * Reads and clears the filter_word table. queryFilterWords returns the content column, highest id
 * first. An empty table gives an empty list, while a null cursor or an exception gives null, so
 * callers must handle both.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public final class FilterWordDao extends BaseDao {

    public FilterWordDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    public final ArrayList<String> queryFilterWords() {
        Cursor cursor = null;
        ArrayList<String> resultl = new ArrayList<>();
        try {
            cursor = getReadableDb().query("filter_word", null, null, null, null, null, "id desc");
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    String s = cursor.getString(1);
                    resultl.add(s);
                }
                if (cursor != null)
                    cursor.close();
                // Returning here still runs finally, which closes the cursor again; only a null
                // cursor or an exception reaches the final return null.
                return resultl;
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
     * Deletes every row and returns how many went, or 0 when the delete throws.
     */
    public final int deleteAllFilterWords() {
        int result = 0;
        try {
            SQLiteDatabase db = getWritableDb();
            result = db.delete("filter_word", null, null);
        } catch (Exception exception) {
        }
        return result;
    }
}
