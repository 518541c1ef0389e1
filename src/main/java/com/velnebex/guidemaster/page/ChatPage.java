/*
 * Runs a one-to-one or group chat screen on top of the Easemob chat SDK. onCreate reads the
 * partner and chat type from the intent, then makes sure the SDK is logged in, fetching the
 * account password first when none is stored, before calling initViews and then initChat; that
 * order matters because initChat uses the views initViews looks up. The list shows messages
 * through MessageAdapter, starting from the tail of the local conversation. Scrolling to the top
 * pages in older local messages, then server history through loadHistory. Outgoing text, voice,
 * image, video, file and location messages are built as EMMessage objects, added to both the
 * conversation and the adapter, and results from picker and menu screens arrive in
 * onActivityResult keyed by request code. Network callbacks reach the UI through the shared
 * handler (what 0 for the account fetch, what 1 for the shake result), and the SDK receivers
 * registered in initChat are unregistered in onDestroy.
 */
package com.velnebex.guidemaster.page;

import android.annotation.SuppressLint;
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
import android.os.Vibrator;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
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
import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMContactManager;
import com.easemob.chat.EMConversation;
import com.easemob.chat.EMMessage;
import com.easemob.chat.EMMessage.ChatType;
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
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.ChatMessage;
import com.velnebex.guidemaster.io.remote.promise.pojo.HxAccountPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.IdHolder;
import com.velnebex.guidemaster.io.remote.promise.pojo.MessageBody;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddFollowUsersRequest;
import com.velnebex.guidemaster.io.remote.promise.request.HxUserInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.request.ShakeResultRequest;
import com.velnebex.guidemaster.io.remote.promise.request.WxChatMessageListRequest;
import com.velnebex.guidemaster.page.adapter.ExpressionAdapter;
import com.velnebex.guidemaster.page.adapter.ExpressionPagerAdapter;
import com.velnebex.guidemaster.page.adapter.MessageAdapter;
import com.velnebex.guidemaster.page.adapter.VoicePlayer;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AlertDialog;
import com.velnebex.guidemaster.page.dialog.MessageMenuDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.CustomGridView;
import com.velnebex.guidemaster.ui.widget.PasteEditText;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ImagePathUtil;
import com.velnebex.guidemaster.util.SmileUtils;
import com.velnebex.guidemaster.util.TextUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sensor.controller.UMShakeService;
import com.umeng.socialize.sensor.controller.impl.UMShakeServiceFactory;
import com.umeng.socialize.sensor.strategy.UMSensorStrategy;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 聊天界面
 */
public class ChatPage extends BaseActivity {
	
	/**
	 * Number of records asked for per server page in loadHistory.
	 */
	private final int historyPageSize = 10;
	/**
	 * Page size for local history: getRecentMessages and loadMoreMsgFromDB take at most this many,
	 * and initChat fetches server history when the conversation holds fewer than 20 messages.
	 */
	private final int pageSize = 20;
	/**
	 * Split point of the emoticon names: with the 35 names built in initViews, page 1 gets names
	 * 0–19 and page 2 gets 20–34, and each page also gets a delete key, giving 21 and 16 cells.
	 */
	private final int expressionPageSize = 20;
	
	private final int textActionCode = 0;
	private final int imageActionCode = 1;
	private final int fileActionCode = 2;
	private final int videoActionCode = 3;
	/**
	 * Status code that makes handleMessage retry the account fetch after 3 s instead of closing
	 * the page.
	 */
	private final int errorCodeNotLoggedIn = 4000045;
	private final int errorCodeNotRegistered = 5005008;

	// 待重发消息的位置及列表滚动位置
	public static int retryMessageIndex;
	/**
	 * Read by resendFailedMessage when a resend request code returns: the adapter index of the
	 * message to resend, plus the list position and top offset to restore. Being static, the
	 * values are shared by every instance of the page.
	 */
	public static int retrySelectionPosition;
	public static int retrySelectionTop;

	public String extraInfo;

	private View pressToSpeakButton;

	private View recordingContainer;
	private ImageView micImage;
	private TextView recordingHint;
	private PasteEditText inputEditText;
	private View keyboardModeButton;
	private View sendButton;
	private Button moreButton;
	private View voiceModeButton;
	private RelativeLayout inputBarLayout;
	private ImageView emoticonsNormalIcon;
	private ImageView emoticonsCheckedIcon;

	private ViewPager expressionPager;
	private LinearLayout expressionContainer;
	private LinearLayout buttonContainer;

	private View morePanel;
	private ClipboardManager clipboardManager;
	/**
	 * Fourteen microphone frames, indexed by msg.what in uiHandler; an index outside 0–13 would
	 * throw ArrayIndexOutOfBoundsException.
	 */
	private Drawable[] recordAnimFrames;
	/**
	 * Created in initViews with uiHandler, so recording level updates arrive there as frame
	 * indexes.
	 */
	private VoiceRecorder voiceRecorder;
	/**
	 * Created in initChat; acquired on press-to-speak down and released on finger up, on a failed
	 * start and in onPause.
	 */
	private PowerManager.WakeLock wakeLock;
	private InputMethodManager inputMethodManager;
	private List<String> expressionNames;
	
	/**
	 * Target file handed to the camera under request 18; onActivityResult sends it only if the
	 * camera actually wrote it.
	 */
	private File cameraImageFile;

	ListView messageList;
	ProgressBar loadMoreProgress;
	MessageAdapter messageAdapter;
	/**
	 * 1 (the default) is a single chat keyed by the partner's uid; only the value 2 turns outgoing
	 * messages into GroupChat messages.
	 */
	private int chatType;
	EMConversation conversation;
	/**
	 * Conversation key and recipient of every outgoing message: the partner's uid as a string for
	 * single chat, or the "groupId" extra otherwise.
	 */
	private String chatUserId;
	
	// 聊天用户信息
	UserPojo chatUser;
	GuideMasterApp app;

	// 是否正在获取历史记录
	private boolean historyLoading;
	/**
	 * While true, scrolling to the top pages in local messages; it turns false once a local page
	 * comes back short or empty, and from then on the top of the list fetches from the server.
	 */
	private boolean historyFinished = true;
	// 是否还能从服务器获取更多历史记录
	boolean allowLoadNewer = true;
	/**
	 * After the first loadHistory call the anchor message id is frozen, so later page indexes
	 * count from the same anchor.
	 */
	private boolean historyRequested;
	private String historyAnchorMsgId;
	/**
	 * Pre-incremented in loadHistory, so the first request asks for page 1.
	 */
	private int historyPageIndex;

	/**
	 * Total unread count; handleBroadcast shows the new-message popup only while this is 0, so it
	 * appears at most once until the count is reset to 0.
	 */
	private int newMessageCount;
	PopupWindow newMessagePopup;

	/**
	 * Set in initChat and cleared in onDestroy, so it is non-null only while a fully initialised
	 * page exists.
	 */
	public static ChatPage activeInstance = null;
	private ChatPage.NewMessageReceiver newMessageReceiver;


	/**
	 * Loads older messages when the list comes to rest at the top. It serves local pages first and
	 * falls back to the server once they run out.
	 */
	private final class ChatScrollListener implements
			OnScrollListener {
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Only the idle state does any work; flings and touch scrolling are ignored until the
			// list stops.
			switch (scrollState) {
			case OnScrollListener.SCROLL_STATE_IDLE:
				// Local branch: runs when the first row is visible, no load is in progress and
				// local pages may remain.
				if (view.getFirstVisiblePosition() == 0
						&& !historyLoading && historyFinished) {
					loadMoreProgress.setVisibility(View.VISIBLE);
					List<EMMessage> messages;
					try {
						// Takes the slice of the in-memory conversation just before what the
						// adapter already shows. For example, with 50 messages in the conversation
						// and 20 in the adapter, it returns indexes 10–29.
						messages = getRecentMessages();
						// 下拉刷新，进一步加载更多的消息
						if (messages.size() == 0) {
							// Once memory is exhausted, asks the local store for up to pageSize
							// messages older than the adapter's first message. This needs a
							// non-empty adapter; a failure lands in the catch below.
							messages = conversation.loadMoreMsgFromDB(messageAdapter.getMessage(0).getMsgId(), pageSize);
						}
					} catch (Exception e1) {
						// On any failure the progress bar is hidden and historyFinished stays
						// true, so the next idle stop at the top tries the same path again.
						loadMoreProgress.setVisibility(View.GONE);
						break;
					}
					try {
						// Blocks the calling thread for 300 ms before the list is updated; an
						// interruption is ignored.
						Thread.sleep(300);
					} catch (InterruptedException e) {
					}
					if (messages.size() != 0) {
						// Transcript mode is switched off so that inserting rows at the top does
						// not jump the list to the bottom; it is restored after the insert.
						messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
						messageAdapter.addMessages(messages);
						// After prepending, for example, 20 rows, selecting position 20 puts the
						// previously first row back at the top. The selection is posted 20 ms
						// later so that it runs after the list has taken the new rows.
						final int preCount = messages.size();
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								messageList.setSelection(preCount);
							}
						}, 20);
						// A short page, say 7 rows instead of 20, means local history is used up,
						// so the next stop at the top goes to the server.
						if (messages.size() != pageSize) {
							historyFinished = false;
						}
					} else {
						historyFinished = false;
					}
					loadMoreProgress.setVisibility(View.GONE);
					historyLoading = false;
					messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);

				} else if (view.getFirstVisiblePosition() == 0
						&& !historyFinished && allowLoadNewer) {
					// 本地记录已取完，从服务器加载历史记录
					loadMoreProgress.setVisibility(View.VISIBLE);
					loadHistory(false);
				}
				break;
			}

		}
	}

	/**
	 * Press-and-hold recording on the speak button: down starts recording, up either sends or
	 * discards depending on where the finger is, and moving the finger only updates the hint text.
	 */
	final class VoiceTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				// Without an SD card the switch breaks out to the final return false, so the
				// button gets no further events for this gesture.
				if (!DeviceUtil.isSdCardMounted()) {
					Toast.makeText(ChatPage.this, GuideMasterApp.getInstance().getResources()
							.getString(R.string.need_sd_card_to_send_voice), Toast.LENGTH_SHORT).show();
					break;
				}
				try {
					v.setPressed(true);
					// Keeps the screen from sleeping while recording; every exit path below
					// releases it.
					wakeLock.acquire();
					// Any voice message that is playing is stopped before the microphone is
					// opened.
					if (VoicePlayer.playing)
						VoicePlayer.current.stopPlaying();
					recordingContainer.setVisibility(View.VISIBLE);
					recordingHint.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
					voiceRecorder.startRecording(null, chatUserId,
							getApplicationContext());
				} catch (Exception e) {
					// Undoes everything the start did (pressed state, wake lock, partial
					// recording, overlay) before reporting the failure.
					e.printStackTrace();
					v.setPressed(false);
					if (wakeLock.isHeld())
						wakeLock.release();
					if (voiceRecorder != null)
						voiceRecorder.discardRecording();
					recordingContainer.setVisibility(View.INVISIBLE);
					Toast.makeText(ChatPage.this, R.string.recoding_fail, Toast.LENGTH_SHORT).show();
					return false;
				}

				return true;
			case MotionEvent.ACTION_UP:
				v.setPressed(false);
				recordingContainer.setVisibility(View.INVISIBLE);
				if (wakeLock.isHeld())
					wakeLock.release();
				// A negative y means the finger was lifted above the button's top edge, which is
				// the cancel gesture.
				if (event.getY() < 0) {
					// discard the recorded audio.
					voiceRecorder.discardRecording();

				} else {
					// stop recording and send voice file
					try {
						// The returned length selects the outcome: a positive value sends the
						// file, -1011 shows the recording-permission toast, and any other value
						// shows the too-short toast.
						int length = voiceRecorder.stopRecoding();
						if (length > 0) {
							String voiceFilePath = voiceRecorder
									.getVoiceFilePath();
							String voiceFileName = voiceRecorder
									.getVoiceFileName(chatUserId);
							File file = new File(voiceFilePath);
							if (file.exists()) {
								try {
									EMMessage message = EMMessage.createSendMessage(EMMessage.Type.VOICE);
									// 如果是群聊，设置chattype,默认是单聊
									if (chatType == 2)
										message.setChatType(ChatType.GroupChat);
									message.setReceipt(chatUserId);
									// Round-trips the int through a string, which leaves the value
									// unchanged.
									int len = Integer.parseInt(Integer
											.toString(length));
									VoiceMessageBody body = new VoiceMessageBody(
											new File(voiceFilePath), len);
									message.addBody(body);
									// The message goes into the SDK conversation first and the
									// adapter second, so it is shown and stored locally in the
									// same step; setResult(RESULT_OK) tells the caller that
									// something was sent.
									conversation.addMessage(message);
									messageAdapter.addMessage(message);
									messageList.setSelection(messageList.getCount() - 1);
									setResult(RESULT_OK);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						} else if (length == -1011) {
							Toast.makeText(getApplicationContext(), GuideMasterApp.getInstance().getResources()
									.getString(R.string.need_record_authority),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getApplicationContext(), GuideMasterApp.getInstance().getResources()
									.getString(R.string.record_time_too_short),
									Toast.LENGTH_SHORT).show();
						}
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ChatPage.this, GuideMasterApp.getInstance().getResources()
								.getString(R.string.send_error), Toast.LENGTH_SHORT).show();
					}
				}

				return true;
			case MotionEvent.ACTION_MOVE:
				// Mirrors the cancel test in ACTION_UP, so the hint already says "release to
				// cancel" while the finger is above the button.
				if (event.getY() < 0) {
					recordingHint
							.setText(getString(R.string.release_to_cancel));
					recordingHint
							.setBackgroundResource(R.drawable.recording_text_hint_bg);
				} else {
					recordingHint
							.setText(getString(R.string.move_up_to_cancel));
					recordingHint.setBackgroundColor(Color.TRANSPARENT);
				}
				return true;
			default:
				// Any other action, such as a cancel, hides the overlay, drops the recording and
				// stops handling the gesture.
				recordingContainer.setVisibility(View.INVISIBLE);
				if (voiceRecorder != null)
					voiceRecorder.discardRecording();
				return false;
			}
			return false;
		}
	}

	/**
	 * 显示表情图标
	 * 
	 * @param page
	 * @return
	 */
	private View createExpressionPage(int page) {
		// Builds one grid page of emoticons. A click appends the emoticon's text to the input, and
		// the trailing delete key removes one emoticon token or one character before the cursor.
		View view = View.inflate(this,R.layout.expression_gridview, null);
		CustomGridView gridview = (CustomGridView) view.findViewById(R.id.gridview);
		List<String> list = new ArrayList<String>();
		// Page 1 takes names 0–19 and page 2 takes the rest (20–34). Any other page number gets
		// only the delete key.
		if(page == 1)
		{
			list.addAll(expressionNames.subList(0, expressionPageSize));
		}else if(page == 2)
		{
			list.addAll(expressionNames.subList(expressionPageSize, expressionNames.size()));
		}
		// Sentinel name for the backspace cell, always the last cell of a page.
		list.add("delete_expression");
		final ExpressionAdapter expressionAdapter = new ExpressionAdapter(ChatPage.this, list);
		gridview.setAdapter(expressionAdapter);
		gridview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				String filename = expressionAdapter.getItem(position);
				try {
					// Clicks are ignored while the keyboard-mode button is visible, which is the
					// voice-input state set by setModeVoice.
					if (keyboardModeButton.getVisibility() != View.VISIBLE) {
						if (filename != "delete_expression") { // 不是删除键，显示表情
							// 这里用的反射，所以混淆的时候不要混淆SmileUtils这个类
							Class clz = Class.forName("com.velnebex.guidemaster.util.SmileUtils");
							Field field = clz.getField(filename);
							inputEditText.append(SmileUtils.getSmiledText(ChatPage.this, (String) field.get(null)));
						} else { // 删除文字或者表情
							if (!TextUtils.isEmpty(inputEditText.getText())) {
								
								// Backspace rule: if the text before the cursor ends in a token
								// that starts at the last '[' and is a known key, the whole token
								// is deleted; otherwise one character is. For example, "ab[x]"
								// with the cursor at 5 gives i = 2, so "[x]" is removed if it is a
								// key, and otherwise only the final "]".
								int selectionStart = inputEditText.getSelectionStart();// 获取光标的位置
								if (selectionStart > 0) {
									String body = inputEditText.getText().toString();
									String tempStr = body.substring(0, selectionStart);
									int i = tempStr.lastIndexOf("[");// 获取最后一个表情的位置
									if (i != -1) {
										CharSequence cs = tempStr.substring(i, selectionStart);
										if (SmileUtils.containsKey(cs.toString()))
											inputEditText.getEditableText().delete(i, selectionStart);
										else
											inputEditText.getEditableText().delete(selectionStart - 1, selectionStart);
									} else {
										inputEditText.getEditableText().delete(selectionStart - 1, selectionStart);
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}

			}
		});
		return view;
	}

	/**
	 * 发送文本消息
	 */
	private void sendTextMessage(String content) {
		// Text that contains a configured filter key is refused with a toast; empty text sends
		// nothing and leaves the input as it is.
		if (TextUtil.containsConfiguredKey(content)) {
			Toast.makeText(this, GuideMasterApp.getInstance().getResources()
					.getString(R.string.state_msg_with_filter_words), Toast.LENGTH_SHORT).show();
		} else if (content.length() > 0) {
			EMMessage message = EMMessage.createSendMessage(EMMessage.Type.TXT);
			// 如果是群聊，设置chattype,默认是单聊
			if (chatType == 2)
				message.setChatType(ChatType.GroupChat);
			message.addBody(new TextMessageBody(content));
			message.setReceipt(chatUserId);
			// The message is stored and shown, the list jumps to the bottom, and the input is
			// cleared only after a send.
			conversation.addMessage(message);
			messageAdapter.addMessage(message);
			messageList.setSelection(messageList.getCount() - 1);
			inputEditText.setText("");
			setResult(RESULT_OK);
		}
	}

	/**
	 * 发送图片消息
	 */
	private void sendImageMessage(String filePath) {
		String to = chatUserId;
		EMMessage message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
		if (chatType == 2)
			message.setChatType(ChatType.GroupChat);
		message.setReceipt(to);
		message.addBody(new ImageMessageBody(new File(filePath)));
		conversation.addMessage(message);
		// Re-attaching the adapter resets the list, and the following setSelection moves it back
		// to the newest row.
		messageList.setAdapter(messageAdapter);
		messageAdapter.addMessage(message);
		messageList.setSelection(messageList.getCount() - 1);
		setResult(RESULT_OK);
	}

	/**
	 * 从服务器获取历史聊天记录
	 */
	private void loadHistory(final boolean scrollToEnd) {
		// Only the first call takes the conversation's first message as the anchor. If the
		// conversation is empty, the anchor stays null.
		if (conversation.getMessage(0) != null && !historyRequested) {
			historyAnchorMsgId = conversation.getMessage(0).getMsgId();
		}
		WxChatMessageListRequest request = new WxChatMessageListRequest();
		request.getPage().setCount(historyPageSize);
		request.getPage().setIndex(++historyPageIndex);
		request.typedParam().setMsgId(historyAnchorMsgId);
		// The request pairs the signed-in user (toId) with the chat partner (fromId, parsed from
		// chatUserId as a long) and uses type 1.
		request.typedParam().setToId(app.getCurrentUser().uid.intValue());
		request.typedParam().setFromId(Long.valueOf(chatUserId));
		request.typedParam().setSid(app.getCurrentUser().sid);
		request.typedParam().setType(1);
		request.send(new Callback() {
			@Override
			public void onSuccess(BasePojo obj) {
				final PagedResult result = (PagedResult) obj;
				// For example, totalPage 3 with currPage 3 means no later page exists, so the
				// scroll listener stops asking.
				if (result.page.totalPage.intValue() <= result.page.currPage.intValue()) {
					allowLoadNewer = false;
				}
				// An empty page only hides the spinner; nothing is added.
				if (result.list.size() == 0) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							loadMoreProgress.setVisibility(View.GONE);
						}
					});
				} else {
					final List<EMMessage> messages = new ArrayList<EMMessage>();
					String selfId = String.valueOf(app.getCurrentUser().uid);
					// The page is walked from its last item to its first, so the messages list
					// holds the items in reverse of server order.
					for (int i = result.list.size() - 1; i >= 0; i--) {
						ChatMessage item = (ChatMessage) result.list.get(i);
						EMMessage message = null;
						List<Object> bodies = new ArrayList<Object>();
						bodies.addAll(item.payload.bodies);
						// Only the first body of each item is read. Video and audio become text
						// placeholders with a localized label, and any other type leaves the
						// message null so the item is skipped.
						MessageBody content = (MessageBody) bodies.get(0);
						if ("txt".equals(content.type)) {
							// Direction comes from comparing the sender with the signed-in uid:
							// your own messages become send messages, anyone else's become receive
							// messages.
							if (item.from.equals(selfId)) {
								message = EMMessage.createSendMessage(EMMessage.Type.TXT);
							} else {
								message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
							}
							message.addBody(new TextMessageBody(content.msg));
							message.status = EMMessage.Status.SUCCESS;
						} else if ("img".equals(content.type)) {
							if (item.from.equals(selfId)) {
								message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
							} else {
								message = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
							}
							ImageMessageBody imageBody = new ImageMessageBody();
							imageBody.setThumbnailSecret(content.thumb_secret);
							imageBody.setThumbnailUrl(content.thumb);
							imageBody.setFileName(content.filename);
							imageBody.setSecret(content.secret);
							imageBody.setRemoteUrl(content.url);
							// Both the full-image and thumbnail paths are derived from the remote
							// URLs through ImagePathUtil, so a later download lands where the
							// adapter will look.
							imageBody.setLocalUrl(ImagePathUtil.buildImageFilePath(content.url));
							message.addBody(imageBody);
							// 缩略图已在本地则视为下载完成
							String thumbnailPath = ImagePathUtil.buildThumbnailPath(content.thumb);
							// A cached thumbnail marks the image as done (SUCCESS); otherwise it
							// is left INPROGRESS.
							if (new File(thumbnailPath).exists()) {
								message.status = EMMessage.Status.SUCCESS;
							} else {
								message.status = EMMessage.Status.INPROGRESS;
							}
						} else if ("video".equals(content.type)) {
							if (item.from.equals(selfId)) {
								message = EMMessage.createSendMessage(EMMessage.Type.TXT);
							} else {
								message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
							}
							message.addBody(new TextMessageBody(GuideMasterApp.getInstance().getResources()
									.getString(R.string.video)));
							message.status = EMMessage.Status.SUCCESS;
						} else if ("audio".equals(content.type)) {
							if (item.from.equals(selfId)) {
								message = EMMessage.createSendMessage(EMMessage.Type.TXT);
							} else {
								message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
							}
							message.addBody(new TextMessageBody(GuideMasterApp.getInstance().getResources()
									.getString(R.string.voice)));
							message.status = EMMessage.Status.SUCCESS;
						}
						if (message != null) {
							// This assignment is overwritten by the setFrom and setTo calls just
							// below, which set both ends from the server item.
							if (item.from.equals(String.valueOf(app.getCurrentUser().uid))) {
								message.setReceipt(item.to);
							} else {
								message.setFrom(item.from);
							}
							message.setMsgId(item.msg_id);
							message.setMsgTime(item.timestamp);
							message.setChatType(ChatType.Chat);
							message.setFrom(item.from);
							message.setTo(item.to);
							final EMMessage historyMessage = message;
							// Each converted message is added to the conversation and saved to the
							// SDK's local store on the UI thread.
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									conversation.addMessage(historyMessage);
									EMChatManager.getInstance().saveMessage(historyMessage, false);
								}
							});
							messages.add(message);
						}
						// The block runs on the final iteration, even if that last item was
						// skipped, so the adapter is updated once per page.
						if (i == 0) {
							handler.post(new Runnable() {
								@Override
								public void run() {
									// Sorts the whole conversation by msgTime, ascending, so
									// server messages inserted out of order interleave with local
									// ones by time.
									Collections.sort(conversation.getAllMessages(), new Comparator<EMMessage>() {
										@Override
										public int compare(EMMessage first, EMMessage second) {
											return first.getMsgTime() > second.getMsgTime() ? 1
													: first.getMsgTime() == second.getMsgTime() ? 0 : -1;
										}
									});
									messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
									messageAdapter.addMessages(messages);
									handler.postDelayed(new Runnable() {
										@Override
										public void run() {
											// initChat asks to land on the newest message. The
											// scroll listener instead selects the number of server
											// records, which keeps the previously top row in view;
											// that count includes any skipped items.
											if (scrollToEnd) {
												messageList.setSelection(messageAdapter.getCount());
											} else {
												messageList.setSelection(result.list.size());
											}
										}
									}, 10);
									loadMoreProgress.setVisibility(View.GONE);
									messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_NORMAL);
								}
							});
						}
					}
				}
			}

			@Override
			public void onError(Exception e) {
				// On failure only the spinner is hidden; historyPageIndex has already advanced, so
				// a retry asks for the next page.
				handler.post(new Runnable() {
					@Override
					public void run() {
						loadMoreProgress.setVisibility(View.GONE);
					}
				});
			}
		});
		// Set right after dispatch, not in the callback, so the anchor is frozen even if this
		// request fails.
		historyRequested = true;
	}

	/**
	 * 获取环信账号信息
	 */
	private void requestHxAccount() {
		// Fetches the SDK account and hands the outcome to handleMessage as what 0, with arg1 2
		// carrying the account on success or arg1 3 carrying the exception on failure.
		HxUserInfoRequest request = new HxUserInfoRequest();
		request.send(new Callback() {
			@Override
			public void onSuccess(BasePojo obj) {
				HxAccountPojo info = (HxAccountPojo) obj;
				Message msg = new Message();
				msg.what =0;
				msg.arg1=2;
				msg.obj = info;
				handler.sendMessage(msg);
			}
			@Override
			public void onError(Exception e) {
				Message msg = new Message();
				msg.what =0;
				msg.arg1=3;
				msg.obj = e;
				handler.sendMessage(msg);
				
			}
		});
	}

	/**
	 * 登录环信，成功后初始化会话
	 */
	private void loginHx(UserPojo user) {
		// Logs in with the uid as username and the stored password. Success builds the views and
		// then the chat (views first, because initChat uses them); failure closes the page with a
		// toast.
		EMChatManager.getInstance().login(String.valueOf(user.uid), user.hxPassword, new EMCallBack() {// 回调
					@Override
					public void onSuccess() {
						
						handler.post(new Runnable() {
							
							@Override
							public void run() {
								initViews();
								initChat();
								hideProgressDialog();
							}
						});
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, final String message) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								hideProgressDialog();
								finish();
								Toast.makeText(ChatPage.this, GuideMasterApp.getInstance().getResources()
										.getString(R.string.state_can_not_chat), Toast.LENGTH_SHORT).show();
							}
						});
					}
				});
	}

	@Override
	protected final void handleBroadcast(Context context, Intent intent) {
		super.handleBroadcast(context, intent);
		String action = intent.getAction();
		if("local.MYNEWS_CHANGE_ACTION".equals(action))
		{
			// 是否弹出主界面是否有新消息提示框，防止在次界面快速连续的切换出现多次弹出提示框
			if(newMessageCount == 0 && newMessagePopup != null)
			{
				// Storing the unread total here means later broadcasts skip the popup until an
				// unread-count broadcast resets the value to 0.
				newMessageCount = app.getTotalUnreadCount();
				if(!newMessagePopup.isShowing())
				{
					// Drops the popup below the third header button, shifted 41 dp left, and
					// dismisses it after the configured delay, refreshing the header when it
					// closes.
					newMessagePopup.showAsDropDown(findViewById(R.id.third_mixed_btn), DisplayUtil.dpToPx(this, -41), (int) getResources()
					.getDimension(R.dimen.popupwindow_question_x_offset));
					// 一段时间后dismiss此提示框
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							newMessagePopup.dismiss();
							// 更新头部右侧按钮
							updateHeaderActions();
						}
					}, getResources().getInteger(R.integer.new_msg_notice_show_time));
				}
			}else
			{
				updateHeaderActions();
			}
		}if("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(action))
		{
			newMessageCount = app.getTotalUnreadCount();
		}if("local.FOLLOW_CHANGE_ACTION".equals(action)){
			UserPojo followedUser = (UserPojo) intent.getParcelableExtra("userPojo");
			// An isFollow of 0 in the broadcast user reopens the follow panel with the partner's
			// avatar, name and mood and re-enables the follow button.
			if(followedUser != null && followedUser.isFollow == 0)
			{
				followLayout.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().display(chatUser.headIcon, headerIcon, DisplayUtil.dpToPx(this, 46));
				nicknameView.setText(chatUser.nickName);
				moodView.setText(chatUser.mood);
				followButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_follow));
				followButton.setEnabled(true);
				followButton.setOnClickListener(this);
				headerIcon.setOnClickListener(this);
			}else
			{
				followLayout.setVisibility(View.GONE);
			}
			if(followedUser != null)
			{
				chatUser.isFollow = followedUser.isFollow;
			}
			
			updateHeaderActions();
		}if("local.BLACKLIST_CHANGE_ACTION".equals(action))
		{
			// Closes the chat when the broadcast reports that this partner was added to the
			// blacklist; removals and other uids are ignored.
			int uid = intent.getIntExtra("uid", -1);
			boolean isAdd = intent.getBooleanExtra("isAdd", false);
			if(uid != -1)
			{
				if(uid == chatUser.uid.intValue() && isAdd)
				{
					finish();
				}
			}
		}
	}
	/**
	 * Rebuilds the header buttons: followed partners get back, user home and notice icons, others
	 * get back and notice only, and the notice icon switches to its dot version while unread
	 * messages exist. onClick's second button relies on the same isFollow test to tell which icon
	 * it is.
	 */
	final void updateHeaderActions()
	{
		if(1 == chatUser.isFollow)
		{
			if(app.getTotalUnreadCount() > 0)
			{
				setImageButtons(new int[]{R.drawable.go_back_selector,R.drawable.header_user_home_icon_selector,R.drawable.header_notice_icon_dot_selector});
			}else
			{
				setImageButtons(new int[]{R.drawable.go_back_selector,R.drawable.header_user_home_icon_selector,R.drawable.header_notice_icon_selector});
			}
		}else
		{
			if(app.getTotalUnreadCount() > 0)
			{
				setImageButtons(new int[]{R.drawable.go_back_selector,R.drawable.header_notice_icon_dot_selector});
			}else
			{
				setImageButtons(new int[]{R.drawable.go_back_selector,R.drawable.header_notice_icon_selector});
			}
		}
	}
	

	public final String getChatUserId()
	{
		return chatUserId;
	}
	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		// Layout click handler that closes the page.
		finish();
	}

	/**
	 * 编辑框获取焦点，隐藏表情框
	 * 
	 * @param view
	 */
	public void editClick(View view) {
		// Jumps to the newest message and closes the panel if it is open, putting the emoticon
		// toggle back to its normal icon.
		messageList.setSelection(messageList.getCount() - 1);
		if (morePanel.getVisibility() == View.VISIBLE) {
			morePanel.setVisibility(View.GONE);
			emoticonsNormalIcon.setVisibility(View.VISIBLE);
			emoticonsCheckedIcon.setVisibility(View.INVISIBLE);
		}

	}

	/**
	 * 显示或隐藏图标按钮页
	 * 
	 * @param view
	 */
	public void more(View view) {
		// Cycles the panel: when it is hidden, it opens on the button grid and hides the keyboard;
		// when it shows emoticons, it switches to the buttons; when it shows buttons, it closes.
		if (morePanel.getVisibility() == View.GONE) {
			System.out.println("more gone");
			hideSoftKeyboard();
			morePanel.setVisibility(View.VISIBLE);
			buttonContainer.setVisibility(View.VISIBLE);
			expressionContainer.setVisibility(View.GONE);
		} else {
			if (expressionContainer.getVisibility() == View.VISIBLE) {
				expressionContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.VISIBLE);
				emoticonsNormalIcon.setVisibility(View.VISIBLE);
				emoticonsCheckedIcon.setVisibility(View.INVISIBLE);
			} else {
				morePanel.setVisibility(View.GONE);
			}

		}
	}

	/**
	 * 点击清空聊天记录
	 * 
	 * @param view
	 */
	public void emptyHistory(View view) {
		// Asks for confirmation under request 2; the conversation is cleared only when
		// onActivityResult gets RESULT_OK for it.
		Intent intent = new Intent(this, AlertDialog.class);
		intent.putExtra("titleIsCancel", true);
		intent.putExtra("msg", "是否清空所有聊天记录");
		intent.putExtra("cancel", true);
		startActivityForResult(intent, 2);
	}

	@Override
	public boolean handleMessage(Message msg) {
		// what 0 carries the account-fetch outcome and what 1 the shake outcome; in each, arg1 2
		// means success and arg1 3 means failure.
		switch (msg.what) {
		case 0:
			switch(msg.arg1)
			{
			case 2:
				// 获取信息成功，且存储后，再实例化会话
				HxAccountPojo info = (HxAccountPojo) msg.obj;
				// 更新用户account信息
				UserPojo user = app.getCurrentUser();
				// Stores the fetched credentials on the current user and persists them before
				// logging in, so the next onCreate can take the direct login path.
				user.hxPassword = info.getHxPassword();
				user.hxUuid = info.getHxUuid();
				AvatarHelper.saveUser(user);
				loginHx(user);
				break;
			case 3:
				Exception exception = (Exception) msg.obj;
				if(exception instanceof StatusException)
				{
					StatusException e = (StatusException) exception;
					// A not-logged-in status schedules another fetch in 3 s and keeps the progress
					// dialog up; this repeats for as long as the server answers with that code.
					if(errorCodeNotLoggedIn == e.getStatusCode())
					{
						// 3s后重新获取环信账号信息
						handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								requestHxAccount();
							}
						}, 3000);
						return super.handleMessage(msg);
					}
				}
				// Any other failure closes the page with a "cannot chat" toast.
				hideProgressDialog();
				ChatPage.this.finish();
				Toast.makeText(ChatPage.this, GuideMasterApp.getInstance().getResources()
						.getString(R.string.state_can_not_chat), Toast.LENGTH_SHORT).show();
				return super.handleMessage(msg);
			}
			break;
		case 1:
			// The progress dialog shown by the shake callback is hidden unless the page is already
			// finishing.
			if(!isFinishing())
				hideProgressDialog();
			switch(msg.arg1)
			{
			case 2:
				Vibrator vibrator = (Vibrator) getApplication().getSystemService(Context.VIBRATOR_SERVICE);
				// Android pattern: wait 300 ms, vibrate 100 ms, wait 300 ms, vibrate 100 ms; -1
				// means no repeat.
				vibrator.vibrate(new long[]{300,100,300,100}, -1);
				// Opens a chat with the shaken-up user and closes this one.
				PageNavigator.openShakeableChat(this, (UserPojo) msg.obj);
				finish();
				break;
			case 3:
				Exception e = (Exception) msg.obj;
				if(e instanceof StatusException){
					Toast.makeText(ChatPage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
				}else
				{
					if(DeviceUtil.isNetworkAvailable())
					{
						Toast.makeText(ChatPage.this, GuideMasterApp.getInstance().getResources()
								.getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
					}else
					{
						Toast.makeText(ChatPage.this, GuideMasterApp.getInstance().getResources()
								.getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
					}
				}
				break;
			}
			break;
		}
		return super.handleMessage(msg);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A result code of 7 from any launched screen closes this page with RESULT_OK, whatever
		// the request code.
		if (resultCode == 7) {
			setResult(RESULT_OK);
			finish();
		}else{
		// Request 3 is the message long-press menu, which returns the adapter position of the
		// message it acted on.
		if (requestCode == 3) {
			switch (resultCode) {
			case MessageMenuDialog.RESULT_COPY:// 复制消息
				int position = data.getIntExtra("position", -1);
				EMMessage copyMsg = (messageAdapter.getMessage(position));
				if (copyMsg.getType() == EMMessage.Type.IMAGE) {
					ImageMessageBody imageBody = (ImageMessageBody) copyMsg.getBody();
					// Images are copied as a marker prefix followed by the local path; the paste
					// handler for request 11 strips the prefix and sends the file. Other types are
					// cast to a text body.
					clipboardManager.setText("EASEMOBIMG" + imageBody.getLocalUrl());
				} else {
					TextMessageBody txtBody = (TextMessageBody) copyMsg.getBody();
					clipboardManager.setText(txtBody.getMessage());
				}
				break;
			case MessageMenuDialog.RESULT_DELETE:// 删除消息
				int deletePos = data.getIntExtra("position", -1);
				EMMessage deleteMsg = messageAdapter.getMessage(deletePos);
				// The message is removed from both the SDK conversation and the adapter, and the
				// list moves to the row before the deleted one.
				conversation.removeMessage(deleteMsg.getMsgId());
				messageAdapter.removeMessage(deletePos);
				messageList.setSelection(data.getIntExtra("position", messageAdapter.getCount()) - 1);
				break;
			default:
				break;
			}

		}
		// Every result handled below requires RESULT_OK and is dispatched on the request code this
		// page used to launch the screen.
		if (resultCode == RESULT_OK) { // 清空消息
			if (requestCode == 2) {
				// 清空会话
				EMChatManager.getInstance().clearConversation(chatUserId);
				messageAdapter.clearMessages();
			} else if (requestCode == 18) { 
				// 发送照片
				if (cameraImageFile != null && cameraImageFile.exists())
					sendImageMessage(cameraImageFile.getAbsolutePath());
			} else if (requestCode == 23) { // 发送视频
				// The picker returns the duration in milliseconds; it is cut to whole seconds, so
				// 12,500 ms becomes 12.
				int duration = data.getIntExtra("dur", 0);
				String videoPath = data.getStringExtra("path");
				// The thumbnail goes into the SDK image directory under a time-stamped name.
				File file = new File(PathUtil.getInstance().getImagePath(), "thvideo" + System.currentTimeMillis());
				Bitmap bitmap = null;
				FileOutputStream fos = null;
				try {
					if (!file.getParentFile().exists()) {
						file.getParentFile().mkdirs();
					}
					bitmap = ThumbnailUtils.createVideoThumbnail(videoPath, 3);
					if(bitmap==null){
						// When no frame can be extracted, the app's video icon stands in as the
						// thumbnail.
						EMLog.d("chatactivity", "problem load video thumbnail bitmap,use default icon");
						bitmap = BitmapFactory.decodeResource(getResources(),
								R.drawable.app_panel_video_icon);
					}
					fos = new FileOutputStream(file);

					// Written as JPEG at quality 100; the stream is closed and the bitmap recycled
					// in finally, whether or not writing succeeded.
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

				//上传视频
				String secondPath = file.getAbsolutePath();
				int len=duration/1000;
				File videoFile=new File(videoPath);
				// Only an existing video file is sent. The thumbnail path is passed even if
				// writing it failed.
				if(videoFile.exists()){
					try {
						EMMessage videoSendMessage = EMMessage.createSendMessage(EMMessage.Type.VIDEO);
						if (chatType == 2)
							videoSendMessage.setChatType(ChatType.GroupChat);
						videoSendMessage.setReceipt(chatUserId);
						VideoMessageBody videoBody = new VideoMessageBody(videoFile, secondPath, len, videoFile.length());
						videoSendMessage.addBody(videoBody);
						conversation.addMessage(videoSendMessage);
						messageList.setAdapter(messageAdapter);
						messageAdapter.addMessage(videoSendMessage);
						messageList.setSelection(messageList.getCount() - 1);
						setResult(RESULT_OK);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}

			} else if (requestCode == 19) { // 发送本地图片
				if (data != null) {
					Uri selectedImage = data.getData();
					if (selectedImage != null) {
						// Resolves a gallery URI through its "_data" column; a null path or the
						// literal string "null" counts as not found.
						Cursor cursor = getContentResolver().query(selectedImage, null, null, null,
								null);
						if (cursor != null) {
							cursor.moveToFirst();
							String picturePath = cursor.getString(cursor.getColumnIndex("_data"));
							cursor.close();
							cursor = null;

							if (picturePath == null || picturePath.equals("null")) {
								Toast toast = Toast.makeText(ChatPage.this, "找不到图片", 0);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								return;
							}
							sendImageMessage(picturePath);
						} else {
							// Without a cursor, the URI's path is used directly as a file path.
							File file = new File(selectedImage.getPath());
							if (!file.exists()) {
								Toast toast = Toast.makeText(ChatPage.this, "找不到图片", 0);
								toast.setGravity(Gravity.CENTER, 0, 0);
								toast.show();
								return;

							}
							sendImageMessage(file.getAbsolutePath());
						}
					}
	
				}
			} else if (requestCode == 24) { // 发送文件
				if(data!=null && !"".equals(data)){
					Uri uri = data.getData();      
					if (uri != null) {  
						String filePath = null;
						// A content URI is resolved through the DATA column, a file URI by its
						// path, and any other scheme leaves the path null, which shows the "file
						// does not exist" toast.
						if ("content".equalsIgnoreCase(uri.getScheme())) {
							String[] filePathColumn = { MediaColumns.DATA };
							try{
								Cursor cursor = getContentResolver().query(uri,filePathColumn, null, null, null);  
								int column_index = cursor.getColumnIndexOrThrow(MediaColumns.DATA);  
								if (cursor.moveToFirst()) {
									filePath = cursor.getString(column_index);  
								}
							}catch(Exception e){
								e.printStackTrace();
							}

						} else if ("file".equalsIgnoreCase(uri.getScheme())) {
							filePath = uri.getPath();  
						}
						File file = filePath == null ? null : new File(filePath);

						if (file == null || !file.exists()) {
							Toast.makeText(getApplicationContext(), "文件不存在", Toast.LENGTH_SHORT).show();
						} else if(file.length() > 10*1024*1024){
							Toast.makeText(getApplicationContext(), "文件不能大于10M", Toast.LENGTH_SHORT).show();
						} else {
							EMMessage message = EMMessage.createSendMessage(EMMessage.Type.FILE);
							if (chatType == 2)
								message.setChatType(ChatType.GroupChat);
							message.setReceipt(chatUserId);
							NormalFileMessageBody body = new NormalFileMessageBody(new File(filePath));
							message.addBody(body); 
							conversation.addMessage(message);
							messageList.setAdapter(messageAdapter);
							messageAdapter.addMessage(message);
							messageList.setSelection(messageList.getCount() - 1);
							setResult(RESULT_OK);
						}
					}
				}
				
			}else if(requestCode == 4){
				// 位置
				double latitude = data.getDoubleExtra("latitude", 0);
				double longitude = data.getDoubleExtra("longitude", 0);
				String locationAddress = data.getStringExtra("address");
				if(locationAddress != null && !locationAddress.equals("")){
					more(morePanel);
					EMMessage message = EMMessage.createSendMessage(EMMessage.Type.LOCATION);
					// 如果是群聊，设置chattype,默认是单聊
					if (chatType == 2)
						message.setChatType(ChatType.GroupChat);
					LocationMessageBody locBody = new LocationMessageBody(locationAddress, latitude, longitude);
					message.addBody(locBody);
					message.setReceipt(chatUserId);
					conversation.addMessage(message);
					messageList.setAdapter(messageAdapter);
					messageAdapter.addMessage(message);
					messageList.setSelection(messageList.getCount() - 1);
					setResult(RESULT_OK);
				}else{
					Toast.makeText(this, "无法获取到您的位置信息！", Toast.LENGTH_SHORT).show();
				}
				
			}else if (requestCode == 5) { // 重发消息
				// Request codes 5, 6, 7, 8, 10 and 14 all resend the message recorded in
				// retryMessageIndex.
				resendFailedMessage();
			} else if (requestCode == 6) { // 重发视频消息
				resendFailedMessage();
			} else if (requestCode == 7) { // 重发语音消息
				resendFailedMessage();
			}else if(requestCode == 8){
				resendFailedMessage();
			}else if(requestCode == 14 ||requestCode == 10){
				resendFailedMessage();
			}else if(requestCode == 11){
				// 粘贴消息
				if (!TextUtils.isEmpty(clipboardManager.getText())) {
					String pasteMsg = clipboardManager.getText().toString();
					// Only clipboard text carrying the image marker is acted on here; it is sent
					// as an image from the path that follows the marker.
					if (pasteMsg.startsWith("EASEMOBIMG")){
						String imagePath = pasteMsg.replace("EASEMOBIMG", "");
						sendImageMessage(imagePath);
					}
				}
			}else if(requestCode == 25){
				// 加入黑名单
				int index = data.getIntExtra("position", -1);
				EMMessage deleteMsg = messageAdapter.getMessage(index);
				String deletedMsgFrom = deleteMsg.getFrom();
				try {
					EMContactManager.getInstance().addUserToBlackList(deletedMsgFrom, true);
					Toast.makeText(getApplicationContext(), "移入黑名单成功", 0).show();
				} catch (EaseMobException e) {
					e.printStackTrace();
					Toast.makeText(getApplicationContext(), "移入黑名单失败", 0).show();
				}
			}else {
				// Any other request code reports RESULT_OK only if the conversation holds
				// messages.
				if (conversation.getMsgCount() > 0) {
					setResult(RESULT_OK);
				}

			}
		}
		}
	}
	/**
	 * 新消息广播接收者，只处理当前会话的消息
	 */
	private final class NewMessageReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Looks the message up by id in the SDK. Group messages belong to their recipient (the
			// group id), and single-chat messages belong to the sender.
			String from = intent.getStringExtra("from");
			String msgId = intent.getStringExtra("msgid");
			EMMessage message = EMChatManager.getInstance().getMessage(msgId);
			String username = null;
			//群组消息
			if(message.getChatType() == ChatType.GroupChat){
				username = message.getTo();
			}else{
				username = from;
			}
			// 消息不是发给当前会话，return
			if (!username.equals(chatUserId))
				return;

			boolean needSelection = false;
			// The list follows a new message only when the last row was already visible, so a user
			// reading older messages is not pulled down.
			if(messageList.getLastVisiblePosition() == messageList.getCount() - 1){
				needSelection = true;
			}
			messageAdapter.addMessage(message);

			if(needSelection){
				messageList.setSelection(messageList.getCount() - 1);
			}
			// Stops the ordered broadcast (registered at priority 5 in initChat) from reaching
			// lower-priority receivers once this page has shown the message.
			abortBroadcast();
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the open panel; only a second press leaves the page.
		if (morePanel.getVisibility() == View.VISIBLE) {
			morePanel.setVisibility(View.GONE);
			emoticonsNormalIcon.setVisibility(View.VISIBLE);
			emoticonsCheckedIcon.setVisibility(View.INVISIBLE);
		} else {
			super.onBackPressed();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The "userPojo" extra is read for every chat type and dereferenced right below, so it
		// must be present even for group chats.
		chatType = getIntent().getIntExtra("chatType", 1);
		chatUser = (UserPojo) getIntent().getParcelableExtra("userPojo");
		if (chatType == 1) {
			chatUserId = String.valueOf(chatUser.uid);
		} else {
			chatUserId = getIntent().getStringExtra("groupId");
		}
		app = GuideMasterApp.getInstance();
		// Same header choice as updateHeaderActions, applied while the layout is first shown.
		if(1 == chatUser.isFollow)
		{
			if(app.getTotalUnreadCount() > 0)
			{
				showPageWithLayoutId(chatUser.nickName, R.layout.activity_chat, new int[]{R.drawable.go_back_selector,R.drawable.header_user_home_icon_selector,R.drawable.header_notice_icon_dot_selector});
			}else
			{
				showPageWithLayoutId(chatUser.nickName, R.layout.activity_chat, new int[]{R.drawable.go_back_selector,R.drawable.header_user_home_icon_selector,R.drawable.header_notice_icon_selector});
			}
		}else
		{
			if(app.getTotalUnreadCount() > 0)
			{
				showPageWithLayoutId(chatUser.nickName, R.layout.activity_chat, new int[]{R.drawable.go_back_selector,R.drawable.header_notice_icon_dot_selector});
			}else
			{
				showPageWithLayoutId(chatUser.nickName, R.layout.activity_chat, new int[]{R.drawable.go_back_selector,R.drawable.header_notice_icon_selector});
			}
		}
		UserPojo user = app.getCurrentUser();
		// Takes the direct path only with a stored password, the "is_login_hx" flag set and a live
		// SDK connection; otherwise it shows progress, then either fetches the account (no
		// password) or logs in.
		if (!TextUtils.isEmpty(user.hxPassword) && GuideMasterApp.getInstance().getPrefs().getBoolean("is_login_hx", false)
				&& EMChatManager.getInstance().isConnected()) {
			initViews();
			initChat();
		} else {
			showDownloadProgress(false);
			// 没有环信密码时先获取账号信息，否则直接登录
			if (TextUtils.isEmpty(user.hxPassword)) {
				requestHxAccount();
			} else {
				loginHx(user);
			}
		}
		// Shake-to-meet is enabled only by the "isCanShake" extra; the listener itself is
		// registered in onResume and removed in onPause.
		canShake = getIntent().getBooleanExtra("isCanShake", false);
		if (canShake) {
			shakeService = UMShakeServiceFactory.getShakeService("com.umeng.share");
		}
		// These local actions are delivered to handleBroadcast.
		registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
		registerUiReceiver("local.FOLLOW_CHANGE_ACTION");
		registerUiReceiver("local.BLACKLIST_CHANGE_ACTION");
		registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");
	}

	/**
	 * 初始化相关控件
	 */
	final void initChat() {
		// Must run after initViews, since it uses the emoticon icons, the list and the progress
		// bar found there.
		activeInstance = this;
		emoticonsNormalIcon.setOnClickListener(this);
		emoticonsCheckedIcon.setOnClickListener(this);

		// 粘贴板 主要用于单条文本复制
		clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
		inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// 禁止自动弹出键盘
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "demo");
		conversation = EMChatManager.getInstance().getConversation(chatUserId);
		// With fewer than 20 local messages, server history is requested up front and the list
		// scrolls to the newest message when it arrives.
		if (conversation.getMsgCount() < pageSize) {
			loadMoreProgress.setVisibility(View.VISIBLE);
			loadHistory(true);
		}
		// Marks the conversation as read before its messages are shown.
		conversation.resetUnsetMsgCount();
		// The adapter does not exist yet, so getRecentMessages returns the newest pageSize
		// messages: with 35 in the conversation, that is indexes 15–34.
		messageAdapter = new MessageAdapter(ChatPage.this, chatUser, getRecentMessages());
		// 显示消息
		messageList.setAdapter(messageAdapter);

		messageList.setOnScrollListener(new ChatScrollListener());

		int count = messageList.getCount();
		if (count > 0) {
			messageList.setSelection(count - 1);
		}
		// 点击列表处理事件
		messageList.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				hideSoftKeyboard();
				morePanel.setVisibility(View.GONE);
				emoticonsNormalIcon.setVisibility(View.VISIBLE);
				emoticonsCheckedIcon.setVisibility(View.INVISIBLE);
				expressionContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
				return false;
			}
		});

		// 注册广播接收
		newMessageReceiver = new NewMessageReceiver();
		IntentFilter intentFilter = new IntentFilter(EMChatManager.getInstance().getNewMessageBroadcastAction());
		// Priority 5 lets these ordered receivers run, and abort the broadcast, before
		// lower-priority receivers.
		intentFilter.setPriority(5);
		registerReceiver(newMessageReceiver, intentFilter);

		IntentFilter ackMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getAckMessageBroadcastAction());
		ackMessageIntentFilter.setPriority(5);
		registerReceiver(ackReceiver, ackMessageIntentFilter);

		IntentFilter deliveryAckMessageIntentFilter = new IntentFilter(EMChatManager.getInstance().getDeliveryAckMessageBroadcastAction());
		deliveryAckMessageIntentFilter.setPriority(5);
		registerReceiver(deliveryAckReceiver, deliveryAckMessageIntentFilter);

		// 转发消息
		String forward_msg_id = getIntent().getStringExtra("forward_msg_id");
		// A forwarded text is resent as new text, and a forwarded image is sent from its local
		// file, or from the thumbnail path when the full image is gone. Other types are not
		// forwarded.
		if (forward_msg_id != null) {
			// 显示发送的消息
			EMMessage forward_msg = EMChatManager.getInstance().getMessage(forward_msg_id);
			switch (forward_msg.getType()) {
			case TXT:
				TextMessageBody txtBody = (TextMessageBody) forward_msg.getBody();
				String content = txtBody.getMessage();
				sendTextMessage(content);
				break;
			case IMAGE:
				ImageMessageBody imgBody = (ImageMessageBody) forward_msg.getBody();
				String filePath = imgBody.getLocalUrl();
				if (filePath != null) {
					File file = new File(filePath);
					if (!file.exists()) {
						// 不存在大图发送缩略图
						filePath = ImagePathUtil.buildThumbnailPath(filePath);
					}
					sendImageMessage(filePath);
				}
				break;
			default:
				break;
			}
		}
		// 获取新消息个数
		newMessageCount = GuideMasterApp.getInstance().getTotalUnreadCount();
		// 初始化未读消息弹出窗口
		View popupLayoutView = getLayoutInflater().inflate(R.layout.popupwindow_new_msg_notice, null, true);
		// A 60 × 37 dp focusable popup for the new-message notice, shown by handleBroadcast.
		newMessagePopup = new PopupWindow(popupLayoutView, DisplayUtil.dpToPx(this, 60), DisplayUtil.dpToPx(this, 37), true);
		newMessagePopup.setBackgroundDrawable(new BitmapDrawable());
		newMessagePopup.setOutsideTouchable(false);
		newMessagePopup.setAnimationStyle(R.style.PopupAnimationRight);
	}

	/**
	 * Returns up to pageSize conversation messages just older than those the adapter holds. With
	 * 45 in the conversation and 30 shown, start clamps from -5 to 0 and indexes 0–14 come back;
	 * when the adapter holds every message, the list is empty.
	 */
	private List<EMMessage> getRecentMessages() {
		List<EMMessage> messages = new ArrayList<EMMessage>();
		int count = 0;
		if (messageAdapter != null) {
			count = messageAdapter.getCount();
		}
		int start = 0;
		if ((conversation.getMsgCount()) - count - pageSize >= 0) {
			start = (conversation.getMsgCount()) - count - pageSize;
		}
		for (int i = start; i < conversation.getMsgCount() - count; i++) {
			// Guards each index against the conversation bounds while the slice is copied.
			if (i < conversation.getMsgCount() && i >= 0)
				messages.add(conversation.getMessage(i));
		}
		return messages;
	}
	
	private void resendFailedMessage() {
		// Resets the stored message's status to CREATE and hands it to the adapter again, then
		// restores the list to the saved position and top offset.
		EMMessage resendFailedMsg = messageAdapter.getMessage(ChatPage.retryMessageIndex);
		resendFailedMsg.status = EMMessage.Status.CREATE;
		messageAdapter.addMessage(resendFailedMsg);
		messageList.setSelectionFromTop(retrySelectionPosition, retrySelectionTop);
	}
	private void hideSoftKeyboard() {
		// Hides the keyboard only when the window is not already in the hidden soft-input state
		// and a view has focus to supply the window token.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				inputMethodManager
						.hideSoftInputFromWindow(getCurrentFocus()
								.getWindowToken(),
								InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
	
	
	protected final void initViews() {
		followLayout = (LinearLayout) this.findViewById(R.id.follow_layout);
		headerIcon = (ImageView) this.findViewById(R.id.icon_image);
		
		nicknameView = (TextView) this.findViewById(R.id.nickname_textView);
		moodView = (TextView) this.findViewById(R.id.mood_textView);
		followButton = (Button) this.findViewById(R.id.follow_button);
		// The follow panel, with avatar, name and mood, appears only for partners not yet
		// followed; the avatar falls back to the default picture at 46 dp.
		if(chatUser.isFollow == 0)
		{
			followLayout.setVisibility(View.VISIBLE);
			ImageLoader
			.getInstance()
			.displayWithFallback(chatUser.headIcon, headerIcon,
					DisplayUtil.dpToPx(this, 46),
					DisplayUtil.dpToPx(this, 46),
					R.drawable.user_default_pic,
					R.drawable.user_default_pic);
			nicknameView.setText(chatUser.nickName);
			moodView.setText(chatUser.mood);
			followButton.setOnClickListener(this);
			headerIcon.setOnClickListener(this);
		}
		
		
		recordingContainer = findViewById(R.id.recording_container);
		micImage = (ImageView) findViewById(R.id.mic_image);
		recordingHint = (TextView) findViewById(R.id.recording_hint);
		messageList = (ListView) findViewById(R.id.list);
		inputEditText = (PasteEditText) findViewById(R.id.et_sendmessage);
		keyboardModeButton = findViewById(R.id.btn_set_mode_keyboard);
		inputBarLayout = (RelativeLayout) findViewById(R.id.edittext_layout);
		voiceModeButton = findViewById(R.id.btn_set_mode_voice);
		sendButton = findViewById(R.id.btn_send);
		pressToSpeakButton = findViewById(R.id.btn_press_to_speak);
		expressionPager = (ViewPager) findViewById(R.id.vPager);
		expressionContainer = (LinearLayout) findViewById(R.id.ll_face_container);
		buttonContainer = (LinearLayout) findViewById(R.id.ll_btn_container);
		emoticonsNormalIcon = (ImageView) findViewById(R.id.iv_emoticons_normal);
		emoticonsCheckedIcon = (ImageView) findViewById(R.id.iv_emoticons_checked);
		loadMoreProgress = (ProgressBar) findViewById(R.id.pb_load_more);
		moreButton = (Button) findViewById(R.id.btn_more);
		emoticonsNormalIcon.setVisibility(View.VISIBLE);
		emoticonsCheckedIcon.setVisibility(View.INVISIBLE);
		morePanel = findViewById(R.id.more);
		inputBarLayout.setBackgroundResource(R.drawable.input_bar_bg_normal);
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
				getResources().getDrawable(R.drawable.record_animate_14) };
		List<String> expressionNameList = new ArrayList<String>();
		// Builds the emoticon names "ee_1" to "ee_35", 35 in all, which createExpressionPage
		// splits 20 + 15.
		for(int i = 1;i<= 35;i++){
			String expressionName = "ee_" + i;
			expressionNameList.add(expressionName);
		}
		
		expressionNames = expressionNameList;
		
		List<View> pageViews = new ArrayList<View>();
		View firstPage = createExpressionPage(1);
		View secondPage = createExpressionPage(2);
		pageViews.add(firstPage);
		pageViews.add(secondPage);
		ExpressionPagerAdapter expressionPagerAdapter = new ExpressionPagerAdapter(pageViews);
		expressionPager.setAdapter(expressionPagerAdapter);
		inputBarLayout.requestFocus();
		// The recorder reports progress through uiHandler, which drives the microphone animation.
		voiceRecorder = new VoiceRecorder(uiHandler);
		pressToSpeakButton.setOnTouchListener(new VoiceTouchListener());
		
		inputEditText.setOnFocusChangeListener(new OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					inputBarLayout
							.setBackgroundResource(R.drawable.input_bar_bg_active);
				} else {
					inputBarLayout
							.setBackgroundResource(R.drawable.input_bar_bg_normal);
				}

			}
		});

		// Tapping the input marks the bar active and closes every panel, so the keyboard has the
		// space.
		inputEditText.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				inputBarLayout
						.setBackgroundResource(R.drawable.input_bar_bg_active);
				morePanel.setVisibility(View.GONE);
				emoticonsNormalIcon.setVisibility(View.VISIBLE);
				emoticonsCheckedIcon.setVisibility(View.INVISIBLE);
				expressionContainer.setVisibility(View.GONE);
				buttonContainer.setVisibility(View.GONE);
			}
		});

		inputEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Non-empty text shows the send button in place of the more button, and empty text
				// swaps them back.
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

	// 录音时更新话筒动画
	@SuppressLint("HandlerLeak")
	private Handler uiHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// msg.what from the recorder selects one of the 14 animation frames.
			micImage.setImageDrawable(recordAnimFrames[msg.what]);
		}
	};

	/**
	 * 拍照获取图片
	 */
	private void selectImageFromCamera() {
		// Without an SD card nothing is launched. Otherwise the photo goes to the SDK image
		// directory, named from the current user's nickname, the time and ".jpg", and the result
		// arrives as request 18.
		if (!DeviceUtil.isSdCardMounted()) {
			Toast.makeText(getApplicationContext(), "SD卡不存在，不能拍照", Toast.LENGTH_SHORT).show();
			return;
		}
		cameraImageFile = new File(PathUtil.getInstance().getImagePath(),
				GuideMasterApp.getInstance().getCurrentUser().nickName + System.currentTimeMillis() + ".jpg");
		cameraImageFile.getParentFile().mkdirs();
		startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE)
				.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(cameraImageFile)), 18);
	}

	/**
	 * 从图库获取图片
	 */
	private void selectImageFromLocal() {
		Intent intent;
		// Below API 19 a generic image chooser is used; from 19 on, a pick from external images.
		// Both return through request 19.
		if (Build.VERSION.SDK_INT < 19) {
			intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
		} else {
			intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		}
		startActivityForResult(intent, 19);
	}

	/**
	 * 拨打语音电话
	 */
	private void startVoiceCall() {
		// Starts an outgoing call (isComingCall false) to chatUserId, passing the partner for
		// display.
		Intent intent = new Intent(this, VoiceCallActivity.class);
		intent.putExtra("username", chatUserId);
		intent.putExtra("isComingCall", false);
		intent.putExtra("userPojo", chatUser);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	
	@Override
	public void onClick(View v) {
		int id = v.getId();
		// One click handler serves the input bar, the panel buttons, the header buttons and the
		// follow panel, dispatching on the view id.
		if (id == R.id.btn_send) {// 点击发送按钮(发文字和表情)
			MobclickAgent.onEvent(this, "chat_send");
			String s = inputEditText.getText().toString();
			sendTextMessage(s);

		} else if (id == R.id.btn_take_picture) { 
			// 拍照
			MobclickAgent.onEvent(this, "chat_more", "tp");
			selectImageFromCamera();
		} else if (id == R.id.btn_picture) { 
			// 图库选择图片
			MobclickAgent.onEvent(this, "chat_more", "image");
			selectImageFromLocal();
		} else if (id == R.id.iv_emoticons_normal) { 
			// 点击显示表情框
			morePanel.setVisibility(View.VISIBLE);
			emoticonsNormalIcon.setVisibility(View.INVISIBLE);
			emoticonsCheckedIcon.setVisibility(View.VISIBLE);
			buttonContainer.setVisibility(View.GONE);
			expressionContainer.setVisibility(View.VISIBLE);
			hideSoftKeyboard();
		} else if (id == R.id.iv_emoticons_checked) { // 点击隐藏表情框
			emoticonsNormalIcon.setVisibility(View.VISIBLE);
			emoticonsCheckedIcon.setVisibility(View.INVISIBLE);
			buttonContainer.setVisibility(View.VISIBLE);
			expressionContainer.setVisibility(View.GONE);
			morePanel.setVisibility(View.GONE);

		} else if (id == R.id.btn_video) {
			// 点击视频图标
			MobclickAgent.onEvent(this, "chat_more", "video");
			Intent intent = new Intent(ChatPage.this, ImageGridActivity.class);
			startActivityForResult(intent, 23);

		}else if(id == R.id.btn_voice_call){
			// 点击语音电话图标
			if (!EMChatManager.getInstance().isConnected())
				Toast.makeText(this, GuideMasterApp.getInstance().getResources()
						.getString(R.string.not_connect_to_service), Toast.LENGTH_SHORT).show();
			else {
				startVoiceCall();
			}
		}else if(id == R.id.first_mixed_btn){
			finish();
		}else if(id == R.id.second_mixed_btn){
			// When the partner is not followed, or the follow panel is still showing, the second
			// header button is the notice icon and opens the index. Otherwise it opens the
			// partner's home page, unless a login dialog is shown instead.
			if(chatUser.isFollow == 0 || followLayout.getVisibility() == View.VISIBLE)
			{
				PageNavigator.openIndex(this);
			}else{
				MobclickAgent.onEvent(this, "chat_zone");
				// 跳转到用户个人主页
				UserPojo user = this.chatUser;
				if(!PageNavigator.showLoginDialogIfNeeded(ChatPage.this))
				{
					Intent intent = new Intent(ChatPage.this, UserHomePage.class);
					intent.putExtra("userPojo", user);
					intent.putExtra("isFollow", true);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
				}
			}
		}else if(id == R.id.third_mixed_btn){
			// 跳转到消息列表
			PageNavigator.openIndex(this);
		}else if(id == R.id.follow_button){
			MobclickAgent.onEvent(this, "chat_follow");
			// 点击关注
			ArrayList<Integer> idList = new ArrayList<Integer>();
			idList.add(chatUser.uid);
			AddFollowUsersRequest request = new AddFollowUsersRequest();
			request.typedParam().setFollowUserIds(idList);
			request.send(new Callback() {
				@Override
				public void onSuccess(BasePojo obj) {
					handler.post(new Runnable() {
						@SuppressWarnings("deprecation")
						@Override
						public void run() {
							hideProgressDialog();
							
							Toast.makeText(ChatPage.this, GuideMasterApp.getInstance().getResources()
									.getString(R.string.state_follow_success), Toast.LENGTH_SHORT).show();
							followButton.setText(GuideMasterApp.getInstance().getResources()
									.getString(R.string.account_followed));
							followButton.setEnabled(false);
							
							chatUser.isFollow = 1;
							// 已关注改变，发广播
							Intent intent = new Intent("local.FOLLOW_USER_SUCCESS_ACTION");
							intent.putExtra("userId", chatUser.uid);
							intent.putExtra("isFollow", chatUser.isFollow);
							LocalBroadcastManager.getInstance(ChatPage.this).sendBroadcast(intent);
							IdHolder holder = new IdHolder();
							holder.id = chatUser.uid;
							app.addFollowUser(holder);
						}
					});
				}
				
				@Override
				public void onError(final Exception e) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							hideProgressDialog();
							
							if(e instanceof StatusException)
							{
								Toast.makeText(ChatPage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
							}else
							{
								Toast.makeText(ChatPage.this, GuideMasterApp.getInstance().getResources()
										.getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
							}
						}
					});
					
				}
			});
			// The progress dialog is shown after the request is dispatched; both callbacks hide it
			// on the handler.
			showDownloadProgress(false);
		}else if(id == R.id.icon_image){
			// 跳转到头像
			MobclickAgent.onEvent(this, "chat_avatar");
			PageNavigator.openUserHome(this, this.chatUser);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Leaving the page releases the wake lock, stops playback and drops an unfinished
		// recording; errors from the recorder are ignored.
		if (wakeLock != null && wakeLock.isHeld()) {
			wakeLock.release();
		}
		if (VoicePlayer.playing && VoicePlayer.current != null) {
			VoicePlayer.current.stopPlaying();
		}
		try{
			if(voiceRecorder!=null&&voiceRecorder.isRecording()){
				voiceRecorder.discardRecording();
				recordingContainer.setVisibility(View.INVISIBLE);
			}
		}catch(Exception e){
		}
		// 停止摇一摇
		if(canShake && shakeService != null)
		{
			// Balances the shake registration made in onResume.
			shakeService.unregisterShakeListener(this);
		}
	}
	/**
	 * These follow-panel views are assigned in initViews and stay null until the SDK login path
	 * has run it.
	 */
	private ImageView headerIcon;
	private TextView nicknameView;
	private TextView moodView;
	Button followButton;
	private LinearLayout followLayout;
	/**
	 * Created in onCreate only when shaking is enabled.
	 */
	private UMShakeService shakeService;
	private boolean canShake;
	
	
	@Override
	protected void onResume() {
		super.onResume();
		updateHeaderActions();
		// Once the partner is followed, the follow panel stays hidden on return to the page.
		if(1 == chatUser.isFollow && followLayout != null)
		{
			followLayout.setVisibility(View.GONE);
		}
		// 开启摇一摇
		if(canShake && shakeService != null)
		{
			// A completed shake asks the server for a match and reports back through handler what
			// 1, with arg1 2 for a user and 3 for an error.
			shakeService.registerShake(ChatPage.this, new UMSensorStrategy() {
				@Override
				public void shakeComplete() {
					MobclickAgent.onEvent(ChatPage.this, "discovershake_shake");
					showDownloadProgress(false);
					ShakeResultRequest request = new ShakeResultRequest();
					request.send(new Callback() {
						@Override
						public void onSuccess(BasePojo obj) {
							UserPojo shakeUser = (UserPojo) obj;
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = 2;
							msg.obj = shakeUser;
							handler.sendMessage(msg);
						}
						@Override
						public void onError(Exception e) {
							Message msg = new Message();
							msg.what = 1;
							msg.arg1 = 3;
							msg.obj = e;
							handler.sendMessage(msg);
						}
					});
				}
			});
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Unregistering is split into two try blocks so that a failure on the new-message receiver
		// still lets the ack receivers go; if initChat never ran, unregisterReceiver throws
		// IllegalArgumentException, and the catch ignores it.
		ChatPage.activeInstance = null;
		try {
			unregisterReceiver(newMessageReceiver);
			newMessageReceiver = null;
		} catch (Exception e) {
		}
		try {
			unregisterReceiver(ackReceiver);
			ackReceiver = null;
			unregisterReceiver(deliveryAckReceiver);
			deliveryAckReceiver = null;
		} catch (Exception e) {
		}
	}

	public void setModeKeyboard(View view) {
		// Switches to text input: shows the bar, focuses the input and picks send or more
		// depending on whether text is present.
		inputBarLayout.setVisibility(View.VISIBLE);
		morePanel.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		voiceModeButton.setVisibility(View.VISIBLE);
		inputEditText.requestFocus();
		pressToSpeakButton.setVisibility(View.GONE);
		if (TextUtils.isEmpty(inputEditText.getText())) {
			moreButton.setVisibility(View.VISIBLE);
			sendButton.setVisibility(View.GONE);
		} else {
			moreButton.setVisibility(View.GONE);
			sendButton.setVisibility(View.VISIBLE);
		}

	}
	
	public void setModeVoice(View view) {
		// Switches to voice input: hides the keyboard and text bar, shows the speak button and
		// resets the emoticon toggle and panel contents.
		hideSoftKeyboard();
		inputBarLayout.setVisibility(View.GONE);
		morePanel.setVisibility(View.GONE);
		view.setVisibility(View.GONE);
		keyboardModeButton.setVisibility(View.VISIBLE);
		sendButton.setVisibility(View.GONE);
		moreButton.setVisibility(View.VISIBLE);
		pressToSpeakButton.setVisibility(View.VISIBLE);
		emoticonsNormalIcon.setVisibility(View.VISIBLE);
		emoticonsCheckedIcon.setVisibility(View.INVISIBLE);
		buttonContainer.setVisibility(View.VISIBLE);
		expressionContainer.setVisibility(View.GONE);

	}
	
	
	@Override
	protected void onNewIntent(Intent intent) {
		// 点击notification bar进入聊天页面，保证只有一个聊天页面
		String username = intent.getStringExtra("userId");
		// A new intent for the same "userId" is passed to the superclass; a different or missing
		// id finishes this page and starts a fresh one with the intent.
		if (chatUserId.equals(username))
			super.onNewIntent(intent);
		else {
			finish();
			startActivity(intent);
		}

	}
	private BroadcastReceiver ackReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Read receipt: the message is looked up in the conversation keyed by the sender and
			// flagged as acked, and the list is refreshed so the flag is shown.
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				// 把message设为已读
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isAcked = true;
				}
			}
			// The broadcast is aborted even when no matching message was found.
			abortBroadcast();
			messageAdapter.notifyDataSetChanged();
		}
	};
	private BroadcastReceiver deliveryAckReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Delivery receipt: it follows the same lookup as ackReceiver but sets isDelivered.
			String msgid = intent.getStringExtra("msgid");
			String from = intent.getStringExtra("from");
			EMConversation conversation = EMChatManager.getInstance().getConversation(from);
			if (conversation != null) {
				// 把message设为已送达
				EMMessage msg = conversation.getMessage(msgid);
				if (msg != null) {
					msg.isDelivered = true;
				}
			}
			abortBroadcast();
			messageAdapter.notifyDataSetChanged();
		}
	};

}
