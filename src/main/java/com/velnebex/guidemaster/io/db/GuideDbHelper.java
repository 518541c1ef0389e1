/*
 * Defines the nine-table schema of the app's SQLite database and carries an existing database
 * forward to version 7. Android calls onCreate for a new file, onUpgrade when the stored version
 * is lower and onDowngrade when it is higher, on the first getReadableDatabase or
 * getWritableDatabase call. The upgrade steps repeat the onCreate statements, so a schema change
 * must be made in both places. The DAOs read rows by column index, so column order here is part of
 * their contract.
 */
package com.velnebex.guidemaster.io.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public final class GuideDbHelper extends SQLiteOpenHelper {

    /**
     * 默认的数据库
     */
    public static String databaseName;
    private Context context;

    static {
        // Public and non-final, and read by the constructor, so assigning another name before a
        // helper is built makes that helper open a different file.
        databaseName = "gmcore.db";
    }

    public GuideDbHelper(Context context) {
        // The 7 must equal the highest oldVersion < N step in onUpgrade. Raising it means adding a
        // matching block there and the new table or column in onCreate.
        super(context, databaseName, null, 7);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // account_list keys on uid, so each account id can appear only once.
        db.execSQL("CREATE TABLE IF NOT EXISTS account_list ( uid integer primary key, sid text, account_name text, nick_name text, bind_phone text, head_icon_url text, mood text, follow_count int DEFAULT 0, fans_count int DEFAULT 0, coin int DEFAULT 0, question_count int DEFAULT 0, reply_count int DEFAULT 0, gender int DEFAULT 0, is_bind_sina int DEFAULT 0, is_bind_qq int DEFAULT 0, is_online int DEFAULT 0, is_using int DEFAULT 0," +
                "management int DEFAULT 0,hx_uuid text,hx_password text,is_bind_mobile int DEFAULT 0,flower_count int DEFAULT 0 )");
        db.execSQL("CREATE TABLE IF NOT EXISTS search_history ( id integer primary key, type integer, content text  ) ");
        // GamePkgDao reads columns 1 to 9 by position, from game_id through last_launch_time.
        // last_launch_time takes the local time only when an insert leaves it out.
        db.execSQL("CREATE TABLE IF NOT EXISTS gamepkg_list ( _id integer primary key, game_id integer, forum_id integer, package_name text, game_name text, is_float_circle_open integer DEFAULT 1, guide_count integer, question_count integer, game_zone integer, last_launch_time timestamp NOT NULL DEFAULT(datetime('now','localtime')))");
        // 4
        db.execSQL("CREATE TABLE IF NOT EXISTS hot_search ( id integer primary key, type integer, content text  ) ");
        // 5
        db.execSQL("CREATE TABLE IF NOT EXISTS download_info_list ( _id integer primary key, game_id integer, state integer, download_bytes text, file_length text, app_name text, file_name text, down_url text, icon_url text, file_full_path text)");

        // 6
        db.execSQL("CREATE TABLE IF NOT EXISTS filter_word ( id integer primary key, content text  ) ");
        db.execSQL("CREATE TABLE IF NOT EXISTS follow_group_id ( id integer primary key, group_id text  ) ");
        // FollowUserDao reads user_id as column 1; the id column only sets the order of its query.
        db.execSQL("CREATE TABLE IF NOT EXISTS follow_user_id ( id integer primary key, user_id int DEFAULT 0  ) ");
        // 7
        db.execSQL("CREATE TABLE IF NOT EXISTS group_data ( id integer primary key, group_id text, is_in integer DEFAULT 0, notice_modify_time text ) ");
    }

    /**
     * Runs only when the stored version is above 7. All nine tables are dropped first so that
     * onCreate's IF NOT EXISTS cannot keep an old layout, which means every row is lost.
     */
    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS account_list");
        db.execSQL("DROP TABLE IF EXISTS search_history");
        db.execSQL("DROP TABLE IF EXISTS gamepkg_list");
        db.execSQL("DROP TABLE IF EXISTS hot_search");
        db.execSQL("DROP TABLE IF EXISTS download_info_list");
        db.execSQL("DROP TABLE IF EXISTS filter_word");
        db.execSQL("DROP TABLE IF EXISTS follow_group_id");
        db.execSQL("DROP TABLE IF EXISTS follow_user_id");
        db.execSQL("DROP TABLE IF EXISTS group_data");
        onCreate(db);
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Steps are cumulative and run in ascending order. A database at version 3 gets hot_search
        // and then every later block, while one at version 6 gets only group_data.
        if (oldVersion < 4)
            db.execSQL("CREATE TABLE IF NOT EXISTS hot_search ( id integer primary key, type integer, content text  ) ");
        if (oldVersion < 5) {
            // Below version 5, gamepkg_list and account_list are dropped and recreated rather than
            // altered, so their rows are gone after the upgrade; download_info_list is only
            // created if missing.
            db.execSQL("DROP TABLE IF EXISTS gamepkg_list");
            db.execSQL("CREATE TABLE IF NOT EXISTS gamepkg_list ( _id integer primary key, game_id integer, forum_id integer, package_name text, game_name text, is_float_circle_open integer DEFAULT 1, guide_count integer, question_count integer, game_zone integer, last_launch_time timestamp NOT NULL DEFAULT(datetime('now','localtime')))");
            db.execSQL("DROP TABLE IF EXISTS account_list");
            db.execSQL("CREATE TABLE IF NOT EXISTS account_list ( uid integer primary key, sid text, account_name text, nick_name text, bind_phone text, head_icon_url text, mood text, follow_count int DEFAULT 0, fans_count int DEFAULT 0, coin int DEFAULT 0, question_count int DEFAULT 0, reply_count int DEFAULT 0, gender int DEFAULT 0, is_bind_sina int DEFAULT 0, is_bind_qq int DEFAULT 0, is_online int DEFAULT 0, is_using int DEFAULT 0," +
                    "management int DEFAULT 0,hx_uuid text,hx_password text,is_bind_mobile int DEFAULT 0,flower_count int DEFAULT 0 )");
            db.execSQL("CREATE TABLE IF NOT EXISTS download_info_list ( _id integer primary key, game_id integer, state integer, download_bytes text, file_length text, app_name text, file_name text, down_url text, icon_url text, file_full_path text)");
        }
        if (oldVersion < 6) {
            db.execSQL("CREATE TABLE IF NOT EXISTS filter_word ( id integer primary key, content text  ) ");
            db.execSQL("CREATE TABLE IF NOT EXISTS follow_group_id ( id integer primary key, group_id text  ) ");
            db.execSQL("CREATE TABLE IF NOT EXISTS follow_user_id ( id integer primary key, user_id int DEFAULT 0  ) ");
        }
        if (oldVersion < 7)
            db.execSQL("CREATE TABLE IF NOT EXISTS group_data ( id integer primary key, group_id text, is_in integer DEFAULT 0, notice_modify_time text ) ");
    }
}
