/*
 * Builds the settings screen. initViews wires each row to onClick, which opens a page, clears
 * caches or checks for a newer app package. Cache sizes for four folders are measured by
 * updateCacheSizes and stored as megabyte floats in the app preferences. getCacheSizeText reads
 * those values back and sums them, so updateCacheSizes must run first for the label to be current.
 * The update check's callback posts a message that handleMessage turns into a toast or a confirm
 * dialog, and the isDownloading flag is shared between those dialog listeners and
 * setIsDownloading.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UpgradePojo;
import com.velnebex.guidemaster.io.remote.promise.request.UpgradePkgRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.AboutUsPage;
import com.velnebex.guidemaster.page.BlackListPage;
import com.velnebex.guidemaster.page.FAQPage;
import com.velnebex.guidemaster.page.IntroducePage;
import com.velnebex.guidemaster.page.NoticeSettingPage;
import com.velnebex.guidemaster.page.ScrollCallback;
import com.velnebex.guidemaster.page.SuggestPage;
import com.velnebex.guidemaster.page.VerticalScrollSource;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.LoadingDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.ui.widget.CustomScrollView;
import com.velnebex.guidemaster.ui.widget.IntPairCallback;
import com.velnebex.guidemaster.util.AppInfo;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;

/**
 * Implements IntPairCallback so the inner scroll view can report its offsets to onPair, and
 * VerticalScrollSource so a host can register a listener for them.
 */
public class SettingSection extends BaseView  implements VerticalScrollSource, IntPairCallback {

    private LinearLayout cleanLayout;//清除缓存
    private LinearLayout suggestLayout;//意见反馈
    private LinearLayout aboutUsLayout;//关于
    private TextView cacheCountText;//缓存大小
    private LinearLayout floatSettingLayout;//设置浮窗
    private LinearLayout checkUpdateLayout;
    private LinearLayout introduceLayout;//功能介绍
    private RelativeLayout faqLayout; //常见问题
    private LinearLayout noticeSettingLayout;
    /**
     * Stays hidden unless initViews finds both the first-launch state and the guide preference.
     */
    private View guideNoticeView;	//引导提示
    private CustomScrollView mainScroll;
    /**
     * Null until setOnVerticalScrolledListener is called; onPair drops offsets while it is null.
     */
    private ScrollCallback verticalScrollListener;

    /**
     * updateDialog is shown while the upgrade request runs and dismissed when handleMessage
     * receives the reply.
     */
    private LoadingDialog progressDialog, updateDialog;
    private GuideMasterApp app;
    /**
     * stateNormal is used as msg.what to mark an upgrade-check reply; stateSuccess and
     * stateFailure are carried in msg.arg1.
     */
    private final int stateNormal = 1;
    private final int stateSuccess = 5;
    private final int stateFailure = 6;
    /**
     * Set to true when the user confirms an update. While it is true, a later check shows a toast
     * instead of the dialog. In this class only setIsDownloading sets it back to false.
     */
    boolean isDownloading = false;


    /**
     * Each constructor passes the layout id to BaseView first and then calls initViews, which
     * looks up views from that inflated layout.
     */
    public SettingSection(Context context, AttributeSet attrs,
                          int defStyle) {
        super(context, attrs, defStyle, R.layout.main_setting);
        initViews();
    }

    public SettingSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.main_setting);
        initViews();
    }

    public SettingSection(Context context) {
        super(context, R.layout.main_setting);
        initViews();
    }

    /**
     * 功能描述：计算文件大小
     * @param file 目标文件
     */
    private long calculateSize(File file) {
        // Adds up byte lengths recursively; a missing path gives 0. Example: a folder holding
        // files of 1,048,576 and 524,288 bytes gives 1,572,864.
        long calculatedSize = 0;
        if(file.exists()){
            if(file.isFile()){
                calculatedSize += file.length();
            }else if (file.isDirectory()){
                // Each child is measured by a recursive call, so nested folders at any depth are
                // counted.
                File [] files=file.listFiles();
                for(int i=0;i<files.length;i++){
                    calculatedSize += calculateSize(files[i]);
                }
            }
        }
        return calculatedSize;
    }

    /**
     * 功能描述：删除文件夹下所有文件，删除缓存数据，设置缓存大小为0.0 MB<br>
     * @param file 文件目录
     * @param key 要设置的preference键值
     */
    private void resetCacheCount(File file, String key) {
        // The preference is zeroed only when deleteRecursively reports that the target existed; a
        // missing path leaves its stored size unchanged.
        SharedPreferences.Editor editor = GuideMasterApp.getInstance().getPrefs().edit();
        if(deleteRecursively(file)) {
            editor.putFloat(key, 0.0f);
            editor.commit();
        }
    }

    /**
     * 功能描述：递归删除文件或文件目录<br>
     * @param file 目标文件
     * @return boolean 文件存在时为true,否则为false
     */
    private boolean deleteRecursively(File file) {
        // Returns true whenever the path existed, whatever the individual delete calls report.
        boolean isDeleted = false;
        if(file.exists()){
            if(file.isFile()) {
                file.delete();
            }else if (file.isDirectory()){
                File [] files = file.listFiles();
                for(int i=0;i<files.length;i++){
                    // Children are removed before the folder itself because a folder that still
                    // has entries cannot be deleted.
                    deleteRecursively(files[i]);
                }
            }
            file.delete();
            isDeleted = true;
        }
        return isDeleted;
    }

    private void initViews(){
        progressDialog = new LoadingDialog(getContext(), true);
        updateDialog = new LoadingDialog(getContext(), true);

        app = GuideMasterApp.getInstance();
        floatSettingLayout = (LinearLayout) findViewById(R.id.float_setting_linear);
        aboutUsLayout = (LinearLayout) findViewById(R.id.about_us_linear);
        checkUpdateLayout = (LinearLayout) findViewById(R.id.check_update_linear);
        suggestLayout = (LinearLayout) findViewById(R.id.suggest_linear);
        cleanLayout = (LinearLayout) findViewById(R.id.clean_linear);
        cacheCountText = (TextView) findViewById(R.id.cache_count_text);
        introduceLayout = (LinearLayout) findViewById(R.id.introduce_linear);//功能介绍
        faqLayout = (RelativeLayout) findViewById(R.id.faq_linear);///常见问题
        noticeSettingLayout = (LinearLayout)findViewById(R.id.notice_setting_linear);
        guideNoticeView = findViewById(R.id.guide_notice_view);
        mainScroll = (CustomScrollView) findViewById(R.id.main_scroll);//滚动条
        // Registering this view sends scroll offsets to onPair, which forwards them to
        // verticalScrollListener.
        mainScroll.setScrollViewListener(this);

        //设置点击事件监听
        floatSettingLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        suggestLayout.setOnClickListener(this);
        cleanLayout.setOnClickListener(this);
        introduceLayout.setOnClickListener(this);///功能介绍监听
        faqLayout.setOnClickListener(this);///常见问题监听
        noticeSettingLayout.setOnClickListener(this);
        // The black-list row is not kept in a field, so its click listener is attached straight to
        // the looked-up view.
        findViewById(R.id.black_list_linear).setOnClickListener(this);

        // The guide notice appears only on first launch and only while pref_is_guide is true; the
        // preference defaults to true when it is absent.
        if(app.isFirstIn()) {
            boolean isShowGuide = app.getPrefs().getBoolean("pref_is_guide", true);//引导
            if(isShowGuide) {
                guideNoticeView.setVisibility(View.VISIBLE);
            }
        }
        // The sizes must be rescanned and stored before getCacheSizeText reads them, or the label
        // would show the previously saved values.
        updateCacheSizes();
        cacheCountText.setText(getCacheSizeText()+"M");
    }

    static String getCacheSizeText() {
        SharedPreferences prefs = GuideMasterApp.getInstance().getPrefs();
        // Sums the four values written by updateCacheSizes; a missing key counts as 0. Example:
        // 0.5 + 1.25 + 0 + 0.004 gives 1.754.
        float cacheSize = prefs.getFloat("pref_temp_cache_count", 0.00f) +
                prefs.getFloat("pref_apk_cache_count", 0.00f) +
                prefs.getFloat("pref_webview_cache_count", 0.00f);
        cacheSize += prefs.getFloat("pref_image_cache_count", 0.00f);
        // The pattern "#0.00" keeps at least one integer digit and exactly two decimals. So 1.754
        // becomes "1.75", and 0.004 becomes "0.00", which is the text onClick checks for.
        DecimalFormat fmt = new DecimalFormat("#0.00");
        return fmt.format(cacheSize);

    }

    /**
     * 功能描述：更新缓存大小到preference中，在设置界面的“清除缓存”项显示<br>
     */
    final void updateCacheSizes() {
        String imgCacheDir = FileStore.baseDir + "img_caches/";
        String destDir = FileStore.baseDir + "transit/";
        String apkDir = FileStore.baseDir + "app/";
        // On SDK versions above 10 the webviewCacheChromium folder is measured, otherwise
        // webviewCache. Each byte total is divided by 1024 × 1024 to give megabytes, e.g.
        // 3,145,728 bytes gives 3.0.
        float webviewCount = DeviceUtil.getSdkVersion() > 10
                ? calculateSize(new File(getContext().getCacheDir() + "/webviewCacheChromium")) / (1024 * 1024f)
                : calculateSize(new File(getContext().getCacheDir() + "/webviewCache")) / (1024 * 1024f);
        float apkCount = calculateSize(new File(apkDir)) / (1024 * 1024f);
        float appCount = calculateSize(new File(imgCacheDir)) / (1024 * 1024f);
        float tempCount = calculateSize(new File(destDir)) / (1024 * 1024f);
        // These four keys are the ones getCacheSizeText sums. commit writes them synchronously, so
        // a read straight afterwards sees the new values.
        SharedPreferences.Editor editor = GuideMasterApp.getInstance().getPrefs().edit();
        editor.putFloat("pref_webview_cache_count", webviewCount);
        editor.putFloat("pref_apk_cache_count", apkCount);
        editor.putFloat("pref_image_cache_count", appCount);
        editor.putFloat("pref_temp_cache_count", tempCount);
        editor.commit();
    }

    @Override
    public final void onPair(int x, int y) {
        // Passes the scroll view's x and y unchanged to the registered listener.
        if(verticalScrollListener != null) {
            verticalScrollListener.onScrollChanged(x, y);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // A stateNormal message is the reply posted by the check-update callback in onClick.
        switch (msg.what) {
            case stateNormal://检测版本升级
                // The loading dialog is dismissed for both success and failure, before the result
                // is shown.
                updateDialog.dismiss();
                switch (msg.arg1) {
                    case stateSuccess:
                        final UpgradePojo upgrade = (UpgradePojo) msg.obj;
                        try {
                            // An existNew value of 0 means no newer package, so only a toast is
                            // shown; any other value builds the update dialog.
                            if(upgrade.existNew == 0) {
                                Toast.makeText(getContext(), getContext().getText(R.string.app_is_the_latest_version), Toast.LENGTH_SHORT).show();
                            } else {
                                ConfirmDialog dialog = new ConfirmDialog(getContext());
                                dialog.setTitleText(getContext().getText(R.string.app_version_title).toString());
                                // The dialog body shows the current version name and the reply's
                                // newVn on two lines.
                                dialog.setContentText(getContext().getText(R.string.app_current_version) + AppInfo.getVersionName() + "\n" + getContext().getText(R.string.app_latest_version) + upgrade.newVn);
                                dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface dialog, int which) {
                                        DownloadService.startDownload(getContext(), 0, getStringRes(R.string.app_updating),
                                                getContext().getPackageName(),upgrade.downUrl,null);
                                        isDownloading = true;
                                    }
                                });
                                // When isForce is 1, confirming also stores the force flag and
                                // shows download progress, and the cancel button, labelled quit,
                                // exits the app.
                                if(upgrade.isForce == 1) {
                                    dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            isDownloading = true;
                                            DownloadService.startDownload(getContext(), 0, getStringRes(R.string.app_updating),
                                                    getContext().getPackageName(), upgrade.downUrl, null);
                                            BaseActivity.setForceUpdateFlag(upgrade.isForce);
                                            ((BaseActivity) getContext()).showDownloadProgress(false);
                                        }
                                    });
                                    dialog.setCancelText(GuideMasterApp.getInstance().getResources().getString(R.string.control_quit));
                                    dialog.setCancelListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            BaseActivity.exitApp();
                                        }
                                    });

                                } else {
                                    // In the non-forced case, confirming only starts the download,
                                    // and the cancel button is labelled cancel.
                                    dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface dialog, int which) {
                                            isDownloading = true;
                                            DownloadService.startDownload(getContext(), 0, getStringRes(R.string.app_updating),
                                                    getContext().getPackageName(), upgrade.downUrl, null);
                                        }
                                    });
                                    dialog.setCancelText(GuideMasterApp.getInstance().getResources().getString(R.string.control_cancel));
                                }
                                // The dialog is suppressed if a download was already confirmed
                                // earlier, so a repeated check cannot start a second download.
                                if(!isDownloading){
                                    dialog.show();
                                }else{
                                    Toast.makeText(getContext(), GuideMasterApp.getInstance().getResources().getString(R.string.app_is_downloading), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } catch (Exception e) {
                            // Any exception while reading the reply or building the dialog is
                            // logged, and no dialog appears.
                            CrashLogger.logError("get upgrade package from json error:" + e.getMessage());
                        }
                        break;
                    case stateFailure:
                        // On failure the toast tells the user whether the network is unavailable
                        // or the server is not responding.
                        if (!DeviceUtil.isNetworkAvailable()) {
                            Toast.makeText(getContext(), getContext().getText(R.string.state_network_unavailable), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(getContext(), getContext().getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        }

                    default:
                        break;
                }
                break;
            default:
                break;
        }
        // Every message, including ones this class ignores, is also passed to the BaseView
        // handling.
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        // Holds the "type" value sent with the "setting_list" analytics event. The notice,
        // black-list and FAQ rows send no event, so the map stays empty for them.
        HashMap<String, String> params = new HashMap<String, String>();
        switch (v.getId()) {
            case R.id.float_setting_linear://设置浮窗
                params.put("type", "windows");
                MobclickAgent.onEvent(getContext(), "setting_list", params);
                PageNavigator.openFloatSetting(getContext(), null, false);
                break;
            case R.id.notice_setting_linear://消息设置
                Intent pageReceivedIntent = new Intent(getContext(), NoticeSettingPage.class);
                // Every page opened from this screen uses the no-animation flag.
                pageReceivedIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getContext().startActivity(pageReceivedIntent);
                break;
            case R.id.black_list_linear:// 黑名单
                Intent blackListIntent = new Intent(getContext(), BlackListPage.class);
                blackListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getContext().startActivity(blackListIntent);
                break;
            case R.id.clean_linear:// 清除缓存
                params.put("type", "clear");
                MobclickAgent.onEvent(getContext(), "setting_list", params);
                // The check uses the formatted text, so any total below about 0.005 MB counts as
                // no cache and no dialog is shown.
                if(getCacheSizeText().equals("0.00")){
                    Toast.makeText(getContext(), GuideMasterApp.getInstance().getResources().getString(R.string.cache_no_cache), Toast.LENGTH_SHORT).show();
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(getContext());
                    dialog.setCentered(true);
                    dialog.setTitleText(getContext().getText(R.string.dialog_title_clean_cache).toString());
                    dialog.setContentText(getContext().getText(R.string.cache_content).toString());
                    dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            ((BaseActivity)getContext()).showDownloadProgress(false);
                            // These paths and the SDK check must match updateCacheSizes, or the
                            // folders that are deleted would differ from the folders that are
                            // measured.
                            String imgCacheDir = FileStore.baseDir + "img_caches/";
                            String destDir = FileStore.baseDir + "transit/";
                            String apkDir = FileStore.baseDir + "app/";
                            File webviewCacheFile = DeviceUtil.getSdkVersion() > 10
                                    ? new File(getContext().getCacheDir() + "/webviewCacheChromium")
                                    : new File(getContext().getCacheDir() + "/webviewCache");
                            // Each call deletes one cache tree and zeroes its preference only if
                            // the tree existed.
                            resetCacheCount(webviewCacheFile, "pref_webview_cache_count");
                            resetCacheCount(new File(apkDir), "pref_apk_cache_count");
                            resetCacheCount(new File(imgCacheDir), "pref_image_cache_count");
                            resetCacheCount(new File(destDir), "pref_temp_cache_count");
                            ((BaseActivity)getContext()).hideProgressDialog();
                            // The folders are rescanned instead of trusting the zeroed values, so
                            // the label reflects whatever files actually remain.
                            updateCacheSizes();
                            cacheCountText.setText(getCacheSizeText()+"M");
                        }
                    });
                    dialog.setCancelText(GuideMasterApp.getInstance().getResources().getString(R.string.control_cancel));
                    dialog.show();
                }
                break;

            case R.id.check_update_linear:// 检查更新
                params.put("type", "upload");
                MobclickAgent.onEvent(getContext(), "setting_list", params);
                // Stays visible until handleMessage dismisses it when the reply message arrives.
                updateDialog.show();
                UpgradePkgRequest request = new UpgradePkgRequest();
                // Both callbacks post a message with what set to stateNormal, and arg1 set to
                // stateSuccess (carrying the reply) or to stateFailure.
                request.send(new Callback() {
                    @Override
                    public final void onSuccess(final BasePojo ret) {
                        UpgradePojo upgrade = (UpgradePojo) ret;
                        Message msg = new Message();
                        msg.what = stateNormal;
                        msg.arg1 = stateSuccess;
                        msg.obj = upgrade;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public final void onError(Exception e) {
                        Message msg = new Message();
                        msg.what = stateNormal;
                        msg.arg1 = stateFailure;
                        handler.sendMessage(msg);
                        CrashLogger.logError("upgrade package server error:" + e.getMessage());
                    }
                });
                break;
            case R.id.about_us_linear:// 关于
                params.put("type", "about");
                MobclickAgent.onEvent(getContext(), "setting_list", params);
                Intent aboutUsIntent = new Intent(getContext(), AboutUsPage.class);
                aboutUsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getContext().startActivity(aboutUsIntent);
                break;

            case R.id.introduce_linear:// 功能介绍
                params.put("type", "introduce");
                MobclickAgent.onEvent(getContext(), "setting_list", params);
                Intent introduceIntent = new Intent(getContext(), IntroducePage.class);
                introduceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getContext().startActivity(introduceIntent);
                break;
            case R.id.faq_linear:
                Intent faqIntent = new Intent(getContext(), FAQPage.class);
                faqIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getContext().startActivity(faqIntent);

                break;
            case R.id.suggest_linear:// 意见反馈
                params.put("type", "feedback");
                MobclickAgent.onEvent(getContext(), "setting_list", params);
                Intent suggestIntent = new Intent(getContext(), SuggestPage.class);
                suggestIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                getContext().startActivity(suggestIntent);
                break;
            default:
                break;
        }
    }

    /**
     * Lets the owner reset isDownloading; without this call a finished download would keep later
     * checks down to a toast.
     */
    public void setIsDownloading(boolean isDownload){
        isDownloading = isDownload;
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback listener) {
        // Replaces any listener set earlier; passing null stops forwarding in onPair.
        verticalScrollListener = listener;
    }
}
