/*
 * Exposes native actions to script running in the app's web pages as static methods whose first
 * parameter is always the calling WebView. Each method finds what it acts on from that view: its
 * Context, its nearest comment-handling parent via host(), or the view itself cast to BaseWebView.
 * It checks the type and then forwards, opens a page with an Intent or PageNavigator, or shows a
 * toast or dialog. Where no matching page is found, some methods do nothing and others throw an
 * Exception with a message. JsCallback objects from the script are handed on for later replies,
 * and several methods call markSuccess first so those replies carry status 1.
 */
package com.velnebex.guidemaster.webview.bridge;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.BridgeListenerRegistry;
import com.velnebex.guidemaster.page.CommentListenerHost;
import com.velnebex.guidemaster.page.DownloadGamePage;
import com.velnebex.guidemaster.page.ForumInfoPage;
import com.velnebex.guidemaster.page.GuideDetailPage;
import com.velnebex.guidemaster.page.MyGrowingPage;
import com.velnebex.guidemaster.page.QuestionDetailPage;
import com.velnebex.guidemaster.page.QuestionListPage;
import com.velnebex.guidemaster.page.TopicSearchPage;
import com.velnebex.guidemaster.page.UserFansPage;
import com.velnebex.guidemaster.page.UserFollowPage;
import com.velnebex.guidemaster.page.UserHomePage;
import com.velnebex.guidemaster.page.UserQuestionPage;
import com.velnebex.guidemaster.page.UserReplyPage;
import com.velnebex.guidemaster.page.VideoListPage;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.page.panel.JokeDetailCallback;
import com.velnebex.guidemaster.page.section.CommentActions;
import com.velnebex.guidemaster.page.section.ResultCallback;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.webview.BaseWebView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no state: every method works only from its arguments and the objects reached through the
 * web view, so calls are independent of each other.
 */
public class HostJsScope {

    /** The view around the page that takes its comment calls (MyNoticeSection on the main screen), else its Activity. */
    private static Object host(WebView webView) {
        // Walks outward from the web view's direct parent until getParent returns null, so if
        // CommentActions views are nested the innermost one is used.
        for (ViewParent parent = webView.getParent(); parent != null; parent = parent.getParent()) {
            if (parent instanceof CommentActions) {
                return parent;
            }
        }
        // The fallback is the Context itself, which callers then test with instanceof; an Activity
        // that implements CommentActions or ResultCallback is still found this way when no such
        // view wraps the page.
        return webView.getContext();
    }

    /**
     * markSuccess comes before registration so that every later reply from the scroll listener
     * reports status 1; the cast means this works only for a BaseWebView.
     */
    public static void setOnScrollBottomListener(WebView webView, int offset, JsCallback c) {
        c.markSuccess();
        ((BaseWebView) webView).setOnScrollBottomListener(offset, c);
    }

    /**
     * Only the first web view to call this claims the page; once an occupying view is set, later
     * calls from this or any other view change nothing. The Context must be a BaseActivity or the
     * cast throws.
     */
    public static void preventHostViewTouchMove(WebView webView) {
        BaseActivity activity = (BaseActivity) webView.getContext();
        if (activity.getPage().getOccupyWebView() == null) {
            activity.getPage().setOccupyAloneWebView((BaseWebView) webView);
        }
    }

    /**
     * Passes content, replyId, topicId in that order, unlike the script's topicId, replyId order;
     * with no CommentActions found the call is dropped without an error.
     */
    public static void commentReposter(WebView webView, String content, long topicId, long replyId,
                                       JsCallback c) {
        Object context = host(webView);
        if (context instanceof CommentActions) {
            ((CommentActions) context).loadComments(content, replyId, topicId, c);
        }
    }

    /**
     * Unlike commentReposter, a page with no CommentActions makes this throw, so the script caller
     * gets an error instead of silence.
     */
    public static void replyReposterComment(WebView webView, long timestamp, long replyId,
                                            long topicId, int page, String reply, JsCallback c)
            throws Exception {
        Object context = host(webView);
        if (context instanceof CommentActions) {
            ((CommentActions) context).postReply(timestamp, replyId, topicId, page, reply, c);
        } else {
            throw new Exception("replyReposeComment not support at this page");
        }
    }

    /**
     * Chosen over the five-argument overload by argument count. Example: responseToAll 1, floor
     * 12, replyId 900 passes 12 as the target; responseToAll 0 with the same values passes 900.
     */
    public static void replyOthersComment(WebView webView, int responseToAll, long timestamp, long replyId,
                                          int floor, long userId, int page,
                                          String commContent, JsCallback c) throws Exception {
        Object context = host(webView);
        if (context instanceof CommentActions) {
            // a reply to everyone targets the floor, otherwise the given reply
            ((CommentActions) context).postComment(responseToAll, timestamp,
                    responseToAll != 0 ? floor : replyId, userId, page, commContent,
                    c);
        } else {
            throw new Exception("setReplyCommentMode not support at this page");
        }
    }

    /**
     * Same name as the posting overload but routes to voteComment, using only timestamp, page and
     * text.
     */
    public static void replyOthersComment(WebView webView, long timestamp, int page,
                                          String commContent, JsCallback c) throws Exception {
        Object context = host(webView);
        if (context instanceof CommentActions) {
            ((CommentActions) context).voteComment(timestamp, page, commContent, c);
        } else {
            throw new Exception("setReplyCommentMode not support at this page");
        }
    }

    /**
     * Tests the Activity directly rather than host(), so only a QuestionDetailPage accepts page
     * info, even if a CommentActions view wraps the web view.
     */
    public static void setPage(WebView webView, int curPage, int pageSize) throws Exception {
        Context context = webView.getContext();
        if (context instanceof QuestionDetailPage) {
            ((QuestionDetailPage) context).setPageInfo(curPage, pageSize);
        } else {
            throw new Exception("setPage not support at this page");
        }
    }

    public static void setCommentCount(WebView webView, int commentCount) throws Exception {
        Object context = host(webView);
        if (context instanceof CommentActions) {
            ((CommentActions) context).setCommentCount(commentCount);
        } else {
            throw new Exception("setGuideVoteCount not support at this page");
        }
    }

    /**
     * Requires a BaseWebView; the answer comes from that view's own scrollbar check.
     */
    public static boolean existVerticalScrollbar(WebView webView) {
        return ((BaseWebView) webView).hasVerticalScrollbar();
    }

    /**
     * isMe is forwarded as a raw int; what its values mean is decided by the receiving
     * CommentActions.
     */
    public static void setIssueVoteInfo(WebView webView, int praiseCount, int downPraiseCount,
                                        int isMe) throws Exception {
        Object context = host(webView);
        if (context instanceof CommentActions) {
            ((CommentActions) context).setBottomVoteInfo(praiseCount, downPraiseCount, isMe);
        } else {
            throw new Exception("setGuideVoteCount not support at this page");
        }
    }

    /**
     * Behaves exactly like isNeedLoginAhead: both return the result of showLoginDialogIfNeeded for
     * the web view's Context.
     */
    public static boolean confirmLogin(WebView webView) {
        return PageNavigator.showLoginDialogIfNeeded(webView.getContext());
    }

    /**
     * Only a ForumInfoPage takes the count, through setCurrentStatus; other pages ignore it
     * without error.
     */
    public static void updateGuideCount(WebView webView, int guideCount) {
        Context context = webView.getContext();
        if (context instanceof ForumInfoPage) {
            ((ForumInfoPage) context).setCurrentStatus(guideCount);
        }
    }

    public static boolean isNeedLoginAhead(WebView webView) {
        return PageNavigator.showLoginDialogIfNeeded(webView.getContext());
    }

    /**
     * The callback is not marked successful here, so replies through it report status 0 unless the
     * page marks it.
     */
    public static void setPostTypeCallback(WebView webView, JsCallback c) {
        Context context = webView.getContext();
        if (context instanceof ForumInfoPage) {
            ((ForumInfoPage) context).addListener(c);
        }
    }

    /**
     * Shares notifyResult with reviseMyReply; the leading 0 here and 1 there is what separates the
     * two at the receiver, which also gets timestamp and topicId in place of replyId and
     * timestamp.
     */
    public static void reviseMyQuestion(WebView webView, long timestamp, long topicId, JsCallback c) throws Exception {
        Object context = host(webView);
        if (context instanceof ResultCallback) {
            ((ResultCallback) context).notifyResult(0, timestamp, topicId, c);
        } else {
            throw new Exception("reviseMyQuestion not support in this page");
        }
    }

    /**
     * Arguments are forwarded in reverse order: defaultIndex, topicId, newsId.
     */
    public static void viewTagImgDetail(WebView webView, int newsId, long topicId, int defaultIndex)
            throws Exception {
        Context context = webView.getContext();
        if (context instanceof CommentListenerHost) {
            ((CommentListenerHost) context).notifyComment(defaultIndex, topicId, newsId);
        } else {
            throw new Exception("viewTagImgDetail not support at this page");
        }
    }

    /**
     * markSuccess runs only once a CommentActions is found; on the throwing path the callback is
     * left untouched.
     */
    public static void setOnCommentSuccessListener(WebView webView, JsCallback c) throws Exception {
        Object context = host(webView);
        if (context instanceof CommentActions) {
            c.markSuccess();
            ((CommentActions) context).setOnCommentSuccessListener(c);
        } else {
            throw new Exception("setOnCommentSuccessListener not support at this page");
        }
    }

    /**
     * Unlike setOnCommentSuccessListener this ignores wrapping views and accepts only an Activity
     * that implements CommentListenerHost.
     */
    public static void setPostOnCommentSuccessListener(WebView webView, JsCallback c) throws Exception {
        Context context = webView.getContext();
        if (context instanceof CommentListenerHost) {
            c.markSuccess();
            ((CommentListenerHost) context).setOnCommentSuccessListener(c);
        } else {
            throw new Exception("setOnCommentSuccessListener not support at this page");
        }
    }

    public static void changeFontSize(WebView webView, JsCallback c) {
        Context context = webView.getContext();
        if (context instanceof BridgeListenerRegistry) {
            c.markSuccess();
            ((BridgeListenerRegistry) context).removeListener(c);
        }
    }

    public static int getDeviceDpi(WebView webView) {
        return DisplayUtil.getDpi(webView.getContext());
    }

    /**
     * The UserPojo carries only uid and nickName, with the title used as the nickname; any other
     * fields keep their defaults.
     */
    public static void go2UserHomePage(WebView webView, int userId, String title) {
        Context context = webView.getContext();
        UserPojo user = new UserPojo();
        user.uid = userId;
        user.nickName = title;
        PageNavigator.openUserHome(context, user);
    }

    /**
     * The user id travels in the "vid" extra; the reply, fans and follow pages below use the same
     * key and the same no-animation start.
     */
    public static void go2UserQuestionListPage(WebView webView, int userId) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, UserQuestionPage.class);
        intent.putExtra("vid", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void go2UserReplyListPage(WebView webView, int userId) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, UserReplyPage.class);
        intent.putExtra("vid", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void go2UserFansPage(WebView webView, int userId) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, UserFansPage.class);
        intent.putExtra("vid", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void go2UserFollowPage(WebView webView, int userId) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, UserFollowPage.class);
        intent.putExtra("vid", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Only the id is set on the AppPojo before PageNavigator opens its detail page.
     */
    public static void go2AppDetailPage(WebView webView, int appId) {
        Context context = webView.getContext();
        AppPojo app = new AppPojo();
        app.id = appId;
        PageNavigator.openAppDetail(context, app);
    }

    public static void go2AppListPage(WebView webView, int gameCate) {
        PageNavigator.openAppList(webView.getContext(), gameCate);
    }

    /**
     * PageNavigator receives gameCate before gameId, the reverse of this method's parameter order.
     */
    public static void go2AppListPage(WebView webView, int gameId, int gameCate) {
        PageNavigator.openAppListForGame(webView.getContext(), gameCate, gameId);
    }

    public static void go2MyGrowingPage(WebView webView) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, MyGrowingPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * The game type travels in the "gameType" extra.
     */
    public static void go2DownloadGamePage(WebView webView, int gameType) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, DownloadGamePage.class);
        intent.putExtra("gameType", gameType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * The title is stored under the "gameName" extra, not as a page title.
     */
    public static void go2QuestionListPage(WebView webView, int gameId, String title) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, QuestionListPage.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gameName", title);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void go2VideoListPage(WebView webView, int gameId) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, VideoListPage.class);
        intent.putExtra("gameId", gameId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void go2TopicSearchPage(WebView webView) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, TopicSearchPage.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * vidName and time are swapped when passed on: PageNavigator gets time before vidName.
     */
    public static void go2VideoDetailPage(WebView webView, long timestamp, String vidName,
                                          String time, int playMode, String thumb, int gameId) {
        Context context = webView.getContext();
        PageNavigator.openVideoDetail(context, timestamp, time, vidName, playMode,
                thumb, gameId);
    }

    public static void go2GroupChatPage(WebView webView, String title, int groupId) {
        Context context = webView.getContext();
        PageNavigator
                .openGroupChat(context, title, groupId);
    }

    /**
     * Closes the hosting Activity; if the Context is not an Activity nothing happens.
     */
    public static void goBack(WebView webView) {
        Context context = webView.getContext();
        if (context instanceof Activity) {
            ((Activity) context).finish();
        }
    }

    /**
     * This and the next three methods return DeviceUtil values unchanged and ignore the web view.
     */
    public static String getUUID(WebView webView) {
        return DeviceUtil.getUuid();
    }

    public static String getIMEI(WebView webView) {
        return DeviceUtil.getImei();
    }

    public static String getIMSI(WebView webView) {
        return DeviceUtil.getSubscriberId();
    }

    public static int getOsSdk(WebView webView) {
        return DeviceUtil.getSdkVersion();
    }

    /**
     * duration goes straight to Toast, so the script should pass Toast.LENGTH_SHORT (0) or
     * Toast.LENGTH_LONG (1).
     */
    public static void toast(WebView webView, String msg, int duration) {
        Toast.makeText(webView.getContext(), msg, duration).show();
    }

    public static void toast(WebView webView, String msg) {
        Toast.makeText(webView.getContext(), msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Delegates with null confirm and cancel texts; what the dialog shows for null comes from
     * ConfirmDialog.
     */
    public static void confirm(WebView webView, String title, String content, JsCallback c) {
        confirm(webView, title, content, c, null, null);
    }

    /**
     * The callback receives true from the confirm button and false from cancel; its status is
     * whatever it already had, since this method never calls markSuccess.
     */
    public static void confirm(WebView webView, final String title, String content, final JsCallback c,
                               String confirmText, String cancelText) {
        ConfirmDialog dialog = new ConfirmDialog(webView.getContext());
        dialog.setTitleText(title)
                .setContentText(content)
                .setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        c.callback(true);
                    }
                })
                .setCancelListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        c.callback(false);
                    }
                });
        dialog.setConfirmText(confirmText);
        dialog.setCancelText(cancelText);
        dialog.show();
    }

    public static void alert(WebView webView, String msg) {
        AlertDialog.Builder builder = new AlertDialog.Builder(webView.getContext());
        builder.setTitle(webView.getContext().getString(R.string.dialog_title_system_msg));
        builder.setMessage(msg);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.dismiss();
            }
        });
        // With cancelable off, back press and outside touches do not close the alert, so only the
        // OK button dismisses it.
        builder.setCancelable(false);
        builder.create();
        builder.show();
    }

    /**
     * Shows the milliseconds between the script's timestamp and now; for example, a timestamp 800
     * ms old shows "800".
     */
    public static void testLossTime(WebView webView, long timestamp) {
        alert(webView, String.valueOf(System.currentTimeMillis() - timestamp));
    }

    /**
     * Ignored on other pages, while the two callback setters after this throw instead.
     */
    public static void setShowHostCallback(WebView webView, JsCallback c) {
        Context context = webView.getContext();
        if (context instanceof QuestionDetailPage) {
            ((QuestionDetailPage) context).setHostBridge(c);
        }
    }

    /**
     * Only QuestionDetailPage takes this callback, through setCommentBridge.
     */
    public static void setReplyCommentCallback(WebView webView, JsCallback c) throws Exception {
        Context context = webView.getContext();
        if (context instanceof QuestionDetailPage) {
            ((QuestionDetailPage) context).setCommentBridge(c);
        } else {
            throw new Exception("setReplyCommentCallback not support at this page");
        }
    }

    /**
     * Only QuestionDetailPage takes this callback, through setReplyBridge.
     */
    public static void setReplyOtherCommentCallback(WebView webView, JsCallback c) throws Exception {
        Context context = webView.getContext();
        if (context instanceof QuestionDetailPage) {
            ((QuestionDetailPage) context).setReplyBridge(c);
        } else {
            throw new Exception("setReplyOtherCommentCallback not support at this page");
        }
    }

    /**
     * Shares notifyResult with reviseMyQuestion but sends 1 as the first argument, followed by
     * replyId and timestamp.
     */
    public static void reviseMyReply(WebView webView, long replyId, long timestamp, JsCallback c)
            throws Exception {
        Object context = host(webView);
        if (context instanceof ResultCallback) {
            ((ResultCallback) context).notifyResult(1, replyId, timestamp, c);
        } else {
            throw new Exception("reviseMyReply not support at this page");
        }
    }

    /**
     * The callback is registered without markSuccess, so replies report status 0 unless the page
     * marks it.
     */
    public static void setSortCallback(WebView webView, JsCallback c) {
        Context context = webView.getContext();
        if (context instanceof BridgeListenerRegistry) {
            ((BridgeListenerRegistry) context).addListener(c);
        }
    }

    /**
     * Only a UserHomePage takes the callback; on other pages it is neither marked nor kept.
     */
    public static void setBlacklistChangeCallback(WebView webView, JsCallback c) {
        Context context = webView.getContext();
        if (context instanceof UserHomePage) {
            c.markSuccess();
            ((UserHomePage) context).addListener(c);
        }
    }

    /**
     * Same check as updateGuideCount but the value goes to setPendingStatus.
     */
    public static void updateQuestionCount(WebView webView, int questionCount) {
        Context context = webView.getContext();
        if (context instanceof ForumInfoPage) {
            ((ForumInfoPage) context).setPendingStatus(questionCount);
        }
    }

    /**
     * The url argument is not used; only the resource id reaches the BaseWebView.
     */
    public static void showErrorPage(WebView webView, int resId, String url) {
        ((BaseWebView) webView).showErrorPage(resId);
    }

    public static void hideErrorPage(WebView webView) {
        ((BaseWebView) webView).hideErrorPage();
    }

    public static void reportFollowChange(WebView webView, int isFollow) throws Exception {
        Context context = webView.getContext();
        if (context instanceof UserHomePage) {
            ((UserHomePage) context).setFollowState(isFollow);
        } else {
            throw new Exception("reportFollowChange not support in this class");
        }

    }

    /**
     * All four keys must be present in the JSON or this throws before any download work. appId
     * must parse as an int, otherwise Integer.valueOf throws NumberFormatException.
     */
    public static void startDownLoad(WebView webView, JSONObject downInfo) throws Exception {
        HashMap<String, String> dt = JsonUtil.toMap(downInfo);
        if (!dt.containsKey("appId") || !dt.containsKey("appName") || !dt.containsKey("downUrl") ||
                !dt.containsKey("iconUrl")) {
            throw new Exception("parameter missing");
        }

        // A download starts when no task exists for the appId or its status is 24. Example: an
        // appId with a task in any other status only gets the toast.
        if (!DownloadService.hasDownload(Integer.valueOf(dt.get("appId"))) || DownloadService
                .getStatus(Integer.valueOf(dt.get("appId"))) == 24) {
            DownloadService.startDownload(webView.getContext(), Integer.valueOf(dt.get("appId")), dt.get("appName"),
                    dt.get("downUrl"), dt.get("iconUrl"));
        } else {
            Toast.makeText(webView.getContext(), R.string.game_downloading, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Derives the second value from status alone: 0 gives 0, 1 gives -1, and any other status
     * gives 0.
     */
    public static void setFavoriteInfo(WebView webView, int status) throws Exception {
        int timestamp = status == 0 ? 0 : status == 1 ? -1 : 0;
        Context context = webView.getContext();
        if (context instanceof BridgeListenerRegistry) {
            ((BridgeListenerRegistry) context).notifyProgress(status, timestamp);
        } else {
            throw new Exception("setFavoriteInfo not support at this page");
        }
    }

    /**
     * Long.decode also accepts hex and octal forms: "0x10" becomes 16 and "010" becomes 8; text
     * that is not a number throws NumberFormatException.
     */
    public static void setFavoriteInfo(WebView webView, int status, String timestamp) throws Exception {
        Context context = webView.getContext();
        if (context instanceof BridgeListenerRegistry) {
            ((BridgeListenerRegistry) context).notifyProgress(status, Long.decode(timestamp));
        } else {
            throw new Exception("setFavoriteInfo not support at this page");
        }
    }

    /**
     * Marks the callback successful only when the Activity implements JokeDetailCallback;
     * otherwise it throws and the callback is left as it was.
     */
    public static void bindComment(WebView webView, JsCallback c) throws Exception {
        Context context = webView.getContext();
        if (context instanceof JokeDetailCallback) {
            c.markSuccess();
            ((JokeDetailCallback) context).bindComment(c);
        } else {
            throw new Exception("bindComment not support at this page");
        }
    }

    /**
     * This and the following four methods forward unchanged to the Activity's JokeDetailCallback
     * and throw on any other page.
     */
    public static void onCollectState(WebView webView, int collectState, long collectId) throws Exception {
        Context context = webView.getContext();
        if (context instanceof JokeDetailCallback) {
            ((JokeDetailCallback) context).onCollectState(collectState, collectId);
        } else {
            throw new Exception("onCollectState not support at this page");
        }
    }

    /**
     * The callback is passed on unmarked, so replies report status 0 unless the receiver marks it.
     */
    public static void showDownload(WebView webView, int gameId, long fileSize, long issueId, JsCallback c)
            throws Exception {
        Context context = webView.getContext();
        if (context instanceof JokeDetailCallback) {
            ((JokeDetailCallback) context).showDownload(gameId, fileSize, issueId, c);
        } else {
            throw new Exception("showDownload not support at this page");
        }
    }

    public static void showRating(WebView webView, long answerId, int gameId, String type, JsCallback c)
            throws Exception {
        Context context = webView.getContext();
        if (context instanceof JokeDetailCallback) {
            ((JokeDetailCallback) context).showRating(answerId, gameId, type, c);
        } else {
            throw new Exception("showRating not support at this page");
        }
    }

    public static void updateWantPlay(WebView webView, int state, int count) throws Exception {
        Context context = webView.getContext();
        if (context instanceof JokeDetailCallback) {
            ((JokeDetailCallback) context).updateWantPlay(state, count);
        } else {
            throw new Exception("updateWantPlay not support at this page");
        }
    }

    public static void updateWantPlayCount(WebView webView, int count) throws Exception {
        Context context = webView.getContext();
        if (context instanceof JokeDetailCallback) {
            ((JokeDetailCallback) context).updateWantPlayCount(count);
        } else {
            throw new Exception("updateWantPlayCount not support at this page");
        }
    }

    /**
     * Returns 0 when no user is logged in, so the script can test for 0 to see a logged-out state.
     */
    public static int getLoginUid(WebView webView) {
        UserPojo user = GuideMasterApp.getInstance().getCurrentUser();
        return user != null ? user.uid : 0;
    }

    public static void go2ForumPage(WebView webView, int gameId, int topicId) {
        Context context = webView.getContext();
        PageNavigator.openForumInfo(context, gameId, topicId);
    }

    /**
     * Same as the six-argument overload with isLastTime false.
     */
    public static void go2QuestionDetailPage(WebView webView, int gameId, String gameName, long topicId,
                                             String topicTitle) {
        PageNavigator.openQuestionDetail(webView.getContext(), gameId, gameName,
                topicId, topicTitle, false);
    }

    public static void go2QuestionDetailPage(WebView webView, int gameId, String gameName, long topicId,
                                             String topicTitle, boolean isLastTime) {
        PageNavigator.openQuestionDetail(webView.getContext(), gameId, gameName,
                topicId, topicTitle, isLastTime);
    }

    /**
     * Starts QuestionDetailPage directly: topicId goes in the "askId" extra and lastTimeCount in
     * "page", with the floor added.
     */
    public static void go2QuestionDetailPage(WebView webView, int gameId, String gameName, long topicId,
                                             String topicTitle, int lastTimeCount, int floor) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, QuestionDetailPage.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gameName", gameName);
        intent.putExtra("askId", topicId);
        intent.putExtra("questionTitle", topicTitle);
        intent.putExtra("page", lastTimeCount);
        intent.putExtra("floor", floor);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * Uses floor 1 when the script gives none; replyId is passed before gameName and topicId,
     * unlike this method's parameter order.
     */
    public static void go2ReplyDetailPage(WebView webView, int gameId, long topicId, String gameName,
                                          long replyId, String questionTitle) {
        PageNavigator.openReplyDetail(webView.getContext(), gameId, replyId, gameName,
                topicId, questionTitle, 1);
    }

    public static void go2ReplyDetailPage(WebView webView, int gameId, long topicId, String gameName,
                                          long replyId, String questionTitle, int floor) {
        PageNavigator.openReplyDetail(webView.getContext(), gameId, replyId, gameName,
                topicId, questionTitle, floor);
    }

    /**
     * Builds the same Intent as the floor overload of go2QuestionDetailPage, minus the "floor"
     * extra, with lastTimeCount before topicTitle in the parameters.
     */
    public static void go2PostDetailPage(WebView webView, int gameId, String gameName, long topicId,
                                         int lastTimeCount, String topicTitle) {
        Context context = webView.getContext();
        Intent intent = new Intent(context, QuestionDetailPage.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gameName", gameName);
        intent.putExtra("askId", topicId);
        intent.putExtra("questionTitle", topicTitle);
        intent.putExtra("page", lastTimeCount);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    public static void statEvent(WebView webView, String eventId) {
        MobclickAgent.onEvent(webView.getContext(), eventId);
    }

    /**
     * The JSON attributes are turned into a String map before being sent with the event.
     */
    public static void statEvent(WebView webView, String eventId, JSONObject attrs) {
        HashMap<String, String> dt = JsonUtil.toMap(attrs);
        MobclickAgent.onEvent(webView.getContext(), eventId, dt);
    }

    /**
     * attrs must hold a "list" array, otherwise getJSONArray throws JSONException; each entry is
     * read as a string, and index is passed on unchecked.
     */
    public static void go2ShowImgPage(WebView webView, int index, JSONObject attrs) throws JSONException {
        JSONArray url = attrs.getJSONArray("list");
        ArrayList<String> urls = new ArrayList<String>();
        for (int i = 0; i < url.length(); i++) {
            urls.add(url.getString(i));
        }
        Context context = webView.getContext();
        PageNavigator.openAlbum(context, urls, index);
    }

    public static void go2WebAppPage(WebView webView, String title, String url) {
        PageNavigator.openWebApp(webView.getContext(), title, url);
    }

    /**
     * Any exception while parsing the URL or starting the Activity, such as no app handling the
     * URI, is caught and shown as a toast instead.
     */
    public static void playMediaByThirdApp(WebView webView, String url) {
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            webView.getContext().startActivity(intent);

        } catch (Exception e) {
            Toast.makeText(webView.getContext(), webView.getContext().getText(R.string.error_can_not_find_app),
                    Toast.LENGTH_SHORT).show();
        }
    }

    public static void go2GameGiftPage(WebView webView, int gameId) {
        PageNavigator.openGameGiftWithTitle(webView.getContext(), gameId);
    }

    /**
     * Opens the gift page with 0 in place of a game id.
     */
    public static void go2GameGiftPage(WebView webView) {
        PageNavigator.openGameGift(webView.getContext(), 0);
    }

    public static void go2MyNoticePage(WebView webView, int index) {
        PageNavigator.openIndexTab(webView.getContext(), index);
    }

    /**
     * True exactly when startDownLoad would show its toast instead of starting: a task exists and
     * its status is not 24.
     */
    public static boolean isTaskDownloading(WebView webView, int taskId) {
        return DownloadService.hasDownload(taskId) && DownloadService.getStatus(taskId) != 24;
    }

    public static void go2GuideCatePage(WebView webView, String title, int gameId, String cateTitle, int cateId) {
        BaseWebView bw = (BaseWebView) webView;
        // a standalone web view opens a new page, otherwise the list is loaded in place
        if (bw.isStandalone()) {
            // The new page's title joins both names, e.g. cateTitle "Tips" and title "Game" give
            // "Tips - Game".
            PageNavigator.openWebTab(webView.getContext(), cateTitle + " - " + title,
                    "newsList", gameId, cateId, false);
        } else {
            HashMap<String, String> argsMap = new HashMap<String, String>();
            argsMap.put("categoryId", String.valueOf(cateId));
            argsMap.put("gameId", String.valueOf(gameId));
            argsMap.put("gameName", cateTitle);
            // The arguments are set before loadUri so the loaded "guide-list" page can read them;
            // all values are stored as strings.
            bw.setArgValues(argsMap);
            bw.loadUri("guide-list", false);
        }

    }

    /**
     * Follows the same split as go2GuideCatePage: a new GuideDetailPage when standalone, otherwise
     * "guide-detail" is loaded into this view with string arguments.
     */
    public static void go2GuideDetailPage(WebView webView, int gameId, String gameName, long newsId, int newsType) {
        BaseWebView bw = (BaseWebView) webView;
        if (bw.isStandalone()) {
            Context context = webView.getContext();
            Intent intent = new Intent(context, GuideDetailPage.class);
            intent.putExtra("gameId", gameId);
            intent.putExtra("gameName", gameName);
            intent.putExtra("newsId", newsId);
            intent.putExtra("selectType", newsType);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        } else {
            HashMap<String, String> argsMap = new HashMap<String, String>();
            argsMap.put("newsId", String.valueOf(newsId));
            argsMap.put("gameId", String.valueOf(gameId));
            argsMap.put("gameName", gameName);
            argsMap.put("selectType", String.valueOf(newsType));
            bw.setArgValues(argsMap);
            bw.loadUri("guide-detail", false);
        }

    }

    /**
     * Defaults newsType to 1, passed on as the "selectType" value.
     */
    public static void go2GuideDetailPage(WebView webView, int gameId, String gameName, long newsId) {
        go2GuideDetailPage(webView, gameId, gameName, newsId, 1);
    }

}
