/*
 * Runs a search screen with a keyword box, a four-way type picker in a popup, and a list that
 * mixes saved search history with hot searches. A search can start from the button, from a tapped
 * history row, or from a "local.SEARCH_ACTION" broadcast. Each path stores the URL-encoded keyword
 * and the numeric type as "keyword" and "typeId" extras on the activity's own intent, then calls
 * loadInitUri on the browser layer. The searchType field, the historyPending flag and the history
 * and hot-search lists are shared across these handlers. onCreate must run initData before any
 * list click can use searchAdapter.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.HotSearchDao;
import com.velnebex.guidemaster.io.db.dao.SearchHistoryDao;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.AdInfoPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.SearchAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.umeng.analytics.MobclickAgent;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;

public class SearchPage extends BaseActivity {
    private ScaleRadioButton sectionRadio;
    private ScaleRadioButton askRadio;
    private ScaleRadioButton guideRadio;
    private ScaleRadioButton findRadio;
    private HotSearchDao adInfoDao;
    private ImageView typeImage;
    private ImageView moreImage;
    private ImageView deleteAllImage;
    private View popupView;
    private PopupWindow typePopup;
    private LinearLayout searchBar;
    private GuideMasterApp app;
    /**
     * Set to true by every text change and every type pick, and cleared after a search. The next
     * button search then saves the keyword to history only when the user has changed something
     * since the last save.
     */
    boolean historyPending;
    private Animation shakeAnim;
    EditText searchEditText;
    Button controlBtn;
    SearchHistoryDao historyDao;
    SearchAdapter searchAdapter;
    XListView contentList;
    TextView noticeText;
    BrowserLayer resultBrowser;
    /**
     * Current type code as used by setSearchType and selectSearchType: 1 guide, 2 ask, 3 section,
     * 4 person. It is written into the "typeId" extra and used to filter history.
     */
    int searchType;
    /**
     * Hot-search entries. Their count decides whether the list has a leading row that item clicks
     * ignore.
     */
    ArrayList<AdInfoPojo> adInfos;
    /**
     * History rows for the current type. The list object is replaced on each type change, so the
     * adapter is handed the new list through setRecommendList.
     */
    ArrayList<SearchResult> historyItems = new ArrayList<SearchResult>();

    /**
     * These are compile-time constants, which lets handleMessage use them as switch case labels;
     * they give msg.what and msg.arg1 their meaning.
     */
    private final int resultMessage = 10;
    private final int resultSuccess = 20;
    private final int resultError = 21;

    /**
     * Starts a search from a broadcast that carries a keyword and a type label. The label is
     * compared with localized type strings, and any label that matches none of them falls back to
     * guide. The list and notice are hidden and the result browser is shown before it loads.
     */
    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);

        if (intent.getAction().equals("local.SEARCH_ACTION")) {
            String key = intent.getStringExtra("key");
            String type = intent.getStringExtra("type");

            try {
                getIntent().putExtra("keyword", URLEncoder.encode(key, "utf-8"));
            } catch (UnsupportedEncodingException e) {
                CrashLogger.logError("keyword(" + key + ") encode error!");
            }

            // The image is set here directly, not through setSearchType, so the popup radio
            // buttons are not re-checked until togglePopup next syncs them.
            if (type.equals(GuideMasterApp.getInstance().getResources().getString(R.string.search_type_section))) {
                searchType = SearchResult.SEARCH_TYPE_FORUM;
                typeImage.setImageResource(R.drawable.search_section_icon_selector);
            } else if (type.equals(GuideMasterApp.getInstance().getResources().getString(R.string.search_type_post))) {
                searchType = SearchResult.SEARCH_TYPE_POST;
                typeImage.setImageResource(R.drawable.search_question_icon_selector);
            } else if (type.equals(GuideMasterApp.getInstance().getResources().getString(R.string.search_type_find_people))) {
                searchType = SearchResult.SEARCH_TYPE_USER;
                typeImage.setImageResource(R.drawable.search_person_icon_selector);
            } else {
                searchType = SearchResult.SEARCH_TYPE_GUIDE;
                typeImage.setImageResource(R.drawable.search_guide_icon_selector);
            }

            // setText fires the TextWatcher, which sets historyPending and switches the button
            // label to search.
            searchEditText.setText(key);
            getIntent().putExtra("typeId", searchType);
            if (contentList.getVisibility() == View.VISIBLE) {
                contentList.setVisibility(View.GONE);
            }
            if (noticeText.getVisibility() == View.VISIBLE) {
                noticeText.setVisibility(View.GONE);
            }
            if (resultBrowser.getVisibility() == View.GONE) {
                resultBrowser.setVisibility(View.VISIBLE);
            }
            resultBrowser.loadInitUri();
        }
    };

    /**
     * Message 10 carries a result: arg1 20 means a PagedResult of hot searches and arg1 21 means
     * an Exception. Returning false means the message is not reported as consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case resultMessage:
                switch (msg.arg1) {
                    case resultSuccess:
                        PagedResult result = (PagedResult) msg.obj;
                        adInfos = (ArrayList<AdInfoPojo>) result.list;
                        searchAdapter.setAdList(adInfos);
                        // The list is only revealed when the browser is also hidden, so a fresh
                        // hot-search result does not cover a search already showing in the
                        // browser.
                        if (contentList.getVisibility() == View.GONE && resultBrowser.getVisibility() == View.GONE) {
                            contentList.setVisibility(View.VISIBLE);
                        }
                        if (noticeText.getVisibility() == View.VISIBLE) {
                            noticeText.setVisibility(View.GONE);
                        }
                        break;
                    case resultError:
                        Exception e = (Exception) msg.obj;
                        // A StatusException shows its own message. Otherwise the toast tells apart
                        // a missing network from a server failure.
                        if (e instanceof StatusException) {
                            Toast.makeText(this, e.getMessage().toString(), Toast.LENGTH_SHORT).show();
                        } else if (!DeviceUtil.isNetworkAvailable()) {
                            Toast.makeText(this, getText(R.string.state_network_unavailable), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
        }

        return false;
    }

    /**
     * Updates the type and its visible state without logging or reloading history. Used on
     * startup, when a history row is tapped, and when the popup is toggled.
     */
    private void setSearchType(int type) {
        searchType = type;

        // The default case shows guide but leaves searchType at the unknown value. For example, 7
        // keeps searchType 7 with the guide radio checked.
        switch (type) {
            case 1:
                typeImage.setImageResource(R.drawable.search_guide_icon_selector);
                guideRadio.setChecked(true);
                break;
            case 2:
                typeImage.setImageResource(R.drawable.search_question_icon_selector);
                askRadio.setChecked(true);
                break;
            case 3:
                typeImage.setImageResource(R.drawable.search_section_icon_selector);
                sectionRadio.setChecked(true);
                break;
            case 4:
                typeImage.setImageResource(R.drawable.search_person_icon_selector);
                findRadio.setChecked(true);
                break;
            default:
                typeImage.setImageResource(R.drawable.search_guide_icon_selector);
                guideRadio.setChecked(true);
                break;
        }
    }

    /**
     * Handles a pick from the popup: it logs an analytics event, reloads history for the chosen
     * type, and closes the popup. For a code outside 1 to 4, the event map stays empty and the
     * icon is not changed.
     */
    private void selectSearchType(final int type) {
        HashMap<String, String> map = new HashMap<String, String>();

        switch (type) {
            case 1:
                map.put("type", "guide");
                typeImage.setImageResource(R.drawable.search_guide_icon_selector);
                break;
            case 2:
                map.put("type", "ask");
                typeImage.setImageResource(R.drawable.search_question_icon_selector);
                break;
            case 3:
                map.put("type", "section");
                typeImage.setImageResource(R.drawable.search_section_icon_selector);
                break;
            case 4:
                map.put("type", "person");
                typeImage.setImageResource(R.drawable.search_person_icon_selector);
                break;
        }

        MobclickAgent.onEvent(this, "search_radio", map);
        historyPending = true;

        // Paging is turned off because the list shows only local history and hot searches here.
        contentList.setPullLoadEnable(false);
        searchType = type;
        // If the adapter already exists, only the history rows are swapped. app and historyDao are
        // filled in here if they are still null, so findByType has a DAO to use.
        if (searchAdapter != null) {
            if (app == null) {
                app = GuideMasterApp.getInstance();
                historyDao = app.getDbManager().getSearchHistoryDao();
            }
            historyItems = historyDao.findByType(searchType);
            searchAdapter.setRecommendList(historyItems);
        } else {
            initData();
        }
        typePopup.dismiss();
    }

    /**
     * Loads history for the current searchType and the stored hot searches, then builds a new
     * adapter and attaches it to the list.
     */
    private void initData() {
        app = GuideMasterApp.getInstance();
        historyDao = app.getDbManager().getSearchHistoryDao();
        historyItems = historyDao.findByType(searchType);

        adInfoDao = app.getDbManager().getHotSearchDao();
        adInfos = adInfoDao.getHotSearches();
        // The notice is only ever made visible here, never hidden. It shows when both sources are
        // empty.
        if (adInfos.size() == 0 && historyItems.size() == 0) {
            noticeText.setVisibility(View.VISIBLE);
        }

        searchAdapter = new SearchAdapter(SearchPage.this, historyItems, adInfos);
        contentList.setAdapter(searchAdapter);
    }

    /**
     * Opens or closes the type popup under the navigation bar. It then re-applies searchType so
     * the checked radio always matches the current type.
     */
    private void togglePopup() {
        if (typePopup.isShowing()) {
            typePopup.dismiss();
        } else {
            typePopup.showAsDropDown(findViewById(R.id.search_nav), 0, 0);
        }
        setSearchType(searchType);
    }

    /**
     * Builds the page, reads the starting type from the "search_type" extra (default 1), wires all
     * listeners and the popup, and loads list data. It also registers for the search broadcast.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_search), R.layout.main_search, new int[]{R.drawable.go_back_selector});
        showLoadingView();

        //get searchType from intent
        searchType = getIntent().getIntExtra("search_type", 1);

        // initialize controls
        searchEditText = (EditText) findViewById(R.id.search_editText);
        controlBtn = (Button) findViewById(R.id.control_btn);
        searchBar = (LinearLayout) findViewById(R.id.search_bar);
        typeImage = (ImageView) findViewById(R.id.type_image);
        moreImage = (ImageView) findViewById(R.id.more_image);
        noticeText = (TextView) findViewById(R.id.notice_text);
        contentList = (XListView) findViewById(R.id.content_xListView);
        resultBrowser = (BrowserLayer) findViewById(R.id.result_browser);
        deleteAllImage = (ImageView) findViewById(R.id.delete_all_image);

        // set contentList property
        contentList.reset();
        contentList.setPullLoadEnable(false);
        contentList.setDivider(null);
        // The code treats position minus one as the adapter index. When hot searches exist, index
        // 0 is skipped. The last index, count minus one, clears history, and every other index
        // reruns a history entry.
        contentList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // For example, with three hot searches, position 1 gives index 0 and is skipped,
                // and position 2 gives index 1. With five adapter items, index 4 clears history.
                if (adInfos.size() == 0 || (position - 1) != 0) {
                    if ((position - 1) < searchAdapter.getCount() - 1) {
                        MobclickAgent.onEvent(SearchPage.this, "search_history");

                        SearchResult item = searchAdapter.getItemAt(position - 1);
                        // Entries of type 3 use nickName as their text, and all other types use
                        // title. The cursor is then placed after the last character.
                        if (item.type == 3) {
                            searchEditText.setText(item.nickName);
                            setSearchType(item.type);
                            Selection.setSelection(searchEditText.getText(), item.nickName.length());
                        } else {
                            searchEditText.setText(item.title);
                            setSearchType(item.type);
                            Selection.setSelection(searchEditText.getText(), item.title.length());
                        }

                        // hide soft keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(contentList.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                        searchEditText.setError(null);
                        // The search reuses the keyword just put in the box. setText above has
                        // already set historyPending, but this path does not write history.
                        String keyword = searchEditText.getEditableText().toString();
                        try {
                            getIntent().putExtra("keyword", URLEncoder.encode(keyword, "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            CrashLogger.logError("keyword(" + keyword + ") encode error!");
                        }
                        getIntent().putExtra("typeId", searchType);

                        contentList.setVisibility(View.GONE);
                        resultBrowser.setVisibility(View.VISIBLE);
                        resultBrowser.loadInitUri();
                    } else {
                        // Clears both the in-memory rows and the stored history. The notice
                        // appears only if no hot searches remain to show.
                        historyItems.clear();
                        historyDao.clear();
                        searchAdapter.notifyDataSetChanged();
                        if (adInfos.size() == 0) {
                            noticeText.setVisibility(View.VISIBLE);
                        }
                    }
                }
            }
        });

        // set event listener
        controlBtn.setOnClickListener(this);
        typeImage.setOnClickListener(this);
        moreImage.setOnClickListener(this);
        deleteAllImage.setOnClickListener(this);

        // Only afterTextChanged does work. An empty box turns the button into cancel and any text
        // turns it into search.
        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                historyPending = true;
                if (s.length() > 0) {
                    controlBtn.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_search));
                } else {
                    controlBtn.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_cancel));
                }
            }
        });
        searchEditText.setOnClickListener(this);

        // The radio buttons live in the popup's own layout, so they are looked up on popupView,
        // not on the activity.
        popupView = getLayoutInflater().inflate(R.layout.popupwindow_search, null, true);

        guideRadio = (ScaleRadioButton) popupView.findViewById(R.id.guide);
        askRadio = (ScaleRadioButton) popupView.findViewById(R.id.ask);
        findRadio = (ScaleRadioButton) popupView.findViewById(R.id.find);
        sectionRadio = (ScaleRadioButton) popupView.findViewById(R.id.section);
        guideRadio.setOnClickListener(this);
        askRadio.setOnClickListener(this);
        findRadio.setOnClickListener(this);
        sectionRadio.setOnClickListener(this);

        // The popup is focusable and spans the full width. Giving it a background lets outside
        // touches dismiss it.
        typePopup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        typePopup.setOutsideTouchable(true);
        typePopup.setAnimationStyle(R.style.PopupAnimation);

        setSearchType(searchType);
        // Makes the result browser the view used for pull-to-refresh on this page.
        setPullRefreshViews(new View[]{resultBrowser});

        // init data
        initData();
        // The shake animation is played on the search bar when the keyword is only whitespace.
        shakeAnim = AnimationUtils.loadAnimation(SearchPage.this, R.anim.shake);
        registerUiReceiver("local.SEARCH_ACTION");
    }

    /**
     * Dispatches every click this activity registered for: the back button, search/cancel, type
     * toggles, clear text, and the four type radios.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            // The button does three things: it closes the page when the box is empty, it shakes
            // when the box holds only whitespace, and otherwise it runs a search.
            case R.id.control_btn:
                if (!TextUtils.isEmpty(searchEditText.getText())) {
                    MobclickAgent.onEvent(SearchPage.this, "search_button");
                    final String keyword = searchEditText.getEditableText().toString();
                    if (!TextUtils.isEmpty(searchEditText.getEditableText().toString().trim())) {
                        // hide keyboard
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(controlBtn.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

                        // Reattaching the adapter resets the hidden list to the current history
                        // and hot searches.
                        contentList.setAdapter(searchAdapter);
                        if (historyPending) {
                            SearchResult historyItem = new SearchResult(Integer.valueOf(searchType), searchEditText.getText().toString());
                            // The raw untrimmed text is saved, and only when no row with the same
                            // text and type exists. This keeps history free of duplicates.
                            if (historyDao.find(searchEditText.getText().toString(), searchType) == null) {
                                historyDao.insert(historyItem);
                            }
                            historyPending = false;
                        }
                        if (contentList.getVisibility() == View.VISIBLE) {
                            contentList.setVisibility(View.GONE);
                        }
                        if (resultBrowser.getVisibility() == View.GONE) {
                            resultBrowser.setVisibility(View.VISIBLE);
                        }

                        try {
                            // URL encoding turns the text into a query-safe form. For example, "a
                            // b" becomes "a+b" before it is stored as the "keyword" extra.
                            getIntent().putExtra("keyword", URLEncoder.encode(keyword, "utf-8"));
                        } catch (UnsupportedEncodingException e) {
                            CrashLogger.logError("keyword(" + keyword + ") encode error!");
                        }
                        getIntent().putExtra("typeId", searchType);
                        resultBrowser.loadInitUri();
                    } else {
                        // This branch runs when the text is non-empty but trims to nothing, such
                        // as "   ".
                        Toast.makeText(SearchPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.error_search_content_null), Toast.LENGTH_SHORT).show();
                        searchBar.startAnimation(shakeAnim);
                    }
                } else {
                    finish();
                }
                break;
            // The type icon and the more icon both open the same popup.
            case R.id.type_image:
                togglePopup();
                break;
            case R.id.more_image:
                togglePopup();
                break;
            case R.id.search_editText:
                MobclickAgent.onEvent(SearchPage.this, "search_input");
                break;
            // Emptying the box fires the TextWatcher, which turns the button back into cancel.
            case R.id.delete_all_image:
                searchEditText.setText("");
                break;
            // Radio ids map to type codes as guide 1, ask 2, section 3, find 4, matching the cases
            // in setSearchType.
            case R.id.guide:
                selectSearchType(1);
                break;
            case R.id.section:
                selectSearchType(3);
                break;
            case R.id.ask:
                selectSearchType(2);
                break;
            case R.id.find:
                selectSearchType(4);
                break;
        }
    }
}
