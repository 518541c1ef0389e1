package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImagePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.SearchRequest;
import com.velnebex.guidemaster.io.remote.promise.request.TagImgListRequest;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.ui.widget.CustomViewPager;
import com.velnebex.guidemaster.webview.BaseWebView;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.WebBridge;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The forum of a game (ForumInfoPage) and posting a new topic in it (PostNewTopicPage). */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ForumJobsTest extends AppTestCase {

    @Test
    public void forumPageShowsOneTabPerTypeAndTheWiki() throws Exception {
        signIn("lena@example.com", "lena1234");
        ForumInfoPage forum = openForum();
        String host = UriBuilder.getPageHost();

        assertEquals("Sky Raid", ((TextView) forum.findViewById(R.id.game_name_text)).getText().toString());
        assertEquals(host + "/forumWiki?forumId=101", webOf(forum.findViewById(R.id.wiki_browser)).getCurrentUrl());
        List<String> tabs = tabTitles(forum);
        assertEquals(4, tabs.size());
        assertEquals("[Questions, Strategy, Notices]", tabs.subList(1, 4).toString());
        assertEquals("[" + host + "/forumQuestion?forumId=101&typeId=0]", loadedTabs(forum.viewPager).toString());

        // a tab loads its page when the user turns to it
        forum.viewPager.setCurrentItem(2);
        waitUntil(() -> loadedTabs(forum.viewPager).contains(host + "/forumQuestion?forumId=101&typeId=12"));
    }

    @Test
    public void forumHeaderDownloadsOrLaunchesTheGame() throws Exception {
        signIn("lena@example.com", "lena1234");
        ForumInfoPage forum = openForum();
        View control = forum.findViewById(R.id.control_image);

        // not installed and no APK: the button offers the download, which the user confirms
        shadowOf(app()).clearStartedServices();
        control.performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_btn).performClick();
        Intent download = shadowOf(app()).getNextStartedService();
        assertEquals(DownloadService.class.getName(), download.getComponent().getClassName());
        DownloadInfo info = download.getParcelableExtra("download_info");
        assertEquals(201, info.getType());
        assertTrue((info.getUrl() + " " + info.getFileName()).contains("/apk/com.stubgames.skyraid.apk"));

        // once the game is installed, the same button launches it (the page looks again on resume)
        String pkg = "com.stubgames.skyraid";
        PackageInfo game = new PackageInfo();
        game.packageName = pkg;
        game.firstInstallTime = 1;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = pkg;
        shadowOf(app().getPackageManager()).installPackage(game);
        ComponentName main = new ComponentName(pkg, pkg + ".Main");
        shadowOf(app().getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app().getPackageManager()).addIntentFilterForActivity(main, launcher);
        shadowOf(forum).clearNextStartedActivities();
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
        forum.findViewById(R.id.third_mixed_btn).performClick();
        Intent intent = nextStarted(forum);
        assertEquals(Integer.valueOf(201), intent.getSerializableExtra("forum_id"));
        PostNewTopicPage post = open(PostNewTopicPage.class, intent);

        // a forum only admins may post in is not offered to Lena
        List<String> forums = tabTitles(post.findViewById(R.id.light_tabview));
        assertEquals("[Questions, Strategy]", forums.toString());

        // a title under five characters is refused before anything is sent
        ((EditText) post.findViewById(R.id.title_editText)).setText("Hi");
        ((EditText) post.findViewById(R.id.content_editText)).setText("Where is the hidden hangar?");
        post.findViewById(R.id.second_mixed_btn).performClick();
        assertEquals(post.getString(R.string.error_not_enough_to_title), ShadowToast.getTextOfLatestToast());
        assertFalse(post.isFinishing());

        // a picture from the gallery, with its description
        ListView images = post.findViewById(R.id.eidt_result_gridview);
        images.getChildAt(0).findViewById(R.id.pic_imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.local_btn).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult pick = shadowOf(post).getNextStartedActivityForResult();
        assertEquals(7, pick.requestCode);
        shadowOf(post).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picture("hangar.png")));
        waitUntil(() -> images.getChildCount() == 2);
        ((EditText) images.getChildAt(0).findViewById(R.id.content_editText)).setText("The hangar door");

        String title = "Hidden hangar " + System.nanoTime();
        ((EditText) post.findViewById(R.id.title_editText)).setText(title);
        post.findViewById(R.id.second_mixed_btn).performClick();
        waitUntil(post::isFinishing);
        assertEquals(post.getString(R.string.pic_edit_post_success), ShadowToast.getTextOfLatestToast());
        // the forum page turns to the tab of the forum posted in
        assertEquals(1, forum.viewPager.getCurrentItem());

        // the server has the topic with its picture, as the app reads them back
        PagedResult<?> found = send(new SearchRequest(), title);
        assertEquals(1, found.list.size());
        long topicId = ((com.velnebex.guidemaster.io.remote.promise.pojo.SearchRequest) found.list.get(0)).questionId;
        TagImgListRequest tagImages = new TagImgListRequest();
        tagImages.getTypedParam().setPosterId(topicId).setPrimaryId(topicId).setType(1);
        PagedResult<?> pictures = send(tagImages, null);
        assertEquals(1, pictures.list.size());
        assertEquals("The hangar door", ((ImagePojo) pictures.list.get(0)).despWord);
    }

    private ActivityController<ForumInfoPage> forumPage;

    /** The forums page of the main screen opens a game's forum through the bridge, as it does for a tap. */
    private ForumInfoPage openForum() throws Exception {
        Activity index = open(IndexPage.class, new Intent());
        BaseWebView forums = findWeb(index.getWindow().getDecorView());
        JSONObject call = new JSONObject().put("method", "go2ForumPage").put("args", new JSONArray().put(101).put(1));
        assertEquals(200, new JSONObject(WebBridge.handlePrompt(forums, call.toString())).getInt("code"));
        forumPage = Robolectric.buildActivity(ForumInfoPage.class, nextStarted(index)).setup();
        ForumInfoPage forum = forumPage.get();
        waitUntil(() -> forum.viewPager != null && forum.viewPager.getAdapter() != null);
        return forum;
    }

    private static BaseWebView findWeb(View view) {
        if (view instanceof BaseWebView) {
            return (BaseWebView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                BaseWebView found = findWeb(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static BaseWebView webOf(View layer) {
        return ((BrowserLayer) layer).webView;
    }

    /** The pages the pager's tabs have loaded so far. */
    private static List<String> loadedTabs(CustomViewPager pager) {
        List<String> urls = new ArrayList<String>();
        for (int i = 0; i < pager.getChildCount(); i++) {
            String url = shadowOf(((BrowserLayer) pager.getChildAt(i)).webView).getLastLoadedUrl();
            if (url != null) {
                urls.add(url);
            }
        }
        return urls;
    }

    private static List<String> tabTitles(Activity page) {
        return tabTitles(page.findViewById(R.id.track_tab_view));
    }

    private static List<String> tabTitles(View tabView) {
        RadioGroup group = findGroup(tabView);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < group.getChildCount(); i++) {
            titles.add(((TextView) group.getChildAt(i)).getText().toString());
        }
        return titles;
    }

    private static RadioGroup findGroup(View view) {
        if (view instanceof RadioGroup) {
            return (RadioGroup) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RadioGroup found = findGroup(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A picture in the app's files, as the gallery hands it back. */
    private static Uri picture(String name) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.rgb(40, 120, 200));
        File file = new File(app().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Sends one of the app's own requests and waits for its answer. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private static PagedResult<?> send(Object request, String keyword) throws Exception {
        final Object[] answer = new Object[1];
        Callback callback = new Callback() {
            @Override
            public void onSuccess(BasePojo object) {
                answer[0] = object;
            }

            @Override
            public void onError(Exception e) {
                answer[0] = e;
            }
        };
        if (request instanceof SearchRequest) {
            ((SearchRequest) request).typedParam().setType(2);
            ((SearchRequest) request).typedParam().setKeyword(keyword);
            ((SearchRequest) request).send(callback);
        } else {
            ((TagImgListRequest) request).send(callback);
        }
        waitUntil(() -> answer[0] != null);
        if (answer[0] instanceof Exception) {
            throw (Exception) answer[0];
        }
        return (PagedResult<?>) answer[0];
    }
}
