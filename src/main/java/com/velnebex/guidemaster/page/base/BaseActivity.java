/*
 * Base class for the app's activities. It keeps every live instance in a static list so exitApp
 * can close them all. It builds each screen as a BasePage that wraps inflated content under a
 * title bar. It sends local broadcasts to handleBroadcast, which shows upgrade prompts, tracks
 * download progress and sets pull-to-refresh state. onCreate must run first, because it gets the
 * LocalBroadcastManager and registers the receivers that onDestroy later removes. Most page
 * helpers assume initPage or initPageWithView has already created the BasePage.
 */
package com.velnebex.guidemaster.page.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.easemob.chat.EMChatManager;
import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.ParamResolver;
import com.velnebex.guidemaster.io.remote.promise.pojo.UpgradePojo;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.LoadingDialog;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.ui.anim.Flip3DAnimation;
import com.velnebex.guidemaster.ui.pulltorefresh.listener.PullRefreshListener;
import com.velnebex.guidemaster.util.AppInfo;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.Serializable;
import java.util.LinkedList;

public abstract class BaseActivity extends Activity implements Handler.Callback,
        View.OnClickListener, ParamResolver {

    /**
     * Null until initPage or initPageWithView runs, so every method that delegates to page throws
     * a NullPointerException if called before one of them.
     */
    private BasePage page;


    /**
     * Instances are added in onCreate and removed in onDestroy, so the list holds every
     * BaseActivity that has been created but not yet destroyed.
     */
    public static LinkedList<Activity> runningActivities = new LinkedList<Activity>();
    private LocalBroadcastManager localBroadcastManager;

    private LoadingDialog progressDialog;
    private ConfirmDialog messageDialog;
    private BroadcastReceiver uiUpdateReceiver;

    private StateListener pauseListener;
    private StateListener resumeListener;

    /**
     * Set only by setPullRefreshListener and setPullRefreshViews; every refresh toggle checks it
     * so that page.setRefreshing is never called on a page without pull-to-refresh.
     */
    private boolean pullRefreshAttached;
    private ResultListener resultListener;
    /**
     * Counts of refresh-start and refresh-end broadcasts; the indicator stays on while starts
     * exceed ends.
     */
    private int refreshStartCount;
    private int refreshEndCount;


    /**
     * Static and written from the upgrade broadcast's isForce, so a download that finishes in any
     * activity knows whether the update was mandatory.
     */
    private static int forceUpdateFlag;


    /**
     * Shared by all activities, so only one upgrade dialog is open across the app; every button
     * listener clears it.
     */
    static boolean upgradeDialogShowing;

    /**
     * Messages go to this activity's handleMessage first; returning false there lets the Handler's
     * own handleMessage run as well.
     */
    public final Handler handler = new Handler(this);

    /**
     * Registered with the system in onCreate; when the screen turns off it relays a local
     * broadcast through localBroadcastManager.
     */
    private final BroadcastReceiver screenOffReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_OFF.equals(action)) {

                Intent broadcastCommand = new Intent("local.FIRE_MEDIA_PLAYER_COMPETE ");
                broadcastCommand.putExtra("priority_seq", 0);
                localBroadcastManager.sendBroadcast(broadcastCommand);
            }

        }
    };

    protected static String getUpdatingTitle() {
        Resources resource = GuideMasterApp.getInstance().getResources();
        return resource.getString(R.string.app_updating);
    }

    /**
     * Calls finish on every tracked activity, empties the list, then ends the process with
     * System.exit(0), so code after this call does not run.
     */
    public static void exitApp() {
        for (Activity activity : runningActivities) {
            activity.finish();
        }
        runningActivities.clear();
        System.exit(0);
    }

    public static void setForceUpdateFlag(int flag) {
        BaseActivity.forceUpdateFlag = flag;
    }

    protected final void enableRefresh() {
        page.setIsRefreshEnable(true);
    }

    /**
     * True only when pull-to-refresh is attached and the page reports it is refreshing.
     */
    public final boolean isPullRefreshActive() {
        return pullRefreshAttached && page.isRefreshing();
    }

    protected final void showLoadingView() {
        page.hideTopNavigate();
    }

    protected final void hideLoadingView() {
        page.showTopNavigate();
    }

    public final BasePage getPage() {
        return page;
    }

    public final void resetTitleBackground() {
        page.setTitleBackground(0);
    }

    public final ViewGroup getBottomContent() {
        return page.getBottomContent();
    }

    public final void hideContent() {
        page.getBottomContent().setVisibility(View.GONE);
    }

    public final void showContent() {
        page.getBottomContent().setVisibility(View.VISIBLE);
    }

    /**
     * Looks up a string extra first, then a Serializable extra turned into text with
     * String.valueOf; it returns "" rather than null when neither exists, so callers never get
     * null.
     */
    @Override
    public final String resolve(String key) {
        String value = "";
        if (this.getIntent() != null) {
            value = this.getIntent().getStringExtra(key);
        }
        if (value == null) {
            Serializable obj = this.getIntent().getSerializableExtra(key);
            value = (obj != null) ? String.valueOf(obj) : null;
        }
        return (value != null) ? value : "";
    }

    /**
     * Inflates the layout with no parent, wraps it in a new BasePage with the title and image
     * buttons, installs that as the content view, then applies the title style, which needs the
     * page to be attached first.
     */
    protected final void initPage(int childViewResId, String titleName, int... imgBtnResourceIds) {

        View bottomContent = LayoutInflater.from(this).inflate(childViewResId, null);
        page = new BasePage(this, bottomContent);
        page.setImageBtnResource(this, titleName, imgBtnResourceIds);

        this.setContentView(page);

        page.applyTitleNavStyle();
    }

    /**
     * Receives every action registered through registerUiReceiver; each action is checked on its
     * own, so one intent runs only the branch whose action matches.
     */
    protected void handleBroadcast(Context context, Intent intent) {

        String action = intent.getAction();

        if ("local.UPGRADE_APP_ACTION".equals(action)) {
            final UpgradePojo pojo = intent.getParcelableExtra("upgradePojo");
            // The flag is stored before the guard below, so a mandatory update is still remembered
            // when no dialog can be shown.
            forceUpdateFlag = pojo.isForce;

            // Skips the prompt if another activity is already showing it or this activity is
            // closing.
            if (upgradeDialogShowing || context.isRestricted() || isFinishing())
                return;

            messageDialog = new ConfirmDialog(BaseActivity.this);

            messageDialog.setTitleText(getText(R.string.app_version_title).toString());
            messageDialog.setContentText(getText(R.string.app_current_version) + AppInfo.getVersionName() + "\n" +
                    getText(R.string.app_latest_version) + pojo.newVn);

            // isForce 1 makes the update mandatory: confirming starts the download and shows the
            // progress dialog, and cancelling quits the whole app. Any other value allows a plain
            // cancel.
            if(pojo.isForce == 1){

                messageDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadService.startDownload(BaseActivity.this, 0, getUpdatingTitle(), getPackageName(), pojo.downUrl, null);
                        BaseActivity.this.showDownloadProgressSilently(false);
                        upgradeDialogShowing = false;
                    }
                });

                messageDialog.setCancelText(GuideMasterApp.getInstance().getResources().getString(R.string.control_quit));
                messageDialog.setCancelListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitApp();
                        upgradeDialogShowing = false;
                    }
                });

            }else{
                messageDialog.setConfirmListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DownloadService.startDownload(BaseActivity.this, 0, getUpdatingTitle(), getPackageName(), pojo.downUrl, null);
                        upgradeDialogShowing = false;

                    }
                });

                messageDialog.setCancelText(GuideMasterApp.getInstance().getResources().getString(R.string.control_cancel));
                messageDialog.setCancelListener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        upgradeDialogShowing = false;

                    }
                });
            }


            messageDialog.show();
            upgradeDialogShowing = true;

        }

        if ("com.velnebex.guidemaster.action.UPDATE_UI_ACTION".equals(action)) {

            int flagId = intent.getIntExtra("flag", 0);
            int broadcastId = intent.getIntExtra("id", 0);

            // A missing id reads as 0, so broadcasts without an id are handled here too.
            if (broadcastId == 0) {

                switch (flagId) {
                    case 10:
                        // download progress
                        int percent = intent.getIntExtra("progress", 0);
                        if (progressDialog != null && progressDialog.isShowing()) {

                            Resources resource = GuideMasterApp.getInstance().getResources();
                            progressDialog.setMessage(resource.getString(R.string.state_downloaded) + " " + percent + " %");
                        }

                        break;
                    case 11:
                        // download finished
                        hideProgressDialog();
                        // On a mandatory update the screen is locked to portrait and a dialog
                        // offers to install the APK at FileStore.getApkHandle(packageName).path.
                        // Confirming opens the system installer in a new task and releases the
                        // orientation lock; cancelling exits the app.
                        if(forceUpdateFlag == 1){

                            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            ConfirmDialog dialog = new ConfirmDialog(this, (byte) 0);
                            dialog.setTitleText(GuideMasterApp.getInstance().getResources().getString(R.string.dialog_title_system_msg))
                                    .setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.state_force_update))
                                    .setConfirmListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            String baseDirPath = FileStore.getApkHandle(getPackageName()).path;
                                            Uri install_path = Uri.fromFile(new File(baseDirPath));
                                            Intent install_intent = new Intent(Intent.ACTION_VIEW);
                                            install_intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                            install_intent.setDataAndType(install_path, "application/vnd.android.package-archive");
                                            BaseActivity.this.startActivity(install_intent);
                                            BaseActivity.this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                                        }
                                    })
                                    .setCancelListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            exitApp();

                                        }
                                    })
                                    .setCancelText(GuideMasterApp.getInstance().getResources().getString(R.string.control_quit));
                            dialog.show();
                        }

                        break;
                    case 14:
                        hideProgressDialog();
                        break;
                }
            }
        }

        if ("local.SET_ENABLE_REFRESH_ACTION".equals(action)) {
            boolean enableRefresh = intent.getBooleanExtra("enable", false);
            page.setIsRefreshEnable(enableRefresh);
        }

        // Overlapping loads are balanced by counting. For example, two starts and then one end
        // leave an offset of 1, so the indicator stays on; the second end brings it to 0 and turns
        // it off.
        if ("local.SET_REFRESHING_ACTION".equals(action)) {
            boolean isRefreshing = intent.getBooleanExtra("isRefresh", false);

            if (isRefreshing) {
                refreshStartCount++;
            } else {
                refreshEndCount++;
            }

            int refreshCountOffset = refreshStartCount - refreshEndCount;
            if (refreshCountOffset > 0) {

                // Equivalent to pull-to-refresh being attached and not already refreshing, so
                // setRefreshing(true) is not repeated.
                if (!(pullRefreshAttached && page.isRefreshing()) && pullRefreshAttached) {
                    page.setRefreshing(true);
                }

            } else if ((pullRefreshAttached && page.isRefreshing()) && pullRefreshAttached) {
                page.setRefreshing(false);
            }

        }
    }

    public final void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    /**
     * Despite the name, this replaces the single listener that onPause calls.
     */
    public final void addListener(StateListener pauseListener) {
        this.pauseListener = pauseListener;
    }

    protected final void setPullRefreshListener(PullRefreshListener refreshListener, View... views) {
        page.attachPullRefresh(refreshListener, views);
        pullRefreshAttached = true;
    }

    /**
     * Builds a new page from a layout id; unlike initPage it sets the title through setTitleText
     * and skips applyTitleNavStyle.
     */
    protected final void showPageWithLayoutId(String title, int layoutId,int... imgBtnResourceIds) {

        View bottomContent = LayoutInflater.from(this).inflate(layoutId, null);
        initPageWithView(title, bottomContent, imgBtnResourceIds);
    }



    /**
     * Clears the current page's views before building a replacement page, so the existing page
     * must already be set.
     */
    protected final void showPageWithView(String title, View bottomContent, int... imgBtnResourceIds) {
        page.mainContent.removeAllViews();
        page.removeAllViews();
        page.removeAllViewsInLayout();



        initPageWithView(title, bottomContent, imgBtnResourceIds);
    }

    protected final void setTitleAndRefresh(String titleName, boolean enableRefresh, int... imgBtnResourceIds){
        page.setTitleAndButtons(titleName, enableRefresh, imgBtnResourceIds);
    }

    /**
     * The dialog is created once and reused, so the showActionName value from the first call (here
     * or in showDownloadProgressSilently) decides how it is built.
     */
    public void showDownloadProgress(boolean showActionName) {

        if(progressDialog == null){
            progressDialog = new LoadingDialog(this, showActionName);
        }

        if(!isFinishing()){
            progressDialog.show();
        }

    }

    protected final void setRefreshCallback(boolean isRefresh, Flip3DAnimation.Flip3DListener listener) {
        page.playRevealAnimation(isRefresh, listener);
    }

    public final void setImageButtons(int... imgBtnResourceIds){
        page.setImageBtnResource(this, imgBtnResourceIds);
    }

    protected final void setPullRefreshViews(View... views) {
        // Uses RefreshStartedForwarder, so each given view receives the refresh start itself if it
        // implements PullRefreshListener.
        page.attachPullRefresh(new RefreshStartedForwarder(), views);
        pullRefreshAttached = true;
    }

    /**
     * Hides rather than dismisses, so the same dialog can be shown again; onDestroy dismisses it
     * for good.
     */
    public void hideProgressDialog(){
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.hide();
        }

    }

    /**
     * Despite the name, this replaces the single listener that onResume calls.
     */
    public final void removeListener(StateListener resumeListener) {
        this.resumeListener = resumeListener;
    }

    @Override
    public void finish() {
        super.finish();
        // Zero animation resources turn off the exit transition for every subclass.
        overridePendingTransition(0, 0);
    }

    @Override
    public boolean handleMessage(Message msg) {

        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only one ResultListener is held; setting a new one replaces the previous one.
        if (resultListener != null) {
            resultListener.onResult(requestCode, resultCode, data);
        }
    }


    /**
     * Replaces page with a new BasePage around the given view and makes it the content view; the
     * old page is dropped.
     */
    protected final void initPageWithView(String title, View view, int... imgBtnResourceIds) {
        page = new BasePage(this, view);

        page.setImageBtnResource(this, imgBtnResourceIds);

        page.setTitleText(title);
        this.setContentView(page);

    }

    /**
     * Has no effect unless pull-to-refresh was attached, which keeps a plain page from being
     * driven.
     */
    public final void setRefreshingState(boolean isRefresh) {
        if (pullRefreshAttached) {
            page.setRefreshing(isRefresh);
        }
    }


    public final void setTitleButtonText(String titleBtnText) {
        page.setTitleBtnText(titleBtnText);
    }

    public final void showDownloadProgressSilently(boolean showActionName) {

        if(progressDialog == null){
            progressDialog = new LoadingDialog(this, showActionName, (byte) 0);
        }

        if(!isFinishing()){
            progressDialog.show();
        }
    }

    @Override
    public abstract void onClick(View v);

    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        // Registered here and removed in onDestroy, which keeps runningActivities in step with the
        // activity lifecycle.
        runningActivities.add( this );

        // Must be assigned before registerUiReceiver, which registers on this manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter =
                new IntentFilter(Intent.ACTION_SCREEN_OFF);
        registerReceiver(screenOffReceiver, filter);

        registerUiReceiver("local.UPGRADE_APP_ACTION");
        registerUiReceiver("com.velnebex.guidemaster.action.UPDATE_UI_ACTION");
        registerUiReceiver("local.SET_ENABLE_REFRESH_ACTION");
        registerUiReceiver("local.SET_REFRESHING_ACTION");

    }

    protected final void setTouchOffset(int offsetBottom){
        page.setTouchOffset(offsetBottom);
    }

    public final void setTitleText(String titleText) {
        page.setTitleText(titleText);
    }



    /**
     * One receiver is shared by every action, each registered with its own IntentFilter; the
     * single unregisterReceiver call in onDestroy removes all of those registrations.
     */
    protected final void registerUiReceiver(String action){
        if (uiUpdateReceiver == null) {
            uiUpdateReceiver = new BroadcastReceiver() {
                public final void onReceive(Context context, Intent intent) {
                    BaseActivity.this.handleBroadcast(context, intent);

                }
            };
        }

        localBroadcastManager.registerReceiver(uiUpdateReceiver, new IntentFilter(action));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        // Removed right away so that exitApp does not call finish on a destroyed activity.
        runningActivities.remove(BaseActivity.this);

        if(progressDialog !=null){
            progressDialog.dismiss();
        }
        if(messageDialog != null){
            messageDialog.dismiss();
        }

        if (uiUpdateReceiver != null) {
            localBroadcastManager.unregisterReceiver(uiUpdateReceiver);
        }

        // Unregistering is wrapped in try because a failure here would otherwise throw out of
        // onDestroy; the error is only logged.
        if (this.screenOffReceiver != null) {
            try {
                this.unregisterReceiver(screenOffReceiver);
            } catch (Exception e) {
                CrashLogger.logError("unregisterReceiver mBatInfoReceiver failure :" + e.getCause());
            }
        }

        // Deletes the path formed from the app data directory (the parent of getFilesDir) and
        // FileStore.dirSuffix each time any activity is destroyed.
        FileStore.deleteFileAt(this.getFilesDir().getParent() + File.separator + FileStore.dirSuffix);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        boolean isReviewed = false;

        // Back always finishes this activity and reports the key as handled; other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {

            this.finish();
            isReviewed = true;

        } else {
            isReviewed = super.onKeyDown(keyCode, event);

        }
        return isReviewed;
    }

    public void setBottomContentView(View view) {
        page.setBottomContentView(view);
    }

    protected void onPause() {
        super.onPause();
        // Records this activity's class with the application and turns the list notice off while
        // the activity is not in front.
        GuideMasterApp.getInstance().setLoginClass(this.getClass());
        GuideMasterApp.getInstance().setListNoticeOn(false);
        
        MobclickAgent.onPause(this);

        if(pauseListener != null){
            pauseListener.onStateChange();
        }

    }

    protected void onResume() {
        super.onResume();
        GuideMasterApp.getInstance().setListNoticeOn(true);
        GuideMasterApp.getInstance().setMainClass(this.getClass());
        
        // Umeng analytics session calls, paired with MobclickAgent.onPause.
        MobclickAgent.onResume(this);

        if(resumeListener != null){
            resumeListener.onStateChange();
        }



        EMChatManager.getInstance().activityResumed();


        //reset refresh visibility
        if ((pullRefreshAttached && page.isRefreshing())) {
            refreshStartCount = 0;
            refreshEndCount = 0;

            if(pullRefreshAttached){
                page.setRefreshing(false);
            }
        }
    }

    public interface StateListener {
        public void onStateChange();
    }

    public interface ResultListener {
        public void onResult(int requestCode, int resultCode, Intent data);
    }

    /**
     * Forwards the refresh start only to a view that implements PullRefreshListener itself; other
     * views are ignored.
     */
    protected final class RefreshStartedForwarder implements PullRefreshListener {

        @Override
        public final void onRefreshStarted(View view) {
            if (view instanceof PullRefreshListener) {
                ((PullRefreshListener) view).onRefreshStarted(view);
            }
        }
    }

    public final void setTopNavBackground(int resId) {
        page.setTopNavBg(resId);
    }
}
