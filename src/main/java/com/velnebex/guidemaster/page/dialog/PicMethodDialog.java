/*
 * Offers ways to get a picture: from the gallery, from the camera or, when enabled, by screenshot.
 * Each choice logs a reply_addphoto analytics event with its type, starts the matching flow and
 * hides this dialog. Gallery and camera open the in-app image editor unless disableInAppPicker was
 * called. In that case they start system intents for result on the host Activity, and the camera
 * file is exposed through getPhotoUri.
 */
package com.velnebex.guidemaster.page.dialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.ContentDialog;
import com.velnebex.guidemaster.util.ScreenshotTaker;
import com.velnebex.guidemaster.window.FloatWindowManager;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;

/**
 * 从拍照和相册 图像获取方式
 */
public final class PicMethodDialog extends ContentDialog implements
        View.OnClickListener {
    private Button localButton;
    private Button cameraButton;
    private boolean showScreenshot;
    private Button backButton;
    private Button screenshotButton;
    /**
     * Must be an Activity when the system picker is used, because onClick casts it to start
     * activities for result.
     */
    private Context context;
    /**
     * The gallery and camera buttons open the in-app editor unless disableInAppPicker was called.
     */
    private boolean useInAppPicker = true;
    private Uri photoUri;
    /**
     * Passed unchanged to the image editor and the screenshot button. It stays 0 unless the second
     * constructor sets it.
     */
    private int pickerType = 0;
    public PicMethodDialog(Context context) {
        super(context, R.layout.dialog_get_pic_method, true);
        this.context = context;

    }

    public PicMethodDialog(Context context, int pickerType) {
        super(context, R.layout.dialog_get_pic_method, true);
        this.context = context;
        this.pickerType = pickerType;
    }

    /**
     * 关闭内部图片编辑器,使用系统默认
     */
    public final void disableInAppPicker() {
        this.useInAppPicker = false;
    }

    /**
     * 设置是否显示截屏部分
     * 
     * @param showScreenshot
     */
    public final void setShowScreenshot(boolean showScreenshot) {
        // Read only in onCreate, so set it before the first show.
        this.showScreenshot = showScreenshot;
    }

    /**
     * 得到照片的uri
     * 
     * @return
     */
    public final Uri getPhotoUri() {
        // Set by the camera branch before the capture intent starts, so it names the target file
        // by the time that result arrives.
        return photoUri;
    }

    public final void setPhotoUri(Uri photoUri) {
        this.photoUri = photoUri;
    }

    @Override
    public final void onClick(View v) {
        int id = v.getId();
        // A new map is built for each click and carries the type value for the analytics event.
        HashMap<String, String> map = new HashMap<String, String>();
        switch (id) {
        case R.id.screenshot_btn:
            map.put("type", "cut");
            MobclickAgent.onEvent(context, "reply_addphoto", map);
            // Without root the user gets a toast and no capture starts. Either way the dialog is
            // hidden.
            if (!ScreenshotTaker.getInstance().requestRoot()) {
                Toast.makeText(context, context.getString(R.string.state_not_root), Toast.LENGTH_SHORT).show();
            } else {
                FloatWindowManager.showScreenshotButton(useInAppPicker, null, pickerType).show();
            }
            hide();
            break;

        case R.id.local_btn:
            map.put("type", "local");
            MobclickAgent.onEvent(context, "reply_addphoto", map);
            if (useInAppPicker) {
                // The gallery button passes 1 and the camera button 2 to the editor, each with
                // pickerType.
                PageNavigator.openImageEditor(context, 1, pickerType);
            } else {
                // The gallery chooser's result returns to the host Activity with request code 7.
                Intent intentFromGallery = new Intent();
                intentFromGallery.setType("image/*"); // 设定文件类型
                intentFromGallery.setAction(Intent.ACTION_GET_CONTENT);
                ((Activity) context).startActivityForResult(
                        Intent.createChooser(intentFromGallery,
                                context.getString(R.string.pic_choose_title)),
                        7);
            }
            hide();
            break;

        case R.id.camera_btn:
            map.put("type", "take");
            MobclickAgent.onEvent(context, "reply_addphoto", map);
            if (useInAppPicker) {
                PageNavigator.openImageEditor(context, 2, pickerType);
            } else {
                try {
                    // If creating the file throws, the error is logged and a toast shown. The null
                    // check below then stops the capture when no URI exists.
                    photoUri = Uri.fromFile(FileStore.createTransitFile("camtmp", ".jpg"));
                } catch (Exception e) {
                    String message = "Can't create file to take picture!";
                    CrashLogger.logError(message);
                    Toast.makeText(getContext(), "Please check SD card! Image shot is impossible!",5000).show();
                }
                // Breaking here skips hide, so the dialog stays open when there is no file to
                // write into.
                if(photoUri == null) break;
                Intent intentFromCapture = new Intent(
                        MediaStore.ACTION_IMAGE_CAPTURE);
                // EXTRA_OUTPUT asks the camera app to write the full image to photoUri. The result
                // comes back with request code 1337.
                intentFromCapture.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
                intentFromCapture.putExtra("return-data", true);
                ((Activity) context).startActivityForResult(intentFromCapture,
                        1337);
            }
            hide();
            break;

        case R.id.back_btn:
            hide();
            break;
        default:
            break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localButton = (Button) findViewById(R.id.local_btn);
        cameraButton = (Button) findViewById(R.id.camera_btn);
        backButton = (Button) findViewById(R.id.back_btn);

        if (showScreenshot) {
            // The screenshot button is looked up and wired only when enabled. Otherwise it keeps
            // its layout visibility and gets no listener.
            screenshotButton = (Button) findViewById(R.id.screenshot_btn);
            screenshotButton.setVisibility(View.VISIBLE);
            screenshotButton.setOnClickListener(this);
        }

        localButton.setOnClickListener(this);
        cameraButton.setOnClickListener(this);
        backButton.setOnClickListener(this);
    }

}
