/*
 * Exercises the social pages against the test server: the same-game player list, a user's home
 * with its chat, flower and blacklist actions, the blacklist page, shaking for a chat partner, the
 * follow and fans lists, and the discover tab's entries. Each test signs in as one of the seeded
 * users and opens pages with the intents the app builds for them. It then checks started intents,
 * toasts, local broadcasts, the chat SDK's blacklist and the server's own answers. The private
 * helpers at the end read list rows by view type, reach a user's home through the same-game list
 * as a user would, and fetch the signed-in user's blacklist from the server.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMContactManager;
import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddBlackListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GetBlackListRequest;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.page.dialog.RecommendUserDialog;
import com.velnebex.guidemaster.ui.gridlayout.GridLayout;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.HostJsScope;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowToast;

/** Issue 9: user home, follows and fans, blacklist, same-game players, shake, the discover tab. */
public class SocialJobsTest extends AppTestCase {

    @Test
    public void sameGamePlayersFilterByGenderAndOpenAHome() throws Exception {
        signIn("lena@example.com", "lena1234");
        PlaySameGameUserPage page = open(PlaySameGameUserPage.class, new Intent());
        ListView list = (ListView) page.findViewById(R.id.listView);
        // The list fills asynchronously, so the test waits for a known row name before counting
        // rows.
        waitUntil(() -> rowNames(list).contains("Marco"));
        assertEquals("Ivy plays none of Lena's games", 1, rowNames(list).size());

        // The title button opens a gender popup. Picking female empties the list and picking male
        // brings the row back, each after its own reload, which is why each pick has its own wait.
        page.findViewById(R.id.title_mixed_btn).performClick();
        popup().findViewById(R.id.female_radio).performClick();
        waitUntil(() -> rowNames(list).isEmpty());
        popup().findViewById(R.id.male_radio).performClick();
        waitUntil(() -> rowNames(list).contains("Marco"));

        // The list has one leading item before its rows, so the first row sits at position 1, as
        // homeIntentOf also assumes. The started intent carries that row's user as the userPojo
        // parcelable.
        list.performItemClick(null, 1, 1);
        Intent home = nextStarted(page);
        assertEquals(UserHomePage.class.getName(), home.getComponent().getClassName());
        assertEquals(10002, ((UserPojo) home.getParcelableExtra("userPojo")).uid.intValue());
    }

    @Test
    public void userHomeShowsTheirPageAndStartsAChat() throws Exception {
        signIn("lena@example.com", "lena1234");
        UserHomePage home = openHomeOf("Marco");
        BrowserLayer browser = (BrowserLayer) home.findViewById(R.id.browser);
        // The home loads its page into the BrowserLayer's web view after opening. The test
        // therefore waits for any URL before checking that the URL names the viewed user's uid.
        waitUntil(() -> shadowOf(browser.webView).getLastLoadedUrl() != null);
        assertTrue(shadowOf(browser.webView).getLastLoadedUrl().endsWith("/otherUserHome?vid=10002"));

        // Sending a message starts ChatPage with chatType 1 and passes along the viewed user.
        home.findViewById(R.id.send_msg_btn).performClick();
        Intent chat = nextStarted(home);
        assertEquals(ChatPage.class.getName(), chat.getComponent().getClassName());
        assertEquals(1, chat.getIntExtra("chatType", 0));
        assertEquals("Marco", ((UserPojo) chat.getParcelableExtra("userPojo")).nickName);
    }

    @Test
    public void aSecondFlowerTheSameDayIsRefusedAsTheServerSays() throws Exception {
        signIn("marco@example.com", "marco1234");
        UserHomePage first = openHomeOf("Lena");
        // Two homes of the same user are open at once, so the second click happens before that
        // page knows a flower was sent. The refusal then has to come from the server's answer,
        // shown as its message in a toast.
        UserHomePage second = openHomeOf("Lena");
        TextView firstFlower = (TextView) first.findViewById(R.id.send_flower_btn);
        TextView secondFlower = (TextView) second.findViewById(R.id.send_flower_btn);

        // A successful send disables the button and switches its text to the sent state.
        firstFlower.performClick();
        waitUntil(() -> !firstFlower.isEnabled());
        assertEquals(first.getString(R.string.state_is_sent), firstFlower.getText().toString());

        secondFlower.performClick();
        waitUntil(() -> "You have already sent a flower to this user today".equals(ShadowToast.getTextOfLatestToast()));

        // A freshly opened home learns from the server that today's flower is already sent, and
        // disables the button without any click.
        UserHomePage again = openHomeOf("Lena");
        TextView againFlower = (TextView) again.findViewById(R.id.send_flower_btn);
        waitUntil(() -> !againFlower.isEnabled());
    }

    @Test
    public void aHomeReopenedForAnotherUserActsOnThatUser() throws Exception {
        signIn("lena@example.com", "lena1234");
        // The ActivityController is kept so that the same activity instance can receive a new
        // intent, as a singleTask page would.
        ActivityController<UserHomePage> controller = launch(UserHomePage.class, homeIntentOf("Marco"));
        UserHomePage home = controller.get();
        // a link on Marco's page to Ivy's home; the page is singleTask, so it gets the new intent
        HostJsScope.go2UserHomePage(((BrowserLayer) home.findViewById(R.id.browser)).webView, 10003, "Ivy");
        Intent ivysHome = nextStarted(home);
        // Delivering the intent for the second user (uid 10003) to the already open page must
        // switch that page over to the new user.
        controller.newIntent(ivysHome);

        // The flower is sent from the reused page object. A fresh home opened for the second user
        // must then show its button disabled, which proves the flower went to the new user and not
        // to the first.
        TextView flower = (TextView) home.findViewById(R.id.send_flower_btn);
        flower.performClick();
        waitUntil(() -> !flower.isEnabled());
        TextView ivysFlower = (TextView) open(UserHomePage.class, ivysHome).findViewById(R.id.send_flower_btn);
        waitUntil(() -> !ivysFlower.isEnabled());
    }

    @Test
    public void userHomeBlocksAndUnblocks() throws Exception {
        signIn("lena@example.com", "lena1234");
        UserHomePage home = openHomeOf("Marco");
        // The broadcasts are collected before the action, so both the add and the later remove are
        // captured, each carrying isAdd and uid.
        List<Intent> changes = broadcasts("local.BLACKLIST_CHANGE_ACTION");

        // Blocking goes through the popup entry and a confirm dialog. Afterwards the app sends the
        // local broadcast, adds the uid as a string to the chat SDK's blacklist, and the server
        // lists one blocked user.
        home.findViewById(R.id.second_mixed_btn).performClick();
        popup().findViewById(R.id.add_to_black_list_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> !changes.isEmpty());
        assertTrue(changes.get(0).getBooleanExtra("isAdd", false));
        assertEquals(10002, changes.get(0).getIntExtra("uid", 0));
        assertTrue(EMContactManager.getInstance().getBlackListUsernames().contains("10002"));
        assertEquals(1, blackList().size());

        // While the user is blocked, the message button only shows a toast and starts no chat.
        home.findViewById(R.id.send_msg_btn).performClick();
        assertEquals(home.getString(R.string.state_is_in_blacklist), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // Unblocking uses the same popup entry but with no confirm dialog. A second broadcast
        // follows, and both the SDK's blacklist and the server's are empty again.
        home.findViewById(R.id.second_mixed_btn).performClick();
        popup().findViewById(R.id.add_to_black_list_btn).performClick();
        waitUntil(() -> changes.size() == 2);
        assertFalse(EMContactManager.getInstance().getBlackListUsernames().contains("10002"));
        assertTrue(blackList().isEmpty());
    }

    @Test
    public void blackListUnblocksFromTheRow() throws Exception {
        signIn("ivy@example.com", "ivy12345");
        // The block is set up directly on the server and in the chat SDK, so the page starts with
        // one blocked user without going through a home page.
        AddBlackListRequest block = new AddBlackListRequest();
        block.getTypedParam().setOuid(10002);
        fetch(block::send);
        EMContactManager.getInstance().addUserToBlackList("10002", false);

        BlackListPage page = open(BlackListPage.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        ListView list = (ListView) page.findViewById(R.id.listView);
        waitUntil(() -> rowNames(list).contains("Marco"));

        // Position 1 skips the leading item. The row view is built from the adapter and its button
        // clicked directly, which must unblock in both places and empty the list.
        list.getAdapter().getView(1, null, list).findViewById(R.id.control_btn).performClick();
        waitUntil(() -> rowNames(list).isEmpty());
        assertFalse(EMContactManager.getInstance().getBlackListUsernames().contains("10002"));
        assertTrue(blackList().isEmpty());
    }

    @Test
    public void shakeOpensAShakeableChatWithThePairedUser() throws Exception {
        signIn("marco@example.com", "marco1234");
        SensorManager sensors = (SensorManager) app().getSystemService(Context.SENSOR_SERVICE);
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // An accelerometer is added to the shadow sensor manager before ShakePage opens, so the
        // page has a sensor to register its listener on.
        shadowSensors.addSensor(accelerometer);
        ShakePage page = open(ShakePage.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));

        // a jolt of about 3 g, as a shaken phone reports it
        shadowSensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] {28f, 6f, 9.8f}).build());

        // The event's magnitude is √(28² + 6² + 9.8²) ≈ 30.3 m/s², about 3.1 times gravity. A
        // single event is enough for the pairing and the chat start, which is marked as a shake
        // chat with the paired user.
        Intent chat = nextStarted(page);
        assertEquals(ChatPage.class.getName(), chat.getComponent().getClassName());
        assertTrue(chat.getBooleanExtra("isCanShake", false));
        assertEquals("Lena", ((UserPojo) chat.getParcelableExtra("userPojo")).nickName);
    }

    @Test
    public void anEmptyFollowListOffersRecommendedUsersToFollow() throws Exception {
        signIn("marco@example.com", "marco1234");
        // as MyZonePage opens it: PageNavigator.openUserFollow(page, current uid)
        Intent intent = new Intent().putExtra("vid", 10002).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Here 10002 is the signed-in user's own uid, so the page lists whom that user follows.
        // With no follows, a RecommendUserDialog appears once the empty result arrives.
        UserFollowPage page = open(UserFollowPage.class, intent);
        ListView list = (ListView) page.findViewById(R.id.listView);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof RecommendUserDialog);
        RecommendUserDialog dialog = (RecommendUserDialog) ShadowDialog.getLatestDialog();
        GridLayout grid = (GridLayout) dialog.findViewById(R.id.grid_layout);
        // The dialog offers two users, and their cells start selected. Tapping the cell named Ivy
        // leaves her out, so confirming follows only Lena and the list then holds exactly that one
        // row.
        assertEquals(2, grid.getChildCount());
        for (int i = 0; i < grid.getChildCount(); i++) {
            TextView name = (TextView) grid.getChildAt(i).findViewById(R.id.name_text);
            if (name.getText().toString().equals("Ivy")) {
                grid.getChildAt(i).performClick();
            }
        }
        dialog.findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> rowNames(list).contains("Lena"));
        assertEquals(page.getString(R.string.state_follow_success), ShadowToast.getTextOfLatestToast());
        assertEquals(1, rowNames(list).size());

        // Tapping a followed user's row starts a chat with that user, not a home page.
        list.performItemClick(null, 1, 1);
        Intent chat = nextStarted(page);
        assertEquals(ChatPage.class.getName(), chat.getComponent().getClassName());
        assertEquals("Lena", ((UserPojo) chat.getParcelableExtra("userPojo")).nickName);
    }

    @Test
    public void followListShowsTheUserItIsOpenedFor() throws Exception {
        signIn("lena@example.com", "lena1234");
        // as a user's home page opens it through the bridge: go2UserFollowPage(webView, userId)
        Intent intent = new Intent().putExtra("vid", 10003).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // 10003 is not the signed-in user's uid, so the list shows that other user's follows.
        UserFollowPage page = open(UserFollowPage.class, intent);
        ListView list = (ListView) page.findViewById(R.id.listView);
        waitUntil(() -> !rowNames(list).isEmpty());
        assertEquals("Ivy follows Lena", Collections.singletonList("Lena"), rowNames(list));
    }

    @Test
    public void fansPageLoadsItsPageForTheUser() throws Exception {
        // No sign-in is needed: the fans page only loads a web page whose URL carries the vid
        // extra.
        Intent intent = new Intent().putExtra("vid", 10003).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        UserFansPage page = open(UserFansPage.class, intent);
        WebView web = webs(page).get(0);
        waitUntil(() -> shadowOf(web).getLastLoadedUrl() != null);
        assertTrue(shadowOf(web).getLastLoadedUrl().endsWith("/userFans?vid=10003"));
    }

    @Test
    public void discoverTabOpensEachEntryLoggingInFirstWhereItAsks() throws Exception {
        // The discover tab is opened while signed out.
        IndexPage index = open(IndexPage.class, new Intent());
        index.findViewById(R.id.discover_tab).performClick();

        // Shake asks for a login first. It shows an AttentionDialog and starts nothing, while the
        // next four entries open without signing in.
        index.findViewById(R.id.shake_linear).performClick();
        assertTrue(ShadowDialog.getLatestDialog() instanceof AttentionDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(index).getNextStartedActivity());

        assertEquals(GiftCenterPage.class.getName(), opened(index, R.id.gift_center_linear).getComponent().getClassName());
        assertEquals(HotDotPage.class.getName(), opened(index, R.id.hot_dot_linear).getComponent().getClassName());
        assertEquals(DownloadPage.class.getName(), opened(index, R.id.download_linear).getComponent().getClassName());
        // The flower ranking has no page of its own. It opens WebAppPage with the ranking path in
        // flexible_url.
        Intent flowers = opened(index, R.id.flower_rank_linear);
        assertEquals(WebAppPage.class.getName(), flowers.getComponent().getClassName());
        assertTrue(flowers.getStringExtra("flexible_url").endsWith("/flowerList"));

        // Once signed in, the same-game list and shake open their pages directly, without a
        // dialog.
        signIn("ivy@example.com", "ivy12345");
        assertEquals(PlaySameGameUserPage.class.getName(), opened(index, R.id.same_game_people_linear).getComponent().getClassName());
        assertEquals(ShakePage.class.getName(), opened(index, R.id.shake_linear).getComponent().getClassName());
    }

    /**
     * Clicks one entry and returns the intent that click started, so each assertion sees only its
     * own entry's intent.
     */
    private static Intent opened(IndexPage index, int entry) throws Exception {
        index.findViewById(entry).performClick();
        return nextStarted(index);
    }

    /** The rows' names as the list shows them (rows of view type 0: not the header or an empty-list placeholder). */
    private static List<String> rowNames(ListView list) {
        List<String> names = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (adapter.getItemViewType(i) != 0) {
                continue;
            }
            // Each row view is built fresh from the adapter with no convertView, so the names
            // don't depend on what the ListView has laid out. Rows lacking title_text are left
            // out.
            TextView name = (TextView) adapter.getView(i, null, list).findViewById(R.id.title_text);
            if (name != null) {
                names.add(name.getText().toString());
            }
        }
        return names;
    }

    /** A user's home as the same-game players list opens it. */
    private static UserHomePage openHomeOf(String nickName) throws Exception {
        return open(UserHomePage.class, homeIntentOf(nickName));
    }

    /**
     * Opens a new same-game list, waits for the named row and clicks it. indexOf + 1 turns a row
     * index into a list position: the first row, index 0, is clicked at position 1. Each call
     * opens its own list page, so two calls give two separate home intents.
     */
    private static Intent homeIntentOf(String nickName) throws Exception {
        PlaySameGameUserPage players = open(PlaySameGameUserPage.class, new Intent());
        ListView list = (ListView) players.findViewById(R.id.listView);
        waitUntil(() -> rowNames(list).contains(nickName));
        int position = rowNames(list).indexOf(nickName) + 1;
        list.performItemClick(null, position, position);
        return nextStarted(players);
    }

    /** The signed-in user's blacklist as the server answers GetBlackListRequest. */
    private static List<?> blackList() throws Exception {
        // The server answers with a PagedResult, and only its list is returned, so no blocked
        // users gives an empty list.
        return ((PagedResult<?>) fetch(new GetBlackListRequest()::send)).list;
    }
}
