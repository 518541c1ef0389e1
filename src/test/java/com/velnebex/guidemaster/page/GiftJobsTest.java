/*
 * Checks the gift pages from the entries that open them: the gift centre with its tabbed lists, a
 * game's gift list opened through PageNavigator, and the detail page each list starts. Helpers
 * open a detail, wait until it has loaded, and press its button to receive a code. pull fakes a
 * pull-down gesture with raw touch events. Tests read toasts, dialog text and the clipboard, and
 * poll with waitUntil wherever a page waits on the server.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.section.GiftListSection;
import com.velnebex.guidemaster.page.section.StoreGiftListSection;
import com.velnebex.guidemaster.ui.pulltorefresh.PullToRefreshLayout;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Gift jobs of issue 13: the gift centre, a game's gifts and a gift's detail. */
public class GiftJobsTest extends AppTestCase {

    /** Taps the list row whose title reads title, as the list reports a tap on a row. */
    private static void tapRow(ListView list, String title) {
        // Finds the row by its title and passes it to the other tapRow overload; if no row
        // matches, that overload receives null.
        tapRow(list, row(list, R.id.title_textView, title));
    }

    /** The detail of a game's gift as its game's gift list opens it (ForumInfoPage's route). */
    private static GiftDetailPage giftDetail(int gameAppId, String title) throws Exception {
        // gameAppId is the game's app id. The list page is opened from the intent started on the
        // application context.
        PageNavigator.openGameGift(app(), gameAppId);
        final GameGiftPage page = open(GameGiftPage.class, nextStarted(app()));
        final ListView gifts = (ListView) page.findViewById(R.id.gift_xListView);
        waitUntil(() -> row(gifts, R.id.title_textView, title) != null);
        tapRow(gifts, title);
        final GiftDetailPage detail = open(GiftDetailPage.class, nextStarted(page));
        // Before a code is received, the code field shows a value ending in %; the wait treats
        // that as the loaded state.
        waitUntil(() -> text(detail, R.id.gift_code_text).endsWith("%"));
        return detail;
    }

    /** Opens the gift detail a list started and receives the gift's code with its button. */
    private static GiftDetailPage receive(Intent detailIntent) throws Exception {
        final GiftDetailPage detail = open(GiftDetailPage.class, detailIntent);
        // Waits for both the Get label and the loaded code field, so the click is not lost on a
        // page still loading. The label changes to Copy code once a code arrives.
        waitUntil(() -> text(detail, R.id.control_btn).equals("Get") && text(detail, R.id.gift_code_text).endsWith("%"));
        detail.findViewById(R.id.control_btn).performClick();
        waitUntil(() -> text(detail, R.id.control_btn).equals("Copy code"));
        return detail;
    }

    @Test
    public void giftCenterReceivesACodeThatItsListsShow() throws Exception {
        signIn("lena@example.com", "lena1234");
        // DiscoverSection's gift centre entry
        final GiftCenterPage center = open(GiftCenterPage.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        // The first GiftListSection inside the pager is the game gifts tab, which is searched for
        // rows by title.
        final GiftListSection games = views(center.findViewById(R.id.view_pager), GiftListSection.class).get(0);
        waitUntil(() -> row(games, R.id.title_textView, "Sky Raid starter pack") != null
                && row(games, R.id.title_textView, "Tile Harbor shells") != null);
        // The beta key is listed on the game's own gift page (see the forum gift test) but not in
        // the centre's list.
        assertNull(row(games, R.id.title_textView, "Sky Raid beta key"));

        tapRow(games, "Sky Raid starter pack");
        Intent detailIntent = nextStarted(center);
        // The detail receives the whole GiftPojo as a parcelable; 401 is the starter pack's id.
        assertEquals(401, ((GiftPojo) detailIntent.getParcelableExtra("GiftPojo")).id.intValue());
        GiftDetailPage detail = receive(detailIntent);
        String code = text(detail, R.id.gift_code_text);
        // Only the prefix is fixed, so the received code is read once and reused in the later
        // checks.
        assertTrue(code.startsWith("SKY-AAAA-"));
        // A second press, now labelled Copy code, puts the code on the clipboard and shows a
        // toast.
        detail.findViewById(R.id.control_btn).performClick();
        ClipboardManager clipboard = (ClipboardManager) app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(code, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied to the clipboard", ShadowToast.getTextOfLatestToast());

        // the centre's lists follow: the row says received, and "my gifts" holds the code
        waitUntil(() -> ((TextView) row(games, R.id.title_textView, "Sky Raid starter pack")
                .findViewById(R.id.message_textView)).getText().toString().equals("Received"));
        ((ViewPager) center.findViewById(R.id.view_pager)).setCurrentItem(2);
        // The StoreGiftListSection is looked up only after switching to item 2.
        final StoreGiftListSection mine = views(center.findViewById(R.id.view_pager), StoreGiftListSection.class).get(0);
        waitUntil(() -> row(mine, R.id.title_textView, "Sky Raid starter pack") != null);
        // The my-gifts row shows the received code together with its expiry date.
        assertEquals("Code: " + code + " valid until 2030-12-31",
                ((TextView) row(mine, R.id.title_textView, "Sky Raid starter pack").findViewById(R.id.gift_code_text)).getText().toString());
    }

    /** A finger pulling the view down from its top, far enough to start a refresh. */
    private static void pull(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        // The gesture starts 10 px below the view's top at its horizontal centre and moves down by
        // the window's height. For a view at y 200 in a 1000 px window, the finger goes 210, then
        // 710, then 1210.
        float x = at[0] + view.getWidth() / 2f, y = at[1] + 10, to = y + view.getRootView().getHeight();
        long t = SystemClock.uptimeMillis();
        View window = view.getRootView();
        // Events are sent to the root view, so they pass through the hierarchy as a real touch
        // would. Each step is 50 ms after the last, ending with ACTION_UP.
        window.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, (y + to) / 2, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, x, to, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, x, to, 0));
    }

    @Test
    public void giftDetailKeepsAGiftTheServerNoLongerLists() throws Exception {
        GiftCenterPage center = open(GiftCenterPage.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        final GiftListSection games = views(center.findViewById(R.id.view_pager), GiftListSection.class).get(0);
        waitUntil(() -> row(games, R.id.title_textView, "Sky Raid starter pack") != null);
        tapRow(games, "Sky Raid starter pack");
        GiftPojo gift = nextStarted(center).getParcelableExtra("GiftPojo");
        // Setting the id to 999 makes the refresh ask for a gift the server does not list, while
        // the rest of the parcel stays the starter pack.
        gift.id = 999;

        // the server lists no such gift: pulled to refresh, the page keeps the gift it was given
        final GiftDetailPage detail = open(GiftDetailPage.class, new Intent().putExtra("GiftPojo", gift));
        pull(detail.findViewById(R.id.scroll_view));
        // The refresh must be active right after the gesture, which shows the pull went far
        // enough; the test then waits for it to end.
        assertTrue(detail.isPullRefreshActive());
        waitUntil(() -> !detail.isPullRefreshActive());
        assertFalse(detail.isFinishing());
        // After the failed refresh, the name still comes from the parcel the page was given.
        assertEquals("Sky Raid starter pack", text(detail, R.id.name_text));
    }

    @Test
    public void giftCenterAsksForALoginOnlyForMyGifts() throws Exception {
        GiftCenterPage center = open(GiftCenterPage.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        ViewPager tabs = (ViewPager) center.findViewById(R.id.view_pager);
        // The pull layout is the first one found under the window's decor view.
        PullToRefreshLayout pull = views(center.getWindow().getDecorView(), PullToRefreshLayout.class).get(0);
        tabs.setCurrentItem(2);
        waitUntil(() -> true);
        // With nobody signed in, turning to the my-gifts tab shows the login dialog and turns
        // pulling off.
        assertEquals("Please log in first", dialogText(R.id.content_text));
        assertFalse(pull.isEnabled());

        // back on the game gifts, which need no login, pulling to refresh works again
        ShadowDialog.getLatestDialog().dismiss();
        tabs.setCurrentItem(0);
        waitUntil(() -> true);
        // Turning back to tab 0 turns pulling on again.
        assertTrue(pull.isEnabled());
    }

    @Test
    public void gameGiftsOfAForumListItsGiftsAndFollowTheOneReceived() throws Exception {
        signIn("marco@example.com", "marco1234");
        // ForumInfoPage's gift button: PageNavigator.openGameGift(this, appId) with the game's app id
        PageNavigator.openGameGift(app(), 201);
        final GameGiftPage page = open(GameGiftPage.class, nextStarted(app()));
        final ListView gifts = (ListView) page.findViewById(R.id.gift_xListView);
        waitUntil(() -> row(gifts, R.id.title_textView, "Sky Raid starter pack") != null
                && row(gifts, R.id.title_textView, "Sky Raid beta key") != null);
        String left = ((TextView) row(gifts, R.id.title_textView, "Sky Raid starter pack").findViewById(R.id.message_textView)).getText().toString();
        // The remaining share reads as a whole number followed by "% left", for example "35%
        // left"; the text is also the assertion message, so a mismatch prints it.
        assertTrue(left, left.matches("\\d+% left"));

        tapRow(gifts, "Sky Raid starter pack");
        // receive takes the code on the detail page, and the list row then changes to Received
        // without the list being reopened.
        receive(nextStarted(page));
        waitUntil(() -> ((TextView) row(gifts, R.id.title_textView, "Sky Raid starter pack")
                .findViewById(R.id.message_textView)).getText().toString().equals("Received"));
    }

    @Test
    public void giftDetailChecksTheUserBeforeAskingForACode() throws Exception {
        GiftDetailPage starter = giftDetail(201, "Sky Raid starter pack");
        // No one is signed in yet, so this press only shows the login dialog.
        starter.findViewById(R.id.control_btn).performClick();
        assertEquals("Please log in first", dialogText(R.id.content_text));

        // Ivy has no coins and no bound QQ or Weibo account: refused at once, nothing is asked
        signIn("ivy@example.com", "ivy12345");
        // The detail is opened again after sign-in, so the new page is created with that user.
        starter = giftDetail(201, "Sky Raid starter pack");
        starter.findViewById(R.id.control_btn).performClick();
        // The starter pack tests the coin rule and the shells gift tests the bound-account rule,
        // each with its own toast.
        assertEquals("Not enough coins", ShadowToast.getTextOfLatestToast());
        GiftDetailPage shells = giftDetail(202, "Tile Harbor shells");
        shells.findViewById(R.id.control_btn).performClick();
        assertEquals("Bind a QQ or Weibo account to get this gift", ShadowToast.getTextOfLatestToast());
    }
}
