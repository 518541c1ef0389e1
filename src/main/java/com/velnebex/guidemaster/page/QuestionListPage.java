/*
 * Shows a game's question area in an embedded browser layer titled with the game name, with a back
 * button and a search button limited to that game. A local broadcast reloads the layer's starting
 * page.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

public class QuestionListPage extends BaseActivity {
	private GuideMasterApp app;

	private BrowserLayer browserLayer;

	private String gameName;
	private int gameId;

	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		if ("local.UPDATE_QUESTION_PAGE_ACTION".equals(action)) {
			// Reloads the layer's initial URI rather than the page the user may have navigated to.
			browserLayer.loadInitUri();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn: // 返回
			finish();
			break;

		case R.id.second_mixed_btn: // 关键字查询
			MobclickAgent.onEvent(this, "guide_search");
			PageNavigator.openSearch(this, SearchResult.SEARCH_TYPE_POST, this.gameId);
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = GuideMasterApp.getInstance();

		Serializable gameIdSerializable = this.getIntent().getSerializableExtra("gameId");
		// A missing gameId falls back to 0; when present, the extra must be an Integer for this
		// cast to succeed.
		this.gameId = gameIdSerializable == null ? 0 : (Integer) gameIdSerializable;
		this.gameName = getIntent().getStringExtra("gameName");

		this.browserLayer = new BrowserLayer(this, "question-area");

		// The layer is created first because it becomes the page content.
		this.initPageWithView(this.gameName, browserLayer, R.drawable.go_back_selector, R.drawable.top_header_search_selector);

		// 注册事件接收器
		registerUiReceiver("local.UPDATE_QUESTION_PAGE_ACTION");
	}
}
