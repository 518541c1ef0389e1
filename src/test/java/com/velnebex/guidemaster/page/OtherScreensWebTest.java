/*
 * Robolectric tests that start screens with an Intent, as the system would, and check the web
 * pages each loads and how its native panels answer calls from the page. Detail screens hold two
 * ViewFlippers: the first holds the BrowserLayer pages, and the second holds the bottom-bar
 * panels, which bridge calls switch between. Answers to the page show up as the web view's last
 * loaded URL, a javascript:HostApp.callback script that starts with the id the page registered.
 * Tests sign in first wherever a panel must send something as a user.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.ViewFlipper;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.webview.BaseWebView;
import com.velnebex.guidemaster.webview.BrowserLayer;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Issue 15: the detail and web-page screens nothing in the app opens, each started as Android would. */
public class OtherScreensWebTest extends AppTestCase {

    /**
     * Gathers the URLs loaded by every web view under the window's decor view; callers take the
     * first entry as the screen's main page.
     */
    private static List<String> urls(Activity page) {
        return loadedUrls(page.getWindow().getDecorView());
    }

    /**
     * Expected URLs are built on the host UriBuilder reports, so the assertions hold for whatever
     * host the build uses; for example, page("/jokList") becomes that host followed by /jokList.
     */
    private static String page(String path) {
        return UriBuilder.getPageHost() + path;
    }

    /** The flipper of the bottom bar: the one that holds no web pages. */
    private static ViewFlipper panels(Activity page) {
        // Only the first child of each flipper is tested, because the pages flipper always opens
        // with a BrowserLayer.
        for (ViewFlipper flipper : views(page.getWindow().getDecorView(), ViewFlipper.class)) {
            if (!(flipper.getChildAt(0) instanceof BrowserLayer)) {
                return flipper;
            }
        }
        // A screen with no panel flipper gives null, and the caller's next use of it then fails
        // with a NullPointerException.
        return null;
    }

    /**
     * Fills the panel's first EditText and clicks its first Button, so the panel's text box and
     * send button must come first in view order.
     */
    private static void send(View panel, String text) {
        ((EditText) views(panel, EditText.class).get(0)).setText(text);
        views(panel, Button.class).get(0).performClick();
    }

    @Test
    public void jokeDetailShowsTheJokeAndItsPraiseCommentRatingAndDownloadPanels() throws Exception {
        signIn("lena@example.com", "lena1234");
        // The boxed extra is echoed into the page URL as a query parameter, so jokId 5 becomes
        // /jokDetail?jokId=5.
        final JokeDetailPage page = open(JokeDetailPage.class, new Intent().putExtra("jokId", Integer.valueOf(5)));
        ViewFlipper pages = views(page.getWindow().getDecorView(), ViewFlipper.class).get(0);
        BrowserLayer detail = (BrowserLayer) pages.getChildAt(0);
        final BrowserLayer comments = (BrowserLayer) pages.getChildAt(1);
        assertEquals(page("/jokDetail?jokId=5"), lastUrl(detail));
        final ViewFlipper panels = panels(page);
        // The praise bar is panel 0 and is shown when the screen opens.
        assertEquals(0, panels.getDisplayedChild());

        // praise once, then the panel refuses a second praise
        List<Button> praise = views(panels.getChildAt(0), Button.class);
        // The praise goes to the server, so the test waits for the success toast before reading
        // the updated label.
        praise.get(0).performClick();
        waitUntil(() -> page.getString(R.string.game_vote_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(page.getString(R.string.button_text_praise) + " 1", praise.get(0).getText().toString());
        // The second praise is refused without a server round trip, which is why the toast is
        // checked without waiting.
        praise.get(0).performClick();
        assertEquals(page.getString(R.string.state_had_praise), ShadowToast.getTextOfLatestToast());

        // the comments button turns to the comment page, whose callback gets the posted comment
        praise.get(1).performClick();
        // The comments button switches both flippers together: page 1 is the comment page and
        // panel 1 is its comment bar.
        waitUntil(() -> pages.getDisplayedChild() == 1 && panels.getDisplayedChild() == 1);
        assertEquals(page("/jokDetailComment?jokId=5"), lastUrl(comments));
        // Registers callback id 3 on the comment page; the comment that is sent comes back to the
        // page as callback 3, with the text as a JSON string at the end.
        bridge(comments.webView, "bindComment", 3);
        send(panels.getChildAt(1), "Ha, good one");
        waitUntil(() -> lastUrl(comments).startsWith("javascript:HostApp.callback(3"));
        assertTrue(lastUrl(comments).endsWith(",\"Ha, good one\");"));

        // the page's calls bring up the rating and the download panels
        bridge(detail.webView, "showRating", 9, 1, "answer", 4);
        assertEquals(2, panels.getDisplayedChild());
        send(panels.getChildAt(2), "Five stars");
        waitUntil(() -> lastUrl(detail).startsWith("javascript:HostApp.callback(4"));

        // The size is given in bytes: 5242880 / 1048576 = 5, which the button shows as "5.00M".
        // The final 5 is the callback id that the click answers with status 0.
        bridge(detail.webView, "showDownload", 1, 5242880, 5, 5);
        assertEquals(3, panels.getDisplayedChild());
        Button download = (Button) panels.getChildAt(3);
        assertEquals(page.getString(R.string.control_download) + " 5.00M", download.getText().toString());
        download.performClick();
        waitUntil(() -> "javascript:HostApp.callback(5, 0 ,1);".equals(lastUrl(detail)));
    }

    @Test
    public void newGameDetailShowsTheGameAndCollectsIt() throws Exception {
        signIn("lena@example.com", "lena1234");
        // Each detail page loads two URLs built from newsId 15: the detail page and its comments
        // page.
        final NewGameDetailPage page = open(NewGameDetailPage.class, new Intent().putExtra("newsId", Integer.valueOf(15)));
        ViewFlipper pages = views(page.getWindow().getDecorView(), ViewFlipper.class).get(0);
        assertEquals(page("/newGameDetail?newsId=15"), lastUrl(pages.getChildAt(0)));
        assertEquals(page("/newsDetailComment?newsId=15"), lastUrl(pages.getChildAt(1)));
        BaseWebView detail = ((BrowserLayer) pages.getChildAt(0)).webView;
        ViewFlipper panels = panels(page);
        final Button wantPlay = views(panels.getChildAt(0), Button.class).get(0);
        // the page tells how many want to play and that this user is not yet one of them
        bridge(detail, "updateWantPlay", 0, 6);
        wantPlay.performClick();
        waitUntil(() -> (page.getString(R.string.button_text_wantplay) + " 7").equals(wantPlay.getText().toString()));
        // A count pushed by the page replaces the label at once, without a server call.
        bridge(detail, "updateWantPlayCount", 8);
        assertEquals(page.getString(R.string.button_text_wantplay) + " 8", wantPlay.getText().toString());

        // The third button of the bottom bar collects the game; the toast shows that the server
        // accepted it.
        page.findViewById(R.id.third_mixed_btn).performClick();
        waitUntil(() -> page.getString(R.string.game_collect_success).equals(ShadowToast.getTextOfLatestToast()));
        // on the next visit the page reports the user's collect: the same button asks, then removes it
        NewGameDetailPage again = open(NewGameDetailPage.class, new Intent().putExtra("newsId", Integer.valueOf(15)));
        bridge(webs(again).get(0), "onCollectState", 1, page.collectId);
        again.findViewById(R.id.third_mixed_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> page.getString(R.string.game_un_collect_success).equals(ShadowToast.getTextOfLatestToast()));

        // The first instance's panels still answer: 1048576 bytes is exactly 1.00M.
        bridge(detail, "showDownload", 1, 1048576, 15, 6);
        assertEquals(3, panels.getDisplayedChild());
        assertEquals(page.getString(R.string.control_download) + " 1.00M", ((Button) panels.getChildAt(3)).getText().toString());
    }

    @Test
    public void detailPagesReloadWhenTheUserSignsIn() throws Exception {
        // Opens both detail screens while signed out, so that the sign-in below is what triggers
        // the reloads.
        JokeDetailPage joke = open(JokeDetailPage.class, new Intent().putExtra("jokId", Integer.valueOf(5)));
        BaseWebView jokeDetail = webs(joke).get(0);
        // the joke's page has finished loading
        shadowOf(jokeDetail).getWebViewClient().onPageFinished(jokeDetail, shadowOf(jokeDetail).getLastLoadedUrl());
        NewGameDetailPage game = open(NewGameDetailPage.class, new Intent().putExtra("newsId", Integer.valueOf(15)));
        BaseWebView gameDetail = webs(game).get(0);
        // the user went on to another page
        gameDetail.loadUrl("about:blank");

        signIn("lena@example.com", "lena1234");
        // A page that is still on its own URL is reloaded in place; the other gets its original
        // detail URL loaded again.
        assertTrue(shadowOf(jokeDetail).getReloadInvocations() > 0);
        assertEquals(page("/newGameDetail?newsId=15"), shadowOf(gameDetail).getLastLoadedUrl());
    }

    @Test
    public void webPageScreensLoadTheirPages() throws Exception {
        // Each screen's first URL is its page path, and intent extras become query parameters.
        assertEquals(page("/jokList"), urls(open(JokePage.class, new Intent())).get(0));
        assertEquals(page("/forumList"), urls(open(ForumListPage.class, new Intent())).get(0));
        assertEquals(page("/userPoster"), urls(open(MyRecentPage.class, new Intent())).get(0));
        assertEquals(page("/otherUserHome?vid=10002"),
                urls(open(MyHomePage.class, new Intent().putExtra("vid", Integer.valueOf(10002)))).get(0));
        GuideListPage guides = open(GuideListPage.class, new Intent().putExtra("gameId", Integer.valueOf(1))
                .putExtra("categoryId", Integer.valueOf(21)).putExtra("gameName", "Sky Raid"));
        // The game name goes into the query unencoded, space included.
        assertEquals(page("/guideList?gameId=1&categoryId=21&gameName=Sky Raid"), urls(guides).get(0));
    }

    @Test
    public void newGamePageLoadsBothTabsAndOpensTheOneAsked() throws Exception {
        // The selection is 1-based: select_type 2 opens pager item 1, while both tabs load their
        // lists.
        NewGamePage page = open(NewGamePage.class, new Intent().putExtra("select_type", Integer.valueOf(2)));
        List<String> urls = urls(page);
        assertTrue(urls.contains(page("/newGameList")));
        assertTrue(urls.contains(page("/newGameHostList")));
        assertEquals(1, ((ViewPager) page.findViewById(R.id.view_pager)).getCurrentItem());
    }

    @Test
    public void guideAreaPageLoadsTheSortTheUserPicks() throws Exception {
        // With no extra, the area loads the hot sort first.
        GuideAreaPage page = open(GuideAreaPage.class, new Intent());
        BaseWebView web = webs(page).get(0);
        assertEquals(page("/newsHot"), shadowOf(web).getLastLoadedUrl());
        // The second bottom button opens the sort popup, and choosing latest reloads the same web
        // view with /newsLatest.
        page.findViewById(R.id.second_mixed_btn).performClick();
        popup().findViewById(R.id.latest_radio).performClick();
        assertEquals(page("/newsLatest"), shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void gameGuideAreaPageSwitchesBetweenGuidesAndQuestions() throws Exception {
        final GameGuideAreaPage page = open(GameGuideAreaPage.class, new Intent().putExtra("gameId", Integer.valueOf(1))
                .putExtra("gameName", "Sky Raid").putExtra("select_type", Integer.valueOf(1)));
        final List<BaseWebView> tabs = webs(page);
        waitUntil(() -> page("/guideArea?gameId=1&gameName=Sky Raid").equals(shadowOf(tabs.get(0)).getLastLoadedUrl()));

        // The tab strip is the RadioGroup inside the TrackHorTabView, and clicking its second
        // child switches to questions.
        RadioGroup strip = views(views(page.getWindow().getDecorView(), TrackHorTabView.class).get(0), RadioGroup.class).get(0);
        strip.getChildAt(1).performClick();
        // The questions tab loads its page only when first shown, so the test waits for that URL.
        waitUntil(() -> urls(page).contains(page("/questionArea?gameId=1&gameName=Sky Raid")));
        // On the questions tab, the second bottom button starts a search of type 2 for game 1.
        page.findViewById(R.id.second_mixed_btn).performClick();
        Intent search = nextStarted(page);
        assertEquals(Integer.valueOf(2), search.getSerializableExtra("search_type"));
        assertEquals(1, search.getIntExtra("gameId", 0));

        // a posted question turns the area to its questions tab
        strip.getChildAt(0).performClick();
        // The posted-question broadcast moves the area back to its questions tab, so the next
        // search again has type 2.
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent("local.UPDATE_QUESTION_PAGE_ACTION"));
        // Gives the queued broadcast a turn on the main thread before the click that depends on
        // it.
        waitUntil(() -> true);
        page.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals(Integer.valueOf(2), nextStarted(page).getSerializableExtra("search_type"));
    }
}
