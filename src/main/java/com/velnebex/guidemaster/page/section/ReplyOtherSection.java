/*
 * Builds a comment-input bar that posts replies to issues, comments or games and routes the
 * outcome back through a Handler. A constructor or one of the set...Mode methods fills the target
 * fields (issue type, issue id, target id, parent comment and parent user). setReplyMode then
 * prefills a reply prefix, watches edits to switch the send button between faded and blue, and
 * installs a click listener that strips the prefix and sends a CommentIssueRequest. The network
 * callback posts message 312 on success or 302 on failure to resultHandler; handleMessage here
 * shows a toast and, on success, passes the escaped text and current user fields to the JavaScript
 * bridge. Analytics events fire only when the host context is a MyNoticePage.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.CommentIssueRequest;
import com.velnebex.guidemaster.page.MyNoticePage;
import com.velnebex.guidemaster.page.dialog.LoadingDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.TextUtil;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ReplyOtherSection extends InputSection {
    /**
     * Decides which ids the request carries: 1 and 3 send targetId as a question id, and any other
     * value sends it as a game id; 2, 3 and 6 also send the parent comment and parent user.
     */
    private int issueType;
    private String replyTargetName;
    private GuideMasterApp app;

    private long issueId;
    private long targetId;
    private long replyId;
    private long parentCommentId;
    private int sourceType;
    private int parentUserId;
    /**
     * Copy of the logged-in user taken in init and taken again in the 312 branch when a bridge
     * callback is set; stays null when nobody is logged in.
     */
    private UserPojo user;
    /**
     * True from setReplyMode until the field becomes empty; the text watcher checks it so the
     * delete listener fires once per entry into reply mode.
     */
    private boolean replyMode = false;

    private TextEditListener deleteReplyListener;

    private View.OnClickListener backClickListener;

    /**
     * Blocks a second send while a request is in flight; both network callbacks clear it.
     */
    private boolean submitting = false;
    private LoadingDialog loadingDialog;
    private boolean fromNoticePage;
    /**
     * Receives the 312/302 result messages; it is either supplied by the caller or, with the
     * two-argument constructor, a Handler wrapping this section itself.
     */
    private Handler resultHandler;
    private Context hostContext;

    public ReplyOtherSection(Context context, ViewGroup parent) {
        this(context, parent, (byte) 0);
    }

    /**
     * Passes false to the superclass and sends results to this section's own handleMessage through
     * a Handler built on this.
     */
    private ReplyOtherSection(Context context, ViewGroup parent, byte unused) {
        super(context, parent, false);
        hostContext = context;
        resultHandler = new Handler(this);
        init();
    }

    /**
     * targetId holds the game id widened to long; the send path narrows it back to int unless
     * issueType is 1 or 3.
     */
    public ReplyOtherSection(Context context, ViewGroup parent, int issueType, long issueId, int gameId,
                             Handler handler) {
        super(context, parent);
        hostContext = context;
        this.issueType = issueType;
        this.issueId = issueId;
        this.targetId = gameId;
        this.resultHandler = handler;
        init();
    }

    /**
     * Fixes issueType at 3, so the comment id in targetId is sent as a question id, together with
     * the parent comment and parent user ids.
     */
    public ReplyOtherSection(Context context, ViewGroup parent, long issueId, long commentId, Handler handler) {
        super(context, parent);
        hostContext = context;
        this.issueType = 3;
        this.issueId = issueId;
        this.targetId = commentId;
        this.resultHandler = handler;
        init();
    }

    /**
     * Fixes issueType at 1 and keeps the comment id in replyId; targetId stays 0 until a
     * set...Mode call fills it.
     */
    public ReplyOtherSection(Context context, ViewGroup parent, int sourceType, long commentId, Handler handler) {
        super(context, parent, true);
        hostContext = context;
        this.issueType = 1;
        this.sourceType = sourceType;
        this.replyId = commentId;
        this.resultHandler = handler;
        init();
    }

    /**
     * Runs after the superclass constructor and uses commentEdit and backImage from it.
     */
    private void init() {
        app = GuideMasterApp.getInstance();
        if (app.isLoggedIn()) {
            user = new UserPojo();
            app.getCurrentUser().copyTo(user);
        }
        // Computed once here; onInputFocused and the send click both rely on it to decide whether
        // to log analytics.
        fromNoticePage = hostContext instanceof MyNoticePage;
        commentEdit.setHint(getContext().getResources().getString(R.string.edit_reply_other_hint));
        backImage.setOnClickListener(this);
    }

    @Override
    protected final void onInputFocused() {
        if (fromNoticePage) {
            HashMap<String, String> map = new HashMap<String, String>();
            map.put("type", "content");
            MobclickAgent.onEvent(hostContext, "newsbox_comment", map);
        }
    }

    protected final void findViews() {
        // Creates the loading dialog lazily and shows it while a comment is being sent;
        // bindListeners dismisses it and drops the reference.
        if (loadingDialog == null) {
            loadingDialog = new LoadingDialog(hostContext, false);
        }
        loadingDialog.show();
    }

    protected final void bindListeners() {
        // Called from both network callbacks; nulling the dialog makes the next findViews build a
        // fresh one.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    public final void clearInput() {
        if (commentEdit != null) {
            commentEdit.setText("");
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            // Failure: a StatusException carries a message that is shown as is, and any other
            // error gets the generic failure text.
            case 302:
                String errorMsg;
                if (message.obj instanceof StatusException) {
                    errorMsg = ((StatusException) message.obj).getMessage();
                    Toast.makeText(getContext(), errorMsg, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(getContext(), getContext().getString(R.string.game_commit_fail), Toast.LENGTH_SHORT)
                            .show();
                }
                break;
            case 312:
                if (this.bridgeHandler != null) {
                    final CommentRequest request = (CommentRequest) message.obj;
                    // Newlines become a backslash followed by n before the text is XML-escaped, so
                    // the bridge callback receives the comment with no raw line breaks.
                    request.content = request.content.replace("\n", "\\n");
                    app = GuideMasterApp.getInstance();
                    if (app.isLoggedIn()) {
                        user = new UserPojo();
                        app.getCurrentUser().copyTo(user);
                    }
                    bridgeHandler.callback(TextUtil.escapeXml(request.content), app.getCurrentUser().uid,
                            TextUtil.escapeXml(app.getCurrentUser().nickName), app.getCurrentUser().headIcon, String
                            .valueOf(request.commentId), app.getCurrentUser().gender);
                }
                // Clears the input, notifies the commit listener and shows the success toast; this
                // runs even when no bridge callback is set.
                reset();
                if (commitListener != null) {
                    commitListener.onCommitSuccess();
                }
                Toast.makeText(getContext(), getContext().getString(R.string.game_commit_success), Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
        }
        return super.handleMessage(message);
    }


    @Override
    public void onClick(View v) {
        // The superclass handles the click first, and then the external back listener is also
        // invoked with the same view.
        super.onClick(v);
        if (backClickListener != null) {
            backClickListener.onClick(v);
        }
    }


    public void setBackClickListener(View.OnClickListener backClickListener) {
        this.backClickListener = backClickListener;
    }

    public void setEditTextFocus() {
        commentEdit.requestFocus();
    }

    public void setOnDeleteReplyContentListener(TextEditListener listener) {
        this.deleteReplyListener = listener;
    }

    public void setReplyCommentMode(int issueType, long issueId, long targetId, String replyTargetName,
                                    JsCallback bridgeHandler) {
        this.replyTargetName = replyTargetName;
        this.issueId = issueId;
        this.issueType = issueType;
        this.targetId = targetId;
        setReplyMode(bridgeHandler);
    }


    public void setReplyMode(final JsCallback bridgeHandler) {
        // A logged-out user only sees the login dialog; reply mode, the prefix and the send
        // listener stay as they were.
        boolean shouldLogin = !GuideMasterApp.getInstance().isLoggedIn();
        if (shouldLogin) {
            PageNavigator.showLoginDialogIfNeeded(getContext());
        }
        if (!shouldLogin) {
            replyMode = true;
            // The prefix is the formatted reply-to string for replyTargetName. It is stored as
            // defaultText, put in the field with the cursor after it, and stripped again before
            // sending.
            final String text = String
                    .format(getContext().getResources().getString(R.string.game_reply_sb), replyTargetName);
            defaultText = text;
            imageButton.setVisibility(View.GONE);
            commentEdit.requestFocus();
            commentEdit.setText(text);

            // Starts faded because the field holds only the prefix.
            sendButton.setBackgroundResource(R.drawable.post_topic_fade);
            sendButton.setTextColor(getResources().getColor(R.color.common_fade_text_color));
            this.bridgeHandler = bridgeHandler;

            inputMethodManager.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);
            commentEdit.setSelection(text.length());
            commentEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Counts the characters typed beyond the prefix. With a 10-character prefix, a
                    // 13-character field gives 3, which turns the button blue if the trimmed text
                    // is longer than one character.
                    int length = s.length() - defaultText.length();
                    if (length >= 3 && commentEdit.getText().toString().trim().length() > 1) {
                        // show blue send button
                        sendButton.setBackgroundResource(R.drawable.post_topic_selector);
                        sendButton.setTextColor(getContext().getResources().getColorStateList(
                                R.drawable.title_text_color_blue_selector));
                    } else {
                        // show fade send button
                        sendButton.setBackgroundResource(R.drawable.post_topic_fade);
                        sendButton.setTextColor(getContext().getResources().getColor(R.color.common_fade_text_color));
                    }
                    // Emptying the field, prefix included, leaves reply mode and notifies the
                    // delete listener once.
                    if (s.length() == 0 && replyMode) {
                        replyMode = false;
                        if (deleteReplyListener != null) {
                            deleteReplyListener.onTextEdited(s);
                        }
                    }
                }
            });

            clickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (fromNoticePage) {
                        HashMap<String, String> map = new HashMap<String, String>();
                        map.put("type", "button");
                        MobclickAgent.onEvent(hostContext, "newsbox_comment", map);
                    }
                    String commentString = commentEdit.getText().toString().trim();
                    // strip the "reply to" prefix before sending
                    if (!TextUtils.isEmpty(commentString) && commentString.startsWith(text)) {
                        // Example: the prefix followed by "hello" sends only "hello"; if the user
                        // changed the prefix, the whole text is sent.
                        commentString = commentString.substring(text.length());
                    }
                    // The length check runs on the stripped text, so the prefix never counts
                    // toward the minimum.
                    if (isLongEnough(commentString)) {
                        if (submitting) return;
                        submitting = true;
                        findViews();
                        CommentIssueRequest request = new CommentIssueRequest();
                        // Captured so the success message carries what the user wrote; it replaces
                        // the content field of the server response.
                        final String sentComment = commentString;
                        CommentIssueRequest.CommentIssueParam param = request.getRequestParam();
                        param.setIssueType(issueType).setIssueId(issueId).setComment(sentComment);
                        // Example: issueType 3 with targetId 55 sends question id 55 plus the
                        // parents; issueType 2 sends game id 55 plus the parents; issueType 1
                        // sends only question id 55.
                        if (issueType == 1 || issueType == 3) {
                            param.setQuestionId(targetId);
                        } else {
                            param.setGameId((int) targetId);
                        }
                        if (issueType == 2 || issueType == 3 || issueType == 6) {
                            param.setParentCommentId(parentCommentId).setParentUserId(parentUserId);
                        }

                        request.send(new Callback() {
                            @Override
                            public void onSuccess(BasePojo result) {
                                CommentRequest response = (CommentRequest) result;
                                Message message = new Message();
                                message.what = 312;
                                response.content = sentComment;
                                message.obj = response;
                                // Sent to resultHandler, so the 312/302 branches of handleMessage
                                // here see it only when this section built that handler.
                                resultHandler.sendMessage(message);
                                bindListeners();
                                submitting = false;
                            }

                            @Override
                            public void onError(Exception e) {
                                Message message = new Message();
                                message.what = 302;
                                message.obj = e;
                                resultHandler.sendMessage(message);
                                bindListeners();
                                submitting = false;
                            }
                        });
                    }

                }
            };
        }
    }

    /**
     * Reply to a specific comment: sets the parent comment and parent user along with all target
     * fields, then enters reply mode.
     */
    public void setReplyReposeMode(int issueType, long replayIssueId, long targetId, long commentId, int uid,
                                   String replyTargetName, JsCallback bridgeHandler) {
        this.parentCommentId = commentId;
        this.parentUserId = uid;
        this.replyTargetName = replyTargetName;
        this.issueId = replayIssueId;
        this.issueType = issueType;
        this.targetId = targetId;
        setReplyMode(bridgeHandler);
    }

    /**
     * Keeps the current issue type, issue id and target id, and changes only the parent comment,
     * the parent user and the name shown in the prefix.
     */
    public void setReplyReposeMode(long commentId, int uid, String replyTargetName, JsCallback bridgeHandler) {
        this.parentCommentId = commentId;
        this.parentUserId = uid;
        this.replyTargetName = replyTargetName;
        setReplyMode(bridgeHandler);
    }

}
