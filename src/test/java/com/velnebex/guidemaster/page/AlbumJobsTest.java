/*
 * Drives the album pages and the image editor end to end under Robolectric, using the AppTestCase
 * helpers for sign-in, opening pages, waiting and reading the activities they start. MediaProvider
 * is registered under the MediaStore authority before each test. It answers the pages' scan calls
 * and maps picked content uris to temp files, so camera and gallery flows run with no device.
 * Album tests seed the signed-in user's pictures through seedAlbum, then follow the "n/16" counter
 * and the viewer intents. Editor tests end in save, which stores the handed-on intent in
 * lastStarted for the assertions that follow.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.SubmitAlbumRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.page.ImageEditorPage.EditDataWrapper;
import com.velnebex.guidemaster.page.ImageEditorPage.FloatTagData;
import com.velnebex.guidemaster.ui.gridlayout.GridLayout;
import com.velnebex.guidemaster.ui.viewflow.ViewFlow;
import com.velnebex.guidemaster.ui.widget.FloatButton;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** Issue 14: my album, the album and image viewers, the image editor. */
public class AlbumJobsTest extends AppTestCase {

    /** The device's media provider, as far as these pages use it: scanning a camera file, and a picked picture's path. */
    public static final class MediaProvider extends ContentProvider {
        /**
         * Shared by every test in the run and never cleared. query looks a uri up here, so a test
         * must put the picked uri in first; otherwise get returns null and getPath throws a
         * NullPointerException.
         */
        static final Map<Uri, File> pictures = new HashMap<>();

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded, so the resolver will route MediaStore
            // calls to it.
            return true;
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            // scan_file: the scanned file's uri, which Android puts back as the camera's output
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return scanned;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The cursor has one DATA column and one row, the path column pages read to find a
            // picked picture's file on disk.
            MatrixCursor row = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
            row.addRow(new Object[] {pictures.get(uri).getPath()});
            return row;
        }

        @Override
        public String getType(Uri uri) {
            // Every uri reports image/jpeg, whatever the file actually holds.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives no uri, and delete and update report zero
            // rows changed.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void mediaProvider() {
        // Runs before each test, so the provider is in place before any page resolves the
        // MediaStore authority.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
    }

    @Test
    public void myAlbumAddsACameraPhotoAndOpensItInTheViewer() throws Exception {
        signIn("lena@example.com", "lena1234");
        // The only seeded picture's file id, kept to check that the viewer's second url points at
        // it.
        int older = seedAlbum(1).get(0);
        MyAlbumPage page = open(MyAlbumPage.class, new Intent().addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
        TextView count = (TextView) page.findViewById(R.id.msg_text);
        // The counter reads pictures/limit, so "1/16" means the seeded picture has loaded from the
        // server.
        waitUntil(() -> "1/16".equals(count.getText().toString()));

        page.findViewById(R.id.add_Relative).performClick();
        popup().findViewById(R.id.take_photo_btn).performClick();
        // The camera intent's EXTRA_OUTPUT uri is the file the page will read the photo from once
        // the result arrives.
        Intent camera = shadowOf(page).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        takePhoto((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        // Data is null, as from a real camera, which delivers the picture only through the output
        // file written just before.
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil(() -> "2/16".equals(count.getText().toString()));

        // the new picture's tile comes first, and the viewer opens on it
        GridLayout grid = (GridLayout) page.findViewById(R.id.grid_layout);
        // Grid children are offset by one from picture indexes: child 0 is not a picture, so child
        // 1 is the newest picture and opens at index 0.
        grid.getChildAt(1).findViewById(R.id.pic_image).performClick();
        Intent viewer = nextStarted(page);
        assertEquals(ShowAlbumPage.class.getName(), viewer.getComponent().getClassName());
        assertEquals(0, viewer.getIntExtra("index", -1));
        ArrayList<String> imgs = viewer.getStringArrayListExtra("imgs");
        // Two urls, newest first, so the older seeded picture sits at index 1 and its url ends in
        // "/files/" plus its id.
        assertEquals(2, imgs.size());
        assertTrue(imgs.get(1).endsWith("/files/" + older));
    }

    @Test
    public void myAlbumKeepsTheCameraPhotoWhenThePageIsRecreatedMeanwhile() throws Exception {
        restartServer();
        signIn("lena@example.com", "lena1234");
        seedAlbum(1);
        // launch hands back the controller rather than the page, so the test can recreate the
        // activity while the camera is out.
        ActivityController<MyAlbumPage> c = launch(MyAlbumPage.class, new Intent());
        waitUntil(() -> "1/16".equals(text(c.get(), R.id.msg_text)));

        c.get().findViewById(R.id.add_Relative).performClick();
        popup().findViewById(R.id.take_photo_btn).performClick();
        // The output uri is taken from the first instance before recreation; the photo is later
        // written to that same path.
        Uri output = shadowOf(c.get()).getNextStartedActivity().getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // the page is recreated while the camera is open
        c.recreate();
        waitUntil(() -> "1/16".equals(text(c.get(), R.id.msg_text)));
        takePhoto(output);
        // The result goes to the recreated instance, not the one that started the camera. "2/16"
        // then shows the page found the photo file without the instance that asked for it.
        shadowOf(c.get()).callOnActivityResult(1337, Activity.RESULT_OK, null);
        waitUntil(() -> "2/16".equals(text(c.get(), R.id.msg_text)));
    }

    @Test
    public void myAlbumDeletesTheSelectedPicturesAndTheRestStillOpenTheirOwn() throws Exception {
        signIn("marco@example.com", "marco1234");
        // Two pictures are seeded; ids come back in upload order, so get(0) is the older one.
        int older = seedAlbum(2).get(0);
        MyAlbumPage page = open(MyAlbumPage.class, new Intent());
        TextView count = (TextView) page.findViewById(R.id.msg_text);
        waitUntil(() -> "2/16".equals(count.getText().toString()));
        GridLayout grid = (GridLayout) page.findViewById(R.id.grid_layout);

        // The first click enters selection mode, the check on child 1 marks the first picture
        // tile, and the second click deletes what is marked.
        page.findViewById(R.id.second_mixed_btn).performClick();
        grid.getChildAt(1).findViewById(R.id.select_check).performClick();
        page.findViewById(R.id.second_mixed_btn).performClick();
        waitUntil(() -> "1/16".equals(count.getText().toString()));
        // Two children remain: the surviving picture and the non-picture tile at child 0.
        assertEquals(2, grid.getChildCount());

        // A newly opened page reloads the album, showing the delete took hold beyond the first
        // page's grid.
        TextView reloaded = (TextView) open(MyAlbumPage.class, new Intent()).findViewById(R.id.msg_text);
        waitUntil(() -> "1/16".equals(reloaded.getText().toString()));

        // a photo added after the delete comes first; the older tile still opens the older picture
        page.findViewById(R.id.add_Relative).performClick();
        popup().findViewById(R.id.take_photo_btn).performClick();
        Intent camera = shadowOf(page).getNextStartedActivity();
        takePhoto((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);
        waitUntil(() -> "2/16".equals(count.getText().toString()));
        // After the new photo takes child 1, the older survivor moves to child 2, which maps to
        // index 1.
        grid.getChildAt(2).findViewById(R.id.pic_image).performClick();
        Intent viewer = nextStarted(page);
        assertEquals(1, viewer.getIntExtra("index", -1));
        assertTrue(viewer.getStringArrayListExtra("imgs").get(1).endsWith("/files/" + older));
    }

    @Test
    public void myAlbumHoldsAtMostSixteenPictures() throws Exception {
        signIn("ivy@example.com", "ivy12345");
        // Sixteen pictures fill the "/16" limit, so the add tile must refuse.
        seedAlbum(16);
        MyAlbumPage page = open(MyAlbumPage.class, new Intent());
        TextView count = (TextView) page.findViewById(R.id.msg_text);
        waitUntil(() -> "16/16".equals(count.getText().toString()));

        page.findViewById(R.id.add_Relative).performClick();
        assertEquals(View.VISIBLE, page.findViewById(R.id.notice_text).getVisibility());
        PopupWindow picker = shadowOf(app()).getLatestPopupWindow();
        // The latest popup may be null when no popup was made, or a leftover that is not showing;
        // either way no picker opened.
        assertTrue(picker == null || !picker.isShowing());
    }

    @Test
    public void albumViewerPagesFromTheGivenIndexAndATapCloses() throws Exception {
        // Three image urls, opening on the middle one.
        ShowAlbumPage page = open(ShowAlbumPage.class, viewerIntent(1));
        ViewFlow flow = (ViewFlow) page.findViewById(R.id.img_viewFlow);
        // Width is zero until layout runs, and shownPage divides by it.
        waitUntil(() -> flow.getWidth() > 0);
        assertEquals(3, flow.getChildCount());
        assertEquals(1, shownPage(flow));

        // A leftward fling advances one page, from index 1 to 2.
        swipeLeft(flow);
        assertEquals(2, shownPage(flow));

        // The photo of the page now shown, child 2, takes the tap that should finish the viewer.
        tap(flow.getChildAt(2).findViewById(R.id.pic_imageView));
        assertTrue(page.isFinishing());
    }

    @Test
    public void imageViewerOpensOnTheGivenIndexAndATapOnThePhotoCloses() throws Exception {
        // Opens on the last of the three urls, with no swiping first.
        ShowImgPage page = open(ShowImgPage.class, viewerIntent(2));
        ViewFlow flow = (ViewFlow) page.findViewById(R.id.img_viewFlow);
        waitUntil(() -> flow.getWidth() > 0);
        assertEquals(2, shownPage(flow));

        tap(flow.getChildAt(2).findViewById(R.id.pic_imageView));
        assertTrue(page.isFinishing());
    }

    @Test
    public void editorTakesAGalleryPictureAndHandsItToThePostPage() throws Exception {
        // Source 1 starts the gallery chooser; type 1 sends the edit on to PostNewTopicPage.
        Intent intent = editorIntent(1, 1);
        ImageEditorPage cancelled = open(ImageEditorPage.class, intent);
        Intent chooser = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // Cancelling the chooser leaves the page no picture, so it must finish itself.
        shadowOf(cancelled).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertTrue("nothing to edit", cancelled.isFinishing());

        ImageEditorPage page = open(ImageEditorPage.class, intent);
        chooser = shadowOf(page).getNextStartedActivityForResult().intent;
        // The chooser wraps the real pick request under EXTRA_INTENT.
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] bytes = jpeg(120, 80);
        File picture = File.createTempFile("pic", ".jpg");
        write(picture, bytes);
        // The picture is reachable two ways: the provider's DATA path for the picked uri, and the
        // byte stream registered with the shadow resolver. Whichever the page reads, it gets the
        // same 120x80 JPEG.
        MediaProvider.pictures.put(picked, picture);
        shadowOf(page.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(bytes));
        shadowOf(page).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));

        EditDataWrapper result = save(page, "the boss room");
        assertEquals(PostNewTopicPage.class.getName(), lastStarted.getComponent().getClassName());
        assertEquals(picked, result.imageUri);
        // 120 is the width the JPEG was made with, so the editor measured the picked file itself.
        assertEquals(120, result.originalWidth);
    }

    @Test
    public void editorTakesACameraPhotoAndHandsItToTheQuestionPage() throws Exception {
        // Source 2 starts the camera straight away, with no chooser; type 2 ends at
        // QuestionDetailPage.
        ImageEditorPage page = open(ImageEditorPage.class, editorIntent(2, 2));
        Intent camera = shadowOf(page).getNextStartedActivityForResult().intent;
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        takePhoto(output);
        shadowOf(page).receiveResult(camera, Activity.RESULT_OK, null);

        EditDataWrapper result = save(page, "found it");
        assertEquals(QuestionDetailPage.class.getName(), lastStarted.getComponent().getClassName());
        // The edit keeps the camera's output uri as its image.
        assertEquals(output, result.imageUri);
    }

    @Test
    public void editorTakesAScreenshotFromTheIntentAndHandsItToTheReplyPage() throws Exception {
        File shot = File.createTempFile("shot", ".jpg");
        write(shot, jpeg(200, 300));
        // as FloatWindowManager's screenshot button builds it
        Intent intent = editorIntent(3, 0).setAction("com.velnebex.guidemaster.action.SCREENSHOT")
                .setDataAndType(Uri.fromFile(shot), "image/*");
        // Source 3 with the screenshot action: the picture comes from the intent's file uri, so no
        // picker is started.
        ImageEditorPage page = open(ImageEditorPage.class, intent);

        EditDataWrapper result = save(page, "my score");
        assertEquals(AddMyReplyPage.class.getName(), lastStarted.getComponent().getClassName());
        // 300 matches jpeg(200, 300), read from the screenshot file.
        assertEquals(300, result.originalHeight);
    }

    @Test
    public void editorRestoresAnEditWithItsTagsAndRefusesATagWithoutContent() throws Exception {
        File shot = File.createTempFile("shot", ".jpg");
        write(shot, jpeg(200, 300));
        EditDataWrapper wrapper = new EditDataWrapper();
        wrapper.imageUri = Uri.fromFile(shot);
        wrapper.description = "two bosses";
        wrapper.originalWidth = 200;
        wrapper.originalHeight = 300;
        wrapper.sampleSize = 1;
        wrapper.editId = 3;
        wrapper.tagList = new ArrayList<>(Arrays.asList(tag("1", "left one", 10, 20), tag("2", "", 60, 90)));
        // as AddMyReplyPage opens an image of its reply again
        Intent intent = new Intent().putExtra("img_src_type", 4).putExtra("recover_data", wrapper)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Source 4 with recover_data reopens an earlier edit: picture, description and both tags,
        // the second with empty content.
        ImageEditorPage page = open(ImageEditorPage.class, intent);
        ViewGroup tags = (ViewGroup) page.findViewById(R.id.over_abslayout);
        // Save is enabled only once the picture loads; the tag buttons must come back in the order
        // they were stored.
        waitUntil(() -> page.findViewById(R.id.save_btn).isEnabled() && tagLabels(tags).equals(Arrays.asList("1", "2")));
        assertEquals("two bosses", ((EditText) page.findViewById(R.id.image_desp_edit)).getText().toString());

        page.findViewById(R.id.save_btn).performClick();
        // Save is refused with a toast naming the label of the tag that has no content, "2", and
        // nothing is started.
        assertEquals(String.format(page.getString(R.string.editor_comment_null), "2"), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(page).getNextStartedActivity());

        // the empty tag's note opened for typing
        EditText note = shownNote(tags);
        note.setText("right one");
        // With the note filled, save goes through; editId 3 and the tag's stored position 60 carry
        // over unchanged.
        EditDataWrapper result = save(page, "two bosses");
        assertEquals(AddMyReplyPage.class.getName(), lastStarted.getComponent().getClassName());
        assertEquals(3, result.editId);
        assertEquals(2, result.tagList.size());
        assertEquals("right one", result.tagList.get(1).content);
        assertEquals(60, result.tagList.get(1).positionX);
    }

    /**
     * Set by every save call and read by the assertions right after it; each save overwrites the
     * previous one.
     */
    private Intent lastStarted;

    /** Waits for the picture, types the description, saves, and reads back the edit_result handed on. */
    private EditDataWrapper save(ImageEditorPage page, String description) throws Exception {
        // The save button stays disabled until the picture has loaded.
        waitUntil(() -> page.findViewById(R.id.save_btn).isEnabled());
        ((EditText) page.findViewById(R.id.image_desp_edit)).setText(description);
        page.findViewById(R.id.save_btn).performClick();
        // The started intent must exist and the editor must be finishing, since it hands the edit
        // on instead of returning a result.
        lastStarted = nextStarted(page);
        assertTrue(page.isFinishing());
        EditDataWrapper result = lastStarted.getParcelableExtra("edit_result");
        assertEquals(description, result.description);
        return result;
    }

    /** As PageNavigator.openImageEditor builds it (PicMethodDialog: source 1 gallery, 2 camera; its picker type). */
    private static Intent editorIntent(int source, int type) {
        // In these tests type 1 ends at PostNewTopicPage, 2 at QuestionDetailPage and 0 at
        // AddMyReplyPage.
        return new Intent().putExtra("img_src_type", source).putExtra("type", type)
                .addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    /** As PageNavigator.openAlbum / AppDetailPage build it: three images, opening on index. */
    private static Intent viewerIntent(int index) {
        ArrayList<String> imgs = new ArrayList<>();
        for (String name : new String[] {"a", "b", "c"}) {
            // Each url is the first host in R.array.page_host_list plus "/img/shot-a.png", "-b" or
            // "-c", one per viewer page.
            imgs.add(app().getResources().getStringArray(R.array.page_host_list)[0] + "/img/shot-" + name + ".png");
        }
        return new Intent().putExtra("imgs", imgs).putExtra("index", index).addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
    }

    private static FloatTagData tag(String text, String content, int x, int y) {
        FloatTagData tag = new FloatTagData();
        tag.text = text;
        tag.content = content;
        tag.positionX = x;
        tag.positionY = y;
        return tag;
    }

    /** The labels of the tag buttons laid over the picture. */
    private static List<String> tagLabels(ViewGroup tags) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < tags.getChildCount(); i++) {
            // The overlay also holds the tags' note EditTexts, so only FloatButton children count
            // as labels.
            if (tags.getChildAt(i) instanceof FloatButton) {
                labels.add(((FloatButton) tags.getChildAt(i)).getText().toString());
            }
        }
        return labels;
    }

    private static EditText shownNote(ViewGroup tags) {
        for (int i = 0; i < tags.getChildCount(); i++) {
            View child = tags.getChildAt(i);
            if (child instanceof EditText && child.getVisibility() == View.VISIBLE) {
                return (EditText) child;
            }
        }
        // Null when no note is open; callers here use the result at once, so they rely on one
        // being shown.
        return null;
    }

    private static int shownPage(ViewFlow flow) {
        // Integer division turns the scroll offset into a page index: width 480 and scrollX 960
        // give page 2; a pager caught mid-scroll rounds down.
        return flow.getScrollX() / flow.getWidth();
    }

    /** A quick finger swipe from right to left across the pager, then the page settles. */
    private static void swipeLeft(View view) {
        long t = SystemClock.uptimeMillis();
        // The swipe starts at 80% of the width, halfway down.
        float y = view.getHeight() / 2f, right = view.getWidth() * 0.8f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, right, y, 0));
        for (int step = 1; step <= 5; step++) {
            // Five moves of 40 px at 10 ms steps, then the up at 60 ms at right - 200: 200 px in
            // 60 ms, fast enough to fling a whole page.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, right - step * 40, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, right - 200, y, 0));
        // One second of looper time lets the pager's settle animation run to its end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // the next frame on screen, which moves the pager to where its scroll has got to
        View screen = view.getRootView();
        // Drawing the whole window into a bitmap the size of the root view runs a frame, which
        // applies the scroll the animation reached.
        screen.draw(new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    /** What the camera does with the output file it is given. */
    private static void takePhoto(Uri output) throws Exception {
        // output.getPath works only for file uris, whose path is the camera file itself.
        write(new File(output.getPath()), jpeg(160, 120));
    }

    private static byte[] jpeg(int width, int height) throws Exception {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // A filled centre block keeps the image from being blank: 160x120 fills 80x60 at (40,30).
        image.getGraphics().fillRect(width / 4, height / 4, width / 2, height / 2);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ImageIO keeps the given size, which the editor tests later read back as originalWidth or
        // originalHeight.
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    private static void write(File file, byte[] bytes) throws Exception {
        FileOutputStream out = new FileOutputStream(file);
        out.write(bytes);
        out.close();
    }

    /** The signed-in user's album gets n pictures through UploadFileRequest and SubmitAlbumRequest; their file ids. */
    private static ArrayList<Integer> seedAlbum(int n) throws Exception {
        ArrayList<Integer> ids = new ArrayList<>();
        // A user must already be signed in; their uid and sid sign each upload.
        UserPojo me = app().getCurrentUser();
        for (int i = 0; i < n; i++) {
            ByteArrayInputStream picture = new ByteArrayInputStream(jpeg(40, 40));
            String name = "pic" + i + ".jpeg";
            // Uploads pic0.jpeg, pic1.jpeg and so on, each a 40x40 JPEG, one at a time; fetch
            // returns the callback's FileRef, whose fileId is kept.
            ids.add(((FileRef) fetch(callback -> new UploadFileRequest(me.uid, me.sid, name).upload(picture, callback))).fileId);
        }
        SubmitAlbumRequest submit = new SubmitAlbumRequest();
        // All ids go into one album submit, in upload order, so the first id is the first picture
        // uploaded.
        submit.getRequestParam().setPicIds(ids);
        fetch(submit::send);
        return ids;
    }
}
