/*
 * Drives the guide detail page, the video detail page with its player and floating window, and the
 * plain video player page through the same steps a user would take. Guides and videos are opened
 * the way the list pages open them, through a bridge call from the list's web page, and the
 * started intent is then used to open the detail page. Player state is read from the video view
 * shadow, whose prepared callback the test fires itself. The floating window is found among the
 * window manager's views by floatingWindow.
 */
package com.velnebex.guidemaster.page;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.media.MediaPlayer;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.media.FloatVideoWindow;
import com.velnebex.guidemaster.webview.BaseWebView;

import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A guide (GuideDetailPage), a video with its player (VideoDetailPage, CoolPlayer) and the plain player page. */
public class GuideVideoJobsTest extends AppTestCase {

    @Test
    public void guideShowsItsPagesTakesACommentALikeAndACollect() throws Exception {
        signIn("lena@example.com", "lena1234");
        // a category's guide list opens a guide through the bridge
        WebTabDetailPage list = open(WebTabDetailPage.class, new Intent().putExtra("title_name", "Beginner")
                .putExtra("gameId", Integer.valueOf(1)).putExtra("url", "newsList").putExtra("categoryId", Integer.valueOf(1)));
        waitUntil(() -> webs(list).size() > 0);
        // Arguments as the list page passes them: game id 1, game name, news id 77 and select type
        // 1, which appear in the loaded URLs below.
        bridge(webs(list).get(0), "go2GuideDetailPage", 1, "Sky Raid", 77, 1);
        GuideDetailPage guide = open(GuideDetailPage.class, nextStarted(list));
        String host = UriBuilder.getPageHost();
        List<BaseWebView> pages = webs(guide);
        // The first web view loads the guide body and the second its comments, both built on the
        // page host; fontSize and vc are sent empty here.
        assertEquals(host + "/guideDetail?newsId=77&gameId=1&selectType=1&fontSize=&vc=", shadowOf(pages.get(0)).getLastLoadedUrl());
        assertEquals(host + "/guideComment?newsId=77&gameId=1&issueId=&issueType=", shadowOf(pages.get(1)).getLastLoadedUrl());
        BaseWebView news = pages.get(0);

        // the page reports its counts; a comment from the bottom bar adds one
        bridge(news, "setCommentCount", 4);
        bridge(news, "setIssueVoteInfo", 12, 0, 0);
        View bar = guide.contentFlipper.getChildAt(0);
        ((EditText) bar.findViewById(R.id.content_edit)).setText("Clear and short, thanks");
        bar.findViewById(R.id.send_btn).performClick();
        // After the comment is sent the tab reads 4 + 1 = 5 followed by the comment label.
        waitUntil(() -> ("5" + guide.getString(R.string.notice_tab_comment)).equals(guide.commentButton.textView.getText().toString()));

        // a like counts once
        TextView like = bar.findViewById(R.id.praise_text);
        like.performClick();
        // The like count goes from 12 to 13 at once, before the server's confirmation toast
        // arrives.
        assertEquals(guide.getString(R.string.control_like, 13), like.getText().toString());
        waitUntil(() -> guide.getString(R.string.game_vote_success).equals(ShadowToast.getTextOfLatestToast()));
        like.performClick();
        // A second tap is refused with the already-liked toast and does not count again.
        assertEquals(guide.getString(R.string.state_had_praise), ShadowToast.getTextOfLatestToast());

        // collect from the menu, and the text size goes to the page
        bridge(news, "changeFontSize", 41);
        menu(guide).findViewById(R.id.collect_radio).performClick();
        waitUntil(() -> guide.getString(R.string.game_collect_success).equals(ShadowToast.getTextOfLatestToast()));
        menu(guide).findViewById(R.id.font_radio).performClick();
        popup().findViewById(R.id.large_text).performClick();
        // Running the main looper lets the posted JavaScript call reach the web view before its
        // URL is read.
        shadowOf(getMainLooper()).idle();
        assertEquals("javascript:HostApp.callback(41, 1 ,12);", shadowOf(news).getLastLoadedUrl());
    }

    @Test
    public void videoPlaysPausesSeeksFillsTheScreenAndFloats() throws Exception {
        String src = UriBuilder.getPageHost() + "/video/skyraid-trailer.mp4";
        VideoListPage list = open(VideoListPage.class, new Intent().putExtra("gameId", 1));
        // Arguments as the video list passes them, including the video id 5 and the stream source.
        bridge(webs(list).get(0), "go2VideoDetailPage", 5, src, "Sky Raid trailer", 1, "Sky Raid", 1);
        VideoDetailPage page = open(VideoDetailPage.class, nextStarted(list));
        assertEquals(UriBuilder.getPageHost() + "/videoDetail?videoId=5&gameId=1&fontSize=&vc=",
                shadowOf((WebView) page.findViewById(R.id.content_browser).findViewById(R.id.webview_content)).getLastLoadedUrl());
        VideoView video = page.findViewById(R.id.main_video);
        ShadowVideoView player = shadowOf(video);

        // play: the page URL is resolved to the stream, which starts
        page.findViewById(R.id.center_play).performClick();
        waitUntil(() -> src.equals(player.getVideoURIString()) && player.getCurrentVideoState() == ShadowVideoView.START);
        // The shadow never prepares media, so the prepared callback is fired by hand to let the
        // page finish starting playback.
        player.getOnPreparedListener().onPrepared(new MediaPlayer());

        // The pause control toggles: first tap pauses, second resumes.
        page.findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        page.findViewById(R.id.pause).performClick();
        assertEquals(ShadowVideoView.START, player.getCurrentVideoState());

        SeekBar progress = page.findViewById(R.id.play_progress);
        // A user-driven progress change of 30000 moves the video to 30000 ms.
        shadowOf(progress).getOnSeekBarChangeListener().onProgressChanged(progress, 30000, true);
        assertEquals(30000, video.getCurrentPosition());

        // The cover toggles between sensor landscape and portrait.
        page.findViewById(R.id.cover).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, page.getRequestedOrientation());
        page.findViewById(R.id.cover).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());

        // the floating window takes the video over where it was, and the page's player pauses
        page.findViewById(R.id.ftwin).performClick();
        assertTrue(FloatVideoWindow.isShowing());
        assertEquals(ShadowVideoView.PAUSE, player.getCurrentVideoState());
        View window = floatingWindow();
        assertEquals(src, shadowOf((VideoView) window.findViewById(R.id.main_video)).getVideoURIString());
        // a tap on the video pauses it and shows its mask; back to the page from there: the detail
        // page opens again on the video's stream and plays it at once
        tap(window.findViewById(R.id.cool_play));
        tap(window.findViewById(R.id.normal_btn));
        assertFalse(FloatVideoWindow.isShowing());
        // Earlier started activities are skipped until the one carrying the video_uri extra, which
        // is the return to the detail page.
        Intent back = shadowOf(app()).getNextStartedActivity();
        while (back.getParcelableExtra("video_uri") == null) {
            back = shadowOf(app()).getNextStartedActivity();
        }
        assertEquals(src, back.getParcelableExtra("video_uri").toString());
        VideoDetailPage again = open(VideoDetailPage.class, back);
        ShadowVideoView againPlayer = shadowOf((VideoView) again.findViewById(R.id.main_video));
        // The reopened page starts playing the same stream without a tap on play.
        waitUntil(() -> src.equals(againPlayer.getVideoURIString()) && againPlayer.getCurrentVideoState() == ShadowVideoView.START);
    }

    @Test
    public void playerPagePlaysTheStreamOrSendsAWebOnlyVideoToTheBrowser() throws Exception {
        String src = UriBuilder.getPageHost() + "/video/skyraid-gameplay.mp4";
        // An http stream on the page host is played in place.
        Activity player = open(VideoPlayerPage.class, new Intent().putExtra("videoTitle", "Sky Raid").putExtra("video_src", src));
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.main_video));
        waitUntil(() -> src.equals(video.getVideoURIString()) && video.getCurrentVideoState() == ShadowVideoView.START);

        // A source with the tv scheme cannot be streamed, so the page hands it to a browser
        // through an ACTION_VIEW intent with a toast.
        Activity webOnly = open(VideoPlayerPage.class, new Intent().putExtra("videoTitle", "Sky Raid").putExtra("video_src", "tv://skyraid/42"));
        Intent browser = nextStarted(webOnly);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("tv://skyraid/42", browser.getDataString());
        assertEquals("This video can only be played in a browser", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Picks the view that holds both a close button and a video view; throws AssertionError if no
     * such window is attached.
     */
    private static View floatingWindow() {
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(windows)).getViews();
        for (View view : views) {
            if (view.findViewById(R.id.close_btn) != null && view.findViewById(R.id.main_video) != null) {
                return view;
            }
        }
        throw new AssertionError("no floating window");
    }
}
