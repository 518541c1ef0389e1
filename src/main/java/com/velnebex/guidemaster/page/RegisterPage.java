/*
 * Runs the account sign-up screen: it checks the typed email, phone and password, asks the user to
 * confirm the email, then sends a registration request with an MD5 digest of the password. The
 * request callbacks never touch the UI themselves; they post a Message to the page handler.
 * handleMessage then saves the new user, broadcasts the state change and shows a result dialog.
 * That dialog's button closes the page only when the last result was a success, which it learns
 * from the shared closePageOnConfirm flag.
 */
package com.velnebex.guidemaster.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.RegisterUserInfoRequest;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.AttentionDialog;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.EmailAutoCompleteTextView;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.Md5Util;
import com.umeng.analytics.MobclickAgent;

public class RegisterPage extends BaseActivity {

	Button registerButton;
	private EmailAutoCompleteTextView emailEdit;
	private EditText passwordEdit;
	private EditText confirmPasswordEdit;
	private EditText phoneEdit;
	private RadioGroup genderGroup;
	private RadioButton otherRadio;
	private CheckBox agreeCheck;
	private TextView protocolText;
	
	/**
	 * The single result dialog in use; each call to showResultDialog replaces it, and onDestroy
	 * dismisses whatever is left.
	 */
	private AttentionDialog resultDialog;
	/**
	 * Set by handleMessage just before the result dialog is shown: true after success, false after
	 * an error. The dialog button reads it to decide whether to close the page.
	 */
	private boolean closePageOnConfirm;

	/**
	 * Dismisses any earlier dialog first, so only one result dialog is on screen at a time. It
	 * returns the new dialog unshown, so the caller must call show().
	 */
	private AttentionDialog showResultDialog(String title ,String cContext, String Button){
		if(resultDialog != null){
			resultDialog.dismiss();
		}
		resultDialog = new AttentionDialog(this, false);
		resultDialog.setTitleText(title)
		.setContentText(cContext)
		.setCancelButton(Button,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// On success, pressing the button also broadcasts the close-page action to
						// other local receivers and finishes this page.
						if (closePageOnConfirm) {
							Intent localIntent = new Intent("local.CLOSE_PAGE_ACTION");
							LocalBroadcastManager.getInstance(RegisterPage.this).sendBroadcast(localIntent);
							finish();
						}
						resultDialog.hide();
					}
				});
		return resultDialog;
		
	}
	
	/**
	 * Values carried in Message.arg1 with what == 0, set by the registration callbacks in onClick.
	 */
	private final int resultNone = 0;
	private final int resultSuccess = 6;
	private final int resultError = 7;
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 0:
			hideProgressDialog();
			switch (msg.arg1) {
			case resultSuccess:
				// The returned user is stored, and the state-change broadcast sent, only when no
				// one is logged in yet. An existing session is kept as it is, but the success
				// dialog still appears.
				if(!GuideMasterApp.getInstance().isLoggedIn()){
					UserPojo user = (UserPojo) msg.obj;
					AvatarHelper.saveUser(user);
	                Intent intent = new Intent("local.USER_STATE_CHANGE_ACTION");
	                LocalBroadcastManager.getInstance(RegisterPage.this).sendBroadcast(intent);
				}
				closePageOnConfirm = true;
				// The page may already be finishing when the network reply arrives, and showing a
				// dialog then is skipped.
				if (!isFinishing()) 
				showResultDialog(getText(R.string.account_register_success).toString(),
						getText(R.string.account_account).toString() 
						+ 	emailEdit.getText().toString(), getText(
								R.string.control_confirm).toString()).show();
				break;
			case resultError:
				closePageOnConfirm = false;
				if (!isFinishing()){
					// A StatusException carries a message that is shown as it is. Any other error
					// is reported as either no network or server down, depending on the device's
					// network state at that moment.
					if(msg.obj instanceof StatusException){
						if (!isFinishing())
						showResultDialog(getText(R.string.account_register_fail).toString(), 
								((Exception) msg.obj).getMessage()
								, getText(R.string.control_cancel).toString()).show();
					} else {
						if (!isFinishing()){
							String message;
							if(!DeviceUtil.isNetworkAvailable()){
								message = GuideMasterApp.getInstance().getResources().getString(R.string.state_network_unavailable);
							} else {
								message = GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down);
							}
							showResultDialog(getText(R.string.account_register_fail).toString(), 
									message
									, getText(R.string.control_cancel).toString()).show();
						}
					}
				}
				break;
			default:
				break;
			}
			break;

		default:
			break;
		}
		return false;
	}
	
	/**
	 * MD5 digest of the password from the last confirmed submission; it is set in the confirm
	 * listener and sent as the pwdEncrypt parameter.
	 */
	String encryptedPassword;
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.register_btn:
			MobclickAgent.onEvent(this, "register_button");
			boolean nextStep = false;
			// The checks run in order, and only the first failing field gets an error and focus.
			// For example, a bad email hides any password problem until the email is fixed.
			if (emailEdit.isInvalidEmail()) {
				emailEdit.setError(getString(R.string.error_email_format_not_match));
				emailEdit.requestFocus();
			} else if(phoneEdit.getText().toString().length()!=0 && phoneEdit.getText().toString().length()<11){
				phoneEdit.setError(getText(R.string.error_phone_not_match));
				phoneEdit.requestFocus();
			} else if (passwordEdit.getText().toString().length() == 0){
				passwordEdit.setError(getText(R.string.error_password_null));
				passwordEdit.requestFocus();
			} else if (passwordEdit.getText().toString().length() < 6){
				passwordEdit.setError(getText(R.string.error_pwd_too_simple));
				passwordEdit.requestFocus();
			} else if (confirmPasswordEdit.getText().toString().length() == 0){
				confirmPasswordEdit.setError(getString(R.string.error_confirm_pwd_null));
				confirmPasswordEdit.requestFocus();
			} else if (!confirmPasswordEdit.getText().toString().equals(passwordEdit.getText().toString())){
				confirmPasswordEdit.setError(getString(R.string.error_pwd_different));
				confirmPasswordEdit.requestFocus();
			} else {
				nextStep = true;
			}
			// Even after all checks pass, nothing is sent until the user confirms the email in
			// this dialog.
			if (nextStep) {
				new ConfirmDialog(this)
				.setTitleText(GuideMasterApp.getInstance().getResources().getString(R.string.dialog_title_confirm_email))
				.setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.account_email) + ": " + emailEdit.getText())
				.setConfirmListener(new DialogInterface.OnClickListener(){
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog shown here is closed by handleMessage when the
						// callback's message arrives.
						showDownloadProgress(false);
						
						final String loginName = emailEdit.getText().toString();
						RegisterUserInfoRequest registerRequest = new RegisterUserInfoRequest();
						
						String loginEmail = loginName;
						registerRequest.typedParam().setAccountName(loginEmail);
						encryptedPassword = Md5Util.md5(passwordEdit.getText().toString());
						registerRequest.typedParam().setPwdEncrypt(encryptedPassword);
						// The nickname is the part of the email before '@', cut to 20 characters.
						// For example, a 25-character local part keeps its first 20.
						String nickName = loginEmail.substring(0, loginEmail.indexOf("@"));
						if (nickName.length() > 20) {
							nickName = nickName.substring(0, 20);
						}
						registerRequest.typedParam().setNickName(nickName);
						registerRequest.typedParam().setBindPhone(phoneEdit.getText().toString());
						// GENDER_OTHER is used when neither the male nor the female button is
						// checked; that matches the default selection set in onCreate.
						int gender = UserPojo.GENDER_OTHER;
						switch(genderGroup.getCheckedRadioButtonId()){
						case R.id.male_radio:
							gender = UserPojo.GENDER_MALE;
							break;
						case R.id.female_radio:
							gender = UserPojo.GENDER_FEMALE;
							break;
						}
						registerRequest.typedParam().setGender(gender);

						// Both outcomes are posted to the handler as what == 0 messages, so
						// dialogs and saved state are handled in one place.
						registerRequest.send(new Callback() {			
							@Override
							public void onSuccess(BasePojo result) {
									UserPojo user = ((UserPojo) result);
									
									Message msg = new Message();
									msg.what = 0;
									msg.arg1 = resultSuccess;
									msg.obj = user;
									handler.sendMessage(msg);
							}

							@Override
							public void onError(Exception error) {
								Message msg = new Message();
								msg.what = 0;
								msg.arg1 = resultError;
								msg.obj = error;
								handler.sendMessage(msg);
							}
						});
					}
					
				}).show();
			}
			
			
			break;
		case R.id.first_mixed_btn:
			finish();
			break;
		case R.id.protocol_text:
			// Opens the service clause page in the web viewer, titled with the link's own text.
			PageNavigator.openWebApp(this, protocolText.getText().toString(), UriBuilder.buildUri(this, "service-clause"));
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPageWithLayoutId(GuideMasterApp.getInstance()
				.getResources().getString(R.string.page_title_register),
				R.layout.main_register, new int[] { R.drawable.go_back_selector });

		emailEdit = (EmailAutoCompleteTextView) findViewById(R.id.account_name);
		passwordEdit = (EditText) findViewById(R.id.pwd_edit);
		confirmPasswordEdit = (EditText) findViewById(R.id.confirm_pwd_edit);
		phoneEdit = (EditText) findViewById(R.id.bind_phone_editText);
		genderGroup = (RadioGroup) findViewById(R.id.gender_radioGroup);
		otherRadio = (RadioButton) findViewById(R.id.other_radio);
		// Checking "other" up front makes the gender group start with a selection.
		otherRadio.setChecked(true);
		registerButton = (Button) findViewById(R.id.register_btn);
		registerButton.setOnClickListener(this);
		protocolText = (TextView) findViewById(R.id.protocol_text);
		protocolText.setOnClickListener(this);
		agreeCheck = (CheckBox) findViewById(R.id.is_agree_check);
		// registering is only possible once the protocol is accepted
		agreeCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The register button follows the agreement box, so unticking it disables
				// registration again.
				registerButton.setEnabled(isChecked);
				
			}		
		});

	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		if(resultDialog != null){
			resultDialog.dismiss();
		}
	}

}
