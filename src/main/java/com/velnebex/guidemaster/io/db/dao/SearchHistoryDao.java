/*
 * Keeps the user's search history in the search_history table as content text plus a type number.
 * insert chooses which SearchResult field becomes the content, find looks up one exact content and
 * type pair, findByType lists all entries of one type newest first, and clear deletes every row.
 * Errors are swallowed and reported as 0, -1 or null.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;

import java.util.ArrayList;

public final class SearchHistoryDao extends BaseDao {
    public SearchHistoryDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Returns how many rows were deleted, or 0 if the delete throws.
     */
    public final int clear() {
        int result = 0;
        try {
            result = getWritableDb().delete("search_history", null, null);
            return result;
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the new row id, or -1 on failure; a null type throws inside the try and so also
     * yields -1.
     */
    public final long insert(SearchResult request) {
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = new ContentValues();
            // Type 3 stores nickName as the content; every other type stores title.
            if (request.type.intValue() == 3) {
                values.put("content", request.nickName);
            } else {
                values.put("content", request.title);
            }
            values.put("type", request.type);
            long result = db.insert("search_history", null, values);

            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Both arguments are bound as strings, so a null content is matched as the text "null".
     */
    public final SearchResult find(String content, int type) {
        Cursor cursor = null;
        try {
            cursor = getReadableDb()
                    .query("search_history", null,
                            "content=? and type=?",
                            new String[]{String.valueOf(content), String.valueOf(type)}, null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                // Builds the result from column 1 (type) and column 2 (content); only the first
                // matching row is used.
                return new SearchResult(cursor.getInt(1), cursor.getString(2));
            }
        } catch (Exception e) {

        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * Returns an empty list when no rows match, but null when the query fails; ordering by id desc
     * puts the latest insert first.
     */
    public final ArrayList<SearchResult> findByType(int type) {
        Cursor cursor = null;
        ArrayList<SearchResult> lists = new ArrayList<SearchResult>();
        try {
            cursor = getReadableDb().query("search_history", null,
                    "type =?", new String[]{String.valueOf(type)}, null, null, "id desc");
            if (cursor == null) {
                return null;
            }
            while (cursor.moveToNext()) {
                lists.add(new SearchResult(cursor.getInt(1), cursor.getString(2)));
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
