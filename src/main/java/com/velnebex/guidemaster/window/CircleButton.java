/*
 * Shows a floating round button in its own system window that, when tapped, expands into a row of
 * shortcut icons whose visibility follows the counts in an AppPojo, and when dragged moves its
 * window. The constructor inflates the layout, routes every icon's touches to onTouch, builds the
 * window parameters once and leaves the button expanded but hidden. onTouch tells taps from drags
 * and moves the window on drags. On a tap it logs an analytics event, then toggles the icons,
 * opens the center dialog on a tab or frees memory, or, in photo mode, calls the listener stored
 * by setOnClickListener.
 */
package com.velnebex.guidemaster.window;

import android.content.Context;
import android.graphics.PixelFormat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.db.entity.GuideItem;
import com.velnebex.guidemaster.io.remote.promise.pojo.AppPojo;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

/**
 * Circle Button class.
 * 
 */
public class CircleButton extends LinearLayout implements View.OnTouchListener {

  /**
   * Static, so every CircleButton instance shares one parameter object: FloatWindowManager adds
   * both the normal and the screenshot button with it, and a drag of either writes the new x and y
   * into it.
   */
  private static WindowManager.LayoutParams layoutParams; // 小悬浮窗的参数
  private float rawX; // 当前手指在屏幕上的x坐标
  private float rawY; // 当前手指在屏幕上的y坐标
  /**
   * Finger offset inside the touched view at ACTION_DOWN, subtracted from the raw position so the
   * window keeps the same point under the finger while it is dragged.
   */
  private float touchOffsetX; // 相对于小悬浮窗的x坐标
  private float touchOffsetY; // 相对于小悬浮窗的y坐标
  /**
   * Raw position at ACTION_DOWN; the drag threshold in onTouch is measured from this point.
   */
  private float downRawX; // 相对于手机屏幕的x坐标
  private float downRawY; // 相对于手机屏幕的y坐标
  private WindowManager windowManager;

  private ImageView mainImage; // 主按钮
  private ImageView memclearImage;
  private ImageView giftImage;
  private ImageView moreImage;
  private ImageView pluginImage;
  private ImageView guideImage;

  /**
   * CircleButton mode: 1 - main mode, 2 - photo mode. Default to main mode.
   */
  private int mode = 1;

  private AppPojo app; // for badge

  private GuideItem entity;

  /**
   * Recomputed on every ACTION_MOVE; a true value at lift makes ACTION_UP skip the tap actions,
   * and ACTION_UP resets it.
   */
  private boolean dragging = false;

  /**
   * Receives taps on the main image only in photo mode; it is stored here instead of going to the
   * View click handling.
   */
  private OnClickListener clickListener; 

  /**
   * True while the shortcut icons are shown; toggleExpand flips this flag and the icon visibility
   * together.
   */
  private boolean expanded;

  private Context context;

  public CircleButton(Context context, GuideItem entity) {
    super(context);
    
    // A null entity leaves the field null, as for the screenshot button.
    if (entity != null) {
      this.entity = entity;
    }

    this.context = context;
    windowManager = (WindowManager) context
        .getSystemService(Context.WINDOW_SERVICE);

    View view = LayoutInflater.from(context).inflate(
        R.layout.window_float_circle, this, true);

    this.setLayoutParams(new LayoutParams(
        LinearLayout.LayoutParams.WRAP_CONTENT,
        LinearLayout.LayoutParams.WRAP_CONTENT));

    mainImage = (ImageView) findViewById(R.id.main_img);
    guideImage = (ImageView) findViewById(R.id.guide_image);
    memclearImage = (ImageView) findViewById(R.id.memclear_image);
    giftImage = (ImageView) findViewById(R.id.gift_image);
    pluginImage = (ImageView) findViewById(R.id.plugin_image);
    moreImage = (ImageView) findViewById(R.id.more_image);

    memclearImage.setOnTouchListener(this);
    mainImage.setOnTouchListener(this);
    giftImage.setOnTouchListener(this);
    guideImage.setOnTouchListener(this);
    pluginImage.setOnTouchListener(this);
    moreImage.setOnTouchListener(this);
    this.setOnTouchListener(this);
    // the layout's own handling takes each touch (see onTouch), so a finger's gesture goes on to its end
    this.setClickable(true);

    // Built only by the first instance; later buttons reuse it, so a window position from an
    // earlier drag carries over. The window starts 16 px from the top left, and the flags let
    // touches outside it reach the windows below while it never takes key focus.
    if (layoutParams == null) {
      layoutParams = new WindowManager.LayoutParams();
      layoutParams.type = WindowManager.LayoutParams.TYPE_PRIORITY_PHONE;
      layoutParams.format = PixelFormat.RGBA_8888;
      layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL
          | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
      layoutParams.gravity = Gravity.LEFT | Gravity.TOP;
      layoutParams.x = 16;
      layoutParams.y = 16;
      layoutParams.width = view.getLayoutParams().width;
      layoutParams.height = view.getLayoutParams().height;
    }

    // The flag starts false, so this call shows the icons and sets expanded to true before the
    // whole view is hidden; the next toggle, from hide, a tap or showDialog, collapses them.
    toggleExpand();
    setVisibility(View.GONE);
    setBackgroundColor(android.R.color.transparent);

  }

  /**
   * @param tab
   *          tab to show
   */
  private void showDialog(int tab) {

    // Toggles the icons and hides the button while the dialog is on screen; tab picks the dialog
    // page, and app fills its tab buttons and grid.
    toggleExpand();
    setVisibility(View.GONE);

    CenterDialog centerDiag = FloatWindowManager.showCenterDialog(
        this, entity);
    centerDiag.showTab(tab);
    centerDiag.updateTabButtons(app);
    centerDiag.refreshGridItems(app);
  }

  /**
   * @return layout params
   */
  public static WindowManager.LayoutParams getWindowParams() {
    return layoutParams;
  }

  /**
   * toggle expand collapse
   */
  private void toggleExpand() {

    // Expanding always shows the memory and more icons, and shows the guide, plugin and gift icons
    // only for a positive count; a null app hides those three.
    if (!expanded) {
      // guide count?
      if (app != null && app.guideCount.intValue() > 0) {
        guideImage.setVisibility(View.VISIBLE);
      } else {
        guideImage.setVisibility(View.GONE);
      }
      moreImage.setVisibility(View.VISIBLE);
      memclearImage.setVisibility(View.VISIBLE);

      if (app != null && app.pluginCount.intValue() > 0) {
        pluginImage.setVisibility(View.VISIBLE);
      } else {
        pluginImage.setVisibility(View.GONE);
      }

      if (app != null && app.giftCount.intValue() > 0) {
        giftImage.setVisibility(View.VISIBLE);
      } else {
        giftImage.setVisibility(View.GONE);
      }

      mainImage.setBackgroundResource(R.drawable.float_circle_normal_selector);

      expanded = true;

    } else {
      guideImage.setVisibility(View.GONE);
      moreImage.setVisibility(View.GONE);
      memclearImage.setVisibility(View.GONE);
      pluginImage.setVisibility(View.GONE);
      giftImage.setVisibility(View.GONE);

      mainImage.setBackgroundResource(R.drawable.float_circle_normal);

      expanded = false;
    }
  }

  /**
   * update the notification badges
   * @param myapp new AppPojo data
   */
  public final void updateBadges(AppPojo myapp) {
    // The pojo is kept even when collapsed so the next expand uses it; when expanded its counts
    // are read at once, so myapp must not be null then.
    this.app = myapp;
    if (expanded) {
      moreImage.setVisibility(View.VISIBLE);
      memclearImage.setVisibility(View.VISIBLE);

      if (app.pluginCount.intValue() > 0) {
        pluginImage.setVisibility(View.VISIBLE);
      } else {
        pluginImage.setVisibility(View.GONE);
      }
      if (app.giftCount.intValue() > 0) {
        giftImage.setVisibility(View.VISIBLE);
      } else {
        giftImage.setVisibility(View.GONE);
      }
      if (app.guideCount.intValue() > 0) {
        guideImage.setVisibility(View.VISIBLE);
      } else {
        guideImage.setVisibility(View.GONE);
      }
    }
  }

  /** @return is button visible */
  public final boolean isButtonVisible() {
    return getVisibility() == View.VISIBLE;
  }

  /** hide the button */
  public final void hide() {
    // Toggles rather than collapses, so this collapses only when the icons are expanded; on a
    // collapsed button it expands them while hiding it.
    toggleExpand();
    setVisibility(View.GONE);
  }

  /** show the button */
  public final void show() {
    setVisibility(View.VISIBLE);
  }

  /**
   * release the cache for drawing *
   */
  public final void releaseCache() {
    destroyDrawingCache();
  }

  /**
   * Set screenshot mode
   */
  public final CircleButton setPhotoMode() {
    // Switches the main image to the photo icon and hides every shortcut; with mode 2, a tap on
    // the main image goes to clickListener instead of toggling. Returns this for chaining.
    mode = 2;
    if (mainImage != null) {
      mainImage.setImageResource(R.drawable.float_circle_photo);
      guideImage.setVisibility(View.GONE);
      memclearImage.setVisibility(View.GONE);
      moreImage.setVisibility(View.GONE);
      pluginImage.setVisibility(View.GONE);
      giftImage.setVisibility(View.GONE);
    } else if (mainImage != null) {
      mainImage.setImageResource(R.drawable.float_circle_normal);
      if (app != null) {
        updateBadges(app);
      }
    }
    return this;
  }

  @Override
  public boolean onTouch(View v, MotionEvent event) {
    // Every icon and the layout itself send their events here, so v tells which icon was hit.
    switch (event.getAction()) {
    case MotionEvent.ACTION_DOWN:
      touchOffsetX = event.getX(); // 当手指按下的时候
      touchOffsetY = event.getY();
      downRawX = event.getRawX();
      downRawY = event.getRawY() - 0;
      rawX = event.getRawX();
      rawY = event.getRawY() - 0;
      break;
    case MotionEvent.ACTION_MOVE:
      rawX = event.getRawX();
      rawY = event.getRawY() - 0;
      // judge whether dragging action by threshold
      dragging = (Math.abs(rawX - downRawX) >= 8)
          || (Math.abs(rawY - downRawY) >= 8);

      if (dragging) {
        // The window's top left becomes the raw point minus the down offset, e.g. raw (300, 500)
        // with offset (20, 30) places it at (280, 470).
        layoutParams.x = (int) (rawX - touchOffsetX);
        layoutParams.y = (int) (rawY - touchOffsetY);
        windowManager.updateViewLayout(this, layoutParams);
      }
      break;
    case MotionEvent.ACTION_UP:
      // Only a gesture whose last move stayed inside the threshold counts as a tap.
      if (!dragging) {
        switch (v.getId()) {
        case R.id.main_img:
          MobclickAgent.onEvent(context, "window_buoy");
          // my app click
          if (mode == 1) {

            // With an app loaded and nothing to show (no guides, no plugins, and either no user
            // logged in or no gifts), the settings tab opens instead of an empty expansion; e.g.
            // guideCount 0, pluginCount 0 and giftCount 2 while logged out still opens it. A null
            // app always toggles.
            if (app != null && app.guideCount.intValue() == 0
                && (!GuideMasterApp.getInstance().isLoggedIn() || app.giftCount.intValue() == 0)
                && app.pluginCount.intValue() == 0) {
              // open settings
              showDialog(3);
            } else {
              toggleExpand();
            }
          } else if (mode == 2) {
            if (clickListener != null) {
              clickListener.onClick(this);
            }
          }
          break;
        // Each shortcut logs its own analytics event; plugin, gift, guide and more open dialog
        // tabs 2, 1, 0 and 3.
        case R.id.plugin_image:
          MobclickAgent
              .onEvent(context, "window_boxs");

          showDialog(2);
          break;
        case R.id.gift_image:
          MobclickAgent
              .onEvent(context, "window_gift");

          showDialog(1);

          break;
        case R.id.guide_image:
          MobclickAgent
              .onEvent(context, "window_guiedelook");

          showDialog(0);
          break;
        case R.id.memclear_image:
          MobclickAgent
              .onEvent(context, "window_ram");

          // Memory cleaning needs no dialog, so the icons are only collapsed and the button stays
          // visible.
          DeviceUtil.cleanMemory(context);
          toggleExpand();
          break;
        case R.id.more_image:
          MobclickAgent
              .onEvent(context, "window_more");

          showDialog(3);
          break;
        default:
          break;
        }
      }

      // Reset on every lift so the next gesture starts as a tap.
      dragging = false;
      break;
    default:
      break;
    }
    // Passes the event to the layout's own touch handling, whose result becomes the return value.
    return super.onTouchEvent(event);
  }
  
  /**
   * Overrides the View method, so the listener is only stored and is called from onTouch in photo
   * mode.
   */
  @Override
  public void setOnClickListener(OnClickListener clickListener) {
    this.clickListener = clickListener;
  }
}
