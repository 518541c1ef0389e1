/*
 * Makes a page's calls into the app by method name, through the bridge helper or
 * WebBridge.handlePrompt, and checks what each call visibly does. The checks cover the intents the
 * host starts and their extras, toasts and dialogs, and the javascript callbacks loaded back into
 * the WebView. They also cover the JSON code and result of each call and the queued start of
 * DownloadService. Most tests run in the activity page() opens, the question list of game 1. The
 * comment-hook test opens the main screen's notices tab instead, then finds the web page and the
 * input bar that are actually shown there.
 */
package com.velnebex.guidemaster.webview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.AppListPage;
import com.velnebex.guidemaster.page.GameGiftPage;
import com.velnebex.guidemaster.page.IndexPage;
import com.velnebex.guidemaster.page.QuestionListPage;
import com.velnebex.guidemaster.page.ShowAlbumPage;
import com.velnebex.guidemaster.page.UserHomePage;
import com.velnebex.guidemaster.page.section.MyNoticeSection;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.webview.bridge.WebBridge;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The calls a page makes into the app (HostJsScope through WebBridge), as its injected script makes them. */
public class BridgeJobsTest extends AppTestCase {

    @Test
    public void openersGiveTheirPagesTheExtrasTheyRead() throws Exception {
        signIn("lena@example.com", "lena1234");
        Activity host = page();
        WebView web = webs(host).get(0);

        bridge(web, "go2AppListPage", 1, 2);
        Intent apps = nextStarted(host);
        assertEquals(AppListPage.class.getName(), apps.getComponent().getClassName());
        // The call's arguments land crosswise: the first, 1, becomes gameId and the second, 2,
        // becomes type.
        assertEquals(Integer.valueOf(2), apps.getSerializableExtra("type"));
        assertEquals(1, apps.getIntExtra("gameId", 0));

        bridge(web, "go2AppDetailPage", 201);
        // The bare id 201 reaches the detail page wrapped in an AppPojo parcelable, not as an int
        // extra.
        assertEquals(Integer.valueOf(201), ((AppPojo) nextStarted(host).getParcelableExtra("app_pojo")).id);

        bridge(web, "go2UserHomePage", 10002, "Marco");
        Intent home = nextStarted(host);
        assertEquals(UserHomePage.class.getName(), home.getComponent().getClassName());
        assertEquals(Integer.valueOf(10002), ((UserPojo) home.getParcelableExtra("userPojo")).uid);

        bridge(web, "go2GameGiftPage", 1);
        Intent gifts = nextStarted(host);
        assertEquals(GameGiftPage.class.getName(), gifts.getComponent().getClassName());
        assertEquals(Integer.valueOf(1), gifts.getSerializableExtra("game_id"));

        bridge(web, "go2ShowImgPage", 1, new JSONObject().put("list", new JSONArray().put("http://a/1.png").put("http://a/2.png")));
        Intent album = nextStarted(host);
        assertEquals(ShowAlbumPage.class.getName(), album.getComponent().getClassName());
        // The page's JSON list becomes a String ArrayList in page order, and the leading argument
        // 1 becomes the start index.
        assertEquals("[http://a/1.png, http://a/2.png]", album.getStringArrayListExtra("imgs").toString());
        assertEquals(1, album.getIntExtra("index", 0));

        bridge(web, "go2MyNoticePage", 2);
        Intent notices = nextStarted(host);
        // Notices open on IndexPage, with the chosen sub-page passed in select_type.
        assertEquals(IndexPage.class.getName(), notices.getComponent().getClassName());
        assertEquals(Integer.valueOf(2), notices.getSerializableExtra("select_type"));

        bridge(web, "playMediaByThirdApp", "http://127.0.0.1/v.mp4");
        Intent media = nextStarted(host);
        // Checked only by action and data, not by a target class.
        assertEquals(Intent.ACTION_VIEW, media.getAction());
        assertEquals("http://127.0.0.1/v.mp4", media.getDataString());

        bridge(web, "goBack");
        // goBack is seen through the host activity finishing.
        assertTrue(host.isFinishing());
    }

    @Test
    public void toastAlertConfirmAndAnswersReachThePage() throws Exception {
        Activity host = page();
        WebView web = webs(host).get(0);

        bridge(web, "toast", "Saved to your collects");
        assertEquals("Saved to your collects", ShadowToast.getTextOfLatestToast());

        bridge(web, "alert", "The event starts at noon");
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("The event starts at noon", shadowOf(alert).getMessage().toString());

        // confirm answers the page's function with the user's choice
        bridge(web, "confirm", "Leave", "Leave this page?", 61);
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        // With an always-true condition waitUntil returns at its first check. It stands between
        // the click and reading the last loaded URL, where the answer is expected.
        waitUntil(() -> true);
        // The answer carries the id the page passed as confirm's last argument (61), code 0 and
        // the choice. The same call with id 62 and cancel gives false.
        assertEquals("javascript:HostApp.callback(61, 0 ,true);", shadowOf(web).getLastLoadedUrl());
        bridge(web, "confirm", "Leave", "Leave this page?", 62);
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        waitUntil(() -> true);
        assertEquals("javascript:HostApp.callback(62, 0 ,false);", shadowOf(web).getLastLoadedUrl());

        // values come back as the call's result
        assertEquals(0, bridge(web, "getLoginUid").getInt("result"));
        signIn("ivy@example.com", "ivy12345");
        assertEquals(10003, bridge(web, "getLoginUid").getInt("result"));
        // statEvent is made, but its answer is not asserted.
        bridge(web, "statEvent", "guide_open", new JSONObject().put("gameId", "1"));
        // A method no handler knows still gets a JSON answer, with code 500.
        JSONObject unknown = new JSONObject(WebBridge.handlePrompt(web, "{\"method\":\"noSuchCall\",\"args\":[]}"));
        assertEquals(500, unknown.getInt("code"));
    }

    @Test
    public void startDownLoadStartsTheServiceAndRefusesMissingInfo() throws Exception {
        Activity host = page();
        WebView web = webs(host).get(0);
        // Drops the starts made while the page opened, so the next read below sees only this
        // call's start.
        shadowOf(app()).clearStartedServices();

        JSONObject game = new JSONObject().put("appId", "202").put("appName", "Tile Harbor")
                .put("downUrl", "http://127.0.0.1/apk/com.stubgames.tileharbor.apk").put("iconUrl", "http://127.0.0.1/img/t.png");
        bridge(web, "startDownLoad", game);
        Intent service = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), service.getComponent().getClassName());
        assertEquals(202, ((DownloadInfo) service.getParcelableExtra("download_info")).getGameId());
        // Nothing in this test delivers the queued start to the service, so the task is not
        // reported as downloading yet.
        assertEquals(false, bridge(web, "isTaskDownloading", 202).getBoolean("result"));

        game.remove("downUrl");
        // Built by hand in the same method-and-args shape as the other prompts, so the raw
        // answer's code and message can be read.
        JSONObject refused = new JSONObject(WebBridge.handlePrompt(web,
                new JSONObject().put("method", "startDownLoad").put("args", new JSONArray().put(game)).toString()));
        assertEquals(500, refused.getInt("code"));
        assertTrue(refused.getString("result").contains("parameter missing"));
        // The earlier start was already taken off the queue above, so null means the refused call
        // queued none.
        assertEquals(null, shadowOf(app()).getNextStartedService());
    }

    @Test
    public void commentHooksOfTheMainScreensNoticesReachTheirInputBar() throws Exception {
        signIn("lena@example.com", "lena1234");
        // the notices tab of the main screen, on its comments page, as go2MyNoticePage opens it
        Activity index = open(IndexPage.class, new Intent().putExtra("index_tab_idx", 3).putExtra("select_type", 1));
        MyNoticeSection notices = index.findViewById(R.id.my_notice_section);
        // attachedWeb takes the web page the section actually shows.
        WebView comments = attachedWeb(notices);

        // 51 is the callback id that comes back in the page's answer. 7 and 8 go in as given and
        // are not checked here.
        bridge(comments, "commentReposter", "Marco", 7, 8, 51);
        EditText input = (EditText) findShown(notices, R.id.comment_text);
        String prefix = input.getText().toString();
        // The bar is prefilled with text naming the reply target. The test keeps that prefix and
        // types its reply after it.
        assertTrue(prefix, prefix.contains("Marco"));
        input.setText(prefix + "Glad it helped");
        findShown(notices, R.id.send_btn).performClick();
        // The answer to callback 51 carries only the typed reply, without the prefix, followed by
        // the signed-in user's uid 10001 and name. Polled because sending is not immediate.
        waitUntil(() -> String.valueOf(shadowOf(comments).getLastLoadedUrl())
                .startsWith("javascript:HostApp.callback(51, 0 ,\"Glad it helped\",10001,\"Lena\""));
    }

    /** A page of the app showing a web page (the question list of a game). */
    private static Activity page() {
        return open(QuestionListPage.class, new Intent().putExtra("gameId", 1).putExtra("gameName", "Sky Raid"));
    }

    /**
     * Walks the section's BaseWebView descendants in order and returns the first one shown. It
     * fails the test when none is shown.
     */
    private static WebView attachedWeb(ViewGroup section) {
        for (BaseWebView web : views(section, BaseWebView.class)) {
            if (web.isShown()) {
                return web;
            }
        }
        throw new AssertionError("no web page shown in " + section);
    }

    /**
     * Depth-first search that, unlike findViewById, skips views with the id that are not shown.
     * Returns null when no shown view has the id.
     */
    private static View findShown(View view, int id) {
        if (view.getId() == id && view.isShown()) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findShown(((ViewGroup) view).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
