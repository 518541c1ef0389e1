/*
 * Static launch helpers for the app's pages. Most build an explicit Intent for one page class,
 * store arguments under the extra keys that page reads, add FLAG_ACTIVITY_NO_ANIMATION and start
 * it from the given Context. Several gate the launch behind showLoginDialogIfNeeded, which shows a
 * login prompt instead when no user is logged in and the context is an Activity. The prompt's
 * button leads to openLogin. Others add FLAG_ACTIVITY_NEW_TASK when a caller flag asks for it.
 * openWithBackStack and the String overload of openVideoDetail also decide how the new page sits
 * in the existing task.
 */
package com.velnebex.guidemaster.page.guard;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.app.TaskStackBuilder;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.AppDetailPage;
import com.velnebex.guidemaster.page.AppListPage;
import com.velnebex.guidemaster.page.ChatPage;
import com.velnebex.guidemaster.page.FloatSettingPage;
import com.velnebex.guidemaster.page.ForumInfoPage;
import com.velnebex.guidemaster.page.GameGiftPage;
import com.velnebex.guidemaster.page.GiftDetailPage;
import com.velnebex.guidemaster.page.GroupChatPage;
import com.velnebex.guidemaster.page.ImageEditorPage;
import com.velnebex.guidemaster.page.IndexPage;
import com.velnebex.guidemaster.page.LoginPage;
import com.velnebex.guidemaster.page.MyCollectPage;
import com.velnebex.guidemaster.page.MyEditPage;
import com.velnebex.guidemaster.page.MyEditPasswordPage;
import com.velnebex.guidemaster.page.QuestionDetailPage;
import com.velnebex.guidemaster.page.ReplyDetailPage;
import com.velnebex.guidemaster.page.SearchPage;
import com.velnebex.guidemaster.page.ShowAlbumPage;
import com.velnebex.guidemaster.page.UserFollowPage;
import com.velnebex.guidemaster.page.UserHomePage;
import com.velnebex.guidemaster.page.VerifyPhonePage;
import com.velnebex.guidemaster.page.VideoDetailPage;
import com.velnebex.guidemaster.page.WebAppPage;
import com.velnebex.guidemaster.page.WebTabDetailPage;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * 进行页面调度的控制类
 */
public final class PageNavigator {

    /**
     * 打开用户关注和粉丝
     */
    public static void openUserFollow(Context context,
                                      int userId) {

        Intent intent = new Intent(context, UserFollowPage.class);
        // The user id travels under the key "vid", which is the key UserFollowPage must read.
        intent.putExtra("vid", userId);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开图片编辑页面
     */
    public static void openImageEditor(Context context,
                                       int imageSource, int pickerType) {

        Intent intent = new Intent(context, ImageEditorPage.class);
        // imageSource and pickerType are passed through unchanged under "img_src_type" and "type".
        intent.putExtra("img_src_type", imageSource);
        intent.putExtra("type", pickerType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开评论回复
     */
    public static void openReplyDetail(Context context,
                                       int gameId,
                                       Long replyId,
                                       String gameName,
                                       Long askId,
                                       String questionTitle,
                                       Integer selectType) {

        Intent intent = new Intent(context, ReplyDetailPage.class);
        intent.putExtra("gameId", gameId);
        // Boxed Long and Integer arguments bind to putExtra(String, Serializable) rather than the
        // primitive overloads, so a null is stored as a null extra instead of throwing.
        intent.putExtra("replyId", replyId);
        intent.putExtra("gameName", gameName);
        intent.putExtra("askId", askId);
        intent.putExtra("questionTitle", questionTitle);
        // The selection travels under "select_type", the same key openIndexTab uses for IndexPage.
        intent.putExtra("select_type", selectType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 新建专属的任务栈Intent
     */
    public static void openWithBackStack(Context context, Intent nextIntent) {

        // setFlags replaces any flags the caller already put on nextIntent, leaving only
        // NO_ANIMATION before the branch below adds more.
        nextIntent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // When isEmConnected() is true, the page opens directly in a new task with no parents
        // added. Otherwise the back stack is rebuilt from the manifest.
        if (GuideMasterApp.getInstance().isEmConnected()) {
            // 以新任务的方式直接启动界面
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            nextIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(nextIntent);
        } else {

            TaskStackBuilder builder = TaskStackBuilder.create(context);

            // addParentStack follows the parent chain declared in the manifest for the intent's
            // component, so nextIntent must be explicit, with a non-null component.
            // startActivities then launches the parents plus the target, so Back from the target
            // returns through those parents.
            builder.addParentStack(nextIntent.getComponent());

            builder.addNextIntent(nextIntent);
            builder.startActivities();
        }

    }

    /**
     * 打开应用详情
     */
    public static void openAppDetail(Context context, AppPojo item) {

        Intent intent = new Intent(context, AppDetailPage.class);
        intent.putExtra("app_pojo", item);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开礼包详情
     */
    public static void openGiftDetail(Context context, GiftPojo item) {

        Intent intent = new Intent(context, GiftDetailPage.class);
        intent.putExtra("GiftPojo", item);
        intent.putExtra("type", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开聊天页面
     */
    public static void openChat(Context context, UserPojo item) {

        Intent intent = new Intent(context, ChatPage.class);
        // chatType 1 is also what openShakeableChat sends; the two differ only by the isCanShake
        // extra.
        intent.putExtra("chatType", 1);
        intent.putExtra("userPojo", item);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开应用列表
     */
    public static void openAppList(Context context, Integer type) {

        // openAppListForGame builds the same intent with an extra gameId.
        Intent intent = new Intent(context, AppListPage.class);
        intent.putExtra("type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 进行通用搜索
     */
    public static void openSearch(Context context, Integer type, int id) {

        Intent intent = new Intent(context, SearchPage.class);
        intent.putExtra("search_type", type);
        intent.putExtra("gameId", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开论坛信息
     */
    public static void openForumInfo(Context context, Integer forumId,
                                     Integer pageType) {

        Intent intent = new Intent(context, ForumInfoPage.class);
        intent.putExtra("forumId", forumId);
        intent.putExtra("page_type", pageType);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开问题详情
     */
    public static void openQuestionDetail(Context context, Integer gameId,
                                          String gameName, Long id,
                                          String dsc, boolean isLibrary) {

        Intent intent = new Intent(context, QuestionDetailPage.class);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gameName", gameName);
        intent.putExtra("askId", id);
        intent.putExtra("questionTitle", dsc);
        // isLibrary adds FLAG_ACTIVITY_NEW_TASK, which Android requires when the context is not an
        // Activity.
        if (isLibrary) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 按Uri打开视频详情并立即播放
     */
    public static void openVideoDetail(Context context, Long videoId,
                                       String videoTitle,
                                       Uri uri,
                                       int gameId,
                                       String gameName) {

        // This overload always starts in a new task and sets playNow to true. The video comes as a
        // Uri under "video_uri" rather than the "video_src" string the other overload uses.
        Intent intent = new Intent(context, VideoDetailPage.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("videoTitle", videoTitle);
        intent.putExtra("video_uri", uri);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gameName", gameName);
        intent.putExtra("playNow", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开视频详情
     */
    public static void openVideoDetail(Context context,
                                       Long videoId, String videoTitle,
                                       String videoSrc,
                                       int gameId,
                                       String gameName,
                                       int from) {

        Intent intent = new Intent(context, VideoDetailPage.class);
        intent.putExtra("videoId", videoId);
        intent.putExtra("videoTitle", videoTitle);
        intent.putExtra("video_src", videoSrc);
        intent.putExtra("gameId", gameId);
        intent.putExtra("gameName", gameName);
        intent.putExtra("from", from);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

        // 当前顶层界面已是视频详情时先关闭它（替换界面）
        String topActivity = getTopActivityName(context);
        // The match is on the fully qualified name as a string, so moving or renaming
        // VideoDetailPage would stop the replacement without any error.
        String videoDetailActivity = "com.velnebex.guidemaster.page.VideoDetailPage";
        // On a match the context must be that Activity, because it is cast and finished. finish()
        // only schedules teardown, so startActivity below still works from it.
        if (videoDetailActivity.equals(topActivity)) {
            ((Activity) context).finish();
        }
        context.startActivity(intent);
    }

    public static void openGroupChat(Context context, String groupId,
                                     int topicId) {

        // The launch goes ahead when a user is logged in. It also goes ahead when no one is logged
        // in but the context is not an Activity, because no prompt can be shown then.
        if (!showLoginDialogIfNeeded(context)) {
            // 打开群组聊天界面
            Intent intent = new Intent(context, GroupChatPage.class);
            intent.putExtra("groupId", groupId);
            intent.putExtra("topicId", topicId);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    /**
     * 打开新的混合APP界面
     */
    public static void openWebApp(Context context, String title,
                                  String uriTemplate) {

        Intent intent = new Intent(context, WebAppPage.class);
        // "title" and "flexible_url" are the keys WebAppPage reads in onCreate.
        intent.putExtra("title", title);
        intent.putExtra("flexible_url", uriTemplate);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开混合分页结构Web页面
     */
    public static void openWebTab(Context context, String gameName,
                                  String uriTemplate, Integer gameId,
                                  Integer categoryId, boolean newTask) {

        Intent intent = new Intent(context, WebTabDetailPage.class);
        intent.putExtra("title_name", gameName);
        // WebTabDetailPage reads gameId and categoryId with a default of 0, so a null Integer
        // arrives as 0.
        intent.putExtra("gameId", gameId);
        // WebTabDetailPage reads "url" only when the server returns no sub-categories and it falls
        // back to a single page.
        intent.putExtra("url", uriTemplate);
        intent.putExtra("categoryId", categoryId);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 启动浮动条设置
     */
    public static void openFloatSetting(Context context, String gamePackage,
                                        boolean newTask) {
        Intent intent = new Intent(context, FloatSettingPage.class);
        intent.putExtra("game_package", gamePackage);
        // NEW_TASK is added only on request; a non-Activity context must request it, or
        // startActivity fails.
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开新的图片查看页面
     */
    public static void openAlbum(Context context,
                                 ArrayList<String> imgs, int index) {

        Intent intent = new Intent(context, ShowAlbumPage.class);
        intent.putExtra("imgs", imgs);
        intent.putExtra("index", index);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开登录页面
     *
     * @param newTask 是否以新任务方式启动
     */
    public static void openLogin(Context context, boolean newTask) {
        Intent intent = new Intent(context, LoginPage.class);
        if (newTask) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 未登录且上下文为Activity时弹出登录提示框
     *
     * @return 是否弹出了提示框
     */
    public static boolean showLoginDialogIfNeeded(final Context context) {
        // Returns true only when the dialog is shown, which needs both no login and an Activity
        // context. A caller that gets false may go ahead and launch.
        boolean loggedIn = GuideMasterApp.getInstance().isLoggedIn();
        if (!loggedIn && context instanceof Activity) {
            // 没有登录，弹出提示框（提示框只能接受Activity型的上下文）
            final AttentionDialog dialog = new AttentionDialog(context, true);
            dialog.setTitleText(context.getText(R.string.dialog_title_system_msg)
                    .toString());
            dialog.setContentText(context.getText(R.string.state_not_login)
                    .toString());
            dialog.setCancelButton(context.getText(R.string.control_confirm)
                    .toString(), new DialogInterface.OnClickListener() {

                @Override
                public final void onClick(DialogInterface dialogInterface, int which) {
                    // newTask is false because this branch runs only with an Activity context.
                    openLogin(context, false);
                    dialog.dismiss();
                }
            });

            dialog.show();
            return true;
        }
        return false;
    }

    /**
     * 打开首页
     */
    public static void openIndex(Context context) {
        // Opens IndexPage with select_type 1, behind the same login check.
        openIndexTab(context, 1);
    }

    /**
     * 打开首页指定Tab
     *
     * @param cateType 选中类型
     */
    public static void openIndexTab(Context context, int cateType) {
        if (!showLoginDialogIfNeeded(context)) {
            Intent intent = new Intent(context, IndexPage.class);
            intent.putExtra("select_type", cateType);
            // The tab index is always 3, whatever cateType is passed.
            intent.putExtra("index_tab_idx", 3);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    /**
     * 打开游戏礼包列表
     */
    public static void openGameGift(Context context, Integer id) {

        Intent intent = new Intent(context, GameGiftPage.class);
        intent.putExtra("game_id", id);
        // display_title is 0 here and 1 in openGameGiftWithTitle; that value is the only
        // difference between the two methods.
        intent.putExtra("display_title", 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开游戏中的应用列表
     */
    public static void openAppListForGame(Context context,
                                          Integer type, int id) {

        Intent intent = new Intent(context, AppListPage.class);
        intent.putExtra("type", type);
        intent.putExtra("gameId", id);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开允许抖动的聊天页面
     */
    public static void openShakeableChat(Context context,
                                         UserPojo user) {

        Intent intent = new Intent(context, ChatPage.class);
        intent.putExtra("chatType", 1);
        intent.putExtra("userPojo", user);
        intent.putExtra("isCanShake", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开个人信息修改界面
     */
    public static void openMyEdit(Context context) {

        if (!showLoginDialogIfNeeded(context)) {

            Intent intent = new Intent(context, MyEditPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    /**
     * 打开手机绑定界面
     */
    public static void openVerifyPhone(Context context, int type) {

        Intent intent = new Intent(context, VerifyPhonePage.class);
        intent.putExtra("type", type);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }

    /**
     * 打开游戏礼包列表（带标题栏）
     */
    public static void openGameGiftWithTitle(Context context,
                                             Integer id) {

        Intent intent = new Intent(context, GameGiftPage.class);
        intent.putExtra("game_id", id);
        intent.putExtra("display_title", 1);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        context.startActivity(intent);
    }


    public static void openUserHome(Context context, UserPojo item) {
        if (!showLoginDialogIfNeeded(context)) {
            // 加载用户首页
            Intent intent = new Intent(context, UserHomePage.class);
            intent.putExtra("userPojo", item);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }


    public static void openMyCollect(Context context) {

        if (!showLoginDialogIfNeeded(context)) {
            // 加载收藏夹
            Intent intent = new Intent(context, MyCollectPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    public static void openMyEditPassword(Context context) {

        if (!showLoginDialogIfNeeded(context)) {
            // 加载个人修改密码
            Intent intent = new Intent(context, MyEditPasswordPage.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            context.startActivity(intent);
        }
    }

    /**
     * Returns the class name of the top activity in the most recent running task. It returns null
     * when the list is empty or any exception is thrown, and then openVideoDetail replaces
     * nothing. On newer Android versions getRunningTasks reports only the caller's own tasks.
     */
    private static String getTopActivityName(Context context) {
        String topActivityClassName = null;
        try {
            final ActivityManager manager = (ActivityManager) context.getSystemService(Activity.ACTIVITY_SERVICE);
            final List<ActivityManager.RunningTaskInfo> runningTaskInfos = manager.getRunningTasks(1);
            if (runningTaskInfos.size() != 0) {
                topActivityClassName = runningTaskInfos.get(0).topActivity.getClassName();
            }
        } catch (Exception e) {
            topActivityClassName = null;
        }
        return topActivityClassName;
    }
}
