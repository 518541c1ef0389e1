/*
 * Runs the topic (group) pages against the test server, which is restarted before every test so
 * that topic 1 and its members start from the seed. Creation tests fill AddTopicPage's form, pick
 * a logo through a stubbed crop app and a game through GetRelateGamePage's result, then fetch the
 * created topic back. Other tests drive topic search with its saved history, the introduction
 * page's edit and dismiss, the member list's mute, remove and row tap, and the group blacklist's
 * restore. Results that arrive later are awaited with waitUntil, or with waitPolling where a page
 * depends on its 3-second poll on the main looper.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupMember;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddGroupBlackListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GetGroupBlacklistRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GetGroupInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GroupMembersRequest;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Topic (group) jobs: create a topic, its introduction, members, group blacklist, topic search. The seeded
 * topic 1 (group 140000000001) is Lena's, with Marco as its other member.
 */
public class TopicJobsTest extends AppTestCase {

    /**
     * Group id of the seeded topic 1. Pages and requests that need both ids are given it alongside
     * topicId 1.
     */
    private static final String GROUP = "140000000001";

    /** The jobs change topic 1 on the server, so each test starts from the seed. */
    @Before
    public void seededServer() throws Exception {
        restartServer();
    }

    @Test
    public void createTopicWithLogoAndGameThenItsChatOpens() throws Exception {
        signIn("lena@example.com", "lena1234");
        AddTopicPage page = open(AddTopicPage.class, new Intent(app(), AddTopicPage.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        ((EditText) page.findViewById(R.id.title_edit)).setText("Harbor crew");
        ((EditText) page.findViewById(R.id.introduce_edit)).setText("Tile Harbor players");
        ((EditText) page.findViewById(R.id.notice_edit)).setText("Be kind");
        pickLogo(page);
        // the type control shows the default type until the user picks another from its popup
        ImageView type = (ImageView) page.findViewById(R.id.type_image);
        // getCreatedFromResId tells which drawable the ImageView was set from, so the type is read
        // from the icon shown. The picture type's selected icon shows before the pick, and the
        // game type's after picking from the popup.
        assertEquals(R.drawable.show_pic_icon_selected, shadowOf(type.getDrawable()).getCreatedFromResId());
        tap(type);
        tap(popup().findViewById(R.id.game));
        assertEquals(R.drawable.game_icon_selected, shadowOf(type.getDrawable()).getCreatedFromResId());

        // Tile Harbor is among the installed games the app's package sync found
        GuideItem harbor = new GuideItem();
        // The installed game is matched by the package name held in description. Guide id 2 is the
        // game id the created topic is expected to carry.
        harbor.setDescription("com.stubgames.tileharbor");
        harbor.setGuideId(2);
        app().getGamePkgInfos().add(harbor);
        page.findViewById(R.id.relate_game_image).performClick();
        // The related-game click starts GetRelateGamePage for a result. The test opens that intent
        // itself and taps the first grid cell. It then hands the page's result code 200 and its
        // pkgName back to AddTopicPage through receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        GetRelateGamePage games = open(GetRelateGamePage.class, pick.intent);
        ((ViewGroup) games.findViewById(R.id.grid_layout)).getChildAt(0).performClick();
        assertEquals(200, shadowOf(games).getResultCode());
        assertEquals("com.stubgames.tileharbor", shadowOf(games).getResultIntent().getStringExtra("pkgName"));
        shadowOf(page).receiveResult(pick.intent, 200, shadowOf(games).getResultIntent());

        // Earlier started intents are cleared, so the next one is the chat the submit opens. The
        // submit's reply arrives only after a main-looper poll, hence waitPolling.
        shadowOf(page).clearNextStartedActivities();
        page.findViewById(R.id.second_mixed_btn).performClick();
        waitPolling(() -> shadowOf(page).peekNextStartedActivity() != null);
        Intent chat = shadowOf(page).getNextStartedActivity();
        assertEquals(GroupChatPage.class.getName(), chat.getComponent().getClassName());
        assertEquals("Topic created", ShadowToast.getTextOfLatestToast());
        // The created topic's group must already be followed, as GroupChatJobsTest.follows checks
        // for the groupId the chat intent carries.
        assertTrue(GroupChatJobsTest.follows(chat.getStringExtra("groupId")));
        GetGroupInfoRequest info = new GetGroupInfoRequest();
        info.getRequestParam().setTopicId(chat.getIntExtra("topicId", 0));
        GroupInfoPojo topic = (GroupInfoPojo) fetch(info::send);
        assertEquals("Harbor crew", topic.title);
        assertEquals("Tile Harbor players", topic.introduction);
        assertEquals("Be kind", topic.notice);
        assertEquals(2, topic.gameId.intValue());
        // gameId is the guide id set above, and categoryId is what the game type picked from the
        // popup is stored as.
        assertEquals(3, topic.categoryId.intValue());
        assertNotNull(topic.groupLogo);
        // its creator owns it: no quit or report in the chat's menu
        final GroupChatPage created = open(GroupChatPage.class, chat);
        // The menu is read only after messageAdapter is set, once the chat page has loaded. For
        // the topic's creator, the report button is hidden.
        waitUntil(() -> created.messageAdapter != null);
        assertEquals(View.GONE, menu(created).findViewById(R.id.report_btn).getVisibility());
    }

    @Test
    public void createTopicRetriedAfterARefusedTitleKeepsItsLogo() throws Exception {
        signIn("lena@example.com", "lena1234");
        AddTopicPage page = open(AddTopicPage.class, new Intent(app(), AddTopicPage.class));
        EditText title = (EditText) page.findViewById(R.id.title_edit);
        // The server refuses this title. The test waits for the rejection toast, then retries on
        // the same page with an accepted title and without picking the logo again, and the created
        // topic must still have its logo.
        title.setText("spamword crew");
        pickLogo(page);
        page.findViewById(R.id.second_mixed_btn).performClick();
        waitUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("The topic was rejected"));

        title.setText("Harbor crew");
        shadowOf(page).clearNextStartedActivities();
        page.findViewById(R.id.second_mixed_btn).performClick();
        waitPolling(() -> shadowOf(page).peekNextStartedActivity() != null);
        GetGroupInfoRequest info = new GetGroupInfoRequest();
        info.getRequestParam().setTopicId(shadowOf(page).getNextStartedActivity().getIntExtra("topicId", 0));
        assertNotNull(((GroupInfoPojo) fetch(info::send)).groupLogo);
    }

    @Test
    public void createTopicRefusesABadTitleOrIntroductionBeforeAnyRequest() throws Exception {
        signIn("lena@example.com", "lena1234");
        AddTopicPage page = open(AddTopicPage.class, new Intent(app(), AddTopicPage.class));
        EditText title = (EditText) page.findViewById(R.id.title_edit);
        EditText intro = (EditText) page.findViewById(R.id.introduce_edit);
        // The latest dialog is captured first. If any submit passed validation, a new dialog would
        // replace it and assertSame would fail.
        Dialog before = ShadowDialog.getLatestDialog();
        // A title of only spaces counts as empty.
        title.setText("   ");
        page.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals("Please enter a title", String.valueOf(title.getError()));
        // "Sixteen chars!!!" is 16 characters, one over the limit of 15.
        title.setText("Sixteen chars!!!");
        page.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals("The title can have at most 15 characters", String.valueOf(title.getError()));
        title.setText("Harbor crew");
        // new String(new char[61]).replace gives 61 'a' characters, one over the limit of 60,
        // while the title is valid.
        intro.setText(new String(new char[61]).replace('\0', 'a'));
        page.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals("The introduction can have at most 60 characters", String.valueOf(intro.getError()));
        assertSame(before, ShadowDialog.getLatestDialog());
    }

    @Test
    public void createTopicUploadErrorClearsTheProgress() throws Exception {
        signIn("lena@example.com", "lena1234");
        AddTopicPage page = open(AddTopicPage.class, new Intent(app(), AddTopicPage.class));
        ((EditText) page.findViewById(R.id.title_edit)).setText("Harbor crew");
        pickLogo(page);
        // Stopping the server makes the upload fail. The dialog shown during submit must then be
        // dismissed, along with the no-response toast.
        server.stop();
        page.findViewById(R.id.second_mixed_btn).performClick();
        waitUntil(() -> "The server is not responding, please try later".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void similarTopicsAreCountedThenListedInTopicSearch() throws Exception {
        signIn("lena@example.com", "lena1234");
        AddTopicPage page = open(AddTopicPage.class, new Intent(app(), AddTopicPage.class));
        EditText title = (EditText) page.findViewById(R.id.title_edit);
        title.requestFocus();
        title.setText("Sky Raid");
        // The title is typed with focus in it, and focus then moves to the introduction, which the
        // test relies on to start the similar-topic lookup. The count then shows in
        // similar_topic_btn.
        page.findViewById(R.id.introduce_edit).requestFocus();
        TextView similar = (TextView) page.findViewById(R.id.similar_topic_btn);
        waitUntil(() -> page.findViewById(R.id.similar_topic_layout).getVisibility() == View.VISIBLE);
        assertEquals("1 similar topics", similar.getText().toString());
        similar.performClick();
        Intent search = nextStarted(page);
        assertEquals(TopicSearchPage.class.getName(), search.getComponent().getClassName());
        assertEquals("Sky Raid", search.getStringExtra("search_word"));
        TopicSearchPage results = open(TopicSearchPage.class, search);
        String url = loadedUrl(results);
        // The result browser's URL must carry the keyword form-encoded, with the space as +, and
        // typeId=5.
        assertTrue(url, url.contains("/searchResult") && url.contains("keyword=Sky+Raid") && url.contains("typeId=5"));
    }

    @Test
    public void topicSearchShowsResultsAndKeepsTheKeyword() throws Exception {
        Intent fromWebPage = new Intent(app(), TopicSearchPage.class).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        TopicSearchPage page = open(TopicSearchPage.class, fromWebPage);
        ((EditText) page.findViewById(R.id.search_editText)).setText("night squad");
        page.findViewById(R.id.control_btn).performClick();
        assertTrue(loadedUrl(page).contains("keyword=night+squad"));
        // The keyword is saved to the search-history table under 5, the same type the search URL
        // uses.
        assertNotNull(app().getDbManager().getSearchHistoryDao().find("night squad", 5));

        TopicSearchPage again = open(TopicSearchPage.class, fromWebPage);
        ListView history = (ListView) again.findViewById(R.id.content_xListView);
        // The reopened page lists the history, with its first entry at position 1. Tapping it
        // fills the search box and searches again.
        history.performItemClick(null, 1, 0);
        assertEquals("night squad", ((EditText) again.findViewById(R.id.search_editText)).getText().toString());
        assertTrue(loadedUrl(again).contains("keyword=night+squad"));
    }

    @Test
    public void ownerChangesTheIntroductionOfAtMost60Chars() throws Exception {
        signIn("lena@example.com", "lena1234");
        // Opened as owner, with the GroupInfo extra that introduction() builds as the chat menu
        // would.
        TopicIntroductionPage page = open(TopicIntroductionPage.class, introduction(true));
        ViewGroup members = (ViewGroup) page.findViewById(R.id.member_linear);
        waitUntil(() -> members.getChildCount() == 5);
        assertEquals("Marco", ((TextView) members.getChildAt(3).findViewById(R.id.nickname_text)).getText().toString());
        List<Intent> changed = broadcasts("local.GROUP_INFO_CHANGE_ACTION");

        page.findViewById(R.id.introduce_linear).performClick();
        Dialog edit = ShadowDialog.getLatestDialog();
        EditText input = (EditText) edit.findViewById(R.id.content_text);
        // Sixty-one characters are refused with a toast, and the same edit dialog is reused for a
        // valid text.
        input.setText(new String(new char[61]).replace('\0', 'a'));
        edit.findViewById(R.id.confirm_btn).performClick();
        assertEquals("The introduction can have at most 60 characters", ShadowToast.getTextOfLatestToast());
        input.setText("Raids at 10 pm now.");
        edit.findViewById(R.id.confirm_btn).performClick();
        // Saving sends a GROUP_INFO_CHANGE broadcast that names the changed field. It also updates
        // the page's text and the server's copy.
        waitUntil(() -> !changed.isEmpty());
        assertEquals("introduction", changed.get(0).getStringExtra("field"));
        assertEquals("Raids at 10 pm now.", ((TextView) page.findViewById(R.id.introduce_text)).getText().toString());
        GetGroupInfoRequest info = new GetGroupInfoRequest();
        info.getRequestParam().setTopicId(1);
        assertEquals("Raids at 10 pm now.", ((GroupInfoPojo) fetch(info::send)).introduction);
    }

    @Test
    public void ownerDismissesTheTopicAndItsChatCloses() throws Exception {
        signIn("lena@example.com", "lena1234");
        // The chat is opened first, so its menu starts the introduction page. Dismissing the topic
        // must then finish both pages.
        GroupChatPage chat = open(GroupChatPage.class, new Intent(app(), GroupChatPage.class).putExtra("groupId", GROUP).putExtra("topicId", 1));
        waitUntil(() -> chat.messageAdapter != null);
        menu(chat).findViewById(R.id.introduce_btn).performClick();
        TopicIntroductionPage page = open(TopicIntroductionPage.class, nextStarted(chat));
        page.findViewById(R.id.second_mixed_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitPolling(page::isFinishing);
        assertEquals("Topic dismissed", ShadowToast.getTextOfLatestToast());
        assertTrue(chat.isFinishing());
        GetGroupInfoRequest info = new GetGroupInfoRequest();
        info.getRequestParam().setTopicId(1);
        // Fetching the dismissed topic now fails. outcome yields the exception, and its status
        // code is checked.
        assertEquals(5000100, ((StatusException) outcome(info::send)).getStatusCode());
    }

    @Test
    public void ownerMutesThenRemovesAMemberAndARowOpensTheUsersHome() throws Exception {
        signIn("lena@example.com", "lena1234");
        GroupMemberPage page = open(GroupMemberPage.class, members());
        ListView list = (ListView) page.findViewById(R.id.listView);
        // The load is done once the adapter shows two rows of type 0 rather than a placeholder.
        waitUntil(() -> page.adapter.getItemViewType(0) == 0 && page.adapter.getCount() == 2);

        // List position 2 is the second member, behind a leading item at position 0. It matches
        // the adapter's member 1, which the mute check below reads.
        list.performItemClick(null, 2, 1);
        Intent home = nextStarted(page);
        assertEquals(10002, ((UserPojo) home.getParcelableExtra("userPojo")).uid.intValue());

        // The row view is built directly from the list's adapter at position 2, and its buttons
        // act on that member.
        View marco = list.getAdapter().getView(2, null, list);
        marco.findViewById(R.id.mute_image).performClick();
        waitUntil(() -> page.adapter.getMember(1).isShutUp == 1);
        // The mute must show both in the page's adapter and on the server as isShutUp 1.
        assertEquals(1, member(serverMembers(), 10002).isShutUp.intValue());

        // Removing asks for confirmation. Afterwards the list holds one row, and the member is
        // gone from the server's list and placed on the group blacklist.
        marco.findViewById(R.id.remove_image).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> page.adapter.getCount() == 1 && page.adapter.getItemViewType(0) == 0);
        assertNull(member(serverMembers(), 10002));
        GetGroupBlacklistRequest blacklist = new GetGroupBlacklistRequest();
        blacklist.getRequestParam().setTopicId(1);
        assertNotNull(member(((PagedResult<GroupMember>) fetch(blacklist::send)).list, 10002));
    }

    @Test
    public void tappingTheEmptyMemberListOpensNothing() throws Exception {
        // With the server stopped the list stays empty, so position 1 holds no member and the
        // click must start nothing.
        server.stop();
        GroupMemberPage page = open(GroupMemberPage.class, members());
        ListView list = (ListView) page.findViewById(R.id.listView);
        list.performItemClick(null, 1, 0);
        assertNull(shadowOf(page).getNextStartedActivity());
    }

    @Test
    public void ownerRestoresAUserFromTheGroupBlacklist() throws Exception {
        signIn("lena@example.com", "lena1234");
        AddGroupBlackListRequest block = new AddGroupBlackListRequest();
        block.getRequestParam().setOuid(10002);
        block.getRequestParam().setGroupId(GROUP);
        // The user is put on the group blacklist directly through the server before the page
        // opens.
        fetch(block::send);
        GroupBlacklistPage page = open(GroupBlacklistPage.class, new Intent(app(), GroupBlacklistPage.class)
                .putExtra("groupId", GROUP).putExtra("topicId", 1).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        ListView list = (ListView) page.findViewById(R.id.listView);
        // Row 1 becomes type 0 once the blacklist loads and switches to type 1 after restoring.
        // The server's group blacklist must then be empty.
        waitUntil(() -> list.getAdapter().getItemViewType(1) == 0);
        View marco = list.getAdapter().getView(1, null, list);
        assertEquals("Marco", ((TextView) marco.findViewById(R.id.nickname_text)).getText().toString());
        marco.findViewById(R.id.recover_text).performClick();
        waitUntil(() -> list.getAdapter().getItemViewType(1) == 1);
        GetGroupBlacklistRequest blacklist = new GetGroupBlacklistRequest();
        blacklist.getRequestParam().setTopicId(1);
        assertTrue(((PagedResult<GroupMember>) fetch(blacklist::send)).list.isEmpty());
    }

    /** The owner's gallery pick of a logo, cropped by the device's crop app. */
    private static void pickLogo(AddTopicPage page) throws Exception {
        // A crop activity is registered for the CROP action so the page's crop request resolves.
        // The picked picture leads to that crop, whose result is answered with a 200 × 200 bitmap
        // in the data extra.
        ResolveInfo cropApp = new ResolveInfo();
        cropApp.activityInfo = new ActivityInfo();
        cropApp.activityInfo.packageName = "com.android.gallery3d";
        cropApp.activityInfo.name = "com.android.gallery3d.app.CropImage";
        shadowOf(page.getPackageManager()).addResolveInfoForIntent(new Intent("com.android.camera.action.CROP").setType("image/*"), cropApp);
        pickPicture(page, page.findViewById(R.id.logo_image), "harbor.png");
        ShadowActivity.IntentForResult crop = shadowOf(page).getNextStartedActivityForResult();
        shadowOf(page).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888)));
    }

    /** The intent the group chat's menu builds for topic 1. */
    private static Intent introduction(boolean owner) {
        GroupInfo info = new GroupInfo(1, 1, 2, 50, null, "Raids at 9 pm.", "Be on time.", "Sky Raid night squad", 1, null);
        return new Intent(app(), TopicIntroductionPage.class).putExtra("groupId", GROUP).putExtra("isOwner", owner)
                .putExtra("groupInfo", info).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /** The intent the owner's introduction page builds for topic 1's member list. */
    private static Intent members() {
        return new Intent(app(), GroupMemberPage.class).putExtra("groupId", GROUP).putExtra("topicId", 1)
                .putExtra("isOwner", true).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Fetches topic 1's current member list from the server, apart from any page, so assertions
     * see what was stored.
     */
    private static List<GroupMember> serverMembers() throws Exception {
        GroupMembersRequest request = new GroupMembersRequest();
        request.getTypedParam().setTopicId(1);
        return ((PagedResult<GroupMember>) fetch(request::send)).list;
    }

    /**
     * Linear search by uid that returns null when the uid is absent, which the removal test
     * asserts on.
     */
    private static GroupMember member(List<GroupMember> list, int uid) {
        for (GroupMember member : list) {
            if (member.uid == uid) {
                return member;
            }
        }
        return null;
    }

    private static String loadedUrl(TopicSearchPage page) {
        return lastUrl(page.findViewById(R.id.result_browser));
    }

    /** Waits as waitUntil does, letting the pages' 3-second polls come round meanwhile. */
    private static void waitPolling(Callable<Boolean> done) throws Exception {
        waitUntil(() -> {
            // Each check first advances the main looper's clock by three seconds and runs what the
            // pages posted for that span. A poll scheduled three seconds out has therefore run
            // before done is asked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            return done.call();
        });
    }
}
