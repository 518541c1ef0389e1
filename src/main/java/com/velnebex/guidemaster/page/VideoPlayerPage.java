/*
 * Plays one video in a CoolPlayer view. The title and source come from the launching intent's
 * "videoTitle" and "video_src" extras, and key presses reach the player before the default
 * handling.
 */
package com.velnebex.guidemaster.page;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.media.CoolPlayer;

/**
 * 视频播放页面
 */
public class VideoPlayerPage extends Activity {

    private CoolPlayer player;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_video_player);
        player = (CoolPlayer) findViewById(R.id.cool_play);

        Intent intent = getIntent();
        // 视频标题
        String videoTitle = intent.getStringExtra("videoTitle");
        // 视频路径
        String videoUrl = intent.getStringExtra("video_src");
        player.playByUrl(videoTitle, videoUrl);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        // The back key finishes the page first. The player is still offered the same key code
        // below, and if it claims the key the event is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // 返回处理
            finish();
        }

        if (player.handleBackPressed(keyCode)) {
            // 按键优先交给视频播放器处理
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
