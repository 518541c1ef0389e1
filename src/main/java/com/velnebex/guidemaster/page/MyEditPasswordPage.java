/*
 * Lets a signed-in user change their password. onCreate shows the form and wires the reset button.
 * onClick checks the three fields and, if they pass, sends a ResetUserPinRequest. The request's
 * callback posts a Message to the inherited handler, and handleMessage turns that Message into a
 * toast. A Message with what 0 marks a reset result: arg1 0 means success and arg1 1 means
 * failure, with the exception in obj. Checking stops at the first field that fails, so each tap
 * shows at most one field error.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.request.ResetUserPinRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.util.Md5Util;

public class MyEditPasswordPage extends BaseActivity {
    private final int initialMode = 0;
    private final int defaultMode = 0;
    private final int alternateMode = 1;
    private EditText oldPwdField;
    private EditText newPwdField;
    private EditText confirmPwdField;
    private Button resetButton;

    @Override
    public boolean handleMessage(Message msg) {
        // Only what 0 is handled, and arg1 picks the outcome set by the callbacks in onClick.
        // Returning false leaves the message unconsumed.
        switch (msg.what) {
            case 0:
                // Runs for both success and failure, so the progress shown by showDownloadProgress
                // in onClick is closed before either toast appears.
                hideProgressDialog();
                switch (msg.arg1) {
                    case 0:
                        Toast.makeText(this,
                                getString(R.string.account_reset_pwd_success), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 1:
                        // A StatusException's own message is shown as is; any other exception
                        // falls back to the generic failure string.
                        if (msg.obj instanceof StatusException) {
                            Toast.makeText(this, ((StatusException) msg.obj).getMessage(),
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.account_reset_pwd_fail), Toast.LENGTH_SHORT)
                                    .show();
                        }
                        break;

                    default:
                        break;
                }
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            case R.id.reset_button:
                // The checks form one else-if chain in a fixed order, so a field is checked only
                // once every earlier check has passed. For example, old "abc123" with new "abc12"
                // stops at the length rule. A new password equal to the old one stops at
                // error_pwd_same before the confirm field is read.
                boolean allDataValid = true;
                if (oldPwdField.getText().toString().length() == 0) {
                    allDataValid = false;
                    oldPwdField.setError(getString(R.string.error_old_pwd_null));
                    oldPwdField.requestFocus();
                } else if (newPwdField.getText().toString().length() == 0) {
                    allDataValid = false;
                    newPwdField.setError(getString(R.string.error_new_pwd_null));
                    newPwdField.requestFocus();
                } else if (newPwdField.getText().toString().length() < 6) {
                    allDataValid = false;
                    newPwdField.setError(getString(R.string.error_pwd_too_simple));
                    newPwdField.requestFocus();
                } else if (oldPwdField.getText().toString()
                        .equals(newPwdField.getText().toString())) {
                    allDataValid = false;
                    newPwdField.setError(getString(R.string.error_pwd_same));
                    newPwdField.requestFocus();
                } else if (confirmPwdField.getText().toString().length() == 0) {
                    allDataValid = false;
                    confirmPwdField.setError(getString(R.string.error_confirm_pwd_null));
                    confirmPwdField.requestFocus();
                } else if (!confirmPwdField.getText().toString()
                        .equals(newPwdField.getText().toString())) {
                    allDataValid = false;
                    confirmPwdField.setError(getString(R.string.error_pwd_different));
                    confirmPwdField.requestFocus();
                }
                // Both passwords are set on the request as their Md5Util.md5 values, not as the
                // typed text.
                if (allDataValid) {
                    showDownloadProgress(false);
                    ResetUserPinRequest request = new ResetUserPinRequest();
                    request.typedParam()
                            .setNewPwd(
                                    Md5Util.md5(newPwdField.getText().toString()))
                            .setOldPwd(Md5Util.md5(oldPwdField
                                    .getText().toString()));
                    // Each callback only builds a Message and sends it through handler, which
                    // leaves the dialog and toast work to handleMessage. onError also logs the
                    // exception's message through CrashLogger.
                    request.send(new Callback<BasePojo>() {
                        @Override
                        public final void onSuccess(BasePojo request) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 0;
                            msg.obj = request;
                            handler.sendMessage(msg);

                        }

                        @Override
                        public final void onError(Exception e) {
                            Message msg = new Message();
                            msg.what = 0;
                            msg.arg1 = 1;
                            msg.obj = e;
                            handler.sendMessage(msg);
                            CrashLogger.logError("reset pwd server error:" + e.getMessage());
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title is the app name followed directly by the page title, with no separator between
        // them.
        String s = GuideMasterApp.getInstance().getResources().getString(R.string.app_name)
                + GuideMasterApp
                .getInstance()
                .getResources()
                .getString(R.string.page_title_my_edit_pwd);
        // Only one header image button is set, the back icon. Its click reaches onClick as
        // first_mixed_btn.
        showPageWithLayoutId(s, R.layout.main_my_edit_password,
                new int[]{
                        R.drawable.go_back_selector,
                	});

        // onClick reads these three fields, so they are looked up here before the reset button is
        // wired to this activity.
        oldPwdField = (EditText) findViewById(R.id.old_pwd_editText);
        newPwdField = (EditText) findViewById(R.id.new_pwd_editText);
        confirmPwdField = (EditText) findViewById(R.id.confirm_pwd_editText);

        resetButton = (Button) findViewById(R.id.reset_button);
        resetButton.setOnClickListener(this);
    }

}
