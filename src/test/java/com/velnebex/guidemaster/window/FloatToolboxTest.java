/*
 * Tests the floating ball the app puts over a game it knows. It runs CorePollService by hand
 * through StartedServices, installs the SKY_RAID package, and reports it as the front task through
 * the shadow ActivityManager. It then waits for the ball and its CenterDialog to exist. Each test
 * taps the ball's badges and the dialog's buttons and checks the pages they start, the sound, wifi
 * and data switches, and the per-game off switch. FloatWindowManager and AppPackages keep state in
 * statics that outlive a test's app, so freshProcess clears the window statics before each test
 * and ballOverSkyRaid clears the scan statics. closeWindows destroys the service and removes the
 * windows afterwards.
 */
package com.velnebex.guidemaster.window;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.page.AppDetailPage;
import com.velnebex.guidemaster.page.FloatSettingPage;
import com.velnebex.guidemaster.page.ForumInfoPage;
import com.velnebex.guidemaster.page.GiftDetailPage;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.CorePollService;
import com.velnebex.guidemaster.service.StartedServices;
import com.velnebex.guidemaster.util.AppPackages;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.webview.FloatBrowserLayer;

import java.lang.reflect.Field;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** The floating toolbox of issue 13: the ball over a known game, its dialog's tabs and its settings. */
public class FloatToolboxTest extends AppTestCase {

    private static final String SKY_RAID = "com.stubgames.skyraid";

    /**
     * One per test. closeWindows stops it, so the next test's poll runs on a newly created
     * service.
     */
    private final StartedServices<CorePollService> poll = new StartedServices<CorePollService>(CorePollService.class);

    /**
     * A new process: FloatWindowManager has no windows and no WindowManager yet (it keeps them in
     * statics, which outlive a test's app).
     */
    @Before
    public void freshProcess() throws Exception {
        // windowManager is cleared along with the three windows, so nothing fetched from an
        // earlier test's app is used again.
        for (String window : new String[] {"circleButton", "screenshotButton", "centerDialog", "windowManager"}) {
            setStatic(FloatWindowManager.class, window, null);
        }
    }

    @After
    public void closeWindows() {
        // Destroys the poll service first, then removes the ball and dialog the statics still
        // hold.
        poll.stop();
        FloatWindowManager.removeCircleButton();
        FloatWindowManager.removeDialog();
    }

    /** The poll the app's start scheduled runs; Sky Raid is installed (the app hears it and syncs its games) and comes to the front. */
    private static CircleButton ballOverSkyRaid(StartedServices<CorePollService> poll) throws Exception {
        // Retried until one deliver hands over the CorePollService start the app's launch
        // recorded. That call creates the service and runs its start command, so polling goes on
        // from here.
        waitUntil(() -> poll.deliver() == 1);
        // once the app's start has scanned, a new process's next scan is a fresh one (AppPackages
        // keeps its last scan in statics, which outlive a test's app)
        setStatic(AppPackages.class, "installedPackages", null);
        setStatic(AppPackages.class, "queryStep", 0);
        install(SKY_RAID);
        // The package showing among the app's game package names is the sign that the sync after
        // install has finished.
        waitUntil(() -> app().getGamePkgNames().contains(SKY_RAID));

        inFront(SKY_RAID);
        // The dialog must exist as well as a visible ball, because each test reads getDialog
        // straight after its first tap.
        waitUntil(() -> FloatWindowManager.getDialog() != null && ball() != null && ball().isButtonVisible());
        return ball();
    }

    /** The ball among the windows the app added, or null. */
    private static CircleButton ball() {
        // Robolectric's shadow lists the views added through this app's WindowManager. The first
        // CircleButton among them is the ball, and null means the app has removed it.
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews()) {
            if (view instanceof CircleButton) {
                return (CircleButton) view;
            }
        }
        return null;
    }

    private static void inFront(String pkg) {
        // The shadow ActivityManager then reports this one task, with pkg as its top activity. The
        // tests use this to move a package to or from the front.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".Main");
        ActivityManager manager = (ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE);
        shadowOf(manager).setTasks(Collections.singletonList(task));
    }

    @Test
    public void ballShowsOverAKnownGameWithItsBadgesAndOpensItsGifts() throws Exception {
        CircleButton ball = ballOverSkyRaid(poll);
        // Sky Raid has gifts, a plugin and guides: each badge shows
        waitUntil(() -> ball.findViewById(R.id.gift_image).getVisibility() == View.VISIBLE
                && ball.findViewById(R.id.plugin_image).getVisibility() == View.VISIBLE
                && ball.findViewById(R.id.guide_image).getVisibility() == View.VISIBLE);

        tap(ball.findViewById(R.id.gift_image));
        // Tapping the gift badge shows the dialog the manager already holds, rather than creating
        // one.
        final CenterDialog dialog = FloatWindowManager.getDialog();
        assertTrue(dialog.isShowing());
        final android.widget.ListView gifts = (android.widget.ListView) dialog.findViewById(R.id.gift_list);
        waitUntil(() -> row(gifts, R.id.title_textView, "Sky Raid starter pack") != null);
        tapRow(gifts, row(gifts, R.id.title_textView, "Sky Raid starter pack"));
        Intent detail = nextStarted(app());
        assertEquals(GiftDetailPage.class.getName(), detail.getComponent().getClassName());
        // The tapped row's GiftPojo, with id 401, is what reaches the detail page.
        assertEquals(401, ((GiftPojo) detail.getParcelableExtra("GiftPojo")).id.intValue());
        // Opening a gift hides the dialog but leaves the ball shown.
        assertTrue(!dialog.isShowing() && ball.isButtonVisible());

        // another app in front: the ball and its dialog go
        inFront("com.example.other");
        // Both must leave FloatWindowManager and the WindowManager, not just be hidden.
        waitUntil(() -> FloatWindowManager.getDialog() == null && ball() == null);
    }

    @Test
    public void dialogTabsShowTheGamesGuidePageAndItsPlugins() throws Exception {
        CircleButton ball = ballOverSkyRaid(poll);
        tap(ball.findViewById(R.id.guide_image));
        CenterDialog dialog = FloatWindowManager.getDialog();
        assertTrue(dialog.isShowing());
        FloatBrowserLayer guide = (FloatBrowserLayer) dialog.findViewById(R.id.guide_browser);
        // The guide tab loads the float guide for gameId 1, the game synced for SKY_RAID. The URL
        // doubles as the assertion message.
        assertTrue(shadowOf(guide.webView).getLastLoadedUrl(), shadowOf(guide.webView).getLastLoadedUrl().endsWith("/floatGuide?gameId=1"));

        // The plugin badge inside the dialog switches tabs without closing it.
        dialog.findViewById(R.id.plugin_image).performClick();
        assertTrue(dialog.isShowing());
        final ViewGroup plugins = (ViewGroup) dialog.findViewById(R.id.plugin_grid);
        waitUntil(() -> row(plugins, R.id.name_text, "Helper") != null);
        row(plugins, R.id.name_text, "Helper").performClick();
        Intent detail = nextStarted(app());
        assertEquals(AppDetailPage.class.getName(), detail.getComponent().getClassName());
        // The Helper plugin opens its app detail page with AppPojo id 204.
        assertEquals(204, ((AppPojo) detail.getParcelableExtra("app_pojo")).id.intValue());
    }

    @Test
    public void toolsTabSwitchesSoundAndWifiAndOpensTheForumAndTheSettings() throws Exception {
        CircleButton ball = ballOverSkyRaid(poll);
        tap(ball.findViewById(R.id.more_image));
        CenterDialog dialog = FloatWindowManager.getDialog();
        assertTrue(dialog.isShowing());

        // Read before each tap, so the check holds whichever way sound and wifi start on the host.
        boolean soundWasOn = DeviceUtil.isSoundOn();
        dialog.findViewById(R.id.volume_btn).performClick();
        assertEquals(!soundWasOn, DeviceUtil.isSoundOn());
        // The toast names the state just switched to.
        assertEquals(soundWasOn ? "Sound off" : "Sound on", ShadowToast.getTextOfLatestToast());
        boolean wifiWasOn = DeviceUtil.isWifiEnabled();
        dialog.findViewById(R.id.wifi_btn).performClick();
        assertEquals(!wifiWasOn, DeviceUtil.isWifiEnabled());
        assertTrue(dialog.isShowing());

        // Android 15 has no setter for mobile data: the switch fails and says so
        dialog.findViewById(R.id.gprs_btn).performClick();
        assertEquals("Mobile data could not be switched", ShadowToast.getTextOfLatestToast());
        // After the failure the toggle is left unchecked.
        assertEquals(false, ((CompoundButton) dialog.findViewById(R.id.gprs_btn)).isChecked());
        // (the screenshot tool runs "su", which only a rooted device has: not tapped on this host)

        dialog.findViewById(R.id.question_btn).performClick();
        Intent forum = nextStarted(app());
        assertEquals(ForumInfoPage.class.getName(), forum.getComponent().getClassName());
        // The question button opens the game's forum page, forumId 101, with page_type 1. The
        // settings button opens FloatSettingPage for this package.
        assertEquals(Integer.valueOf(101), forum.getSerializableExtra("forumId"));
        assertEquals(Integer.valueOf(1), forum.getSerializableExtra("page_type"));
        dialog.findViewById(R.id.setting_btn).performClick();
        Intent settings = nextStarted(app());
        assertEquals(FloatSettingPage.class.getName(), settings.getComponent().getClassName());
        assertEquals(SKY_RAID, settings.getStringExtra("game_package"));
    }

    @Test
    public void floatSettingsTurnTheBallOffForAGame() throws Exception {
        CircleButton ball = ballOverSkyRaid(poll);
        // SettingPage's entry: PageNavigator.openFloatSetting(this, null, false)
        PageNavigator.openFloatSetting(app(), null, false);
        // The activity is built from the intent openFloatSetting recorded, so the page sees
        // exactly the extras it put.
        FloatSettingPage settings = open(FloatSettingPage.class, shadowOf(app()).getNextStartedActivity());
        final ViewGroup games = (ViewGroup) settings.findViewById(R.id.games_listView);
        waitUntil(() -> row(games, R.id.name_textView, "Sky Raid") != null);
        View skyRaid = row(games, R.id.name_textView, "Sky Raid");
        assertTrue(((CompoundButton) skyRaid.findViewById(R.id.toggle)).isChecked());
        // toggle_button takes the tap, and the toggle CompoundButton shows the state it flips to.
        skyRaid.findViewById(R.id.toggle_button).performClick();
        assertEquals(false, ((CompoundButton) skyRaid.findViewById(R.id.toggle)).isChecked());
        // Turning the ball off is stored as step count 0 on game 1's package row.
        assertEquals(0, app().getDbManager().getGamePkgDao().queryGamePkgByGameId(1).getStepCount());

        // the game leaves the front, and when it comes back no ball shows over it
        inFront("com.example.other");
        // The ball goes when the game leaves the front, so its absence after the return below
        // cannot be a leftover window.
        waitUntil(() -> ball() == null);
        inFront(SKY_RAID);
        // Waits until the poll has seen SKY_RAID in front again, so the null that follows is not
        // just the poll lagging.
        waitUntil(() -> SKY_RAID.equals(polled()));
        assertNull(ball());
    }

    /** The package the poll last saw in front (read from the service). */
    private String polled() throws Exception {
        // Read by reflection from the instance StartedServices last delivered to.
        Field current = CorePollService.class.getDeclaredField("currentPackage");
        current.setAccessible(true);
        return (String) current.get(poll.get());
    }
}
