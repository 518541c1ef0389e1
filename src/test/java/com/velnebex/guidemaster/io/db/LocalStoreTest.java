/*
 * Checks the local SQLite store through GuideDatabase. Each test first gets a fresh GuideDatabase
 * from openDatabase. It then writes through a DAO or through raw ContentValues and reads back
 * through the DAOs or raw SQL, so both the stored form and the DAO mapping are checked. The
 * account test relies on getCurrentUser picking the row whose isUsing is set. The follow test
 * relies on followed users and joined groups living in separate tables.
 */
package com.velnebex.guidemaster.io.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;

import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LocalStoreTest {

    private GuideDatabase db;

    @Before
    public void openDatabase() {
        // Built before every test, so each test gets its own GuideDatabase over Robolectric's
        // application context.
        db = new GuideDatabase(new GuideDbHelper(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void currentAccountIsSavedWithItsSidScrambled() {
        UserPojo user = new UserPojo(7);
        user.sid = "session-7";
        user.nickName = "Rin";
        user.isOnline = 1;
        user.isUsing = 1;
        db.getAccountDao().insert(user);

        // Reads the column with raw SQL instead of the DAO, so the assertion sees the stored form
        // of sid, which must differ from the value inserted.
        Cursor row = db.getReadableDb().rawQuery("SELECT sid FROM account_list WHERE uid = ?", new String[]{"7"});
        row.moveToFirst();
        assertNotEquals("session-7", row.getString(0));
        row.close();

        // Through the DAO the sid comes back as "session-7" again, so the DAO reverses on read
        // what it did to the column on insert.
        UserPojo current = db.getAccountDao().getCurrentUser();
        assertEquals(7, current.uid.intValue());
        assertEquals("session-7", current.sid);
        assertEquals("Rin", current.nickName);

        // Clearing isUsing and updating is enough for getCurrentUser to return null, so the
        // current account is chosen by that flag.
        current.isUsing = 0;
        db.getAccountDao().update(current);
        assertNull(db.getAccountDao().getCurrentUser());
    }

    @Test
    public void searchHistoryIsKeptPerType() {
        db.getSearchHistoryDao().insert(new SearchResult(SearchResult.SEARCH_TYPE_FORUM, "dragon"));
        db.getSearchHistoryDao().insert(new SearchResult(SearchResult.SEARCH_TYPE_USER, "rin"));

        assertEquals(1, db.getSearchHistoryDao().findByType(SearchResult.SEARCH_TYPE_FORUM).size());
        assertEquals("rin", db.getSearchHistoryDao().findByType(SearchResult.SEARCH_TYPE_USER).get(0).title);
        // A type with no entries gives an empty list rather than null, and entries of other types
        // never leak into it.
        assertEquals(0, db.getSearchHistoryDao().findByType(SearchResult.SEARCH_TYPE_POST).size());
    }

    @Test
    public void followedUsersAndJoinedGroupsAreKeptApart() {
        ContentValues user = new ContentValues();
        user.put("user_id", 42);
        // Rows go in with raw inserts on the writable database, so only the DAO read and clear
        // paths are exercised here.
        db.getWritableDb().insert("follow_user_id", null, user);
        ContentValues group = new ContentValues();
        group.put("group_id", "g-9");
        db.getWritableDb().insert("follow_group_id", null, group);

        assertEquals(42, db.getFollowUserDao().queryFollowUsers().get(0).id.intValue());
        assertEquals("g-9", db.getFollowGroupDao().getFollowGroups().get(0).id);

        // Clearing groups leaves the one followed user in place, showing the two clear calls touch
        // different tables.
        db.getFollowGroupDao().clear();
        assertEquals(1, db.getFollowUserDao().queryFollowUsers().size());
        db.getFollowUserDao().deleteAllFollowUsers();
        assertEquals(0, db.getFollowUserDao().queryFollowUsers().size());
    }
}
