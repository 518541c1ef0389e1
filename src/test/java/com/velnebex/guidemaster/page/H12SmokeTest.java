package com.velnebex.guidemaster.page;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.webview.BaseWebView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

public class H12SmokeTest extends AppTestCase {

    private void tryOpen(Class<? extends Activity> c, Intent i) {
        try {
            Activity a = Robolectric.buildActivity(c, i).setup().get();
            waitUntil(() -> true);
            List<String> urls = new ArrayList<>();
            collect(a.getWindow().getDecorView(), urls);
            System.out.println("SMOKE OK " + c.getSimpleName() + " " + urls);
        } catch (Throwable t) {
            System.out.println("SMOKE FAIL " + c.getSimpleName());
            t.printStackTrace(System.out);
        }
    }

    private static void collect(View v, List<String> urls) {
        if (v instanceof WebView) {
            urls.add(String.valueOf(shadowOf((WebView) v).getLastLoadedUrl()));
        }
        if (v instanceof ViewGroup) {
            for (int k = 0; k < ((ViewGroup) v).getChildCount(); k++) collect(((ViewGroup) v).getChildAt(k), urls);
        }
    }

    @Test
    public void smoke() throws Exception {
        signIn("lena@example.com", "lena1234");
        Intent i;
        i = new Intent(); i.putExtra("forumId", Integer.valueOf(101)); i.putExtra("page_type", Integer.valueOf(1));
        tryOpen(ForumInfoPage.class, i);
        i = new Intent(); i.putExtra("gameId", Integer.valueOf(1)); i.putExtra("gameName", "Sky Raid"); i.putExtra("askId", Long.valueOf(5)); i.putExtra("questionTitle", "Q");
        tryOpen(QuestionDetailPage.class, i);
        i = new Intent(); i.putExtra("gameId", 1); i.putExtra("gameName", "Sky Raid");
        tryOpen(QuestionListPage.class, i);
        i = new Intent(); i.putExtra("gameId", 1); i.putExtra("replyId", Long.valueOf(6)); i.putExtra("gameName", "Sky Raid"); i.putExtra("askId", Long.valueOf(5)); i.putExtra("questionTitle", "Q"); i.putExtra("select_type", Integer.valueOf(1));
        tryOpen(ReplyDetailPage.class, i);
        i = new Intent(); i.putExtra("vid", 10001);
        tryOpen(UserQuestionPage.class, i);
        tryOpen(UserReplyPage.class, i);
        tryOpen(MyCollectPage.class, new Intent());
        i = new Intent(); i.putExtra("gameId", 1); i.putExtra("gameName", "Sky Raid"); i.putExtra("newsId", 7L); i.putExtra("selectType", 1);
        tryOpen(GuideDetailPage.class, i);
        i = new Intent(); i.putExtra("videoId", Long.valueOf(3)); i.putExtra("videoTitle", "V"); i.putExtra("video_src", "http://127.0.0.1:18089/v.mp4"); i.putExtra("gameId", 1); i.putExtra("gameName", "Sky Raid"); i.putExtra("from", 1);
        tryOpen(VideoDetailPage.class, i);
        i = new Intent(); i.putExtra("gameId", 1);
        tryOpen(VideoListPage.class, i);
        i = new Intent(); i.putExtra("videoTitle", "V"); i.putExtra("video_src", "http://127.0.0.1:18089/v.mp4");
        tryOpen(VideoPlayerPage.class, i);
        tryOpen(HotDotPage.class, new Intent());
        i = new Intent(); i.putExtra("title", "T"); i.putExtra("flexible_url", "http://127.0.0.1:18089/flowerList");
        tryOpen(WebAppPage.class, i);
        i = new Intent(); i.putExtra("title_name", "T"); i.putExtra("gameId", Integer.valueOf(1)); i.putExtra("url", "newsList"); i.putExtra("categoryId", Integer.valueOf(1));
        tryOpen(WebTabDetailPage.class, i);
        i = new Intent(); i.putExtra("search_type", Integer.valueOf(2)); i.putExtra("gameId", 1);
        tryOpen(SearchPage.class, i);
        tryOpen(MyGrowingPage.class, new Intent());
        i = new Intent(); i.putExtra("gameType", 1);
        tryOpen(DownloadGamePage.class, i);
        tryOpen(DownloadPage.class, new Intent());
        i = new Intent();
        tryOpen(AddMyReplyPage.class, i);
    }
}
