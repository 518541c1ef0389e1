/*
 * Lets the user pick one of the app's games from an icon grid and returns the choice to the
 * caller. One tile is inflated per game and sized to an equal share of the screen width. Tapping a
 * tile sets result code 200 with the game's description as pkgName and its guide id as gameId,
 * then closes the page. The back button only finishes.
 */
package com.velnebex.guidemaster.page;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.gridlayout.GridLayout;

import java.util.List;

public class GetRelateGamePage extends BaseActivity {
    private GridLayout gridLayout;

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
        this.showPageWithLayoutId(GuideMasterApp.getInstance().getResources()
                .getString(R.string.page_title_relate_game), R.layout.main_get_relate_game, 
                new int[] {R.drawable.go_back_selector});
        gridLayout = (GridLayout) findViewById(R.id.grid_layout);
        final List<GuideItem> games = GuideMasterApp.getInstance().getGamePkgInfos();
        for (final GuideItem guideItem : games) {
            View item = LayoutInflater.from(this).inflate(R.layout.item_installed_game, gridLayout, false);
            // row holds the grid's column count, and each tile's width is the screen width divided
            // by it: 1080 pixels over 4 columns gives 270.
            int row = gridLayout.getColumnCount();
            ((GridLayout.LayoutParams) item.getLayoutParams()).width = getResources().getDisplayMetrics().widthPixels / row;
            item.setBackgroundResource(R.drawable.bg_none_border_selector);
            ImageView image = (ImageView) item.findViewById(R.id.banner_image);
            image.setImageDrawable(guideItem.getIcon());
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each listener captures its own guideItem, so a tile always returns the game
                    // it shows.
                    Intent in = new Intent() ;
                    in.putExtra("pkgName", guideItem.getDescription());
                    in.putExtra("gameId", guideItem.getGuideId());
                    // The caller receives result code 200 with both extras, not RESULT_OK.
                    setResult(200, in);
                    GetRelateGamePage.this.finish();
                }
            });
            gridLayout.addView(item);
        }
    }
}
