package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.page.dialog.ReceiveKeyDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.service.KeepAliveService;
import com.velnebex.guidemaster.service.StartedServices;
import com.velnebex.guidemaster.ui.morelist.XListViewFooter;
import com.velnebex.guidemaster.util.ThreadUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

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
        FileStore.baseDir = appDir.substring(0, appDir.length() - "app/".length());
        File[] left = new File(appDir).listFiles();
        for (int i = 0; left != null && i < left.length; i++) {
            left[i].delete();
        }
    }

    @After
    public void stopDownloads() {
        downloads.stop();
    }

    /** The intent a PageNavigator route builds, as the page it opens receives it. */
    private static Intent routed() {
        return shadowOf(app()).getNextStartedActivity();
    }
    /** The shown child of a list (or any view group) whose given text view reads text, or null. */
    private static View row(ViewGroup list, int textId, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView label = (TextView) list.getChildAt(i).findViewById(textId);
            if (label != null && label.getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
    private static String text(Activity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
    private static byte[] served(String url) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = new URL(url).openStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) != -1; ) {
            out.write(buf, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
    /** The device installs a package with a launcher activity and tells the app, as Android does. */
    private static void install(String pkg) {
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = pkg;
        info.firstInstallTime = System.currentTimeMillis();
        shadowOf(app().getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        // Robolectric registers the manifest's receivers without their <data> scheme, so the
        // package broadcast is handed to the app's receiver directly, as Android would
        new KeepAliveService().onReceive(app(), new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:" + pkg)));
    }
    /** The first view of the given class under root (depth first), or null. */
    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
    /** The detail page a row of the game list opens (the list as the main screen opens it). */
    private static AppDetailPage detailFromTheGameList(String title) throws Exception {
        PageNavigator.openAppList(app(), 2);
        AppListPage list = open(AppListPage.class, routed());
        final ViewGroup rows = (ViewGroup) list.findViewById(R.id.app_xListView);
        waitUntil(() -> row(rows, R.id.title_textView, title) != null);
        row(rows, R.id.title_textView, title).findViewById(R.id.item_layout).performClick();
        return open(AppDetailPage.class, nextStarted(list));
    }

    /** True once the app's request threads have nothing left to send (a request the page doesn't wait for). */
    private static boolean requestsDone() throws Exception {
        Field heavy = ThreadUtil.class.getDeclaredField("heavyExecutor");
        heavy.setAccessible(true);
        ThreadPoolExecutor pool = (ThreadPoolExecutor) heavy.get(null);
        return pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }
    /** The ReceiveKeyDialog showing once the page has answered, by its title. */
    private static ReceiveKeyDialog keyDialog(String title) {
        if (!(ShadowDialog.getLatestDialog() instanceof ReceiveKeyDialog) || !ShadowDialog.getLatestDialog().isShowing()) {
            return null;
        }
        ReceiveKeyDialog dialog = (ReceiveKeyDialog) ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(R.id.title_text)).getText().toString().equals(title) ? dialog : null;
    }
    @Test
    public void appListRowOpensItsDetail() throws Exception {
        // the main screen's "no data" text: PageNavigator.openAppList(this, 2)
        PageNavigator.openAppList(app(), 2);
        final AppListPage page = open(AppListPage.class, routed());
        final ViewGroup list = (ViewGroup) page.findViewById(R.id.app_xListView);
        waitUntil(() -> row(list, R.id.title_textView, "Tile Harbor") != null);

        row(list, R.id.title_textView, "Tile Harbor").findViewById(R.id.item_layout).performClick();
        Intent detail = nextStarted(page);
        assertEquals(AppDetailPage.class.getName(), detail.getComponent().getClassName());
        assertEquals(202, ((AppPojo) detail.getParcelableExtra("app_pojo")).id.intValue());
    }

    @Test
    public void appListLoadsItsNextPageFromTheFooter() throws Exception {
        // a game's plugin list (HeaderBrowserLayer): PageNavigator.openAppListForGame(context, 1, gameId)
        PageNavigator.openAppListForGame(app(), 1, 3);
        AppListPage page = open(AppListPage.class, routed());
        final ListView list = (ListView) page.findViewById(R.id.app_xListView);
        waitUntil(() -> row(list, R.id.title_textView, "Moss Map 1") != null);
        assertEquals(10, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> find(list, XListViewFooter.class) != null);
        find(list, XListViewFooter.class).performClick();
        waitUntil(() -> list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount() == 11);
        list.setSelection(list.getAdapter().getCount() - 1);
        waitUntil(() -> row(list, R.id.title_textView, "Moss Map 11") != null);
    }

    @Test
    public void appDetailDownloadsInstallsAndLaunchesTheApp() throws Exception {
        final AppDetailPage page = detailFromTheGameList("Tile Harbor");
        final ViewGroup shots = (ViewGroup) page.findViewById(R.id.row);
        waitUntil(() -> shots.getChildCount() == 1 && text(page, R.id.download_button).equals("Download"));

        page.findViewById(R.id.download_button).performClick();
        assertEquals(1, downloads.deliver());
        waitUntil(() -> text(page, R.id.download_button).equals("Install"));
        assertEquals(24, app().getDbManager().getDownloadInfoDao().queryByGameId(202).getStatus());
        File apk = new File(FileStore.getApkHandle("Tile Harbor").path);
        assertArrayEquals(served("http://127.0.0.1:18089/apk/com.stubgames.tileharbor.apk"), Files.readAllBytes(apk.toPath()));
        Intent installer = nextStarted(page);
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertEquals(apk.getPath(), installer.getData().getPath());

        install("com.stubgames.tileharbor");
        waitUntil(() -> text(page, R.id.download_button).equals("Open") && !apk.exists());
        page.findViewById(R.id.download_button).performClick();
        assertEquals("com.stubgames.tileharbor", nextStarted(page).getComponent().getPackageName());
    }

    @Test
    public void appDetailShowsItsScreenshotsAndItsVideo() throws Exception {
        final AppDetailPage page = detailFromTheGameList("Sky Raid");
        final ViewGroup shots = (ViewGroup) page.findViewById(R.id.row);
        waitUntil(() -> shots.getChildCount() == 2 && page.findViewById(R.id.video_image).getVisibility() == View.VISIBLE);

        shots.getChildAt(1).performClick();
        Intent viewer = nextStarted(page);
        assertEquals(ShowImgPage.class.getName(), viewer.getComponent().getClassName());
        assertEquals("[http://127.0.0.1:18089/img/shot-skyraid-1.png, http://127.0.0.1:18089/img/shot-skyraid-2.png]",
                String.valueOf(viewer.getStringArrayListExtra("imgs")));
        assertEquals(1, viewer.getIntExtra("index", 0));

        page.findViewById(R.id.video_image).performClick();
        Intent video = nextStarted(page);
        assertEquals(VideoPlayerPage.class.getName(), video.getComponent().getClassName());
        assertEquals("Sky Raid", video.getStringExtra("videoTitle"));
        assertEquals("http://127.0.0.1:18089/video/skyraid-trailer.mp4", video.getStringExtra("video_src"));
    }

    @Test
    public void appDetailGivesAFreeAccountOnceTheRulesAreReadAndTheGameShared() throws Exception {
        signIn("lena@example.com", "lena1234");
        // a notice or a web page opens the detail with the app's id only (AppSyncNotice, go2AppDetailPage)
        PageNavigator.openAppDetail(app(), new AppPojo(201));
        final AppDetailPage page = open(AppDetailPage.class, routed());
        waitUntil(() -> page.findViewById(R.id.get_layout).getVisibility() == View.VISIBLE
                && text(page, R.id.get_button).equals("Get account"));
        assertEquals("Sky Raid", text(page, R.id.name_textView));

        page.findViewById(R.id.get_button).performClick();
        Intent rules = nextStarted(page);
        assertEquals(RulePage.class.getName(), rules.getComponent().getClassName());
        open(RulePage.class, rules).findViewById(R.id.i_know_btn).performClick();

        // the server wants the game shared first: the page offers the share ad (ad 102)
        page.findViewById(R.id.get_button).performClick();
        waitUntil(() -> keyDialog("Share") != null);
        keyDialog("Share").findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> requestsDone());

        page.findViewById(R.id.get_button).performClick();
        waitUntil(() -> keyDialog("Your key") != null);
        ReceiveKeyDialog account = keyDialog("Your key");
        assertEquals("skyraid-free-01 / pass 7731", ((TextView) account.findViewById(R.id.key_text)).getText().toString());
        account.findViewById(R.id.confirm_btn).performClick();
        Intent web = nextStarted(page);
        assertEquals(WebAppPage.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("flexible_url").endsWith(
                "/accountAuth?url=" + URLEncoder.encode("http://127.0.0.1:18089/img/account-01.png", "utf-8")));
    }
}
