package com.velnebex.guidemaster.page;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.EMCallBack;
import com.easemob.chat.CmdMessageBody;
import com.easemob.chat.EMChat;
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMGroup;
import com.easemob.chat.EMGroupManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.GroupReomveListener;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.LocationMessageBody;
import com.easemob.chat.NormalFileMessageBody;
import com.easemob.chat.TextMessageBody;
import com.easemob.chat.VideoMessageBody;
import com.easemob.chat.VoiceMessageBody;
import com.easemob.exceptions.EaseMobException;
import com.easemob.util.EMLog;
import com.easemob.util.PathUtil;
import com.easemob.util.VoiceRecorder;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.easemob.activity.ImageGridActivity;
import com.velnebex.guidemaster.easemob.activity.VoiceCallActivity;
import com.velnebex.guidemaster.io.db.dao.GroupDao;
import com.velnebex.guidemaster.io.remote.promise.request.HxUserInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.request.WxChatMessageListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.JoinGroupRequest;
import com.velnebex.guidemaster.io.remote.promise.request.QuitGroupRequest;
import com.velnebex.guidemaster.io.remote.promise.request.ReportGroupRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GetGroupInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.HxAccountPojo;
import com.velnebex.guidemaster.page.adapter.ExpressionAdapter;
import com.velnebex.guidemaster.page.adapter.ExpressionPagerAdapter;
import com.velnebex.guidemaster.page.adapter.MessageAdapter;
import com.velnebex.guidemaster.page.adapter.VoicePlayer;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AlertDialog;
import com.velnebex.guidemaster.page.dialog.GroupIntroDialog;
import com.velnebex.guidemaster.page.dialog.MessageMenuDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.ui.widget.CustomGridView;
import com.velnebex.guidemaster.ui.widget.LeftRadioButton;
import com.velnebex.guidemaster.ui.widget.PasteEditText;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.ImagePathUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.util.SmileUtils;
import com.velnebex.guidemaster.util.TextUtil;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

public class GroupChatPage extends BaseActivity {

	/**
	 * Adapter index of the message whose status a resend result (request codes 5, 6, 7, 8, 10 or
	 * 14) puts back to CREATE before the list is redrawn.
	 */
	public static int messagePosition;

	/**
	 * First visible list position restored with setSelectionFromTop after a resend result,
	 * together with savedOffset, so the list keeps its place instead of jumping.
	 */
	public static int savedPosition;

	/**
	 * Pixel offset from the list top that pairs with savedPosition, in the same form that
	 * getScrollPosition returns.
	 */
	public static int savedOffset;

	/**
	 * Number of messages asked for in each server history page by fetchMessagePage; smaller than
	 * the 20-message local windows.
	 */
	private final int loadPageSize = 10;

	InputMethodManager inputMethodManager;

	ListView messageList;

	PasteEditText inputEdit;

	private View keyboardModeButton;

	private View voiceModeButton;

	private View sendButton;

	private View pressToSpeakButton;

	LinearLayout faceContainer;

	LinearLayout buttonContainer;

	private ViewPager emoticonPager;

	ProgressBar loadMoreProgress;

	private Button moreButton;

	private RelativeLayout inputBar;

	LeftRadioButton quitButton;

	NewMessageReceiver messageReceiver;

	View moreContainer;

	ClipboardManager clipboard;

	String groupId;

	private int topicId;

	/**
	 * Pre-incremented on every fetchMessagePage call, so the first server request asks for page 1,
	 * the next for page 2, and so on.
	 */
	private int pageIndex;

	/**
	 * Cleared once the server reports its last page. After that no further server pages are
	 * requested.
	 */
	boolean canLoadNewer = true;

	/**
	 * Id of the oldest local message at the time of the first server request; later requests keep
	 * sending the same id and only advance pageIndex.
	 */
	private String lastMsgId;

	/**
	 * Set after the first server request so that lastMsgId is captured only once.
	 */
	private boolean pageRequested;

	private GroupDao groupDao;

	/**
	 * Handler codes: whatResponse goes in Message.what, and responseOk or responseException in
	 * arg1, with the result or exception in obj; handleMessage switches on these.
	 */
	private final int whatResponse = 0;

	private final int responseOk = 2;

	private final int responseException = 3;

	/**
	 * Server status code that handleMessage treats as temporary: instead of leaving the page it
	 * repeats requestHxAccount 3000 ms later.
	 */
	private final int codeNotInGroup = 4000045;

	public String groupName;

	/**
	 * Page size for loadMoreGroupMsgFromDB and for the full-page test in HistoryScrollListener: a
	 * local or database page of any other size clears hasMoreHistory.
	 */
	private final int pageSize = 20;

	/**
	 * Window size for loadRecentMessages and the threshold in initChat: a conversation holding
	 * fewer local messages than this triggers a server page at startup.
	 */
	private final int historyPageSize = 20;

	/**
	 * Fourteen microphone frames built in initViews; micHandler picks one by msg.what, so any what
	 * value sent to micHandler must be 0 to 13.
	 */
	private Drawable[] recordAnimFrames;

	private PopupWindow popupWindow;

	private View popupView;

	EMConversation conversation;

	MessageAdapter messageAdapter;

	RelativeLayout joinBar;

	TextView noticeText;

	private ImageView noticeToggle;

	private View shadowView;

	private View recordingView;

	private ImageView micImage;

	private TextView recordingHint;

	private List<String> expressionNames;

	private VoiceRecorder voiceRecorder;

	PowerManager.WakeLock wakeLock;

	/**
	 * VoiceRecorder is given this handler in initViews; each message it receives swaps the
	 * microphone image to the frame at index msg.what.
	 */
	private Handler micHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			micImage.setImageDrawable(recordAnimFrames[msg.what]);
		}
	};

	GroupChangeListener groupListener;

	CmdMessageReceiver cmdReceiver;

	GuideMasterApp app;

	/**
	 * Server record for the group, with join, removal, mute, notice and display fields; null until
	 * the group info request completes, which is why exitGroup tests it for null.
	 */
	GroupInfoPojo groupInfo;

	/**
	 * Chat group fetched in loadGroup; initViews reads its owner, and onResume posts the title
	 * task only once this is set.
	 */
	EMGroup group;

	/**
	 * Camera output file chosen when the take-picture button is pressed; read back when request 18
	 * returns, to send the photo.
	 */
	private File capturedImageFile;

	/**
	 * Measured height of the notice text; used as the negative top margin that slides the notice
	 * out of sight and as the distance both notice animations travel.
	 */
	int noticeHeight;

	Animation expandAnimation;

	private Animation collapseAnimation;

	/**
	 * Flipped on every toggle click to choose which animation runs next; initViews sets it false
	 * when it shows a notice the user has not seen, and a notice command sets it true when it
	 * re-shows a hidden notice.
	 */
	boolean noticeExpanded = true;

	/**
	 * Set only once initViews has looked up the notice views; CmdMessageReceiver ignores notice
	 * commands until then because noticeText, noticeToggle and shadowView are still null.
	 */
	private boolean noticeReady;

	/**
	 * Cleared when a local or database page comes back short or empty; from then on, reaching the
	 * list top asks the server instead of local storage.
	 */
	private boolean hasMoreHistory = true;

	private boolean loadingHistory;

	/**
	 * Whether the current user owns the chat group; owners get no toast and keep the conversation
	 * when the group is destroyed or they are removed, and have the quit and report buttons
	 * hidden.
	 */
	private boolean isOwner;

	/**
	 * Receives read acknowledgements: looks up the conversation by the sender, flags the
	 * acknowledged message, and redraws the list even when neither is found.
	 */
	BroadcastReceiver ackReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// For an ordered broadcast, aborting keeps receivers registered with lower priority
			// than this page from also handling it.
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			// 获得与此消息的聊天人
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isAcked = true;
				}
			}

			messageAdapter.notifyDataSetChanged();

		}
	};

	/**
	 * Same pattern as ackReceiver for delivery receipts, setting isDelivered instead of isAcked.
	 */
	BroadcastReceiver deliveryReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			abortBroadcast();
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance()
					.getConversation(from);
			if (conversation != null) {
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isDelivered = true;
				}
			}
			messageAdapter.notifyDataSetChanged();

		}
	};

	/**
	 * new message receiver
	 */
	private final class NewMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// The broadcast is aborted before its target is checked, so while this page is
			// registered, lower-priority receivers do not get new-message broadcasts for any
			// conversation, not only this group.
			abortBroadcast();
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");

			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			// For group messages the recipient field holds the group id, so username ends up as
			// the conversation key that is compared with groupId below.
			String username = null;
			// 群聊时，这里getto()是群聊id
			if (message.getChatType() == EMMessage.ChatType.GroupChat) {
				username = message.getTo();
			} else {
				username = from;
			}

			// 如果是当前会话的消息，刷新聊天页面
			if (username.equals(groupId)) {
				// Captured before the message is added, so the list follows new messages only when
				// the user was already at the bottom; with 30 rows and row 29 visible it scrolls,
				// with row 15 as the last visible it stays put.
				boolean tail = messageList.getLastVisiblePosition() == (messageList
						.getCount() - 1);
				messageAdapter.addMessage(message);
				if (tail) {
					// 消息到达，滚动到尾部
					messageList.setSelection(messageList.getCount() - 1);
				}
			}
		}
	}

	final class GroupChangeListener extends GroupReomveListener {

		@Override
		public void onGroupDestroy(final String groupId, String userName) {
			// The group callbacks move to the UI thread before touching toasts, the conversation
			// and finish; an event for another group is ignored.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (GroupChatPage.this.groupId.equals(groupId)) {
						// Owners skip the toast and keep the conversation, but the page still
						// closes for them.
						if (!isOwner) {
							Toast.makeText(
									GroupChatPage.this,
									GuideMasterApp
											.getInstance()
											.getResources()
											.getString(
													R.string.group_destroy),
									Toast.LENGTH_SHORT).show();

							EMChatManager.getInstance().deleteConversation(
									GroupChatPage.this.groupId);
							// Local broadcast sent after the conversation is deleted; only the
							// destroy case sends it, the removal case does not.
							LocalBroadcastManager.getInstance(
									GroupChatPage.this).sendBroadcast(
									new Intent("local.UPDATE_TOPIC_LIST_ACTION"));
						}
						finish();
						KeyboardUtil.hideKeyboard(GroupChatPage.this);
					}
				}
			});
		}

		@Override
		public void onUserRemoved(final String groupId, String userName) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (GroupChatPage.this.groupId.equals(groupId)) {
						if (!isOwner) {
							Toast.makeText(
									GroupChatPage.this,
									GuideMasterApp
											.getInstance()
											.getResources()
											.getString(R.string.be_remove),
									Toast.LENGTH_SHORT).show();
							EMChatManager.getInstance().deleteConversation(
									GroupChatPage.this.groupId);
						}
						finish();
						KeyboardUtil.hideKeyboard(GroupChatPage.this);
					}
				}
			});
		}
	}

	/**
	 * command message receiver
	 */
	private final class CmdMessageReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Unlike the other receivers, this one does not abort the broadcast. The action name
			// selects mute, remove or notice handling; the three checks are separate ifs, but a
			// command body carries a single action.
			EMMessage msg = intent.getParcelableExtra("message");
			String action = ((CmdMessageBody) msg.getBody()).action;
			if ("mute".equals(action)) {
				// Mute type 1 is a group mute for one user and applies only when the uid matches
				// the current user; types 2 and 3 are account and device mutes that apply only
				// while their open time lies in the future. An unknown type or a missing value
				// (-1) leaves groupInfo unchanged.
				int type = msg.getIntAttribute("type", -1);
				if (type == 1) {
					int groupMute = msg.getIntAttribute("groupMute", -1);
					int uid = msg.getIntAttribute("uid", -1);
					if (groupMute != -1
							&& app.getCurrentUser().uid.intValue() == uid) {
						groupInfo.groupMute = groupMute;
					}
				} else if (type == 2) {
					int accountMute = msg.getIntAttribute("accountMute", -1);
					String muteDate = msg.getStringAttribute("accountOpenTime",
							"");
					if (accountMute != -1 && !TextUtils.isEmpty(muteDate)) {
						// isBeforeNow returns true for text it cannot parse, so a malformed open
						// time is ignored like a past one.
						if (!isBeforeNow(muteDate)) {
							groupInfo.accountMute = accountMute;
							groupInfo.accountOpenTime = muteDate;
						}
					}
				} else if (type == 3) {
					int deviceMute = msg.getIntAttribute("deviceMute", -1);
					String deviceOpenTime = msg.getStringAttribute(
							"deviceMuteOpenTime", "");
					if (deviceMute != -1 && !TextUtils.isEmpty(deviceOpenTime)) {
						if (!isBeforeNow(deviceOpenTime)) {
							groupInfo.deviceMute = deviceMute;
							groupInfo.deviceOpenTime = deviceOpenTime;
						}

					}
				}

			}
			if ("remove".equals(action)) {
				// Only a removal aimed at the current user acts: the conversation is deleted, the
				// SDK group is left (a failure is only logged), a local broadcast is sent, and the
				// page closes with the blacklist toast.
				boolean isRemove = msg.getBooleanAttribute("isRemove", false);
				int uid = msg.getIntAttribute("uid", -1);
				if (isRemove) {
					if (app.getCurrentUser().uid.intValue() == uid) {
						EMChatManager.getInstance().deleteConversation(groupId);
						try {
							EMGroupManager.getInstance().exitFromGroup(groupId);
						} catch (EaseMobException e) {
							CrashLogger.logError("exit from group error:"
									+ e.getMessage());
						}
						LocalBroadcastManager.getInstance(GroupChatPage.this)
								.sendBroadcast(new Intent("local.BE_REMOVED_ACTION"));

						finish();
						KeyboardUtil.hideKeyboard(GroupChatPage.this);
						Toast.makeText(
								GroupChatPage.this,
								GuideMasterApp
										.getInstance()
										.getResources()
										.getString(
												R.string.state_be_moved_to_blacklist),
								Toast.LENGTH_SHORT).show();
					}
				}
			}
			if ("notice".equals(action)) {
				// The time attribute is parsed with Long.valueOf, which throws
				// NumberFormatException for a non-numeric value; an empty time skips the command.
				String time = msg.getStringAttribute("time", "");
				String content = msg.getStringAttribute("content", "");
				if (!TextUtils.isEmpty(time)) {
					long noticeModifyTime = Long.valueOf(time);
					// The group table decides through needsNoticeUpdate whether this modify time
					// needs applying; when it does and the views exist, the notice text, groupInfo
					// and the stored time are all updated.
					if (groupDao.needsNoticeUpdate(groupId, noticeModifyTime)) {
						if (noticeReady) {
							groupInfo.notice = content;
							groupInfo.noticeModifyTime = noticeModifyTime;
							groupDao.updateNoticeTime(groupId, noticeModifyTime);
							// The content is HTML-escaped before being placed in the notice format
							// string, so markup in a notice shows as literal text while the
							// resource's own markup is rendered.
							noticeText.setText(Html.fromHtml(String.format(
									getString(R.string.topic_notice),
									TextUtils.htmlEncode(content))));
							// An empty notice hides the text, toggle and shadow only if they are
							// showing; a non-empty one re-shows them in the expanded state when
							// hidden and then remeasures for the new text.
							if (TextUtils.isEmpty(content)) {
								if (noticeToggle.getVisibility() == View.VISIBLE) {
									noticeText.setVisibility(View.GONE);
									noticeToggle.setVisibility(View.GONE);
									shadowView.setVisibility(View.GONE);
								}
							} else {
								if (noticeToggle.getVisibility() == View.GONE) {
									noticeText.setVisibility(View.VISIBLE);
									noticeToggle.setVisibility(View.VISIBLE);
									shadowView.setVisibility(View.VISIBLE);
									noticeExpanded = true;
								}
								relayoutNotice(content);
							}

						}
					}
				}
			}

		}
	}

	/**
	 * 公告变化后重新测量高度并展开
	 */
	private void relayoutNotice(final String notice) {
		// Remeasures after the new text is laid out, rebuilds the animations for the new height
		// and opens a collapsed notice so the new text is seen.
		noticeText.getViewTreeObserver().addOnGlobalLayoutListener(
				new GroupChatNoticeLayoutListener(this, notice));
	}

	/**
	 * Handles the account-request result routed through handler. On success the password and uuid
	 * are stored on the current user, saved with AvatarHelper.saveUser and used to log in; every
	 * message is still passed to the base class.
	 */
	@Override
	public boolean handleMessage(Message message) {
		switch (message.what) {
		case whatResponse: {
			int status = message.arg1;
			Object result = message.obj;
			switch (status) {
			case responseOk: {
				HxAccountPojo pojo = (HxAccountPojo) result;
				UserPojo self = app.getCurrentUser();
				self.hxPassword = pojo.getHxPassword();
				self.hxUuid = pojo.getHxUuid();
				AvatarHelper.saveUser(self);
				// 调用sdk登陆方法登陆聊天服务器
				loginChatServer(self);
				break;
			}
			case responseException: {
				Exception exception = (Exception) result;
				// A not-in-group status retries after 3000 ms with the progress dialog still
				// shown; any other failure hides the dialog and runs the error-exit task.
				if (exception instanceof StatusException
						&& ((StatusException) exception).getStatusCode() == codeNotInGroup) {
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							requestHxAccount();
						}
					}, 3000);

				} else {
					hideProgressDialog();
					new GroupChatErrorExitTask(this).run();
				}
				break;
			}
			default:
				break;
			}
			break;
		}
		default:
			break;
		}
		return super.handleMessage(message);
	}

	/**
	 * Logs into the chat service with the user's uid as the user name and the stored password; the
	 * callback object receives success or failure.
	 */
	private void loginChatServer(UserPojo self) {
		EMChatManager.getInstance().login(String.valueOf(self.uid),
				self.hxPassword, new GroupChatLoginCallback(this));
	}

	/**
	 * Asks the app server for the chat-service credentials; the result arrives in the callback
	 * object.
	 */
	private void requestHxAccount() {
		new HxUserInfoRequest()
				.send(new GroupChatMessageCallback(this));
	}

	/**
	 * The progress dialog is shown on every startup path. Login is skipped only when a password is
	 * stored, the saved is_login_hx flag is set and the SDK reports a live connection; otherwise
	 * the account is fetched when no password exists, or the stored one is used to log in.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPageWithLayoutId(
				GuideMasterApp.getInstance().getResources()
						.getString(R.string.page_title_topic), R.layout.activity_chat,
				new int[] { R.drawable.go_back_selector,
						R.drawable.button_function_selector });
		groupId = getIntent().getStringExtra("groupId");
		topicId = getIntent().getIntExtra("topicId", 0);
		app = GuideMasterApp.getInstance();
		UserPojo self = app.getCurrentUser();
		if (!TextUtils.isEmpty(self.hxPassword)
				&& GuideMasterApp.getInstance().getPrefs()
						.getBoolean("is_login_hx", false)
				&& EMChatManager.getInstance().isConnected()) {
			showDownloadProgress(false);
			requestGroupInfo();
		} else {
			showDownloadProgress(false);
			if (TextUtils.isEmpty(self.hxPassword)) {
				requestHxAccount();
			} else {
				loginChatServer(self);
			}

		}
		// Registers for group-info change broadcasts; handleBroadcast applies their field updates
		// to groupInfo.
		registerUiReceiver("local.GROUP_INFO_CHANGE_ACTION");
	}

	/**
	 * Requests the group record by the groupId and topicId from the launching intent; topicId is 0
	 * when the intent has none.
	 */
	final void requestGroupInfo() {
		GetGroupInfoRequest request = new GetGroupInfoRequest();
		request.getRequestParam().setGroupId(groupId);
		request.getRequestParam().setTopicId(topicId);
		request.send(new GroupChatInfoCallback(this));

	}

	/**
	 * Called off the UI thread once groupInfo is set. The user may have left while the request was
	 * in flight; in that case nothing further is started. loadGroup makes server calls to the chat
	 * service, and every UI step inside it is posted back through handler.
	 */
	static void refreshGroupViews(GroupChatPage page) {
		if (!page.isFinishing()) {
			page.loadGroup();
		}
	}

	/**
	 * Package-level entry points that let separate task and callback classes reach the private
	 * initChat and sendJoinMessage.
	 */
	static void startChat(GroupChatPage page) {
		page.initChat();
	}

	static void updateJoinState(GroupChatPage page, boolean join) {
		page.sendJoinMessage(join);
	}

	/**
	 * The tips the handler classes show.
	 */
	private static String text(int resId) {
		// Strings come from the application's resources rather than the activity's, so these
		// static getters need no page instance.
		return GuideMasterApp.getInstance().getResources().getString(resId);
	}

	/**
	 * Several getters share one string: request, login and error-exit failures all show
	 * state_can_not_chat, every server-down case shows state_server_is_down, and all no-network
	 * cases show network_unavailable.
	 */
	static String getJoinSuccessMessage() { return text(R.string.state_join_group_success); }
	static String getQuitSuccessMessage() { return text(R.string.state_quit_group_success); }
	static String getOperationSuccessMessage() { return text(R.string.state_report_success); }
	static String getOperationRejectedMessage() { return text(R.string.state_already_report); }
	static String getGroupFullMessage() { return text(R.string.state_group_is_full); }
	static String sendRejectedTip() { return text(R.string.state_join_group_rejected); }
	static String joinFailedTip() { return text(R.string.state_access_group_fail); }
	static String getRequestFailedMessage() { return text(R.string.state_can_not_chat); }
	static String getLoginFailedMessage() { return text(R.string.state_can_not_chat); }
	static String errorExitTip() { return text(R.string.state_can_not_chat); }
	static String getVideoPlaceholderText() { return text(R.string.video); }
	static String getAudioPlaceholderText() { return text(R.string.voice); }
	static String getJoinFailedMessage() { return text(R.string.state_server_is_down); }
	static String getQuitFailedMessage() { return text(R.string.state_server_is_down); }
	static String getOperationFailedMessage() { return text(R.string.state_server_is_down); }
	static String getLoadFailedMessage() { return text(R.string.state_server_is_down); }
	static String exitFailedTip() { return text(R.string.state_server_is_down); }
	static String sendFailedTip() { return text(R.string.state_server_is_down); }
	static String getJoinNoNetworkMessage() { return text(R.string.network_unavailable); }
	static String getQuitNoNetworkMessage() { return text(R.string.network_unavailable); }
	static String getOperationNoNetworkMessage() { return text(R.string.network_unavailable); }
	static String getLoadNoNetworkMessage() { return text(R.string.network_unavailable); }
	static String joinNoNetworkTip() { return text(R.string.network_unavailable); }
	static String exitNoNetworkTip() { return text(R.string.network_unavailable); }
	static String sendNoNetworkTip() { return text(R.string.network_unavailable); }

	/**
	 * 在后台获取环信群组，未加入时先加入
	 */
	private void loadGroup() {
		// Runs off the UI thread and posts its UI steps through handler. A blacklisted user
		// (isRemove 1) who had joined loses the conversation and leaves the SDK group, a failed
		// exit only being logged, and the page then closes with the blacklist toast; no title task
		// is posted in this branch.
		if (groupInfo.isRemove.intValue() == 1) {
			if (groupInfo.isJoin.intValue() == 1) {
				EMChatManager.getInstance().deleteConversation(groupId);
				try {
					EMGroupManager.getInstance().exitFromGroup(groupId);
				} catch (EaseMobException e) {
					CrashLogger.logError("exit from group error:"
							+ e.getMessage());
				}
			}
			handler.post(new Runnable() {

				@Override
				public void run() {
					hideProgressDialog();
					finish();
					Toast.makeText(
							GroupChatPage.this,
							GuideMasterApp.getInstance().getResources()
									.getString(R.string.state_is_in_group_blacklist),
							Toast.LENGTH_SHORT).show();
				}
			});
		} else {
			// Users who have not joined the topic are still joined to the chat group so they can
			// read it. A failed join shows a toast and closes the page, so the views are not built.
			if (groupInfo.isJoin.intValue() == 0) {
				try {
					group = EMGroupManager.getInstance().getGroupFromServer(groupId);
					EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
					// Membership is checked against the SDK's current user, and the join call runs
					// only when that user is missing from the server's member list.
					if (!group.getMembers().contains(
							EMChatManager.getInstance().getCurrentUser())) {
						try {
							EMGroupManager.getInstance().joinGroup(groupId);
						} catch (final EaseMobException e) {
							// The failure task is posted before the init task, so on the UI thread
							// it runs first.
							handler.post(new GroupChatSendFailureTask(this, e));
							CrashLogger.logError("get group or join group error:"
									+ e.getMessage());
						}
					}
					// The init task is posted only after group has been assigned, which initViews
					// needs for the owner check.
					handler.post(new GroupChatInitTask(this));
				} catch (EaseMobException e) {
					CrashLogger.logError("get group or join group error:"
							+ e.getMessage());
					handler.post(new GroupChatJoinFailureTask(this));
				}
			} else {
				try {
					// Members only need the group fetched and cached locally; a failure here posts
					// the join-failure task instead of the init task.
					group = EMGroupManager.getInstance().getGroupFromServer(groupId);
					EMGroupManager.getInstance().createOrUpdateLocalGroup(group);
					handler.post(new GroupChatInitTask(this));
				} catch (EaseMobException e) {
					CrashLogger.logError("get group error:" + e.getMessage());
					handler.post(new GroupChatJoinFailureTask(this));
				}
			}
			// Posted after the init runnables, so the progress dialog is hidden and the title
			// shown only after they have run.
			handler.post(new GroupChatTitleRefreshTask(this));
		}
	}

	/**
	 * 初始化会话、消息列表及广播接收者
	 */
	private void initChat() {
		// Static reference to the page while its chat is running, cleared in onDestroy.
		instance = this;
		emoticonsNormal.setOnClickListener(this);
		emoticonsChecked.setOnClickListener(this);
		clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Keeps the soft keyboard closed when the screen opens.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		// Dim-screen wake lock acquired when a recording starts and released on touch-up, on a
		// recording error and in onPause.
		wakeLock = ((PowerManager) getSystemService(Context.POWER_SERVICE))
				.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
		findViewById(R.id.container_voice_call).setVisibility(View.GONE);
		conversation = EMChatManager.getInstance().getConversation(groupId);
		// With fewer than 20 local messages a server page is requested with scrollToEnd true; for
		// example 5 local messages start a request, 25 do not.
		if (conversation.getMsgCount() < historyPageSize) {
			loadMoreProgress.setVisibility(View.VISIBLE);
			fetchMessagePage(true);
		}
		conversation.resetUnreadMsgCount();
		// Sorting by time puts index order in time order, which loadRecentMessages relies on when
		// it takes the highest indices as the newest window.
		Collections.sort(conversation.getAllMessages(), new GroupChatMessageTimeComparator(this));
		// messageAdapter is still null here, so loadRecentMessages returns the newest 20 messages,
		// or all of them if there are fewer.
		messageAdapter = new MessageAdapter(this, groupId, loadRecentMessages());
		messageList.setAdapter(messageAdapter);
		// The scroll listener reads messageAdapter, so it is attached only after the adapter
		// exists.
		messageList.setOnScrollListener(new HistoryScrollListener());
		int count = messageList.getCount();
		if (count > 0) {
			messageList.setSelection(count - 1);
		}
		messageList.setOnTouchListener(new GroupChatListTouchListener(this));
		messageReceiver = new NewMessageReceiver();
		IntentFilter messageFilter = new IntentFilter(EMChatManager
				.getInstance().getNewMessageBroadcastAction());
		// All four receivers use priority 5, so for ordered broadcasts they run before receivers
		// of lower priority and can abort them.
		messageFilter.setPriority(5);
		registerReceiver(messageReceiver, messageFilter);
		cmdReceiver = new CmdMessageReceiver();
		IntentFilter cmdFilter = new IntentFilter(EMChatManager.getInstance()
				.getCmdMessageBroadcastAction());
		cmdFilter.setPriority(5);
		registerReceiver(cmdReceiver, cmdFilter);
		IntentFilter ackFilter = new IntentFilter(EMChatManager.getInstance()
				.getAckMessageBroadcastAction());
		ackFilter.setPriority(5);
		registerReceiver(ackReceiver, ackFilter);
		IntentFilter deliveryFilter = new IntentFilter(EMChatManager
				.getInstance().getDeliveryAckMessageBroadcastAction());
		deliveryFilter.setPriority(5);
		registerReceiver(deliveryReceiver, deliveryFilter);
		groupListener = new GroupChangeListener();
		EMGroupManager.getInstance().addGroupChangeListener(groupListener);
		// 转发消息
		String forwardMsgId = getIntent().getStringExtra("forward_msg_id");
		// A forward_msg_id extra re-sends that message here: text through sendTextMessage, an
		// image through its local file or, when that file is gone, the thumbnail path built from
		// it; other types are skipped. Both sends still pass checkCanSend.
		if (forwardMsgId != null) {
			EMMessage forwardMsg = EMChatManager.getInstance().getMessage(
					forwardMsgId);
			EMMessage.Type type = forwardMsg.getType();
			switch (type) {
			case TXT:
				sendTextMessage(((TextMessageBody) forwardMsg.getBody())
						.getMessage());
				break;
			case IMAGE: {
				String localUrl = ((ImageMessageBody) forwardMsg.getBody())
						.getLocalUrl();
				if (localUrl != null) {
					sendImageMessage(!new File(localUrl).exists() ? ImagePathUtil
							.buildThumbnailPath(localUrl) : localUrl);
				}
				break;
			}
			default:
				break;
			}
		}
		// Called last, after all four receivers and the group listener are registered.
		EMChat.getInstance().setAppInited();
	}

	protected final void initViews() {

		// Ownership compares the group owner with the current uid as a string, and must be set
		// before initPopupWindow, which hides quit and report for owners.
		isOwner = group.getOwner().equals(
				String.valueOf(GuideMasterApp.getInstance().getCurrentUser().uid));
		// At most one mute toast is shown, checked in the order device, account, group; device and
		// account mutes count only while their open time is still ahead, and a group mute only for
		// members.
		if (groupInfo.deviceMute.intValue() == 1
				&& !isBeforeNow(groupInfo.deviceOpenTime)) {

			Toast.makeText(
					GroupChatPage.this,
					getString(R.string.state_mute_by_manager_device,
							groupInfo.deviceOpenTime), Toast.LENGTH_SHORT)
					.show();
		} else if (groupInfo.accountMute.intValue() == 1
				&& !isBeforeNow(groupInfo.accountOpenTime)) {
			Toast.makeText(
					GroupChatPage.this,
					getString(R.string.state_mute_by_manager,
							groupInfo.accountOpenTime), Toast.LENGTH_SHORT)
					.show();
		} else if (groupInfo.groupMute.intValue() == 1
				&& groupInfo.isJoin.intValue() == 1) {
			Toast.makeText(
					GroupChatPage.this,
					GuideMasterApp
							.getInstance()
							.getResources()
							.getString(
									R.string.state_mute_by_host),
					Toast.LENGTH_SHORT).show();
		}
		initPopupWindow();
		this.recordingView = findViewById(R.id.recording_container);
		this.micImage = (ImageView) findViewById(R.id.mic_image);
		this.recordingHint = (TextView) findViewById(R.id.recording_hint);
		this.messageList = (ListView) findViewById(R.id.list);
		this.inputEdit = (PasteEditText) findViewById(R.id.et_sendmessage);
		this.keyboardModeButton = findViewById(R.id.btn_set_mode_keyboard);
		this.inputBar = (RelativeLayout) findViewById(R.id.edittext_layout);
		this.voiceModeButton = findViewById(R.id.btn_set_mode_voice);
		this.sendButton = findViewById(R.id.btn_send);
		this.pressToSpeakButton = findViewById(R.id.btn_press_to_speak);
		this.emoticonPager = (ViewPager) findViewById(R.id.vPager);
		this.faceContainer = (LinearLayout) findViewById(R.id.ll_face_container);
		this.buttonContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
		this.emoticonsNormal = (ImageView) findViewById(R.id.iv_emoticons_normal);
		this.emoticonsChecked = (ImageView) findViewById(R.id.iv_emoticons_checked);
		this.loadMoreProgress = (ProgressBar) findViewById(R.id.pb_load_more);
		this.moreButton = (Button) findViewById(R.id.btn_more);

		this.emoticonsNormal.setVisibility(View.VISIBLE);
		this.emoticonsChecked.setVisibility(View.INVISIBLE);
		this.moreContainer = findViewById(R.id.more);
		this.inputBar.setBackgroundResource(R.drawable.input_bar_bg_normal);
		this.joinBar = (RelativeLayout) findViewById(R.id.join_relative);

		// Non-members see the join bar; nothing here makes it visible for members.
		if (groupInfo.isJoin.intValue() == 0) {
			this.joinBar.setVisibility(View.VISIBLE);
		}
		findViewById(R.id.join_btn).setOnClickListener(this);
		groupDao = app.getDbManager().getGroupDao();
		boolean firstVisit;
		// A first visit means no group-table row, or a row whose is_in column is 0 or less; then
		// the introduction dialog is shown, and the row is marked or inserted so later visits skip
		// it.
		if (!this.groupDao.exists(groupId)) {
			firstVisit = true;
		} else {
			Cursor cursor = groupDao.getReadableDb().query("group_data",
					new String[] { "is_in" }, "group_id=?",
					new String[] { groupId }, null, null, null);
			cursor.moveToFirst();
			firstVisit = cursor.getInt(0) <= 0;
			cursor.close();
		}
		if (firstVisit && !TextUtils.isEmpty(groupInfo.introduction)) {
			GroupIntroDialog dialog = new GroupIntroDialog(this,
					groupInfo.groupLogo, groupInfo.introduction);
			dialog.show();
			if (groupDao.exists(groupId)) {
				groupDao.markIn(groupId);
			} else {
				groupDao.insertGroup(groupId, 0L);
			}
		}
		noticeText = (TextView) findViewById(R.id.notice_text);
		noticeToggle = (ImageView) findViewById(R.id.control_image);
		noticeToggle.setOnClickListener(this);
		shadowView = findViewById(R.id.shadow);
		boolean noticeNeedsUpdate = false;
		// A server notice time goes through needsNoticeUpdate; when that reports a change, the row
		// is created or its time updated, and the flag decides how the notice is first shown
		// below.
		if (groupInfo.noticeModifyTime != null) {
			noticeNeedsUpdate = groupDao.needsNoticeUpdate(groupId,
					groupInfo.noticeModifyTime.longValue());
			if (noticeNeedsUpdate) {
				if (!groupDao.exists(groupId)) {
					groupDao.insertGroup(groupId, groupInfo.noticeModifyTime);
				} else {
					groupDao.updateNoticeTime(groupId,
							groupInfo.noticeModifyTime.longValue());
				}
			}
		}

		noticeReady = true;
		// An unseen notice opens expanded with the fold icon and shadow; a seen one is measured
		// and then hidden above its own top by a negative margin equal to its height, with only
		// the toggle left to bring it back.
		if (!TextUtils.isEmpty(groupInfo.notice)) {
			noticeText.setText(Html.fromHtml(String.format(
					getString(R.string.topic_notice),
					TextUtils.htmlEncode(groupInfo.notice))));
			if (noticeNeedsUpdate) {
				noticeToggle
						.setImageResource(R.drawable.group_fold_icon_selector);
				noticeText.setVisibility(View.VISIBLE);
				noticeToggle.setVisibility(View.VISIBLE);
				shadowView.setVisibility(View.VISIBLE);
				noticeExpanded = false;
				// The listener removes itself on its first call, so the height is read once, after
				// the text has been laid out, rather than before any measure pass.
				noticeText.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								noticeText.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
								noticeHeight = noticeText.getMeasuredHeight();

							}
						});
			} else {
				noticeText.getViewTreeObserver().addOnGlobalLayoutListener(
						new ViewTreeObserver.OnGlobalLayoutListener() {

							@Override
							public void onGlobalLayout() {
								noticeText.getViewTreeObserver()
										.removeGlobalOnLayoutListener(this);
								noticeHeight = noticeText.getMeasuredHeight();
								RelativeLayout.LayoutParams v = (RelativeLayout.LayoutParams) noticeText
										.getLayoutParams();
								v.topMargin = -noticeHeight;
								noticeText.setLayoutParams(v);
								noticeText.requestLayout();

							}
						});
				noticeText.setVisibility(View.VISIBLE);
				noticeToggle.setVisibility(View.VISIBLE);
			}
			// Both animations read noticeHeight when they run, so a height measured later by the
			// layout listener is still used.
			initNoticeAnimation();
		}

		// 动画资源文件,用于录制语音时
		recordAnimFrames = new Drawable[] {
				getResources().getDrawable(R.drawable.record_animate_01),
				getResources().getDrawable(R.drawable.record_animate_02),
				getResources().getDrawable(R.drawable.record_animate_03),
				getResources().getDrawable(R.drawable.record_animate_04),
				getResources().getDrawable(R.drawable.record_animate_05),
				getResources().getDrawable(R.drawable.record_animate_06),
				getResources().getDrawable(R.drawable.record_animate_07),
				getResources().getDrawable(R.drawable.record_animate_08),
				getResources().getDrawable(R.drawable.record_animate_09),
				getResources().getDrawable(R.drawable.record_animate_10),
				getResources().getDrawable(R.drawable.record_animate_11),
				getResources().getDrawable(R.drawable.record_animate_12),
				getResources().getDrawable(R.drawable.record_animate_13),
				getResources().getDrawable(R.drawable.record_animate_14), };

		// 表情list
		expressionNames = new ArrayList<String>();
		// Names ee_1 to ee_35; createExpressionPage puts the first 20 on page 1 and the remaining
		// 15 on page 2, each page followed by a delete key.
		for (int i = 1; i <= 35; i++) {
			expressionNames.add("ee_" + i);
		}

		// 表情gridview
		List<View> expressionPages = new ArrayList<View>();
		View page1 = createExpressionPage(1);
		View page2 = createExpressionPage(2);
		expressionPages.add(page1);
		expressionPages.add(page2);
		emoticonPager.setAdapter(new ExpressionPagerAdapter(expressionPages));

		inputBar.requestFocus();

		// The recorder reports to micHandler, which swaps the microphone frames shown in the
		// recording overlay.
		voiceRecorder = new VoiceRecorder(micHandler);
		pressToSpeakButton.setOnTouchListener(new VoiceTouchListener());

		inputEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputBar.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					inputBar.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}

			}
		});

		inputEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				inputBar.setBackgroundResource(R.drawable.input_bar_bg_active);
				moreContainer.setVisibility(View.GONE);
				emoticonsNormal.setVisibility(View.VISIBLE);
				emoticonsChecked.setVisibility(View.INVISIBLE);
				faceContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
			}
		});

		// Swaps the more button for the send button as soon as the input has text, and back when
		// it is emptied.
		inputEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				if (!TextUtils.isEmpty(s)) {
					moreButton.setVisibility(View.GONE);
					sendButton.setVisibility(View.VISIBLE);
				} else {
					moreButton.setVisibility(View.VISIBLE);
					sendButton.setVisibility(View.GONE);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

	}

	@Override
	protected void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		// Applies one changed field, named by the field extra, to groupInfo; categoryId and gameId
		// go through Integer.valueOf, which throws NumberFormatException for a non-numeric value.
		// A notice change updates the text but not its visibility or height.
		if (action.equals("local.GROUP_INFO_CHANGE_ACTION")) {
			String value = intent.getStringExtra("value");
			String field = intent.getStringExtra("field");
			if ("title".equals(field)) {
				this.setTitleText(value);
				groupInfo.title = value;
			} else if ("introduction".equals(field)) {
				groupInfo.introduction = value;
			} else if ("categoryId".equals(field)) {
				groupInfo.categoryId = Integer.valueOf(value);
			} else if ("gameId".equals(field)) {
				groupInfo.gameId = Integer.valueOf(value);
			} else if ("notice".equals(field)) {
				groupInfo.notice = value;
				noticeText.setText(Html.fromHtml(String.format(getString(R.string.topic_notice), TextUtils.htmlEncode(value))));
			} else if ("logoId".equals(field)) {
				// The logo comes from the groupLogo extra rather than value, and an empty string
				// leaves the current logo.
				String logo = intent.getStringExtra("groupLogo");
				if (!"".equals(logo)) {
					groupInfo.groupLogo = logo;
				}
			}
		}

	}

	public void back(View view) {
		finish();
		KeyboardUtil.hideKeyboard(this);
	}

	/**
	 * 获取Position
	 */
	public final int[] getScrollPosition() {
		// Returns the first visible position and the pixel top of the first child, 0 when no child
		// exists; the pair fits setSelectionFromTop, as used with savedPosition and savedOffset.
		int position = messageList.getFirstVisiblePosition();
		View cellView = messageList.getChildAt(0);
		int top = (cellView == null) ? 0 : cellView.getTop();
		return new int[] { position, top };
	}

	/**
	 * 获取groupId
	 */
	public final String getGroupId() {
		return groupId;
	}

	/**
	 * Jumps to the last message and closes the more panel if it is open.
	 */
	public void editClick(View view) {
		if (messageList != null) {
			messageList.setSelection(messageList.getCount() - 1);
		}
		if (moreContainer != null && moreContainer.getVisibility() == View.VISIBLE) {
			moreContainer.setVisibility(View.GONE);
			emoticonsNormal.setVisibility(View.VISIBLE);
			emoticonsChecked.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * Opens a confirmation dialog; a RESULT_OK for request 2 clears the conversation and the
	 * adapter in onActivityResult.
	 */
	public void emptyHistory(View view) {
		Intent intent = new Intent(GroupChatPage.this, AlertDialog.class)
				.putExtra("titleIsCancel", true).putExtra("msg", "是否清空所有聊天记录")
				.putExtra("cancel", true);
		startActivityForResult(intent, 2);
	}

	public void more(View view) {
		// Three states: a closed panel opens on the button grid with the keyboard hidden, an open
		// emoji panel switches to the button grid, and an open button grid closes.
		if (moreContainer != null && moreContainer.getVisibility() == View.GONE) {
			System.out.println("more gone");
			hideKeyboard();
			moreContainer.setVisibility(View.VISIBLE);
			buttonContainer.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.GONE);
		} else if (faceContainer.getVisibility() == View.VISIBLE) {
			faceContainer.setVisibility(View.GONE);
			buttonContainer.setVisibility(View.VISIBLE);
			emoticonsNormal.setVisibility(View.VISIBLE);
			emoticonsChecked.setVisibility(View.INVISIBLE);
		} else {
			moreContainer.setVisibility(View.GONE);
		}
	}

	/**
	 * 显示语音图标按钮
	 */
	public void setModeVoice(View view) {
		// Voice mode hides the text bar, the panel and the pressed button, and shows
		// press-to-speak with the keyboard button; send is hidden so only the more button remains.
		hideKeyboard();
		inputBar.setVisibility(View.GONE);
		moreContainer.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		keyboardModeButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		moreButton.setVisibility(View.VISIBLE);
		pressToSpeakButton.setVisibility(View.VISIBLE);
		emoticonsNormal.setVisibility(View.VISIBLE);
		emoticonsChecked.setVisibility(View.INVISIBLE);
		buttonContainer.setVisibility(View.VISIBLE);
		faceContainer.setVisibility(View.GONE);

	}

	/**
	 * 显示键盘图标
	 */
	public void setModeKeyboard(View view) {
		inputBar.setVisibility(View.VISIBLE);
		moreContainer.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		voiceModeButton.setVisibility(View.VISIBLE);
		inputEdit.requestFocus();
		pressToSpeakButton.setVisibility(View.GONE);
		// The send or more button is restored to match whatever text the input still holds.
		if (TextUtils.isEmpty(inputEdit.getText())) {
			moreButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.GONE);
		} else {
			moreButton.setVisibility(View.GONE);
			sendButton.setVisibility(View.VISIBLE);
		}

	}

	/**
	 * 按住说话listener
	 */
	final class VoiceTouchListener implements View.OnTouchListener {
		/**
		 * Press starts a recording, dragging above the button (y below 0) switches the hint to
		 * release-to-cancel, and release either discards or sends. Returning true on press is what
		 * keeps the move and up events coming.
		 */
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			boolean handled = false;
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Without an SD card nothing starts and false is returned, so the rest of that
				// gesture is not delivered here.
				if (!DeviceUtil.isSdCardMounted()) {
					Toast.makeText(GroupChatPage.this,
							GuideMasterApp.getInstance().getResources().getString(R.string.need_sd_card_to_send_voice),
							Toast.LENGTH_SHORT).show();
					break;
				}
				try {
					v.setPressed(true);
					wakeLock.acquire();
					// Playback is stopped first so the recorder and the player are not running at
					// once.
					if (VoicePlayer.playing) {
						VoicePlayer.current.stopPlaying();
					}
					recordingView.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, groupId,
							getApplicationContext());
					handled = true;
				} catch (Exception e) {
					e.printStackTrace();
					// A failed start undoes each step: pressed state, wake lock, partial recording
					// and overlay.
					v.setPressed(false);
					if (wakeLock.isHeld()) {
						wakeLock.release();
					}
					if (voiceRecorder != null) {
						voiceRecorder.discardRecording();
					}
					recordingView.setVisibility(View.INVISIBLE);
					Toast.makeText(GroupChatPage.this, R.string.recoding_fail,
							Toast.LENGTH_SHORT).show();
					return false;
				}

				break;
			case MotionEvent.ACTION_MOVE: {
				if (event.getY() < 0) {
					recordingHint.setText(getString(R.string.release_to_cancel));
					recordingHint
							.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				handled = true;
				break;
			}
			case MotionEvent.ACTION_UP:

				v.setPressed(false);
				recordingView.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld()) {
					wakeLock.release();
				}
				// Releasing above the button's top edge discards the recording.
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();

				} else {
					// stop recording and send voice file
					try {
						int length = voiceRecorder.stopRecoding();
						// stopRecoding's result picks the outcome: a positive length is sent,
						// -1011 shows the recording-permission toast, and 0 or any other value
						// shows the too-short toast.
						if (length > 0) {
							sendVoiceMessage(
									voiceRecorder.getVoiceFilePath(),
									voiceRecorder.getVoiceFileName(groupId),
									length);
						} else if (length == -1011) {
							Toast.makeText(getApplicationContext(),
									GuideMasterApp.getInstance().getResources().getString(R.string.need_record_authority),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(),
									GuideMasterApp.getInstance().getResources().getString(R.string.record_time_too_short),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(GroupChatPage.this,
								GuideMasterApp.getInstance().getResources().getString(R.string.send_error),
								Toast.LENGTH_SHORT).show();
					}
				}
				handled = true;
				break;
			// Any other action, such as a cancel, hides the overlay and discards the recording.
			default:
				recordingView.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null) {
					voiceRecorder.discardRecording();
				}
				break;
			}
			return handled;
		}
	}

	/**
	 * 获取表情的gridview的子view
	 */
	private View createExpressionPage(int i) {
		// Builds one emoji page from a slice of expressionNames plus a trailing delete key; a page
		// number other than 1 or 2 gets only the delete key.
		View gridView = View.inflate(this, R.layout.expression_gridview, null);
		CustomGridView gv = (CustomGridView) gridView
				.findViewById(R.id.gridview);
		List<String> list = new ArrayList<String>();
		if (i == 1) {
			list.addAll(expressionNames.subList(0, 20));
		} else if (i == 2) {
			list.addAll(expressionNames.subList(20, expressionNames.size()));
		}
		list.add("delete_expression");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(this,
				list);
		gv.setAdapter(expressionAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String filename = expressionAdapter.getItem(position);
				try {
					// Taps are ignored in voice mode, where keyboardModeButton is visible and the
					// text bar is hidden.
					if (keyboardModeButton.getVisibility() != View.VISIBLE) {

						if (filename != "delete_expression") { // 不是删除键，显示表情
							// 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
							Class clz = Class
									.forName("com.velnebex.guidemaster.util.SmileUtils");
							// Looks up a public static field named after the tapped item in
							// SmileUtils and appends its value rendered as a smiley.
							Field field = clz.getField(filename);
							inputEdit.append(SmileUtils.getSmiledText(
									GroupChatPage.this,
									(String) field.get(null)));
						} else { // 删除文字或者表情
							if (!TextUtils.isEmpty(inputEdit.getText())) {

								// Delete works back from the cursor: if the text before it
								// contains '[' and the span from the last '[' to the cursor is a
								// known emoticon key, that whole span goes, otherwise one
								// character. For example, with the cursor at 5 in "ab[x]",
								// positions 2 to 5 are removed when "[x]" is a key, or just 4 to 5
								// when it is not.
								int selectionStart = inputEdit
										.getSelectionStart();// 获取光标的位置
								// A cursor at position 0 leaves the text unchanged.
								if (selectionStart > 0) {
									String body = inputEdit.getText()
											.toString();
									String tempStr = body.substring(0,
											selectionStart);
									int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
									if (i != -1) {
										CharSequence cs = tempStr.substring(i,
												selectionStart);
										if (SmileUtils.containsKey(cs
												.toString())) {
											inputEdit
													.getEditableText()
													.delete(i, selectionStart);
										} else {
											inputEdit.getEditableText().delete(
													selectionStart - 1,
													selectionStart);
										}
									} else {
										inputEdit
												.getEditableText()
												.delete(selectionStart - 1,
														selectionStart);
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}

			}
		});
		return gridView;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		instance = null;
		// The listener and receivers exist only if initChat ran; unregistering a receiver that was
		// never registered throws, and the try blocks swallow that.
		if (groupListener != null) {
			EMGroupManager.getInstance().removeGroupChangeListener(
					groupListener);
		}
		try {
			unregisterReceiver(messageReceiver);
			messageReceiver = null;
			unregisterReceiver(cmdReceiver);
			cmdReceiver = null;
		} catch (Exception e) {
		}

		try {
			unregisterReceiver(ackReceiver);
			ackReceiver = null;
			unregisterReceiver(deliveryReceiver);
			deliveryReceiver = null;
		} catch (Exception e) {
		}

	}

	/**
	 * 返回
	 */
	@Override
	public void onBackPressed() {
		// An open panel closes first, with the emoji buttons reset; only otherwise does the page
		// go back.
		if (moreContainer.getVisibility() == View.VISIBLE) {
			moreContainer.setVisibility(View.GONE);
			emoticonsNormal.setVisibility(View.VISIBLE);
			emoticonsChecked.setVisibility(View.INVISIBLE);
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key is consumed here and sent to exitGroup, so a reader who never joined leaves
		// the SDK group before the page closes.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitGroup();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		String newGroupId = intent.getStringExtra("groupId");
		// The same group keeps this page; a different group closes it and starts a fresh page with
		// the new intent.
		if (groupId.equals(newGroupId)) {
			super.onNewIntent(intent);
		} else {
			finish();
			KeyboardUtil.hideKeyboard(this);
			startActivity(intent);
		}
	}

	public static GroupChatPage instance = null;

	ImageView emoticonsNormal;

	ImageView emoticonsChecked;

	/**
	 * Expand moves the top margin from -noticeHeight to 0 and collapse from 0 to -noticeHeight,
	 * each over 300 ms; with a 120 px notice the margin is -60 halfway through either one.
	 */
	final void initNoticeAnimation() {
		expandAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				RelativeLayout.LayoutParams v = (RelativeLayout.LayoutParams) noticeText
						.getLayoutParams();
				v.topMargin = (int) (-noticeHeight + noticeHeight
						* interpolatedTime);
				noticeText.setLayoutParams(v);
			}
		};
		expandAnimation.setDuration(300);
		expandAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The shadow appears when expanding starts and is hidden once collapsing ends.
				shadowView.setVisibility(View.VISIBLE);

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				noticeToggle
						.setImageResource(R.drawable.group_fold_icon_selector);

			}
		});

		collapseAnimation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime,
					Transformation t) {

				RelativeLayout.LayoutParams v = (RelativeLayout.LayoutParams) noticeText
						.getLayoutParams();
				v.topMargin = (int) (-noticeHeight * interpolatedTime);
				noticeText.setLayoutParams(v);

			}
		};
		collapseAnimation.setDuration(300);
		collapseAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {

			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				noticeToggle
						.setImageResource(R.drawable.group_unfold_icon_selector);
				shadowView.setVisibility(View.GONE);

			}
		});
	}

	@Override
	public void onClick(View view) {

		// Routes every click this page is registered for; the menu entries close the popup again
		// with toggleMorePopup after acting.
		int id = view.getId();
		if (id == R.id.btn_send) {
			if (inputEdit != null) {
				sendTextMessage(inputEdit.getText().toString());

			}
		} else if (id == R.id.btn_take_picture) { // 照相获取图片
			MobclickAgent.onEvent(this, "topicinfo_more", "tp");
			if (!DeviceUtil.isSdCardMounted()) {
				Toast.makeText(getApplicationContext(),
						GuideMasterApp.getInstance().getResources().getString(R.string.can_not_take_photo), Toast.LENGTH_SHORT).show();
			} else {
				// The photo file name joins the user's nickname and the current milliseconds under
				// the SDK image path; its folder is created before the camera is asked to write
				// there.
				capturedImageFile = new File(PathUtil.getInstance().getImagePath(),
						GuideMasterApp.getInstance().getCurrentUser().nickName + System.currentTimeMillis()
								+ ".jpg");
				capturedImageFile.getParentFile().mkdirs();
				startActivityForResult(
						new Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(
								MediaStore.EXTRA_OUTPUT, Uri.fromFile(capturedImageFile)),
						18);
			}
		} else if (id == R.id.btn_picture) { // 图库选择图片
			MobclickAgent.onEvent(this, "topicinfo_more", "image");
			Intent intent;
			// Below API 19 the gallery is opened with GET_CONTENT filtered to images, otherwise
			// with PICK on the external images provider; both return as request 19.
			if (Build.VERSION.SDK_INT < 19) {
				intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");

			} else {
				intent = new Intent(Intent.ACTION_PICK,
						MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

			}
			startActivityForResult(intent, 19);
		} else if (id == R.id.iv_emoticons_normal) {
			// The emoji button opens the panel on the emoji pages and hides the keyboard; the
			// checked button switches back to the button grid and closes the panel.
			moreContainer.setVisibility(View.VISIBLE);
			emoticonsNormal.setVisibility(View.INVISIBLE);
			emoticonsChecked.setVisibility(View.VISIBLE);
			buttonContainer.setVisibility(View.GONE);
			faceContainer.setVisibility(View.VISIBLE);
			hideKeyboard();
		} else if (id == R.id.iv_emoticons_checked) {
			emoticonsNormal.setVisibility(View.VISIBLE);
			emoticonsChecked.setVisibility(View.INVISIBLE);
			buttonContainer.setVisibility(View.VISIBLE);
			faceContainer.setVisibility(View.GONE);
			moreContainer.setVisibility(View.GONE);

		}
		else if (id == R.id.btn_video) {
			MobclickAgent.onEvent(this, "topicinfo_more", "video");
			Intent intent = new Intent(this, ImageGridActivity.class);
			startActivityForResult(intent, 23);
		} else if (id == R.id.btn_voice_call) {
			// A voice call is started only while the SDK reports a connection.
			if (!EMChatManager.getInstance().isConnected()) {
				Toast.makeText(this,
						GuideMasterApp.getInstance().getResources().getString(R.string.not_connect_to_service),
						Toast.LENGTH_SHORT).show();
			} else {
				startActivity(new Intent(this, VoiceCallActivity.class)
						.putExtra("username", groupId).putExtra("isComingCall",
								false));
			}
		} else if (id == R.id.introduce_btn) {
			// Local copies shadow the fields; the intro page gets a GroupInfo built from groupInfo
			// and opens with no animation.
			String groupId = group.getGroupId();
			boolean isOwner = this.isOwner;
			GroupInfoPojo groupInfo = this.groupInfo;
			Intent intent = new Intent(this, TopicIntroductionPage.class);
			intent.putExtra("groupId", groupId);
			intent.putExtra("isOwner", isOwner);
			intent.putExtra(
					"groupInfo",
					new GroupInfo(groupInfo.categoryId, groupInfo.topicId,
							groupInfo.curMember, groupInfo.maxMember,
							groupInfo.groupLogo, groupInfo.introduction,
							groupInfo.notice, groupInfo.title,
							groupInfo.gameId, groupInfo.gameLogoUrl));
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			toggleMorePopup();
		} else if (id == R.id.quit_btn) {

			// Quit, join and report each send the topic id to the server with a callback object
			// for the answer; quit and join show the progress dialog first, report does not.
			showDownloadProgress(false);
			QuitGroupRequest request = new QuitGroupRequest();
			request.typedParam().setTopicId(groupInfo.topicId);
			request.send(new GroupChatQuitCallback(this));
			toggleMorePopup();
		} else if (id == R.id.first_mixed_btn) {
			// The left title button leaves through exitGroup; the right one toggles the popup
			// menu.
			exitGroup();
			KeyboardUtil.hideKeyboard(this);
		} else if (id == R.id.second_mixed_btn) {

			toggleMorePopup();
		} else if (id == R.id.join_btn) {

			showDownloadProgress(false);
			JoinGroupRequest request = new JoinGroupRequest();
			request.typedParam().setTopicId(groupInfo.topicId);
			request.send(new GroupChatJoinCallback(this));

		} else if (id == R.id.report_btn) {
			ReportGroupRequest request = new ReportGroupRequest();
			request.typedParam().setTopicId(groupInfo.topicId);
			request.send(new GroupChatReportCallback(this));
			toggleMorePopup();
		} else if (id == R.id.guide_btn) {
			// Guide and forum open the same navigator for groupInfo.forumId, with 0 and 1 as the
			// last argument.
			PageNavigator.openForumInfo(this, groupInfo.forumId, Integer.valueOf(0));
			toggleMorePopup();
		} else if (id == R.id.forum_btn) {
			PageNavigator.openForumInfo(this, groupInfo.forumId, Integer.valueOf(1));
			toggleMorePopup();
		} else if (id == R.id.control_image) {
			// The notice toggle runs one animation and then flips noticeExpanded for the next
			// click.
			if (noticeExpanded) {
				noticeText.startAnimation(expandAnimation);
			} else {
				noticeText.startAnimation(collapseAnimation);
			}
			noticeExpanded = !noticeExpanded;
		}
	}

	/**
	 * 滚动监听器
	 */
	private final class HistoryScrollListener implements AbsListView.OnScrollListener {

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {

		}

		/**
		 * Loading starts only when scrolling stops with the first row visible.
		 */
		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				// Local history first: the next conversation window before what the adapter holds,
				// then, if that window is empty, a database page older than the adapter's first
				// message.
				if (0 == view.getFirstVisiblePosition() && !loadingHistory
						&& hasMoreHistory) {
					loadMoreProgress.setVisibility(View.VISIBLE);
					List<EMMessage> messages;
					try {
						messages = loadRecentMessages();
						if (messages.size() == 0) {
							messages = conversation
									.loadMoreGroupMsgFromDB(messageAdapter.getMessage(0)
											.getMsgId(), pageSize);
						}
					} catch (Exception e1) {
						// A failure hides the progress bar and leaves hasMoreHistory set, so the
						// next stop at the top tries again.
						loadMoreProgress.setVisibility(View.GONE);
						break;
					}

					try {
						// Waits 300 ms before the new messages are added.
						Thread.sleep(300);
					} catch (InterruptedException ignored) {
					}

					if (messages.size() != 0) {
						// Transcript mode is off while older messages are added at the top so the
						// list does not jump to the bottom, and it is restored afterwards.
						messageList.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_DISABLED);
						messageAdapter.addMessages(messages);
						// After adding n older messages the previous top row sits at index n;
						// selecting it 20 ms later keeps the reader in place, for example with 20
						// added the old first row becomes row 20.
						final int selectPosition = messages.size();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								messageList.setSelection(selectPosition);
							}
						}, 20);

						// A page of any size other than pageSize, such as 7 of 20, marks local
						// storage as exhausted.
						if (messages.size() != pageSize) {
							hasMoreHistory = false;
						}

					} else {
						hasMoreHistory = false;
					}
					loadMoreProgress.setVisibility(View.GONE);
					loadingHistory = false;
					messageList
							.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
					break;
				}
				// Server pages are asked for only after local history runs out, while canLoadNewer
				// holds, and when the progress bar is not already showing, which stops a second
				// request from starting while one is shown loading.
				if (0 == view.getFirstVisiblePosition()
						&& !hasMoreHistory && canLoadNewer
						&& loadMoreProgress.getVisibility() != View.VISIBLE) {
					loadMoreProgress.setVisibility(View.VISIBLE);
					fetchMessagePage(false);

				}
				break;

			default:
				break;
			}
		}

	}

	/**
	 * 获取History
	 */
	final List<EMMessage> loadRecentMessages() {

		// Picks the window of up to 20 conversation messages just before those already in the
		// adapter: with 50 messages and 20 shown, indices 10 to 29 come back; with 45 shown,
		// indices 0 to 4; with all 50 shown, an empty list.
		List<EMMessage> history = new ArrayList<EMMessage>();
		int size = 0;
		if (messageAdapter != null) {
			size = messageAdapter.getCount();
		}
		int firstDisplay = conversation.getMsgCount() - size - historyPageSize;
		if (firstDisplay < 0) {
			firstDisplay = 0;
		}
		for (int i = firstDisplay; i < conversation.getMsgCount() - size
				&& i < conversation.getMsgCount() && i >= 0; i++) {
			history.add(conversation.getMessage(i));
		}
		return history;

	}

	/**
	 * Parses yyyy-MM-dd HH:mm in the default time zone and returns false only for a time strictly
	 * later than now; unparsable text is logged and counts as past.
	 */
	private static boolean isBeforeNow(final String dateStr) {
		boolean before = true;
		DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		try {
			Date date = df.parse(dateStr);
			Date now = new Date(System.currentTimeMillis());
			if (date.getTime() > now.getTime()) {
				before = false;
			}
		} catch (ParseException e) {
			CrashLogger.logError("parse date error:" + e.getMessage());
		}
		return before;
	}

	private void exitGroup() {
		// Only a reader who never joined the topic leaves the SDK group, on a background thread
		// with the progress dialog up; members, and a page without groupInfo, just close.
		if (groupInfo != null && groupInfo.isJoin.intValue() == 0) {
			showDownloadProgress(false);
			ThreadUtil.runInBackground(new Runnable() {

				@Override
				public void run() {
					try {
						EMGroupManager.getInstance().exitFromGroup(groupId);
						handler.post(new Runnable() {

							@Override
							public void run() {
								GroupChatPage.this.hideProgressDialog();
								GroupChatPage.this.finish();
							}
						});

					} catch (EaseMobException e) {
						CrashLogger.logError("exit from group error:"
								+ e.getMessage());
						// A failed exit runs the network exit task on the UI thread instead of
						// closing.
						handler.post(new GroupChatNetworkExitTask(GroupChatPage.this));
					}
				}
			});
		} else {
			hideProgressDialog();
			finish();
		}
	}

	/**
	 * Builds the title menu popup. The guide button needs both a non-zero guide count and a forum
	 * id, the forum button a forum id; quit is made visible for members, and owners lose quit and
	 * report.
	 */
	private void initPopupWindow() {
		popupView = getLayoutInflater().inflate(
				R.layout.popupwindow_group_chat, null, true);
		popupView.findViewById(R.id.introduce_btn).setOnClickListener(this);

		LeftRadioButton reportButton = (LeftRadioButton) popupView
				.findViewById(R.id.report_btn);
		reportButton.setOnClickListener(this);
		View reportBorder = popupView.findViewById(R.id.report_border);

		quitButton = (LeftRadioButton) popupView.findViewById(R.id.quit_btn);
		LeftRadioButton guideButton = (LeftRadioButton) popupView
				.findViewById(R.id.guide_btn);
		LeftRadioButton forumButton = (LeftRadioButton) popupView
				.findViewById(R.id.forum_btn);
		guideButton.setOnClickListener(this);
		forumButton.setOnClickListener(this);
		if (groupInfo.guideCount == null || groupInfo.guideCount.intValue() == 0
				|| groupInfo.forumId == null || groupInfo.forumId.intValue() == 0) {
			guideButton.setVisibility(View.GONE);
		}
		if (groupInfo.forumId == null || groupInfo.forumId.intValue() == 0) {
			forumButton.setVisibility(View.GONE);
		}

		if (groupInfo.isJoin.intValue() == 1) {
			quitButton.setVisibility(View.VISIBLE);
		}
		if (isOwner) {
			quitButton.setVisibility(View.GONE);
			reportButton.setVisibility(View.GONE);
			reportBorder.setVisibility(View.GONE);
		}
		quitButton.setOnClickListener(this);
		popupWindow = new PopupWindow(popupView, (int) getResources()
				.getDimension(R.dimen.popup_question_width),
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// With a background drawable set and outside touches enabled, a touch outside the
		// focusable popup dismisses it.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupAnimationRight);
	}

	private void toggleMorePopup() {
		// Built on demand if not yet made, then shown under the right title button, or dismissed
		// when already open; the x-offset dimension is used for both offsets.
		if (popupWindow == null) {
			initPopupWindow();
		}
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow
					.showAsDropDown(
							findViewById(R.id.second_mixed_btn),
							(int) getResources()
									.getDimension(
											R.dimen.popupwindow_question_x_offset),
							(int) getResources().getDimension(
									R.dimen.popupwindow_question_x_offset));

		}

	}

	private boolean checkCanSend() {
		boolean canSend = false;
		// Checks run in order and the first failing one shows its toast: not joined, removed,
		// device mute, account mute, group mute. Unlike initViews, the mute flags here are not
		// compared with their open time.
		if (groupInfo.isJoin.intValue() == 0) {
			Toast.makeText(
					GroupChatPage.this,
					GuideMasterApp.getInstance().getResources().getString(R.string.state_not_in_group),
					Toast.LENGTH_SHORT).show();
		} else if (groupInfo.isRemove.intValue() == 1) {
			Toast.makeText(
					GroupChatPage.this,
					GuideMasterApp.getInstance().getResources().getString(R.string.state_be_remove),
					Toast.LENGTH_SHORT).show();
		} else if (groupInfo.deviceMute.intValue() == 1) {

			Toast.makeText(GroupChatPage.this,
					getString(R.string.state_mute_by_manager_device, groupInfo.deviceOpenTime), Toast.LENGTH_SHORT)
					.show();
		} else if (groupInfo.accountMute.intValue() == 1) {
			Toast.makeText(GroupChatPage.this,
					getString(R.string.state_mute_by_manager, groupInfo.accountOpenTime), Toast.LENGTH_SHORT).show();
		} else if (groupInfo.groupMute.intValue() == 1) {
			Toast.makeText(
					GroupChatPage.this,
					GuideMasterApp.getInstance().getResources().getString(R.string.state_mute_by_host),
					Toast.LENGTH_SHORT).show();
		} else {
			canSend = true;
		}
		return canSend;
	}

	final void hideKeyboard() {
		// Skips the call when the window is set to keep input hidden or when nothing has focus.
		if (this.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null) {
				inputMethodManager.hideSoftInputFromWindow(
						getCurrentFocus().getWindowToken(),
						InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	private void fetchMessagePage(final boolean scrollToEnd) {
		// The oldest local message id is captured only on the first request; an empty conversation
		// leaves lastMsgId null.
		if (conversation.getMessage(0) != null && !pageRequested) {
			lastMsgId = conversation.getMessage(0).getMsgId();
		}
		WxChatMessageListRequest request = new WxChatMessageListRequest();
		request.getPage().setCount(loadPageSize);
		// The page index advances before sending, so the first call asks for page 1 of 10 messages
		// and the second for page 2 from the same message id.
		request.getPage().setIndex(++pageIndex);
		request.typedParam().setMsgId(lastMsgId);
		request.typedParam().setToId(groupInfo.topicId);
		request.typedParam().setType(2);
		request.typedParam().setSid(app.getCurrentUser().sid);
		request.send(new GroupChatHistoryCallback(this, scrollToEnd));
		// Set after sending so later calls keep the first lastMsgId.
		pageRequested = true;
	}

	private void sendTextMessage(String content) {
		if (!checkCanSend()) {
			return;
		}
		// Order matters: membership and mute checks come first, then configured filter words block
		// the send, then the analytics event is logged, and empty text stops only after that.
		if (TextUtil.containsConfiguredKey(content)) {
			Toast.makeText(
					this,
					GuideMasterApp.getInstance().getResources().getString(R.string.state_msg_with_filter_words),
					Toast.LENGTH_SHORT).show();
			return;
		}
		MobclickAgent.onEvent(this, "topicinfo_send", String.valueOf(topicId));
		if (content.length() > 0) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			message.setChatType(EMMessage.ChatType.GroupChat);

			TextMessageBody txtBody = new TextMessageBody(content);

			message.addBody(txtBody);

			// The group id is set as the recipient; together with the GroupChat type this
			// addresses the message to the group.
			message.setReceipt(groupId);
			attachUserInfo(message);
			conversation.addMessage(message);
			messageAdapter.addMessage(message);
			messageList.setSelection(messageList.getCount() - 1);
			// The input is cleared and RESULT_OK set only after a message has been added.
			inputEdit.setText(""); // 清空编辑框
			setResult(RESULT_OK);
		}
	}

	/**
	 * 发送加入或退出话题的提示消息
	 */
	private void sendJoinMessage(boolean join) {
		// Join and quit notices skip checkCanSend and are marked with an isJoinMsg attribute of
		// true.
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
		message.setChatType(EMMessage.ChatType.GroupChat);
		String content = join
				? getString(R.string.topic_join_msg, app.getCurrentUser().nickName,
						getString(R.string.control_join))
				: getString(R.string.topic_join_msg, app.getCurrentUser().nickName,
						getString(R.string.control_quit));
		message.addBody(new TextMessageBody(content));
		message.setReceipt(groupId);
		attachUserInfo(message);
		message.setAttribute("isJoinMsg", true);
		conversation.addMessage(message);
		messageAdapter.addMessage(message);
		messageList.setSelection(messageList.getCount() - 1);
		inputEdit.setText("");
		setResult(RESULT_OK);
	}

	/**
	 * Every outgoing message built here carries the sender's nickname and avatar plus the group's
	 * logo, name, id and topic id as attributes.
	 */
	private void attachUserInfo(EMMessage msg) {
		msg.setAttribute("nickname", app.getCurrentUser().nickName);
		msg.setAttribute("headUrl", app.getCurrentUser().headIcon);
		msg.setAttribute("groupLogo", groupInfo.groupLogo);
		msg.setAttribute("groupName", groupInfo.title);
		msg.setAttribute("groupId", groupId);
		msg.setAttribute("topicId", groupInfo.topicId.intValue());
	}

	final void sendImageMessage(String imagePath) {
		if (!checkCanSend()) {
			return;
		}
		final String to = groupId;
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		message.setChatType(EMMessage.ChatType.GroupChat);
		attachUserInfo(message);
		message.setReceipt(to);
		ImageMessageBody body = new ImageMessageBody(new File(imagePath));
		message.addBody(body);
		conversation.addMessage(message);
		messageList.setAdapter(messageAdapter);
		messageAdapter.addMessage(message);
		messageList.setSelection(messageList.getCount() - 1);
		setResult(RESULT_OK);
	}

	/**
	 * 发送语音
	 */
	private void sendVoiceMessage(String filePath, String fileName, int length) {
		// Sends only when the checks pass and the recorded file exists; any failure while building
		// the message is printed and the message dropped.
		if (checkCanSend() && new File(filePath).exists()) {
			try {
				final EMMessage message = EMMessage
						.createSendMessage(EMMessage.Type.VOICE);
				message.setChatType(EMMessage.ChatType.GroupChat);
				attachUserInfo(message);
				message.setReceipt(groupId);
				int len = Integer.parseInt(Integer.toString(length));
				VoiceMessageBody body = new VoiceMessageBody(new File(
						filePath), len);
				message.addBody(body);
				conversation.addMessage(message);
				messageAdapter.addMessage(message);
				messageList.setSelection(messageList.getCount() - 1);
				setResult(RESULT_OK);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Once a group is loaded, every resume posts the title refresh task.
		if (group != null)
			handler.post(new GroupChatResumeTitleTask(this));
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pausing releases the wake lock, stops playback, discards a recording in progress and
		// resets the unread count; before initViews voiceRecorder is null and the resulting
		// exception is swallowed.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		// 停止语音播放
		if (VoicePlayer.playing && VoicePlayer.current != null) {
			VoicePlayer.current.stopPlaying();
		}
		// 停止录音
		try {
			if (voiceRecorder.isRecording()) {
				voiceRecorder.discardRecording();
				recordingView.setVisibility(View.INVISIBLE);
			}
		} catch (Exception e) {
		}
		if (conversation != null) {
			conversation.resetUnreadMsgCount();
		}
	}



	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A child returning result code 7 closes this page with RESULT_OK, whatever was requested.
		if (resultCode == 7) {
			setResult(RESULT_OK);
			finish();
			KeyboardUtil.hideKeyboard(this);

		} else {
			// Request 3 is the message menu: copy puts the text of the message at the returned
			// position on the clipboard, delete removes it from both the conversation and the
			// adapter.
			if (requestCode == 3) {
				switch (resultCode) {
				case MessageMenuDialog.RESULT_COPY: { // 复制消息
					EMMessage copyMsg = messageAdapter.getMessage(data
							.getIntExtra("position", -1));
					clipboard.setText(((TextMessageBody) copyMsg.getBody())
							.getMessage());
					break;
				}
				case MessageMenuDialog.RESULT_DELETE: { // 删除消息
					int position = data.getIntExtra("position", -1);
					EMMessage deleteMsg = messageAdapter.getMessage(position);
					conversation.removeMessage(deleteMsg.getMsgId());
					messageAdapter.removeMessage(position);
					// After a delete the list selects the row above the removed position.
					messageList.setSelection(data.getIntExtra("position",
							messageAdapter.getCount()) - 1);
					break;
				}
				default:
					break;
				}
			}
			if (resultCode == RESULT_OK) {
				if (requestCode == 2) { // 清空会话
					EMChatManager.getInstance().clearConversation(groupId);
					messageAdapter.clearMessages();

				} else if (requestCode == 18) {
					if (capturedImageFile != null
							&& capturedImageFile.exists()) {
						sendImageMessage(capturedImageFile.getAbsolutePath());
					}
				} else if (requestCode == 23) { // 发送本地视频
					// The picker's duration is in milliseconds and is sent in whole seconds, so
					// 6500 becomes 6.
					int duration = data.getIntExtra("dur", 0);
					String videoPath = data.getStringExtra("path");
					File file = new File(PathUtil.getInstance().getImagePath(),
							"thvideo" + System.currentTimeMillis());
					Bitmap bitmap = null;
					FileOutputStream fos = null;
					try {
						if (!file.getParentFile().exists()) {
							file.getParentFile().mkdirs();
						}
						// A thumbnail is saved as a JPEG at quality 100 in a new thvideo file; if
						// no frame can be read, the app's video icon is used, and the stream and
						// bitmap are released in finally.
						bitmap = ThumbnailUtils.createVideoThumbnail(videoPath,
								3);
						if (bitmap == null) {
							EMLog.d("chatactivity",
									"problem load video thumbnail bitmap,use default icon");
							bitmap = BitmapFactory.decodeResource(
									getResources(),
									R.drawable.app_panel_video_icon);
						}
						fos = new FileOutputStream(file);

						bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);

					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						if (fos != null) {
							try {
								fos.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						if (bitmap != null) {
							bitmap.recycle();
						}
					}

					String localThumb = file.getAbsolutePath();
					// The video is sent even when saving the thumbnail failed; sendVideoMessage
					// only checks that the video itself exists.
					sendVideoMessage(localThumb, videoPath, duration / 1000);
				} else if (requestCode == 19) { // 发送本地图片
					if (data != null) {
						Uri selectedImage = data.getData();
						if (selectedImage != null) {
							// A content URI is resolved through its DATA column; a null path or
							// the literal text "null" shows the not-found toast, and without a
							// cursor the URI path is used as a file path.
							Cursor cursor = getContentResolver().query(
									selectedImage, null, null, null, null);
							if (cursor != null) {
								cursor.moveToFirst();
								int columnIndex = cursor
										.getColumnIndex(MediaStore.Images.Media.DATA);
								String picturePath = cursor.getString(columnIndex);
								cursor.close();
								cursor = null;
								if (picturePath == null
										|| picturePath.equals("null")) {
									Toast toast = Toast.makeText(
											this,
											GuideMasterApp
													.getInstance()
													.getResources()
													.getString(
															R.string.can_not_find_pic),
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									return;
								}
								sendImageMessage(picturePath);
							} else {
								File file = new File(selectedImage.getPath());
								if (!file.exists()) {
									Toast toast = Toast.makeText(
											this,
											GuideMasterApp
													.getInstance()
													.getResources()
													.getString(
															R.string.can_not_find_pic),
											Toast.LENGTH_SHORT);
									toast.setGravity(Gravity.CENTER, 0, 0);
									toast.show();
									return;

								}
								sendImageMessage(file.getAbsolutePath());
							}

						}
					}

				} else if (requestCode == 24) { // 发送本地文件
					if (data != null) {
						Uri uri = data.getData();
						// File messages are checked here, since sendFile itself does not call
						// checkCanSend.
						if (uri != null && checkCanSend()) {
							sendFile(uri);
						}
					}

				} else if (requestCode == 4) { // 发送位置
					double latitude = data.getDoubleExtra("latitude", 0);
					double longitude = data.getDoubleExtra("longitude", 0);
					String locationAddress = data.getStringExtra("address");

					// An empty or missing address shows a toast; otherwise the panel is toggled
					// and a location message is sent once checkCanSend passes.
					if (locationAddress != null && !locationAddress.equals("")) {
						more(moreContainer);
						if (checkCanSend()) {
							EMMessage locationMsg = EMMessage
									.createSendMessage(EMMessage.Type.LOCATION);
							locationMsg.setChatType(EMMessage.ChatType.GroupChat);

							attachUserInfo(locationMsg);

							LocationMessageBody locBody = new LocationMessageBody(
									locationAddress, latitude, longitude);
							locationMsg.addBody(locBody);
							locationMsg.setReceipt(groupId);
							conversation.addMessage(locationMsg);
							messageList.setAdapter(messageAdapter);
							messageAdapter.addMessage(locationMsg);
							messageList.setSelection(messageList.getCount() - 1);
							setResult(RESULT_OK);
						}
					} else {
						Toast.makeText(this, "无法获取到您的位置信息！", Toast.LENGTH_SHORT)
								.show();
					}
				} else if (requestCode == 5 || requestCode == 6
						|| requestCode == 7 || requestCode == 8
						|| requestCode == 14 || requestCode == 10) { // 重发消息
					// A resend result puts the message at messagePosition back to CREATE and
					// restores the saved scroll position.
					messageAdapter.getMessage(messagePosition).status = EMMessage.Status.CREATE;
					messageAdapter.notifyDataSetChanged();
					messageList.setSelectionFromTop(savedPosition, savedOffset);

				} else if (requestCode == 11) { // 粘贴图片
					if (!TextUtils.isEmpty(clipboard.getText())) {
						String pasteText = clipboard.getText().toString();
						// Clipboard text starting with EASEMOBIMG is treated as an image path once
						// that prefix is removed.
						if (pasteText.startsWith("EASEMOBIMG")) {
							sendImageMessage(pasteText.replace("EASEMOBIMG", ""));
						}
					}
				} else if (requestCode == 25) { // 移入黑名单
					// Blacklists the sender of the message at the returned position; a failure is
					// printed and shown as a failure toast.
					String from = messageAdapter.getMessage(
							data.getIntExtra("position", -1)).getFrom();
					try {
						EMContactManager.getInstance().addUserToBlackList(
								from, false);
						Toast.makeText(getApplicationContext(), "移入黑名单成功",
								Toast.LENGTH_SHORT).show();
					} catch (EaseMobException e) {
						e.printStackTrace();
						Toast.makeText(getApplicationContext(), "移入黑名单失败",
								Toast.LENGTH_SHORT).show();
					}
				} else {
					// Any other request that returns RESULT_OK passes RESULT_OK upward when the
					// conversation has at least one message.
					if (conversation.getMsgCount() > 0) {
						setResult(RESULT_OK);
					}
				}
			}
		}
	}

	private void sendFile(Uri uri) {
		String filePath = null;
		// A content URI is resolved through the images DATA column and a file URI by its path; any
		// other scheme gives no path, which ends at the file-not-found toast.
		if ("content".equalsIgnoreCase(uri.getScheme())) {
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = null;

			try {

				cursor = getContentResolver().query(uri, filePathColumn, null,
						null, null);
				int columnIndex = cursor
						.getColumnIndexOrThrow(filePathColumn[0]);
				if (cursor.moveToFirst())
					filePath = cursor.getString(columnIndex);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if ("file".equalsIgnoreCase(uri.getScheme())) {
			filePath = uri.getPath();
		}
		File file = filePath == null ? null : new File(filePath);
		if (file == null || !file.exists()) {
			Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		// Files over 10 MiB (10,485,760 bytes) are refused.
		if (file.length() > 10 * 1024 * 1024) {
			Toast.makeText(getApplicationContext(), "文件不能大于10M",
					Toast.LENGTH_SHORT).show();
			return;
		}

		// 创建一个文件消息
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.FILE);
		// 如果是群聊，设置chattype,默认是单聊
		message.setChatType(EMMessage.ChatType.GroupChat);

		// 添加文件内容
		attachUserInfo(message);
		message.setReceipt(groupId);
		NormalFileMessageBody body = new NormalFileMessageBody(new File(
				filePath));

		message.addBody(body);

		conversation.addMessage(message);
		messageList.setAdapter(messageAdapter);
		messageAdapter.addMessage(message);
		messageList.setSelection(messageList.getCount() - 1);
		setResult(RESULT_OK);
	}

	/**
	 * Needs the checks to pass and the video file to exist; the length in seconds, the file size
	 * in bytes and the thumbnail path all go into the body.
	 */
	private void sendVideoMessage(String localThumb, String videoPath, int length) {
		if (!checkCanSend()) {
			return;
		}
		File videoFile = new File(videoPath);
		if (!videoFile.exists()) {
			return;
		}
		try {
			EMMessage message = EMMessage
					.createSendMessage(EMMessage.Type.VIDEO);
			message.setChatType(EMMessage.ChatType.GroupChat);
			attachUserInfo(message);
			message.setReceipt(groupId);
			VideoMessageBody body = new VideoMessageBody(videoFile, localThumb,
					length, videoFile.length());
			message.addBody(body);

			conversation.addMessage(message);
			messageList.setAdapter(messageAdapter);
			messageAdapter.addMessage(message);
			messageList.setSelection(messageList.getCount() - 1);
			setResult(RESULT_OK);

		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
