/*
 * Settings screen that sends each row tap to a sub-page or an action, logging a "setting_list"
 * analytics event with a "type" for every row tap. Cache size is measured from four directories
 * and stored as megabyte floats in shared preferences by refreshCacheCounts, then summed and
 * formatted by getCacheSizeText for the label. Clearing deletes those directories, zeroes each
 * stored count and measures again. An update check sends an UpgradePkgRequest whose callback posts
 * a message to the page handler, and handleMessage shows the result or a download dialog. The
 * downloading flag is set when an update download starts and cleared by download-state broadcasts,
 * and it blocks the update dialog in the meantime.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.request.UpgradePkgRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.UpgradePojo;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.LoadingDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.service.DownloadService;
import com.velnebex.guidemaster.util.AppInfo;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Implements VerticalScrollSource only by storing the callback handed to
 * setOnVerticalScrolledListener.
 */
public class SettingPage extends BaseActivity implements VerticalScrollSource {

    private ScrollCallback scrollListener;
    private LinearLayout floatSettingLayout, aboutUsLayout, checkUpdateLayout,
            suggestLayout, cleanLayout, introduceLayout, noticeSettingLayout, blackListLayout;
    private RelativeLayout faqLayout;
    TextView cacheCountText;

    /**
     * True from the moment an update download is started from a dialog here until a matching
     * download-state broadcast clears it; while true, handleMessage shows a toast instead of the
     * update dialog.
     */
    boolean downloading;
    private GuideMasterApp app;
    /**
     * updateDialog covers the update check and loadingDialog is not shown in this class; onDestroy
     * dismisses both.
     */
    private LoadingDialog updateDialog, loadingDialog;

    // set an event while upgrade handler callback
    private final int whatUpgradeResult = 1;
    /**
     * Codes carried in Message.arg1 under whatUpgradeResult; as final ints set from constants they
     * are constant variables, which lets handleMessage use them as case labels.
     */
    private final int codeLatestVersion = 5;
    private final int codeServerDown = 6;

    private View guideNoticeView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(getText(R.string.page_title_setting)
                .toString(), R.layout.main_setting, new int[]{R.drawable.go_back_selector});

        loadingDialog = new LoadingDialog(this, true);
        updateDialog = new LoadingDialog(this, true);

        app = GuideMasterApp.getInstance();
        floatSettingLayout = (LinearLayout) findViewById(R.id.float_setting_linear);
        aboutUsLayout = (LinearLayout) findViewById(R.id.about_us_linear);
        checkUpdateLayout = (LinearLayout) findViewById(R.id.check_update_linear);
        suggestLayout = (LinearLayout) findViewById(R.id.suggest_linear);
        cleanLayout = (LinearLayout) findViewById(R.id.clean_linear);
        cacheCountText = (TextView) findViewById(R.id.cache_count_text);
        introduceLayout = (LinearLayout) findViewById(R.id.introduce_linear);
        faqLayout = (RelativeLayout) findViewById(R.id.faq_linear);
        noticeSettingLayout = (LinearLayout) findViewById(R.id.notice_setting_linear);
        guideNoticeView = findViewById(R.id.guide_notice_view);
        blackListLayout = (LinearLayout) findViewById(R.id.black_list_linear);

        // The blacklist row is hidden when no user is logged in; its click listener is still
        // attached, but a GONE view cannot receive taps.
        if (!app.isLoggedIn()) {
            blackListLayout.setVisibility(View.GONE);
        }

        blackListLayout.setOnClickListener(this);
        floatSettingLayout.setOnClickListener(this);
        aboutUsLayout.setOnClickListener(this);
        checkUpdateLayout.setOnClickListener(this);
        suggestLayout.setOnClickListener(this);
        cleanLayout.setOnClickListener(this);
        introduceLayout.setOnClickListener(this);
        faqLayout.setOnClickListener(this);
        noticeSettingLayout.setOnClickListener(this);

        // judge if show guide or not
        if (app.isFirstIn() && app.getPrefs().getBoolean("pref_is_guide", true)) {
            // The notice shows only when the app reports a first launch and "pref_is_guide" is not
            // false (it defaults to true); a "local.CLEAN_GUIDE_ACTION" broadcast hides it again.
            guideNoticeView.setVisibility(View.VISIBLE);
        }

        // The label is read from the stored preference values, so the sizes must be measured and
        // committed before getCacheSizeText runs.
        refreshCacheCounts();
        cacheCountText.setText(getCacheSizeText() + "M");

        // The clean-guide receiver is registered once here. BaseActivity registers the
        // download-state receiver.
        registerUiReceiver("local.CLEAN_GUIDE_ACTION");
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        // The base class handles its own actions first, then this page reacts to the update-UI and
        // clean-guide actions.
        super.handleBroadcast(context, intent);
        String currentAction = intent.getAction();
        if (currentAction.equals("com.velnebex.guidemaster.action.UPDATE_UI_ACTION")) {
            int flag = intent.getIntExtra("flag", 0);
            int id = intent.getIntExtra("id", 0);
            // Flag 11 or 14 with id 0 clears downloading; 0 is also the value this page passes as
            // the second argument to DownloadService.startDownload, and any other flag or id
            // leaves the flag unchanged.
            switch (flag) {
                case 11:
                    if (id == 0) {
                        downloading = false;
                    }
                    break;
                case 14:
                    if (id == 0) {
                        downloading = false;
                    }
                    break;
            }
        }
        if (currentAction.equals("local.CLEAN_GUIDE_ACTION")) {
            guideNoticeView.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Both dialogs are dismissed so neither stays attached to the window of the destroyed
        // activity.
        super.onDestroy();
        if (updateDialog != null) {
            updateDialog.dismiss();
        }
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Measure cache files' capacity
     */
    private long measureSize(File f) {
        // Sums byte lengths recursively: a missing path counts 0, a file its length, a directory
        // the total of its children. For example, a directory holding a 1000-byte file and a
        // subdirectory with a 500-byte file gives 1500.
        long size = 0;
        if (f.exists()) {
            if (f.isFile()) {
                size += f.length();
            } else if (f.isDirectory()) {
                File[] files = f.listFiles();
                for (int i = 0; i < files.length; i++) {
                    size += measureSize(files[i]);
                }
            }
        }
        return size;
    }

    private void resetCacheCount(File file, String sign) {
        // The stored size is zeroed only when deleteRecursive returns true, that is when the path
        // existed; a missing path keeps its old stored value until the next refreshCacheCounts.
        SharedPreferences.Editor editor = GuideMasterApp.getInstance().getPrefs().edit();
        boolean deleted = deleteRecursive(file);
        if (deleted) {
            editor.putFloat(sign, 0);
            editor.commit();
        }
    }

    private boolean deleteRecursive(File fileOrDirectory) {
        // Children are deleted before their parent, because File.delete fails on a non-empty
        // directory. The result is true whenever the path existed at the start, whatever the
        // individual delete calls returned.
        boolean completed = false;
        if (fileOrDirectory.exists()) {
            if (fileOrDirectory.isFile()) {
                fileOrDirectory.delete();
            } else if (fileOrDirectory.isDirectory()) {
                File[] files = fileOrDirectory.listFiles();
                for (int i = 0; i < files.length; i++) {
                    deleteRecursive(files[i]);
                }
            }
            fileOrDirectory.delete();
            completed = true;
        }
        return completed;
    }


    /**
     * Adds the four stored megabyte counts and formats them with two decimals. For example, 1.5 +
     * 0.25 + 0 + 0 gives "1.75", and counts that are all missing default to 0 and give "0.00".
     */
    static String getCacheSizeText() {
        SharedPreferences pref = GuideMasterApp.getInstance().getPrefs();
        float tempCount = pref.getFloat("pref_temp_cache_count", 0);
        float apkCount = pref.getFloat("pref_apk_cache_count", 0);
        float webViewCount = pref.getFloat("pref_webview_cache_count", 0);
        float imageCount = pref.getFloat("pref_image_cache_count", 0);
        float totalNum = tempCount + apkCount + webViewCount + imageCount;
        DecimalFormat decimalFormat = new DecimalFormat("#0.00");
        return decimalFormat.format(totalNum);
    }

    /**
     * Measures the WebView cache and three directories under FileStore.baseDir and commits their
     * sizes in megabytes. The paths are built by plain string concatenation, so baseDir has to end
     * with a path separator.
     */
    final void refreshCacheCounts() {

        String baseDir = FileStore.baseDir;

        String imgCacheDir = baseDir + "img_caches/";
        String tempDir = baseDir + "transit/";
        String fileDir = baseDir + "app/";

        // compute cache capability
        float apkCount;
        // apkCount holds the WebView cache size here and is stored under
        // "pref_webview_cache_count"; above SDK 10 it reads webviewCacheChromium, otherwise
        // webviewCache. The clear action picks its directory by the same test so it deletes what
        // was measured.
        if (DeviceUtil.getSdkVersion() > 10) {
            apkCount = measureSize(
                    new File(this.getCacheDir() + "/webviewCacheChromium")) / 1048576f;
        } else {
            apkCount = measureSize(
                    new File(this.getCacheDir() + "/webviewCache")) / 1048576f;
        }
        // 1048576 bytes make one megabyte, so a 5242880-byte app directory is stored as 5.0.
        float apkFileCount = measureSize(new File(fileDir)) / 1048576f;
        float imgCacheCount = measureSize(new File(imgCacheDir)) / 1048576f;
        float tempCount = measureSize(new File(tempDir)) / 1048576f;

        // All four values are written in one editor and committed together, so getCacheSizeText
        // never reads a partial update.
        SharedPreferences.Editor editor = GuideMasterApp.getInstance().getPrefs().edit();
        editor.putFloat("pref_webview_cache_count", apkCount);
        editor.putFloat("pref_apk_cache_count", apkFileCount);
        editor.putFloat("pref_image_cache_count", imgCacheCount);
        editor.putFloat("pref_temp_cache_count", tempCount);
        editor.commit();
    }

    @Override
    public void onClick(View v) {
        // A fresh map per tap; each row branch puts its own "type" before sending the analytics
        // event.
        Map<String, String> value = new HashMap<String, String>();
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                // back to last page
                finish();
                break;
            case R.id.float_setting_linear:
                // float window setting
                value.put("type", "windows");
                MobclickAgent.onEvent(this, "setting_list", value);

                PageNavigator.openFloatSetting(this, null, false);
                break;
            case R.id.notice_setting_linear:
                value.put("type", "notice");
                MobclickAgent.onEvent(this, "setting_list", value);

                Intent noticeSettingIntent = new Intent(this, NoticeSettingPage.class);
                noticeSettingIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(noticeSettingIntent);
                break;
            case R.id.black_list_linear:
                value.put("type", "blocked");
                MobclickAgent.onEvent(this, "setting_list", value);

                Intent blackListIntent = new Intent(this, BlackListPage.class);
                blackListIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(blackListIntent);
                break;
            case R.id.clean_linear:
                value.put("type", "clear");
                MobclickAgent.onEvent(this, "setting_list", value);

                CharSequence cacheSize = getCacheSizeText();
                // The formatted text is compared, not the float, so any total below 0.005 MB also
                // counts as empty. For example, 4000 bytes gives 0.0038 MB, which formats as
                // "0.00" and shows the no-cache toast.
                if (cacheSize.equals("0.00")) {
                    Toast.makeText(this, GuideMasterApp
                    .getInstance().getResources().getString(R.string.cache_no_cache),
                    Toast.LENGTH_SHORT).show();
                } else {
                    ConfirmDialog dialog = new ConfirmDialog(this);
                    dialog.setCentered(true);
                    dialog.setTitleText(getText(R.string.dialog_title_clean_cache)
                            .toString());
                    dialog.setContentText(getText(R.string.cache_content).toString());
                    dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The progress dialog is shown, the four deletions run inline in this
                            // listener, and only then is it hidden.
                            showDownloadProgress(false);
                            String ext;
                            if (DeviceUtil.getSdkVersion() > 10) {
                                ext = "/webviewCacheChromium";
                            } else {
                                ext = "/webviewCache";
                            }
                            String baseDir = FileStore.baseDir;
                            String imgCacheDir = baseDir + "img_caches/";
                            String tempDir = baseDir + "transit/";
                            String fileDir = baseDir + "app/";

                            File appCache = new File(getCacheDir() + ext);
                            File fileCache = new File(fileDir);
                            File imgCache = new File(imgCacheDir);
                            File tempCache = new File(tempDir);

                            // delete caches and reset their stored sizes
                            resetCacheCount(appCache, "pref_webview_cache_count");
                            resetCacheCount(fileCache, "pref_apk_cache_count");
                            resetCacheCount(imgCache, "pref_image_cache_count");
                            resetCacheCount(tempCache, "pref_temp_cache_count");
                            hideProgressDialog();
                            // The sizes are measured again after deletion, so a path that did not
                            // exist, or a file that could not be deleted, is reflected from disk
                            // rather than from a stale stored value.
                            refreshCacheCounts();
                            cacheCountText.setText(getCacheSizeText() + "M");
                        }
                    });
                    dialog.setCancelText(GuideMasterApp
                            .getInstance().getResources().getString(R.string.control_cancel));
                    dialog.show();
                }
                break;
            case R.id.check_update_linear:
                value.put("type", "upload");
                MobclickAgent.onEvent(this, "setting_list", value);

                // Stays visible until handleMessage receives the whatUpgradeResult message, which
                // both callbacks send.
                updateDialog.show();
                UpgradePkgRequest request = new UpgradePkgRequest();
                request.send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo o) {
                        // The result is not inspected here; it is always sent as
                        // codeLatestVersion, and handleMessage reads existNew to decide whether a
                        // newer version exists.
                        final UpgradePojo pojo = (UpgradePojo) o;

                        Message upgradeResult = new Message();
                        upgradeResult.what = whatUpgradeResult;
                        upgradeResult.arg1 = codeLatestVersion;
                        upgradeResult.obj = pojo;
                        handler.sendMessage(upgradeResult);
                    }
                    @Override
                    public void onError(Exception e) {
                        // No obj is attached on error, and handleMessage only shows the
                        // server-down toast for codeServerDown.
                        Message upgradeResult = new Message();
                        upgradeResult.what = whatUpgradeResult;
                        upgradeResult.arg1 = codeServerDown;
                        handler.sendMessage(upgradeResult);

                        CrashLogger.logError("upgrade package server error:" + e.getMessage());
                    }
                });
                break;
            case R.id.about_us_linear:
                value.put("type", "about");
                MobclickAgent.onEvent(this, "setting_list", value);

                Intent aboutUsIntent = new Intent(this, AboutUsPage.class);
                aboutUsIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(aboutUsIntent);
                break;
            case R.id.introduce_linear:
                value.put("type", "introduce");
                MobclickAgent.onEvent(this, "setting_list", value);

                Intent introduceIntent = new Intent(this, IntroducePage.class);
                introduceIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(introduceIntent);
                break;
            case R.id.faq_linear:
                value.put("type", "help");
                MobclickAgent.onEvent(this, "setting_list", value);

                Intent faqIntent = new Intent(this, FAQPage.class);
                faqIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(faqIntent);
                break;
            case R.id.suggest_linear:
                value.put("type", "feedback");
                MobclickAgent.onEvent(this, "setting_list", value);
                Intent intent = new Intent(this, SuggestPage.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent);
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case whatUpgradeResult:
                // The check dialog is dismissed for either result before arg1 is examined.
                updateDialog.dismiss();
                switch (msg.arg1) {
                    case codeLatestVersion:
                        final UpgradePojo result = (UpgradePojo) msg.obj;
                        try {
                                // existNew of 0 means no newer version and only shows a toast; any
                                // other value builds the version dialog.
                                if (result.existNew == 0) {
                                    Toast.makeText(this, getText(R.string.app_is_the_latest_version),
                                            Toast.LENGTH_SHORT).show();
                                } else {
                                    ConfirmDialog dialog = new ConfirmDialog(this);
                                    dialog.setTitleText(getText(R.string.app_version_title)
                                            .toString());
                                    // Shows the running version from AppInfo and result.newVn on
                                    // the next line.
                                    dialog.setContentText(getText(R.string.app_current_version)
                                            + AppInfo.getVersionName() + "\n"
                                            + getText(R.string.app_latest_version) + result.newVn);
                                    dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {

                                            DownloadService.startDownload(SettingPage.this, 0,
                                                    GuideMasterApp
                                                    .getInstance().getResources()
                                                    .getString(R.string.app_updating),
                                                    getPackageName(), result.downUrl, null);
                                            downloading = true;
                                        }
                                    });
                                    // With isForce equal to 1, confirm starts the download, calls
                                    // setForceUpdateFlag and shows the progress dialog, and the
                                    // cancel button, labelled quit, calls exitApp. Any other value
                                    // gives a plain download-on-confirm dialog with a cancel
                                    // label.
                                    if (result.isForce == 1) {
                                        dialog.setConfirmListener(new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                downloading = true;
                                                DownloadService.startDownload(SettingPage.this, 0,
                                                        GuideMasterApp
                                                        .getInstance().getResources()
                                                        .getString(R.string.app_updating),
                                                        getPackageName(), result.downUrl, null);
                                                SettingPage.setForceUpdateFlag(result.isForce);
                                                showDownloadProgress(false);
                                            }
                                        });
                                        dialog.setCancelText(
                                                GuideMasterApp.getInstance().getResources().getString(R.string.control_quit));
                                        dialog.setCancelListener(
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog, int which) {
                                                        exitApp();
                                                    }
                                                });
                                    } else {
                                        dialog.setConfirmListener(
                                                new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(
                                                            DialogInterface dialog, int which) {
                                                        downloading = true;
                                                        DownloadService.startDownload(SettingPage.this, 0,
                                                                GuideMasterApp
                                                                .getInstance()
                                                                .getResources()
                                                                .getString(R.string.app_updating),
                                                                getPackageName(), result.downUrl, null);
                                                    }
                                                });
                                        dialog.setCancelText(GuideMasterApp
                                            .getInstance().getResources().getString(R.string.control_cancel));
                                    }
                                    // When an update download started from this page is still
                                    // marked as running, only a toast is shown, so a second
                                    // download cannot be started from a new dialog.
                                    if (!downloading) {
                                        dialog.show();
                                    } else {
                                        Toast.makeText(this, GuideMasterApp
                                                .getInstance().getResources().getString(R.string.app_is_downloading),
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                        } catch (Exception e) {
                            // Any exception thrown while reading the result or building the dialog
                            // is logged here, and the message still reaches super.handleMessage.
                            CrashLogger.logError("get upgrade package from json error:"
                                        + e.getMessage());
                        }
                        break;
                    case codeServerDown:
                        // Server-down toast for a failed upgrade request.
                        Toast.makeText(this, getText(R.string.state_server_is_down),
                                Toast.LENGTH_SHORT).show();
                    default:
                        break;
                    }
                default:
                    break;
        }
        // Every message, handled here or not, is passed on to the base class.
        return super.handleMessage(msg);
    }

    @Override
    public void setOnVerticalScrolledListener(ScrollCallback callback) {
        scrollListener = callback;
    }
}
