/*
 * Runs a topic search screen with three parts: an edit box whose control button reads cancel when
 * empty and search otherwise, a list of past topic searches read through SearchHistoryDao, and a
 * BrowserLayer for results. A search can start from a search_word extra, from a tap on a history
 * row, or from the control button. Each of these paths URL-encodes the text, stores it in the
 * activity's own intent as "keyword", swaps the list for the browser and then calls loadInitUri.
 * The needSaveHistory flag is shared: the text watcher sets it, and onClick saves the text once
 * and clears it.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.SearchHistoryDao;
import com.velnebex.guidemaster.io.remote.promise.pojo.SearchResult;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.SearchAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.morelist.XListView;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class TopicSearchPage extends BaseActivity {

    BrowserLayer resultBrowser;
    EditText searchEditText;
    Button controlButton;
    XListView contentListView;
    SearchAdapter resultAdapter;
    SearchHistoryDao searchHistoryDao;
    ArrayList<SearchResult> searchHistory;

    TextView noticeText;
    private ImageView deleteAllImage;
    private String searchWord;
    /**
     * True after any text change, including setText from code. A search button press saves the
     * text to history only while this is true, so repeated presses on unchanged text insert it at
     * most once.
     */
    boolean needSaveHistory;

    private GuideMasterApp app;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Optional word passed in by the caller; when it is non-empty the page opens straight into
        // results instead of the history list.
        searchWord = getIntent().getStringExtra("search_word");
        showPageWithLayoutId("", R.layout.main_topic_search);
        showLoadingView();

        // typeId 5 is written into this activity's own intent before any loadInitUri call below.
        getIntent().putExtra("typeId", 5);

        searchEditText = (EditText) findViewById(R.id.search_editText);
        controlButton = (Button) findViewById(R.id.control_btn);
        contentListView = (XListView) findViewById(R.id.content_xListView);
        resultBrowser = (BrowserLayer) findViewById(R.id.result_browser);
        deleteAllImage= (ImageView)findViewById(R.id.delete_all_image);
        noticeText = (TextView) findViewById(R.id.notice_text);

        controlButton.setOnClickListener(this);
        deleteAllImage.setOnClickListener(this);
        searchEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                needSaveHistory = true;
                // Empty text turns the button into cancel; onClick uses the same emptiness test to
                // choose between finishing and searching.
                if(s.length() > 0) {
                    controlButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_search));
                } else {
                    controlButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_cancel));
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }
        });

        // Only the result browser takes part in pull-to-refresh; the history list does not.
        setPullRefreshViews(new View[] {
                resultBrowser
        });

        /*通用搜索点击之后的显示*/
        if(!TextUtils.isEmpty(searchWord)) {
            // setText fires the watcher, so the button switches to search and needSaveHistory
            // becomes true, but the passed word itself is not written to history here.
            searchEditText.setText(searchWord);
            try {
                getIntent().putExtra("keyword", URLEncoder.encode(searchWord,
                        "utf-8"));
            } catch (UnsupportedEncodingException e) {
                // On an encoding failure only a log line is written; any earlier keyword extra
                // stays in the intent and the load below still runs.
                CrashLogger.logError("keyword(" + searchWord + ") encode error!");
            }
            resultBrowser.loadInitUri();
            contentListView.setVisibility(View.GONE);
            noticeText.setVisibility(View.GONE);
            resultBrowser.setVisibility(View.VISIBLE);
        }

        contentListView.reset();
        // History is shown in full, so load-more is turned off.
        contentListView.setPullLoadEnable(false);
        contentListView.setDivider(null);
        contentListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position,
                                    long id) {
                // position is shifted down by one before indexing the adapter, and only the
                // adapter's last index falls to the clear branch. Example: with a count of 4,
                // positions 1 to 3 open items 0 to 2, while position 4 gives index 3, which is not
                // below 3, so history is cleared.
                if(position -1 < resultAdapter.getCount() -1) {

                    SearchResult req = resultAdapter.getItemAt(position - 1);
                    searchEditText.setText(req.title);
                    // Puts the cursor after the inserted title.
                    Selection.setSelection(searchEditText.getText(), req.title.length());
                    InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    manager.hideSoftInputFromWindow(contentListView.getWindowToken(),InputMethodManager.HIDE_NOT_ALWAYS);
                    searchEditText.setError(null);
                    // The keyword is read back from the edit box, so it equals the tapped title. A
                    // history tap inserts nothing into history.
                    String keyword = searchEditText.getEditableText().toString();
                    try {
                        getIntent().putExtra("keyword", URLEncoder.encode(keyword,
                                "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        CrashLogger.logError("keyword(" + keyword + ") encode error!");
                    }
                    contentListView.setVisibility(View.GONE);
                    resultBrowser.setVisibility(View.VISIBLE);
                    resultBrowser.loadInitUri();
                } else {
                    // The in-memory list is the same instance the adapter was built with, so
                    // clearing it and notifying empties the shown rows, while the DAO clear
                    // removes the stored ones.
                    searchHistory.clear();
                    searchHistoryDao.clear();
                    resultAdapter.notifyDataSetChanged();
                    noticeText.setVisibility(View.VISIBLE);
                }
            }
        });

        app = GuideMasterApp.getInstance();
        searchHistoryDao = app.getDbManager().getSearchHistoryDao();
        // Only topic-type entries are loaded; when there are none, the notice text is shown in
        // place of rows.
        searchHistory = searchHistoryDao.findByType(SearchResult.SEARCH_TYPE_TOPIC);
        if(searchHistory.size() == 0) {
            noticeText.setVisibility(View.VISIBLE);
        }
        resultAdapter = new SearchAdapter(this, searchHistory, new ArrayList<>());
        contentListView.setAdapter(resultAdapter);
    }



    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.control_btn:
                // Empty text means the button reads cancel, so the page closes.
                if(TextUtils.isEmpty(searchEditText.getText())) {
                    // 点击取消
                    finish();
                    KeyboardUtil.hideKeyboard(this);
                } else if(TextUtils.isEmpty(searchEditText.getEditableText().toString()
                        .trim())) {
                    // Whitespace-only text is not searched; only a toast is shown.
                    Toast.makeText(
                            this,
                            GuideMasterApp.getInstance().getResources().getString(
                                    R.string.error_search_content_null), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The untrimmed text is used, so surrounding spaces are both saved and
                    // encoded.
                    String keyword = searchEditText.getEditableText().toString();
                    InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(controlButton.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                    contentListView.setAdapter(resultAdapter);
                    if(needSaveHistory) {
                        SearchResult searchRequest = new SearchResult(SearchResult.SEARCH_TYPE_TOPIC, searchEditText.getText().toString());
                        // The text is looked up by its value and the topic type first, so an
                        // existing entry is not inserted a second time.
                        if(searchHistoryDao.find(searchEditText.getText().toString(),SearchResult.SEARCH_TYPE_TOPIC) == null) {
                            searchHistoryDao.insert(searchRequest);
                        }
                        needSaveHistory = false;
                    }
                    // Hides the history list and shows the browser before the new keyword is
                    // loaded.
                    if(contentListView.getVisibility() == View.VISIBLE) {
                        contentListView.setVisibility(View.GONE);
                    }
                    if(resultBrowser.getVisibility() == View.GONE) {
                        resultBrowser.setVisibility(View.VISIBLE);
                    }

                    try {
                        getIntent().putExtra("keyword", URLEncoder.encode(keyword,
                                "utf-8"));
                    } catch (UnsupportedEncodingException e) {
                        CrashLogger.logError("keyword(" + keyword + ") encode error!");
                    }
                    resultBrowser.loadInitUri();
                }
                break;
            case R.id.delete_all_image:
                // Emptying the box fires the watcher, which turns the button back into cancel.
                searchEditText.setText("");
                break;

            default:
                break;
        }
    }
}
