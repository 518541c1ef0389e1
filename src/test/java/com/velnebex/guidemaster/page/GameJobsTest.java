/*
 * Exercises the app list and app detail pages from the routes the app itself uses: PageNavigator
 * calls, or a tap on a list row, each followed by opening the activity that step started. A shared
 * StartedServices for DownloadService lets a test run queued downloads when it chooses, and it is
 * stopped after every test. Before each test the storage base is aligned with
 * AppDetailPage.APP_DIR and the app folder is emptied. Results are read from views, started
 * intents, the download database and the files on disk.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.page.dialog.ReceiveKeyDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.service.StartedServices;
import com.velnebex.guidemaster.ui.morelist.XListViewFooter;

import java.io.File;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** App list and app detail jobs of issue 13, each started the way the app starts it. */
public class GameJobsTest extends AppTestCase {

    private final StartedServices<DownloadService> downloads = new StartedServices<DownloadService>(DownloadService.class);

    /**
     * One process has one storage dir: AppDetailPage.APP_DIR froze FileStore.baseDir when the class
     * was first loaded (by an earlier test's app), so FileStore follows it, emptied as a new
     * install's would be.
     */
    @Before
    public void sameStorageDir() {
        String appDir = AppDetailPage.APP_DIR;
        // Cutting the trailing "app/" gives the parent folder: an APP_DIR of /x/files/app/ gives a
        // base of /x/files/. APP_DIR must end in "app/" for this cut to be right.
        FileStore.baseDir = appDir.substring(0, appDir.length() - "app/".length());
        // listFiles returns null when the folder does not exist, which the loop's null check
        // covers. Only direct entries are deleted, and File.delete returns false for a folder that
        // is not empty.
        File[] left = new File(appDir).listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
    }

    @After
    public void stopDownloads() {
        downloads.stop();
    }

    /** The detail page a row of the game list opens (the list as the main screen opens it). */
    private static AppDetailPage detailFromTheGameList(String title) throws Exception {
        // The list activity is opened from the intent openAppList started on the application
        // context.
        PageNavigator.openAppList(app(), 2);
        AppListPage list = open(AppListPage.class, nextStarted(app()));
        final ViewGroup rows = (ViewGroup) list.findViewById(R.id.app_xListView);
        // Rows arrive after the list loads, so the row is looked up again after the wait rather
        // than kept from before it.
        waitUntil(() -> row(rows, R.id.title_textView, title) != null);
        // The click goes to the row's item_layout child, and the detail is opened from the intent
        // the list started.
        row(rows, R.id.title_textView, title).findViewById(R.id.item_layout).performClick();
        return open(AppDetailPage.class, nextStarted(list));
    }

    /** The ReceiveKeyDialog showing once the page has answered, by its title. */
    private static ReceiveKeyDialog keyDialog(String title) {
        // Returns null while the latest dialog is of another type or has closed, and also for a
        // dialog with a different title, so callers can poll it with waitUntil.
        if (!(ShadowDialog.getLatestDialog() instanceof ReceiveKeyDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        ReceiveKeyDialog dialog = (ReceiveKeyDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().equals(title) ? dialog : null;
    }

    @Test
    public void appListLoadsItsNextPageFromTheFooter() throws Exception {
        // a game's plugin list (HeaderBrowserLayer): PageNavigator.openAppListForGame(context, 1, gameId)
        PageNavigator.openAppListForGame(app(), 1, 3);
        AppListPage page = open(AppListPage.class, nextStarted(app()));
        final ListView list = (ListView) page.findViewById(R.id.app_xListView);
        waitUntil(() -> row(list, R.id.title_textView, "Moss Map 1") != null);
        // The adapter counts header and footer views, so both are subtracted to get the data rows;
        // the first page holds ten.
        assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        // Selecting the last adapter position scrolls the footer into view, so it exists and can
        // be clicked.
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> !views(list, XListViewFooter.class).isEmpty());
        views(list, XListViewFooter.class).get(0).performClick();
        // The count moves from 10 to 11, so the next page added one row; selecting the end again
        // brings Moss Map 11 on screen before it is looked up.
        waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 11);
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> row(list, R.id.title_textView, "Moss Map 11") != null);
    }

    @Test
    public void appDetailDownloadsInstallsAndLaunchesTheApp() throws Exception {
        final AppDetailPage page = detailFromTheGameList("Tile Harbor");
        final ViewGroup shots = (ViewGroup) page.findViewById(R.id.row);
        // Waiting on both the screenshot count and the button label ensures the detail data and
        // the install state have loaded before the click.
        waitUntil(() -> shots.getChildCount() == 1 && text(page, R.id.download_button).equals("Download"));

        page.findViewById(R.id.download_button).performClick();
        // deliver is expected to report one download, the one the click queued; the button turns
        // to Install only after that download completes.
        assertEquals(1, downloads.deliver());
        waitUntil(() -> text(page, R.id.download_button).equals("Install"));
        // The download's database row, looked up by game id 202, is checked as well as the button
        // text.
        assertEquals(24, app().getDbManager().getDownloadInfoDao().queryByGameId(202).getStatus());
        File apk = new File(FileStore.getApkHandle("Tile Harbor").path);
        // The saved file must match what the host serves at the APK path byte for byte, so a
        // partial file fails here.
        assertArrayEquals(served(UriBuilder.getPageHost() + "/apk/com.stubgames.tileharbor.apk"), Files.readAllBytes(apk.toPath()));
        // Reaching Install also starts the system installer: a VIEW intent of the package-archive
        // MIME type pointing at the saved file.
        Intent installer = nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());

        install("com.stubgames.tileharbor");
        // After the package is installed, the button reads Open and the APK file is gone; both
        // conditions are polled together.
        waitUntil(() -> text(page, R.id.download_button).equals("Open") && !apk.exists());
        page.findViewById(R.id.download_button).performClick();
        assertEquals("com.stubgames.tileharbor", nextStarted(page).getComponent().getPackageName());
    }

    @Test
    public void appDetailShowsItsScreenshotsAndItsVideo() throws Exception {
        final AppDetailPage page = detailFromTheGameList("Sky Raid");
        final ViewGroup shots = (ViewGroup) page.findViewById(R.id.row);
        // The wait covers both screenshots and the video button becoming visible.
        waitUntil(() -> shots.getChildCount() == 2 && page.findViewById(R.id.video_image).getVisibility() == View.VISIBLE);

        // Tapping the second screenshot passes the viewer the full list with index 1, so the
        // viewer starts at the tapped picture.
        shots.getChildAt(1).performClick();
        Intent viewer = nextStarted(page);
        assertEquals(ShowImgPage.class.getName(), viewer.getComponent().getClassName());
        assertEquals("[" + UriBuilder.getPageHost() + "/img/shot-skyraid-1.png, " + UriBuilder.getPageHost() + "/img/shot-skyraid-2.png]",
                String.valueOf(viewer.getStringArrayListExtra("imgs")));
        // getIntExtra falls back to 0 here, so a missing extra would fail against the expected 1.
        assertEquals(1, viewer.getIntExtra("index", 0));

        page.findViewById(R.id.video_image).performClick();
        Intent video = nextStarted(page);
        assertEquals(VideoPlayerPage.class.getName(), video.getComponent().getClassName());
        assertEquals("Sky Raid", video.getStringExtra("videoTitle"));
        // The video intent carries the game's title and the trailer URL built from the page host.
        assertEquals(UriBuilder.getPageHost() + "/video/skyraid-trailer.mp4", video.getStringExtra("video_src"));
    }

    @Test
    public void appDetailThatFailedToLoadOutlivesTheDeleteOfItsDownload() throws Exception {
        // a notice opens the detail of an app the server doesn't have
        PageNavigator.openAppDetail(app(), new AppPojo(999));
        // Id 999 is not in the served data, so the detail load fails and the page shows the
        // not-responding toast.
        final AppDetailPage page = open(AppDetailPage.class, nextStarted(app()));
        waitUntil(() -> "The server is not responding, please try later".equals(ShadowToast.getTextOfLatestToast()));

        // the download manager deletes that app's running task
        LocalBroadcastManager local = LocalBroadcastManager.getInstance(app());
        // Both broadcasts go through sendBroadcastSync, so their receivers have run by the time it
        // returns. The first sends flag 12 for id 999, and the second lists 999 under delIds.
        local.sendBroadcastSync(new Intent("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION").putExtra("flag", 12).putExtra("id", 999));
        local.sendBroadcastSync(new Intent("local.DELETE_DOWNLOAD_MISSION_ACTION").putIntegerArrayListExtra("delIds", new ArrayList<Integer>(Arrays.asList(999))));
        // The page must stay open even though the app it shows never loaded.
        assertFalse(page.isFinishing());
    }

    @Test
    public void appDetailGivesAFreeAccountOnceTheRulesAreReadAndTheGameShared() throws Exception {
        signIn("lena@example.com", "lena1234");
        // a notice or a web page opens the detail with the app's id only (AppSyncNotice, go2AppDetailPage)
        PageNavigator.openAppDetail(app(), new AppPojo(201));
        final AppDetailPage page = open(AppDetailPage.class, nextStarted(app()));
        // The wait covers both the get_layout block becoming visible and its button label, since
        // both change after the detail loads.
        waitUntil(() -> page.findViewById(R.id.get_layout).getVisibility() == View.VISIBLE
                && text(page, R.id.get_button).equals("Get account"));
        assertEquals("Sky Raid", text(page, R.id.name_textView));

        page.findViewById(R.id.get_button).performClick();
        // The first click sends the user to RulePage; after i_know_btn is pressed there, the next
        // click goes on toward the server.
        Intent rules = nextStarted(page);
        assertEquals(RulePage.class.getName(), rules.getComponent().getClassName());
        open(RulePage.class, rules).findViewById(R.id.i_know_btn).performClick();

        // the server wants the game shared first: the page offers the share ad (ad 102)
        page.findViewById(R.id.get_button).performClick();
        // keyDialog returns null until a ReceiveKeyDialog titled Share is showing, so waitUntil
        // polls it.
        waitUntil(() -> keyDialog("Share") != null);
        keyDialog("Share").findViewById(R.id.confirm_btn).performClick();
        // the page records the share (a request it doesn't wait for): Lena (10001) shared ad 102
        waitUntil(() -> stored("shares").contains("10001:102"));

        page.findViewById(R.id.get_button).performClick();
        // After the share, the same button yields a second ReceiveKeyDialog, now titled Your key,
        // holding the account text.
        waitUntil(() -> keyDialog("Your key") != null);
        ReceiveKeyDialog account = keyDialog("Your key");
        assertEquals("skyraid-free-01 / pass 7731", ((TextView) account.findViewById(R.id.key_text)).getText().toString());
        account.findViewById(R.id.confirm_btn).performClick();
        // Confirming the key opens WebAppPage. The image URL appears UTF-8 URL-encoded as the url
        // query value, so the check encodes it the same way.
        Intent web = nextStarted(page);
        assertEquals(WebAppPage.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("flexible_url").endsWith(
                "/accountAuth?url=" + URLEncoder.encode(UriBuilder.getPageHost() + "/img/account-01.png", "utf-8")));
    }
}
