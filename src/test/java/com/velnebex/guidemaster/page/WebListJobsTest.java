/*
 * Drives the web-backed pages under Robolectric. Each test opens a page with open() and triggers a
 * JavaScript-bridge call, a click or a broadcast. It then takes the intent the page started with
 * nextStarted(), opens that target and reads the URL its web view last loaded. Expected URLs are
 * built on UriBuilder.getPageHost(), so they follow whatever host the test setup serves. The
 * search tests also read the search-history DAO through app().getDbManager() to check that each
 * search type keeps its own rows, and titles() turns those rows into a string that can be
 * compared.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;
import com.velnebex.guidemaster.webview.BaseWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The screens that are web pages (lists, hot topics, web tabs) and search. */
public class WebListJobsTest extends AppTestCase {

    @Test
    public void listPagesTheBridgeOpensLoadTheirPagesWithTheirExtras() throws Exception {
        String host = UriBuilder.getPageHost();
        Activity index = open(IndexPage.class, new Intent());
        BaseWebView tab = webs(index).get(0);
        // Each row holds a bridge method name, its arguments and the URL the started page must
        // load; for example, go2VideoListPage with 2 must end at host + /gameVideoList?gameId=2.
        // Arguments are packed as an Object[] so that rows with zero, one or two arguments share
        // one loop.
        Object[][] calls = {
                {"go2QuestionListPage", new Object[] {1, "Sky Raid"}, host + "/questionArea?gameId=1&gameName=Sky Raid"},
                {"go2VideoListPage", new Object[] {2}, host + "/gameVideoList?gameId=2"},
                {"go2UserQuestionListPage", new Object[] {10002}, host + "/userQuestions?vid=10002"},
                {"go2UserReplyListPage", new Object[] {10003}, host + "/userReplies?vid=10003"},
                {"go2MyGrowingPage", new Object[] {}, host + "/myGrowing"},
                {"go2DownloadGamePage", new Object[] {2}, host + "/gameDownList?gameType=2"},
                {"go2WebAppPage", new Object[] {"Flowers", host + "/flowerList?from=index"}, host + "/flowerList?from=index"},
        };
        // The loop depends on each bridge call starting exactly one activity; nextStarted takes it
        // before the next row runs, so the rows cannot read each other's intents.
        for (Object[] call : calls) {
            bridge(tab, (String) call[0], (Object[]) call[1]);
            Intent intent = nextStarted(index);
            @SuppressWarnings("unchecked")
            Activity page = open((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
            // The method name is the assertion message, so a failure names the row that broke.
            assertEquals((String) call[0], call[2], shadowOf(webs(page).get(0)).getLastLoadedUrl());
        }
    }

    @Test
    public void hotTopicsLoadATabsTypeWhenTheUserTurnsToIt() throws Exception {
        String host = UriBuilder.getPageHost();
        HotDotPage hot = open(HotDotPage.class, new Intent());
        List<BaseWebView> tabs = webs(hot);
        // On opening only the first tab has loaded; later tabs load when paged to, which is why
        // each of their URLs is awaited rather than read at once.
        assertEquals(host + "/index", shadowOf(tabs.get(0)).getLastLoadedUrl());
        ViewPager pager = views(hot.getWindow().getDecorView(), ViewPager.class).get(0);
        pager.setCurrentItem(1);
        // Pager index and URL are not in step: item 1 loads typeId=13, item 2 loads typeId=6 and
        // item 5 switches to hotPost with typeId=0.
        waitUntil(() -> loadedUrls(pager).contains(host + "/typeQuestion?typeId=13"));
        pager.setCurrentItem(2);
        waitUntil(() -> loadedUrls(pager).contains(host + "/typeQuestion?typeId=6"));
        pager.setCurrentItem(5);
        waitUntil(() -> loadedUrls(pager).contains(host + "/hotPost?typeId=0"));
    }

    @Test
    public void webTabsComeFromTheCategorysSubClassesOrFallBackToOnePage() throws Exception {
        String host = UriBuilder.getPageHost();
        Activity index = open(IndexPage.class, new Intent());
        // Arguments are game name, game id, category title and category id; the started intent's
        // title joins category and game as "Guides - Sky Raid".
        bridge(webs(index).get(0), "go2GuideCatePage", "Sky Raid", 1, "Guides", 1);
        Intent intent = nextStarted(index);
        assertEquals("Guides - Sky Raid", intent.getStringExtra("title_name"));
        WebTabDetailPage tabs = open(WebTabDetailPage.class, intent);
        // The tab web views exist only after the page has built its tabs, so their count is
        // awaited before the first one, sub-class 21 of category 1, is read.
        waitUntil(() -> webs(tabs).size() > 0);
        assertEquals(host + "/newsList?gameId=1&categoryId=21", shadowOf(webs(tabs).get(0)).getLastLoadedUrl());
        views(tabs.getWindow().getDecorView(), ViewPager.class).get(0).setCurrentItem(1);
        // Turning to tab 1 adds a second web view that loads sub-class 22; waiting for size() == 2
        // covers the delay before it exists.
        waitUntil(() -> webs(tabs).size() == 2);
        assertEquals(host + "/newsList?gameId=1&categoryId=22", shadowOf(webs(tabs).get(1)).getLastLoadedUrl());

        // a category without sub-classes shows its own list
        bridge(webs(index).get(0), "go2GuideCatePage", "Moss Kingdom", 3, "News", 7);
        WebTabDetailPage single = open(WebTabDetailPage.class, nextStarted(index));
        waitUntil(() -> webs(single).size() > 0);
        // With no sub-classes, the single page uses the category id itself (7) as categoryId.
        assertEquals(host + "/newsList?gameId=3&categoryId=7", shadowOf(webs(single).get(0)).getLastLoadedUrl());
    }

    @Test
    public void searchShowsResultsAndKeepsHistoryPerType() throws Exception {
        String host = UriBuilder.getPageHost();
        QuestionListPage questions = open(QuestionListPage.class, new Intent().putExtra("gameId", 1).putExtra("gameName", "Sky Raid"));
        questions.findViewById(R.id.second_mixed_btn).performClick();
        // The search is reached through the question list's second header button, and this same
        // intent is reused further down to reopen the search in its starting type.
        Intent intent = nextStarted(questions);
        SearchPage search = open(SearchPage.class, intent);
        EditText box = search.findViewById(R.id.search_editText);
        // results stays bound to the first search page, so the later type switch on this page is
        // still read from this view.
        WebView results = webs(search).get(0);

        // blank text is refused; a keyword shows the results page for the type and is remembered
        box.setText("   ");
        search.findViewById(R.id.control_btn).performClick();
        // Whitespace-only text counts as empty: it raises the error toast and loads nothing.
        assertEquals(search.getString(R.string.error_search_content_null), ShadowToast.getTextOfLatestToast());
        box.setText("hidden hangar");
        search.findViewById(R.id.control_btn).performClick();
        // The keyword is form-encoded, so a space becomes +, and a search opened from the question
        // list uses typeId=2.
        assertEquals(host + "/searchResult?keyword=hidden+hangar&typeId=2", shadowOf(results).getLastLoadedUrl());
        // History is stored in the database per type and read back here by type id.
        assertEquals("[hidden hangar]", titles(app().getDbManager().getSearchHistoryDao().findByType(2)));

        // another type has its own history
        search.findViewById(R.id.type_image).performClick();
        // The type icon opens a popup; its guide entry switches the search to typeId=1, and both
        // the result URL and the history follow that type.
        popup().findViewById(R.id.guide).performClick();
        box.setText("boss map");
        search.findViewById(R.id.control_btn).performClick();
        assertEquals(host + "/searchResult?keyword=boss+map&typeId=1", shadowOf(results).getLastLoadedUrl());
        assertEquals("[boss map]", titles(app().getDbManager().getSearchHistoryDao().findByType(1)));

        // next time, the question search lists its history; a row searches again, the last row clears it
        SearchPage again = open(SearchPage.class, intent);
        ListView rows = again.findViewById(R.id.content_xListView);
        // one remembered search and the clearing row, under the list's header
        waitUntil(() -> again.searchAdapter.getCount() == 2);
        // Positions count the list header, so position 1 is the first history row and position 2
        // is the clearing row. Clicking a history row writes its keyword back into the box and
        // repeats the search.
        rows.performItemClick(null, 1, 1);
        assertEquals("hidden hangar", ((EditText) again.findViewById(R.id.search_editText)).getText().toString());
        assertEquals(host + "/searchResult?keyword=hidden+hangar&typeId=2", shadowOf(webs(again).get(0)).getLastLoadedUrl());
        rows.performItemClick(null, 2, 2);
        // Clearing deletes type 2's rows from the database as well, not only from the shown list.
        assertEquals("[]", titles(app().getDbManager().getSearchHistoryDao().findByType(2)));

        // a hot word searches in the type it names
        LocalBroadcastManager.getInstance(again).sendBroadcast(new Intent("local.SEARCH_ACTION")
                .putExtra("key", "Sky Raid").putExtra("type", again.getString(R.string.search_type_section)));
        // The label string search_type_section chooses typeId=3. The result is polled because the
        // broadcast is handled after sendBroadcast returns.
        waitUntil(() -> (host + "/searchResult?keyword=Sky+Raid&typeId=3").equals(shadowOf(webs(again).get(0)).getLastLoadedUrl()));
    }

    @Test
    public void clearingHistoryAfterATypeChangeEmptiesTheShownList() throws Exception {
        QuestionListPage questions = open(QuestionListPage.class, new Intent().putExtra("gameId", 1).putExtra("gameName", "Sky Raid"));
        questions.findViewById(R.id.second_mixed_btn).performClick();
        Intent intent = nextStarted(questions);
        SearchPage search = open(SearchPage.class, intent);
        search.findViewById(R.id.type_image).performClick();
        popup().findViewById(R.id.guide).performClick();
        type(search, R.id.search_editText, "boss map");
        search.findViewById(R.id.control_btn).performClick();

        // the question search again, switched to guides: their history shows, and its last row clears it
        SearchPage again = open(SearchPage.class, intent);
        again.findViewById(R.id.type_image).performClick();
        popup().findViewById(R.id.guide).performClick();
        // After the switch the adapter shows type 1's single search plus the clearing row, hence a
        // count of 2.
        waitUntil(() -> again.searchAdapter.getCount() == 2);
        ((ListView) again.findViewById(R.id.content_xListView)).performItemClick(null, 2, 2);
        // A count of 0 means the clearing row went as well, not only the history rows of the type
        // switched to.
        assertEquals(0, again.searchAdapter.getCount());
    }

    /**
     * Titles are joined in DAO order by List.toString: one row gives "[hidden hangar]" and none
     * gives "[]".
     */
    private static String titles(ArrayList<SearchResult> history) {
        List<String> titles = new ArrayList<String>();
        for (SearchResult item : history) {
            titles.add(item.title);
        }
        return titles.toString();
    }
}
