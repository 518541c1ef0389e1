/*
 * Exercises the group chat page of the seeded topic from the member, owner and reader side, each
 * test signing in first and then opening the page with the group id and topic id 1. The page's
 * adapter is polled until it holds the seeded message, and only then are sending, receiving,
 * joining, muting and notice changes driven through the chat SDK or the page's buttons. Messages
 * from the owner are built by fromOwner, membership on the server is read back through groupInfo,
 * and follows checks the followed-group list. The group id constant and both helpers are shared
 * with the message-list tests.
 */
package com.velnebex.guidemaster.page;

import static com.velnebex.guidemaster.page.ChatJobsTest.textOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.StringId;
import com.velnebex.guidemaster.io.remote.promise.request.GetGroupInfoRequest;
import com.velnebex.guidemaster.page.dialog.GroupIntroDialog;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Group chat (GroupChatPage) of the seeded topic, opened as PageNavigator.openGroupChat opens it. */
public class GroupChatJobsTest extends AppTestCase {
    /**
     * Group id used for every intent, SDK conversation lookup and server request below; other test
     * classes import it.
     */
    static final String GROUP = "140000000001";

    @Test
    public void groupChatLoadsTheTopicSendsAndReceives() throws Exception {
        signIn("marco@example.com", "marco1234");
        final GroupChatPage page = openGroup();
        // One message is expected because the seeded topic holds exactly one before anything is
        // sent.
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 1);
        assertEquals("Squad, be on time.", textOf(page.messageAdapter.getMessage(0)));
        assertEquals("Sky Raid night squad", ((TextView) page.findViewById(R.id.title_text)).getText().toString());
        assertTrue(((TextView) page.findViewById(R.id.notice_text)).getText().toString().contains("Be on time."));
        // The intro dialog appears on this first visit; introShowsOnceAndNoticeChangesReachTheBar
        // checks that a second visit skips it.
        assertTrue(ShadowDialog.getLatestDialog() instanceof GroupIntroDialog);

        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("on my way");
        page.findViewById(R.id.btn_send).performClick();
        final EMConversation conversation = EMChatManager.getInstance().getConversation(GROUP);
        // Sending is asynchronous, so the last message is read only after the SDK marks it
        // SUCCESS; reading it earlier could see a message still in progress.
        waitUntil(() -> conversation.getLastMessage().status == EMMessage.Status.SUCCESS);
        EMMessage sent = conversation.getLastMessage();
        assertEquals("on my way", textOf(sent));
        // The page stamps outgoing messages with the sender's nickname and the topic id from the
        // intent (1), which other clients read back.
        assertEquals("Marco", sent.getStringAttribute("nickname", null));
        assertEquals(1, sent.getIntAttribute("topicId", 0));

        EMMessage lena = fromOwner(EMMessage.Type.TXT);
        lena.addBody(new TextMessageBody("see you at 9"));
        EMChatManager.getInstance().sendMessage(lena);
        // Three rows are expected: the seeded message, the one just sent, and the owner's reply.
        waitUntil(() -> page.messageAdapter.getCount() == 3);
        assertEquals("see you at 9", textOf(page.messageAdapter.getMessage(2)));
    }

    @Test
    public void theOwnerOpensTheTopicFromTheMainScreenWithTheOwnerControls() throws Exception {
        signIn("lena@example.com", "lena1234");
        IndexPage index = open(IndexPage.class, new Intent());
        index.findViewById(R.id.topic_tab).performClick();
        // the topic list's page opens the topic's chat
        bridge(webs(index).get(0), "go2GroupChatPage", GROUP, 1);
        final GroupChatPage page = open(GroupChatPage.class, nextStarted(index));
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 1);
        View menu = menu(page);
        // The owner's menu hides report and quit, which only non-owners get.
        assertEquals(View.GONE, menu.findViewById(R.id.report_btn).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.quit_btn).getVisibility());

        menu.findViewById(R.id.introduce_btn).performClick();
        TopicIntroductionPage intro = open(TopicIntroductionPage.class, nextStarted(page));
        // The introduction page opened by the owner shows the owner-only buttons.
        assertEquals(View.VISIBLE, intro.findViewById(R.id.second_mixed_btn).getVisibility());
        assertEquals(View.VISIBLE, intro.findViewById(R.id.black_list_linear).getVisibility());
    }

    @Test
    public void historyShowsWhatAMemberSentEarlier() throws Exception {
        signIn("lena@example.com", "lena1234");
        final GroupChatPage lena = openGroup();
        waitUntil(() -> lena.messageAdapter != null && lena.messageAdapter.getCount() == 1);
        ((EditText) lena.findViewById(R.id.et_sendmessage)).setText("who is in tonight?");
        lena.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> lena.conversation.getLastMessage().status == EMMessage.Status.SUCCESS);
        // The owner's page is closed before switching accounts so that only one chat page is
        // listening.
        lena.finish();

        signIn("marco@example.com", "marco1234");
        final GroupChatPage marco = openGroup();
        // Two rows now: the seeded message and the one the owner sent before switching accounts.
        waitUntil(() -> marco.messageAdapter != null && marco.messageAdapter.getCount() == 2);
        assertEquals("who is in tonight?", textOf(marco.messageAdapter.getMessage(1)));
        assertEquals("Lena", marco.messageAdapter.getMessage(1).getStringAttribute("nickname", null));
    }

    @Test
    public void groupChatFetchesTheChatAccountFirst() throws Exception {
        signIn("marco@example.com", "marco1234");
        // an account saved before its chat account was ready: no chat password, not connected
        app().getCurrentUser().hxPassword = null;
        // Logging out of the SDK as well leaves the page no connection, so it has to fetch chat
        // credentials before it can load.
        EMChatManager.getInstance().logout();
        final GroupChatPage page = openGroup();
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 1);
        // The SDK is signed in again under the member's chat id, and the fetched password has been
        // saved into the local account row.
        assertEquals("10002", EMChatManager.getInstance().getCurrentUser());
        assertNotNull(app().getDbManager().getAccountDao().findByUid(10002).hxPassword);
    }

    @Test
    public void joinReportAndQuit() throws Exception {
        signIn("ivy@example.com", "ivy12345");
        final GroupChatPage page = openGroup();
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 1);
        final View joinBar = page.findViewById(R.id.join_relative);
        // A reader who has not joined sees the join bar.
        assertEquals(View.VISIBLE, joinBar.getVisibility());
        // a reader is in the chat group so that the topic's messages reach her
        assertTrue(EMGroupManager.getInstance().getGroupFromServer(GROUP).getMembers().contains("10003"));

        page.findViewById(R.id.join_btn).performClick();
        waitUntil(() -> joinBar.getVisibility() == View.GONE);
        assertEquals(page.getString(R.string.state_join_group_success), ShadowToast.getTextOfLatestToast());
        // The server's group info flips isJoin from 0 to 1 once the join succeeds.
        assertEquals(1, groupInfo().isJoin.intValue());
        assertTrue(follows(GROUP));
        EMMessage joined = EMChatManager.getInstance().getConversation(GROUP).getLastMessage();
        // Joining posts a message flagged isJoinMsg into the conversation.
        assertTrue(joined.getBooleanAttribute("isJoinMsg", false));

        page.findViewById(R.id.second_mixed_btn).performClick();
        // The report button sits in the menu popup, reached through the root view of the quit
        // button, which lives in the same popup.
        View report = page.quitButton.getRootView().findViewById(R.id.report_btn);
        report.performClick();
        waitUntil(() -> page.getString(R.string.state_report_success).equals(ShadowToast.getTextOfLatestToast()));
        page.findViewById(R.id.second_mixed_btn).performClick();
        report.performClick();
        // A second report of the same topic is turned down with the already-reported toast.
        waitUntil(() -> page.getString(R.string.state_already_report).equals(ShadowToast.getTextOfLatestToast()));

        page.findViewById(R.id.second_mixed_btn).performClick();
        page.quitButton.performClick();
        waitUntil(() -> joinBar.getVisibility() == View.VISIBLE);
        assertEquals(page.getString(R.string.state_quit_group_success), ShadowToast.getTextOfLatestToast());
        // Quitting sets isJoin back to 0 on the server and drops the group from the followed list.
        assertEquals(0, groupInfo().isJoin.intValue());
        assertFalse(follows(GROUP));
    }

    @Test
    public void ownerMutesThenRemovesAMember() throws Exception {
        signIn("marco@example.com", "marco1234");
        final GroupChatPage page = openGroup();
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 1);

        // Mute command from the owner, targeted by uid at the signed-in member; the page is
        // expected to block that member's sending afterwards.
        EMMessage mute = fromOwner(EMMessage.Type.CMD);
        mute.addBody(new CmdMessageBody("mute"));
        mute.setAttribute("type", 1);
        mute.setAttribute("groupMute", 1);
        mute.setAttribute("uid", 10002);
        EMChatManager.getInstance().sendMessage(mute);
        // The condition holds at once, so this only passes through waitUntil before the send
        // below.
        waitUntil(() -> true);
        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("hello?");
        page.findViewById(R.id.btn_send).performClick();
        // The send is refused locally with the muted toast, and the conversation still has only
        // the seeded message.
        assertEquals(page.getString(R.string.state_mute_by_host), ShadowToast.getTextOfLatestToast());
        assertEquals(1, EMChatManager.getInstance().getConversation(GROUP).getMsgCount());

        // Removal command for the same uid; the page should close and the member should be out of
        // the server group.
        EMMessage remove = fromOwner(EMMessage.Type.CMD);
        remove.addBody(new CmdMessageBody("remove"));
        remove.setAttribute("isRemove", true);
        remove.setAttribute("uid", 10002);
        EMChatManager.getInstance().sendMessage(remove);
        waitUntil(() -> page.isFinishing());
        assertEquals(page.getString(R.string.state_be_moved_to_blacklist), ShadowToast.getTextOfLatestToast());
        assertFalse(EMGroupManager.getInstance().getGroupFromServer(GROUP).getMembers().contains("10002"));
    }

    @Test
    public void introShowsOnceAndNoticeChangesReachTheBar() throws Exception {
        signIn("lena@example.com", "lena1234");
        ActivityController<GroupChatPage> first = launch(GroupChatPage.class, intent());
        waitUntil(() -> first.get().messageAdapter != null && first.get().messageAdapter.getCount() == 1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof GroupIntroDialog);
        ShadowDialog.getLatestDialog().dismiss();
        // Destroying the first page and then resetting the dialog shadows leaves only the dialogs
        // of the second visit for the check below.
        first.pause().stop().destroy();
        ShadowDialog.reset();

        final GroupChatPage page = openGroup();
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 1);
        // No intro dialog may appear on the second visit.
        for (android.app.Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown instanceof GroupIntroDialog);
        }
        TextView bar = (TextView) page.findViewById(R.id.notice_text);

        // the chat server passes on a newer notice
        EMMessage notice = EMMessage.createSendMessage(EMMessage.Type.CMD);
        notice.setFrom("admin");
        notice.setTo(GROUP);
        notice.setChatType(EMMessage.ChatType.GroupChat);
        notice.addBody(new CmdMessageBody("notice"));
        // A time one minute ahead makes this notice newer than the stored one, so the bar takes
        // it.
        notice.setAttribute("time", String.valueOf(System.currentTimeMillis() + 60000));
        notice.setAttribute("content", "Bring potions.");
        EMChatManager.getInstance().sendMessage(notice);
        waitUntil(() -> true);
        assertTrue(bar.getText().toString().contains("Bring potions."));
        page.findViewById(R.id.control_image).performClick();
        // Tapping the control image starts an animation on the notice bar.
        assertNotNull(bar.getAnimation());

        // the owner edits the notice on TopicIntroductionPage, which tells the pages
        LocalBroadcastManager.getInstance(page).sendBroadcast(new Intent("local.GROUP_INFO_CHANGE_ACTION")
                .putExtra("field", "notice").putExtra("value", "Raid moved to 10 pm."));
        waitUntil(() -> true);
        assertTrue(bar.getText().toString().contains("Raid moved to 10 pm."));
    }

    /**
     * Opens the page with the same extras as intent() below.
     */
    private static GroupChatPage openGroup() {
        return open(GroupChatPage.class, intent());
    }

    private static Intent intent() {
        // Extras the page reads: the chat group id and the topic id 1.
        return new Intent(app(), GroupChatPage.class).putExtra("groupId", GROUP).putExtra("topicId", 1);
    }

    /** A message Lena, the owner, sends to the group. */
    static EMMessage fromOwner(EMMessage.Type type) {
        // Sender, recipient and group chat type are set by hand, and the groupId attribute is
        // added, so the message looks like the owner's message to the group.
        EMMessage message = EMMessage.createSendMessage(type);
        message.setFrom("10001");
        message.setTo(GROUP);
        message.setChatType(EMMessage.ChatType.GroupChat);
        message.setAttribute("groupId", GROUP);
        return message;
    }

    /**
     * Reads the group's state for topic 1 from the server, used to check the isJoin flag.
     */
    private static GroupInfoPojo groupInfo() throws Exception {
        GetGroupInfoRequest request = new GetGroupInfoRequest();
        request.getRequestParam().setGroupId(GROUP);
        request.getRequestParam().setTopicId(1);
        return (GroupInfoPojo) fetch(request::send);
    }

    /** The app keeps the group among the ones the user follows. */
    static boolean follows(String groupId) {
        // Linear scan of the followed groups; returns false when the list is empty.
        for (StringId id : app().getFollowGroups()) {
            if (id.id.equals(groupId)) {
                return true;
            }
        }
        return false;
    }
}
