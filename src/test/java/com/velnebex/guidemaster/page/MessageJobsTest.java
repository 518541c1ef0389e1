/*
 * Covers the message list page, its chat, comment, reply and system tabs, and what happens to chat
 * messages that arrive while no page is open. Incoming messages are played through the chat SDK
 * via the chat tests' helper, then the list page is launched and polled until rows appear by
 * title. Refreshes are driven by pausing and resuming the page's controller, and intents passed to
 * other pages are written through a Parcel first where extras must survive unmarshalling. The last
 * test reaches into the SDK's listener list to simulate a login conflict.
 */
package com.velnebex.guidemaster.page;

import static com.velnebex.guidemaster.page.ChatJobsTest.playOther;
import static com.velnebex.guidemaster.page.GroupChatJobsTest.GROUP;
import static com.velnebex.guidemaster.page.GroupChatJobsTest.follows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.easemob.EMConnectionListener;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** The message list (MyNoticePage's chat tab), its other tabs, and messages that come in while the app is in the background. */
public class MessageJobsTest extends AppTestCase {

    @Test
    public void backgroundMessageNotifiesAndTheNoticeOpensTheChatTab() throws Exception {
        signIn("lena@example.com", "lena1234");
        // Destroying the only page leaves the app with nothing on screen, so the incoming message
        // has to become a notification.
        launch(MyNoticePage.class, new Intent()).pause().stop().destroy(); // the user leaves the app
        playOther("10002", "10001", "Raid tonight?");
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        assertEquals(1, shown.size());
        // The notification's pending intent is opened as tapping it would.
        Intent tapped = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        final MyNoticePage page = open(MyNoticePage.class, tapped);
        waitUntil(() -> row(page, "Marco") != null);
        // Position 0 of the pager is the chat tab.
        assertEquals(0, ((ViewPager) page.findViewById(R.id.view_pager)).getCurrentItem());
        assertEquals("1", ((TextView) row(page, "Marco").findViewById(R.id.unread_count_text)).getText().toString());
    }

    @Test
    public void conversationRowsOpenTheirChatsAndReadingClearsTheCount() throws Exception {
        signIn("lena@example.com", "lena1234");
        // Waits until the group is followed so that the group message below gets a row.
        waitUntil(() -> follows(GROUP));
        playOther("10002", "10001", "Raid tonight?");
        EMMessage toGroup = EMMessage.createSendMessage(EMMessage.Type.TXT);
        toGroup.setFrom("10002");
        toGroup.setTo(GROUP);
        toGroup.setChatType(EMMessage.ChatType.GroupChat);
        toGroup.addBody(new TextMessageBody("on my way"));
        toGroup.setAttribute("groupId", GROUP);
        toGroup.setAttribute("groupName", "Sky Raid night squad");
        toGroup.setAttribute("nickname", "Marco");
        EMChatManager.getInstance().sendMessage(toGroup);
        waitUntil(() -> true);

        ActivityController<MyNoticePage> controller = launch(MyNoticePage.class, new Intent());
        final MyNoticePage page = controller.get();
        // Both a one-to-one row and a group row are expected, titled by sender nickname and group
        // name.
        waitUntil(() -> row(page, "Marco") != null && row(page, "Sky Raid night squad") != null);
        assertEquals(View.VISIBLE, row(page, "Marco").findViewById(R.id.unread_count_text).getVisibility());

        tapRow((ListView) page.findViewById(R.id.listView), row(page, "Sky Raid night squad"));
        // The group row opens the group chat with its group id.
        assertEquals(GROUP, shadowOf(page).getNextStartedActivity().getStringExtra("groupId"));
        tapRow((ListView) page.findViewById(R.id.listView), row(page, "Marco"));
        Intent chat = shadowOf(page).getNextStartedActivity();
        // The one-to-one row passes the other user as a UserPojo; uid 10002 is the sender played
        // above.
        UserPojo marco = chat.getParcelableExtra("userPojo");
        assertEquals(10002, marco.uid.intValue());

        // The list page is paused while the chat is open and resumed afterwards, which is when its
        // rows are rebuilt and the unread badge disappears.
        controller.pause();
        final ChatPage reading = open(ChatPage.class, chat);
        waitUntil(() -> reading.messageAdapter != null);
        reading.finish();
        controller.resume();
        waitUntil(() -> row(page, "Marco") != null
                && row(page, "Marco").findViewById(R.id.unread_count_text).getVisibility() != View.VISIBLE);
        // Opening the chat marked its messages read in the SDK conversation.
        assertEquals(0, EMChatManager.getInstance().getConversation("10002").getUnreadMsgCount());
    }

    @Test
    public void commentReplyAndSystemTabsLoadTheirPages() throws Exception {
        signIn("lena@example.com", "lena1234");
        final MyNoticePage page = open(MyNoticePage.class, new Intent());
        // Broadcasts of the list-changed action are collected from here on, before any tab is
        // tapped.
        List<Intent> changes = broadcasts("local.MYNEWS_CHANGE_ACTION");
        String[] pages = {"/noticeComment", "/noticeReply", "/noticeNotice"};
        for (int tab = 1; tab <= 3; tab++) {
            // Child 0 of the radio group is the chat tab, so taps 1 to 3 select comment, reply and
            // system, matched to pages[tab - 1].
            views(page.findViewById(R.id.track_tabview), RadioGroup.class).get(0).getChildAt(tab).performClick();
            waitUntil(() -> true);
            String loaded = loadedUrls(page.findViewById(R.id.view_pager)).toString();
            assertTrue(loaded, loaded.contains(pages[tab - 1]));
        }
        // One broadcast per tab switch, three in all.
        assertEquals(3, changes.size());
        // Viewing the three tabs leaves every unread counter at zero.
        assertEquals(0, app().getUnreadNoticeCount() + app().getUnreadFollowCount() + app().getUnreadMyCount());
    }

    @Test
    public void doNotDisturbListsStrangersApart() throws Exception {
        signIn("lena@example.com", "lena1234");
        playOther("10002", "10001", "Raid tonight?");
        playOther("10003", "10001", "hi, I'm new here");
        ActivityController<MyNoticePage> controller = launch(MyNoticePage.class, new Intent());
        final MyNoticePage page = controller.get();
        waitUntil(() -> row(page, "Ivy") != null && row(page, "Marco") != null);

        page.findViewById(R.id.not_faze_setting_layout).performClick();
        // The intent is sent through a Parcel so the settings page reads its extras as it would on
        // a device.
        NotFazeSettingPage setting = open(NotFazeSettingPage.class, parcelled(shadowOf(page).getNextStartedActivity()));
        setting.findViewById(R.id.toggle_button).performClick();
        // The toggle stores the do-not-disturb preference.
        assertTrue(app().getPrefs().getBoolean("pref_is_not_faze", false));
        setting.finish();

        // Pausing and resuming rebuilds the list: with do-not-disturb on, the stranger's row
        // leaves it and the notice entry shows instead.
        controller.pause().resume();
        waitUntil(() -> row(page, "Marco") != null && row(page, "Ivy") == null);
        View notice = page.findViewById(R.id.notice);
        assertEquals(View.VISIBLE, notice.getVisibility());
        page.findViewById(R.id.not_faze_setting_layout).performClick();
        NotFazeSettingPage strangers = open(NotFazeSettingPage.class, parcelled(shadowOf(page).getNextStartedActivity()));
        ListView rows = (ListView) strangers.findViewById(R.id.list_view);
        waitUntil(() -> true);
        // The strangers list reached from the notice holds only the one stranger's conversation.
        assertEquals(1, rows.getAdapter().getCount());
        assertEquals("Ivy", ((TextView) rows.getChildAt(0).findViewById(R.id.title_text)).getText().toString());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void syncGroupIdLeavesTheGroupAndAConflictLogsOut() throws Exception {
        signIn("marco@example.com", "marco1234");
        // the owner removed Marco: the chat server tells his app which group to leave
        EMMessage sync = EMMessage.createSendMessage(EMMessage.Type.CMD);
        sync.setFrom("10001");
        sync.setTo("10002");
        sync.addBody(new CmdMessageBody("syncGroupId"));
        sync.setAttribute("groupId", GROUP);
        EMChatManager.getInstance().sendMessage(sync);
        waitUntil(() -> true);
        // The syncGroupId command makes the app drop the signed-in member from the named group on
        // the server.
        assertFalse(EMGroupManager.getInstance().getGroupFromServer(GROUP).getMembers().contains("10002"));

        // the account signs in on another device: the SDK tells its connection listeners of the conflict (-1014)
        assertTrue(app().getPrefs().getBoolean("is_login_hx", false));
        // The SDK keeps its connection listeners in a private field, read by reflection so that
        // every registered listener can be called directly.
        Field listeners = EMChatManager.class.getDeclaredField("connectionListeners");
        listeners.setAccessible(true);
        for (EMConnectionListener listener : (List<EMConnectionListener>) listeners.get(EMChatManager.getInstance())) {
            listener.onDisconnected(-1014);
        }
        // Reading with default true means this passes only if the flag was stored as false, not
        // merely missing.
        assertFalse(app().getPrefs().getBoolean("is_login_hx", true));
        assertFalse(EMChatManager.getInstance().isConnected());
    }

    /** The row of the chat list whose title is the user's or the group's name. */
    private static View row(MyNoticePage page, String title) {
        // Searches the chat list for a row whose title text equals the given name; the helper may
        // return null, which the tests poll on.
        return row((ViewGroup) page.findViewById(R.id.listView), R.id.title_text, title);
    }

    /** The intent as another Activity receives it on a device: written to a Parcel and read back. */
    private static Intent parcelled(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinding is needed because writing leaves the position at the end, where reading would
        // find nothing.
        parcel.setDataPosition(0);
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        // Without this class loader the UserPojo extra could not be unmarshalled from the copied
        // bundle.
        copy.setExtrasClassLoader(UserPojo.class.getClassLoader());
        return copy;
    }
}
