/*
 * Exercises the download, notice and polling services end to end under Robolectric. Download tests
 * open app lists through PageNavigator and tap rows, then let a StartedServices wrapper hand the
 * queued start intents to DownloadService with deliver(). They follow the results through
 * notifications, DownloadService's static status queries, stored DownloadInfo rows and the APK
 * files in FileStore. Notice tests post a comment as one signed-in user, sign in as another,
 * deliver CorePollService's start and inspect the posted notifications and the intents they open.
 * The shared downloads wrapper is stopped after every test so that no download service outlives
 * its test.
 */
package com.velnebex.guidemaster.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.request.CommentIssueRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.page.AppDetailPage;
import com.velnebex.guidemaster.page.AppListPage;
import com.velnebex.guidemaster.page.DownloadManagePage;
import com.velnebex.guidemaster.page.GameGiftPage;
import com.velnebex.guidemaster.page.IndexPage;
import com.velnebex.guidemaster.page.MyNoticePage;
import com.velnebex.guidemaster.page.NoticeSettingPage;
import com.velnebex.guidemaster.page.WebAppPage;
import com.velnebex.guidemaster.page.guard.PageNavigator;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Download, notice and game-sync jobs of issue 13 that run in the background services. */
public class BackgroundJobsTest extends AppTestCase {

    /**
     * Collects DownloadService start requests; deliver() returns how many it handed over, so tests
     * can assert the exact number of starts.
     */
    private final StartedServices<DownloadService> downloads = new StartedServices<DownloadService>(DownloadService.class);

    @After
    public void stopServices() {
        // As an @After method this runs even when an assertion failed, so the next test begins
        // without a live download service.
        downloads.stop();
    }

    private static String rowText(ViewGroup list, String title, int id) {
        // Finds the row whose R.id.title_text reads title and returns the text of its child view
        // id; if row() finds nothing, findViewById is called on null and throws
        // NullPointerException.
        return ((TextView) row(list, R.id.title_text, title).findViewById(id)).getText().toString();
    }

    /** Taps the download buttons of the named rows of an app list that PageNavigator opened. */
    private static void download(String... titles) throws Exception {
        // Takes the next activity the application started, so a PageNavigator call that opened an
        // AppListPage must come just before this.
        AppListPage page = open(AppListPage.class, shadowOf(app()).getNextStartedActivity());
        final ViewGroup list = (ViewGroup) page.findViewById(R.id.app_xListView);
        // Only the last named row is awaited before every named row is tapped, so the earlier
        // titles must already be present by then.
        waitUntil(() -> row(list, R.id.title_textView, titles[titles.length - 1]) != null);
        for (String title : titles) {
            row(list, R.id.title_textView, title).findViewById(R.id.download_button).performClick();
        }
    }

    @Test
    public void downloadsRunThreeAtOnceAndTheManagerInstallsOrDeletesThem() throws Exception {
        PageNavigator.openAppList(app(), 2);
        download("Sky Raid", "Tile Harbor", "Moss Kingdom");
        PageNavigator.openAppListForGame(app(), 1, 1);
        download("Sky Raid Helper");
        // Three apps come from one list and the fourth from a second list opened for a game, so
        // four start requests are queued before any is delivered.
        assertEquals(4, downloads.deliver());
        // three run, each with its notification; the fourth waits for one of them to end
        NotificationManager notices = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(3, shadowOf(notices).size());
        assertNull(shadowOf(notices).getNotification(204));
        // Only three notifications exist, and the fourth download, 204, has none under its id and
        // is reported as waiting.
        assertTrue(DownloadService.isWaiting(204));
        // Every download, the waiting one included, must reach status 24, so 204 has to start once
        // one of the first three ends.
        waitUntil(() -> DownloadService.getStatus(201) == 24 && DownloadService.getStatus(202) == 24
                && DownloadService.getStatus(203) == 24 && DownloadService.getStatus(204) == 24);
        File helper = new File(FileStore.getApkHandle("Sky Raid Helper").path);
        // The saved helper APK must match the bytes the test server serves at that path exactly.
        assertArrayEquals(served(UriBuilder.getPageHost() + "/apk/com.stubgames.skyraid.helper.apk"), Files.readAllBytes(helper.toPath()));

        // MyZonePage's and AppDetailPage's entry
        final DownloadManagePage manager = open(DownloadManagePage.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        final ListView list = (ListView) manager.findViewById(R.id.download_list);
        // All four downloads appear in the manager list, whatever their state.
        assertEquals(4, list.getCount());
        assertEquals("Downloaded", rowText(list, "Sky Raid Helper", R.id.state_text));

        // a finished download goes to the installer when the device reads it as a package
        PackageInfo archive = new PackageInfo();
        archive.packageName = "com.stubgames.skyraid.helper";
        // The shadow package manager now reports this path as a readable archive; with that,
        // tapping the finished row starts an installer intent with the APK MIME type and the
        // file's path.
        shadowOf(app().getPackageManager()).setPackageArchiveInfo(helper.getPath(), archive);
        tapRow(list, row(list, R.id.title_text, "Sky Raid Helper"));
        Intent installer = nextStarted(manager);
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(helper.getPath(), installer.getData().getPath());

        // manage, tick one, delete: its file and its row go
        manager.findViewById(R.id.second_mixed_btn).performClick();
        // The first press puts the list into manage mode, and one pass of waitUntil runs before
        // the rows' check boxes are looked up.
        waitUntil(() -> true);
        ((CompoundButton) row(list, R.id.title_text, "Tile Harbor").findViewById(R.id.select_check)).setChecked(true);
        manager.findViewById(R.id.second_mixed_btn).performClick();
        // The second press deletes the ticked row: the list drops to three, the APK file is
        // removed and the DownloadInfo row for 202 no longer exists.
        waitUntil(() -> list.getCount() == 3);
        assertNull(row(list, R.id.title_text, "Tile Harbor"));
        assertFalse(new File(FileStore.getApkHandle("Tile Harbor").path).exists());
        assertFalse(app().getDbManager().getDownloadInfoDao().existsByGameId(202));
    }

    @Test
    public void aPausedDownloadResumesWhereItStoppedAfterTheServiceWasStopped() throws Exception {
        // a download paused halfway before the app was closed: its row and its first half
        byte[] apk = served(UriBuilder.getPageHost() + "/apk/com.stubgames.mosskingdom.apk");
        DownloadInfo paused = new DownloadInfo();
        paused.setGameId(203);
        paused.setStatus(21);
        paused.setAppName("Moss Kingdom");
        paused.setApkName("Moss Kingdom");
        paused.setDownloadUrl(UriBuilder.getPageHost() + "/apk/com.stubgames.mosskingdom.apk");
        // The paused row's currentSize is half of totalSize, and the file below holds exactly that
        // many leading bytes; for a 1001-byte APK both would be 500.
        paused.setCurrentSize(apk.length / 2);
        paused.setTotalSize(apk.length);
        paused.setResource(FileStore.getApkHandle("Moss Kingdom"));
        FileOutputStream half = new FileOutputStream(paused.getResource().path);
        half.write(apk, 0, apk.length / 2);
        half.close();
        app().getDbManager().getDownloadInfoDao().insertDownloadInfo(paused);
        // the download service (which loads paused rows when it starts) was stopped by the system since
        Robolectric.buildService(DownloadService.class).create().destroy();

        DownloadManagePage manager = open(DownloadManagePage.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        final ListView list = (ListView) manager.findViewById(R.id.download_list);
        assertEquals("Resume", rowText(list, "Moss Kingdom", R.id.control_btn));
        // The expected progress uses integer division: for a 1001-byte APK, 100 * 500 / 1001 gives
        // 49.
        assertEquals(100 * (apk.length / 2) / apk.length, ((ProgressBar) row(list, R.id.title_text, "Moss Kingdom").findViewById(R.id.download_progressBar)).getProgress());
        row(list, R.id.title_text, "Moss Kingdom").findViewById(R.id.control_btn).performClick();
        // Pressing Resume produces exactly one new start request for the download service.
        assertEquals(1, downloads.deliver());
        waitUntil(() -> "Downloaded".equals(rowText(list, "Moss Kingdom", R.id.state_text)));
        assertArrayEquals(apk, Files.readAllBytes(new File(paused.getResource().path).toPath()));
        // The finished file equals the whole APK, and the stored status has moved from 21 to 24.
        assertEquals(24, app().getDbManager().getDownloadInfoDao().queryByGameId(203).getStatus());
    }

    /** The signed-in user comments to another (his own phone: the app's own request). */
    private static void commentTo(int uid, String text) throws Exception {
        CommentIssueRequest comment = new CommentIssueRequest();
        // Posts a comment on game 1 to user uid as whoever is signed in at the time; fetch runs
        // the request's send.
        comment.getRequestParam().setComment(text).setParentUserId(uid).setGameId(1);
        fetch(comment::send);
    }

    /** The posted notification with this title, or null. */
    private static Notification posted(String title) {
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            // The title is passed through String.valueOf, so a notification without a title
            // compares as "null" and does not throw.
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE)))) {
                return n;
            }
        }
        return null;
    }

    /** Taps a posted notification; returns the page it opens. */
    private static Intent tap(String title) throws Exception {
        // Sends the notification's PendingIntent and returns the intent the application then
        // started; if no notification has this title, posted returns null and this line throws.
        posted(title).contentIntent.send();
        return nextStarted(app());
    }

    @Test
    public void noticesBecomeNotificationsThatOpenTheirPages() throws Exception {
        // Marco comments to Lena from his phone
        signIn("marco@example.com", "marco1234");
        commentTo(10001, "See you at the raid");
        // The comment is sent before switching users, so the recipient is the one signed in when
        // notices are polled.
        signIn("lena@example.com", "lena1234");

        // the poll service the app's start scheduled (KeepAliveService) asks for notices at once
        StartedServices<CorePollService> poll = new StartedServices<CorePollService>(CorePollService.class);
        // deliver() == 1 is awaited because the start request is queued by the scheduled service,
        // not by the test.
        waitUntil(() -> poll.deliver() == 1);
        try {
            // Five notifications are awaited together: the grouped personal notices and the gift,
            // app, web and update notices.
            waitUntil(() -> posted("GuideMaster notices") != null && posted("New gift") != null && posted("New app") != null
                    && posted("Raid week") != null && posted("GuideMaster 1.1") != null);
            Notification comments = posted("GuideMaster notices");
            assertEquals("Comments: 1 new", String.valueOf(comments.extras.getCharSequence(Notification.EXTRA_TEXT)));
            // personal notices sound only when the notice settings turn the sound on; the others always do
            assertNull(comments.sound);
            Uri sound = posted("New gift").sound;
            // The sound URI's last segment is a resource id; resolving its name shows it is the
            // app's raw ringtone.
            assertEquals("com.velnebex.guidemaster:raw/ringtone", app().getResources().getResourceName(Integer.parseInt(sound.getLastPathSegment())));

            // with the main screen alive a tap opens the page itself (without it, TaskStackBuilder
            // starts it under the main screen, which Robolectric does not record)
            open(IndexPage.class, new Intent());
            Intent notices = tap("GuideMaster notices");
            assertEquals(MyNoticePage.class.getName(), notices.getComponent().getClassName());
            MyNoticePage page = open(MyNoticePage.class, notices);
            // The notices page opens on its second tab, index 1.
            assertEquals(1, ((ViewPager) page.findViewById(R.id.view_pager)).getCurrentItem());

            assertEquals(GameGiftPage.class.getName(), tap("New gift").getComponent().getClassName());
            Intent detail = tap("New app");
            assertEquals(AppDetailPage.class.getName(), detail.getComponent().getClassName());
            // The detail intent carries the app as a Parcelable under app_pojo, with id 202.
            assertEquals(202, ((AppPojo) detail.getParcelableExtra("app_pojo")).id.intValue());
            Intent web = tap("Raid week");
            assertEquals(WebAppPage.class.getName(), web.getComponent().getClassName());
            assertEquals(UriBuilder.getPageHost() + "/img/raid-week.png", web.getStringExtra("flexible_url"));
            posted("GuideMaster 1.1").contentIntent.send();
            waitUntil(() -> downloads.deliver() == 1);
            // The update notice starts a download rather than a page, and the download is stored
            // under game id 0 with the new APK's URL.
            assertEquals(UriBuilder.getPageHost() + "/apk/guidemaster-1.1.apk", app().getDbManager().getDownloadInfoDao().queryByGameId(0).getDownloadUrl());
        } finally {
            // Stopping in finally keeps a failed wait from leaving the poll service running into
            // later tests.
            poll.stop();
        }
    }

    @Test
    public void aCommentNoticeStaysQuietWhenTheNoticeSettingsSaySo() throws Exception {
        signIn("ivy@example.com", "ivy12345");
        commentTo(10002, "Nice guide");
        signIn("marco@example.com", "marco1234");
        // SettingPage's notice settings: Marco turns comment notices off
        NoticeSettingPage settings = open(NoticeSettingPage.class, new Intent());
        settings.findViewById(R.id.comment_check).performClick();

        StartedServices<CorePollService> poll = new StartedServices<CorePollService>(CorePollService.class);
        waitUntil(() -> poll.deliver() == 1);
        try {
            // Waiting for both the gift notice and an unread count of 1 shows that the poll has
            // finished and the comment notice was still received.
            waitUntil(() -> posted("New gift") != null && app().getUnreadNoticeCount() == 1);
            // With comment notices turned off, no grouped personal notification is posted even
            // though the notice counts as unread.
            assertNull(posted("GuideMaster notices"));
        } finally {
            poll.stop();
        }
    }
}
