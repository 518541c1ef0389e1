/*
 * Maps GuideItem objects onto gamepkg_list rows and back, matched by game_id. updateGamePkg writes
 * fields to columns in a fixed pairing, and the two queries read columns 1 to 9 by position in
 * that same pairing. A field survives the round trip only while both sides and the schema keep
 * that order. Errors are swallowed: counts fall to 0, single lookups to null, and lists to
 * whatever was read before the failure.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velnebex.guidemaster.io.db.entity.GuideItem;

import java.util.ArrayList;

/**
 * 描述：游戏数据操作
 */
public final class GamePkgDao extends BaseDao {

    public GamePkgDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Empties the table and returns the number of rows removed, or 0 if the delete throws.
     */
    public final int deleteAllGamePkgs() {
        int result = 0;
        try {
            SQLiteDatabase sqlitedatabase = getWritableDb();
            result = sqlitedatabase.delete("gamepkg_list", null, null);
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Only changes rows that already carry the item's guide id as game_id, returning how many
     * changed. With no match or on an exception it returns 0 and adds nothing.
     */
    public final int updateGamePkg(GuideItem guideItem) {
        int result = 0;
        try {
            SQLiteDatabase sqlitedatabase = getReadableDb();
            ContentValues contentvalues = new ContentValues();
            contentvalues.put("game_id", Integer.valueOf(guideItem.getGuideId()));
            // Pairing as written: pageCount→forum_id, description→package_name,
            // coverUrl→game_name, stepCount→is_float_circle_open, sortOrder→guide_count,
            // lastPage→question_count, progress→game_zone; the queries undo it from positions 2 to
            // 8.
            contentvalues.put("forum_id", Integer.valueOf(guideItem.getPageCount()));
            contentvalues.put("package_name", guideItem.getDescription());
            contentvalues.put("game_name", guideItem.getCoverUrl());
            contentvalues.put("is_float_circle_open", Integer.valueOf(guideItem.getStepCount()));
            contentvalues.put("guide_count", Integer.valueOf(guideItem.getSortOrder()));
            contentvalues.put("question_count", Integer.valueOf(guideItem.getLastPage()));
            contentvalues.put("game_zone", Integer.valueOf(guideItem.getProgress()));
            // The title goes into last_launch_time, the first sort key of queryAllGamePkgs, so
            // whatever string is stored here decides the order of that list.
            contentvalues.put("last_launch_time", guideItem.getTitle());
            result = sqlitedatabase.update("gamepkg_list", contentvalues, (new StringBuilder("game_id=")).append(guideItem.getGuideId()).toString(), null);
        } catch (Exception exception) {
        }
        return result;
    }

    /**
     * Returns the first row whose game_id matches, or null when none does or reading throws.
     */
    public final GuideItem queryGamePkgByGameId(int gameId) {
        Cursor cursor = null;
        GuideItem infoAmalgamation;
        try {
            String strings[] = {String.valueOf(gameId)};
            cursor = getReadableDb().query("gamepkg_list", null, "game_id=?", strings, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                infoAmalgamation = new GuideItem();
                infoAmalgamation.setGuideId(cursor.getInt(1));
                infoAmalgamation.setPageCount(cursor.getInt(2));
                infoAmalgamation.setDescription(cursor.getString(3));
                infoAmalgamation.setCoverUrl(cursor.getString(4));
                infoAmalgamation.setStepCount(cursor.getInt(5));
                infoAmalgamation.setSortOrder(cursor.getInt(6));
                infoAmalgamation.setLastPage(cursor.getInt(7));
                infoAmalgamation.setProgress(cursor.getInt(8));
                infoAmalgamation.setTitle(cursor.getString(9));
            } else {
                infoAmalgamation = null;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception exception2) {
            if (cursor != null)
                cursor.close();
            infoAmalgamation = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return infoAmalgamation;
    }

    public final ArrayList<GuideItem> queryAllGamePkgs(boolean orderByLastLanuch) {
        Cursor cursor = null;
        ArrayList<GuideItem> guideItems = new ArrayList<>();
        try {
            String orderByString = null;
            if (orderByLastLanuch) {
                // With two rows that store the same last_launch_time and guide_count values 3 and
                // 8, the row with 8 comes first. When the flag is false, a null orderBy leaves the
                // order to SQLite.
                orderByString = "last_launch_time DESC, guide_count DESC";
            }
            cursor = getReadableDb().query("gamepkg_list", null, null, null, null, null, orderByString);
            if (cursor != null)
                while (cursor.moveToNext()) {
                    GuideItem info = new GuideItem();
                    info.setGuideId(cursor.getInt(1));
                    info.setPageCount(cursor.getInt(2));
                    info.setDescription(cursor.getString(3));
                    info.setCoverUrl(cursor.getString(4));
                    info.setStepCount(cursor.getInt(5));
                    info.setSortOrder(cursor.getInt(6));
                    info.setLastPage(cursor.getInt(7));
                    info.setProgress(cursor.getInt(8));
                    info.setTitle(cursor.getString(9));
                    guideItems.add(info);
                }
            if (cursor != null)
                cursor.close();
        } catch (Exception exception1) {
            if (cursor != null)
                cursor.close();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return guideItems;
    }
}
