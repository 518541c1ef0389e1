/*
 * Shake screen: while the page is resumed, a detected shake sends a ShakeResultRequest, and its
 * callback hands the outcome to the page handler as a message. handleMessage hides the progress
 * dialog, then either vibrates and opens a chat with the returned user or shows an error toast
 * chosen by exception type and network state. Meanwhile two broadcasts keep newMsgCount and the
 * header notice icon current, and a short-lived popup appears when news arrives while the
 * remembered unread count was zero.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Message;
import android.os.Vibrator;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.request.ShakeResultRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.sensor.controller.UMShakeService;
import com.umeng.socialize.sensor.controller.impl.UMShakeServiceFactory;
import com.umeng.socialize.sensor.strategy.UMSensorStrategy;

public class ShakePage extends BaseActivity {

    private UMShakeService shakeService;
    /**
     * Unread total as last read from the app; the popup only appears when a news broadcast arrives
     * while this is 0.
     */
    private int newMsgCount;

    // message codes for the shake result handler
    private final int whatShakeResult = 0;
    /**
     * Codes carried in Message.arg1 under whatShakeResult; as constant variables they can serve as
     * case labels in handleMessage.
     */
    private final int codeShakeSuccess = 2;
    private final int codeShakeError = 3;
    PopupWindow newMsgPopup;

    public ShakePage() {
        // The service is obtained once at construction, so onResume and onPause register and
        // unregister on the same instance.
        shakeService = UMShakeServiceFactory.getShakeService("com.umeng.share");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(GuideMasterApp
                .getInstance().getResources().getString(R.string.page_title_shake),
                R.layout.main_shake,
                new int[] {});
        newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();

        // init popup window
        View popup = getLayoutInflater()
                .inflate(R.layout.popupwindow_new_msg_notice, null, true);
        // The popup is 60 dp wide and 37 dp high, converted to pixels, and the final true makes it
        // focusable.
        newMsgPopup = new PopupWindow(popup,
                DisplayUtil.dpToPx(this, 60),
                DisplayUtil.dpToPx(this, 37),
                true);

        newMsgPopup.setBackgroundDrawable(new BitmapDrawable());
        newMsgPopup.setOutsideTouchable(false);
        newMsgPopup.setAnimationStyle(R.style.PopupAnimationRight);

        registerUiReceiver("local.MYNEWS_CHANGE_ACTION");
        registerUiReceiver("local.UPDATE_NEW_MSG_COUNT_ACTION");
    }

    @Override
    protected final void handleBroadcast(Context context, Intent intent) {
        super.handleBroadcast(context, intent);
        String currentAction = intent.getAction();
        if ("local.MYNEWS_CHANGE_ACTION".equals(currentAction)) {
            // The popup appears only for the first news after the count was 0, and only if it is
            // not already showing. The count is then read again, so later news broadcasts only
            // refresh the icon until an update-count broadcast brings it back to 0.
            if (newMsgCount == 0) {
                // new message arrived, pop the popupWindow
                if (!newMsgPopup.isShowing()) {
                    // Anchored below the second header button, moved 41 dp to the left, with the
                    // vertical offset taken from a dimension resource.
                    newMsgPopup.showAsDropDown(findViewById(R.id.second_mixed_btn),
                            DisplayUtil.dpToPx(ShakePage.this, -41),
                            (int) getResources().getDimension(R.dimen.popupwindow_question_x_offset));

                    // After the delay from the integer resource, the popup is dismissed and the
                    // header icon is switched to match the current unread total.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            newMsgPopup.dismiss();
                            updateHeaderIcon();
                        }
                    }, getResources().getInteger(R.integer.new_msg_notice_show_time));
                }
                newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
            } else {
                // update icons
                updateHeaderIcon();
            }
        }

        if ("local.UPDATE_NEW_MSG_COUNT_ACTION".equals(currentAction)) {
            newMsgCount = GuideMasterApp.getInstance().getTotalUnreadCount();
        }
    }

    private void updateHeaderIcon() {
        // The header keeps the back button first and uses the dotted notice icon when the unread
        // total is above 0, the plain one otherwise.
        if (GuideMasterApp.getInstance().getTotalUnreadCount() > 0) {
            setImageButtons(new int[]{
                    R.drawable.go_back_selector,
                    R.drawable.header_notice_icon_dot_selector
            });
        } else {
            setImageButtons(new int[]{
                    R.drawable.go_back_selector,
                    R.drawable.header_notice_icon_selector
            });
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Unregistering on pause and registering again on resume means shakes are only detected
        // while the page is in the foreground.
        shakeService.unregisterShakeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        shakeService.registerShake(this, new UMSensorStrategy() {
            @Override
            public void shakeComplete() {
                // Each completed shake logs an event, shows the progress dialog and sends one
                // request; handleMessage hides the dialog.
                MobclickAgent.onEvent(ShakePage.this, "discovershake_shake");
                showDownloadProgress(false);
                ShakeResultRequest request = new ShakeResultRequest();
                request.send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo o) {
                        final UserPojo pojo = (UserPojo) o;

                        Message shakeResult = new Message();
                        shakeResult.what = whatShakeResult;
                        shakeResult.arg1 = codeShakeSuccess;
                        shakeResult.obj = pojo;

                        handler.sendMessage(shakeResult);
                    }

                    @Override
                    public void onError(Exception e) {
                        Message shakeResult = new Message();
                        shakeResult.what = whatShakeResult;
                        shakeResult.arg1 = codeShakeError;
                        // The exception travels in obj so handleMessage can choose a message by
                        // its type.
                        shakeResult.obj = e;

                        handler.sendMessage(shakeResult);
                    }
                });
            }
        });
        // Refreshed on every resume, because the unread total may have changed while the page was
        // paused.
        updateHeaderIcon();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.second_mixed_btn:
                // The second header button opens the index page; the case then falls into default,
                // which only breaks.
                PageNavigator.openIndex(this);
            default:
                break;
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case whatShakeResult:
                // The progress dialog is hidden only while the page is not finishing.
                if (!isFinishing()) {
                    hideProgressDialog();
                }
                switch (msg.arg1) {
                    case codeShakeSuccess:
                        // success
                        ((Vibrator) getApplication()
                                .getSystemService(Context.VIBRATOR_SERVICE))
                                .vibrate(new long[] {300, 100, 300, 100}, -1);
                        UserPojo pojo = (UserPojo) msg.obj;
                        PageNavigator.openShakeableChat(this, pojo);
                        break;
                    case codeShakeError:
                        // error occurs
                        Exception e = (Exception) msg.obj;
                        // A StatusException shows its own message; other errors show server-down
                        // when the network is available and network-unavailable when it is not.
                        if (e instanceof StatusException) {
                            Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        } else if (DeviceUtil.isNetworkAvailable()) {
                            Toast.makeText(this,
                                    GuideMasterApp.getInstance()
                                            .getResources().getString(R.string.state_server_is_down),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this,
                                    GuideMasterApp.getInstance()
                                    .getResources().getString(R.string.network_unavailable),
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;
                    default:
                        break;
                }
            default:
                break;
        }
        // Every message is passed on to the base class after any handling here.
        return super.handleMessage(msg);
    }
}
