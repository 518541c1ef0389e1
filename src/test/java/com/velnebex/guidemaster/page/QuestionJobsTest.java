/*
 * Robolectric tests, with native graphics, for a question's thread screen, a reply's comment
 * screen and the image-reply screen. Threads are opened through the question list's bridge call,
 * so the detail screen gets the Intent that the list builds. Posts, replies and tag images are
 * created directly through the app's request classes, using the signed-in user's uid and sid. That
 * lets tests set up server state quickly and read it back through stored and tagImages. Every
 * answer to the page is read through lastScript, which first runs pending main-looper work.
 */
package com.velnebex.guidemaster.page;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.SuccessPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddForumPosterRequest;
import com.velnebex.guidemaster.io.remote.promise.request.TagImgListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.webview.BaseWebView;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.codehaus.jackson.JsonNode;
import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A question's thread (QuestionDetailPage), a reply's comments (ReplyDetailPage) and the image reply page. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QuestionJobsTest extends AppTestCase {

    @Test
    public void threadTurnsJumpsSortsFiltersAndSizesItsPages() throws Exception {
        QuestionDetailPage thread = openThread(4242L);
        BaseWebView web = thread.browserLayer.webView;
        String host = UriBuilder.getPageHost();
        // On first load the thread URL carries empty fontSize and vc parameters.
        assertEquals(host + "/questionDetail?askId=4242&gameId=1&fontSize=&vc=", shadowOf(web).getLastLoadedUrl());

        // the page tells how many pages the thread has; the arrows and the jump box turn them
        bridge(web, "setPage", 1, 3);
        View paging = thread.viewFlipper.getChildAt(0);
        paging.findViewById(R.id.next_image).performClick();
        assertEquals(host + "/replyList?askId=4242&gameId=1&sort=0&page=2&onlyQuestioner=", shadowOf(web).getLastLoadedUrl());
        paging.findViewById(R.id.page_text).performClick();
        // The page label opens the jump popup, whose content view holds the page box and the
        // confirm button.
        View jump = thread.jumpPageSection.getContentView();
        ((EditText) jump.findViewById(R.id.page_edit)).setText("5");
        jump.findViewById(R.id.confirm_btn).performClick();
        // Page 5 is larger than the 3 reported, so a toast refuses it and nothing loads; page 3
        // then loads.
        assertEquals(thread.getString(R.string.state_can_not_bigger_than_total_page), ShadowToast.getTextOfLatestToast());
        ((EditText) jump.findViewById(R.id.page_edit)).setText("3");
        jump.findViewById(R.id.confirm_btn).performClick();
        assertEquals(host + "/replyList?askId=4242&gameId=1&sort=0&page=3&onlyQuestioner=", shadowOf(web).getLastLoadedUrl());
        // Keeps the host's page state in step with the load of page 3.
        bridge(web, "setPage", 3, 3);

        // floor order, the questioner filter and the text size reach the page through its callbacks
        bridge(web, "setSortCallback", 11);
        bridge(web, "setShowHostCallback", 12);
        bridge(web, "changeFontSize", 13);
        menu(thread).findViewById(R.id.sort_floor_radio).performClick();
        assertEquals("javascript:HostApp.callback(11, 0 ,1,0);", lastScript(web));
        menu(thread).findViewById(R.id.host_radio).performClick();
        assertEquals("javascript:HostApp.callback(12, 0 ,1,0);", lastScript(web));
        menu(thread).findViewById(R.id.font_radio).performClick();
        // The font choice opens a second popup, reached as the app's latest PopupWindow; the small
        // size answers callback 13.
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.small_text).performClick();
        assertEquals("javascript:HostApp.callback(13, 1 ,10);", lastScript(web));

        // and the pages loaded afterwards keep the order and the filter
        paging.findViewById(R.id.previous_image).performClick();
        assertEquals(host + "/replyList?askId=4242&gameId=1&sort=1&page=2&onlyQuestioner=1", shadowOf(web).getLastLoadedUrl());
    }

    @Test
    public void threadTakesACommentWithAPictureAndARepliedComment() throws Exception {
        signIn("lena@example.com", "lena1234");
        // A primaryId of 0 creates a new thread, and its id is used as the askId.
        long askId = post(0, "Where is the hangar?", "Looked everywhere");
        QuestionDetailPage thread = openThread(askId);
        BaseWebView web = thread.browserLayer.webView;

        // the post button opens the comment bar; a picture comes from the gallery
        thread.viewFlipper.getChildAt(0).findViewById(R.id.post_btn).performClick();
        View bar = thread.commentSection.getContentView();
        // The image button opens the picture grid with a single cell, which is tapped to pick from
        // the gallery.
        bar.findViewById(R.id.image_btn).performClick();
        ViewGroup grid = bar.findViewById(R.id.eidt_result_gridview);
        waitUntil(() -> grid.getChildCount() == 1);
        assertEquals(7, pickPicture(thread, grid.getChildAt(0).findViewById(R.id.pic_imageView), "door.png"));
        // Once a picture is picked, the grid has one more cell.
        waitUntil(() -> grid.getChildCount() == 2);
        ((EditText) bar.findViewById(R.id.comment_text)).setText("Behind the east door");
        // The send is confirmed by the commit toast, after which the thread goes back to its first
        // page with the comment bar hidden.
        bar.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> thread.getString(R.string.game_commit_success).equals(ShadowToast.getTextOfLatestToast()));
        // the thread reloads its first page, where the new floor is
        waitUntil(() -> shadowOf(web).getLastLoadedUrl().startsWith(UriBuilder.getPageHost() + "/questionDetail?askId=" + askId));
        assertEquals(0, thread.viewFlipper.getDisplayedChild());
        // the reply (the next post the stand-in numbers) carries the picture
        assertEquals(1, tagImages(askId, askId + 1).size());

        // the page asks to reply to Marco's comment on that floor
        bridge(web, "commentReposter", "Marco", askId, askId + 1, 22);
        assertEquals(3, thread.viewFlipper.getDisplayedChild());
        View reply = thread.viewFlipper.getChildAt(3);
        EditText replyText = reply.findViewById(R.id.comment_text);
        String prefix = replyText.getText().toString();
        assertTrue(prefix.contains("Marco"));
        // A reply this short is refused with the not-enough toast, and nothing is sent.
        replyText.setText(prefix + "no");
        reply.findViewById(R.id.send_btn).performClick();
        assertEquals(thread.getString(R.string.state_not_enough), ShadowToast.getTextOfLatestToast());
        replyText.setText(prefix + "Thanks, found it");
        reply.findViewById(R.id.send_btn).performClick();
        // The accepted reply comes back as callback 22, carrying the text and the sender's uid and
        // name.
        waitUntil(() -> lastScript(web).startsWith("javascript:HostApp.callback(22, 0 ,\"Thanks, found it\",10001,\"Lena\""));
    }

    @Test
    public void threadIsCollectedThenUncollectedAndMyCollectsReload() throws Exception {
        signIn("lena@example.com", "lena1234");
        long askId = post(0, "Best loadout?", "For the desert map");
        MyCollectPage collects = open(MyCollectPage.class, new Intent());
        BaseWebView collectsWeb = webs(collects).get(0);
        // the collects page has finished loading
        shadowOf(collectsWeb).getWebViewClient().onPageFinished(collectsWeb, shadowOf(collectsWeb).getLastLoadedUrl());
        QuestionDetailPage thread = openThread(askId);
        // The page reports the thread as not yet collected, so the menu item starts out as
        // collect.
        bridge(thread.browserLayer.webView, "setFavoriteInfo", 0);

        TextView menuItem = menu(thread).findViewById(R.id.collect_radio);
        menuItem.performClick();
        waitUntil(() -> thread.getString(R.string.game_collect_success).equals(ShadowToast.getTextOfLatestToast()));
        // After the collect, the same menu item reads as already collected, so the next click asks
        // to remove it.
        assertEquals(thread.getString(R.string.game_have_collect), menuItem.getText().toString());

        menu(thread).findViewById(R.id.collect_radio).performClick();
        // the confirming button of the "remove?" dialog
        ShadowDialog.getLatestDialog().findViewById(R.id.cancel_btn).performClick();
        waitUntil(() -> thread.getString(R.string.game_un_collect_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(thread.getString(R.string.game_collect), menuItem.getText().toString());
        // Exactly one reload is seen across the collect and the removal.
        assertEquals(1, shadowOf(collectsWeb).getReloadInvocations());
    }

    @Test
    public void tagImageViewerOpensAtThePictureTheUserTapped() throws Exception {
        signIn("lena@example.com", "lena1234");
        // The thread is posted with two captioned pictures, so the tag image list holds two
        // entries.
        long askId = post(0, "Map of the base", "Two views", "The gate", "The tower");
        QuestionDetailPage thread = openThread(askId);

        // The last argument selects which picture the viewer opens at: index 1 is the second
        // picture, captioned "The tower".
        bridge(thread.browserLayer.webView, "viewTagImgDetail", 10001, askId, 1);
        Dialog viewer = ShadowDialog.getLatestDialog();
        TextView caption = viewer.findViewById(R.id.botm_desp_text);
        waitUntil(() -> "The tower".equals(caption.getText().toString()));
    }

    @Test
    public void replyDetailCommentsAndRevisesTheUsersOwnReply() throws Exception {
        signIn("marco@example.com", "marco1234");
        long askId = post(0, "Fastest route?", "To the summit");
        // One user posts a reply to the thread; a second user then signs in and posts another
        // reply.
        long marcosReply = post(askId, null, "Take the cable car");
        signIn("lena@example.com", "lena1234");
        long lenasReply = post(askId, null, "Climb the north face");

        // the thread page opens a reply's comments
        QuestionDetailPage thread = openThread(askId);
        // Registers callback 31 on the thread page, so a comment made on the reply screen is also
        // reported back to the thread.
        bridge(thread.browserLayer.webView, "setReplyCommentCallback", 31);
        // The thread asks to open the second user's reply, and the started Intent is opened as a
        // ReplyDetailPage.
        bridge(thread.browserLayer.webView, "go2ReplyDetailPage", 1, askId, "Sky Raid", lenasReply, "Fastest route?");
        ReplyDetailPage detail = open(ReplyDetailPage.class, nextStarted(thread));
        BaseWebView web = webs(detail).get(0);
        // The reply screen's URL carries the reply id, the thread id and game 1.
        assertEquals(UriBuilder.getPageHost() + "/replyComment?replyId=" + lenasReply + "&askId=" + askId + "&gameId=1",
                shadowOf(web).getLastLoadedUrl());

        // a comment on the reply; the thread page shows it too
        bridge(web, "setOnCommentSuccessListener", 32);
        ViewGroup bottom = (ViewGroup) detail.viewFlipper.getChildAt(0);
        ((EditText) bottom.findViewById(R.id.comment_text)).setText("Worked for me");
        bottom.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> lastScript(thread.browserLayer.webView).startsWith("javascript:HostApp.callback(31, 0 ,\"Worked for me\",10001"));

        // the page asks to reply to that comment: the reply is stored under the question
        final List<Object> comments = stored("comments");
        JsonNode comment = (JsonNode) comments.get(comments.size() - 1);
        // Passes the comment's id, its author's uid and name, and callback id 35; panel 1 opens
        // prefilled, and the typed text is appended.
        bridge(web, "replyOthersComment", comment.path("commentId").asLong(), 10001, "Lena", 35);
        ViewGroup reply = (ViewGroup) detail.viewFlipper.getChildAt(1);
        EditText replyText = reply.findViewById(R.id.comment_text);
        replyText.setText(replyText.getText() + "At dawn it is easier");
        reply.findViewById(R.id.send_btn).performClick();
        // the page closes the reply panel once the server has answered
        assertEquals(reply, detail.viewFlipper.getCurrentView());
        waitUntil(() -> detail.viewFlipper.getCurrentView() != reply);
        JsonNode storedReply = (JsonNode) stored("comments").get(comments.size());
        assertEquals("At dawn it is easier", storedReply.path("comment").asText());
        // The stored reply is kept under the question, with the replied comment as its parent.
        assertEquals(askId, storedReply.path("questionId").asLong());
        assertEquals(comment.path("commentId").asLong(), storedReply.path("parentCommentId").asLong());

        // revising someone else's reply is refused by the server; the user's own goes through
        bridge(web, "reviseMyReply", marcosReply, askId, 33);
        ViewGroup revise = (ViewGroup) detail.viewFlipper.getChildAt(2);
        assertEquals(revise, detail.viewFlipper.getCurrentView());
        ((EditText) revise.findViewById(R.id.comment_text)).setText("Take the cable car, then walk");
        revise.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> "Only the author can revise this post".equals(ShadowToast.getTextOfLatestToast()));
        // The signed-in user's own reply goes through: callback 34 returns the new text, and the
        // flipper goes back to panel 0.
        bridge(web, "reviseMyReply", lenasReply, askId, 34);
        ((EditText) revise.findViewById(R.id.comment_text)).setText("Climb the north face at dawn");
        revise.findViewById(R.id.send_btn).performClick();
        waitUntil(() -> lastScript(web).equals("javascript:HostApp.callback(34, 0 ,\"Climb the north face at dawn\");"));
        assertEquals(detail.getString(R.string.game_commit_success), ShadowToast.getTextOfLatestToast());
        assertEquals(0, detail.viewFlipper.getDisplayedChild());
    }

    @Test
    public void imageReplyPicksItsPictureInTheAppsEditor() throws Exception {
        signIn("lena@example.com", "lena1234");
        AddMyReplyPage reply = open(AddMyReplyPage.class, new Intent());
        ViewGroup grid = reply.findViewById(R.id.eidt_result_gridview);
        // The grid starts with one cell; tapping it and choosing local starts the image editor.
        waitUntil(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.pic_imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.local_btn).performClick();
        Intent editor = shadowOf(reply).getNextStartedActivity();
        assertEquals(ImageEditorPage.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("img_src_type", 0));
        // The default of -1 shows that the type extra is really set to 0.
        assertEquals(0, editor.getIntExtra("type", -1));
    }

    /** The question list page opens a thread through the bridge, as a tap on a question does. */
    private static QuestionDetailPage openThread(long askId) throws Exception {
        // The list screen is opened for game 1, so the thread URLs carry gameId=1.
        Intent list = new Intent().putExtra("gameId", 1).putExtra("gameName", "Sky Raid");
        QuestionListPage questions = open(QuestionListPage.class, list);
        // Passes the game id, the game name, the question id and a title, as a tap on a question
        // would.
        bridge(webs(questions).get(0), "go2QuestionDetailPage", 1, "Sky Raid", askId, "A question");
        return open(QuestionDetailPage.class, nextStarted(questions));
    }

    private static String lastScript(WebView web) throws Exception {
        // Runs the main looper's pending work first, so loadUrl calls posted from callbacks have
        // landed before the read.
        shadowOf(getMainLooper()).idle();
        // String.valueOf turns a missing URL into the text "null", so the startsWith checks inside
        // waitUntil get false instead of an exception.
        return String.valueOf(shadowOf(web).getLastLoadedUrl());
    }

    /** Arranges a post of the signed-in user through the app's own requests (primaryId 0 opens a thread). */
    private static long post(long primaryId, String title, String content, String... captions) throws Exception {
        UserPojo user = app().getCurrentUser();
        ArrayList<AddForumPosterRequest.ForumPosterTagImage> images = new ArrayList<AddForumPosterRequest.ForumPosterTagImage>();
        for (String caption : captions) {
            // Each caption gets its own picture, named after its hash code.
            String name = Math.abs(caption.hashCode()) + ".png";
            InputStream png = new FileInputStream(picture(name).getPath());
            // The upload waits for its callback through fetch, and the returned file id is
            // attached together with the caption.
            FileRef file = (FileRef) fetch(callback -> new UploadFileRequest(user.uid, user.sid, name).upload(png, callback));
            AddForumPosterRequest.ForumPosterTagImage image = new AddForumPosterRequest.ForumPosterTagImage();
            image.setImgId(file.fileId);
            image.setDespWord(caption);
            images.add(image);
        }
        AddForumPosterRequest request = new AddForumPosterRequest();
        request.getRequestParam().setGameId(1);
        request.getRequestParam().setPrimaryId(primaryId);
        request.getRequestParam().setTitle(title);
        request.getRequestParam().setContent(content);
        request.getRequestParam().setType(11);
        request.getRequestParam().setTagImageList(images);
        // An empty array is sent for the invalid ids, not null.
        request.getRequestParam().setInvalidIds(new int[0]);
        // successId is the id of the new post: a thread id when primaryId is 0, otherwise a reply
        // id.
        return ((SuccessPojo) fetch(request::send)).successId;
    }

    private static java.util.List<?> tagImages(long askId, long posterId) throws Exception {
        TagImgListRequest request = new TagImgListRequest();
        // Queries the tag images of one post, given by its poster id and thread id in game 1, and
        // returns that page's list.
        request.getTypedParam().setGameId(1).setPosterId(posterId).setPrimaryId(askId).setType(2);
        return ((PagedResult<?>) fetch(request::send)).list;
    }
}
