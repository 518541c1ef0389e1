/*
 * Collects a phone number and an SMS verification code for a flow chosen by the "type" extra. Type
 * 0 registers: the user must agree to the service clause, the code is checked, and the user is
 * sent on to InputPasswordPage. Type 1 binds a phone. Any other value shows the rebind title, and
 * type 2 also asks for a password. onClick validates the fields before sending a request. Bind
 * results come back to handleMessage as message what 10, with arg1 set to MSG_SUCCESS or
 * MSG_FAILURE. Requesting a code starts a countdown on getCodeButton, driven by countdownTask
 * reposting itself on handler.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.BindUserMobileRequest;
import com.velnebex.guidemaster.io.remote.promise.request.CheckVerificationCodeRequest;
import com.velnebex.guidemaster.io.remote.promise.request.SendVerificationCodeRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.velnebex.guidemaster.util.Md5Util;
import com.umeng.analytics.MobclickAgent;

import java.io.Serializable;

public class VerifyPhonePage extends BaseActivity {

	/**
	 * arg1 values that separate the two bind outcomes inside a what 10 message.
	 */
	private final int MSG_SUCCESS = 20;
	private final int MSG_FAILURE = 21;
	/**
	 * Both starts a code request and shows the countdown while it is disabled.
	 */
	Button getCodeButton;
	EditText phoneEdit;
	private EditText codeEdit;
	/**
	 * protocolText and agreeCheckBox are looked up only when pageType is 0, and passwordEdit only
	 * when it is 2; otherwise they stay null, so any read must sit behind the matching pageType
	 * check.
	 */
	private TextView protocolText;
	private CheckBox agreeCheckBox;
	private EditText passwordEdit;
	/**
	 * Read from the "type" extra in onCreate; -1 when the extra is absent.
	 */
	int pageType;

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case 10: {
			switch (msg.arg1) {
			case MSG_SUCCESS: {
				// Only the bind flow broadcasts BIND_PHONE_SUCCESS_ACTION; the rebind flow just
				// shows its toast.
				if (pageType == 1) {
					Toast.makeText(
							this,
							GuideMasterApp
									.getInstance()
									.getResources()
									.getString(R.string.account_bind_success),
							Toast.LENGTH_SHORT).show();

					Serializable mediaTypeExtra = this.getIntent()
							.getSerializableExtra("media_type");
					// A missing media_type becomes -1 and is then left out of the broadcast.
					int mediaType = mediaTypeExtra == null ? -1
							: (Integer) mediaTypeExtra;

					Intent intent = new Intent("local.BIND_PHONE_SUCCESS_ACTION");
					if (mediaType != -1) {
						intent.putExtra("media_type", mediaType);
					}
					LocalBroadcastManager.getInstance(this).sendBroadcast(
							intent);

				} else {
					Toast.makeText(
							this,
							GuideMasterApp
									.getInstance()
									.getResources()
									.getString(
											R.string.account_rebind_phone_success),
							Toast.LENGTH_SHORT).show();
				}
				// obj holds the UserPojo from the bind callback; it is saved before listeners are
				// told the mobile changed.
				UserPojo userPojo = (UserPojo) msg.obj;
				AvatarHelper.saveUser(userPojo);

				LocalBroadcastManager.getInstance(this).sendBroadcast(
						new Intent("local.BIND_MOBILE_CHANGE_ACTION"));

				this.finish();
				KeyboardUtil.hideKeyboard(this);
				break;
			}
			case MSG_FAILURE: {
				Exception e = (Exception) msg.obj;
				// Server status messages are shown as they are; any other exception shows the
				// server-down text.
				if (e instanceof StatusException) {
					Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT)
							.show();
				} else {
					Toast.makeText(
							this,
							GuideMasterApp
									.getInstance()
									.getResources()
									.getString(
											R.string.state_server_is_down),
							Toast.LENGTH_SHORT).show();
				}
				break;
			}
			}
			break;
		}
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.first_mixed_btn: {
			finish();
			KeyboardUtil.hideKeyboard(this);
			break;
		}
		// Checks run in order: the flow-specific one (agreement for 0, password for 2), then
		// phone, then code. The first empty field gets an error and focus, and no request is sent.
		case R.id.second_mixed_btn: {
			if (pageType == 0) {
				if (!this.agreeCheckBox.isChecked()) {
					Toast.makeText(
							this,
							GuideMasterApp
									.getInstance()
									.getResources()
									.getString(
											R.string.account_please_agree),
							Toast.LENGTH_SHORT).show();
					return;
				}
			} else if (pageType == 2) {
				if (TextUtils.isEmpty(this.passwordEdit.getText().toString())) {
					this.passwordEdit
							.setError(GuideMasterApp
									.getInstance()
									.getResources()
									.getString(
											R.string.error_password_null));
					this.passwordEdit.requestFocus();
					return;
				}
			}

			// Only emptiness is checked here; the 11-digit rule is applied only when a code is
			// requested.
			if (TextUtils.isEmpty(this.phoneEdit.getText().toString())) {
				this.phoneEdit.setError(GuideMasterApp
						.getInstance()
						.getResources()
						.getString(R.string.error_phone_null));
				this.phoneEdit.requestFocus();
				return;
			}

			if (TextUtils.isEmpty(this.codeEdit.getText().toString())) {
				this.codeEdit.setError(GuideMasterApp
						.getInstance()
						.getResources()
						.getString(R.string.error_code_null));
				this.codeEdit.requestFocus();
				return;
			}

			if (pageType == 0) {
				MobclickAgent.onEvent(this, "register_phonesubmit");

				// Registration only checks the code here; the phone number is passed on to
				// InputPasswordPage as "mobile".
				CheckVerificationCodeRequest checkCodeRequest = new CheckVerificationCodeRequest();
				checkCodeRequest.getRequestParam().setMobile(
						this.phoneEdit.getText().toString());
				checkCodeRequest.getRequestParam().setVerificationCode(
						this.codeEdit.getText().toString());
				checkCodeRequest.send(new Callback() {
					@Override
					public final void onSuccess(BasePojo result) {
						// goto register page
						handler.post(new Runnable() {
							@Override
							public void run() {
								Context context = VerifyPhonePage.this;
								String phone = phoneEdit.getText().toString();
								Intent intent = new Intent(context,
										InputPasswordPage.class);
								intent.putExtra("mobile", phone);
								intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
								context.startActivity(intent);
								VerifyPhonePage.this.finish();
							}
						});
					}

					@Override
					public final void onError(final Exception e) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								if (e instanceof StatusException) {
									Toast.makeText(VerifyPhonePage.this,
											e.getMessage(), Toast.LENGTH_SHORT).show();
								} else {
									// A failure that is not a server status is reported as either
									// server-down or no network, depending on connectivity.
									if (DeviceUtil.isNetworkAvailable()) {
										Toast.makeText(
												VerifyPhonePage.this,
												GuideMasterApp
														.getInstance()
														.getResources()
														.getString(
																R.string.state_server_is_down),
												Toast.LENGTH_SHORT).show();

									} else {
										Toast.makeText(
												VerifyPhonePage.this,
												GuideMasterApp
														.getInstance()
														.getResources()
														.getString(
																R.string.network_unavailable),
												Toast.LENGTH_SHORT).show();
									}
								}
							}
						});
					}
				});
			} else if (pageType == 1) {
				MobclickAgent.onEvent(this, "userinfo_pbsubmit");

				// Inside this branch pageType is 1, so only type 1 is set and no password is sent.
				BindUserMobileRequest bindMobileRequest = new BindUserMobileRequest();
				if (pageType == 1) {
					bindMobileRequest.getRequestParam().setType(1);
				} else if (pageType == 2) {
					bindMobileRequest.getRequestParam().setType(2);
					bindMobileRequest.getRequestParam().setPwdEncrypt(
							Md5Util.md5(this.passwordEdit.getText().toString()));
				}
				bindMobileRequest.getRequestParam().setMobile(
						this.phoneEdit.getText().toString());
				bindMobileRequest.getRequestParam().setVerificationCode(
						this.codeEdit.getText().toString());
				bindMobileRequest.send(new Callback() {
					@Override
					public final void onSuccess(BasePojo result) {
						UserPojo userPojo = (UserPojo) result;
						Message message = new Message();
						message.what = 10;
						message.arg1 = MSG_SUCCESS;
						message.obj = userPojo;
						handler.sendMessage(message);
					}

					@Override
					public final void onError(Exception e) {
						Message message = new Message();
						message.what = 10;
						message.arg1 = MSG_FAILURE;
						message.obj = e;
						handler.sendMessage(message);
					}
				});

			} else {
				MobclickAgent.onEvent(this, "userinfo_cpbsubmit");

				// Reached for pageType 2 or any unknown value. Type 2 and the MD5 of the password
				// are set only for 2; for other values neither is set.
				BindUserMobileRequest bindMobileRequest = new BindUserMobileRequest();
				if (pageType == 1) {
					bindMobileRequest.getRequestParam().setType(1);
				} else if (pageType == 2) {
					bindMobileRequest.getRequestParam().setType(2);
					bindMobileRequest.getRequestParam().setPwdEncrypt(
							Md5Util.md5(this.passwordEdit.getText().toString()));
				}
				bindMobileRequest.getRequestParam().setMobile(
						this.phoneEdit.getText().toString());
				bindMobileRequest.getRequestParam().setVerificationCode(
						this.codeEdit.getText().toString());
				bindMobileRequest.send(new Callback() {
					@Override
					public final void onSuccess(BasePojo result) {
						UserPojo userPojo = (UserPojo) result;
						Message message = new Message();
						message.what = 10;
						message.arg1 = MSG_SUCCESS;
						message.obj = userPojo;
						handler.sendMessage(message);
					}

					@Override
					public final void onError(Exception e) {
						Message message = new Message();
						message.what = 10;
						message.arg1 = MSG_FAILURE;
						message.obj = e;
						handler.sendMessage(message);
					}
				});

			}
			break;
		}
		// Opens the service-clause page, titled with the protocol link's own text.
		case R.id.protocol_text: {
			PageNavigator.openWebApp(
					this,
					this.protocolText.getText().toString(),
					UriBuilder.buildUri(this,
							"service-clause"));
			break;
		}
		case R.id.get_code_btn: {
			String mobile = this.phoneEdit.getText().toString();
			// An empty number and a malformed one get different errors. For example, "12345"
			// passes the digits check but fails the 11-character length check.
			if (TextUtils.isEmpty(mobile)) {
				this.phoneEdit.setError(GuideMasterApp
						.getInstance()
						.getResources()
						.getString(R.string.error_phone_null));
				this.phoneEdit.requestFocus();
				return;
			} else if (!TextUtils.isDigitsOnly(mobile) || mobile.length() != 11) {
				this.phoneEdit.setError(GuideMasterApp
						.getInstance()
						.getResources()
						.getString(R.string.error_phone_wrong));
				this.phoneEdit.requestFocus();
				return;
			}

			MobclickAgent.onEvent(this, "register_verify", "click");

			SendVerificationCodeRequest sendCodeRequest = new SendVerificationCodeRequest();
			sendCodeRequest.getRequestParam().setMobile(
					this.phoneEdit.getText().toString());
			// Registration asks for a type 1 code, and every other flow asks for type 2.
			if (pageType == 0) {
				sendCodeRequest.getRequestParam().setType(1);
			} else {
				sendCodeRequest.getRequestParam().setType(2);
			}
			sendCodeRequest.send(new Callback() {
				@Override
				public final void onSuccess(BasePojo result) {
					MobclickAgent.onEvent(VerifyPhonePage.this,
							"register_verify", "ok");
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// Shows 60 and leaves countdownSeconds at 59; countdownTask then shows
							// 59 down to 1, one per second.
							getCodeButton.setEnabled(false);
							getCodeButton.setText(getString(
									R.string.control_get_again,
									countdownSeconds--));
							handler.postDelayed(countdownTask, 1000);
						}
					});
				}

				@Override
				public final void onError(Exception e) {
					// Every failure is logged, but only server status failures show a toast.
					CrashLogger.logError("send code error:" + e.getMessage());
					handler.post(new Runnable() {

						@Override
						public void run() {
							if (e instanceof StatusException) {
								Toast.makeText(VerifyPhonePage.this,
										e.getMessage(), Toast.LENGTH_SHORT)
										.show();
							}
						}

					});

				}
			});
		}
		default:
			return;
		}
	}

	/**
	 * Seconds left before a code can be requested again; it is reset to 60 at the end so the next
	 * request starts from the top.
	 */
	int countdownSeconds = 60;

	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			// When the count reaches 0, the task stops reposting, restores the original label and
			// re-enables the button.
			if (countdownSeconds > 0) {
				getCodeButton.setText(getString(R.string.control_get_again,
						countdownSeconds--));
				handler.postDelayed(countdownTask, 1000);
			} else {
				countdownSeconds = 60;
				getCodeButton
						.setText(GuideMasterApp
								.getInstance()
								.getResources()
								.getString(R.string.control_get_code));
				getCodeButton.setEnabled(true);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Serializable pageTypeExtra = this.getIntent()
				.getSerializableExtra("type");
		// A missing type becomes -1, which gets the rebind title and none of the flow-specific
		// fields.
		pageType = pageTypeExtra == null ? -1 : (Integer) pageTypeExtra;
		if (pageType == 0) {
			this.showPageWithLayoutId(
					GuideMasterApp.getInstance().getResources()
							.getString(R.string.control_register),
					R.layout.main_verify_phone, new int[] {
							R.drawable.go_back_selector,
							R.string.control_next_step });

		} else if (pageType == 1) {
			this.showPageWithLayoutId(
					GuideMasterApp
							.getInstance()
							.getResources()
							.getString(R.string.page_title_bind_phone),
					R.layout.main_verify_phone, new int[] {
							R.drawable.go_back_selector, R.string.control_submit });
		} else {
			this.showPageWithLayoutId(
					GuideMasterApp
							.getInstance()
							.getResources()
							.getString(R.string.page_title_rebind_phone),
					R.layout.main_verify_phone, new int[] {
							R.drawable.go_back_selector, R.string.control_submit });

		}

		this.phoneEdit = (EditText) this.findViewById(R.id.phone_et);
		this.codeEdit = (EditText) this.findViewById(R.id.code_et);
		this.getCodeButton = (Button) this.findViewById(R.id.get_code_btn);

		this.getCodeButton.setOnClickListener(this);

		// The protocol area is shown only for registration, and the password field only for type
		// 2.
		if (pageType == 0) {
			this.findViewById(R.id.protocol_layout).setVisibility(View.VISIBLE);

			this.protocolText = (TextView) this.findViewById(R.id.protocol_text);
			this.protocolText.setOnClickListener(this);
			this.agreeCheckBox = (CheckBox) this.findViewById(R.id.is_agree_check);
		} else if(pageType==2){
			this.passwordEdit = (EditText)this.findViewById(R.id.pwd_et);
			this.passwordEdit.setVisibility(View.VISIBLE);
			this.passwordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener(){
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if(hasFocus){
						MobclickAgent.onEvent(VerifyPhonePage.this, "userinfo_cpbpwd");
					}
				}
			});
		}

		// Focus events are tracked for the bind and rebind flows; registration sends none.
		this.codeEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (pageType == 1) {
						MobclickAgent.onEvent(VerifyPhonePage.this,
								"userinfo_pbverify");
					} else if (pageType == 2) {
						MobclickAgent.onEvent(VerifyPhonePage.this,
								"userinfo_cpbverify");
					}
				}
			}

		});

		// Same per-flow focus tracking as for the code field, using separate event names for the
		// phone input.
		this.phoneEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {

			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					if (pageType == 1) {
						MobclickAgent.onEvent(VerifyPhonePage.this,
								"userinfo_pbinput");
					} else if (pageType == 2) {
						MobclickAgent.onEvent(VerifyPhonePage.this,
								"userinfo_cpbinput");
					}
				}
			}

		});
	}

}
