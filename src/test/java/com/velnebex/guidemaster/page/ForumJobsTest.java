/*
 * Drives one game's forum page through its real routes under Robolectric. Each test signs in and
 * opens the forum through the main screen's web bridge. It then reads views and started intents to
 * check the tabs, the header button and the new-topic flow. openForum keeps the activity's
 * controller in forumPage, so a test can pause and resume the same page. The topic test ends by
 * querying the server with the app's own search and image-list requests, so it checks what was
 * stored and not only what the screen showed.
 */
package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImagePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.SearchRequest;
import com.velnebex.guidemaster.io.remote.promise.request.TagImgListRequest;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.webview.BrowserLayer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The forum of a game (ForumInfoPage) and posting a new topic in it (PostNewTopicPage). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumJobsTest extends AppTestCase {

    @Test
    public void forumPageShowsOneTabPerTypeAndTheWiki() throws Exception {
        // Each test signs in before it opens any page, so every page is created with the user
        // already set.
        signIn("lena@example.com", "lena1234");
        ForumInfoPage forum = openForum();
        // Expected URLs are built from the host UriBuilder reports rather than a fixed string, so
        // the checks hold whatever host is configured.
        String host = UriBuilder.getPageHost();

        assertEquals("Sky Raid", ((TextView) forum.findViewById(R.id.game_name_text)).getText().toString());
        // opened as the forum (page_type 1): the question tabs show, not the wiki
        assertTrue(forum.viewPager.isShown());
        // isShown is false when the view or any of its ancestors is not visible, so this proves
        // the wiki browser is hidden even though it exists.
        assertFalse(forum.findViewById(R.id.wiki_browser).isShown());
        // The wiki browser already has its URL while it is hidden; forumId=101 is the first
        // argument openForum passes to go2ForumPage.
        assertEquals(host + "/forumWiki?forumId=101", ((BrowserLayer) forum.findViewById(R.id.wiki_browser)).webView.getCurrentUrl());
        List<String> tabs = tabTitles(forum);
        // There are four radio buttons, but only three titles are compared: subList(1, 4) covers
        // indices 1 to 3 and leaves the first tab's title unchecked.
        assertEquals(4, tabs.size());
        assertEquals("[Questions, Strategy, Notices]", tabs.subList(1, 4).toString());
        // On opening, only the first question tab (typeId=0) has loaded; the other tabs load only
        // when selected, as the next step shows.
        assertEquals("[" + host + "/forumQuestion?forumId=101&typeId=0]", loadedUrls(forum.viewPager).toString());

        // a tab loads its page when the user turns to it
        forum.viewPager.setCurrentItem(2);
        // Item 2 is the third tab. The test polls because its load does not finish inside
        // setCurrentItem.
        waitUntil(() -> loadedUrls(forum.viewPager).contains(host + "/forumQuestion?forumId=101&typeId=12"));
    }

    @Test
    public void forumHeaderDownloadsOrLaunchesTheGame() throws Exception {
        signIn("lena@example.com", "lena1234");
        ForumInfoPage forum = openForum();
        // The same control view serves both halves of the test; the page changes what a click on
        // it does, not which view takes the click.
        View control = forum.findViewById(R.id.control_image);

        // not installed and no APK: the button offers the download, which the user confirms
        shadowOf(app()).clearStartedServices();
        control.performClick();
        // The click only shows a dialog; the service starts once that dialog's confirm button is
        // pressed.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        // The DownloadInfo travels as the parcelable extra download_info; its game id 201 differs
        // from the forum id 101 the page was opened with.
        DownloadInfo info = download.getParcelableExtra("download_info");
        assertEquals(201, info.getGameId());
        // Name and URL are joined into one string, so the APK path may appear in either field.
        assertTrue((info.getAppName() + " " + info.getDownloadUrl()).contains("/apk/com.stubgames.skyraid.apk"));

        // once the game is installed, the same button launches it (the page looks again on resume)
        String pkg = "com.stubgames.skyraid";
        install(pkg);
        // Clearing pending activities keeps starts from earlier steps from being taken for the
        // game's launch.
        shadowOf(forum).clearNextStartedActivities();
        // Each poll drains the main looper, then pauses and resumes the same controller so the
        // page checks again, then clicks. A null intent, or one without a component, means the
        // launch has not happened yet.
        waitUntil(() -> {
            shadowOf(getMainLooper()).idle();
            forumPage.pause().resume();
            control.performClick();
            Intent next = shadowOf(forum).getNextStartedActivity();
            return next != null && next.getComponent() != null && pkg.equals(next.getComponent().getPackageName());
        });
    }

    @Test
    public void newTopicChecksItsTitleThenPostsWithAPicture() throws Exception {
        signIn("lena@example.com", "lena1234");
        ForumInfoPage forum = openForum();
        // third_mixed_btn starts the new-topic page; its intent is taken from the forum and opened
        // as a fresh activity.
        forum.findViewById(R.id.third_mixed_btn).performClick();
        Intent intent = nextStarted(forum);
        // forum_id is read back as a Serializable, so it is compared with a boxed Integer; the
        // value is the 201 the download carried as game id.
        assertEquals(Integer.valueOf(201), intent.getSerializableExtra("forum_id"));
        PostNewTopicPage post = open(PostNewTopicPage.class, intent);

        // a forum only admins may post in is not offered to Lena
        List<String> forums = tabTitles(post.findViewById(R.id.light_tabview));
        // The new-topic page uses its own tab view, light_tabview. Compared with the forum page's
        // titles, Notices is the one left out.
        assertEquals("[Questions, Strategy]", forums.toString());

        // a title under five characters is refused before anything is sent
        ((EditText) post.findViewById(R.id.title_editText)).setText("Hi");
        ((EditText) post.findViewById(R.id.content_editText)).setText("Where is the hidden hangar?");
        // second_mixed_btn sends the topic. "Hi" has two characters, under the five required, so
        // the page answers with a toast.
        post.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals(post.getString(R.string.error_not_enough_to_title), ShadowToast.getTextOfLatestToast());
        // isFinishing is false, which proves the refusal left the page open instead of posting and
        // closing it.
        assertFalse(post.isFinishing());

        // a picture from the gallery, with its description
        ListView images = post.findViewById(R.id.eidt_result_gridview);
        // The picker starts from the first grid cell's image view.
        assertEquals(7, pickPicture(post, images.getChildAt(0).findViewById(R.id.pic_imageView), "hangar.png"));
        // Once a picture is chosen, the grid grows from one cell to two, and the first cell then
        // takes the picture's description.
        waitUntil(() -> images.getChildCount() == 2);
        ((EditText) images.getChildAt(0).findViewById(R.id.content_editText)).setText("The hangar door");

        // nanoTime makes the title unique across runs, so the keyword search later finds exactly
        // this topic.
        String title = "Hidden hangar " + System.nanoTime();
        ((EditText) post.findViewById(R.id.title_editText)).setText(title);
        post.findViewById(R.id.second_mixed_btn).performClick();
        // The page finishes only after the post succeeds, so this wait lasts until the server has
        // answered.
        waitUntil(post::isFinishing);
        assertEquals(post.getString(R.string.pic_edit_post_success), ShadowToast.getTextOfLatestToast());
        // the forum page turns to the tab of the forum posted in, among the question tabs
        assertEquals(1, forum.viewPager.getCurrentItem());
        assertTrue(forum.viewPager.isShown());

        // the server has the topic with its picture, as the app reads them back
        SearchRequest search = new SearchRequest();
        search.typedParam().setType(2);
        search.typedParam().setKeyword(title);
        // The result is cast to PagedResult; its list holds the matching topics, and the unique
        // title allows exactly one.
        PagedResult<?> found = (PagedResult<?>) fetch(search::send);
        assertEquals(1, found.list.size());
        long topicId = ((com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult) found.list.get(0)).questionId;
        TagImgListRequest tagImages = new TagImgListRequest();
        // The topic's questionId serves as both poster id and primary id of the image-list
        // request.
        tagImages.getTypedParam().setPosterId(topicId).setPrimaryId(topicId).setType(1);
        PagedResult<?> pictures = (PagedResult<?>) fetch(tagImages::send);
        assertEquals(1, pictures.list.size());
        // despWord holds the text typed into the first grid cell, which shows the description was
        // sent together with the picture.
        assertEquals("The hangar door", ((ImagePojo) pictures.list.get(0)).despWord);
    }

    /**
     * openForum sets this, so a test can pause and resume the forum it opened. It is null until
     * openForum runs, and each call replaces it.
     */
    private ActivityController<ForumInfoPage> forumPage;

    /** The forums page of the main screen opens a game's forum through the bridge, as it does for a tap. */
    private ForumInfoPage openForum() throws Exception {
        Activity index = open(IndexPage.class, new Intent());
        // The main screen's first web view calls the bridge method go2ForumPage with 101 and page
        // type 1, the same call its page makes on a tap.
        bridge(webs(index).get(0), "go2ForumPage", 101, 1);
        // launch returns the controller, so lifecycle calls stay possible; the activity is then
        // taken from it.
        forumPage = launch(ForumInfoPage.class, nextStarted(index));
        ForumInfoPage forum = forumPage.get();
        // Both the pager and its adapter are checked for null, because either may still be unset
        // when the activity is first returned.
        waitUntil(() -> forum.viewPager != null && forum.viewPager.getAdapter() != null);
        return forum;
    }

    private static List<String> tabTitles(Activity page) {
        // Reads the forum page's tab strip, track_tab_view; the new-topic page passes its own view
        // to the overload below.
        return tabTitles(page.findViewById(R.id.track_tab_view));
    }

    private static List<String> tabTitles(View tabView) {
        // Takes the first RadioGroup under the given view and reads each child's text in order, so
        // titles come back in on-screen order.
        RadioGroup group = views(tabView, RadioGroup.class).get(0);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            titles.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return titles;
    }
}
