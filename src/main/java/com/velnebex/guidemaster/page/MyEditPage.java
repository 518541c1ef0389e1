/*
 * Lets a logged-in user edit their nickname, mood line, gender and avatar, and link a phone number
 * or Sina Weibo and QQ Zone accounts. onCreate fills the form from a private UserPojo copy of the
 * app's current user; onClick validates it, uploads a changed avatar first and then calls
 * updateUserInfo. New avatar images arrive in onActivityResult, sometimes after a round trip
 * through the system crop activity started by cropImage. Platform linking chains bindPlatform,
 * authorizePlatform, fetchPlatformInfo and unbindPlatform through Umeng social SDK callbacks.
 * Network callbacks post Messages whose what, arg1 and arg2 codes handleMessage turns into toasts,
 * view updates and hiding the progress dialog.
 */
package com.velnebex.guidemaster.page;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Selection;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.BindOpenPlatformRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UpdateUserInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.io.storage.FileHandle;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.PicMethodDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.umeng.analytics.MobclickAgent;
import com.umeng.socialize.bean.RequestType;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.UMServiceFactory;
import com.umeng.socialize.controller.UMSocialService;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.exception.SocializeException;
import com.umeng.socialize.sso.QZoneSsoHandler;
import com.umeng.socialize.sso.SinaSsoHandler;
import com.umeng.socialize.sso.UMSsoHandler;
import com.umeng.socialize.utils.OauthHelper;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public class MyEditPage extends BaseActivity {

	/**
	 * Values for Message.what; each network callback below posts one of these and handleMessage
	 * switches on it.
	 */
	private final int MSG_LOCAL_FILE_MISSING = 0;
	private final int MSG_SET_PREVIEW = 1;
	private final int MSG_USER_SAVE = 3;
	private final int MSG_PICTURE_UPLOAD = 4;
	private final int MSG_PLATFORM_BIND = 5;

	
	/**
	 * Platform codes carried in Message.arg2 and in the media_type extra sent to VerifyPhonePage;
	 * handleBroadcast maps 2 to QZone and any other value except -1 to Sina.
	 */
	private final int MEDIA_SINA = 1;
	private final int MEDIA_QZONE = 2;
	
	/**
	 * Put in Message.arg1 to tell success from failure; separate from Activity.RESULT_OK, which
	 * onActivityResult compares with resultCode.
	 */
	private final int RESULT_SUCCESS = 10;
	private final int RESULT_FAILURE = 11;

	private PicMethodDialog avatarDialog;
	/**
	 * Last picked or cropped avatar; it is uploaded on save while avatarChanged is set and
	 * recycled in onDestroy.
	 */
	private Bitmap avatarBitmap;
	/**
	 * Source image of the last crop request; after a camera crop (request 12) this file is deleted
	 * once the result arrives.
	 */
	private Uri cropUri;
	/**
	 * Set when a new avatar is shown and cleared only after its upload succeeds, so a failed
	 * upload is tried again on the next save.
	 */
	private boolean avatarChanged;

	private TextView userIdText;
	private ImageView headImageView;
	private EditText nicknameEdit, stateWordEdit;
	private RadioGroup genderGroup;
	private Button saveButton;

	private LinearLayout bindWeiboLayout, bindQqLayout, bindPhoneLayout;
	private TextView weiboText, qqText, phoneText;


	/**
	 * Form values and the uploaded headIconId are written here and sent by updateUserInfo, which
	 * then replaces it with a copy of the server's answer.
	 */
	UserPojo user;
	private GuideMasterApp app;
	private UMSocialService shareService;
	/**
	 * Decides the flow for already-linked platforms and the phone row: a linked platform is only
	 * re-handled once a phone is bound.
	 */
	private boolean isPhoneBound;

	/**
	 * 用户新手指导
	 */
	private ScrollView scrollView;
	private RelativeLayout guideLayout;
	private ImageView guideFrame, closeButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_edit), R.layout.main_my_edit, new int[] { R.drawable.go_back_selector });

		app = GuideMasterApp.getInstance();
		
		// Everything below runs only for a logged-in user; otherwise the layout is shown with no
		// views bound, no SSO handlers set and no receivers registered.
		if(app.isLoggedIn()){

			user = new UserPojo();
			app.getCurrentUser().copyTo(user);

			userIdText = (TextView)findViewById(R.id.user_id_text);
			headImageView = (ImageView)findViewById(R.id.head_image_iv);
			headImageView.setOnClickListener(this);
			nicknameEdit = (EditText)findViewById(R.id.nickname_et);
			stateWordEdit = (EditText)findViewById(R.id.state_word_et);
			genderGroup = (RadioGroup)findViewById(R.id.gender_radioGroup);
			saveButton = (Button)findViewById(R.id.save_btn); 
			saveButton.setOnClickListener(this);

			weiboText = (TextView)findViewById(R.id.bind_weibo_tv); //微博
			qqText = (TextView)findViewById(R.id.bind_qq_tv); //QQ空间
			phoneText = (TextView)findViewById(R.id.bind_phone_tv); //手机
			bindWeiboLayout = (LinearLayout)findViewById(R.id.bind_weibo_linear); 
			bindQqLayout = (LinearLayout)findViewById(R.id.bind_qq_linear); 
			bindPhoneLayout = (LinearLayout)findViewById(R.id.bind_phone_linear); 

			bindPhoneLayout.setOnClickListener(this);
			bindWeiboLayout.setOnClickListener(this);
			bindQqLayout.setOnClickListener(this);


			avatarDialog = new PicMethodDialog(this);//头像编辑
			avatarDialog.disableInAppPicker();

			userIdText.setText(getString(R.string.account_user_id,app.getCurrentUser().uid));
			nicknameEdit.setText(user.nickName);
			// Puts the cursor after the last character of the nickname.
			Selection.setSelection(nicknameEdit.getText(), user.nickName.length());
			stateWordEdit.setText(user.mood);

			// Any stored code other than the male and female constants checks the other button.
			switch(user.gender){
			case UserPojo.GENDER_MALE:
				genderGroup.check(R.id.male_radio);//男
				break;
			case UserPojo.GENDER_FEMALE:
				genderGroup.check(R.id.female_radio);//女
				break;
			default:
				genderGroup.check(R.id.other_radio);//其他
			}

			//载入用户头像
			AvatarHelper.loadCachedImage(user.uid.intValue(), user.headIcon, handler);

			//绑定第三方账号信息
			if(user.isBindSina == 1){
				weiboText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.account_bind));
			}
			if(user.isBindQQ == 1){
				qqText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.account_bind));
			}

			//绑定手机
			if(user.isBindMobile == 1){
				// The bound number replaces the row's default text only when isBindMobile is 1.
				phoneText.setText(user.bindPhone);
				isPhoneBound = true;
			}else{
				isPhoneBound = false;
			}

			//新手指引
			if (app.isGuideStored(128) && genderGroup.getCheckedRadioButtonId() == -1) {
				// The guide frame takes two thirds of the screen width, e.g. a 1080 px wide screen
				// gives 1080 / 3 * 2 = 720 px.
				int width = (int) (DeviceUtil.getScreenWidth(this) / 3.0F * 2.0F);
				scrollView = (ScrollView)findViewById(R.id.scroll_view);
				guideLayout = (RelativeLayout)findViewById(R.id.guide_layout);
				guideFrame = (ImageView)findViewById(R.id.guide_frame);
				closeButton = (ImageView)findViewById(R.id.close_btn);

				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) guideFrame.getLayoutParams();
				layoutParams.width = width;
				guideFrame.setLayoutParams(layoutParams);

				guideLayout.setVisibility(View.VISIBLE);
				guideFrame.setVisibility(View.VISIBLE);
				// Updates guide key 128 as soon as the guide appears, before the user closes it.
				app.markGuideStored(128);
				// Returning true consumes every touch, so the form cannot scroll while the guide
				// covers it; the close_btn case in onClick swaps in a listener that returns false.
				scrollView.setOnTouchListener(new View.OnTouchListener() {
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});

				guideLayout.setOnClickListener(this);
				closeButton.setOnClickListener(this);
			}

			// Umeng service used for OAuth, platform info and token deletion by the binding
			// methods below.
			shareService = UMServiceFactory.getUMSocialService(
					"com.umeng.share", RequestType.SOCIAL);

			// Registering the QZone and Sina SSO handlers lets onActivityResult find them again by
			// request code through getSsoHandler.
			shareService.getConfig().setSsoHandler(
					new QZoneSsoHandler(this, getString(R.string.app_id),
							getString(R.string.app_key)));
			shareService.getConfig().setSsoHandler(new SinaSsoHandler());


			// handleBroadcast reacts to these two local actions sent after phone verification.
			registerUiReceiver("local.BIND_PHONE_SUCCESS_ACTION");
			registerUiReceiver("local.BIND_MOBILE_CHANGE_ACTION");//手机号改变
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog keeps its window from outliving the activity.
		if (avatarDialog != null) {
			avatarDialog.dismiss();
		}
		// Frees the avatar pixels; avatarBitmap must not be drawn or uploaded after this.
		if(avatarBitmap != null && !avatarBitmap.isRecycled()){
			avatarBitmap.recycle();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 7 and 1337 (camera) bring a source image and 11 and 12 the crop results started by
		// cropImage; any other code goes to the matching SSO handler. Image results whose
		// resultCode is not RESULT_OK are dropped.
		if (requestCode == 7 || requestCode == 1337 || requestCode == 11 || requestCode == 12) {
			if (resultCode == RESULT_OK) {
				switch (requestCode) {
				case 7:
					try {
						
						// Decodes the whole image only to measure it: e.g. 640x480 passes both
						// tests and is cropped, while 150x400 fails the width test and is shown as
						// picked.
						Bitmap tempBit = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
						if (tempBit == null) {
							break;
						}
						if (tempBit.getHeight() > 200 && tempBit.getWidth() > 200) {
							// Cropping continues in another activity; the avatar is updated later
							// in the case 11 branch.
							cropImage(requestCode, data.getData());
						} else {
							// 如果没有做本地裁剪，则直接加载展示
							Bitmap localBit = BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData()));
							if (localBit != null) {
								// The small image becomes the upload source without scaling.
								avatarBitmap = localBit;
								headImageView.setImageBitmap(BitmapUtil.toRoundedCorners(localBit, 10));
							}
							avatarChanged = true;
							if (cropUri != null && requestCode == 12) {
								FileStore.deleteFilePath(cropUri.getPath());
							}
						}
						// The measuring bitmap is freed in both branches because only localBit or
						// the later crop result is kept.
						if (!tempBit.isRecycled()) {
							tempBit.recycle();
						}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					break;
				case 1337: // FROM_CAMERA
					try {
						// The camera result is read from the dialog's photo Uri, not from the
						// returned intent.
						cropImage(requestCode, avatarDialog.getPhotoUri());
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					break;
				case 11:
				case 12:
					// The cropped bitmap comes back inline under the extra key data because
					// cropImage sets return-data.
					Bundle extras = data.getExtras();
					if (extras != null) {
						Bitmap tempBit = extras.getParcelable("data");
						// The crop result is scaled down before it is shown and kept for upload.
						Bitmap localBit = BitmapUtil.scaleToThumbnail(tempBit);
						if (localBit != null) {
							avatarBitmap = localBit;
							headImageView.setImageBitmap(BitmapUtil.toRoundedCorners(localBit, 10));
						}
						avatarChanged = true;
						// Request 12 means the source was the camera file, which is no longer
						// needed once the crop is in memory.
						if (cropUri != null && requestCode == 12) {
							FileStore.deleteFilePath(cropUri.getPath());
						}
					}
					break;
				}
				// The superclass only sees image results that came back with RESULT_OK.
				super.onActivityResult(requestCode, resultCode, data);
			}
		} else {
			/**使用SSO授权必须添加如下代码 */
			UMSsoHandler ssoHandler = shareService.getConfig().getSsoHandler(
					requestCode);
			// Request codes with no registered SSO handler are ignored.
			if (ssoHandler == null){
				return;
			}else{
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	/** 
	 * 裁剪图片方法实现 
	 *  
	 * @param requestCode 
	 * @param uri 
	 * @throws FileNotFoundException 
	 */  
	private void cropImage(int requestCode, Uri uri) throws FileNotFoundException {  
		// A null Uri skips cropping without any message.
		if (uri == null) {
			return;
		}
		// 调用系统中自带的图片剪裁  
		Intent intent = new Intent("com.android.camera.action.CROP");

		// Only a type is set before the query, so it lists every activity that handles the crop
		// action for images.
		intent.setType("image/*");
		final PackageManager packageManager = this.getPackageManager();
		final List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);
		// With no crop activity the camera photo has no further use, so its file is deleted; a
		// picked image is left in place.
		if (list.size() == 0) { // 检测系统是否存在裁剪程序
			Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_none_crop_app), Toast.LENGTH_SHORT).show();
			if (requestCode == 1337) { // 相机时，如果没有裁剪程序，则把生成的文件删除
				FileStore.deleteFilePath(uri.getPath());
			}
			return;
		} else {
			// Remembered so the request-12 result can delete this file.
			cropUri = uri;

			intent.setData(uri);
			intent.putExtra("crop", "true");
			// Asks for a 1:1 crop at 200x200, the same size that case 7 uses to decide whether a
			// picked image needs cropping.
			intent.putExtra("outputX", 200);
			intent.putExtra("outputY", 200); // 指定剪裁图片在Bitmap途中的像素矩阵
			intent.putExtra("aspectX", 1);
			intent.putExtra("aspectY", 1);
			intent.putExtra("scale", true);
			intent.putExtra("scale_enlarge", true);
			intent.putExtra("return-data", true);
			intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
			intent.putExtra("noFaceDetection", true);
			// Pins the first matching activity so no chooser is shown.
			final ResolveInfo info = list.get(0);
			intent.setComponent(new ComponentName(info.activityInfo.packageName,
					info.activityInfo.name));
			// Camera sources continue as request 12 and others as 11; both land in the same
			// onActivityResult branch, and only 12 deletes the source file.
			if (requestCode == 1337) { // 不用讲剪切后的图片存入文件中，直接返回Bitmap
				startActivityForResult(intent, 12);
			} else {
				startActivityForResult(intent, 11);
			}
		}		
	}  
	/**
	 * Sends every profile field of user, including a headIconId set by a just-finished upload, and
	 * reports through MSG_USER_SAVE, whose handler hides the progress dialog shown by onClick.
	 */
	private void updateUserInfo(){
		// 调用资料更新接口
		UpdateUserInfoRequest infoRequest = new UpdateUserInfoRequest();
		infoRequest.getRequestParam().setBindPhone(user.bindPhone).setHeadImageId(user.headIconId).setGender(user.gender).setNickName(user.nickName).setMood(user.mood).setBindQQ(user.isBindQQ).setBindSina(user.isBindSina);
		infoRequest.send(new Callback() {
			@Override
			public void onSuccess(BasePojo res) {
				UserPojo fullData = (UserPojo) res;
				AvatarHelper.saveUser(fullData);

				// When the server's avatar name differs from the one held before saving, the
				// cached head image file for this uid is deleted.
				if (!TextUtils.equals(user.headIcon, fullData.headIcon)) {
					FileHandle currentAvatar = FileStore.getHeadImage(String.valueOf(user.uid));
					if (currentAvatar.exists) {
						// 更新用户保存,并且旧图片存在,则删除旧图片
						File file = new File(currentAvatar.path);
						file.delete();
					}
				}

				// From here user is a copy of the server answer, so later saves start from server
				// values.
				user = new UserPojo();
				fullData.copyTo(user);

				// 更新缓存资料
				LocalBroadcastManager.getInstance(MyEditPage.this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));

				// The result goes through handler to handleMessage, which shows the toast and
				// hides the progress dialog.
				Message msg = new Message();
				msg.what = MSG_USER_SAVE;
				msg.arg1 = RESULT_SUCCESS;
				handler.sendMessage(msg);
			}

			@Override
			public void onError(Exception e) {
				// The exception travels in msg.obj so handleMessage can show a StatusException's
				// own message.
				CrashLogger.logError("data change server error:"+e.getMessage());
				Message msg = new Message();
				msg.what = MSG_USER_SAVE;
				msg.arg1 = RESULT_FAILURE;
				msg.obj = e;
				handler.sendMessage(msg);
			}
		});
	}
	
	/**
	 * 平台绑定流程
	 * @param mediaType 
	 */
	private void bindPlatform(final int mediaType){
		// MEDIA_SINA selects the Sina flag, texts and platform; any other mediaType selects QZone.
		SHARE_MEDIA shareMedia = null;
		boolean isBind = false;
		String unbindMsg;
		String bindMsg;
		
		if(mediaType == MEDIA_SINA){ //绑定新浪微博
			isBind = (user.isBindSina == 1);
			unbindMsg = getString(R.string.account_is_unbind_sina);
			bindMsg = getString(R.string.state_should_bind_account_sina);
			shareMedia = SHARE_MEDIA.SINA;
		}else{
			isBind = (user.isBindQQ == 1);
			unbindMsg = getString(R.string.account_is_unbind_qq);
			bindMsg = getString(R.string.state_should_bind_account_qq);
			shareMedia = SHARE_MEDIA.QZONE;
		}

		// Already linked: with a phone bound, a confirm dialog leads to authorizing, or to
		// deleting a still-valid token and authorizing again; without a phone, the dialog sends
		// the user to verify one first.
		if(isBind){ //已经绑定
			if(isPhoneBound){//已绑定手机，确认解除绑定
				// Copied into a final local so the dialog listener can capture it.
				final SHARE_MEDIA shareMedia1 = shareMedia;
				if(!isFinishing()){
					new ConfirmDialog(MyEditPage.this).setTitleText(getString(R.string.dialog_title_system_msg)).setContentText(unbindMsg).setConfirmListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(!OauthHelper.isAuthenticatedAndTokenNotExpired(MyEditPage.this,shareMedia1)){//检查是否授权
								authorizePlatform(shareMedia1);
							}else{
								unbindPlatform(shareMedia1, true);
							}
						}
					}).show();
				}
			}else{//未绑定,提示先绑定手机号
				if(!isFinishing()){
					new ConfirmDialog(MyEditPage.this).setTitleText(getString(R.string.dialog_title_system_msg)).setContentText(bindMsg).setConfirmListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 验证手机页面
							Intent intent = new Intent(MyEditPage.this, VerifyPhonePage.class);
							// handleBroadcast reads a media_type extra from the BIND_PHONE_SUCCESS
							// broadcast and resumes authorization for that platform.
							intent.putExtra("type", 1);
							intent.putExtra("media_type", mediaType);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							startActivity(intent);
						}
					}).show();
				}
			}
		}else{//没有绑定平台
			// Not linked: both branches end in authorizePlatform, directly or after unbindPlatform
			// deletes a still-valid token.
			if(!OauthHelper.isAuthenticatedAndTokenNotExpired(MyEditPage.this,shareMedia)){//检查是否授权
				authorizePlatform(shareMedia);
			}else{
				unbindPlatform(shareMedia, true);
			}
		}
	}

	/**
	 * 验证平台授权 
	 * @param media
	 */
	public void authorizePlatform(final SHARE_MEDIA media) {
		// Progress shown here is hidden below on error or cancel, or later by showBindResult or
		// handleMessage once binding finishes.
		showDownloadProgress(false);
		// A still-valid token skips the OAuth screen and goes straight to fetching platform info.
		if (OauthHelper.isAuthenticatedAndTokenNotExpired(MyEditPage.this, media)) {
			Toast.makeText(this, getText(R.string.account_authorized), Toast.LENGTH_SHORT).show();
			fetchPlatformInfo(media);// 验证已通过，则尝试获取用户信息
			return;
		}
		shareService.doOauthVerify(MyEditPage.this, media, new SocializeListeners.UMAuthListener() {								
			@Override
			public void onStart(SHARE_MEDIA platform) {
			}
			@Override
			public void onError(SocializeException e, SHARE_MEDIA platform) {
				Toast.makeText(MyEditPage.this, getText(R.string.account_authorize_fail), Toast.LENGTH_SHORT).show();
				hideProgressDialog();
			}
			@Override
			public void onComplete(Bundle value, SHARE_MEDIA platform) {
				// Authorization only counts when the returned bundle carries a non-empty uid.
				if (value != null && !TextUtils.isEmpty(value.getString("uid"))) {
					Toast.makeText(MyEditPage.this, getText(R.string.account_authorize_success), Toast.LENGTH_SHORT).show();
					fetchPlatformInfo(media);
				} else {
					Toast.makeText(MyEditPage.this, getText(R.string.account_authorize_fail), Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onCancel(SHARE_MEDIA platform) {
				hideProgressDialog();
			}
		});
	}

	/**
	 * 获取平台信息
	 * @param media
	 */
	public void fetchPlatformInfo(final SHARE_MEDIA media) {
		// Without a valid token, binding is reported as failed, which also hides the progress
		// dialog.
		if (!OauthHelper.isAuthenticatedAndTokenNotExpired(this, media)) {
			Toast.makeText(this, getText(R.string.account_not_authorized), Toast.LENGTH_SHORT).show();
			showBindResult(false); // 绑定失败，则取消掉显示的进度条
			return;
		}
		shareService.getPlatformInfo(this, media, new SocializeListeners.UMDataListener() {
			@Override
			public void onStart() {
				
			}
			@SuppressWarnings("unchecked")
			@Override
			public void onComplete(int status, Map<String, Object> info) {
				// Only a 200 status with a non-null info map is sent to the server, tagged with
				// the SHARE_MEDIA name.
				if (status == 200 && info != null) {
					BindOpenPlatformRequest request = new BindOpenPlatformRequest();
					request.getRequestParam().setPlatformName(media.toString());
					request.getRequestParam().setPlatformInfo(info);
					request.send(new Callback() {
						@Override
						public void onSuccess(BasePojo res) {
							UserPojo fullData = (UserPojo) res;
							Message msg = new Message();
							msg.what = MSG_PLATFORM_BIND;
							msg.arg1 = RESULT_SUCCESS;
							// arg2 records the platform so handleMessage updates the right row or
							// deletes the right token.
							msg.arg2 = media == SHARE_MEDIA.SINA ? MEDIA_SINA : MEDIA_QZONE;
							msg.obj = fullData;
							handler.sendMessage(msg);
						}
						@Override
						public void onError(Exception e) {
							Message msg = new Message();
							msg.what = MSG_PLATFORM_BIND;
							msg.arg1 = RESULT_FAILURE;
							msg.arg2 = media == SHARE_MEDIA.SINA ? MEDIA_SINA : MEDIA_QZONE;
							msg.obj = e;
							handler.sendMessage(msg);
						}
					});
					return;
				}
				// 删除授权并重新拉取授权信息
				unbindPlatform(media, true);
				// The unbindPlatform call above runs with notify true, so once the token is
				// deleted a fresh authorization starts.
				Toast.makeText(MyEditPage.this, getText(R.string.account_need_bind_again), Toast.LENGTH_SHORT).show();
				showBindResult(false);
			}
		});
	}

	/**
	 * 解绑平台
	 * @param media
	 * @param notify 删除授权后是否重新授权
	 */
	private void unbindPlatform(final SHARE_MEDIA media, final boolean notify) {
		// Without a valid token there is nothing to delete; notify is then ignored and no new
		// authorization starts.
		if (!OauthHelper.isAuthenticatedAndTokenNotExpired(this, media)) {
			Toast.makeText(this, getText(R.string.account_not_authorized), Toast.LENGTH_SHORT).show();
			return;
		}
		showDownloadProgress(false);
		shareService.deleteOauth(this, media, new SocializeListeners.SocializeClientListener() {
			@Override
			public void onComplete(int status, SocializeEntity arg1) {
				// notify true restarts authorizePlatform once the token is gone; false, as used
				// after a failed server bind, only deletes it.
				if (notify) {
					// 要求授权
					authorizePlatform(media);
				}
			}
			@Override
			public void onStart() {		
			}
		});
	}

	@Override
	protected void handleBroadcast(Context currentActivity, Intent intent) {
		super.handleBroadcast(currentActivity, intent);
		String action = intent.getAction();
		if ("local.BIND_PHONE_SUCCESS_ACTION".equals(action)) {//手机绑定成功，提示绑定
			// -1 when the extra is absent, which skips platform authorization and only refreshes
			// the phone row.
			int mediaType = intent.getIntExtra("media_type", -1);
			if(mediaType != -1){
				SHARE_MEDIA shareMedia = SHARE_MEDIA.SINA;
				if(mediaType == MEDIA_QZONE){
					shareMedia = SHARE_MEDIA.QZONE;
				}
				if(!OauthHelper.isAuthenticatedAndTokenNotExpired(MyEditPage.this,shareMedia)){//检查是否授权
					authorizePlatform(shareMedia);
				}else{
					unbindPlatform(shareMedia, true);
				}
			}
			phoneText.setText(user.bindPhone);
		}
		if("local.BIND_MOBILE_CHANGE_ACTION".equals(action)){//绑定手机号已经改变
			// Takes the app's current user object itself, not a copyTo copy as onCreate makes, and
			// marks the phone as bound.
			user = app.getCurrentUser();
			phoneText.setText(user.bindPhone);
			isPhoneBound = true;
		}
	}

	/**
	 * 展示绑定结果
	 * @param result
	 */
	private void showBindResult(boolean result){
		// Always hides the progress dialog after the toast, so failure paths call it to end the
		// spinner.
		if(result){
			Toast.makeText(MyEditPage.this, getText(R.string.account_bind_success), Toast.LENGTH_SHORT).show();
		}else{
			Toast.makeText(MyEditPage.this, getText(R.string.account_bind_fail), Toast.LENGTH_SHORT).show();
		}
		hideProgressDialog();
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		// Switches on the MSG_ codes posted by the network callbacks and returns false for every
		// message.
		switch (msg.what) {
		case MSG_LOCAL_FILE_MISSING:
			break;
		case MSG_SET_PREVIEW:
			if(msg.obj != null)
				headImageView.setImageBitmap((Bitmap) msg.obj);
			break;
		case MSG_USER_SAVE:
			switch(msg.arg1){
			case RESULT_SUCCESS:
				Toast.makeText(MyEditPage.this, getText(R.string.state_send_message_success), Toast.LENGTH_SHORT).show();
				break;
			case RESULT_FAILURE:
				// A StatusException carries a server message that is shown as is; otherwise the
				// network check tells being offline apart from a server fault.
				if (msg.obj != null && msg.obj instanceof StatusException) {
					Toast.makeText(MyEditPage.this, ((Exception) msg.obj).getMessage() , Toast.LENGTH_SHORT).show();
				} else if (!DeviceUtil.isNetworkAvailable()) {
					Toast.makeText(MyEditPage.this, getText(R.string.state_network_unavailable), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MyEditPage.this, getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
				}
			}
			hideProgressDialog();
			break; 
		case MSG_PLATFORM_BIND:
			switch(msg.arg1){
			case RESULT_SUCCESS:
				showBindResult(true);
				// Stores the server's user and sets the flag on the local copy so a later save
				// sends it too.
				AvatarHelper.saveUser((UserPojo) msg.obj);
				if(msg.arg2 == MEDIA_SINA){
					user.isBindSina = 1;
					weiboText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.account_bind));
				}else{
					user.isBindQQ = 1;
					qqText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.account_bind));
				}
				break;
			case RESULT_FAILURE:
				if (msg.obj instanceof StatusException) {
					Toast.makeText(MyEditPage.this, ((StatusException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(MyEditPage.this, getString(R.string.account_bind_fail), Toast.LENGTH_SHORT).show();
				}
				// 绑定失败，则把授权取消
				if(msg.arg2 == (MEDIA_SINA)){
					// A failed server bind deletes the platform token without starting a new
					// authorization.
					unbindPlatform(SHARE_MEDIA.SINA, false);
				}else{
					unbindPlatform(SHARE_MEDIA.QZONE, false);
				}
				hideProgressDialog();
				break;
			}
			break; 
		case MSG_PICTURE_UPLOAD:
			switch(msg.arg1){
			case RESULT_SUCCESS:
				// The upload callback already stored the new headIconId in user, so the profile
				// save now sends it; progress stays up until MSG_USER_SAVE arrives.
				updateUserInfo();
				Toast.makeText(MyEditPage.this, getText(R.string.pic_upload_success), Toast.LENGTH_SHORT).show();
				avatarChanged = false;
				break;
			case RESULT_FAILURE:
				hideProgressDialog();
				Toast.makeText(MyEditPage.this, getText(R.string.pic_upload_fail), Toast.LENGTH_SHORT).show();
				break;
			}
			break;
		}
		return false;
	}

	@Override
	public void onClick(View v) {

		switch(v.getId()){
		//返回
		case R.id.first_mixed_btn:
			finish();
			KeyboardUtil.hideKeyboard(this);// 隐藏键盘
			break;

			//新手指导
		case R.id.close_btn:
			guideFrame.setVisibility(View.GONE);
			guideLayout.setVisibility(View.GONE);
			// Restores normal scrolling by replacing the touch-blocking listener set in onCreate.
			scrollView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					return false;
				}
			});
			break;

			//保存信息
		case R.id.save_btn:
			// The trimmed nickname is used only for the empty check; user.nickName receives the
			// text as typed.
			String nickName = nicknameEdit.getText().toString().trim();
			String moodString = stateWordEdit.getText().toString();
			boolean validation = true;

			if (TextUtils.isEmpty(nickName)) {
				nicknameEdit.requestFocus();
				nicknameEdit.setError(getText(R.string.error_nickname_null));
				validation = false;
			} else if (genderGroup.getCheckedRadioButtonId() == -1 || genderGroup.getCheckedRadioButtonId() == R.id.other_radio) {
				Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.account_gender_null), Toast.LENGTH_SHORT).show();
				validation = false;
			} else {
				user.nickName = nicknameEdit.getText().toString();
				user.mood = moodString;
				// After the check above only male (1) or female (2) reaches this switch.
				int tempGender = 2;
				switch (genderGroup.getCheckedRadioButtonId()) {
				case R.id.male_radio:
					tempGender = 1; // 男
					break;
				case R.id.female_radio:
					tempGender = 2; // 女
					break;
				default:
					tempGender = 0; // 未知
				}
				user.gender = tempGender;
			}

			if (!validation) {
				// 验证失败，则不执行上传动作
				return;
			}

			// 上传图片
			showDownloadProgress(false);
			// An unchanged avatar skips the upload and saves the profile right away.
			if (avatarChanged) { // 图片有变化,才需要去上传				
				if(avatarBitmap == null){ // 用户未选取图片
					Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_select_none), Toast.LENGTH_SHORT).show();
					hideProgressDialog();
					return;
				}
				// Uploads as the uid plus .jpeg; success stores the returned fileId as headIconId
				// and continues in handleMessage through MSG_PICTURE_UPLOAD.
				UploadFileRequest ufRequest = new UploadFileRequest(user.uid, user.sid, user.uid + ".jpeg");
				ufRequest.upload(BitmapUtil.bitmapToInputStream(avatarBitmap), new Callback() {
					@Override
					public void onSuccess(BasePojo response) {
						FileRef fileRef = (FileRef) response;
						user.headIconId = fileRef.fileId;
						Message msg = new Message();
						msg.what = MSG_PICTURE_UPLOAD;
						msg.arg1 = RESULT_SUCCESS;
						handler.sendMessage(msg);
					}

					@Override
					public void onError(Exception exception) {
						Message msg = new Message();
						msg.what = MSG_PICTURE_UPLOAD;
						msg.arg1 = RESULT_FAILURE;
						handler.sendMessage(msg);
					}
				});	
			} else {
				updateUserInfo();
			}

			break;

			//设置头像
		case R.id.head_image_iv:
			if(!isFinishing()){
				// The dialog's picker and camera results return through onActivityResult.
				avatarDialog.show();
			}
			break;
			//绑定手机号码
		case R.id.bind_phone_linear:
			// Records an analytics event before either branch.
			MobclickAgent.onEvent(this, "userinfo_phonebinding");
			// A bound phone needs confirmation and then opens verification with type 2; an unbound
			// one opens it with type 1 right away.
			if(isPhoneBound){//已经绑定手机
				if(!isFinishing()){
					new ConfirmDialog(MyEditPage.this).setTitleText(getString(R.string.dialog_title_system_msg)).setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.account_is_rebind_phone)).setConfirmListener(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// 验证手机页面
							PageNavigator.openVerifyPhone(MyEditPage.this, 2);
						}
					}).show();
				}
			}else{//尚未绑定手机
				// 验证手机页面
				PageNavigator.openVerifyPhone(this, 1);
			}

			break;
			//绑定微博
		case R.id.bind_weibo_linear:
			MobclickAgent.onEvent(this, "userinfo_weibobinding");
			// Both platform rows share bindPlatform, which chooses Sina or QZone from the code.
			bindPlatform(MEDIA_SINA);
			break;
			//绑定QQ
		case R.id.bind_qq_linear:
			MobclickAgent.onEvent(this, "userinfo_qqbinding");
			bindPlatform(MEDIA_QZONE);
			break;
		}
	}

}
