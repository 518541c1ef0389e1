/*
 * Settings page for a "not faze" switch stored under pref_is_not_faze, which, while on, lists
 * recent one-to-one chats with users from the intent's "user_map" whose isFollow is 0. onCreate
 * reads the preference, places the thumb image to match it, and builds the list adapter only if
 * the switch starts on. Each toggle writes the preference at once, moves and animates the thumb,
 * and refills or empties an existing adapter. collectStrangerConversations does the filtering and
 * ordering.
 */
package com.velnebex.guidemaster.page;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMConversation;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.adapter.ConversationAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

public class NotFazeSettingPage extends BaseActivity {
    /**
     * toggleSwitch holds the checked state; toggleThumb is the image drawn over it, and a tap on
     * it is forwarded to the switch.
     */
    ToggleButton toggleSwitch;
    ImageView toggleThumb;
    boolean notFazeEnabled;

    /**
     * Map of users keyed by numeric chat user name, read from the intent only when the page opens
     * with the switch on; otherwise it and adapter stay null.
     */
    HashMap<Integer,UserPojo> userMap;
    ConversationAdapter adapter;
    private ListView listView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_not_faze_setting),
                R.layout.main_not_faze_setting, new int[]{
                        R.drawable.go_back_selector
                });

        SharedPreferences prefs = GuideMasterApp.getInstance().getPrefs();
        boolean notFaze = prefs.getBoolean("pref_is_not_faze",false);

        toggleThumb = (ImageView) findViewById(R.id.toggle_button);
        toggleSwitch = (ToggleButton) findViewById(R.id.toggle);
        listView = (ListView) findViewById(R.id.list_view);

        toggleThumb.setOnClickListener(this);
        if (notFaze) {
            notFazeEnabled = true;
            toggleSwitch.setChecked(true);
        } else {
            notFazeEnabled = false;
            toggleSwitch.setChecked(false);

        }

        boolean positive = notFazeEnabled;
        // Each branch sets both alignment rules, so the thumb's position matches the stored state
        // before any listener is attached.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleThumb.getLayoutParams();
        if (positive) {
            params.addRule(RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_LEFT, R.id.toggle);
            toggleThumb.setLayoutParams(params);
            toggleThumb.setImageResource(R.drawable.toggle_thumb);
            toggleSwitch.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        } else {
            params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.toggle);
            params.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
            toggleThumb.setLayoutParams(params);
            toggleThumb.setImageResource(R.drawable.toggle_thumb);
            toggleSwitch.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        }

        toggleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) toggleThumb.getLayoutParams();
                // The preference is written on every change, before the list is updated.
                GuideMasterApp.getInstance().getPrefs().edit().putBoolean("pref_is_not_faze",isChecked).commit();
                if (isChecked){
                    MobclickAgent.onEvent(NotFazeSettingPage.this, "message_strangersset", "open");
                    // Only a list built in onCreate is refreshed; adapter is null when the page
                    // opened with the switch off.
                    if (adapter != null) {
                        ArrayList<EMConversation> conversations = new ArrayList<EMConversation>();
                        collectStrangerConversations(conversations);
                        adapter.updateData(conversations, userMap);
                    }
                }else{
                    MobclickAgent.onEvent(NotFazeSettingPage.this, "message_strangersset", "close");
                    if (adapter != null) {
                        adapter.updateData(new ArrayList<EMConversation>(), userMap);
                    }
                }
                notFazeEnabled = isChecked;
	            if (isChecked) {
	                params.addRule(RelativeLayout.ALIGN_RIGHT, RelativeLayout.TRUE);
                    params.addRule(RelativeLayout.ALIGN_LEFT, R.id.toggle);
	                toggleThumb.setLayoutParams(params);
	                toggleThumb.setImageResource(R.drawable.toggle_thumb);
	                toggleSwitch.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
	                // The layout params move the thumb at once, and the animation starts 40 dp
	                // away and slides back to 0 over 200 ms, so the thumb appears to travel from
	                // the old side.
	                TranslateAnimation animation = new TranslateAnimation(DisplayUtil.dpToPx(NotFazeSettingPage.this, 40), 0, 0, 0);
	                animation.setDuration(200);
	                toggleThumb.startAnimation(animation);
	            } else {
	                params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.toggle);
                    params.addRule(RelativeLayout.ALIGN_LEFT, RelativeLayout.TRUE);
	                toggleThumb.setLayoutParams(params);
	                toggleThumb.setImageResource(R.drawable.toggle_thumb);
	                toggleSwitch.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
	                // Mirror of the on case: the animation starts at -40 dp so the thumb appears
	                // to slide in from the right.
	                TranslateAnimation animation = new TranslateAnimation(DisplayUtil.dpToPx(NotFazeSettingPage.this, -40), 0, 0, 0);
	                animation.setDuration(200);
	                toggleThumb.startAnimation(animation);
	            }
			}
		});

        if (notFazeEnabled) {
            ArrayList<EMConversation> conversations = new ArrayList<EMConversation>();
            // The map passed in by the opening page, cast without a check.
            userMap = (HashMap<Integer, UserPojo>) getIntent().getSerializableExtra("user_map");
            collectStrangerConversations(conversations);
            adapter = new ConversationAdapter(this, conversations, userMap);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A row tap opens a chat with the user that the adapter holds at that
                    // position.
                    final UserPojo user = adapter.getUser(position);
                    PageNavigator.openChat(NotFazeSettingPage.this,user);
                }
            });
        }
    }

    /**
     * Appends to the caller's list rather than replacing it. Empty conversations are dropped, the
     * rest are sorted newest first by last message time, and only non-group ones whose user is in
     * userMap with isFollow 0 are kept. Example: last times 100, 300 and 200 become 300, 200, 100.
     */
    private void collectStrangerConversations(ArrayList<EMConversation> conversations) {
        Hashtable<String, EMConversation> conversationHashtable = EMChatManager.getInstance().getAllConversations();
        ArrayList<EMConversation> tempConversations = new ArrayList<EMConversation>();
        for (EMConversation conversation:conversationHashtable.values()){
            // Dropping empty conversations here lets the comparator call getLastMessage on every
            // remaining entry.
            if (conversation.getAllMessages().size() != 0)
                tempConversations.add(conversation);
        }
        // newest conversation first
        Collections.sort(tempConversations, new Comparator<EMConversation>() {
            @Override
            public int compare(EMConversation conversation, EMConversation conversation2) {
                // Returning 1 when the second time is larger gives descending order, so the newest
                // conversation comes first.
                if (conversation.getLastMessage().getMsgTime() == conversation2.getLastMessage().getMsgTime()) {
                    return 0;
                } else if (conversation2.getLastMessage().getMsgTime() > conversation.getLastMessage().getMsgTime()) {
                    return 1;
                } else {
                    return -1;
                }
            }
        });
        for (int i = 0;i < tempConversations.size(); ++i){
            EMConversation conversation = tempConversations.get(i);
            if (!conversation.getIsGroup()) {
                // Chat user names must parse as integers, since Integer.valueOf throws on
                // non-numeric text; users missing from the map are skipped.
                UserPojo user = userMap.get(Integer.valueOf(conversation.getUserName()));
                if (user != null) {
                    if (user.isFollow == 0) {
                        conversations.add(conversation);
                    }
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.toggle_button:
                // performClick flips the switch's checked state, which fires the listener above.
                toggleSwitch.performClick();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws the list on return, for example after coming back from a chat opened from a row.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }
}
