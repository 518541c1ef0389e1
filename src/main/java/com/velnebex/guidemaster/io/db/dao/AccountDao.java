/*
 * Stores and reads user account rows in the account_list table through the database helper handed
 * to BaseDao. UserPojo fields become column values in toContentValues and come back from query
 * cursors by column position. The sid value passes through xorScramble on both paths, so it is
 * kept scrambled in the table and returned to callers in plain form. Failures are swallowed and
 * reported as -1, null or 0 rather than thrown.
 */
package com.velnebex.guidemaster.io.db.dao;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

public final class AccountDao extends BaseDao {
    public AccountDao(SQLiteOpenHelper helper) {
        super(helper);
    }

    /**
     * Returns the new row id from SQLiteDatabase.insert, or -1 when insert reports failure or any
     * exception is thrown, for example when user is null.
     */
    public final long insert(UserPojo user) {
        try {
            SQLiteDatabase db = getWritableDb();
            ContentValues values = toContentValues(user);

            long result = db.insert("account_list", null, values);

            return result;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Picks the account flagged both online and in use; if several rows match, only the first one
     * the cursor returns is used.
     */
    public final UserPojo getCurrentUser() {
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("account_list", null,
                    "is_online=1 "
                            + "and " + "is_using=1", null, null,
                    null, null);

            // Columns are read by position 0 to 21, so this depends on account_list's column order
            // matching UserPojo's constructor arguments; column 1 is sid and is unscrambled here.
            if (cursor.moveToFirst()) {
                UserPojo user = new UserPojo(
                        cursor.getInt(0), xorScramble(cursor.getString(1)), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9),
                        cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13),
                        cursor.getInt(14), cursor.getInt(15), cursor.getInt(16), cursor.getInt(17),
                        cursor.getString(18), cursor.getString(19), cursor.getInt(20), cursor.getInt(21));

                return user;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        // Reached when no row matches or the query or a column read throws.
        return null;
    }

    /**
     * Same row mapping as getCurrentUser, but the row is chosen by uid; returns null when nothing
     * matches or any exception occurs.
     */
    public final UserPojo findByUid(int uid) {
        Cursor cursor = null;
        try {
            cursor = getReadableDb().query("account_list", null,
                    "uid=?", new String[]{String.valueOf(uid)},
                    null, null, null);
            if (cursor == null) {
                return null;
            }
            if (cursor.moveToFirst()) {
                UserPojo user = new UserPojo(
                        cursor.getInt(0), xorScramble(cursor.getString(1)), cursor.getString(2),
                        cursor.getString(3), cursor.getString(4), cursor.getString(5),
                        cursor.getString(6), cursor.getInt(7), cursor.getInt(8), cursor.getInt(9),
                        cursor.getInt(10), cursor.getInt(11), cursor.getInt(12), cursor.getInt(13),
                        cursor.getInt(14), cursor.getInt(15), cursor.getInt(16), cursor.getInt(17),
                        cursor.getString(18), cursor.getString(19), cursor.getInt(20), cursor.getInt(21));

                return user;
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
     * Returns the number of rows changed, which stays 0 if no row has this uid or the update
     * throws; every mapped column, sid included, is overwritten.
     */
    public final int update(UserPojo user) {
        int result = 0;
        try {
            result = getReadableDb().update("account_list",
                    toContentValues(user),
                    "uid=" + user.uid, null);
        } catch (Exception e) {

        }
        return result;
    }

    /**
     * Maps all 22 UserPojo fields to columns; sid is scrambled here, so insert and update never
     * store it as given.
     */
    private static ContentValues toContentValues(UserPojo user) {
        ContentValues values = new ContentValues();
        values.put("uid", user.uid);
        values.put("sid", xorScramble(user.sid));
        values.put("account_name", user.accountName);
        values.put("nick_name", user.nickName);
        values.put("bind_phone", user.bindPhone);
        values.put("head_icon_url", user.headIcon);
        values.put("mood", user.mood);
        values.put("follow_count", user.followCount);
        values.put("fans_count", user.fansCount);
        values.put("coin", user.coin);
        values.put("question_count", user.questionCount);
        values.put("reply_count", user.replyCount);
        values.put("gender", user.gender);
        values.put("is_bind_sina", user.isBindSina);
        values.put("is_bind_qq", user.isBindQQ);
        values.put("is_online", user.isOnline);
        values.put("is_using", user.isUsing);
        values.put("management", user.management);

        values.put("hx_uuid", user.hxUuid);
        values.put("hx_password", user.hxPassword);
        values.put("is_bind_mobile", user.isBindMobile);
        values.put("flower_count", user.flowerCount);
        return values;
    }

    // XOR is its own inverse, so the same call scrambles and unscrambles
    private static String xorScramble(String value) {
        // Empty or null input is returned unchanged, so a null sid stays null in both directions.
        if (!TextUtils.isEmpty(value)) {
            byte[] source_bytes = value.getBytes();
            for (int i = 0; i < source_bytes.length; i++) {
                source_bytes[i] ^= 0x153256;
            }
            return new String(source_bytes, 0, source_bytes.length);
        } else {
            return value;
        }
    }
}
