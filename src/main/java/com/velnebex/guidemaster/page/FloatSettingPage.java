/*
 * Lists the games whose progress equals 1 for the floating-window settings and moves the game
 * whose package matches the game_package extra to the top. The games are filtered from the app's
 * game package info, the preferred entry is swapped into position 0, and the result goes to the
 * adapter. An empty-state button shows when the app has no games at all.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ListView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.page.adapter.FloatSettingAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FloatSettingPage extends BaseActivity {
    private ScaleRadioButton emptyButton;
    private ListView gameList;
    private List<GuideItem> games;

	@Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            default:
                break;
        }
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.showPageWithLayoutId(getText(R.string.page_title_float_window_setting).toString(), 
		        R.layout.main_float_setting, new int[] {R.drawable.go_back_selector});
		// May be null or empty, in which case the order stays as loaded.
		final String pkgPrefer = getIntent().getStringExtra("game_package");
		games = GuideMasterApp.getInstance().getGamePkgInfos();
        final List<GuideItem> guideGames = new ArrayList<GuideItem>();
        for (final GuideItem guide : games) {
            if (guide.getProgress() == 1) {
                guideGames.add(guide);
            }
        }
        //swap preferred game location
        if (!TextUtils.isEmpty(pkgPrefer)) {
            // Zero stands for both not found and already first, so both cases leave the list as it
            // is. A match at index 3 swaps entries 0 and 3, which moves the old first game to
            // index 3 rather than down by one.
            int pos = 0;
            for (int i = 0;i < guideGames.size();i++) {
                // The description is compared against the package string, the same value that
                // GetRelateGamePage returns as pkgName.
                if (guideGames.get(i).getDescription().equals(pkgPrefer)) {
                    pos = i;
                    break;
                }
            }
            if (pos != 0) {
                Collections.swap(guideGames, 0, pos);
            }
        }
        gameList = (ListView) findViewById(R.id.games_listView);
        emptyButton = (ScaleRadioButton) findViewById(R.id.no_data_button);
        // The empty check uses the unfiltered games. When games exist but none has progress 1, the
        // adapter gets an empty list and the empty button stays hidden.
        if (games.size() == 0) {
            emptyButton.setVisibility(View.VISIBLE);
        } else {
            FloatSettingAdapter adapter = new FloatSettingAdapter(FloatSettingPage.this, guideGames);
            gameList.setAdapter(adapter);
        }
	}

}
