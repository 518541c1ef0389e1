/*
 * Shows a splash screen for at least minDisplayTime milliseconds, then opens either the user guide
 * or the index page. While it is created, it adds a launcher shortcut if needed and draws a cached
 * splash image when the current time falls inside that image's validity window. A background task
 * may then ask the server for a newer splash image. It stores that image's path and validity
 * window in the same preferences the next launch reads. It then waits out the rest of the display
 * time and switches to the main thread to start the next page and finish this one.
 */
package com.velnebex.guidemaster.page;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Bundle;
import android.widget.ImageView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.download.Downloader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.VersionInfo;
import com.velnebex.guidemaster.io.remote.promise.request.UpdateSplashInfoRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.util.ShortcutHelper;
import com.velnebex.guidemaster.util.ThreadUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class SplashPage extends Activity {
    /**
     * Minimum time the splash stays up, measured from startTime; the background task sleeps for
     * whatever part of it remains.
     */
    private static int minDisplayTime = 1500;//ms
    GuideMasterApp app;
    private long startTime;
    private ImageView splashImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_splash);

        // Taken before the shortcut and image work, so that work counts toward the minimum display
        // time.
        startTime = System.currentTimeMillis();

        splashImage = (ImageView) findViewById(R.id.splash_image);

        app = GuideMasterApp.getInstance();

        /** 创建桌面快捷方式 */
        SharedPreferences shredPre = app.getPrefs();
        boolean materialized = shredPre.getBoolean("pref_exist_shortcut", false);
        Long buildDate = shredPre.getLong("pref_build_date", 0);
        // The shortcut check runs when the flag was never set or the stored marker differs from
        // this constant, so changing the constant makes it run once more.
        if (!materialized
            || buildDate != 1427177342580L) {
            // Both preferences are written before counting, so this block runs at most once per
            // constant value even if adding the shortcut fails.
            shredPre.edit().putBoolean("pref_exist_shortcut", true).commit();
            shredPre.edit().putLong("pref_build_date", 1427177342580L).commit();
            int count = ShortcutHelper.countShortcuts(this, getResources().getString(R.string.app_name),
                    getPackageName());
            // A shortcut is added only when none with this app name and package exists, which
            // avoids duplicates.
            if (count == 0) {
                ShortcutHelper.addShortcut(this, getResources().getString(R.string.app_name));
            }
        }

        // load splash image if cache not empty
        SharedPreferences prefs = app.getPrefs();
        String imagePath = prefs.getString("pref_splash_image_path", null);
        if (imagePath != null) {
            long effTime = prefs.getLong("pref_splash_effect_time", 0);
            long invTime = prefs.getLong("pref_splash_invalid_time", 0);
            long now = System.currentTimeMillis();
            // The cached image is shown only when effTime <= now < invTime; with both defaults at
            // 0 nothing is shown and the path is removed below.
            if (effTime <= now && invTime > now) {
                FileInputStream fileInput = null;
                try {
                    fileInput = new FileInputStream(imagePath);//获取输入流
                    Rect rect = new Rect();
                    // The visible display frame gives the target size the bitmap is fitted to.
                    getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);

                    Bitmap bitmap = BitmapFactory.decodeStream(fileInput);
                    if (bitmap != null) {
                        int dw = rect.width();
                        int dh = rect.height();

                        // Scales to the frame width and keeps the aspect ratio; for example, a
                        // 720x1280 image on a 1080-wide frame becomes 1080x1920.
                        if (dw != bitmap.getWidth()) {
                            int desWidth = dw;
                            int desHeight = (int)(desWidth / (float)bitmap.getWidth() * bitmap.getHeight());
                            Bitmap scaledBitmap = Bitmap.createScaledBitmap(bitmap, desWidth, desHeight, true);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            bitmap = scaledBitmap;
                        }

                        // Crops around the vertical centre when the image is taller than the
                        // frame: with height 1920 and dh 1776, offset is 72 and rows 72 to 1847
                        // are kept.
                        if (bitmap.getHeight() > dh) {
                            int offset = (bitmap.getHeight() - dh) / 2;
                            Bitmap clippedBitmap = Bitmap.createBitmap(bitmap, 0, offset, dw, dh);
                            if (!bitmap.isRecycled()) {
                                bitmap.recycle();
                            }
                            bitmap = clippedBitmap;
                        }
                    }
                    // When decoding failed, bitmap is null here and the view is left without an
                    // image.
                    splashImage.setImageBitmap(bitmap);

                    try {
                        fileInput.close();
                    } catch (IOException exception) {
                        // ignored
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (Throwable e) {
                    // Throwable also catches errors such as running out of memory while decoding,
                    // so the splash still proceeds to the next page.
                    e.printStackTrace();
                }
            } else if (now >= invTime) {
                // An expired path is dropped so later launches skip these checks, while an image
                // that is not yet effective keeps its entry.
                prefs.edit().remove("pref_splash_image_path").commit();
            }
        }

        // request a new splash image in the background, then open the next page
        ThreadUtil.runInBackground(new Runnable() {
            @Override
            public void run() {
                // The server is asked at most once per splash_request_interval, counted from the
                // last successful response, since the time is only saved in onSuccess.
                long lastOptTime = app.getPrefs().getLong("pref_last_request_time", 0);
                final long now = System.currentTimeMillis();
                long delta = now - lastOptTime;
                int sInterval = getResources().getInteger(R.integer.splash_request_interval);
                // The interval resource is in hours, and multiplying by 3600000 gives
                // milliseconds; for example, 24 becomes 86400000.
                if (delta > sInterval * 60 * 60 * 1000) {
                    int version = app.getPrefs().getInt("pref_splash_version", 0);
                    UpdateSplashInfoRequest request = new UpdateSplashInfoRequest();
                    // The stored version, 0 before any image has been saved, is sent with the
                    // request.
                    request.getRequestParam().setLocalVersion(version);
                    request.send(new Callback() {
                        @Override
                        public void onError(Exception e) {
                        }

                        @Override
                        public void onSuccess(final BasePojo result) {
                            try {
                                VersionInfo info = (VersionInfo) result;
                                SharedPreferences prefs = app.getPrefs();
                                // The request time is saved on any successful response, even when
                                // no new image is offered.
                                prefs.edit().putLong("pref_last_request_time", now).commit();
                                if (info.existNew != 0) {
                                    String url = info.imageUrl;
                                    File destDir = FileStore.toFile(app.getFilesDir().getPath() + "/" + "splash");
                                    // Version, window and path are stored only after the download
                                    // succeeds. A failed download leaves the previous splash in
                                    // place and is retried after the next interval.
                                    if (Downloader.downloadFile(url, destDir, null)) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        editor.putInt("pref_splash_version", info.version);
                                        editor.putLong("pref_splash_effect_time", info.effectTime);
                                        editor.putLong("pref_splash_invalid_time", info.invalidTime);
                                        editor.putString("pref_splash_image_path", destDir.getAbsolutePath());
                                        editor.commit();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }

                Intent intent;
                SharedPreferences preferences = app.getPrefs();
                // A missing pref_is_first_in counts as a first launch and leads to the user guide.
                boolean isFirstIn = preferences.getBoolean("pref_is_first_in", true);
                // check if first in app
                if (!isFirstIn) {
                    intent = new Intent(SplashPage.this, IndexPage.class);
                } else {
                    intent = new Intent(SplashPage.this, UserGuidePage.class);
                }

                // The sleep covers only what remains of minDisplayTime: 400 ms elapsed leaves 1100
                // ms, and 2000 ms elapsed skips the sleep.
                long displayTime = System.currentTimeMillis() - startTime;
                long remainDisplay = minDisplayTime - displayTime;
                if (remainDisplay > 0) {
                    try {
                        Thread.sleep(remainDisplay);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                final Intent finalIntent = intent;
                // startActivity and finish must run back on the main thread; finishing removes the
                // splash so back navigation does not return to it.
                ThreadUtil.runOnMain(new Runnable() {
                    @Override
                    public void run() {
                        startActivity(finalIntent);
                        overridePendingTransition(R.anim.right_slide_in, R.anim.left_slide_out);
                        finish();
                    }
                });
            }
        });
    }

}
