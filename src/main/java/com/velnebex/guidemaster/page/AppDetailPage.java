/*
 * Renders one app's detail page, starting from the AppPojo passed in the launching intent and then
 * refining it with a detail request to the server. Request callbacks never touch views directly:
 * they post Messages to the inherited handler, and handleMessage routes each one by what (app
 * info, account, share) and by arg1 (success or error). For the promotion, the get button leads to
 * an account claim; one server status leads instead to fetching a share ad, opening a share dialog
 * and recording the share with delayed retries. Download state comes from DownloadService's static
 * queries and the DownloadInfo table, and is kept current by local broadcasts that handleBroadcast
 * both receives and sends. The views bound in bindAppInfo must exist before the download-related
 * code in handleMessage, onClick or handleBroadcast runs.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.dao.DownloadInfoDao;
import com.velnebex.guidemaster.io.db.entity.DownloadInfo;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.AccountLink;
import com.velnebex.guidemaster.io.remote.promise.pojo.AdInfoPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.GetAdInfoListRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GetAppDetailInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.request.ReceivePayRequest;
import com.velnebex.guidemaster.io.remote.promise.request.RecordShareRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.page.dialog.ReceiveKeyDialog;
import com.velnebex.guidemaster.page.dialog.ShareDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.ui.widget.CenterRadioButton;
import com.velnebex.guidemaster.util.AppPackages;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Leans on BaseActivity for the handler, the handleMessage and handleBroadcast fallbacks, the
 * header image buttons, the progress dialog, pull-to-refresh and receiver registration; every
 * click listener set here is this activity, so all clicks arrive in onClick.
 */
public class AppDetailPage extends BaseActivity {

    /**
     * Each app's APK is looked up as APP_DIR + appName + ".apk". That path is used for the install
     * check, the install intent, deletion on cancel and deletion after a matching package is
     * installed.
     */
    public static final String APP_DIR = FileStore.baseDir + "app/";
    /**
     * These three StatusException codes steer the account error branch of handleMessage: the first
     * re-sends the claim after 3000 ms, the second toasts the server's message, and the third
     * switches to fetching a share ad. Any other code toasts the message.
     */
    private final int retryStatusCode = 4000043;
    private final int messageStatusCode = 5003011;
    private final int adStatusCode = 5003018;
    //Promise message Identifier
    private final int MSG_APP_INFO = 0;
    /**
     * what values for Messages posted to the handler. MSG_ACCOUNT and MSG_SHARE carry the result
     * or the exception in obj; MSG_APP_INFO carries nothing, because the result is written
     * straight into appInfo.
     */
    private final int MSG_ACCOUNT = 1;
    private final int MSG_SHARE = 2;
    /**
     * arg1 values paired with each what above: MSG_RESULT_OK for success, MSG_RESULT_ERROR for
     * failure.
     */
    private final int MSG_RESULT_OK = 5;
    private final int MSG_RESULT_ERROR = 6;
    /**
     * Possible values of tabState. They decide how many header buttons exist and what the second
     * one opens.
     */
    private final int STATE_DOWNLOAD_ONLY = 2;
    private final int STATE_WITH_NOTICE = 3;
    /**
     * Sent as the share id in ReceivePayRequest and RecordShareRequest, and as the ad id in
     * GetAdInfoListRequest, so all three requests refer to the same share.
     */
    private final int SHARE_ID = 102;
    /**
     * Passed to dpToPx as the screenshot height, and divided by the screen's height-to-width ratio
     * to get the screenshot width.
     */
    private final int IMAGE_SIZE_PX = 216;
    /**
     * Given to every screenshot view created in handleMessage, so onClick can route them all to
     * one case; each view's tag holds its index into imageUrls.
     */
    private final int IMAGE_VIEW_ID = 0x00000011;

    /**
     * Starts as the "app_pojo" intent extra and may be null. A full load replaces the object; a
     * partial load copies only the detail fields into it.
     */
    private AppPojo appInfo;

    private TextView introduceTextView;
    private Button getButton;
    private TextView ruleTextView;
    private ImageView videoImageView;


    /**
     * True when bindAppInfo failed in onCreate. On success the response then replaces appInfo, and
     * bindAppInfo runs again on the next successful load message.
     */
    private boolean needsFullLoad;

    /**
     * The download area is either downloadButton (launch, install or download) or
     * downloadMsgLayout (progress bar, progress button, cancel icon); state changes below flip
     * these two as a pair.
     */
    private RelativeLayout downloadMsgLayout;
    private CenterRadioButton downloadButton;
    private ImageView cancelImageView;
    private CenterRadioButton progressButton;
    private ProgressBar downloadProgressBar;
    /**
     * Set when one of the app's package names is installed; the download button then launches
     * launchPackageName instead of installing or downloading. It is cleared only by the uninstall
     * broadcast.
     */
    private boolean isLaunchable = false;
    private String launchPackageName;
    /**
     * Both are created fresh each time the share confirm button is pressed in the MSG_SHARE
     * branch.
     */
    private ShareDialog shareDialog;
    private UMSocialService shareService;
    private ImageView bannerImageView;
    private TextView nameTextView;
    private TextView typeTextView;
    private TextView sizeTextView;
    private TextView versionTextView;
    private View firstBorderView;
    private View secondBorderView;
    private LinearLayout messageLayout;
    private RelativeLayout getLayout;
    private TextView relateVideoTextView;
    private TableRow screenshotRow;
    /**
     * Rebuilt on every successful load, in the same order as the screenshot views, so a view's tag
     * indexes its URL here; the whole list goes to ShowImgPage.
     */
    private ArrayList<String> imageUrls;
    /**
     * A small popup that drops below the second header button when a message change arrives while
     * newMsgCount is 0.
     */
    PopupWindow newMsgPopup;
    /**
     * Snapshot of the unread count: set in onCreate, refreshed by the new-message broadcasts, and
     * used to decide whether the popup shows.
     */
    private int newMsgCount;

    /**
     * Budget for re-sending RecordShareRequest after failures. Each failed record checks and then
     * decrements it: the checks pass at 3, 2 and 1 and fail at 0, so a page allows at most three
     * retries in total.
     */
    int retryCount = 3;

    private int tabState;

    /**
     * Callback for the share-record request; it holds the page explicitly because it is a static
     * nested class. Success is ignored. Each error schedules a new request with a new instance of
     * this callback, so retries chain until the page's retryCount runs out.
     */
    private static class RecordShareCallback implements Callback {

        final AppDetailPage page;

        RecordShareCallback(AppDetailPage page) {
            this.page = page;
        }

        @Override
        public final void onSuccess(BasePojo pojo) {
            // do nothing
        }

        @Override
        public final void onError(Exception e) {
            // Post-decrement compares the old value: with retryCount 1 the check passes and the
            // count becomes 0, and the next failure stops.
            if (page.retryCount-- > 0) {
                // The retry runs on the page's handler 3000 ms later, with the same share id and
                // the current user's bound phone as the first request.
                page.handler.postDelayed(new Runnable() {
                    @Override
                    public final void run() {
                        RecordShareRequest request = new RecordShareRequest();
                        request.typedParam().setShareId(page.SHARE_ID);
                        request.typedParam().setMobile(GuideMasterApp.getInstance().getCurrentUser().bindPhone);
                        request.send(new RecordShareCallback(page));
                    }
                }, 3000);//3s后发起分享记录请求
            }
        }
    }

    //Promise message Callback
    @Override
    public boolean handleMessage(Message msg) {
        // Dispatches on msg.what and then on msg.arg1. Every path except an empty share list falls
        // through to super.handleMessage, including the messages handled here.
        switch (msg.what) {
            case MSG_APP_INFO:
                // The progress dialog is hidden for both outcomes of the detail request.
                hideProgressDialog();
                switch (msg.arg1) {
                    case MSG_RESULT_OK:
                        /********* 第一次加载才有用的代码 *********/
                        if (needsFullLoad) {
                            // The server response has now replaced appInfo, so binding is retried
                            // with the full object; its return value is ignored here.
                            bindAppInfo();
                        }
                        /********* 第一次加载才有用的代码 *********/
                        //判断应用是否可启动
                        for (String pkgName : appInfo.pkgNameList) {
                            // Each package name of the app is compared with the installed
                            // third-party packages. The break leaves only the inner loop, so the
                            // outer loop goes on checking the app's remaining names.
                            for (String localPkg : AppPackages.getNewThirdPartyPackages(this)) {
                                if (pkgName.equals(localPkg)) {
                                    downloadButton.setVisibility(View.VISIBLE);
                                    downloadButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_launch), null, null, null);
                                    downloadButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_launch));
                                    downloadMsgLayout.setVisibility(View.GONE);
                                    launchPackageName = localPkg;
                                    isLaunchable = true;
                                    break;
                                }
                            }
                        }
                        File file = new File(APP_DIR + appInfo.appName + ".apk");

                        // If no package matched and a valid APK is already on disk, the button
                        // offers to install it.
                        if (!isLaunchable && AppPackages.isValidApkFile(this, file)) {
                            downloadButton.setVisibility(View.VISIBLE);
                            downloadButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_install), null, null, null);
                            downloadButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_install));
                            downloadMsgLayout.setVisibility(View.GONE);
                        }
                        // The download label is set only when no file exists at that path at all;
                        // a file that exists but is not a valid APK leaves the button text
                        // unchanged.
                        if (!isLaunchable && !AppPackages.isValidApkFile(this, file) && !file.exists()) {
                            downloadButton.setVisibility(View.VISIBLE);
                            downloadMsgLayout.setVisibility(View.GONE);
                            downloadButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_download));
                        }
                        //如果正在下载、显示下载进度
                        DownloadInfoDao dao = GuideMasterApp.getInstance().getDbManager().getDownloadInfoDao();
                        if (DownloadService.isDownloading(appInfo.id) || DownloadService.isWaiting(appInfo.id)) {
                            downloadMsgLayout.setVisibility(View.VISIBLE);
                            downloadButton.setVisibility(View.GONE);
                        } else if (DownloadService.isPaused(appInfo.id)) {
                            downloadMsgLayout.setVisibility(View.VISIBLE);
                            downloadButton.setVisibility(View.GONE);
                            updateDownloadPauseIcon();
                            downloadProgressBar.setProgress(DownloadService.getProgress(appInfo.id));
                            progressButton.setText(DownloadService.getProgress(appInfo.id) + "%");
                        } else if (dao.existsByGameId(appInfo.id)) {
                            DownloadInfo info = dao.queryByGameId(appInfo.id);
                            if (info.getStatus() != 24) {
                                downloadMsgLayout.setVisibility(View.VISIBLE);
                                downloadButton.setVisibility(View.GONE);
                                updateDownloadPauseIcon();
                                // The division is done in float and then truncated. For example,
                                // 5242880 of 20971520 bytes gives 0.25 * 100 = 25, and 1 of 3
                                // bytes gives 33.33…, which becomes 33.
                                int progress = (int) ((float) info.getCurrentSize() / (float) info.getTotalSize() * 100);
                                downloadProgressBar.setProgress(progress);
                                progressButton.setText(progress + "%");
                            }
                        }

                        // Logged-in users get three header buttons with a notice icon, dotted when
                        // unread messages exist; others get back and download only. tabState
                        // records which layout is in place, and onClick and updateHeaderIcons read
                        // it.
                        if (GuideMasterApp.getInstance().isLoggedIn()) {
                            if (GuideMasterApp.getInstance().getTotalUnreadCount()>0) {
                                setImageButtons(new int[]{R.drawable.go_back_selector, R.drawable.header_notice_icon_dot_selector, R.drawable.header_download_icon_selector});
                            }else {
                                setImageButtons(new int[]{R.drawable.go_back_selector, R.drawable.header_notice_icon_selector, R.drawable.header_download_icon_selector});
                            }
                            tabState = STATE_WITH_NOTICE;
                        } else {
                            setImageButtons(new int[]{R.drawable.go_back_selector, R.drawable.header_download_icon_selector});
                            tabState = STATE_DOWNLOAD_ONLY;
                        }
                        // These views are looked up on every successful load rather than in
                        // bindAppInfo.
                        introduceTextView = (TextView) findViewById(R.id.introduce_textView);
                        getButton = (Button) findViewById(R.id.get_button);
                        ruleTextView = (TextView) findViewById(R.id.rule_text);
                        videoImageView = (ImageView) findViewById(R.id.video_image);
                        screenshotRow = (TableRow) findViewById(R.id.row);
                        getLayout = (RelativeLayout) findViewById(R.id.get_layout);
                        relateVideoTextView = (TextView) findViewById(R.id.relate_video_image);

                        int screenWidth = DeviceUtil.getScreenWidth(this);
                        // The video thumbnail is sized at 16:9 of the screen width minus a 12.5dp
                        // margin on each side. For example, with a width of 1080 and dpToPx
                        // returning 37, (1080 - 74) * 9 / 16 = 565.875, which is truncated to 565.
                        int videoHeight = (int) ((screenWidth - DisplayUtil.dpToPx(this, 12.5f) * 2) * 9.0f / 16.0f);
                        videoImageView.getLayoutParams().height = videoHeight;
                        getButton.setOnClickListener(this);
                        videoImageView.setOnClickListener(this);
                        ruleTextView.setOnClickListener(this);

                        // An activityId of 0 means no promotion, so the whole get-account block is
                        // skipped and getLayout keeps its layout visibility.
                        if (appInfo.activityId != 0) {
                            // isActivityEnded returns true on a parse failure, so an unparsable
                            // end time keeps the layout from being shown.
                            if (!isActivityEnded()) {
                                getLayout.setVisibility(View.VISIBLE);
                            }

                            if (!isActivityStarted()) {
                                // substring(5) drops the first five characters, which are the year
                                // and its dash under the yyyy-MM-dd HH:mm pattern, and leaves
                                // month, day and time for the label.
                                String startTime = appInfo.activityStartTime.substring(5);
                                getButton.setText(getString(R.string.game_start, startTime));
                                getButton.setEnabled(false);
                            } else {
                                getButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.game_get_account));
                                getButton.setEnabled(true);
                            }

                            // This check runs last, so a remaining count of 0 overrides both the
                            // not-started label and the claim label.
                            if (appInfo.activityRemainCount == 0) {
                                getButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.game_activity_end));
                                getButton.setEnabled(false);
                            }
                        }

                        ImageLoader loader = ImageLoader.getInstance();
                        // The video preview and its caption appear only when a video URL exists;
                        // the thumbnail itself comes from videoPicUrl.
                        if (!TextUtils.isEmpty(appInfo.videoUrl)) {
                            videoImageView.setVisibility(View.VISIBLE);
                            relateVideoTextView.setVisibility(View.VISIBLE);
                            loader.display(appInfo.videoPicUrl, videoImageView, DeviceUtil.getScreenWidth(this), getResources().getDrawable(R.drawable.bg_game_guide_area_head));
                        }
                        // introduce holds HTML markup, so it is rendered through Html.fromHtml
                        // rather than shown as raw text.
                        introduceTextView.setText(Html.fromHtml(appInfo.introduce));

                        imageUrls = new ArrayList<String>();

                        // realWidth is the screen's height-to-width ratio. On a 1920 by 1080
                        // screen it is about 1.78, so the width is 216 / 1.78, truncated to 121
                        // dp, and the height is 216 dp.
                        float realWidth = ((float) DeviceUtil.getScreenHeight(this) / screenWidth);
                        int imageWidth = DisplayUtil.dpToPx(this, (int) (IMAGE_SIZE_PX / realWidth));
                        int imageHeight = DisplayUtil.dpToPx(this, IMAGE_SIZE_PX);
                        // Clearing the row first keeps a pull-to-refresh from appending a second
                        // set of screenshots.
                        screenshotRow.removeAllViews();
                        for (int i = 0; i < appInfo.imgshotList.size(); i++) {

                            final ImageView view = new ImageView(this);

                            view.setScaleType(ImageView.ScaleType.FIT_XY);
                            view.setTag(i);
                            view.setId(IMAGE_VIEW_ID);
                            view.setOnClickListener(this);
                            int padding = DisplayUtil.dpToPx(this, 7.5f);
                            // Only the last screenshot gets right padding; the others pad on the
                            // left only, so the gap between neighbours stays one 7.5dp step.
                            if (i == appInfo.imgshotList.size() - 1) {
                                view.setPadding(padding, padding, padding, padding);
                            } else {
                                view.setPadding(padding, padding, 0, padding);
                            }

                            String imgshotUrl = appInfo.imgshotList.get(i).downUrl;
                            imageUrls.add(imgshotUrl);
                            loader.displayBlurred(imgshotUrl, view, screenWidth, getResources().getDrawable(R.drawable.beautiful_deafult_image));
                            TableRow.LayoutParams layoutParams = new TableRow.LayoutParams(imageWidth, imageHeight);
                            layoutParams.gravity = Gravity.CENTER_VERTICAL;
                            screenshotRow.addView(view, layoutParams);
                        }
                        break;
                    case MSG_RESULT_ERROR:
                        // Without a network the toast names the network; otherwise it blames the
                        // server.
                        if (!DeviceUtil.isNetworkAvailable()) {
                            Toast.makeText(this, getText(R.string.state_network_unavailable), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this, getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                // Runs for both outcomes, so the pull-to-refresh spinner stops after every detail
                // response.
                setRefreshingState(false);
                break;
            case MSG_ACCOUNT:
                switch (msg.arg1) {
                    case MSG_RESULT_OK:
                        // Success shows the claimed account in a dialog. Its confirm button stores
                        // the URL-encoded account link in this activity's own intent under "url",
                        // then opens the web page built for "accountAuth".
                        hideProgressDialog();
                        final AccountLink accountLink = (AccountLink) msg.obj;
                        ReceiveKeyDialog dailog = new ReceiveKeyDialog(this, 1);
                        dailog.setKeyContent(accountLink.account);
                        dailog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MobclickAgent.onEvent(AppDetailPage.this, "downdetail_8868");
                                try {
                                    // URLEncoder with "utf-8" can only fail on an unsupported
                                    // charset; the catch logs this, and the web page still opens.
                                    AppDetailPage.this.getIntent().putExtra("url", URLEncoder.encode(accountLink.url, "utf-8"));
                                } catch (UnsupportedEncodingException e) {
                                    CrashLogger.logError("url(" + accountLink.url + ") encode error!");
                                }
                                PageNavigator.openWebApp(AppDetailPage.this,
                                        GuideMasterApp.getInstance().getResources().getString(R.string.page_title_receive_key), UriBuilder.buildUri(AppDetailPage.this, "accountAuth"));
                            }
                        }).show();

                        break;
                    case MSG_RESULT_ERROR:
                        Exception exception = (Exception) msg.obj;
                        if (exception instanceof StatusException) {
                            switch (((StatusException) exception).getStatusCode()) {
                                // The progress dialog stays up while the claim is re-sent after
                                // 3000 ms; the cycle repeats for as long as the server keeps
                                // answering with this code.
                                case retryStatusCode: // retry in 3 second

                                    handler.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            requestActivityAccount();
                                        }
                                    }, 3000);
                                    break;
                                case messageStatusCode:
                                    hideProgressDialog();
                                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                                    break;
                                case adStatusCode:
                                    // The dialog stays up here too. The first page of up to 10 ads
                                    // for SHARE_ID is fetched, and its result arrives as
                                    // MSG_SHARE, which hides the dialog.
                                    GetAdInfoListRequest adInfoListRequest = new GetAdInfoListRequest();
                                    adInfoListRequest.getRequestParam().setAdId(SHARE_ID);
                                    adInfoListRequest.getPage().setIndex(1);
                                    adInfoListRequest.getPage().setCount(10);
                                    adInfoListRequest.send(new Callback() {
                                        @Override
                                        public void onSuccess(BasePojo basePojo) {
                                            PagedResult share = (PagedResult) basePojo;
                                            Message message = new Message();
                                            message.what = MSG_SHARE;
                                            message.arg1 = MSG_RESULT_OK;
                                            message.obj = share;
                                            handler.sendMessage(message);
                                        }

                                        @Override
                                        public void onError(Exception e) {
                                            Message message = new Message();
                                            message.what = MSG_SHARE;
                                            message.arg1 = MSG_RESULT_ERROR;
                                            message.obj = e;
                                            handler.sendMessage(message);
                                        }
                                    });
                                    break;
                                default:
                                    hideProgressDialog();
                                    Toast.makeText(this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                                    break;
                            }
                        } else {
                            hideProgressDialog();
                            Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        }
                        break;
                }
                break;
            case MSG_SHARE:
                hideProgressDialog();
                switch (msg.arg1) {
                    case MSG_RESULT_OK:
                        PagedResult shareInfo = (PagedResult) msg.obj;
                        // With no ad to share, the error is logged and false is returned, so
                        // super.handleMessage is skipped for this message.
                        if (shareInfo.list.size() == 0) {
                            CrashLogger.logError("share url is null.");
                            Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                            return false;
                        }
                        // Only the first ad in the page is used; its title, description and url
                        // fill the share dialog.
                        final AdInfoPojo adInfo = (AdInfoPojo) shareInfo.list.get(0);

                        // This dialog is created with 0, while the account dialog above uses 1.
                        // Pressing its confirm button opens the share dialog.
                        ReceiveKeyDialog shareDailog = new ReceiveKeyDialog(this, 0);
                        shareDailog.setConfirmListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                MobclickAgent.onEvent(AppDetailPage.this, "downdetail_share");
                                shareService = UMServiceFactory.getUMSocialService("com.umeng.share", RequestType.SOCIAL);
                                shareDialog = new ShareDialog(AppDetailPage.this, shareService, adInfo.title, adInfo.description, adInfo.url);
                                shareDialog.setPostListener(new SocializeListeners.SnsPostListener() {

                                    @Override
                                    public void onStart() {
                                    }

                                    @Override
                                    public void onComplete(SHARE_MEDIA arg0, int arg1, SocializeEntity arg2) {
                                        // Only a response code of 200 records the share; a failed
                                        // record starts the RecordShareCallback retry chain.
                                        if (arg1 == 200) {
                                            RecordShareRequest request = new RecordShareRequest();
                                            request.typedParam().setShareId(SHARE_ID);
                                            request.typedParam().setMobile(GuideMasterApp.getInstance().getCurrentUser().bindPhone);
                                            request.send(new RecordShareCallback(AppDetailPage.this));
                                        }
                                    }
                                });
                                shareDialog.show();
                            }
                        }).show();
                        break;
                    case MSG_RESULT_ERROR:
                        Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        break;
                }

        }
        return super.handleMessage(msg);
    }

    /**
     * Binds the header data and the download views from appInfo. It returns false, and onCreate
     * then sets needsFullLoad, when appInfo or its name is missing, when the icon URL is empty, or
     * when category, size and version are all absent. With a name but no icon, the views and
     * listeners are still bound and the name is shown before it returns false; with no name,
     * nothing is bound.
     */
    private boolean bindAppInfo() {
        if (appInfo == null || TextUtils.isEmpty(appInfo.appName)) {
            return false;
        }
        setTitleText(appInfo.appName);
        messageLayout = (LinearLayout) findViewById(R.id.message_layout);
        bannerImageView = (ImageView) findViewById(R.id.banner_image);
        nameTextView = (TextView) findViewById(R.id.name_textView);
        typeTextView = (TextView) findViewById(R.id.type_textView);
        sizeTextView = (TextView) findViewById(R.id.size_textView);
        versionTextView = (TextView) findViewById(R.id.version_textView);
        downloadMsgLayout = (RelativeLayout) findViewById(R.id.download_msg_linearLayout);
        downloadButton = (CenterRadioButton) findViewById(R.id.download_button);
        progressButton = (CenterRadioButton) findViewById(R.id.progress_button);
        downloadProgressBar = (ProgressBar) findViewById(R.id.download_progressbar);
        // Setting the maximum to 100 lets the percentages from the service and the database be
        // passed straight to setProgress.
        downloadProgressBar.setMax(100);
        cancelImageView = (ImageView) findViewById(R.id.cancle_image);
        firstBorderView = findViewById(R.id.first_border_view);
        secondBorderView = findViewById(R.id.second_border_view);

        downloadButton.setOnClickListener(this);
        progressButton.setOnClickListener(this);
        cancelImageView.setOnClickListener(this);

        nameTextView.setText(appInfo.appName);
        if (TextUtils.isEmpty(appInfo.iconUrl)) {
            return false;
        }
        ImageLoader.getInstance().displayRotated(appInfo.iconUrl, bannerImageView, DisplayUtil.dpToPx(this, 77.5f), getResources().getDrawable(R.drawable.default_pic));
        // The info line appears only if at least one of category, size and version is present;
        // otherwise the method reports failure.
        if (!TextUtils.isEmpty(appInfo.appCate) || appInfo.fileSize != 0 || !TextUtils.isEmpty(appInfo.versionName)) {
            // Bytes become MiB with two decimals: 15728640 gives 15.00 and the label "15.00M".
            float size = appInfo.fileSize / (1024 * 1024f);
            String formatSize = String.valueOf(String.format("%.2f", size));
            messageLayout.setVisibility(View.VISIBLE);
            if (!TextUtils.isEmpty(appInfo.appCate)) {
                typeTextView.setText(appInfo.appCate);
            }
            if (!TextUtils.isEmpty(appInfo.versionName)) {
                versionTextView.setText("V" + appInfo.versionName);
                // The first separator shows only when both the category and the version are shown.
                if (!TextUtils.isEmpty(appInfo.appCate)) {
                    firstBorderView.setVisibility(View.VISIBLE);
                }
            }
            if (appInfo.fileSize != 0) {
                sizeTextView.setText(formatSize + "M");
                // In this branch fileSize is non-zero, so the second separator always shows
                // together with the size.
                if (!TextUtils.isEmpty(appInfo.appCate) || appInfo.fileSize != 0) {
                    secondBorderView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     * With no appInfo there is nothing to request, so it just toasts and stops the refresh.
     * Otherwise it sends the detail request; the callback updates appInfo and posts MSG_APP_INFO,
     * and the views change only in handleMessage.
     */
    private void loadAppDetail() {
        if (appInfo == null) {
            if (!DeviceUtil.isNetworkAvailable()) {
                Toast.makeText(this, getText(R.string.state_network_unavailable), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
            }
            setRefreshingState(false);
        } else {
            showDownloadProgress(false);
            //如果已经绑定过信息，这里需要局部加载
            int partialLoad = needsFullLoad ? 1 : 0;
            GetAppDetailInfoRequest request = new GetAppDetailInfoRequest();
            request.getRequestParam().setAppId(appInfo.id);
            // fillBasic is 1 while the page still needs a full load and 0 once the basic fields
            // are bound.
            request.getRequestParam().setFillBasic(partialLoad);
            request.getRequestParam().setTabVisible(0);
            request.getRequestParam().setTypeVisible(0);
            request.send(new Callback() {
                @Override
                public void onSuccess(BasePojo basePojo) {
                    AppPojo pojo = (AppPojo) basePojo;
                    // A full load takes the server object whole. A partial load copies only the
                    // detail fields and keeps the name, icon, size, version and download URL that
                    // came with the intent.
                    if (needsFullLoad) {
                        appInfo = pojo;
                    } else {
                        appInfo.giftCount = pojo.giftCount;
                        appInfo.introduce = pojo.introduce;
                        appInfo.imgshotList = pojo.imgshotList;
                        appInfo.pkgNameList = pojo.pkgNameList;
                        appInfo.activityId = pojo.activityId;
                        appInfo.activityStartTime = pojo.activityStartTime;
                        appInfo.activityEndTime = pojo.activityEndTime;
                        appInfo.activityRemainCount = pojo.activityRemainCount;
                        appInfo.videoPicUrl = pojo.videoPicUrl;
                        appInfo.videoUrl = pojo.videoUrl;
                        appInfo.introduce = pojo.introduce;
                    }
                    Message msg = new Message();
                    msg.what = MSG_APP_INFO;
                    msg.arg1 = MSG_RESULT_OK;
                    handler.sendMessage(msg);
                }

                @Override
                public void onError(Exception e) {
                    Message msg = new Message();
                    // The error message carries no obj; handleMessage only picks a toast and stops
                    // the refresh.
                    msg.what = MSG_APP_INFO;
                    msg.arg1 = MSG_RESULT_ERROR;
                    handler.sendMessage(msg);
                    CrashLogger.logError("get app info server fail:" + e.getMessage());
                }
            });
        }
    }

    /**
     * Compares the parsed start time with now. A start at or before the current minute counts as
     * started, and a parse failure is logged and also treated as started, which enables the claim
     * button.
     */
    private boolean isActivityStarted() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date startDate = formatter.parse(appInfo.activityStartTime);
            Date currentDate = new Date(System.currentTimeMillis());
            if (startDate.getTime() > currentDate.getTime()) {
                return false;
            } else {
                return true;
            }
        } catch (ParseException e) {
            CrashLogger.logError("parse date error:" + e.getMessage());
        }
        return true;
    }

    /**
     * Same comparison for the end time, with the opposite effect on a parse failure: the promotion
     * is treated as ended and getLayout is not shown.
     */
    private boolean isActivityEnded() {
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        try {
            Date endDate = formatter.parse(appInfo.activityEndTime);
            Date currentDate = new Date(System.currentTimeMillis());
            if (endDate.getTime() > currentDate.getTime()) {
                return false;
            } else {
                return true;
            }
        } catch (ParseException e) {
            CrashLogger.logError("parse date error:" + e.getMessage());
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        // Handles the page buttons, the dynamically created screenshot views, which share
        // IMAGE_VIEW_ID, and the three header buttons.
        switch (v.getId()) {
            case R.id.rule_text: {
                MobclickAgent.onEvent(AppDetailPage.this, "downdetail_rule");
                Intent intent = new Intent(AppDetailPage.this, RulePage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            }
            case R.id.get_button: {
                GuideMasterApp guideMasterApp = GuideMasterApp.getInstance();
                boolean needLogin = false;
                // Until the "is_read_rule" preference is true, pressing the get button opens the
                // rule page instead of claiming.
                if (!guideMasterApp.getPrefs().getBoolean("is_read_rule", false)) {
                    Intent intent = new Intent(AppDetailPage.this, RulePage.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } else {
                    // A user who is not logged in gets the login prompt and the claim stops there.
                    if (!GuideMasterApp.getInstance().isLoggedIn()) {
                        PageNavigator.showLoginDialogIfNeeded(this);
                        needLogin = true;
                    }
                    if (!needLogin) {
                        // An isBindMobile of 0 shows a notice whose only button opens the profile
                        // editor; otherwise the claim request is sent and an analytics event
                        // records the app id.
                        if (guideMasterApp.getCurrentUser().isBindMobile == 0) {
                            new AttentionDialog(this)
                                    .setTitleText(GuideMasterApp.getInstance().getResources().getString(R.string.dialog_title_system_msg))
                                    .setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.state_not_bind_phone))
                                    .setCancelButton(GuideMasterApp.getInstance().getResources().getString(R.string.control_confirm), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            PageNavigator.openMyEdit(AppDetailPage.this);
                                            dialog.dismiss();
                                        }
                                    }).show();
                        } else {
                            showDownloadProgress(false);
                            requestActivityAccount();
                            MobclickAgent.onEvent(this, "downdetail_free", appInfo.id + "");
                        }
                    }
                }
                break;
            }
            case R.id.video_image: {
                MobclickAgent.onEvent(AppDetailPage.this, "downdetail_video");
                String videoName = appInfo.appName;
                String videoUrl = appInfo.videoUrl;
                Intent intent = new Intent(AppDetailPage.this, VideoPlayerPage.class);
                intent.putExtra("videoTitle", videoName);
                intent.putExtra("video_src", videoUrl);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            }
            case IMAGE_VIEW_ID: {
                MobclickAgent.onEvent(AppDetailPage.this, "downdetail_images");
                ArrayList<String> urls = imageUrls;
                // The tag set in handleMessage is the index into imageUrls, so the viewer opens at
                // the tapped screenshot.
                int imageIndex = (Integer) v.getTag();
                Intent intent = new Intent(this, ShowImgPage.class);

                intent.putExtra("imgs", urls);
                intent.putExtra("index", imageIndex);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            }
            case R.id.download_button: {
                File file = new File(APP_DIR + appInfo.appName + ".apk");
                // Priority is launch, then install a valid APK from APP_DIR, then start a new
                // download.
                if (isLaunchable) {
                    MobclickAgent.onEvent(AppDetailPage.this, "downdetail_play");
                    startActivity(this.getPackageManager().getLaunchIntentForPackage(launchPackageName));
                } else if (AppPackages.isValidApkFile(this, file)) {
                    Uri uri = Uri.fromFile(new File(APP_DIR + appInfo.appName + ".apk"));
                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setDataAndType(uri, "application/vnd.android.package-archive");
                    startActivity(intent);
                } else {
                    MobclickAgent.onEvent(AppDetailPage.this, "downdetail_down");
                    // The UI switches to 0% with the pause icon at once, before any progress
                    // broadcast arrives.
                    DownloadService.startDownload(this, appInfo.id, appInfo.appName, appInfo.downUrl, appInfo.iconUrl);
                    downloadButton.setVisibility(View.GONE);
                    downloadMsgLayout.setVisibility(View.VISIBLE);
                    progressButton.setText("0%");
                    progressButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_pause), null, null, null);
                }
                break;
            }
            case R.id.progress_button: {
                // The icon is picked from the paused state as it is before this toggle is
                // broadcast.
                updateDownloadPauseIcon();
                // A download the service knows about is toggled by broadcasting flag 13 with the
                // app id. Otherwise the stored DownloadInfo row, if one exists, is queued again.
                if (DownloadService.hasDownload(appInfo.id)) {
                    // 下载中
                    Intent intent = new Intent("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
                    intent.putExtra("flag", 13);
                    intent.putExtra("id", appInfo.id);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                } else {
                    // 已暂停，重新添加
                    DownloadInfoDao dao = GuideMasterApp.getInstance().getDbManager().getDownloadInfoDao();
                    if (dao.existsByGameId(appInfo.id)) {
                        DownloadService.enqueueDownload(this, dao.queryByGameId(appInfo.id));
                    }
                }
                break;
            }
            case R.id.cancle_image: {
                MobclickAgent.onEvent(AppDetailPage.this, "downdetail_ddelete");
                // Resets the service's progress, broadcasts flag 12 for this id, and returns the
                // area to the download button. Deleting a leftover APK then also resets the label
                // to download, but only if the delete succeeds.
                DownloadService.resetProgress(appInfo.id);
                Intent intent = new Intent("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
                intent.putExtra("flag", 12);
                intent.putExtra("id", appInfo.id);
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                downloadButton.setVisibility(View.VISIBLE);
                downloadMsgLayout.setVisibility(View.GONE);
                downloadProgressBar.setProgress(0);
                progressButton.setText("0%");
                File file = new File(APP_DIR + appInfo.appName + ".apk");
                if (file.exists()) {
                    boolean isDelete = file.delete();
                    if (isDelete) {
                        downloadMsgLayout.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.VISIBLE);
                        downloadButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_download));
                    }
                }
                break;
            }
            // The back header button finishes the page and sets the same preference as the
            // hardware back key in onKeyDown.
            case R.id.first_mixed_btn: {
                finish();
                GuideMasterApp.getInstance().getPrefs().edit().putBoolean("pref_have_clicked_in_app_detail_page", true).commit();
                break;
            }
            case R.id.second_mixed_btn: {
                // What the second header button does depends on the layout chosen in
                // handleMessage: with two buttons it is the download manager, with three it opens
                // the index page.
                switch (tabState) {
                    case STATE_DOWNLOAD_ONLY:
                        MobclickAgent.onEvent(AppDetailPage.this, "headline_dmanage", "down");
                        Intent intent = new Intent(this, DownloadManagePage.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                        startActivity(intent);
                        break;
                    case STATE_WITH_NOTICE:
                        PageNavigator.openIndex(this);
                        break;
                }
                break;
            }
            case R.id.third_mixed_btn: {
                Intent intent = new Intent(this, DownloadManagePage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
            }
        }
    }

    /**
     * Asks the server for the promotion account with the app's activityId and SHARE_ID. Both
     * outcomes come back as MSG_ACCOUNT, and the retry status code calls this method again.
     */
    private void requestActivityAccount() {
        ReceivePayRequest request = new ReceivePayRequest();
        request.typedParam().setActivityId(appInfo.activityId);
        request.typedParam().setShareId(SHARE_ID);
        request.send(new Callback() {
            @Override
            public void onSuccess(BasePojo basePojo) {
                AccountLink accountLink = (AccountLink) basePojo;
                Message msg = new Message();
                msg.what = MSG_ACCOUNT;
                msg.arg1 = MSG_RESULT_OK;
                msg.obj = accountLink;
                handler.sendMessage(msg);
            }

            @Override
            public void onError(Exception e) {
                Message msg = new Message();
                msg.what = MSG_ACCOUNT;
                msg.arg1 = MSG_RESULT_ERROR;
                msg.obj = e;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * A paused download shows the pause icon; anything else shows the continue icon. Each call
     * logs an analytics event, including the calls made while rendering in handleMessage.
     */
    private void updateDownloadPauseIcon() {
        if (DownloadService.isPaused(appInfo.id)) {
            MobclickAgent.onEvent(AppDetailPage.this, "downdetail_dcontinue");
            progressButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_pause), null, null, null);
        } else {
            MobclickAgent.onEvent(AppDetailPage.this, "downdetail_dstop");
            progressButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_continue), null, null, null);
        }
        progressButton.invalidate();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout must be set before bindAppInfo looks up views, and
        // needsFullLoad must be known before loadAppDetail picks fillBasic.
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_app_detail), R.layout.main_app_detail, new int[]{R.drawable.go_back_selector, R.drawable.header_download_icon_selector});
        // A missing extra leaves appInfo null; bindAppInfo then returns false and loadAppDetail
        // shows an error toast without sending a request.
        appInfo = getIntent().getParcelableExtra("app_pojo");
        needsFullLoad = !bindAppInfo();
        loadAppDetail();
        //set pull refresh listener
        setPullRefreshListener(new PullRefreshListener() {
            @Override
            public void onRefreshStarted(View view) {
                // Each pull re-sends the detail request; needsFullLoad stays true until a response
                // has replaced appInfo.
                loadAppDetail();
            }
        }, new View[]{findViewById(R.id.scroll_view)});

        newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();

        View contentView = getLayoutInflater().inflate(R.layout.popupwindow_new_msg_notice, null, true);
        newMsgPopup = new PopupWindow(contentView,
                DisplayUtil.dpToPx(this, 60), DisplayUtil.dpToPx(this, 37), true);
        newMsgPopup.setBackgroundDrawable(new BitmapDrawable());
        newMsgPopup.setOutsideTouchable(false);
        newMsgPopup.setAnimationStyle(R.style.PopupAnimationRight);

        // These actions reach handleBroadcast through the base class's receiver.
        registerUiReceiver("local.APP_ADD_ACTION");
        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
        registerUiReceiver("local.DELETE_DOWNLOAD_MISSION_ACTION");
        registerUiReceiver("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
        registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Sets the same preference as the back header button before the normal key handling
            // runs.
            GuideMasterApp.getInstance().getPrefs().edit().putBoolean("pref_have_clicked_in_app_detail_page", true).commit();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes the notice icon, since the unread count may have changed while another page
        // was in front.
        updateHeaderIcons();
    }

    /**
     * Changes icons only in STATE_WITH_NOTICE. tabState is 0 before the first successful load and
     * in the download-only layout, so neither case touches the header.
     */
    final void updateHeaderIcons() {
        //update navigation bar's icon
        if(GuideMasterApp.getInstance().getTotalUnreadCount() > 0) {
            switch (tabState) {
                case STATE_WITH_NOTICE:
                    setImageButtons(new int[]{R.drawable.go_back_selector, R.drawable.header_notice_icon_dot_selector, R.drawable.header_download_icon_selector});
                    break;
            }
        }else {
            switch (tabState) {
                case STATE_WITH_NOTICE:
                    setImageButtons(new int[]{R.drawable.go_back_selector, R.drawable.header_notice_icon_selector, R.drawable.header_download_icon_selector});
                    break;
            }
        }
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        // Each action below is tested separately rather than with else-if, so an intent matching
        // one branch still passes through the later tests.
        super.handleBroadcast(context, intent);
        //下载广播
        final String action = intent.getAction();
        if (action.equals("com.velnebex.guidemaster.action.UPDATE_UI_ACTION")) {
            int flag = intent.getIntExtra("flag", 0);
            int id = intent.getIntExtra("id", 0);
            // Only broadcasts for this page's app are handled. Flag 10 updates the progress, flag
            // 11 switches to install, flag 13 refreshes the pause icon from the service, and flag
            // 14 resets the button and broadcasts flag 12 for the same id.
            if (appInfo != null && appInfo.id == id) {
                switch (flag) {
                    case 10: {
                        int progress = intent.getIntExtra("progress", 0);
                        // Progress can arrive before bindAppInfo has bound the views, so the
                        // update is skipped while the bar is still null.
                        if (downloadProgressBar != null) {
                            downloadProgressBar.setProgress(progress);
                            progressButton.setText(progress + "%");
                            progressButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_pause), null, null, null);
                        }
                        break;
                    }
                    case 11: {
                        downloadMsgLayout.setVisibility(View.GONE);
                        downloadButton.setVisibility(View.VISIBLE);
                        downloadButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_install), null, null, null);
                        downloadButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_install));
                        downloadProgressBar.setProgress(0);
                        progressButton.setText("0%");
                        break;
                    }
                    case 13: {
                        if (DownloadService.isDownloading(appInfo.id)) {
                            progressButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_pause), null, null, null);
                        } else {
                            progressButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_continue), null, null, null);
                        }
                        break;
                    }
                    case 14: {
                        resetDownloadButton();
                        Intent broadcastIntent = new Intent("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
                        broadcastIntent.putExtra("flag", 12);
                        broadcastIntent.putExtra("id", id);
                        // After resetDownloadButton the download button is visible, so when this
                        // page receives its own flag-12 broadcast, the CONTROL_DOWNLOAD_ACTION
                        // branch below returns early.
                        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
                        break;
                    }
                }
            }
        }
        if (action.equals("local.APP_ADD_ACTION")) {
            int isUnstall = intent.getIntExtra("isUnstall", 0);
            if (isUnstall == 0) {
                String packageName = intent.getStringExtra("pkgName");
                // The first eight characters of the extra are dropped before the name is compared
                // with the app's package names.
                packageName = packageName.substring(8);

                if (packageName == null || appInfo == null) {
                    return;
                }
                // On a match the button becomes launch, flag 16 is broadcast for the app id, and
                // the APK at APP_DIR is deleted in the background.
                for (String appPackageName : appInfo.pkgNameList) {
                    if (appPackageName.equals(packageName)) {
                        //当前应用是可启动的
                        downloadButton.setVisibility(View.VISIBLE);
                        downloadButton.setCompoundDrawables(getResources().getDrawable(R.drawable.button_launch), null, null, null);
                        downloadButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_launch));
                        downloadMsgLayout.setVisibility(View.GONE);
                        isLaunchable = true;
                        launchPackageName = packageName;
                        Intent broadcastIntent = new Intent("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION");
                        broadcastIntent.putExtra("flag", 16);
                        broadcastIntent.putExtra("id", appInfo.id);
                        LocalBroadcastManager.getInstance(context).sendBroadcast(broadcastIntent);
                        //清除本地已安装的安装包
                        ThreadUtil.runInBackground(new Runnable() {
                            @Override
                            public void run() {
                                File file = new File(APP_DIR + appInfo.appName + ".apk");

                                if (file.exists()) {
                                    boolean isDelete = false;
                                    // The delete is retried every 30 ms until File.delete reports
                                    // success.
                                    while (!isDelete) {
                                        isDelete = file.delete();
                                        try {
                                            Thread.sleep(30);
                                        } catch (InterruptedException e) {
                                            CrashLogger.logError("interrupted exception:" + e.getMessage());
                                        }
                                    }
                                }
                            }
                        });
                        break;
                    }
                }
            } else if (isUnstall == 1) {
                isLaunchable = false;
                downloadButton.setVisibility(View.VISIBLE);
                downloadButton.setCompoundDrawables(getResources().getDrawable(R.drawable.download_btn), null, null, null);
                downloadButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_download));
                downloadMsgLayout.setVisibility(View.GONE);
            }
        }
        if ("local.DELETE_DOWNLOAD_MISSION_ACTION".equals(action)) {
            ArrayList<Integer> ids = intent.getIntegerArrayListExtra("delIds");
            boolean idInDelList = false;
            for (Integer idInt : ids) {
                // appInfo.id is compared with equals against each boxed id, so a match needs equal
                // values, not the same object.
                if (appInfo != null && appInfo.id.equals(idInt)) {
                    idInDelList = true;
                    break;
                }
            }
            if (idInDelList && downloadButton != null) {
                resetDownloadButton();
            }
        }
        if ("com.velnebex.guidemaster.action.CONTROL_DOWNLOAD_ACTION".equals(action)) {
            int id = intent.getIntExtra("id", 0);
            int flag = intent.getIntExtra("flag", 0);
            // 删除下载任务
            if (flag == 12 && appInfo != null && downloadButton != null && id == appInfo.id) {
                // When the button is already visible, the reset is skipped. This covers the page's
                // own cancel click, which shows the button before it broadcasts flag 12.
                if (downloadButton.getVisibility() == View.VISIBLE) {
                    return;
                }
                resetDownloadButton();
            }
        }
        if ("local.MYNEWS_CHANGE_ACTION".equals(action)) {
            // The popup shows only when the snapshot was 0; the snapshot is then refreshed, so
            // later changes just update the icons until UPDATE_NEW_MSG_COUNT_ACTION resets it.
            if (newMsgCount == 0) {
                newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
                if (!newMsgPopup.isShowing()) {
                    newMsgPopup.showAsDropDown(
                            findViewById(R.id.second_mixed_btn),
                            DisplayUtil.dpToPx(this, -41), (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));

                    // After the configured delay the popup is dismissed and the header icons are
                    // refreshed to match the new count.
                    handler.postDelayed(new Runnable() {

                        @Override
                        public void run() {
                            newMsgPopup.dismiss();
                            updateHeaderIcons();
                        }
                    }, getResources().getInteger(R.integer.new_msg_notice_show_time));
                }

            } else {
                updateHeaderIcons();
            }
        }
        if ("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(action)) {
            newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        }
    }

    /**
     * Returns the download area to its initial download state with 0% progress; the views from
     * bindAppInfo must already be bound.
     */
    private void resetDownloadButton() {
        downloadButton.setVisibility(View.VISIBLE);
        downloadButton.setCompoundDrawables(getResources().getDrawable(R.drawable.download_btn), null, null, null);
        downloadButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_download));
        downloadMsgLayout.setVisibility(View.GONE);
        downloadProgressBar.setProgress(0);
        progressButton.setText("0%");
    }

}
