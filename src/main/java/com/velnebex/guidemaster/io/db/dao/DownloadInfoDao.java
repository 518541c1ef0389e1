/*
 * Keeps one row per download in download_info_list and turns rows back into DownloadInfo objects
 * by reading columns 1 to 9 by position. Each rebuilt object gets a fresh FileHandle holding only
 * the path, plus a new DownloadSource. Rows are found by game_id, which the schema does not make
 * unique. Writes swallow exceptions and report -1 or 0, reads report an empty list or null, and
 * only existsByGameId lets exceptions through. State numbers link the methods: resetDownloadStates
 * moves 20 and 22 to 21, queryPendingDownloads returns 21, and queryAllDownloads keeps a row with
 * a missing file only for 22 or 23.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.download.DownloadSource;
import com.velnebex.guidemaster.io.storage.FileHandle;

import java.io.File;
import java.util.ArrayList;

/**
 * 描述：游戏下载信息的数据库操作
 */
public final class DownloadInfoDao extends BaseDao {

    public DownloadInfoDao(SQLiteOpenHelper dbHelper) {
        super(dbHelper);
    }

    /**
     * Returns the new row id, or -1 on any exception, such as a null resource. Fields go to
     * columns as appName→app_name, apkName→file_name, downloadUrl→down_url, iconUrl→icon_url. The
     * queries read them back by index in that same order, so the round trip holds. Sizes are
     * stored as decimal text.
     */
    public final long insertDownloadInfo(DownloadInfo downloadInfo) {
        long result;
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = new ContentValues();
            values.put("game_id", Integer.valueOf(downloadInfo.getGameId()));
            values.put("state", Integer.valueOf(downloadInfo.getStatus()));
            values.put("download_bytes", String.valueOf(downloadInfo.getCurrentSize()));
            values.put("file_length", String.valueOf(downloadInfo.getTotalSize()));
            values.put("app_name", downloadInfo.getAppName());
            values.put("file_name", downloadInfo.getApkName());
            values.put("down_url", downloadInfo.getDownloadUrl());
            values.put("icon_url", downloadInfo.getIconUrl());
            values.put("file_full_path", downloadInfo.getResource().path);
            // Nothing here checks for an existing row, so inserting the same game twice leaves two
            // rows with that game_id; existsByGameId can tell whether one is already present.
            result = db.insert("download_info_list", null, values);
        } catch (Exception e) {
            result = -1L;
        }
        return result;
    }

    /**
     * Returns every row ordered by state ascending. As it reads, it deletes the rows whose file is
     * gone unless their state is 22 or 23. Any exception stops the loop and returns the rows
     * gathered up to that point.
     */
    public final ArrayList<DownloadInfo> queryAllDownloads() {
        Cursor cursor = null;
        ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
        try {
            cursor = getReadableDb().query("download_info_list", null, null, null, null, null, "state ASC");
            if (cursor != null)
                while (cursor.moveToNext()) {
                    DownloadInfo info = new DownloadInfo();
                    info.setGameId(cursor.getInt(1));
                    info.setStatus(cursor.getInt(2));
                    // Sizes are stored as text, so a null or non-numeric value makes Long.valueOf
                    // throw and ends the read early through the catch.
                    info.setCurrentSize(Long.valueOf(cursor.getString(3)));
                    info.setTotalSize(Long.valueOf(cursor.getString(4)));
                    info.setAppName(cursor.getString(5));
                    info.setApkName(cursor.getString(6));
                    info.setDownloadUrl(cursor.getString(7));
                    info.setIconUrl(cursor.getString(8));
                    FileHandle resource = new FileHandle();
                    resource.path = cursor.getString(9);
                    info.setResource(resource);
                    info.setDownloader(new DownloadSource());
                    // 文件已丢失且状态不是 22/23 的记录直接删除
                    if (!new File(resource.path).exists() && info.getStatus() != 22 && info.getStatus() != 23) {
                        // For example, a state-21 row whose file_full_path no longer exists is
                        // deleted and left out of the result, so later calls will not see it
                        // either.
                        deleteByGameId(info.getGameId());
                    } else {
                        downloadInfos.add(info);
                    }
                }
            if (cursor != null) {
                cursor.close();
            }

        } catch (Exception e) {
            if (cursor != null)
                cursor.close();
        } finally {
            if (cursor != null)
                cursor.close();
        }
        return downloadInfos;
    }

    /**
     * Removes every row with this game_id. The id is an int, so concatenating it into the SQL
     * needs no quoting, and any database error is ignored.
     */
    public final void deleteByGameId(int gameId) {
        String delSql = "DELETE FROM download_info_list WHERE game_id = " + gameId;
        if (!TextUtils.isEmpty(delSql)) {
            try {
                SQLiteDatabase db = getWritableDb();
                db.execSQL(delSql);
            } catch (Exception exception) {
            }
        }
    }

    /**
     * Overwrites all nine columns of every row with the info's game_id and returns how many rows
     * changed. It returns 0 when none match or an exception is caught, for example when
     * getResource() is null.
     */
    public final int updateDownloadInfo(DownloadInfo info) {
        SQLiteDatabase db;
        int count = 0;
        try {
            db = getReadableDb();
            ContentValues content = new ContentValues();
            content.put("state", Integer.valueOf(info.getStatus()));
            content.put("game_id", Integer.valueOf(info.getGameId()));
            content.put("download_bytes", String.valueOf(info.getCurrentSize()));
            content.put("file_length", String.valueOf(info.getTotalSize()));
            content.put("app_name", info.getAppName());
            content.put("file_name", info.getApkName());
            content.put("down_url", info.getDownloadUrl());
            content.put("icon_url", info.getIconUrl());
            content.put("file_full_path", info.getResource().path);
            count = db.update("download_info_list", content, (new StringBuilder("game_id=")).append(info.getGameId()).toString(), null);
        } catch (Exception e) {
        }
        return count;
    }

    /**
     * Returns only rows in state 21, in the table's own order. Unlike queryAllDownloads, it
     * neither checks files on disk nor deletes anything.
     */
    public final ArrayList<DownloadInfo> queryPendingDownloads() {
        Cursor cursor = null;
        ArrayList<DownloadInfo> downloadInfos = new ArrayList<>();
        try {
            String strings[] = {String.valueOf(21)};
            cursor = getReadableDb().query("download_info_list", null, "state=?", strings, null, null, null);
            if (cursor != null)
                while (cursor.moveToNext()) {
                    DownloadInfo info = new DownloadInfo();
                    info.setGameId(cursor.getInt(1));
                    info.setStatus(cursor.getInt(2));
                    info.setCurrentSize(Long.valueOf(cursor.getString(3)));
                    info.setTotalSize(Long.valueOf(cursor.getString(4)));
                    info.setAppName(cursor.getString(5));
                    info.setApkName(cursor.getString(6));
                    info.setDownloadUrl(cursor.getString(7));
                    info.setIconUrl(cursor.getString(8));
                    FileHandle resource = new FileHandle();
                    resource.path = cursor.getString(9);
                    info.setResource(resource);
                    info.setDownloader(new DownloadSource());
                    downloadInfos.add(info);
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
        return downloadInfos;
    }

    /**
     * Not wrapped in try, so a failure opening or querying the database reaches the caller; with
     * duplicate rows it still just answers true.
     */
    public final boolean existsByGameId(int gameId) {
        Cursor cursor;
        boolean flag;
        String sql = new StringBuilder("SELECT * FROM download_info_list WHERE game_id = ").append(gameId).toString();
        SQLiteDatabase db = getReadableDb();
        cursor = db.rawQuery(sql, null);
        flag = cursor.getCount() > 0;
        cursor.close();
        return flag;
    }

    /**
     * Moves every row in state 20 or 22 to 21 in one statement and returns the count. For rows in
     * states 20, 21, 22 and 23 it updates two, after which queryPendingDownloads returns three.
     */
    public final int resetDownloadStates() {
        int updateCount = 0;
        try {
            SQLiteDatabase db = getReadableDb();
            ContentValues values = new ContentValues();
            values.put("state", Integer.valueOf(21));
            updateCount = db.update("download_info_list", values, "state = 20 OR state = 22", null);
        } catch (Exception exception) {
        }
        return updateCount;
    }

    /**
     * Writes only state, download_bytes and file_length, so names, URLs and path stay as stored.
     * It returns the number of matching rows, or 0 when none match or on error.
     */
    public final int updateDownloadProgress(DownloadInfo info) {
        SQLiteDatabase db;
        int updateCount = 0;
        try {
            db = getReadableDb();
            ContentValues values = new ContentValues();
            values.put("state", Integer.valueOf(info.getStatus()));
            values.put("download_bytes", String.valueOf(info.getCurrentSize()));
            values.put("file_length", String.valueOf(info.getTotalSize()));
            updateCount = db.update("download_info_list", values, (new StringBuilder("game_id=")).append(info.getGameId()).toString(), null);
        } catch (Exception e) {
        }
        return updateCount;
    }

    /**
     * Builds the info from the first matching row only, returning null when there is none or when
     * reading throws.
     */
    public final DownloadInfo queryByGameId(int gameId) {
        Cursor cursor = null;
        DownloadInfo info;
        try {
            String strings[] = {String.valueOf(gameId)};
            cursor = getReadableDb().query("download_info_list", null, "game_id=?", strings, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                info = new DownloadInfo();
                info.setGameId(cursor.getInt(1));
                info.setStatus(cursor.getInt(2));
                info.setCurrentSize(Long.valueOf(cursor.getString(3)));
                info.setTotalSize(Long.valueOf(cursor.getString(4)));
                info.setAppName(cursor.getString(5));
                info.setApkName(cursor.getString(6));
                info.setDownloadUrl(cursor.getString(7));
                info.setIconUrl(cursor.getString(8));
                FileHandle resource = new FileHandle();
                resource.path = cursor.getString(9);
                info.setResource(resource);
                info.setDownloader(new DownloadSource());
            } else {
                info = null;
            }
            if (cursor != null)
                cursor.close();
        } catch (Exception exception) {
            if (cursor != null)
                cursor.close();
            info = null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return info;
    }
}
