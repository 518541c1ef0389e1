/*
 * Shows the bonus rule page as one tall image and records in shared preferences that the user has
 * read it. Every way out writes is_read_rule = true before the page closes: the title-bar back
 * button, the acknowledge button and the hardware back key.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

public class RulePage extends BaseActivity {
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                // commit() writes synchronously, so the flag is stored before finish() runs.
                GuideMasterApp.getInstance().getPrefs().edit().putBoolean("is_read_rule", true).commit();
                finish();
                break;
            case R.id.i_know_btn:
                // Only this exit reports an analytics event.
                MobclickAgent.onEvent(this,"downdetail_known");
                GuideMasterApp.getInstance().getPrefs().edit().putBoolean("is_read_rule", true).commit();
                finish();
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.game_get_bonus_rule),
                R.layout.main_rule, new int[]{R.drawable.go_back_selector});
        findViewById(R.id.i_know_btn).setOnClickListener(this);
        ImageView bg=(ImageView)findViewById(R.id.bg_image);
        // Scales the height to keep the image's 720:2230 proportion at full screen width. For
        // example, a width of 1080 gives 1080*2230/720 = 3345. Multiplying before dividing keeps
        // the integer result precise.
        int height=DeviceUtil.getScreenWidth(this)*2230/720;
        bg.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Records the flag on the back key, then leaves the key itself to super.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            GuideMasterApp.getInstance().getPrefs().edit().putBoolean("is_read_rule", true).commit();
        }
        return super.onKeyDown(keyCode, event);
    }
}
