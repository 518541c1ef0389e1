/*
 * Keeps at most one floating circle button, one screenshot button and one center dialog in static
 * fields, each created on first request, added to the system window and returned on later calls.
 * The WindowManager is fetched from the application context when first needed and then reused. The
 * remove methods detach a view, free it and null its field, so the next show builds a fresh one.
 * On a tap, the screenshot button removes itself, captures the screen after a short delay and then
 * either opens the image editor or announces the saved file and brings back the circle button.
 */
package com.velnebex.guidemaster.window;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.page.ImageEditorPage;
import com.velnebex.guidemaster.util.ScreenshotTaker;
import com.velnebex.guidemaster.util.ThreadUtil;

/**
 * 用于控制窗口的显示和隐藏。
 * 
 */
public final class FloatWindowManager {

  /**
   * Both buttons are CircleButton instances added with the same static window parameters from
   * CircleButton.getWindowParams.
   */
  private static CircleButton circleButton;
  private static CircleButton screenshotButton;
  
  /**
   * 单例模式，Dialog 窗口
   */
  private static CenterDialog centerDialog;

  /**
   * 小悬浮窗的 WindowManager。
   */
  private static WindowManager windowManager;

  /**
   * @param circleButton 按键
   * @param entity 实体
   * @return the center window dialog
   */
  public static CenterDialog showCenterDialog(
      CircleButton circleButton, GuideItem entity) {

    // The arguments only matter on the first call; while a dialog exists it is returned unchanged,
    // even for a different button or entity.
    if (centerDialog == null) {
      centerDialog = new CenterDialog(
          GuideMasterApp.getInstance().getApplicationContext(), circleButton, entity);

      if (windowManager == null) {
        windowManager = (WindowManager)
            GuideMasterApp.getInstance().getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE);
      }
      // The dialog uses its own shared layout params, not the ones the buttons use.
      windowManager.addView(centerDialog,
          CenterDialog.getSharedLayoutParams());

    }

    return centerDialog;
  }
  
  /**
   * @param entity
   * @return the circle button
   */
  public static CircleButton showCircleButton(
      GuideItem entity) {

    // Same lazy pattern: the entity is used only when the button is built. The button starts
    // hidden, so callers call show(), as the screenshot flow does.
    if (circleButton == null) {
      circleButton = new CircleButton(
          GuideMasterApp.getInstance().getApplicationContext(), entity);

      if (windowManager == null) {
        windowManager = (WindowManager)
            GuideMasterApp.getInstance().getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE);

      }
      windowManager.addView(circleButton,
          CircleButton.getWindowParams());

    }
    return circleButton;
  }

  /**
   * @param openEditor
   *          open editor directly
   * @param entity
   *          data entity
   * @param screenType
   *          screenshot type
   * @return the screenshot button
   */
  public static CircleButton showScreenshotButton(
      final boolean openEditor, final GuideItem entity,
      final int screenType) {

    // openEditor, entity and screenType are captured by the click handler of the first button
    // built; later calls while it exists return it without applying new values.
    if (screenshotButton == null) {

      final Context appContext = GuideMasterApp.getInstance()
          .getApplicationContext();

      screenshotButton = new CircleButton(appContext, null);

      if (windowManager == null) {
        windowManager = (WindowManager)
            GuideMasterApp.getInstance().getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE);

      }
      windowManager.addView(screenshotButton,
          CircleButton.getWindowParams());

      // Photo mode makes a main-image tap call the listener below rather than expand the
      // shortcuts.
      screenshotButton.setPhotoMode();

      screenshotButton
          .setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
              // remove the button first
              FloatWindowManager.removeScreenshotButton();

              // The capture is scheduled 100 ms after the removal, so it runs after the button has
              // been taken off the window.
              ThreadUtil.scheduleDelayed(100L, new Runnable() {
                @Override
                public final void run() {

                  ScreenshotTaker.getInstance().requestRoot();
                  final Uri uri = ScreenshotTaker.takeScreenshot(appContext);

                  // A null uri means the capture failed, and only a toast is shown.
                  if (uri == null) {

                    ThreadUtil.runOnMain(new Runnable() {
                      @Override
                      public final void run() {
                        Toast.makeText(
                            appContext,
                            appContext
                                .getText(R.string.pic_screenshot_fail),
                            Toast.LENGTH_SHORT).show();
                      }
                    });
                    
                  } else if (openEditor) {
                    // Editor path: the uri goes in as data with an image MIME type, together with
                    // a fixed img_src_type and the screenshot type. NEW_TASK is needed because the
                    // activity is started from the application context.
                    Intent intent = new Intent(appContext,
                        ImageEditorPage.class);

                    intent.putExtra("img_src_type", 3);
                    intent.setAction("com.velnebex.guidemaster.action.SCREENSHOT");
                    intent.putExtra("type", screenType);
                    intent.setDataAndType(uri, "image/*");

                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                    intent.addFlags(
                        Intent.FLAG_ACTIVITY_NO_ANIMATION);

                    appContext.startActivity(intent);

                  } else { // show big circle button

                    // Otherwise the file path is shown in a long toast, the uri and type are
                    // broadcast locally for in-app receivers, and the circle button is shown again
                    // when an entity was given.
                    final String path = uri.getPath();

                    ThreadUtil.runOnMain(new Runnable() {
                      @Override
                      public final void run() {
                        Toast.makeText(
                            appContext,
                            appContext
                                .getString(
                                    R.string.pic_screenshot_save_in)
                                + path,
                            Toast.LENGTH_LONG).show();

                        LocalBroadcastManager lbm = LocalBroadcastManager
                            .getInstance(appContext);

                        Intent screenshotData = new Intent(
                            "com.velnebex.guidemaster.action.SCREEN_IMAGE_ACTION");

                        screenshotData.putExtra(
                            "imageuri",
                            uri.toString());

                        screenshotData.putExtra(
                            "type",
                            screenType);

                        lbm.sendBroadcast(screenshotData);

                        // Without an entity, no circle button is created or shown.
                        if (entity != null) {
                          FloatWindowManager.showCircleButton(entity).show();
                        }

                      }
                    });
                  }
                }
              });
            }
          });

    }
    return screenshotButton;
  }

  /** can only hide the window**/
  public static void hideCircleButton() {
    // Only hides; the button stays attached to the window and keeps its instance, unlike
    // removeCircleButton.
    if (circleButton != null) {
      circleButton.hide();
    }
  }

  /** @return is the screenshot button visible **/
  public static boolean isScreenshotButtonVisible() {
    // False when no screenshot button exists.
    return screenshotButton != null && screenshotButton.isButtonVisible();
  }

  /**
   * @return is showing
   */
  public static boolean isDialogShowing() {
    return centerDialog != null && centerDialog.isShowing();
  }

  /**
   * 将小悬浮窗从屏幕上移除。
   */
  public static void removeCircleButton() {
    if (circleButton != null) {
      // Detach button from window.
      if (windowManager == null) {
        windowManager = (WindowManager)
            GuideMasterApp.getInstance().getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE);
      }
      // Detaches the button before freeing it and clearing the field, so showCircleButton later
      // adds a new instance instead of returning a detached one.
      windowManager.removeView(circleButton);
      circleButton.releaseCache();
      circleButton = null;
    }
  }

  /**
   * 将小悬浮窗从屏幕上移除。
   */
  public static void removeScreenshotButton() {
    if (screenshotButton != null) {
      // Detach button from window.
      if (windowManager == null) {
        windowManager = (WindowManager)
            GuideMasterApp.getInstance().getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE);
      }
      // Also called by the button's own click handler, so after a tap the next
      // showScreenshotButton builds a fresh button.
      windowManager.removeView(screenshotButton);
      screenshotButton.releaseCache();
      screenshotButton = null;
    }
  }
  
  /**
   * @return dialog
   */
  public static CenterDialog getDialog() {
    // Returns null when no dialog has been shown or after removeDialog.
    return centerDialog;
  }
  
  /** remove and release the dialog **/
  public static void removeDialog() {
    if (centerDialog != null) {
      // Detach dialog from window.
      if (windowManager == null) {
        windowManager = (WindowManager)
            GuideMasterApp.getInstance().getApplicationContext()
            .getSystemService(Context.WINDOW_SERVICE);
      }
      windowManager.removeView(centerDialog);
      // The receiver is unregistered after detaching, and the field is cleared so showCenterDialog
      // builds a new dialog next time.
      centerDialog.unregisterToastReceiver();
      centerDialog = null;
    }
  }
}
