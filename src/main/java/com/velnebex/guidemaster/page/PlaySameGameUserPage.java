/*
 * Lists users who play the same game, loaded page by page from the server and filterable by gender
 * through a popup in the title bar. requestUsers sends a paged request, and its callback posts a
 * what=0 message whose arg1 marks success or failure. handleMessage then replaces or extends the
 * users list, which the adapter displays. pageIndex is shared state: resets set it to 0 and
 * requestUsers pre-increments it, so page 1 means a fresh list. Broadcasts update the
 * unread-message popup and the title icon, and drop users from the list after a follow.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.PopupWindow;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.request.PlaySameGameUserListRequest;
import com.velnebex.guidemaster.page.adapter.SamePlayingGameAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.morelist.XListView.XListViewListener;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.ui.widget.CenterRadioButton;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

public class PlaySameGameUserPage extends BaseActivity {

  /**
   * Rows asked for per request.
   */
  private final int pageSize = 10;
  /**
   * Gender filter value meaning no filter; requests made with it carry no gender parameter.
   */
  private final int noneValue = 0;
  /**
   * Indexed by genderFilter: 0 shows the all label, 1 male, 2 female.
   */
  private String[] genderNames = new String[]{
      GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_all),
      GuideMasterApp.getInstance().getResources().getString(R.string.account_male),
      GuideMasterApp.getInstance().getResources().getString(R.string.account_female)
  };
  /**
   * Value each popup radio applies when tapped: slot 0, for the male radio, toggles between 1 and
   * 0, and slot 1, for the female radio, toggles between 2 and 0. A slot holds 0 while its own
   * gender is the active filter, so tapping that radio again returns to all.
   */
  private int[] genderSelected = new int[]{1, 2};

  /**
   * Page last requested. requestUsers increments it before sending, so setting it to 0 makes the
   * next request fetch page 1.
   */
  int pageIndex;
  /**
   * Carried in arg1 of message what=0.
   */
  private final int successCode = 5;
  /**
   * Carried in arg1 like successCode. Both are constant variables, which lets them serve as case
   * labels in handleMessage.
   */
  private final int failureCode = 6;

  /**
   * Current filter, 0, 1 or 2; it is also the title index into genderNames.
   */
  private int genderFilter;

  private XListView listView;
  private CenterRadioButton maleRadio;
  private CenterRadioButton femaleRadio;
  PopupWindow newMsgPopup;
  SamePlayingGameAdapter adapter;

  private PopupWindow genderPopup;
  private View genderPopupView;

  /**
   * Unread count last seen. While it is 0, a new-message broadcast shows the popup; otherwise the
   * broadcast only refreshes the title.
   */
  private int newMsgCount;

  private ArrayList<UserPojo> users;

  /**
   * Uses the dotted notice icon when the app reports any unread message.
   */
  private void refreshTitle() {
    if (GuideMasterApp.getInstance().getTotalUnreadCount() > 0) {
      setTitleAndRefresh(this.genderNames[this.genderFilter], true, new int[]{R.drawable.go_back_selector, R.drawable.header_notice_icon_dot_selector});
    } else {
      setTitleAndRefresh(this.genderNames[this.genderFilter], true, new int[]{R.drawable.go_back_selector, R.drawable.header_notice_icon_selector});
    }
  }

  @Override
  protected final void handleBroadcast(Context context, Intent intent) {
    super.handleBroadcast(context, intent);
    String action = intent.getAction();
    // 新消息数
    if ("local.MYNEWS_CHANGE_ACTION".equals(action)) {
      // Example: the count was 0 and a broadcast arrives with 3 unread. newMsgCount becomes 3, the
      // popup shows for the resource-defined time, then hides and the title icon updates. A
      // further broadcast finds 3 and only refreshes the title.
      if (this.newMsgCount == 0) {
        this.newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        if (!this.newMsgPopup.isShowing()) {
          this.newMsgPopup.showAsDropDown(findViewById(R.id.second_mixed_btn),
              DisplayUtil.dpToPx(this, -41), (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));
          handler.postDelayed(new Runnable() {
            @Override
            public void run() {
              newMsgPopup.dismiss();
              refreshTitle();
            }
          }, getResources().getInteger(R.integer.new_msg_notice_show_time));
        }
      } else {
        refreshTitle();
      }
    }

    // Resyncs the count, so a drop to 0 lets the next new-message broadcast show the popup again.
    if ("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(action)) {
      this.newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
    }
    if ("local.FOLLOW_USER_SUCCESS_ACTION".equals(action)) {
      // -1 stands for no id. Only the first user with a matching uid is removed.
      int uid = intent.getIntExtra("userId", -1);
      int index = -1;
      if (uid != -1) {
        for (int i = 0; i < this.users.size(); i++) {
          if (this.users.get(i).uid == uid) {
            index = i;
            break;
          }
        }

        if (index != -1) {
          this.users.remove(index);
          this.adapter.updateData(this.users);
        }
      }
    }

    if ("local.FOLLOW_CHANGE_ACTION".equals(action)) {
      // Same removal as above, but keyed by the uid of a parcelled user and compared with equals.
      UserPojo user = (UserPojo) intent.getParcelableExtra("userPojo");
      if (user != null) {
        int index = -1;
        for (int i = 0; i < this.users.size(); i++) {
          if (this.users.get(i).uid.equals(user.uid)) {
            index = i;
            break;
          }
        }

        if (index != -1) {
          this.users.remove(index);
          this.adapter.updateData(users);
        }
      }
    }
  }

  @Override
  public boolean handleMessage(Message msg) {
    switch (msg.what) {
      case 0: // 请求结果
        switch (msg.arg1) {
          case successCode: // 返回数据
            // Page 1 means a reset (filter change, pull refresh or first load), so old rows are
            // dropped before the new ones are added.
            if (this.pageIndex == 1) {
              this.users.clear();
            }

            PagedResult results = (PagedResult) msg.obj;
            this.users.addAll(results.list);

            this.adapter.updateData(this.users);

            // Loading more is turned off once the current page reaches the total, e.g. currPage 3
            // of totalPage 3.
            if (results.page.currPage >= results.page.totalPage) {
              listView.setPullLoadEnable(false);
            } else {
              listView.setPullLoadEnable(true);
            }

            // Stops whichever indicator started the request: the list footer for load-more,
            // otherwise the page's pull-refresh state.
            if (this.listView.isLoadingMore()) {
              this.listView.stopLoadMore();
            } else {
              setRefreshingState(false);
            }
            break;

          case failureCode: // 加载出错
            // A failure empties the list and disables load-more, whichever page failed.
            this.adapter.markLoadError();
            this.users.clear();
            this.adapter.updateData(this.users);

            this.listView.setPullLoadEnable(false);
            if (this.listView.isLoadingMore()) {
              this.listView.stopLoadMore();
            } else {
              setRefreshingState(false);
            }
            break;
        }
        break;
    }

    return super.handleMessage(msg);
  }

  @Override
  public void onClick(View v) {
    int id = v.getId();
    switch (id) {
      case R.id.first_mixed_btn: // 返回
        finish();
        break;

      case R.id.second_mixed_btn: // 显示消息通知
        PageNavigator.openIndex(this);
        break;

      case R.id.title_mixed_btn: // 显示性别
        toggleGenderPopup();
        break;

      case R.id.male_radio:
        toggleGenderPopup();

        // Takes the value stored for the male radio. Trace from the start, with {1,2} and filter
        // 0: the first tap sets filter 1, slot 0 to 0, the title to male and the radio text to
        // all. A second tap sets filter 0 and slot 0 back to 1.
        this.genderFilter = this.genderSelected[0];
        // 点击所有选项的时候
        switch (this.genderFilter) {
          case 0://点击所有选项的时候
            this.genderSelected[0] = 1;
            setTitleButtonText(GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_all));
            maleRadio.setText(R.string.account_male);
            break;

          case 1:
            this.genderSelected[0] = 0;
            setTitleButtonText(GuideMasterApp.getInstance().getResources().getString(R.string.account_male));
            maleRadio.setText(R.string.video_tab_name_all);
            // If the female radio was showing all, it is restored to female, since female is no
            // longer the active filter.
            if (this.genderSelected[1] == 0) {
              this.genderSelected[1] = 2;
              femaleRadio.setText(R.string.account_female);
            }
            break;
        }

        // Reset so requestUsers fetches page 1, which clears the list on success.
        pageIndex = 0;
        requestUsers();
        setRefreshingState(true);
        break;

      case R.id.female_radio:
        toggleGenderPopup();

        // Mirrors the male case, using slot 1 and value 2.
        this.genderFilter = this.genderSelected[1];
        // 点击所有选项的时候
        switch (this.genderFilter) {
          case 0://点击所有选项的时候
            this.genderSelected[1] = 2;
            setTitleButtonText(GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_all));
            femaleRadio.setText(R.string.account_female);
            break;

          case 2:
            this.genderSelected[1] = 0;
            setTitleButtonText(GuideMasterApp.getInstance().getResources().getString(R.string.account_female));
            femaleRadio.setText(R.string.video_tab_name_all);
            if (this.genderSelected[0] == 0) {
              this.genderSelected[0] = 1;
              maleRadio.setText(R.string.account_male);
            }
            break;
        }

        pageIndex = 0;
        requestUsers();
        setRefreshingState(true);
        break;
    }
  }

  /**
   * Logs an analytics event naming the filter, then sends a request for page pageIndex+1 with
   * pageSize rows.
   */
  final void requestUsers() {
    PlaySameGameUserListRequest request = new PlaySameGameUserListRequest();
    if (genderFilter != noneValue) {
      switch (genderFilter) {
        case 1:
          MobclickAgent.onEvent(this, "discoversame_fiter", "man");
          break;
        case 2:
          MobclickAgent.onEvent(this, "discoversame_fiter", "woman");
          break;
      }
      // 获取特有属性
      request.getTypedParam().setGender(genderFilter);
    } else {
      MobclickAgent.onEvent(this, "discoversame_fiter", "all");
    }
    // 页面信息
    request.getPage().setCount(pageSize);
    // Pre-increment: pageIndex now names the page this request is for, which handleMessage
    // compares to 1.
    request.getPage().setIndex(++pageIndex);

    request.send(new Callback() {
      @Override
      public void onSuccess(BasePojo response) {
        PagedResult suggests = (PagedResult) response;
        // Results go through handler so that handleMessage updates the list and views.
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = successCode;
        msg.obj = suggests;
        handler.sendMessage(msg);
      }

      @Override
      public void onError(Exception e) {
        Message msg = new Message();
        msg.what = 0;
        msg.arg1 = failureCode;
        msg.obj = e;
        handler.sendMessage(msg);
      }
    });
  }

  private void toggleGenderPopup() {
    if (this.genderPopup.isShowing()) {
      this.genderPopup.dismiss();
    } else {
      this.genderPopup.showAsDropDown(findViewById(R.id.first_mixed_btn), DisplayUtil.dpToPx(this, 110),
          (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    initPage(R.layout.main_play_same_game_user, GuideMasterApp.getInstance().getResources().getString(R.string.video_tab_name_all),
        new int[]{R.drawable.go_back_selector, R.drawable.header_notice_icon_dot_selector});

    this.users = new ArrayList<UserPojo>();
    this.adapter = new SamePlayingGameAdapter(this, this.users);

    this.listView = (XListView) findViewById(R.id.listView);
    this.listView.setAdapter(this.adapter);
    this.listView.setPullRefreshEnable(false);
    this.listView.setPullLoadEnable(true);
    this.listView.setDivider(null);
    // Pull refresh on the list itself is disabled, so onRefresh is left empty; refresh goes
    // through the page-level listener below.
    this.listView.setXListViewListener(new XListViewListener() {
      @Override
      public void onRefresh() {
      }

      @Override
      public void onLoadMore() {
        // Fetches the next page, since pageIndex already points at the last one loaded.
        requestUsers();
      }
    });

    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        MobclickAgent.onEvent(PlaySameGameUserPage.this, "discoversame_list");
        // The list position is one ahead of the adapter index, so one is subtracted.
        UserPojo user = adapter.getUser(position - 1);
        PageNavigator.openUserHome(PlaySameGameUserPage.this, user);
      }
    });

    setPullRefreshListener(new PullRefreshListener() {
      @Override
      public void onRefreshStarted(View pullRefreshView) {
        // Restarts at page 1.
        pageIndex = 0;
        requestUsers();
      }
    }, new View[]{this.listView});

    // Starting from the current count means the popup shows only if there were no unread messages
    // when the page opened, or after a resync to 0.
    this.newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
    View contentView = getLayoutInflater().inflate(R.layout.popupwindow_new_msg_notice, null, true);
    // Focusable popup, 60 by 37 dp, shown beside the notice button when new messages arrive.
    this.newMsgPopup = new PopupWindow(contentView, DisplayUtil.dpToPx(this, 60), DisplayUtil.dpToPx(this, 37), true);
    this.newMsgPopup.setBackgroundDrawable(new BitmapDrawable());
    this.newMsgPopup.setOutsideTouchable(false);
    this.newMsgPopup.setAnimationStyle(R.style.PopupAnimationRight);

    this.genderPopupView = getLayoutInflater().inflate(R.layout.popupwindow_select_gender, null, true);
    this.maleRadio = (CenterRadioButton) this.genderPopupView.findViewById(R.id.male_radio);
    this.femaleRadio = (CenterRadioButton) this.genderPopupView.findViewById(R.id.female_radio);

    this.maleRadio.setOnClickListener(this);
    this.femaleRadio.setOnClickListener(this);

    this.genderPopup = new PopupWindow(this.genderPopupView, (int) getResources().getDimension(R.dimen.popup_question_width),
        ViewGroup.LayoutParams.WRAP_CONTENT, true);
    this.genderPopup.setBackgroundDrawable(new BitmapDrawable());
    // With a background set and outside touches allowed, tapping outside the gender popup
    // dismisses it.
    this.genderPopup.setOutsideTouchable(true);
    this.genderPopup.setAnimationStyle(R.style.PopupAnimationRight);

    // 注册事件接收器
    registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
    registerUiReceiver("local.FOLLOW_USER_SUCCESS_ACTION");
    registerUiReceiver("local.FOLLOW_CHANGE_ACTION");
    registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");

    // First load; pageIndex goes from 0 to 1.
    requestUsers();

    ThreadUtil.runOnMain(new Runnable() {
      @Override
      public void run() {
        setRefreshingState(true);
      }
    });
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Recomputes the title from the current filter and unread count each time the page resumes.
    refreshTitle();
  }


}
