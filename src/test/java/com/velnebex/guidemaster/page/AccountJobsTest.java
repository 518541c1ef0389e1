/*
 * Drives the account pages end to end under Robolectric. Each test opens a page with open, types
 * into its fields, clicks its buttons and follows the intents it starts with nextStarted. A server
 * restarted before every test answers the requests. Because replies arrive asynchronously, every
 * step that waits on the network polls with waitUntil for something visible: a finishing page, a
 * toast, a dialog or app state. Results are then checked in the stored current account, the app's
 * current user and the chat and OAuth state. Many tests end with signIn so the server's own copy
 * shows the change was kept.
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
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ImageView;

import com.easemob.chat.EMChatManager;
import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.section.LoginSection;
import com.velnebex.guidemaster.ui.widget.ModViewFlipper;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.utils.OauthHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Account jobs of issue 8, each started the way the app starts it. */
public class AccountJobsTest extends AppTestCase {

    /** Each test starts from the seeded accounts. */
    @Before
    public void seededServer() throws Exception {
        // Resets the server's accounts, so changes such as new passwords or bound phones in one
        // test never reach the next.
        restartServer();
    }

    /**
     * The intent the callers build for these pages (PageNavigator.openLogin, openMyEdit and
     * openMyEditPassword, IndexPage for MyZonePage, LoginPage for ResetPwdPage): NO_ANIMATION only.
     */
    private static Intent pageIntent() {
        return new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    private static String string(int id) {
        return app().getString(id);
    }

    /** Taps the head image and picks a picture from the gallery. */
    private static void pickAvatar(Activity page) throws Exception {
        // Runs the shared picture-picking flow from the page's head image view, with picked.png as
        // the file name.
        pickPicture(page, page.findViewById(R.id.head_image_iv), "picked.png");
    }

    @Test
    public void logInWithPassword() throws Exception {
        // The broadcast collector is registered before the page opens, so a broadcast sent during
        // login is caught.
        List<Intent> changes = broadcasts("local.USER_STATE_CHANGE_ACTION");
        final LoginPage login = open(LoginPage.class, pageIntent());
        type(login, R.id.account_name, "lena@example.com");
        type(login, R.id.password_editText, "lena1234");
        login.findViewById(R.id.login_btn).performClick();
        // Waits for both follow lists as well as the page finishing, so the assertions below don't
        // race the loading of those lists.
        waitUntil(() -> login.isFinishing() && app().getFollowUsers().size() == 1 && app().getFollowGroups().size() == 1);

        UserPojo saved = app().getDbManager().getAccountDao().getCurrentUser();
        assertEquals(10001, saved.uid.intValue());
        assertEquals("Lena", saved.nickName);
        // The stored sid must equal the in-memory user's sid, so the store and the app hold the
        // same session.
        assertEquals(app().getCurrentUser().sid, saved.sid);
        // The chat library's current user is the account's uid written as a string.
        assertEquals("10001", EMChatManager.getInstance().getCurrentUser());
        assertEquals(Integer.valueOf(10002), app().getFollowUsers().get(0).id);
        assertEquals("140000000001", app().getFollowGroups().get(0).id);
        assertFalse(changes.isEmpty());
    }

    @Test
    public void logInIsRefusedForAnEmptyFieldAndShowsTheServersError() throws Exception {
        LoginPage login = open(LoginPage.class, pageIntent());
        type(login, R.id.password_editText, "lena1234");
        login.findViewById(R.id.login_btn).performClick();
        // An empty account name is refused on the page: the field gets an error and no dialog
        // appears.
        assertNotNull(((EditText) login.findViewById(R.id.account_name)).getError());
        assertNull(ShadowDialog.getLatestDialog());

        type(login, R.id.account_name, "lena@example.com");
        type(login, R.id.password_editText, "wrong-password");
        login.findViewById(R.id.login_btn).performClick();
        // Checks, in this order, that a dialog exists, that it has the content view and that the
        // text is non-empty, so the text comparison below never reads a null view.
        waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.content_text) != null
                && dialogText(R.id.content_text).length() > 0);
        // The message shown is the server's text, not a string resource, and a failed login leaves
        // the page open and the app signed out.
        assertEquals("Wrong password", dialogText(R.id.content_text));
        assertFalse(login.isFinishing());
        assertFalse(app().isLoggedIn());
    }

    @Test
    public void logInWithQq() throws Exception {
        final LoginPage login = open(LoginPage.class, pageIntent());
        login.findViewById(R.id.qq_login_button).performClick();
        // QQ login needs no typed fields. The test waits until the page finishes and the app is
        // signed in.
        waitUntil(() -> login.isFinishing() && app().isLoggedIn());

        UserPojo user = app().getDbManager().getAccountDao().getCurrentUser();
        // Third-party accounts get an account name with the platform's prefix, and the matching
        // bind flag is set to 1.
        assertTrue(user.accountName, user.accountName.startsWith("qzone_"));
        assertEquals(1, user.isBindQQ.intValue());
        assertEquals(app().getCurrentUser().sid, user.sid);
    }

    @Test
    public void logInWithSinaOnTheMainScreen() throws Exception {
        final IndexPage index = open(IndexPage.class, new Intent());
        // While signed out, the news tab shows a LoginSection in the flipper, so the login buttons
        // are reached from the main screen.
        index.findViewById(R.id.news_tab).performClick();
        final ModViewFlipper tabs = (ModViewFlipper) index.findViewById(R.id.content_flipper);
        assertTrue(tabs.getCurrentView() instanceof LoginSection);

        tabs.getCurrentView().findViewById(R.id.weibo_login_button).performClick();
        // After sign-in the flipper moves to child 3 on its own, and the test waits for both that
        // and the login.
        waitUntil(() -> app().isLoggedIn() && tabs.getDisplayedChild() == 3);
        assertTrue(app().getCurrentUser().accountName.startsWith("sina_"));
        assertEquals(1, app().getDbManager().getAccountDao().getCurrentUser().isBindSina.intValue());
    }

    @Test
    public void registerByPhone() throws Exception {
        final LoginPage login = open(LoginPage.class, pageIntent());
        login.findViewById(R.id.email_linear).performClick();
        // The register link starts VerifyPhonePage with type 0. Binding uses 1 and rebinding uses
        // 2, as the later tests check.
        Intent verifyIntent = nextStarted(login);
        assertEquals(0, verifyIntent.getIntExtra("type", -1));

        final String phone = "13900000042";
        VerifyPhonePage verify = open(VerifyPhonePage.class, verifyIntent);
        type(verify, R.id.phone_et, phone);
        verify.findViewById(R.id.get_code_btn).performClick();
        // The code the server generated for this phone is read back from the server and typed in,
        // as a user would type it from the SMS.
        waitUntil(() -> server.lastSmsCode(phone) != null);
        type(verify, R.id.code_et, server.lastSmsCode(phone));
        verify.findViewById(R.id.second_mixed_btn).performClick();
        Intent passwordIntent = nextStarted(verify);
        // The verified phone is passed on to the password page as the mobile extra.
        assertEquals(phone, passwordIntent.getStringExtra("mobile"));

        InputPasswordPage password = open(InputPasswordPage.class, passwordIntent);
        type(password, R.id.pwd_edit, "newbie123");
        type(password, R.id.confirm_pwd_edit, "newbie123");
        password.findViewById(R.id.second_mixed_btn).performClick();
        // Registration signs the user in and then shows a dialog. Pressing its cancel button is
        // what starts SubmitInfoPage.
        waitUntil(() -> app().isLoggedIn() && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        Intent infoIntent = nextStarted(password);

        final SubmitInfoPage info = open(SubmitInfoPage.class, infoIntent);
        type(info, R.id.nickname_et, "Newbie");
        info.findViewById(R.id.female_radio).performClick();
        pickAvatar(info);
        info.findViewById(R.id.second_mixed_btn).performClick();
        waitUntil(() -> info.isFinishing());
        // Finishing the profile also finishes the LoginPage opened at the start, not only the
        // pages started after it.
        assertTrue("the login page closes, so the user is back on the main screen", login.isFinishing());

        UserPojo saved = app().getDbManager().getAccountDao().getCurrentUser();
        assertEquals("Newbie", saved.nickName);
        assertEquals(phone, saved.bindPhone);
        // Signing in again loads the user from the server, so the checks below read the server's
        // copy of the profile.
        signIn(phone, "newbie123");
        assertEquals("Newbie", app().getCurrentUser().nickName);
        // The female radio is stored as gender 2. The male radio gives 1, as editProfileFromMyZone
        // checks.
        assertEquals(2, app().getCurrentUser().gender.intValue());
        // An uploaded avatar gives a headIcon path containing /files/.
        assertTrue(app().getCurrentUser().headIcon, app().getCurrentUser().headIcon.contains("/files/"));
    }

    @Test
    public void resetAForgottenPasswordByPhone() throws Exception {
        LoginPage login = open(LoginPage.class, pageIntent());
        // The forgot-password link starts ResetPwdPage, which is opened from the intent the login
        // page started.
        login.findViewById(R.id.forget_pwd_text).performClick();
        final ResetPwdPage reset = open(ResetPwdPage.class, nextStarted(login));

        final String phone = "13800000002";
        type(reset, R.id.phone_et, phone);
        reset.findViewById(R.id.get_code_btn).performClick();
        waitUntil(() -> server.lastSmsCode(phone) != null);
        type(reset, R.id.code_et, server.lastSmsCode(phone));
        type(reset, R.id.pwd_et, "marco-new1");
        type(reset, R.id.confirm_pwd_et, "marco-new1");
        reset.findViewById(R.id.second_mixed_btn).performClick();
        waitUntil(() -> reset.isFinishing());
        // On success the page finishes and shows the account_reset_pwd_success string as a toast.
        assertEquals(string(R.string.account_reset_pwd_success), ShadowToast.getTextOfLatestToast());

        // The new password works with the account's e-mail even though the reset went through its
        // phone, so both identify the same account.
        signIn("marco@example.com", "marco-new1");
        assertEquals(10002, app().getCurrentUser().uid.intValue());
    }

    @Test
    public void findAPasswordByEmail() throws Exception {
        ResetPwdPage reset = open(ResetPwdPage.class, pageIntent());
        // The link opens a dialog asking for the bound e-mail. It is reopened below for the second
        // try.
        reset.findViewById(R.id.email_account_text).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.binded_email)).setText("nobody@example.com");
        dialog.findViewById(R.id.confirm_btn).performClick();
        // An unknown address is refused with the server's message shown as a toast.
        waitUntil(() -> "No account uses this e-mail address".equals(ShadowToast.getTextOfLatestToast()));

        reset.findViewById(R.id.email_account_text).performClick();
        dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.binded_email)).setText("lena@example.com");
        dialog.findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> string(R.string.account_find_pin_success).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void changePassword() throws Exception {
        signIn("marco@example.com", "marco1234");
        MyEditPasswordPage page = open(MyEditPasswordPage.class, pageIntent());
        // The server checks the old password. After the refusal the page stays open, so the fields
        // can be corrected and sent again.
        type(page, R.id.old_pwd_editText, "not-my-password");
        type(page, R.id.new_pwd_editText, "marco-5678");
        type(page, R.id.confirm_pwd_editText, "marco-5678");
        page.findViewById(R.id.reset_button).performClick();
        waitUntil(() -> "Wrong password".equals(ShadowToast.getTextOfLatestToast()));

        // Only the old password is retyped; the new and confirm fields keep the values from the
        // first try.
        type(page, R.id.old_pwd_editText, "marco1234");
        page.findViewById(R.id.reset_button).performClick();
        waitUntil(() -> string(R.string.account_reset_pwd_success).equals(ShadowToast.getTextOfLatestToast()));

        signIn("marco@example.com", "marco-5678");
        assertEquals(10002, app().getCurrentUser().uid.intValue());
    }

    @Test
    public void editProfileFromMyZone() throws Exception {
        signIn("ivy@example.com", "ivy12345");
        MyZonePage zone = open(MyZonePage.class, pageIntent());
        assertEquals("Ivy", text(zone, R.id.user_name));
        zone.findViewById(R.id.edit_info_linear).performClick();
        MyEditPage edit = open(MyEditPage.class, nextStarted(zone));

        type(edit, R.id.nickname_et, "Ivy Stone");
        type(edit, R.id.state_word_et, "Back in the kingdom");
        edit.findViewById(R.id.male_radio).performClick();
        pickAvatar(edit);
        edit.findViewById(R.id.save_btn).performClick();
        // Saving shows the state_send_message_success toast. MyZonePage, still open behind, then
        // shows the new name and mood without being reopened.
        waitUntil(() -> string(R.string.state_send_message_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Ivy Stone", text(zone, R.id.user_name));
        assertEquals("Back in the kingdom", text(zone, R.id.mood_text));

        signIn("ivy@example.com", "ivy12345");
        UserPojo user = app().getCurrentUser();
        assertEquals("Ivy Stone", user.nickName);
        assertEquals(1, user.gender.intValue());
        assertTrue(user.headIcon, user.headIcon.contains("/files/"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void editProfileKeepsTheAvatarWhenThePickedFileIsNoPicture() throws Exception {
        signIn("ivy@example.com", "ivy12345");
        MyEditPage edit = open(MyEditPage.class, pageIntent());
        ImageView head = (ImageView) edit.findViewById(R.id.head_image_iv);
        Drawable before = head.getDrawable();
        File notes = new File(app().getCacheDir(), "notes.txt");
        // A text file in the cache directory is returned as the gallery result.
        Files.write(notes.toPath(), "not a picture".getBytes("UTF-8"));

        head.performClick();
        // The head image opens a dialog whose local button starts the gallery for a result. The
        // test hands that result straight back through the shadow without any real gallery.
        ShadowDialog.getLatestDialog().findViewById(R.id.local_btn).performClick();
        ShadowActivity.IntentForResult gallery = shadowOf(edit).getNextStartedActivityForResult();
        shadowOf(edit).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        assertFalse(edit.isFinishing());
        // assertSame demands the very same Drawable object, so a failed decode must leave the
        // avatar untouched and the page open.
        assertSame(before, head.getDrawable());
    }

    @Test
    public void bindThenRebindAPhone() throws Exception {
        signIn("ivy@example.com", "ivy12345");
        MyEditPage edit = open(MyEditPage.class, pageIntent());
        edit.findViewById(R.id.bind_phone_linear).performClick();
        Intent bind = nextStarted(edit);
        // From MyEditPage, the bind row starts VerifyPhonePage with type 1.
        assertEquals(1, bind.getIntExtra("type", -1));
        final String phone = "13900000077";
        final VerifyPhonePage verify = open(VerifyPhonePage.class, bind);
        type(verify, R.id.phone_et, phone);
        verify.findViewById(R.id.get_code_btn).performClick();
        waitUntil(() -> server.lastSmsCode(phone) != null);
        type(verify, R.id.code_et, server.lastSmsCode(phone));
        verify.findViewById(R.id.second_mixed_btn).performClick();
        waitUntil(() -> verify.isFinishing());
        assertEquals(string(R.string.account_bind_success), ShadowToast.getTextOfLatestToast());
        // The edit page shows the newly bound phone once the verify page finishes.
        assertEquals(phone, text(edit, R.id.bind_phone_tv));

        edit.findViewById(R.id.bind_phone_linear).performClick();
        // With a phone already bound, the row first shows a confirm dialog. Confirming starts
        // VerifyPhonePage with type 2.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Intent rebind = nextStarted(edit);
        assertEquals(2, rebind.getIntExtra("type", -1));
        final String newPhone = "13900000078";
        final VerifyPhonePage again = open(VerifyPhonePage.class, rebind);
        type(again, R.id.phone_et, newPhone);
        again.findViewById(R.id.get_code_btn).performClick();
        waitUntil(() -> server.lastSmsCode(newPhone) != null);
        type(again, R.id.code_et, server.lastSmsCode(newPhone));
        // Rebinding also asks for the account password, which the first bind did not.
        type(again, R.id.pwd_et, "ivy12345");
        again.findViewById(R.id.second_mixed_btn).performClick();
        waitUntil(() -> again.isFinishing());
        assertEquals(string(R.string.account_rebind_phone_success), ShadowToast.getTextOfLatestToast());
        assertEquals(newPhone, text(edit, R.id.bind_phone_tv));

        // The new phone now works as a sign-in name, so the server moved the binding to it.
        signIn(newPhone, "ivy12345");
        assertEquals(10003, app().getCurrentUser().uid.intValue());
    }

    @Test
    public void bindSina() throws Exception {
        signIn("lena@example.com", "lena1234");
        final MyEditPage edit = open(MyEditPage.class, pageIntent());
        edit.findViewById(R.id.bind_weibo_linear).performClick();
        // The row's text switching to the account_bind string marks the end of the Sina bind.
        waitUntil(() -> string(R.string.account_bind).equals(text(edit, R.id.bind_weibo_tv)));
        assertEquals(1, app().getDbManager().getAccountDao().getCurrentUser().isBindSina.intValue());

        signIn("lena@example.com", "lena1234");
        // After a fresh sign-in the flag still reads 1, so the bind was kept by the server and not
        // only stored locally.
        assertEquals(1, app().getCurrentUser().isBindSina.intValue());
    }

    @Test
    public void myZoneOpensItsPagesAndLogsOut() throws Exception {
        signIn("lena@example.com", "lena1234");
        final MyEditPage edit = open(MyEditPage.class, pageIntent());
        edit.findViewById(R.id.bind_weibo_linear).performClick();
        // Binding Sina first leaves an OAuth token that logging out must then remove.
        waitUntil(() -> string(R.string.account_bind).equals(text(edit, R.id.bind_weibo_tv)));
        // Chat must be connected before logout, so the disconnected check at the end shows that
        // logout closed it.
        assertTrue(EMChatManager.getInstance().isConnected());
        List<Intent> changes = broadcasts("local.USER_STATE_CHANGE_ACTION");

        final MyZonePage zone = open(MyZonePage.class, pageIntent());
        assertEquals("Lena", text(zone, R.id.user_name));
        // The flower count text is the account_flower_count resource formatted with 0 for this
        // account.
        assertEquals(app().getString(R.string.account_flower_count, 0), text(zone, R.id.flower_count_text));
        zone.findViewById(R.id.edit_pwd_linear).performClick();
        // These two rows only start pages. nextStarted checks the target class without opening
        // them.
        assertEquals(MyEditPasswordPage.class.getName(), nextStarted(zone).getComponent().getClassName());
        zone.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals(SettingPage.class.getName(), nextStarted(zone).getComponent().getClassName());

        zone.findViewById(R.id.log_out_linear).performClick();
        // Logout finishes the page and clears every place the session lived: the app state, the
        // stored current account, the chat connection and the Sina OAuth token. It also sends the
        // user-state broadcast.
        waitUntil(() -> zone.isFinishing());
        assertEquals(string(R.string.account_logout_success), ShadowToast.getTextOfLatestToast());
        assertFalse(app().isLoggedIn());
        assertNull(app().getDbManager().getAccountDao().getCurrentUser());
        assertFalse(EMChatManager.getInstance().isConnected());
        assertFalse(OauthHelper.isAuthenticatedAndTokenNotExpired(zone, SHARE_MEDIA.SINA));
        assertFalse(changes.isEmpty());
    }
}
