/*
 * Drives the settings page and the pages it opens through Robolectric. Each test opens a page with
 * the flag-only intent these pages receive, clicks its controls, and checks the result in views,
 * dialogs, toasts, started intents, stored preferences or files. State is shared through the
 * AppTestCase helpers such as open, nextStarted and waitUntil. A click that starts a page is read
 * back with nextPage or nextStarted right away, before the next click, so each check sees the
 * intent its own click produced.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.webview.BaseWebView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The settings jobs of issue 8: SettingPage (opened from MyZonePage) and the pages it opens. */
public class SettingsJobsTest extends AppTestCase {

    /** The intents MyZonePage, SettingPage and AppDetailPage build for these pages: NO_ANIMATION only. */
    private static Intent pageIntent() {
        return new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /**
     * Returns the class name of the next activity the page started. An intent without a component
     * makes getClassName fail with a NullPointerException, so call this only after a click that
     * starts an explicit intent.
     */
    private static String nextPage(Activity page) throws Exception {
        return nextStarted(page).getComponent().getClassName();
    }

    @Test
    public void clearTheCache() throws Exception {
        // The cache size the page shows is expected to count this directory under
        // FileStore.baseDir. A file written here must therefore appear in the count and be gone
        // after clearing.
        File images = new File(FileStore.baseDir + "img_caches/");
        images.mkdirs();
        FileOutputStream out = new FileOutputStream(new File(images, "cover.png"));
        // 1572864 bytes is 1.5 × 1024 × 1024, which the page is expected to show as 1.50M. A file
        // of any other size would change the expected text.
        out.write(new byte[1572864]);
        out.close();

        SettingPage settings = open(SettingPage.class, pageIntent());
        assertEquals("1.50M", text(settings, R.id.cache_count_text));
        settings.findViewById(R.id.clean_linear).performClick();
        // Clearing happens only through the confirm button of the dialog the click raised. After
        // it, the count reads 0.00M and the directory itself is deleted, not just emptied.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        assertEquals("0.00M", text(settings, R.id.cache_count_text));
        assertFalse(images.exists());

        // With nothing cached, a second click shows the no-cache toast instead of a confirm
        // dialog.
        settings.findViewById(R.id.clean_linear).performClick();
        assertEquals(settings.getString(R.string.cache_no_cache), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void upgradeToTheServersNewerVersion() throws Exception {
        SettingPage settings = open(SettingPage.class, pageIntent());
        settings.findViewById(R.id.check_update_linear).performClick();
        // The update check answers asynchronously, so the test waits for the dialog's confirm
        // button before reading its text. The server's newer version is expected at the end of the
        // message.
        waitUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn) != null);
        assertTrue(dialogText(R.id.content_text).endsWith("1.1"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();

        // Other services may start before the download, so the started-service queue is drained
        // until DownloadService's intent appears. If it never appears, the queue yields null and
        // getComponent throws.
        Intent download = shadowOf(app()).getNextStartedService();
        while (!DownloadService.class.getName().equals(download.getComponent().getClassName())) {
            download = shadowOf(app()).getNextStartedService();
        }
        DownloadInfo info = download.getParcelableExtra("download_info");
        // An app update is sent as a download with game id 0 and the app's own package name as the
        // apk name. Its URL must end in the apk path for the newer version.
        assertEquals(0, info.getGameId());
        assertEquals(settings.getPackageName(), info.getApkName());
        assertTrue(info.getDownloadUrl(), info.getDownloadUrl().endsWith("/apk/guidemaster-1.1.apk"));
    }

    @Test
    public void settingsOpenTheirPages() throws Exception {
        signIn("lena@example.com", "lena1234");
        SettingPage settings = open(SettingPage.class, pageIntent());
        // Each click is followed at once by nextPage, which takes the next started intent. An
        // entry that starts nothing or the wrong page therefore fails at its own assertion.
        settings.findViewById(R.id.about_us_linear).performClick();
        assertEquals(AboutUsPage.class.getName(), nextPage(settings));
        settings.findViewById(R.id.notice_setting_linear).performClick();
        assertEquals(NoticeSettingPage.class.getName(), nextPage(settings));
        settings.findViewById(R.id.black_list_linear).performClick();
        assertEquals(BlackListPage.class.getName(), nextPage(settings));
        settings.findViewById(R.id.suggest_linear).performClick();
        assertEquals(SuggestPage.class.getName(), nextPage(settings));
        settings.findViewById(R.id.faq_linear).performClick();
        Intent faq = nextStarted(settings);
        assertEquals(FAQPage.class.getName(), faq.getComponent().getClassName());

        // The FAQ intent is opened as a real page to check that its first web view loads the faq
        // path on the page host.
        FAQPage page = open(FAQPage.class, faq);
        BaseWebView web = webs(page).get(0);
        assertEquals(UriBuilder.getPageHost() + "/faq", shadowOf(web).getLastLoadedUrl());
        AboutUsPage about = open(AboutUsPage.class, pageIntent());
        assertTrue(text(about, R.id.message_text).startsWith("V1.0\n"));
    }

    @Test
    public void noticeSettingsAreKeptWhereTheNoticesReadThem() throws Exception {
        NoticeSettingPage page = open(NoticeSettingPage.class, pageIntent());
        SharedPreferences prefs = app().getPrefs();
        CompoundButton voice = (CompoundButton) page.findViewById(R.id.voice_toggle);
        // Turning the voice switch on and the message check box off must each be written to the
        // app's shared preferences at once, under the keys the notices read.
        voice.performClick();
        page.findViewById(R.id.msg_check).performClick();
        assertTrue(prefs.getBoolean("pref_notice_voice_open", false));
        assertFalse(prefs.getBoolean("pref_notice_msg", true));

        // all notices off: the switches grey out, but the choices under them are kept
        page.findViewById(R.id.notice_toggle).performClick();
        // Only the master key is stored as off. The voice key keeps true, even though its switch
        // shows unchecked and disabled.
        assertFalse(prefs.getBoolean("pref_notice_open", true));
        assertFalse(voice.isChecked());
        assertFalse(voice.isEnabled());
        assertTrue(prefs.getBoolean("pref_notice_voice_open", false));

        // Turning notices back on restores each control from the kept values: voice is checked
        // again and messages stay unchecked.
        page.findViewById(R.id.notice_toggle).performClick();
        assertTrue(prefs.getBoolean("pref_notice_open", false));
        assertTrue(voice.isChecked());
        assertFalse(((CompoundButton) page.findViewById(R.id.msg_check)).isChecked());
    }

    @Test
    public void sendASuggestion() throws Exception {
        SuggestPage page = open(SuggestPage.class, pageIntent());
        ((EditText) page.findViewById(R.id.suggest_edit)).setText("Please add a dark theme");
        EditText phone = (EditText) page.findViewById(R.id.phone_edit);
        // A five-digit phone number is refused in the field itself with an error. No dialog
        // appears, so nothing is sent.
        phone.setText("12345");
        page.findViewById(R.id.submit_button).performClick();
        assertNotNull(phone.getError());
        assertNull(ShadowDialog.getLatestDialog());

        // An eleven-digit number passes the check, and the success toast is awaited as proof that
        // the suggestion was sent.
        phone.setText("13800000009");
        page.findViewById(R.id.submit_button).performClick();
        waitUntil(() -> page.getString(R.string.state_send_message_success).equals(ShadowToast.getTextOfLatestToast()));
    }
}
