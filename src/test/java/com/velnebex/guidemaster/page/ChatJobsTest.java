/*
 * Drives ChatPage under Robolectric for a signed-in user and reads the chat SDK's EMChatManager
 * conversation directly to check what was sent. Each conversation opens on two history messages,
 * so most tests first wait for the adapter to reach two. playOther injects the other side's text
 * as a message from their uid to ours. Beyond text, the tests cover image, voice and video
 * messages, logging in when no chat password is stored, filter words, resending through
 * AlertDialog, following, and closing on a blacklist broadcast. Shared state is the EMChatManager
 * singleton, so logout and reconnect change what every later send does.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.easemob.util.VoiceRecorder;
import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.UserListByIdsRequest;
import com.velnebex.guidemaster.page.dialog.AlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** One-to-one chat (ChatPage), opened as PageNavigator.openChat opens it; the test plays the other user through the SDK stand-in. */
public class ChatJobsTest extends AppTestCase {

    @Test
    public void chatShowsHistorySendsAndReceives() throws Exception {
        // This account has uid 10001, which the chat-login test checks as the SDK's current user.
        signIn("lena@example.com", "lena1234");
        final ChatPage page = openChat(user(10002, "Marco", 1));
        waitUntil(() -> page.messageAdapter.getCount() == 2);
        assertEquals("Raid tonight?", textOf(page.messageAdapter.getMessage(0)));
        // The first history message is an incoming one from the other user.
        assertEquals(EMMessage.Direct.RECEIVE, page.messageAdapter.getMessage(0).direct);
        assertEquals("Sure, 9 pm.", textOf(page.messageAdapter.getMessage(1)));

        EditText input = (EditText) page.findViewById(R.id.et_sendmessage);
        input.setText("hello");
        page.findViewById(R.id.btn_send).performClick();
        final EMConversation conversation = EMChatManager.getInstance().getConversation("10002");
        // The send counts as done only when the SDK marks the last message SUCCESS; the input box
        // must be cleared by then.
        waitUntil(() -> conversation.getLastMessage().status == EMMessage.Status.SUCCESS);
        assertEquals("hello", textOf(conversation.getLastMessage()));
        assertEquals("", input.getText().toString());

        playOther("10002", "10001", "see you");
        // Four messages: two history, the sent "hello" and the reply just injected.
        waitUntil(() -> page.messageAdapter.getCount() == 4);
        assertEquals("see you", textOf(page.messageAdapter.getMessage(3)));
    }

    @Test
    public void chatLogsInWithTheChatAccountItFetches() throws Exception {
        signIn("lena@example.com", "lena1234");
        // an account saved before its chat account was ready: no chat password, not connected
        app().getCurrentUser().hxPassword = null;
        EMChatManager.getInstance().logout();
        final ChatPage page = openChat(user(10002, "Marco", 1));
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 2);
        assertEquals("10001", EMChatManager.getInstance().getCurrentUser());
        // The fetched chat password must also be saved to the stored account for uid 10001.
        assertNotNull(app().getDbManager().getAccountDao().findByUid(10001).hxPassword);
    }

    @Test
    public void newMessageNewsWhileTheChatLoginIsPending() throws Exception {
        signIn("lena@example.com", "lena1234");
        app().getCurrentUser().hxPassword = null;
        EMChatManager.getInstance().logout();
        // Only create runs here, so the news broadcast below arrives before start, while the chat
        // login is still pending.
        ActivityController<ChatPage> chat = Robolectric.buildActivity(ChatPage.class,
                new Intent(app(), ChatPage.class).putExtra("chatType", 1).putExtra("userPojo", user(10002, "Marco", 1))).create();
        // news of a new message comes before the chat account is fetched
        LocalBroadcastManager.getInstance(chat.get()).sendBroadcastSync(new Intent("local.MYNEWS_CHANGE_ACTION"));
        final ChatPage page = chat.start().postCreate(null).resume().visible().get();
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 2);
        // Takes the page through the rest of its lifecycle before the next test.
        chat.pause().stop().destroy();
    }

    @Test
    public void unknownEmojiKeyShowsAsText() throws Exception {
        signIn("lena@example.com", "lena1234");
        final ChatPage page = openChat(user(10002, "Marco", 1));
        waitUntil(() -> page.messageAdapter.getCount() == 2);
        // The bracketed key matches no emoji, so it must stay plain text in the row.
        playOther("10002", "10001", "see [ee_12345678901]");
        waitUntil(() -> page.messageAdapter.getCount() == 3);
        // Adapter position 2 is the newest message; row converts it to the list's on-screen child.
        TextView content = (TextView) row(page.messageList, 2).findViewById(R.id.tv_chatcontent);
        assertEquals("see [ee_12345678901]", content.getText().toString());
    }

    @Test
    public void filterWordsRefuseAMessage() throws Exception {
        signIn("lena@example.com", "lena1234");
        // Filter words load after sign-in; the check is meaningful only once the list is
        // non-empty.
        waitUntil(() -> !app().getFilterWords().isEmpty());
        final ChatPage page = openChat(user(10002, "Marco", 1));
        waitUntil(() -> page.messageAdapter.getCount() == 2);
        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("buy spamword here");
        page.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> true);
        assertEquals(page.getString(R.string.state_msg_with_filter_words), ShadowToast.getTextOfLatestToast());
        // Both counts stay at the two history messages, so a refused message reaches neither the
        // list nor the SDK.
        assertEquals(2, page.messageAdapter.getCount());
        assertEquals(2, EMChatManager.getInstance().getConversation("10002").getMsgCount());
    }

    @Test
    public void sendsAnImageAVoiceNoteAndAVideo() throws Exception {
        signIn("lena@example.com", "lena1234");
        final ChatPage page = openChat(user(10002, "Marco", 1));
        waitUntil(() -> page.messageAdapter.getCount() == 2);
        final EMConversation conversation = EMChatManager.getInstance().getConversation("10002");

        page.findViewById(R.id.btn_picture).performClick();
        Intent picker = shadowOf(page).getNextStartedActivity();
        // The picked image is a 2048-byte file in the cache directory, passed back as a file uri.
        shadowOf(page).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("raid.png"))));
        waitUntil(() -> sent(conversation, EMMessage.Type.IMAGE));

        // voice notes need the SD card, as on the device
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Switches the input bar to the hold-to-speak button.
        page.findViewById(R.id.btn_set_mode_voice).performClick();
        View speak = page.findViewById(R.id.btn_press_to_speak);
        speak.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // the microphone writes two seconds of audio
        VoiceRecorder recorder = (VoiceRecorder) field(page, "voiceRecorder");
        write(new File(recorder.getVoiceFilePath()));
        // The press is held for two seconds of looper time before the up event ends the recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        speak.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        waitUntil(() -> sent(conversation, EMMessage.Type.VOICE));

        page.findViewById(R.id.btn_video).performClick();
        Intent videos = shadowOf(page).getNextStartedActivity();
        // Videos are picked through ImageGridActivity, which returns a path and a duration.
        assertEquals(com.velnebex.guidemaster.easemob.activity.ImageGridActivity.class.getName(), videos.getComponent().getClassName());
        shadowOf(page).receiveResult(videos, Activity.RESULT_OK,
                new Intent().putExtra("path", file("raid.mp4").getPath()).putExtra("dur", 15500));
        waitUntil(() -> sent(conversation, EMMessage.Type.VIDEO));
        // Every message the list shows must be in the conversation, and no more.
        assertEquals(page.messageAdapter.getCount(), conversation.getMsgCount());
    }

    @Test
    public void followsTheUser() throws Exception {
        signIn("marco@example.com", "marco1234");
        // isFollow 0 means the signed-in user does not follow this one yet, so the follow bar
        // shows.
        final ChatPage page = openChat(user(10001, "Lena", 0));
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.follow_layout).getVisibility());
        page.findViewById(R.id.follow_button).performClick();
        // The button is disabled once the follow succeeds, which is when the toast is read.
        waitUntil(() -> !page.followButton.isEnabled());
        assertEquals(page.getString(R.string.state_follow_success), ShadowToast.getTextOfLatestToast());
        UserListByIdsRequest request = new UserListByIdsRequest();
        ArrayList<String> ids = new ArrayList<String>();
        ids.add("10001");
        request.typedParam().setUserIds(ids);
        // Asks the server for user 10001 again; isFollow 1 shows the follow was stored there, not
        // only in the page.
        UserPojo lena = (UserPojo) ((PagedResult<?>) fetch(request::send)).list.get(0);
        assertEquals(1, lena.isFollow);
    }

    @Test
    public void resendsAFailedMessageThroughTheAlertDialog() throws Exception {
        signIn("lena@example.com", "lena1234");
        final ChatPage page = openChat(user(10002, "Marco", 1));
        waitUntil(() -> page.messageAdapter.getCount() == 2);
        // the chat connection drops while the message goes out
        EMChatManager.getInstance().logout();
        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("are you there");
        page.findViewById(R.id.btn_send).performClick();
        // Taken right after the click: position 2 is the message just queued, held so its status
        // can be watched.
        final EMMessage failed = page.messageAdapter.getMessage(2);
        waitUntil(() -> failed.status == EMMessage.Status.FAIL);
        // Logging back in lets the resend below go through.
        reconnect();

        View status = row(page.messageList, 2).findViewById(R.id.msg_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // Tapping the failed row's status icon starts AlertDialog for a result.
        status.performClick();
        Intent ask = shadowOf(page).getNextStartedActivity();
        AlertDialog dialog = open(AlertDialog.class, ask);
        ViewGroup buttons = (ViewGroup) dialog.findViewById(R.id.btn_cancel).getParent();
        // The last button in the dialog's bar, a sibling of btn_cancel, is the confirm choice.
        buttons.getChildAt(buttons.getChildCount() - 1).performClick();
        // Activities are not linked in Robolectric, so the dialog's result is handed back to the
        // page by hand.
        shadowOf(page).receiveResult(ask, shadowOf(dialog).getResultCode(), shadowOf(dialog).getResultIntent());
        waitUntil(() -> failed.status == EMMessage.Status.SUCCESS);
    }

    @Test
    public void closesWhenTheUserIsBlacklisted() throws Exception {
        signIn("lena@example.com", "lena1234");
        final ChatPage page = openChat(user(10002, "Marco", 1));
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 2);
        // as UserHomePage tells the app after blacklisting a user
        blacklisted(page, 10003);
        // A blacklist entry for someone other than the chat partner leaves the page open.
        assertFalse(page.isFinishing());
        blacklisted(page, 10002);
        assertTrue(page.isFinishing());
    }

    /** The SDK connects again with the stored chat account. */
    private static void reconnect() {
        // Logs in as the current uid with the stored chat password; the callbacks do nothing, so
        // callers wait on message status instead.
        EMChatManager.getInstance().login(String.valueOf(app().getCurrentUser().uid), app().getCurrentUser().hxPassword,
                new com.easemob.EMCallBack() {
                    @Override
                    public void onSuccess() {
                    }

                    @Override
                    public void onError(int code, String message) {
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }
                });
    }

    private static void blacklisted(Activity page, int uid) throws Exception {
        // LocalBroadcastManager.sendBroadcast posts delivery to the main thread, so the page hears
        // it only after the wait below lets the main looper run.
        LocalBroadcastManager.getInstance(page).sendBroadcast(
                new Intent("local.BLACKLIST_CHANGE_ACTION").putExtra("isAdd", true).putExtra("uid", uid));
        waitUntil(() -> true);
    }

    private static ChatPage openChat(UserPojo user) {
        // chatType 1 opens a one-to-one chat with the given user.
        return open(ChatPage.class, new Intent(app(), ChatPage.class).putExtra("chatType", 1).putExtra("userPojo", user));
    }

    /** The user as UserListByIdsRequest gives it to the pages that open the chat. */
    private static UserPojo user(int uid, String nickName, int isFollow) {
        UserPojo user = new UserPojo();
        user.uid = uid;
        user.nickName = nickName;
        user.isFollow = isFollow;
        return user;
    }

    /** The other user sends a text through the chat server; the app takes it in before the next one comes. */
    static void playOther(String from, String to, String text) throws Exception {
        // Built as an outgoing message but with from set to the other user, so it reaches the
        // signed-in user as incoming.
        EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
        message.setFrom(from);
        message.setTo(to);
        message.addBody(new TextMessageBody(text));
        EMChatManager.getInstance().sendMessage(message);
        waitUntil(() -> true);
    }

    static String textOf(EMMessage message) {
        // Assumes a text body; any other message type throws ClassCastException here.
        return ((TextMessageBody) message.getBody()).getMessage();
    }

    private static boolean sent(EMConversation conversation, EMMessage.Type type) {
        EMMessage last = conversation.getLastMessage();
        // Only the last message counts: it must be of the asked type and already SUCCESS, so an
        // earlier message of that type does not satisfy the wait.
        return last.getType() == type && last.status == EMMessage.Status.SUCCESS;
    }

    private static View row(ListView list, int position) {
        // getChildAt takes an on-screen index, so the first visible position is subtracted; a row
        // scrolled off screen gives null.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static MotionEvent touch(int action) {
        // Down time and event time are both now, at (10,10) inside the view.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 10, 10, 0);
    }

    private static File file(String name) throws Exception {
        File file = new File(app().getCacheDir(), name);
        write(file);
        return file;
    }

    private static void write(File file) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        // 2048 zero bytes: only a non-empty file is needed, not real image, audio or video
        // content.
        out.write(new byte[2048]);
        out.close();
    }

    private static Object field(Object owner, String name) throws Exception {
        // getDeclaredField looks only at the page's own class, so a field inherited from a
        // superclass throws NoSuchFieldException.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
