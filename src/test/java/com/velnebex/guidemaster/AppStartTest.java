package com.velnebex.guidemaster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import apistub.ApiServer;

import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.page.IndexPage;
import com.velnebex.guidemaster.page.LoginPage;
import com.velnebex.guidemaster.page.MyZonePage;
import com.velnebex.guidemaster.page.SplashPage;
import com.velnebex.guidemaster.page.UserGuidePage;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.section.ForumSection;
import com.velnebex.guidemaster.page.section.GuideSection;
import com.velnebex.guidemaster.page.section.TopicSection;
import com.velnebex.guidemaster.service.CorePollService;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.service.FakeService;
import com.velnebex.guidemaster.util.AppPackages;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** The app's start: GuideMasterApp's start-up, the splash, the first-run guide and the main screen. */
public class AppStartTest extends AppTestCase {


    /** GuideMasterApp started on a device where a seeded game is installed and the API server is up. */
    public static class GameInstalledApp extends GuideMasterApp {
        /**
         * The server starts and the game is installed before super.onCreate, so the start-up's
         * requests and its package scan find both.
         */
        @Override
        public void onCreate() {
            ApiServer.start();
            PackageInfo game = new PackageInfo();
            game.packageName = "com.stubgames.skyraid";
            game.applicationInfo = new ApplicationInfo();
            game.applicationInfo.packageName = game.packageName;
            shadowOf(getPackageManager()).installPackage(game);
            try {
                // a new process starts with AppPackages' package cache empty; earlier tests filled it
                setStatic(AppPackages.class, "installedPackages", null);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            super.onCreate();
        }
    }

    @Test
    @Config(application = GameInstalledApp.class)
    public void startUpStoresFilterWordsAndInstalledGamesAndStartsTheServices() throws Exception {
        // Start-up finishes on worker threads; both stored timestamps and two started services
        // mark its end, and the wait fails after 15 s.
        final GuideMasterApp app = app();
        final SharedPreferences prefs = app.getPrefs();
        waitUntil(() -> prefs.contains("pref_last_spkg_time") && prefs.contains("last_scan_filter_word_time")
                && startedServices(app).size() == 2);

        // The local database file exists only once start-up has opened it.
        assertTrue(app.getDatabasePath("gmcore.db").exists());
        // The filter words fetched at start-up must come back from the local table in this order.
        assertEquals(Arrays.asList("spamword", "cheatcode"), app.getDbManager().getFilterWordDao().queryFilterWords());
        // The one installed game gives exactly one row; the assertions pin which of the row's
        // getters hold its package, id, title and count.
        List<GuideItem> games = app.getDbManager().getGamePkgDao().queryAllGamePkgs(true);
        assertEquals(1, games.size());
        assertEquals("com.stubgames.skyraid", games.get(0).getDescription());
        assertEquals(1, games.get(0).getGuideId());
        assertEquals("Sky Raid", games.get(0).getCoverUrl());
        assertEquals(101, games.get(0).getPageCount());
        assertEquals(Arrays.asList("com.stubgames.skyraid"), app.getGamePkgNames());
        // The list is in start order, so FakeService must be started before CorePollService.
        assertEquals(Arrays.asList(FakeService.class.getName(), CorePollService.class.getName()), startedServices(app));
    }

    @Test
    public void splashKeepsTheSplashImageItIsToldOfAndMovesOn() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashPage splash = open(SplashPage.class, launcher);
        // With nothing yet kept, the splash moves straight on to the user guide and finishes
        // itself.
        assertEquals(UserGuidePage.class.getName(), nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        final SharedPreferences prefs = app().getPrefs();
        // The splash image downloads in the background after the page has moved on, so the test
        // waits for its stored path. Version 2 and a non-empty file show that the download
        // completed.
        waitUntil(() -> prefs.getString("pref_splash_image_path", null) != null);
        assertEquals(2, prefs.getInt("pref_splash_version", 0));
        assertTrue(new File(prefs.getString("pref_splash_image_path", null)).length() > 0);

        // the next start shows the kept image
        SplashPage again = open(SplashPage.class, launcher);
        assertNotNull(((ImageView) again.findViewById(R.id.splash_image)).getDrawable());
        // Consumes the second splash's start, which shows it still moves on when an image is kept.
        nextStarted(again);
    }

    @Test
    public void userGuidePagesThroughItsImagesAndItsLastPageOpensTheMainScreen() throws Exception {
        UserGuidePage guide = open(UserGuidePage.class, new Intent(app(), UserGuidePage.class));
        ViewPager pager = (ViewPager) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0);
        int pages = pager.getAdapter().getCount();
        // The guide is fixed at four images.
        assertEquals(4, pages);

        View page = null;
        for (int i = 0; i < pages; i++) {
            // Without animation the item is current at once; the idle lets the pager lay that page
            // out before it is inspected.
            pager.setCurrentItem(i, false);
            waitUntil(() -> true);
            page = shownPage(pager);
            assertNotNull(((ImageView) page.findViewById(R.id.image)).getDrawable());
            // Only the last page shows the explore view, e.g. for i = 3 of 4 it must be shown and
            // for i = 0 to 2 hidden.
            assertEquals(i == pages - 1, page.findViewById(R.id.expore_layout).isShown());
        }
        // After the loop, page is the last one, so this clicks the only shown explore view.
        page.findViewById(R.id.expore_layout).performClick();

        assertEquals(IndexPage.class.getName(), nextStarted(guide).getComponent().getClassName());
        assertTrue(guide.isFinishing());
    }

    @Test
    public void mainScreenSwitchesBetweenItsFiveTabsAndLoadsEachTabsPage() throws Exception {
        // The main screen opens straight away, without going through the splash or the guide.
        IndexPage index = openMainScreen();
        RadioGroup tabs = (RadioGroup) index.findViewById(R.id.rg_main_btns);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < tabs.getChildCount(); i++) {
            assertTrue(tabs.getChildAt(i).isShown());
            labels.add(((TextView) tabs.getChildAt(i)).getText().toString());
        }
        // Labels are read in child order, so this also fixes the tabs' order.
        assertEquals(Arrays.asList("Guides", "Forums", "Topics", "Notices", "Discover"), labels);

        // it opens on the topic tab, whose first page is the recommended topics
        TopicSection topics = (TopicSection) index.findViewById(R.id.topic_section);
        assertTab(index, R.id.topic_tab, topics);
        // Only the prefix is checked because the order type that follows is not fixed by this
        // test.
        assertTrue(String.valueOf(lastUrl(topics.getBrowserLayers()[0])).startsWith(UriBuilder.getPageHost() + "/recommendTopic?orderType="));

        GuideSection guides = (GuideSection) index.findViewById(R.id.guide_section);
        // GuideSection loads nothing until its tab is first chosen, so before the click it has no
        // URL.
        assertNull(lastUrl(guides.getContentView()));
        index.findViewById(R.id.recommend_tab).performClick();
        assertTab(index, R.id.recommend_tab, guides);
        assertEquals(UriBuilder.getPageHost() + "/gameNews", lastUrl(guides.getContentView()));

        ForumSection forums = (ForumSection) index.findViewById(R.id.forum_section);
        // The download tab shows ForumSection, which loads the forums page.
        index.findViewById(R.id.download_tab).performClick();
        assertTab(index, R.id.download_tab, forums);
        assertEquals(UriBuilder.getPageHost() + "/forums", lastUrl(forums.getContentView()));

        // signed out, the notices tab shows the sign-in section
        index.findViewById(R.id.news_tab).performClick();
        View flipper = index.findViewById(R.id.content_flipper);
        // Child 5 of the flipper is the section shown for the notices tab while no user is signed
        // in.
        assertTab(index, R.id.news_tab, ((ViewGroup) flipper).getChildAt(5));

        index.findViewById(R.id.discover_tab).performClick();
        assertTab(index, R.id.discover_tab, index.findViewById(R.id.discover_section));
    }

    @Test
    public void mainScreenTitleButtonOpensLoginThenMyZoneWhenSignedIn() throws Exception {
        IndexPage index = openMainScreen();
        // tap sends a real touch, so this also proves the title button is drawn where a finger can
        // reach it.
        tap(index.findViewById(R.id.second_mixed_btn));
        assertEquals(LoginPage.class.getName(), nextStarted(index).getComponent().getClassName());

        signIn("lena@example.com", "lena1234");
        // getNextStartedActivity removes each intent it returns; draining them leaves MyZonePage
        // as the next start after the second tap.
        while (shadowOf(index).getNextStartedActivity() != null) {
            // what signing in started
        }
        tap(index.findViewById(R.id.second_mixed_btn));
        assertEquals(MyZonePage.class.getName(), nextStarted(index).getComponent().getClassName());
    }

    @Test
    public void upgradeCheckOffersTheNewerVersionAndDownloadsItWhenAccepted() throws Exception {
        // a dialog flag kept by an earlier test's main screen in this process
        setStatic(Class.forName("com.velnebex.guidemaster.page.base.BaseActivity"), "upgradeDialogShowing", false);

        // The version check runs after the main screen opens; the loop keeps the last showing
        // ConfirmDialog among all dialogs shown so far.
        openMainScreen();
        final ConfirmDialog[] offer = new ConfirmDialog[1];
        waitUntil(() -> {
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                if (dialog instanceof ConfirmDialog && dialog.isShowing()) {
                    offer[0] = (ConfirmDialog) dialog;
                }
            }
            return offer[0] != null;
        });
        String text = ((TextView) offer[0].findViewById(R.id.content_text)).getText().toString();
        // The text is also the assertion message, so a failure shows what the dialog said.
        assertTrue(text, text.endsWith("1.1"));

        offer[0].findViewById(R.id.confirm_btn).performClick();

        // Accepting must both close the dialog and start the download.
        assertFalse(offer[0].isShowing());
        Intent download = null;
        // If several DownloadService starts were recorded, the last one is checked.
        for (Intent started : shadowOf(app()).getAllStartedServices()) {
            if (DownloadService.class.getName().equals(started.getComponent().getClassName())) {
                download = started;
            }
        }
        assertNotNull(download);
        DownloadInfo info = download.getParcelableExtra("download_info");
        assertEquals(UriBuilder.getPageHost() + "/apk/guidemaster-1.1.apk", info.getDownloadUrl());
        // The APK is named after the app's own package.
        assertEquals(app().getPackageName(), info.getApkName());
    }

    /** IndexPage as SplashPage and UserGuidePage start it. */
    private static IndexPage openMainScreen() {
        return open(IndexPage.class, new Intent(app(), IndexPage.class));
    }

    /**
     * Class names of every service the app started, in start order.
     */
    private static List<String> startedServices(GuideMasterApp app) {
        List<String> names = new ArrayList<String>();
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            names.add(started.getComponent().getClassName());
        }
        return names;
    }

    /** The guide page the pager shows now. */
    private static View shownPage(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            // ViewPager lays pages side by side and scrolls to the current one, so that page's
            // left edge equals the scroll; with a 480 px pager, item 2 sits at left 960 when
            // scrollX is 960.
            if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page shown");
    }

    /**
     * Checks three signs of a chosen tab: its radio button is checked, the flipper shows the
     * section, and the section is actually shown.
     */
    private static void assertTab(IndexPage index, int tab, View section) {
        assertTrue(((RadioButton) index.findViewById(tab)).isChecked());
        assertSame(section, ((android.widget.ViewFlipper) index.findViewById(R.id.content_flipper)).getCurrentView());
        assertTrue(section.isShown());
    }
}
