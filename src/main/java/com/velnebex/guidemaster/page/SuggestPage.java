/*
 * Lets a user send feedback text with an optional email address and phone number. The submit
 * button follows the text length, and onClick checks the optional fields before building and
 * sending the request. The request callback posts one message to the shared handler, which hides
 * the progress dialog and toasts the outcome.
 */
package com.velnebex.guidemaster.page;

import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.request.SubmitSuggestRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.widget.EmailAutoCompleteTextView;
import com.velnebex.guidemaster.util.DeviceUtil;

public class SuggestPage extends BaseActivity {
    private EditText suggestEdit;
    private EmailAutoCompleteTextView emailEdit;
    private EditText phoneEdit;
    Button submitButton;
    private GuideMasterApp app;

    /**
     * msg.what for the submit result; arg1 carries one of the two result codes below.
     */
    private final int msgSuggestResult = 0;

    private final int resultSuccess = 5;
    private final int resultFailure = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(getString(R.string.page_title_suggest), R.layout.main_suggest, new int[] { R.drawable.go_back_selector });

        suggestEdit = (EditText) findViewById(R.id.suggest_edit);
        emailEdit = (EmailAutoCompleteTextView) findViewById(R.id.email_textView);
        phoneEdit = (EditText) findViewById(R.id.phone_edit);
        submitButton = (Button) findViewById(R.id.submit_button);
        submitButton.setOnClickListener(this);
        
        suggestEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// The button is enabled once the feedback text reaches 3 characters: "ab" leaves
				// it disabled, "abc" enables it.
				if (s.length() >= 3) {
					submitButton.setEnabled(true);
				} else {
					submitButton.setEnabled(false);
				}
			}
		});

        app = GuideMasterApp.getInstance();
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        	case msgSuggestResult:
        		// The progress dialog is hidden before either toast, so it closes on both
        		// outcomes.
        		hideProgressDialog();
        		
        		switch (msg.arg1) {
                case resultSuccess:
                	Toast.makeText(SuggestPage.this, getText(R.string.state_send_message_success), Toast.LENGTH_SHORT).show();
                	break;
                case resultFailure:
                	// A failure shows network-unavailable when there is no connection and
                	// server-is-down otherwise.
                	if (!DeviceUtil.isNetworkAvailable()) {
                		Toast.makeText(SuggestPage.this, getText(R.string.state_network_unavailable), Toast.LENGTH_SHORT).show();
                	} else {
	                	Toast.makeText(SuggestPage.this, getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                	}
                	break;
        		}
        		break;
            default:
                break;
        }
        return super.handleMessage(msg);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submit_button:
                // The phone number is optional, but when present its length must be 11 to 15
                // characters; a 10-character entry is rejected and 13 passes. Only the length is
                // checked, not the characters.
                if (!TextUtils.isEmpty(phoneEdit.getText().toString())&& (phoneEdit.getText().toString().length() < 11 || phoneEdit.getText().toString().length() > 15) ) {
                    phoneEdit.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_phone_not_match));
                    phoneEdit.requestFocus();
                } else if (!TextUtils.isEmpty(emailEdit.getText()) && emailEdit.isInvalidEmail()){
                    emailEdit.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_email_format_not_match));
                    emailEdit.requestFocus();
                }else {
                		showDownloadProgress(false);
                    SubmitSuggestRequest submitSuggestRequest = new SubmitSuggestRequest();
                    submitSuggestRequest.getRequestParam();
                    
                    // The uid is added only for a logged-in user, and email and phone only when
                    // non-empty, so unused fields stay unset in the request.
                    if (app.isLoggedIn()) {
                    	submitSuggestRequest.getRequestParam().setUid(app.getCurrentUser().uid);
                    }
                    if (emailEdit.getText().length() != 0) {
                        submitSuggestRequest.getRequestParam().setEmail(emailEdit.getText().toString());
                    }
                    if (phoneEdit.getText().length() != 0) {
                        submitSuggestRequest.getRequestParam().setPhoneNumber(phoneEdit.getText().toString());
                    }
                    submitSuggestRequest.getRequestParam().setSuggest(suggestEdit.getText().toString());
                    // Device IMEI and model are always sent alongside the feedback text.
                    submitSuggestRequest.getRequestParam().setImei(DeviceUtil.getImei());
                    submitSuggestRequest.getRequestParam().setModel(Build.MODEL);
                    
                    // Both callbacks report through the handler, so the toasts run in
                    // handleMessage.
                    submitSuggestRequest.send(new Callback() {
						@Override
						public void onSuccess(BasePojo object) {
							Message msg = new Message();
                            msg.what = msgSuggestResult;
                            msg.arg1 = resultSuccess;
                            msg.obj = object;
                            
                            handler.sendMessage(msg);
						}
						
						@Override
						public void onError(Exception ex) {
							Message msg = new Message();
                            msg.what = msgSuggestResult;
                            msg.arg1 = resultFailure;
                            handler.sendMessage(msg);
                            
                            // 服务器错误
							CrashLogger.logError("submit suggest server error:" + ex.getMessage());
						}
					});
                }
                break;
            // The other title-bar button closes the page.
            case R.id.first_mixed_btn:
            	finish();
            	break;
            default:
                break;
        }
    }
}
