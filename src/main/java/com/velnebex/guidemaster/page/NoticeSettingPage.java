/*
 * Shows and saves the notification settings screen: a master toggle plus voice, vibrate, reply,
 * comment and message switches, each backed by a boolean in the app's shared preferences. onCreate
 * loads the stored values into the switches before attaching this activity as their listener, so
 * loading writes nothing back. onCheckedChanged commits each change right away. Turning the master
 * toggle off greys out and unchecks the five switches without touching their stored values, and
 * turning it on restores them from preferences. The ignoreChanges flag decides whether a child
 * switch change is saved.
 */
package com.velnebex.guidemaster.page;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.widget.ScaleCheckButton;

public class NoticeSettingPage extends BaseActivity implements
		CompoundButton.OnCheckedChangeListener {
	private SharedPreferences preferences;
	private GuideMasterApp app;

	private ScaleCheckButton noticeToggle;
	private ScaleCheckButton voiceToggle;
	private ScaleCheckButton vibrateToggle;
	private ScaleCheckButton replyCheck;
	private ScaleCheckButton commentCheck;
	private ScaleCheckButton msgCheck;

	private TextView voiceText;
	private TextView vibrateText;
	private TextView typeText;
	private TextView replyText;
	private TextView commentText;
	private TextView msgText;

	/**
	 * When true, changes to the five child switches are written to preferences. It is false only
	 * while setSettingsEnabled(false) unchecks them, so that forced unchecking keeps the saved
	 * choices.
	 */
	private boolean ignoreChanges;

	/**
	 * Defaults differ: voice and vibrate start off when no value is stored, while reply, comment
	 * and message start on.
	 */
	private void loadSettings() {
		voiceToggle.setChecked(preferences.getBoolean("pref_notice_voice_open",false));
		vibrateToggle.setChecked(preferences.getBoolean("pref_notice_vibrate_open", false));
		replyCheck.setChecked(preferences.getBoolean("pref_notice_reply", true));
		commentCheck.setChecked(preferences.getBoolean("pref_notice_comment",true));
		msgCheck.setChecked(preferences.getBoolean("pref_notice_msg", true));
	}

	/**
	 * Enabling also reloads the five switches from preferences. If listeners are attached and the
	 * flag is true, the resulting callbacks write the same loaded values back.
	 */
	private void setSettingsEnabled(boolean enabled) {
		commentCheck.setEnabled(enabled);
		replyCheck.setEnabled(enabled);
		msgCheck.setEnabled(enabled);
		vibrateToggle.setEnabled(enabled);
		voiceToggle.setEnabled(enabled);

		if (enabled) {
			this.voiceText.setTextColor(getResources().getColor(R.color.black));
			this.vibrateText.setTextColor(getResources().getColor(R.color.black));
			this.typeText.setTextColor(getResources().getColor(R.color.black));
			this.commentText.setTextColor(getResources().getColor(R.color.black));
			this.replyText.setTextColor(getResources().getColor(R.color.black));
			this.msgText.setTextColor(getResources().getColor(R.color.black));

			loadSettings();
		} else {
			this.voiceText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
			this.vibrateText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
			this.typeText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
			this.commentText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
			this.replyText.setTextColor(getResources().getColor(R.color.common_fade_text_color));
			this.msgText.setTextColor(getResources().getColor(R.color.common_fade_text_color));

			// Cleared so the unchecking below is not saved: while the master toggle is off, the
			// stored choices stay as they were and come back on re-enable.
			ignoreChanges = false;

			commentCheck.setChecked(enabled);
			replyCheck.setChecked(enabled);
			msgCheck.setChecked(enabled);
			vibrateToggle.setChecked(enabled);
			voiceToggle.setChecked(enabled);

			// Set back to true afterwards, so later changes are saved again; this also leaves the
			// flag true when onCreate starts with notifications off.
			ignoreChanges = true;
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Each callback gets its own editor and commits synchronously at the end, even when
		// nothing was put.
		SharedPreferences.Editor editor = this.preferences.edit();

		switch (buttonView.getId()) {
		case R.id.notice_toggle:
			// Runs before the master value is put, so any nested callbacks from the child switches
			// commit through their own editors first.
			setSettingsEnabled(isChecked);
			editor.putBoolean("pref_notice_open", isChecked);
			break;

		case R.id.voice_toggle:
			if (ignoreChanges) {
				editor.putBoolean("pref_notice_voice_open", isChecked);
			}
			break;

		case R.id.vibrate_toggle:
			if (ignoreChanges) {
				editor.putBoolean("pref_notice_vibrate_open", isChecked);
			}
			break;

		case R.id.reply_check:
			if (ignoreChanges) {
				editor.putBoolean("pref_notice_reply", isChecked);
			}
			break;

		case R.id.comment_check:
			if (ignoreChanges) {
				editor.putBoolean("pref_notice_comment", isChecked);
			}
			break;

		case R.id.msg_check:
			if (ignoreChanges) {
				editor.putBoolean("pref_notice_msg", isChecked);
			}
			break;
		}

		editor.commit();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.first_mixed_btn: // 返回
			finish();
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.app = GuideMasterApp.getInstance();
		this.preferences = this.app.getPrefs();

		showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_notice_setting),
				R.layout.main_notice_setting, new int[] { R.drawable.go_back_selector });

		noticeToggle = (ScaleCheckButton) findViewById(R.id.notice_toggle);
		voiceToggle = (ScaleCheckButton) findViewById(R.id.voice_toggle);
		vibrateToggle = (ScaleCheckButton) findViewById(R.id.vibrate_toggle);
		commentCheck = (ScaleCheckButton) findViewById(R.id.comment_check);
		replyCheck = (ScaleCheckButton) findViewById(R.id.reply_check);
		msgCheck = (ScaleCheckButton) findViewById(R.id.msg_check);

		voiceText = (TextView) findViewById(R.id.voice_text);
		vibrateText = (TextView) findViewById(R.id.vibrate_text);
		typeText = (TextView) findViewById(R.id.type_text);
		replyText = (TextView) findViewById(R.id.reply_text);
		commentText = (TextView) findViewById(R.id.comment_text);
		msgText = (TextView) findViewById(R.id.msg_text);

		// The master toggle defaults to on when nothing is stored.
		this.noticeToggle.setChecked(preferences.getBoolean("pref_notice_open", true));
		if (this.noticeToggle.isChecked()) {
			loadSettings();
			ignoreChanges = true;
		} else {
			setSettingsEnabled(false);
		}

		// Listeners are attached only after the initial state is set, so the setChecked calls
		// above trigger no saves.
		this.commentCheck.setOnCheckedChangeListener(this);
		this.replyCheck.setOnCheckedChangeListener(this);
		this.msgCheck.setOnCheckedChangeListener(this);
		this.noticeToggle.setOnCheckedChangeListener(this);
		this.vibrateToggle.setOnCheckedChangeListener(this);
		this.voiceToggle.setOnCheckedChangeListener(this);
	}
}
