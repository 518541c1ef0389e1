/*
 * Builds one DAO per table from a single GuideDbHelper and hands them out through getters. Every
 * DAO, and this object through its BaseDao parent, therefore opens connections through the same
 * helper and the same database file. Create it once per helper; each getter returns the instance
 * made in the constructor and never builds a new one.
 */
package com.velnebex.guidemaster.io.db;

import com.velnebex.guidemaster.io.db.dao.AccountDao;
import com.velnebex.guidemaster.io.db.dao.BaseDao;
import com.velnebex.guidemaster.io.db.dao.DownloadInfoDao;
import com.velnebex.guidemaster.io.db.dao.FilterWordDao;
import com.velnebex.guidemaster.io.db.dao.FollowUserDao;
import com.velnebex.guidemaster.io.db.dao.FollowGroupDao;
import com.velnebex.guidemaster.io.db.dao.GamePkgDao;
import com.velnebex.guidemaster.io.db.dao.GroupDao;
import com.velnebex.guidemaster.io.db.dao.HotSearchDao;
import com.velnebex.guidemaster.io.db.dao.SearchHistoryDao;

/**
 * Holds one DAO per table, all sharing one helper so they use the same database.
 */
public final class GuideDatabase extends BaseDao {

    private final DownloadInfoDao downloadInfoDao;
    private final FilterWordDao filterWordDao;
    private final GroupDao groupDao;
    private final FollowGroupDao followGroupDao;
    private final FollowUserDao followUserDao;
    /**
     * Not final, unlike the fields around it, yet assigned only in the constructor, so the getters
     * still return one fixed instance.
     */
    private AccountDao accountDao;
    private SearchHistoryDao searchHistoryDao;
    private GamePkgDao gamePkgDao;
    private final HotSearchDao hotSearchDao;

    /**
     * Passing the one helper both to super and to each DAO is what ties them together. For the DAO
     * classes whose code is shown, construction only stores the helper, so no database opens until
     * a read or write getter is first called.
     */
    public GuideDatabase(GuideDbHelper helper) {
        super(helper);
        accountDao = new AccountDao(helper);
        searchHistoryDao = new SearchHistoryDao(helper);
        gamePkgDao = new GamePkgDao(helper);
        hotSearchDao = new HotSearchDao(helper);
        downloadInfoDao = new DownloadInfoDao(helper);
        filterWordDao = new FilterWordDao(helper);
        followGroupDao = new FollowGroupDao(helper);
        followUserDao = new FollowUserDao(helper);
        groupDao = new GroupDao(helper);
    }

    public final AccountDao getAccountDao() {
        return accountDao;
    }

    public final SearchHistoryDao getSearchHistoryDao() {
        return searchHistoryDao;
    }

    public final HotSearchDao getHotSearchDao() {
        return hotSearchDao;
    }

    public final GamePkgDao getGamePkgDao() {
        return gamePkgDao;
    }

    public final DownloadInfoDao getDownloadInfoDao() {
        return downloadInfoDao;
    }

    public final FilterWordDao getFilterWordDao() {
        return filterWordDao;
    }

    public final FollowGroupDao getFollowGroupDao() {
        return followGroupDao;
    }

    public final FollowUserDao getFollowUserDao() {
        return followUserDao;
    }

    public final GroupDao getGroupDao() {
        return groupDao;
    }
}
