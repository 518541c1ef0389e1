/*
 * Drives an input bar for revising a question or reply that was already posted. notifyResult sets
 * the mode, hint and bridge callback, opens the keyboard and installs a send listener that submits
 * a ReviseMyIssueRequest. Its callbacks post result codes to the superclass handler, and
 * handleMessage then passes the new text to the bridge, resets the input and shows a toast.
 * Analytics events are sent only when the host is a MyNoticePage.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.request.ReviseMyIssueRequest;
import com.velnebex.guidemaster.page.MyNoticePage;
import com.velnebex.guidemaster.util.TextUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

public class ReviseSection extends InputSection implements ResultCallback {

    private final Context hostContext;
    /**
     * True when notifyResult received type 0; it selects the hint and the analytics event name.
     */
    private boolean questionMode;
    public BrowserLayer browserLayer;
    private boolean fromNoticePage;

    public ReviseSection(Context context, ViewGroup parent, BrowserLayer browser) {
        super(context, parent);
        this.hostContext = context;
        this.browserLayer = browser;
    }

    /**
     * Question mode logs one event name and reply mode another; outside MyNoticePage nothing is
     * logged.
     */
    private void logReviseEvent(boolean questionMode, boolean fromNoticePage, String type) {
        HashMap<String, String> map = new HashMap<String, String>();
        if (questionMode && fromNoticePage) {
            map.put("type", type);
            MobclickAgent.onEvent(hostContext, "newsbox_askagain", map);
        } else if (fromNoticePage) {
            map.put("type", type);
            MobclickAgent.onEvent(hostContext, "newsbox_supple", map);
        }
    }

    @Override
    public final void notifyResult(int type, long replyId, long issueId, JsCallback bridgeHandler) {
        // Set here rather than in the constructor, so focus events before the first notifyResult
        // log nothing.
        fromNoticePage = hostContext instanceof MyNoticePage;

        // The arguments are copied into finals for the click listener; each notifyResult call
        // replaces that listener with one bound to the new ids.
        final int mode = type;
        final long id = replyId;
        final long textId = issueId;
        questionMode = mode == 0;
        if (questionMode) {
            commentEdit.setHint(getContext().getResources().getString(R.string.edit_revise_question_hint));
        } else {
            commentEdit.setHint(getContext().getResources().getString(R.string.edit_revise_reply_hint));
        }
        this.bridgeHandler = bridgeHandler;
        commentEdit.requestFocus();
        inputMethodManager.showSoftInput(commentEdit, InputMethodManager.SHOW_IMPLICIT);

        clickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                logReviseEvent(questionMode, fromNoticePage, "button");
                String contentString = commentEdit.getText().toString().trim();
                // Length is checked on the trimmed text, but the untrimmed field content is what
                // gets sent and passed back to the page.
                if (isLongEnough(contentString)) {
                    final String changedText = commentEdit.getText().toString();
                    ReviseMyIssueRequest request = new ReviseMyIssueRequest();
                    ReviseMyIssueRequest.ReviseMyIssueParam param = request.typedParam();
                    // The same mode value goes to the server, where 0 marks a question revision
                    // here.
                    param.setType(mode).setReplyId(id).setQuestionId(textId).setContent(changedText);
                    request.send(new Callback() {
                        @Override
                        public void onSuccess(BasePojo result) {
                            Message message = new Message();
                            // Success posts 3 with the new text and failure posts 2 with the
                            // exception; handleMessage deals with both.
                            message.what = 3;
                            message.obj = changedText;
                            handler.sendMessage(message);
                        }

                        @Override
                        public void onError(Exception e) {
                            Message message = new Message();
                            message.what = 2;
                            message.obj = e;
                            handler.sendMessage(message);
                        }
                    });
                }
            }
        };
    }

    @Override
    protected final void onInputFocused() {
        logReviseEvent(questionMode, fromNoticePage, "content");
    }

    @Override
    public boolean handleMessage(Message message) {
        switch (message.what) {
            case 3:
                // the page shows the revised text; then the input is cleared and the host closes it
                if (bridgeHandler != null) {
                    // The text is XML-escaped before it reaches the JavaScript bridge.
                    bridgeHandler.callback(TextUtil.escapeXml((String) message.obj));
                }
                reset();
                if (commitListener != null) {
                    commitListener.onCommitSuccess();
                }
                Toast.makeText(getContext(), R.string.game_commit_success, Toast.LENGTH_SHORT).show();
                break;
            case 2:
                // A StatusException's message is shown as is, and any other failure shows the
                // generic text; the input is not reset on failure.
                Toast.makeText(getContext(), message.obj instanceof StatusException ? ((StatusException) message.obj).getMessage()
                        : getContext().getString(R.string.game_commit_fail), Toast.LENGTH_SHORT).show();
                break;
            default:
                break;
        }
        return super.handleMessage(message);
    }

}
