/*
 * Collects the new password twice for a phone number passed in the "mobile" extra, validates it,
 * and sends a registration request carrying the MD5 of the password. The request callback only
 * packs its result into a MSG_REGISTER_DONE message, with CODE_REGISTER_SUCCESS or
 * CODE_REGISTER_FAIL in arg1 and the user or exception in obj. handleMessage then shows the
 * outcome on the UI thread. On success it saves the user, if none is logged in, and broadcasts the
 * state change. Confirming the success dialog closes the earlier pages and opens SubmitInfoPage.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.RegisterUserInfoRequest;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.Md5Util;
import com.umeng.analytics.MobclickAgent;

public class InputPasswordPage extends BaseActivity {
    /**
     * Value of msg.what for the single registration result message; the outcome itself travels in
     * arg1.
     */
    private final int MSG_REGISTER_DONE = 0;
    private final int CODE_REGISTER_SUCCESS = 6;
    private final int CODE_REGISTER_FAIL = 7;
    private String mobile;
    private EditText passwordEdit;
    private EditText confirmPasswordEdit;
    /**
     * At most one dialog is kept; showDialog dismisses the previous one and onDestroy dismisses
     * the last, so no window outlives the activity.
     */
    private AttentionDialog dialog;
    
    /**
     * Creates a non-cancelable dialog with one button and returns it unshown, so callers must call
     * show() themselves.
     */
    private AttentionDialog showDialog(String title, String message, String button, DialogInterface.OnClickListener listener) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = new AttentionDialog(this, false);

        dialog.setTitleText(title).setContentText(message).setCancelButton(button, listener);
        return dialog;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case MSG_REGISTER_DONE:
            // The progress indicator started in onClick is hidden for both outcomes, before the
            // result is examined.
            this.hideProgressDialog();
            switch (msg.arg1) {
            case CODE_REGISTER_SUCCESS:
                // The returned user is saved and a login broadcast sent only if no one is logged
                // in yet, so an existing session is left untouched.
                if (!GuideMasterApp.getInstance().isLoggedIn()) {
                    UserPojo userInfo = (UserPojo) msg.obj;
                    AvatarHelper.saveUser(userInfo);

                    LocalBroadcastManager.getInstance(InputPasswordPage.this).sendBroadcast(
                            new Intent("local.USER_STATE_CHANGE_ACTION"));
                }
                // Skipped while the activity is finishing, so no dialog is attached to a closing
                // window.
                if (!isFinishing()) {
                            showDialog(getText(R.string.account_register_success).toString(), getText(R.string.account_account)
                                    .toString()
                                    + mobile, getText(R.string.control_confirm).toString(),
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Context context = InputPasswordPage.this;
                                            // The close-page broadcast is sent before
                                            // SubmitInfoPage starts, and this page then finishes
                                            // itself.
                                            LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("local.CLOSE_PAGE_ACTION"));
                                            Intent intent = new Intent(context, SubmitInfoPage.class);
                                            intent.addFlags(65536);
                                            context.startActivity(intent);
                                            InputPasswordPage.this.finish();

                                        }
                                    }).show();
                }

                break;

            case CODE_REGISTER_FAIL:

                // The message shown is chosen in order: the server's StatusException text, then a
                // no-network notice, and otherwise a server-down notice.
                String content = "";
                if (msg.obj instanceof StatusException) {
                    content = ((StatusException) msg.obj).getMessage();
                } else if (!DeviceUtil.isNetworkAvailable()) {
                    content = GuideMasterApp.getInstance().getResources()
                            .getString(R.string.state_network_unavailable);
                } else {
                    content = GuideMasterApp.getInstance().getResources()
                            .getString(R.string.state_server_is_down);
                }

                if (!isFinishing()) {
                    showDialog(getText(R.string.account_register_fail).toString(), content,
                            getText(R.string.control_cancel).toString(),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The failure button only hides the dialog, so the user stays
                                    // here and can edit the password and submit again.
                                    InputPasswordPage.this.dialog.hide();
                                }
                            }).show();

                }

                break;

            }

            break;
        }

        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.first_mixed_btn:
            finish();

            break;
        case R.id.second_mixed_btn:
            boolean checkOk = true;
            // Checks run in order and stop at the first failure, so only one error shows at a
            // time; for example "abc12" has 5 characters and is rejected as too simple.
            if (passwordEdit.getText().toString().length() == 0) {
                checkOk = false;
                passwordEdit.setError(getText(R.string.error_password_null));
                passwordEdit.requestFocus();
            } else if (passwordEdit.getText().toString().length() < 6) {
                checkOk = false;
                passwordEdit.setError(getText(R.string.error_pwd_too_simple));
                passwordEdit.requestFocus();
            } else if (confirmPasswordEdit.getText().toString().length() == 0) {
                checkOk = false;
                confirmPasswordEdit.setError(getString(R.string.error_confirm_pwd_null));
                confirmPasswordEdit.requestFocus();
            } else if (!confirmPasswordEdit.getText().toString()
                    .equals(passwordEdit.getText().toString())) {
                checkOk = false;
                confirmPasswordEdit.setError(getString(R.string.error_pwd_different));
                confirmPasswordEdit.requestFocus();
            }

            if (checkOk) {
                MobclickAgent.onEvent(this, "register_passwordsubmit");
                showDownloadProgress(false);
                RegisterUserInfoRequest request = new RegisterUserInfoRequest();
                // Only the MD5 hex of the typed password goes into the request, together with the
                // phone number and type 2.
                String md5Password = Md5Util.md5(passwordEdit.getText().toString());
                request.typedParam().setPwdEncrypt(md5Password);
                request.typedParam().setBindPhone(mobile);
                request.typedParam().setType(2);
                request.send(new Callback() {

                    @Override
                    public void onSuccess(BasePojo data) {
                        UserPojo dto = (UserPojo) data;
                        Message msg = new Message();
                        msg.what = MSG_REGISTER_DONE;
                        msg.arg1 = CODE_REGISTER_SUCCESS;
                        msg.obj = dto;
                        handler.sendMessage(msg);
                    }

                    @Override
                    public void onError(Exception e) {
                        Message msg = new Message();
                        msg.what = MSG_REGISTER_DONE;
                        msg.arg1 = CODE_REGISTER_FAIL;
                        msg.obj = e;
                        handler.sendMessage(msg);
                    }
                });
            }

            break;
        }
    }

    @Override
    public void onCreate(Bundle arg0) {
        super.onCreate(arg0);
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.control_register),
                R.layout.main_input_password,
                new int[] { R.drawable.go_back_selector, R.string.control_complete });
        // The phone number comes from the starting intent and is used in the request and in the
        // success dialog text.
        mobile = getIntent().getStringExtra("mobile");
        passwordEdit = (EditText) findViewById(R.id.pwd_edit);
        confirmPasswordEdit = (EditText) findViewById(R.id.confirm_pwd_edit);

    }

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (dialog != null) {
			dialog.dismiss();
		}
	}
}
