/*
 * Opens screens that no other page starts, each from a plain or hand-built intent, and drives them
 * through their forms, lists and gallery. Registration is checked from the form through the
 * confirmation and result dialogs to the stored account, and question posting is checked by
 * reading the post back through search and image requests. The gift, image-group and image-detail
 * pages are checked by their adapters and views, with small helpers that count image groups, fetch
 * the list footer and send a double tap.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImagePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.ReceiveGiftRequest;
import com.velnebex.guidemaster.io.remote.promise.request.SearchRequest;
import com.velnebex.guidemaster.io.remote.promise.request.TagImgListRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.ui.beautifulLayout.ImageViewTouch;
import com.velnebex.guidemaster.ui.morelist.BeautifulImageXListView;

import java.io.File;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 15: the screens nothing in the app opens (forms, lists and the gallery), each started as Android would. */
public class OtherScreensTest extends AppTestCase {

    @Test
    public void registerByEmailLogsTheNewAccountIn() throws Exception {
        final RegisterPage page = open(RegisterPage.class, new Intent());
        type(page, R.id.account_name, "newbie@example.com");
        type(page, R.id.pwd_edit, "newbie123");
        type(page, R.id.confirm_pwd_edit, "newbie123");
        page.findViewById(R.id.register_btn).performClick();
        // The confirmation dialog ends with the account name about to be registered, and nothing
        // is sent until it is confirmed.
        assertTrue(dialogText(R.id.content_text).endsWith("newbie@example.com"));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> app().getCurrentUser() != null);

        UserPojo user = app().getCurrentUser();
        assertEquals("newbie@example.com", user.accountName);
        // The expected nickname is the part of the address before the at sign.
        assertEquals("newbie", user.nickName);
        assertNotNull(user.sid);
        // The new account is also written to the local account table.
        assertEquals("newbie", app().getDbManager().getAccountDao().findByUid(user.uid).nickName);
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AttentionDialog);
        assertEquals(page.getString(R.string.account_register_success), dialogText(R.id.title_text));
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        // Cancelling the success dialog closes the registration page.
        assertTrue(page.isFinishing());
    }

    @Test
    public void registerAcceptsAnAddressWithADotBeforeTheAt() throws Exception {
        RegisterPage page = open(RegisterPage.class, new Intent());
        type(page, R.id.account_name, "new.bie@example.com");
        type(page, R.id.pwd_edit, "newbie123");
        type(page, R.id.confirm_pwd_edit, "newbie123");
        page.findViewById(R.id.register_btn).performClick();
        // A dot before the at sign passes the address check, so no error is set on the field.
        assertNull(((EditText) page.findViewById(R.id.account_name)).getError());
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> app().getCurrentUser() != null);
        assertEquals("new.bie@example.com", app().getCurrentUser().accountName);
    }

    @Test
    public void registerRefusesADifferentConfirmationAndShowsTheServersRefusal() throws Exception {
        RegisterPage page = open(RegisterPage.class, new Intent());
        type(page, R.id.account_name, "lena@example.com");
        type(page, R.id.pwd_edit, "secret12");
        type(page, R.id.confirm_pwd_edit, "secret13");
        page.findViewById(R.id.register_btn).performClick();
        // A mismatched confirmation is caught on the form: the error is on the confirmation field
        // and no dialog opens, so no request is made.
        assertEquals(page.getString(R.string.error_pwd_different),
                ((EditText) page.findViewById(R.id.confirm_pwd_edit)).getError().toString());
        assertNull(ShadowDialog.getLatestDialog());

        type(page, R.id.confirm_pwd_edit, "secret12");
        page.findViewById(R.id.register_btn).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AttentionDialog);
        assertEquals(page.getString(R.string.account_register_fail), dialogText(R.id.title_text));
        // The refusal text from the server is shown as given, and no user is signed in.
        assertEquals("This account is already registered", dialogText(R.id.content_text));
        assertNull(app().getCurrentUser());
    }

    @Test
    public void addMyQuestionPostsAQuestionWithAGalleryImage() throws Exception {
        signIn("lena@example.com", "lena1234");
        final AddMyQuestionPage page = open(AddMyQuestionPage.class,
                new Intent().putExtra("game_id", Integer.valueOf(1)).putExtra("game_name", "Sky Raid"));
        assertEquals("Sky Raid", ((TextView) page.findViewById(R.id.game_name_textView)).getText().toString());

        // the add tile opens the picker, whose gallery choice returns with request code 7
        GridView grid = (GridView) page.findViewById(R.id.eidt_result_gridview);
        // The add tile is the first cell of the image grid; after the pick the adapter holds one
        // image.
        assertEquals(7, pickPicture(page, grid.getAdapter().getView(0, null, grid).findViewById(R.id.pic_imageView), "boss.png"));
        assertEquals(1, page.imageAdapter.getDataCount());

        type(page, R.id.title_editText, "How to beat the sky boss");
        type(page, R.id.content_editText, "It keeps flying away.");
        page.findViewById(R.id.submit_button).performClick();
        waitUntil(page::isFinishing);
        assertEquals(page.getString(R.string.pic_edit_post_success), ShadowToast.getTextOfLatestToast());

        // The post is read back by keyword search with type 2 in game 1; the question id it
        // returns then finds the one image posted with it.
        SearchRequest search = new SearchRequest();
        search.typedParam().setKeyword("sky boss");
        search.typedParam().setType(2);
        search.typedParam().setGameId(1);
        @SuppressWarnings("unchecked")
        List<com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult> found =
                ((PagedResult<com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult>) fetch(search::send)).list;
        assertEquals(1, found.size());
        assertEquals("How to beat the sky boss", found.get(0).title);
        TagImgListRequest images = new TagImgListRequest();
        images.getTypedParam().setPosterId(found.get(0).questionId);
        @SuppressWarnings("unchecked")
        List<ImagePojo> posted = ((PagedResult<ImagePojo>) fetch(images::send)).list;
        assertEquals(1, posted.size());
    }

    @Test
    public void addMyQuestionRefusesAShortTitleBeforeAnyRequest() throws Exception {
        signIn("lena@example.com", "lena1234");
        AddMyQuestionPage page = open(AddMyQuestionPage.class, new Intent().putExtra("game_id", Integer.valueOf(1)));
        // A title of a few letters padded with spaces is refused with a toast before anything is
        // sent, and the page stays open.
        type(page, R.id.title_editText, " boss ");
        type(page, R.id.content_editText, "It keeps flying away.");
        page.findViewById(R.id.submit_button).performClick();
        assertEquals(page.getString(R.string.error_not_enough_to_post), ShadowToast.getTextOfLatestToast());
        assertFalse(page.isFinishing());
    }

    @Test
    public void storedGiftPageListsTheGiftsTheUserReceived() throws Exception {
        signIn("lena@example.com", "lena1234");
        ReceiveGiftRequest receive = new ReceiveGiftRequest();
        receive.typedParam().setId(402);
        // Receiving gift 402 first gives the stored list exactly one entry.
        fetch(receive::send);

        final StoredGiftPage page = open(StoredGiftPage.class, new Intent());
        // View type 0 is checked on the first row, which the test then reads as a gift row with
        // title and code.
        waitUntil(() -> page.adapter.getCount() == 1 && page.adapter.getItemViewType(0) == 0);
        ListView list = (ListView) page.findViewById(R.id.gift_xListView);
        View row = page.adapter.getView(0, null, list);
        assertEquals("Sky Raid beta key", ((TextView) row.findViewById(R.id.title_textView)).getText().toString());
        assertTrue(((TextView) row.findViewById(R.id.gift_code_text)).getText().toString().contains("BETA-0001"));
    }

    @Test
    public void beautifulImagePagePagesItsGroupsAndOpensOne() throws Exception {
        final BeautifulImagePage page = open(BeautifulImagePage.class, new Intent());
        final BeautifulImageXListView list = (BeautifulImageXListView) page.findViewById(R.id.list);
        // The first page yields ten image groups.
        waitUntil(() -> list.getAdapter() != null && groups(list) == 10);

        // the footer loads the next page; the last page turns loading off
        footer(list).performClick();
        waitUntil(() -> groups(list) == 11);
        assertFalse(footer(list).hasOnClickListeners());

        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Sky raid screenshots", ((TextView) row.findViewById(R.id.beatuiful_image_text)).getText().toString());
        row.findViewById(R.id.news_pic).performClick();
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(ShowBeautifulDetailImgPage.class.getName(), next.getComponent().getClassName());
        // The chosen group's id 601 and its description are passed to the detail page.
        assertEquals(601, next.getIntExtra("imgs", 0));
        assertEquals("Sky raid screenshots", next.getStringExtra("despWord"));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void showBeautifulDetailImgPageZoomsAndSaves() throws Exception {
        // External storage is reported mounted so that the save is attempted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final ShowBeautifulDetailImgPage page = open(ShowBeautifulDetailImgPage.class,
                new Intent().putExtra("imgs", 601).putExtra("despWord", "Sky raid screenshots"));
        waitUntil(() -> page.viewPager.getChildCount() > 0);
        // The counter reads position over total: first of three images.
        assertEquals("1/3", ((TextView) page.findViewById(R.id.progress)).getText().toString());

        ImageViewTouch image = (ImageViewTouch) page.viewPager.getChildAt(0);
        assertEquals(1f, image.getScale(), 0.01f);
        doubleTap(page.viewPager);
        // A double tap zooms from scale 1 straight to the view's maximum.
        assertEquals(image.maxZoom, image.getScale(), 0.01f);

        page.findViewById(R.id.download_button).performClick();
        // The file is written under the store's base directory, in the BeautifulImage folder, and
        // its path appears in the toast.
        String saved = FileStore.baseDir + "BeautifulImage/gallery-1.png";
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertTrue(ShadowToast.getTextOfLatestToast().contains(saved));
        assertTrue(new File(saved).length() > 0);
    }

    private static int groups(BeautifulImageXListView list) {
        ListAdapter adapter = list.getAdapter();
        // Adapter count minus header and footer views; for example 12 items with one header and
        // one footer are 10 groups.
        return adapter.getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    private static View footer(BeautifulImageXListView list) {
        ListAdapter adapter = list.getAdapter();
        // The footer is the adapter's last position.
        return adapter.getView(adapter.getCount() - 1, null, list);
    }

    /**
     * Two tap pairs on the same point: each up comes 20 ms after its down, and the second tap
     * starts 60 ms after the first, close enough to read as a double tap.
     */
    private static void doubleTap(View view) {
        long t = SystemClock.uptimeMillis();
        for (int k = 0; k < 2; k++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
            t += 60;
        }
    }
}
