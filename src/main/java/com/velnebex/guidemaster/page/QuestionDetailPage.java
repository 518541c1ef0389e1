/*
 * Shows a question's thread in a web layer and drives it from native controls: a bottom
 * ViewFlipper that switches between paging, page-jump, comment and reply-to-comment sections, plus
 * popups for collecting, sharing, floor order, questioner-only view and font size. The web content
 * hands in JsCallback bridges through the registry and comment interfaces, and native results such
 * as posted comments, sort switches and font changes are pushed back through them. Request
 * outcomes arrive as handler messages and local broadcasts, which handleMessage and
 * handleBroadcast turn into toasts, button states and bridge calls. Page, sort and filter state
 * lives both in fields and in extras on the activity's intent, and onCreate must run first because
 * most handlers use the sections, flipper and popups it builds.
 */
package com.velnebex.guidemaster.page;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.CollectRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.SuccessPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.CollectIssueRequest;
import com.velnebex.guidemaster.io.remote.promise.request.RemoveCollectRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.ShareDialog;
import com.velnebex.guidemaster.page.dialog.ViewImageDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.section.CommentActions;
import com.velnebex.guidemaster.page.section.CommentSection;
import com.velnebex.guidemaster.page.section.InputSection;
import com.velnebex.guidemaster.page.section.JumpPageSection;
import com.velnebex.guidemaster.page.section.PagingSection;
import com.velnebex.guidemaster.page.section.ReplyOtherSection;
import com.velnebex.guidemaster.ui.widget.LeftRadioButton;
import com.velnebex.guidemaster.ui.widget.MixedButton;
import com.velnebex.guidemaster.util.AppInfo;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.util.StreamUtils;
import com.velnebex.guidemaster.util.TextUtil;
import com.velnebex.guidemaster.webview.BrowserLayer;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.sso.UMSsoHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class QuestionDetailPage extends BaseActivity implements BridgeListenerRegistry,
        CommentListenerHost, CommentActions {

    /**
     * Comment editor section, shown as flipper child 2; it also owns the photo dialog that
     * onActivityResult reads the camera URI from.
     */
    CommentSection commentSection;
    /**
     * Reply-to-another-comment section, shown as flipper child 3, which is the index PAGE_MODE
     * holds.
     */
    private ReplyOtherSection replyOtherSection;
    private PagingSection pagingSection;
    JumpPageSection jumpPageSection;
    private MixedButton moreButton;
    /**
     * Bottom bar switcher; children are added in onCreate as 0 paging, 1 page jump, 2 comment, 3
     * reply-to-comment, and every setDisplayedChild call in this class relies on that order.
     */
    ViewFlipper viewFlipper;
    AttentionDialog collectDialog;
    private PopupWindow fontPopup;
    private PopupWindow topicPopup;
    private View popupContentView;
    private View fontPopupView;
    private TextView smallTextView;
    private TextView middleTextView;
    private TextView largeTextView;
    LeftRadioButton sortFloorRadio;
    private ShareDialog shareDialog;
    private ViewImageDialog viewImageDialog;
    private UMSocialService socialService;
    private LeftRadioButton collectRadio;
    private LeftRadioButton shareRadio;
    private LeftRadioButton fontRadio;
    LeftRadioButton hostRadio;

    private String questionTitle;
    private long askId;
    private int gameId;
    BrowserLayer browserLayer;
    int totalPages;
    private GuideMasterApp app;
    private UserPojo user;
    /**
     * One-based page number of the thread currently loaded; the paging listeners keep it between 1
     * and totalPages.
     */
    int currentPage = 1;
    /**
     * 0 for descending floor order and 1 for ascending, as set by the sort radio; mirrored into
     * the "sort" intent extra.
     */
    int sortMode;
    /**
     * Collect state used by the collect radio: above zero is the id of an existing collection to
     * remove, zero means not collected, and -1 makes the radio show an error toast instead of
     * sending a request.
     */
    long collectId;
    boolean onlyQuestioner;
    private int fontSize;

    /**
     * Bridges received from the web page; each stays null until the page registers it, so every
     * call site checks it before use.
     */
    private JsCallback floorSortBridge;
    private JsCallback commentBridge;
    private JsCallback replyBridge;
    private JsCallback replyBridgeFont;
    private JsCallback hostBridge;

    /**
     * PAGE_MODE is passed as a flipper index for the reply section, so it has to stay equal to
     * that child's position.
     */
    private final int COMMENT_MODE = 0;
    private final int REPLY_MODE = 1;
    private final int PAGE_MODE = 3;
    private final int NONE_MODE = 0;
    private final int SORT_ASC = 1;
    private final int SORT_DESC = 2;
    private final int SORT_HOST = 3;

    /**
     * Set after a posted comment reloads the page, so a later "not refreshing" broadcast knows to
     * stop the browser's loading state.
     */
    boolean refreshing;
    /**
     * True while leaving is held back by unsent comment text; cleared when the exit dialog is
     * confirmed.
     */
    private boolean finishPending = false;
    /**
     * True while floors are in descending order; the sort radio flips it and sends the opposite
     * order to the page.
     */
    boolean floorSortDesc = true;

    /**
     * Stores the chosen size in the field and the "fontSize" intent extra, then forwards it to the
     * font bridge if the page has registered one; sizes come from the font popup as 10, 11 or 12.
     */
    private void setFontSize(int size) {
        fontSize = size;
        getIntent().putExtra("fontSize", size);
        if (replyBridgeFont != null) {
            replyBridgeFont.callback(size);
        }
    }

    /**
     * Handles local broadcasts: an edited screenshot with extra type 2 is loaded into the comment
     * editor, a "not refreshing" signal stops a pending reload, and two update actions push a
     * newly posted comment or reply into the page.
     */
    @Override
    protected void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        final String action = intent.getAction();
        // Only type 2 messages are checked for the screenshot action; other types fall through to
        // the remaining checks.
        if (intent.getIntExtra("type", 0) == 2) {
            if (action.equals("com.velnebex.guidemaster.action.SCREEN_IMAGE_ACTION")) {
                Uri uri = Uri.parse(intent.getStringExtra("imageuri"));
                loadEditedImage(uri);
            }
        }
        if ("local.SET_REFRESHING_ACTION".equals(action)) {
            final boolean isRefresh = intent.getBooleanExtra("isRefresh", false);
            // Only a false "isRefresh" acts, and only while a reload started by this page is
            // pending; a true value is ignored.
            if (!isRefresh) {
                if (refreshing) {
                    browserLayer.stopLoading();
                    refreshing = false;
                }
            }
        }
        if ("local.UPDATE_QUESTION_DETAIL_PAGE_ACTION".equals(action)) {
            String content = intent.getStringExtra("content");
            long commentId = intent.getLongExtra("commentId", -1L);
            // The comment is forwarded only when the bridge exists, a user is signed in, the text
            // is non-empty and a real id came with it (the -1 default means the extra was
            // missing).
            if (commentBridge != null && user != null && !TextUtils.isEmpty(content) && commentId != -1) {
                // Text and nickname are XML-escaped before being handed to the page, and the id is
                // sent as a string.
                commentBridge.callback(
                        TextUtil.escapeXml(content),
                        user.uid,
                        TextUtil.escapeXml(user.nickName),
                        user.headIcon,
                        String.valueOf(commentId),
                        user.gender
                );
            }
        }
        if ("local.UPDATE_QUESTION_DETAIL_PAGE_REPLY_OTHER_COMMENT_ACTION".equals(action)) {//回复其他人评论完成后，更新回复进入区
            String content = intent.getStringExtra("content");
            long commentId = intent.getLongExtra("commentId", -1L);
            String srcName = intent.getStringExtra("srcName");
            // Same checks as for comments, plus the name of the person being replied to must be
            // present since it is shown in the reply.
            if (replyBridge != null && user != null && !TextUtils.isEmpty(content) && commentId != -1 && !TextUtils.isEmpty(srcName)) {
                replyBridge.callback(
                        TextUtil.escapeXml(content),
                        user.uid,
                        TextUtil.escapeXml(user.nickName),
                        user.headIcon,
                        String.valueOf(commentId),
                        TextUtil.escapeXml(srcName),
                        user.gender
                );
            }
        }
    }

    /**
     * Reads the image at uri into memory, decodes a reduced bitmap for the editor preview and
     * hands it to the comment section; a null uri only shows a toast asking the user to pick
     * again.
     */
    private void loadEditedImage(Uri uri) {
        if (uri == null) {
            Toast.makeText(this, "请重新选择", Toast.LENGTH_SHORT).show();
        } else {
            ImageEditorPage.EditDataWrapper wrapper = new ImageEditorPage.EditDataWrapper();
            wrapper.imageUri = uri;
            // Path of the chosen image with "/0" appended, as the editor wrapper expects.
            wrapper.imagePath = uri.getPath() + "/0";

            ByteArrayOutputStream os = StreamUtils.readUriToBytes(this, uri);
            //压缩编辑的图片
            BitmapFactory.Options options = BitmapUtil.readBounds(os);
            wrapper.originalWidth = options.outWidth;
            wrapper.originalHeight = options.outHeight;

            // The sample size is computed against a 298 by 298 target and inJustDecodeBounds is
            // turned off so the second pass decodes real pixels.
            options.inSampleSize = BitmapUtil.calculateInSampleSize(options, 298, 298);
            options.inJustDecodeBounds = false;
            // The bytes are read once and wrapped in a fresh stream for the second decode, because
            // the bounds pass has already consumed the first read.
            ByteArrayInputStream input = new ByteArrayInputStream(os.toByteArray());
            Bitmap bitmap = BitmapFactory.decodeStream(input, null, options);
            StreamUtils.closeQuietly(os);
            StreamUtils.closeQuietly(input);
            wrapper.bitmap = bitmap;
            // A fresh wrapper starts with no tags, sample size 0 and scale 1.0, since it comes
            // from a newly chosen image rather than an earlier edit.
            wrapper.tagList = new ArrayList<>();
            wrapper.sampleSize = 0;
            wrapper.scaleRatio = 1.0f;
            //加载编辑的图片
            commentSection.setImageEditor(wrapper);
        }
    }

    /**
     * Switches the collect radio between its collected and not-collected text, icon and colour; it
     * does not touch collectId.
     */
    private void updateCollectButton(boolean isCollect) {
        if (isCollect) {
            collectRadio.setText(R.string.game_have_collect);
            collectRadio.textDrawable = getResources().getDrawable(R.drawable.collect_icon_collected_selector);
            collectRadio.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_blue_selector));
        } else {
            collectRadio.setText(R.string.game_collect);
            collectRadio.textDrawable = getResources().getDrawable(R.drawable.collect_icon_selector);
            collectRadio.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_selector));
        }
    }

    /**
     * Creates the share dialog with the question title, a common description and the share URI,
     * and stores the version code as the "vc" intent extra before building it.
     */
    private void initShareDialog() {
        getIntent().putExtra("vc", AppInfo.getVersionCode());
        socialService = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
        shareDialog = new ShareDialog(this, socialService, questionTitle, GuideMasterApp.getInstance().getResources().getString(R.string.open_share_common_desp),
                UriBuilder.buildUri(this, "share-question-detail"));
    }

    /**
     * Logs an analytics event, hides the keyboard so it does not cover the dialog, and creates the
     * dialog lazily if it has not been built yet.
     */
    private void showShareDialog() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("type", "open");
        MobclickAgent.onEvent(this, "askdetail_share", map);
        KeyboardUtil.hideKeyboard(this);
        if (shareDialog == null) {
            initShareDialog();
        }
        shareDialog.show();
    }

    /**
     * Dismisses the font popup if it is showing; otherwise shows it under the more button, unless
     * the activity is finishing, when showing a window would fail.
     */
    private void toggleFontPopup() {
        if (fontPopup.isShowing()) {
            fontPopup.dismiss();
        } else {
            if (!isFinishing()) {
                fontPopup.showAsDropDown(moreButton, 0, 0);
            }
        }
    }

    /**
     * Same toggle for the topic popup, placed using the configured offset dimension.
     */
    private void toggleTopicPopup() {
        if (topicPopup.isShowing()) {
            topicPopup.dismiss();
        } else {
            if (!isFinishing()) {
                topicPopup.showAsDropDown(moreButton, (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset), (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));
            }
        }
    }

    /**
     * Asks before leaving while unsent comment text exists; confirming clears finishPending and
     * finishes, and cancelling keeps the page open.
     */
    private void showExitConfirm() {
        new ConfirmDialog(this)
                .setTitleText(GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title))
                .setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_finish_tip))
                .setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finishPending = false;
                        finish();
                    }
                })
                .show();
    }

    /**
     * Returns the bottom bar to its idle state after a post or filter change: rebinds the comment
     * listeners, clears the reply input, shows the paging bar, hides the keyboard and re-enables
     * the image button.
     */
    private void resetReplyView() {
        commentSection.bindListeners();
        replyOtherSection.clearInput();
        viewFlipper.setDisplayedChild(0);
        // A fixed 56dp height is applied first and then replaced with wrap_content, so the bar
        // ends up sized by the paging child now shown.
        viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(this, 56.0F)));
        KeyboardUtil.hideKeyboard(this);
        commentSection.setIsShowImageBtn(true);
        viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * The page's first registered callback is kept as the floor-sort bridge used by the sort
     * radio.
     */
    @Override
    public void addListener(JsCallback jsCallback) {
        floorSortBridge = jsCallback;
    }

    /**
     * Opens the reply-to-comment section (flipper child 3) in reply mode for the given comment and
     * keeps the callback so the posted reply can be pushed back.
     */
    @Override
    public void loadComments(String parentCid, long issueId, long replyId, JsCallback jsCallback) {
        viewFlipper.setDisplayedChild(PAGE_MODE);
        replyBridge = jsCallback;
        replyOtherSection.setReplyCommentMode(REPLY_MODE, issueId, replyId, parentCid, jsCallback);
    }

    /**
     * The callback passed here becomes the font bridge that setFontSize calls.
     */
    @Override
    public void removeListener(JsCallback jsCallback) {
        replyBridgeFont = jsCallback;
    }

    /**
     * Opens the image viewer for a floor; the dialog is built once with the first floor passed,
     * and later calls reuse it and only load images when it is not already showing.
     */
    @Override
    public void notifyComment(int type, long id, int floor) {
        if (viewImageDialog == null) {
            viewImageDialog = new ViewImageDialog(this, gameId, askId, floor);
        }
        if (!viewImageDialog.isShowing()) {
            // Mode 1 is used when id is the question's own id and 2 for any other id.
            viewImageDialog.loadTagImages(askId == id ? 1 : 2, id, type);
        }
    }

    @Override
    public void postComment(int type, long threadId, long parentId, long replyId, int floor, String parentCid, JsCallback jsCallback) {
    }

    /**
     * Like loadComments but opens the reply section in its response mode, with PAGE_MODE passed as
     * the mode value.
     */
    @Override
    public void postReply(long threadId, long parentId, long replyId, int floor, String parentCid, JsCallback jsCallback) {
        viewFlipper.setDisplayedChild(PAGE_MODE);
        replyBridge = jsCallback;
        replyOtherSection.setReplyReposeMode(PAGE_MODE, parentId, threadId, replyId, floor, parentCid, jsCallback);
    }

    @Override
    public void voteComment(long uid, int type, String contentId, JsCallback jsCallback) {
    }

    @Override
    public void setOnCommentSuccessListener(JsCallback jsCallback) {
    }

    /**
     * Called with the page the web content has loaded: records the page and total, picks which URI
     * reloads start from, and fades the next or previous arrow at the ends.
     */
    public void setPageInfo(int currentPage, int totalPageCount) {
        getIntent().putExtra("page", currentPage);
        // Page 1 is the question itself; later pages are reply lists.
        if (currentPage == 1) {
            browserLayer.setInitUri("question-detail");
        } else {
            browserLayer.setInitUri("reply-list");
        }
        this.currentPage = currentPage;
        this.totalPages = totalPageCount;
        pagingSection.setPageText(currentPage, totalPageCount);
        jumpPageSection.setTotalPageCount(totalPageCount);
        // On the last page the next arrow uses the faded icon with a transparent background; with
        // a total of 1 both arrows are faded.
        if (this.currentPage == totalPageCount) {
            pagingSection.setNextImageRes(R.drawable.next_icon_fade, android.R.color.transparent);
        } else {
            pagingSection.setNextImageRes(R.drawable.next_icon_selector, R.drawable.bg_none_border_selector);
        }
        if (this.currentPage == 1) {
            pagingSection.setPreviousImageRes(R.drawable.previous_icon_fade, android.R.color.transparent);
        } else {
            pagingSection.setPreviousImageRes(R.drawable.previous_icon_selector, R.drawable.bg_none_border_selector);
        }
    }

    public void setHostBridge(JsCallback bridge) {
        hostBridge = bridge;
    }

    public void setReplyBridge(JsCallback bridge) {
        replyBridge = bridge;
    }

    @Override
    public void setCommentCount(int count) {
    }

    @Override
    public void setBottomVoteInfo(int originUid, int function, int votedCount){}

    @Override
    public void notifyResult(int result, long issueId, long replyId, JsCallback jsCallback) {
    }

    public void setCommentBridge(JsCallback bridge) {
        commentBridge = bridge;
    }

    /**
     * State 0 means the question is not collected; any other value shows it as collected, and id
     * is kept for a later removal.
     */
    @Override
    public void notifyProgress(int state, long id) {
        collectId = id;
        if (state == 0) {
            updateCollectButton(false);
        } else {
            updateCollectButton(true);
        }
    }

    /**
     * Handles result codes sent through handler: 301/302 comment posted or failed, 312 reply
     * posted, 308/309 collect succeeded or failed, 310/311 removal succeeded or failed. Returns
     * false for every code, so the message is never reported as consumed.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 301:
                commentSection.setIsShowImageBtn(true);
                if (commentBridge != null) {
                    // The signed-in user is re-read here because the user may have logged in after
                    // onCreate.
                    app = GuideMasterApp.getInstance();
                    if (app.isLoggedIn()) {
                        user = new UserPojo();
                        app.getCurrentUser().copyTo(user);
                    }
                    CommentRequest commentRequest = (CommentRequest) msg.obj;
                    // Line breaks become a literal backslash-n so the text reaches the page as an
                    // escaped sequence instead of raw line breaks.
                    commentRequest.content = commentRequest.content.replace("\n", "\\n");
                    commentBridge.callback(
                            TextUtil.escapeXml(commentRequest.content),
                            user.uid,
                            TextUtil.escapeXml(user.nickName),
                            user.headIcon,
                            String.valueOf(commentRequest.commentId),
                            user.gender
                    );
                }
                // Hides the editor and keyboard before resetting, so pressing back afterwards does
                // not bring the keyboard back.
                commentSection.setHide();
                KeyboardUtil.hideKeyboard(this);// 发完评论后点击返回不重新显示键盘
                resetReplyView();
                Toast.makeText(this, getString(R.string.game_commit_success), Toast.LENGTH_SHORT).show();
                break;
            case 302:
                // A StatusException carries a message worth showing; any other failure gets the
                // generic failure text.
                if (msg.obj instanceof StatusException) {
                    Toast.makeText(this, ((StatusException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, getString(R.string.game_commit_fail), Toast.LENGTH_SHORT).show();
                }
                break;
            case 312:
                if (replyBridge != null) {
                    CommentRequest commentRequest = (CommentRequest) msg.obj;
                    commentRequest.content = commentRequest.content.replace("\n", "\\n");
                    app = GuideMasterApp.getInstance();
                    if (app.isLoggedIn()) {
                        user = new UserPojo();
                        app.getCurrentUser().copyTo(user);
                    }
                    // Unlike the comment callback, the reply callback passes no gender value.
                    replyBridge.callback(
                            TextUtil.escapeXml(commentRequest.content),
                            user.uid,
                            TextUtil.escapeXml(user.nickName),
                            user.headIcon,
                            String.valueOf(commentRequest.commentId)
                    );
                }
                commentSection.setHide();
                KeyboardUtil.hideKeyboard(this);// 发完评论后点击返回不重新显示键盘
                resetReplyView();
                Toast.makeText(this, getString(R.string.game_commit_success), Toast.LENGTH_SHORT).show();
                break;
            case 308:
                Toast.makeText(this, R.string.game_collect_success, Toast.LENGTH_SHORT).show();
                updateCollectButton(true);
                break;
            case 309:
                Toast.makeText(this, R.string.game_collect_fail, Toast.LENGTH_SHORT).show();
                break;
            case 310:
                Toast.makeText(this, R.string.game_un_collect_success, Toast.LENGTH_SHORT).show();
                updateCollectButton(false);
                // Other pages are told through a local broadcast that the user's collection list
                // has changed.
                LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(this);
                broadcastManager.sendBroadcast(new Intent("local.UPDATE_MY_COLLECT_ACTION"));  //更新我的收藏
                break;
            case 311:
                Toast.makeText(this, R.string.game_un_collect_fail, Toast.LENGTH_SHORT).show();
                break;

        }
        return false;
    }

    /**
     * Request codes 7 and 1337 bring back a picked or captured image that is loaded into the
     * editor; any other result is passed to the Umeng social SSO handler for share logins.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if ((requestCode == 7 || requestCode == 1337) && resultCode == Activity.RESULT_OK) {
            try {
                Uri photoUri = null;
                if (requestCode == 1337) {
                    // For 1337 the image was written to the URI the comment section's photo dialog
                    // chose, so no data intent is needed.
                    photoUri = commentSection.photoDialog.getPhotoUri();
                } else {
                    photoUri = data.getData();
                    // When the result has no URI only a thumbnail bitmap is returned under "data";
                    // it is inserted into the media store to get a URI the loader can read.
                    if (photoUri == null) {
                        final Bitmap bmp = (Bitmap) data.getExtras().get("data");
                        photoUri = Uri.parse(MediaStore.Images.Media.insertImage(getContentResolver(), bmp, null, null));
                    }
                }
                loadEditedImage(photoUri);
            } catch (OutOfMemoryError err) {
                CrashLogger.logError("out of memory while image rendering");
            }
        } else {
            UMSsoHandler ssoHandler = socialService.getConfig().getSsoHandler(requestCode);
            if (ssoHandler != null) {
                ssoHandler.authorizeCallBack(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Builds the whole page: reads the question ids from the intent, loads the first web page,
     * creates the four bottom sections and their listeners, stacks them in the flipper, builds
     * both popups and the share dialog, and registers the three broadcasts handleBroadcast checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        questionTitle = getIntent().getStringExtra("questionTitle");
        // Ids are read as Serializable and cast, so a missing extra becomes 0 rather than
        // throwing.
        Serializable aid = getIntent().getSerializableExtra("askId");
        askId = aid == null ? 0L : (Long) aid;
        Serializable gid = getIntent().getSerializableExtra("gameId");
        gameId = gid == null ? 0 : (Integer) gid;
        // The title bar shows the game name when given, otherwise the question title.
        showPageWithLayoutId(TextUtils.isEmpty(getIntent().getStringExtra("gameName")) ? questionTitle : getIntent().getStringExtra("gameName"), R.layout.section_question_detail, new int[]{R.drawable.go_back_selector, R.drawable.button_function_selector});
        app = GuideMasterApp.getInstance();
        if (app.isLoggedIn()) {
            user = new UserPojo();
            app.getCurrentUser().copyTo(user);
        }
        browserLayer = (BrowserLayer) findViewById(R.id.question_layer);
        browserLayer.setIsRebuildWhenRefresh(true);
        final int page = getIntent().getIntExtra("page", 1);
        final int floor = getIntent().getIntExtra("floor", 0);
        getIntent().putExtra("sort", sortMode);
        getIntent().putExtra("page", page);
        // A page above 1 opens the reply list and page 1 the question; a floor above 0 adds a
        // "#pid" anchor, so page 3 with floor 25 loads the reply-list URI ending in "#pid25".
        if (page > 1) {
            if (floor > 0) {
                final String uri = UriBuilder.buildUri(this, "reply-list") + "#pid" + floor;
                browserLayer.loadUrl(uri, true);
            } else {
                browserLayer.loadUrl("reply-list", false);
            }
        } else {
            if (floor > 0) {
                final String uri = UriBuilder.buildUri(this, "question-detail") + "#pid" + floor;
                browserLayer.loadUrl(uri, true);
            } else {
                browserLayer.reloadUri();
            }
        }
        final ViewGroup group = getBottomContent();
        commentSection = new CommentSection(this, group, gameId, askId);
        commentSection.setReply();
        commentSection.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setDisplayedChild(0);
                commentSection.setHide();
            }
        });
        // After a comment posts, the page is reloaded where the new floor lands with default sort
        // and filter.
        commentSection.setOnResponseListener(new Callback() {
            @Override
            public void onSuccess(BasePojo result) {
                SuccessPojo successPojo = (SuccessPojo) result;
                final String urlTarget;
                // Ten floors fit per page: floor 25 gives 25 / 10 = 2 with remainder 5, so page 3;
                // floor 20 gives exactly page 2; floors below 10 reload the question page.
                if (successPojo.floor < 10) {
                    urlTarget = "question-detail";
                } else {
                    int page = successPojo.floor / 10;
                    if (successPojo.floor % 10 > 0)
                        page++;
                    getIntent().putExtra("page", page);
                    urlTarget = "reply-list";
                }
                // Sort and questioner-only filter are reset to defaults in both fields and intent
                // extras so the reload shows the full thread in default order.
                sortMode = 0;
                floorSortDesc = true;
                sortFloorRadio.setText(GuideMasterApp.getInstance().getResources().getString(R.string.popupwindow_question_select_floor_dao));
                getIntent().putExtra("sort", sortMode);
                hostRadio.textDrawable = getResources().getDrawable(R.drawable.host_icon_selector);
                hostRadio.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_selector));//变成灰色
                getIntent().putExtra("onlyQuestioner", 0);
                onlyQuestioner = false;
                browserLayer.loadUrl(urlTarget, false);//刷新页面
                // Marks the reload as pending so a "not refreshing" broadcast can stop the loading
                // indicator.
                refreshing = true;
                viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtil.dpToPx(QuestionDetailPage.this, 56.0F)));
                viewFlipper.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                viewFlipper.setDisplayedChild(0);//点击发送按钮后，返回
            }

            @Override
            public void onError(Exception err) {

            }
        });

        // The reply section gets the activity's handler, which is where the 312 reply result comes
        // from.
        replyOtherSection = new ReplyOtherSection(this, group, gameId, askId, handler);
        replyOtherSection.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setDisplayedChild(0);
            }
        });
        // When the reply input is cleared the whole bottom bar is reset back to paging.
        replyOtherSection.setOnDeleteReplyContentListener(new InputSection.TextEditListener() {
            @Override
            public void onTextEdited(Editable content) {
                resetReplyView();
                viewFlipper.setDisplayedChild(0);
            }
        });

        pagingSection = new PagingSection(this, group);
        pagingSection.setPreviousClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back one page; from page 1 the count briefly reaches 0, which shows the
                // first-page toast and sets it back to 1 without loading.
                getIntent().putExtra("sort", sortMode);
                currentPage--;
                getIntent().putExtra("page", currentPage);
                if (currentPage == 0) {
                    Toast.makeText(QuestionDetailPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_already_the_first_page), Toast.LENGTH_SHORT).show();
                    currentPage = 1;
                } else {
                    if (currentPage == 1) {
                        browserLayer.loadUrl("question-detail", false);
                    } else {
                        browserLayer.loadUrl("reply-list", false);
                    }
                }
            }
        });
        // Steps forward one page; going past totalPages shows the last-page toast and clamps, so
        // with 5 pages a click on page 5 loads nothing.
        pagingSection.setNextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getIntent().putExtra("sort", sortMode);
                currentPage++;
                getIntent().putExtra("page", currentPage);
                if (currentPage > totalPages) {
                    Toast.makeText(QuestionDetailPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_already_the_last_page), Toast.LENGTH_SHORT).show();
                    currentPage = totalPages;
                } else {
                    browserLayer.loadUrl("reply-list", false);
                }
            }
        });
        // Tapping the page number opens the jump section (child 1) with its keyboard.
        pagingSection.setPageClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setDisplayedChild(1);
                jumpPageSection.showKeyboard();
            }
        });
        pagingSection.setPostClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setDisplayedChild(2);
            }
        });

        jumpPageSection = new JumpPageSection(this, group);
        jumpPageSection.setBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                viewFlipper.setDisplayedChild(0);
                jumpPageSection.hideKeyboard();
            }
        });
        // Jumps to the typed page when it is between 1 and totalPages, loading the question for
        // page 1 and the reply list otherwise; out-of-range input only shows a toast and leaves
        // the jump section open.
        jumpPageSection.setConfirmClickListenr(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int pageNumber = Integer.valueOf(jumpPageSection.getPageText());
                getIntent().putExtra("page", pageNumber);
                getIntent().putExtra("sort", sortMode);
                if (pageNumber > totalPages) {
                    Toast.makeText(QuestionDetailPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_can_not_bigger_than_total_page), Toast.LENGTH_SHORT).show();
                } else if (pageNumber <= 0) {
                    Toast.makeText(QuestionDetailPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_can_not_smaller_than_1), Toast.LENGTH_SHORT).show();
                } else {
                    if (pageNumber == 1) {
                        browserLayer.loadUrl("question-detail", false);
                    } else {
                        browserLayer.loadUrl("reply-list", false);
                    }
                    viewFlipper.setDisplayedChild(0);
                    jumpPageSection.hideKeyboard();
                }
            }
        });

        // Child order here fixes the indices used by every setDisplayedChild call in this class.
        viewFlipper = new ViewFlipper(this);
        viewFlipper.addView(pagingSection.getContentView(), 0);
        viewFlipper.addView(jumpPageSection.getContentView(), 1);
        viewFlipper.addView(commentSection.getContentView(), 2);
        viewFlipper.addView(replyOtherSection.getContentView(), 3);
        setBottomContentView(viewFlipper);

        moreButton = (MixedButton) findViewById(R.id.second_mixed_btn);
        popupContentView = getLayoutInflater().inflate(R.layout.popupwindow_post_topic, null, true);
        collectRadio = (LeftRadioButton) popupContentView.findViewById(R.id.collect_radio);
        shareRadio = (LeftRadioButton) popupContentView.findViewById(R.id.share_radio);
        sortFloorRadio = (LeftRadioButton) popupContentView.findViewById(R.id.sort_floor_radio);
        fontRadio = (LeftRadioButton) popupContentView.findViewById(R.id.font_radio);
        hostRadio = (LeftRadioButton) popupContentView.findViewById(R.id.host_radio);
        // The questioner-only option and its border are shown for this page.
        popupContentView.findViewById(R.id.host_border).setVisibility(View.VISIBLE);
        hostRadio.setVisibility(View.VISIBLE);
        hostRadio.setOnClickListener(this);
        collectRadio.setOnClickListener(this);
        shareRadio.setOnClickListener(this);
        sortFloorRadio.setOnClickListener(this);
        fontRadio.setOnClickListener(this);
        // Both popups are focusable and closable by an outside touch; the empty background
        // drawable is set alongside outside-touch dismissal.
        topicPopup = new PopupWindow(popupContentView, (int) getResources().getDimension(R.dimen.popup_question_width), ViewGroup.LayoutParams.WRAP_CONTENT, true);
        topicPopup.setBackgroundDrawable(new BitmapDrawable());
        topicPopup.setOutsideTouchable(true);
        topicPopup.setAnimationStyle(R.style.PopupAnimationRight);

        fontPopupView = getLayoutInflater().inflate(R.layout.popupwindow_font, null, true);
        smallTextView = (TextView) fontPopupView.findViewById(R.id.small_text);
        middleTextView = (TextView) fontPopupView.findViewById(R.id.middle_text);
        largeTextView = (TextView) fontPopupView.findViewById(R.id.large_text);
        smallTextView.setOnClickListener(this);
        middleTextView.setOnClickListener(this);
        largeTextView.setOnClickListener(this);
        fontPopup = new PopupWindow(fontPopupView, (int) getResources().getDimension(R.dimen.font_popup_width), (int) getResources().getDimension(R.dimen.font_popup_height), true);
        fontPopup.setBackgroundDrawable(new BitmapDrawable());
        fontPopup.setOutsideTouchable(true);
        fontPopup.setAnimationStyle(R.style.PopupAnimationRight);
        initShareDialog();

        setPullRefreshViews(new View[]{browserLayer});

        // Only these three actions are registered here; handleBroadcast also checks the refreshing
        // action, which arrives through the base class if at all.
        registerUiReceiver("com.velnebex.guidemaster.action.SCREEN_IMAGE_ACTION");
        registerUiReceiver("local.UPDATE_QUESTION_DETAIL_PAGE_ACTION");
        registerUiReceiver("local.UPDATE_QUESTION_DETAIL_PAGE_REPLY_OTHER_COMMENT_ACTION");
    }

    /**
     * Dismisses any dialog still open so none outlives the activity's window.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (commentSection != null && commentSection.photoDialog != null) {
            commentSection.photoDialog.dismiss();
        }
        if (collectDialog != null) {
            collectDialog.dismiss();
        }
        if (shareDialog != null) {
            shareDialog.dismiss();
        }
        if (viewImageDialog != null) {
            viewImageDialog.dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed and an exit dialog shown when the comment editor holds unsent content;
        // otherwise normal back handling runs. The menu key opens the share dialog.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finishPending = commentSection.hasUnsentContent();
            if (finishPending) {
                showExitConfirm();
                return true;
            }
        } else if (keyCode == KeyEvent.KEYCODE_MENU) {
            showShareDialog();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The new intent replaces the stored one, so state kept in intent extras now comes from it; an
     * edited image returned under "edit_result" goes back to the comment editor.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ImageEditorPage.EditDataWrapper wrapper = intent.getParcelableExtra("edit_result");
        if (wrapper != null) {
            commentSection.setImageEditor(wrapper);
        }
    }

    /**
     * Central click handler for the title bar buttons, the topic popup radios and the font popup
     * sizes.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finishPending = commentSection.hasUnsentContent();
                if (finishPending) {
                    showExitConfirm();
                } else {
                    finish();
                }
                break;
            case R.id.second_mixed_btn:
                KeyboardUtil.hideKeyboard(this);
                // The topic popup opens after a 300ms delay so it appears once the keyboard is
                // hidden.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        toggleTopicPopup();
                    }
                }, 300);
                break;

            // Each font choice closes the font popup, logs a letter-coded event and applies sizes
            // 10, 11 or 12.
            case R.id.small_text:
                toggleFontPopup();
                MobclickAgent.onEvent(this, "topic_letter", "a");
                setFontSize(10);
                break;
            case R.id.middle_text:
                toggleFontPopup();
                MobclickAgent.onEvent(this, "topic_letter", "b");
                setFontSize(11);
                break;
            case R.id.large_text:
                toggleFontPopup();
                MobclickAgent.onEvent(this, "topic_letter", "c");
                setFontSize(12);
                break;
            case R.id.collect_radio:
                MobclickAgent.onEvent(this, "topic_collect");
                MobclickAgent.onEvent(this, "guidedetail_collect");
                // Collecting needs a signed-in user; when the login dialog is shown nothing else
                // happens apart from closing the popup.
                if (!PageNavigator.showLoginDialogIfNeeded(this)) {
                    if (collectId > 0L) {
                        collectDialog = new AttentionDialog(this, true);
                        collectDialog.setTitleText(getString(R.string.dialog_title_system_msg))
                                .setContentText(getString(R.string.state_confirm__cancel_collect))
                                .setCancelButton(getString(R.string.control_confirm), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Removal runs asynchronously; on success collectId
                                        // returns to 0 and message 310 updates the button, while
                                        // failure sends 311.
                                        final RemoveCollectRequest removeRequest = new RemoveCollectRequest();
                                        removeRequest.typedParam().setCollectId(collectId);
                                        removeRequest.send(new Callback() {
                                            @Override
                                            public void onSuccess(BasePojo result) {
                                                collectId = 0L;
                                                handler.sendEmptyMessage(310);
                                            }

                                            @Override
                                            public void onError(Exception err) {
                                                handler.sendEmptyMessage(311);
                                            }
                                        });
                                        collectDialog.dismiss();
                                    }
                                });
                        if (!isFinishing()) {
                            collectDialog.show();
                        }
                    } else if (collectId == -1L) {
                        Toast.makeText(QuestionDetailPage.this, "返回数据有误", Toast.LENGTH_SHORT).show();
                    } else if (collectId == 0L) {
                        // Collects the question as issue type 3 and stores the new collection id
                        // from the response so a later tap can remove it.
                        final CollectIssueRequest collectRequest = new CollectIssueRequest();
                        collectRequest.getRequestParam().setIssueId(askId).setGameId(gameId).setIssueType(3);
                        collectRequest.send(new Callback() {
                            @Override
                            public void onSuccess(BasePojo result) {
                                final CollectRequest collectResult = (CollectRequest) result;
                                collectId = collectResult.collectId;
                                handler.sendEmptyMessage(308);
                            }

                            @Override
                            public void onError(Exception err) {
                                handler.sendEmptyMessage(309);
                            }
                        });
                    }
                }
                // The popup is toggled on every path, including when login is required.
                toggleTopicPopup();
                break;
            case R.id.share_radio:
                MobclickAgent.onEvent(this, "topic_share");
                showShareDialog();
                toggleTopicPopup();
                break;

            case R.id.font_radio:
                toggleFontPopup();
                toggleTopicPopup();
                break;

            case R.id.sort_floor_radio:
                toggleTopicPopup();
                // With floors descending, a tap switches to ascending: SORT_ASC (1) and the
                // current font size go to the page and sortMode becomes 1; the other branch sends
                // 0 and returns to descending.
                if (floorSortDesc) {//点击为顺序
                    if (floorSortBridge != null) {//js
                        floorSortBridge.callback(SORT_ASC, fontSize);
                    }
                    floorSortDesc = false;
                    sortFloorRadio.setText(GuideMasterApp.getInstance().getResources().getString(R.string.popupwindow_question_select_floor_zheng));
                    sortMode = 1;
                } else {//点击为倒序
                    if (floorSortBridge != null) {//js
                        floorSortBridge.callback(0, fontSize);
                    }
                    floorSortDesc = true;
                    sortFloorRadio.setText(GuideMasterApp.getInstance().getResources().getString(R.string.popupwindow_question_select_floor_dao));
                    sortMode = 0;
                }
                break;
            case R.id.host_radio:
                toggleTopicPopup();
                // Toggles the questioner-only filter: the page gets 0 to show everyone or 1 for
                // only the questioner, and the radio's icon, colour and the "onlyQuestioner" extra
                // follow.
                if (onlyQuestioner) {
                    if (hostBridge != null) {//js
                        hostBridge.callback(NONE_MODE, fontSize);
                    }
                    hostRadio.textDrawable = getResources().getDrawable(R.drawable.host_icon_selector);
                    hostRadio.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_selector));//变成灰色
                    getIntent().putExtra("onlyQuestioner", 0);
                    onlyQuestioner = false;
                } else {
                    MobclickAgent.onEvent(this, "topic_host");
                    if (hostBridge != null) {//js
                        hostBridge.callback(1, fontSize);
                    }
                    hostRadio.textDrawable = getResources().getDrawable(R.drawable.host_icon_blue_selector);
                    hostRadio.setTextColor(getResources().getColorStateList(R.drawable.popup_text_color_blue_selector));//变成蓝色
                    getIntent().putExtra("onlyQuestioner", 1);
                    onlyQuestioner = true;
                }
                // The bottom bar goes back to idle after the filter change, closing any open
                // editor.
                resetReplyView();
                break;
        }
    }
}
