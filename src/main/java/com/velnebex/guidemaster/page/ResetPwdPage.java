/*
 * Resets an account password using a phone verification code: the user asks for a code, then
 * submits the phone, the code and the new password typed twice. onClick checks the input and sends
 * either a SendVerificationCodeRequest or a ResetUserPinByMobileRequest. Their callbacks do not
 * touch views directly. They pass results back through the handler, either as a Message read by
 * handleMessage or as posted Runnables. The countdown field and countdownTask are shared state
 * that keep the get-code button disabled for sixty ticks after a code is sent. A text link opens
 * FindPasswordDialog, which onDestroy dismisses.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.request.ResetUserPinByMobileRequest;
import com.velnebex.guidemaster.io.remote.promise.request.SendVerificationCodeRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.FindPasswordDialog;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.util.Md5Util;

public class ResetPwdPage extends BaseActivity {
    private EditText phoneInput;
    private EditText codeInput;
    private EditText pwdInput;
    private EditText confirmPwdInput;
    private TextView emailAccountText;
    /**
     * Every reset result uses what = 0 and is told apart by arg1. These are final ints with
     * constant initializers, so they are compile-time constants and can serve as case labels in
     * handleMessage.
     */
    private final int resultWhatCode = 0;
    private final int resultSuccessCode = resultWhatCode + 0;
    private final int resultFailureCode = resultWhatCode + 1;
    Button getCodeButton;
    /**
     * Seconds left before the get-code button can be used again. It is decremented after each
     * label is drawn and set back to 60 when it reaches 0.
     */
    int countdown = 60;
    /**
     * Runs once per second through the handler. onSuccess shows 60 and leaves 59, so this task
     * draws 59 down to 1. At 0 it restores the plain label, re-enables the button and stops
     * rescheduling itself.
     */
    Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            if (countdown > 0) {
                getCodeButton.setText(getString(R.string.control_get_again, countdown--));
                handler.postDelayed(countdownTask, 1000);
            } else {
                countdown = 60;
                getCodeButton.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_get_code));
                getCodeButton.setEnabled(true);
            }
        }
    };
    private FindPasswordDialog dialog;

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case resultWhatCode:
                hideProgressDialog();
                switch (msg.arg1) {
                    case resultSuccessCode:
                        Toast.makeText(this, getString(R.string.account_reset_pwd_success), Toast.LENGTH_SHORT).show();
                        // On success the page closes.
                        ResetPwdPage.this.finish();
                        break;
                    case resultFailureCode:
                        if( msg.obj instanceof  StatusException){
                            Toast.makeText(this,((StatusException)msg.obj).getMessage(),Toast.LENGTH_SHORT).show();
                        }else {
                            Toast.makeText(this, getString(R.string.account_reset_pwd_fail), Toast.LENGTH_SHORT).show();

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
            // Submit runs its checks in this order and stops at the first failure, which gets an
            // error marker and focus: empty password, empty confirmation, mismatch, empty phone,
            // empty code. Unlike the get-code branch, this branch does not check the phone's
            // format.
            case R.id.second_mixed_btn:
                if (TextUtils.isEmpty(pwdInput.getText().toString())) {
                    pwdInput.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_password_null));
                    pwdInput.requestFocus();
                } else if (TextUtils.isEmpty(confirmPwdInput.getText().toString())) {
                    confirmPwdInput.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_password_null));
                    confirmPwdInput.requestFocus();
                }else if(!pwdInput.getText().toString().equals(confirmPwdInput.getText().toString())){
                    pwdInput.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_pwd_different));
                    pwdInput.requestFocus();
                } else if (TextUtils.isEmpty(phoneInput.getText().toString())) {
                    phoneInput.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_phone_null));
                    phoneInput.requestFocus();
                } else if (TextUtils.isEmpty(codeInput.getText().toString())) {
                    codeInput.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_code_null));
                    codeInput.requestFocus();
                }  else {
                    // This progress dialog is hidden only in handleMessage, so both callbacks
                    // below must post a resultWhatCode message.
                    showDownloadProgress(false);
                    ResetUserPinByMobileRequest resetRequest = new ResetUserPinByMobileRequest();
                    resetRequest.typedParam().setVerificationCode(codeInput.getText().toString());
                    resetRequest.typedParam().setMobile(phoneInput.getText().toString());
                    // The new password goes into the request only after passing through
                    // Md5Util.md5, never as typed.
                    resetRequest.typedParam().setNewPwd(Md5Util.md5(pwdInput.getText().toString()));
                    resetRequest.send(new Callback() {
                        @Override
                        public void onSuccess(BasePojo b1) {
                            // The callbacks build a Message and hand it to the handler instead of
                            // showing toasts themselves.
                            Message msg = new Message();
                            msg.what = resultWhatCode;
                            msg.arg1 = resultSuccessCode;
                            msg.obj = b1;
                            handler.sendMessage(msg);
                        }

                        @Override
                        public void onError(Exception e) {
                            Message msg = new Message();
                            msg.what = resultWhatCode;
                            msg.arg1 = resultFailureCode;
                            msg.obj = e;
                            handler.sendMessage(msg);
                            // Logging happens after the message is queued, so an exception while
                            // logging cannot leave the progress dialog open.
                            CrashLogger.logError("reset pwd server error:" + e.getMessage());
                        }
                    });
                }
                break;
            case R.id.first_mixed_btn:
                // Cancels the reset and hides the soft keyboard.
                finish();
                KeyboardUtil.hideKeyboard(this);
                break;
            case R.id.get_code_btn:
                String phone = phoneInput.getText().toString();
                if (TextUtils.isEmpty(phone)) {
                    phoneInput.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_phone_null));
                    phoneInput.requestFocus();
                } else if (!(TextUtils.isDigitsOnly(phone)&& phone.length()==11)) {
                    phoneInput.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_phone_wrong));
                    phoneInput.requestFocus();
                }else{
                    SendVerificationCodeRequest codeRequest=new SendVerificationCodeRequest();
                    codeRequest.getRequestParam().setMobile(phoneInput.getText().toString());
                    codeRequest.getRequestParam().setType(3);
                    codeRequest.send(new Callback() {
                        @Override
                        public void onSuccess(BasePojo b) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The button is disabled and shows 60 only after the server
                                    // accepts the request, so a failed send leaves it clickable
                                    // for another try.
                                    getCodeButton.setEnabled(false);
                                    getCodeButton.setText(getString(R.string.control_get_again,countdown--));
                                    handler.postDelayed(countdownTask,1000);
                                }
                            });
                        }

                        @Override
                        public void onError(final Exception e) {
                            CrashLogger.logError("send code error:" + e.getMessage());
                            // Only StatusException messages reach the user; other failures are
                            // only logged.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if(e instanceof StatusException){
                                        Toast.makeText(ResetPwdPage.this, e.getMessage(), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                        }
                    });
                }
                break;
            case R.id.email_account_text:
                // Avoids showing a dialog on a window that is already closing.
                if(!isFinishing()) {
                    dialog = new FindPasswordDialog(this);
                    dialog.show();
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the title and layout with a back icon and a submit label. Only the get-code button
        // and the email text get click listeners in this method.
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.control_reset_pwd),
                R.layout.main_reset_pwd, new int[]{R.drawable.go_back_selector, R.string.control_submit});
        phoneInput = (EditText) findViewById(R.id.phone_et);
        codeInput = (EditText) findViewById(R.id.code_et);
        getCodeButton = (Button) findViewById(R.id.get_code_btn);
        pwdInput = (EditText) findViewById(R.id.pwd_et);
        confirmPwdInput = (EditText) findViewById(R.id.confirm_pwd_et);
        emailAccountText = (TextView) findViewById(R.id.email_account_text);
        getCodeButton.setOnClickListener(this);
        emailAccountText.setOnClickListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Dismisses the dialog if one was ever opened, so it does not outlive the activity.
        if(dialog!=null) {
            dialog.dismiss();
        }
    }
}
