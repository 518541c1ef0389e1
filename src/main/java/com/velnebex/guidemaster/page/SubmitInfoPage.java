/*
 * Collects a logged-in user's nickname, mood text, gender and optional avatar, then saves them to
 * the server. Edits go into a private copy of the current user. On save, a changed avatar is
 * uploaded first and its returned file id is put on that copy before the profile update is sent.
 * Network callbacks never touch views themselves: they post messages to the shared handler, and
 * handleMessage shows toasts, hides the progress dialog and finishes the page on success. Picked
 * or photographed images pass through onActivityResult and startCrop, and the result is kept in
 * avatarBitmap with avatarChanged set.
 */
package com.velnebex.guidemaster.page;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.UpdateUserInfoRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.io.storage.FileHandle;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.PicMethodDialog;
import com.velnebex.guidemaster.util.AvatarHelper;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.List;

/**
 * 录入个人信息页
 */
public class SubmitInfoPage extends BaseActivity {
    // Avatar 相关
    private TextView userIdText;
    private ImageView headImageView;

    // 名称 相关
    private EditText nicknameEdit;
    private EditText stateWordEdit;

    // 性别 相关
    private RadioGroup genderGroup;

    private PicMethodDialog photoDialog;

    private GuideMasterApp app;
    /**
     * Working copy of the current user, so edits do not reach the app's user object until the
     * server confirms them; it is replaced with the server's returned user after a successful
     * update, and stays null when nobody is logged in.
     */
    UserPojo user;

    /**
     * Set whenever a new image is picked or cropped, and makes save upload avatarBitmap before the
     * profile; cleared after a successful upload so a retried save does not upload the same
     * picture again.
     */
    private boolean avatarChanged;
    private Bitmap avatarBitmap;
    /**
     * Image URI last handed to the cropper; after a crop started from a camera photo (request code
     * 12) this file is deleted.
     */
    private Uri cropUri;

    /**
     * Values for msg.what posted to the handler by the network callbacks.
     */
    private final int msgFileMissing = 0;
    private final int msgAvatarSet = 1;
    private final int msgSubmitResult = 3;
    private final int msgUploadResult = 4;
    /**
     * Values for msg.arg1 that tell success from failure within a msg.what.
     */
    private final int resultSuccess = 20;
    private final int resultFailure = 21;


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back presses skip the superclass handler, so the default back handling is not started
        // from here; every other key is passed on normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The int array gives the title-bar button's drawable and its save label.
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_edit), R.layout.main_submit_info, new int[]{
                R.drawable.fade_btn_bg_draw, R.string.control_save});

        app= GuideMasterApp.getInstance();
        // The user copy, view lookups and listeners are set up only for a logged-in user;
        // otherwise the layout is shown with none of them.
        if (app.isLoggedIn()) {
        	user = new UserPojo();
        	// Copy into a fresh object so that edits made on this page leave the app's current
        	// user untouched.
        	app.getCurrentUser().copyTo(user);
        	
	        userIdText = (TextView) findViewById(R.id.user_id_text);
	        headImageView = (ImageView) findViewById(R.id.head_image_iv);
	        headImageView.setOnClickListener(this);
	
	        // 名称
	        nicknameEdit = (EditText) findViewById(R.id.nickname_et);
	        stateWordEdit = (EditText)findViewById(R.id.state_word_et);
	
	        genderGroup = (RadioGroup)findViewById(R.id.gender_radioGroup);
	
	        photoDialog = new PicMethodDialog(this);
	        photoDialog.disableInAppPicker();
	        
	        userIdText.setText(getString(R.string.account_user_id, app.getCurrentUser().uid));
	
	        // These listeners only report analytics events: a field gaining focus fires one,
	        // losing focus does nothing.
	        nicknameEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                if (hasFocus) {
	                    MobclickAgent.onEvent(SubmitInfoPage.this, "register_name");
	                }
	            }
	        });
	
	        stateWordEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
	            @Override
	            public void onFocusChange(View v, boolean hasFocus) {
	                if (hasFocus) {
	                    MobclickAgent.onEvent(SubmitInfoPage.this, "register_introduce");
	                }
	            }
	        });
	
	        genderGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
	            @Override
	            public void onCheckedChanged(RadioGroup group, int checkedId) {
	                MobclickAgent.onEvent(SubmitInfoPage.this, "register_sex");
	            }
	        });
        }
    }

    /**
     * Sends the whole working copy, not only the edited fields, so the bound phone and the QQ/Sina
     * flags are resent as they were. It runs either straight from save or after the avatar upload
     * succeeded, in which case headIconId already holds the new file id. The outcome comes back to
     * handleMessage as msgSubmitResult.
     */
    private void uploadUserInfo() {
    	UpdateUserInfoRequest updateUserInfoRequest = new UpdateUserInfoRequest();
    	updateUserInfoRequest.getRequestParam()
    		.setBindPhone(user.bindPhone)
    		.setHeadImageId(user.headIconId)
    		.setGender(user.gender)
    		.setNickName(user.nickName)
            .setMood(user.mood)
    		.setBindQQ(user.isBindQQ)
    		.setBindSina(user.isBindSina);
    	updateUserInfoRequest.send(new Callback() {
			@Override
			public void onSuccess(BasePojo pojo) {
				UserPojo updatedUser = (UserPojo)pojo;
				AvatarHelper.saveUser(updatedUser);
				// When the server's head icon differs from the one held before, the locally stored
				// avatar file for this uid is removed so the old picture is not read back from
				// storage.
				if (!TextUtils.equals(user.headIcon, updatedUser.headIcon)) {
					//同时删除本地的User Avatar数据
					FileHandle fileHandle = FileStore.getHeadImage(String.valueOf(user.uid));
					if (fileHandle.exists) {
						new File(fileHandle.path).delete();
					}
				}
				
				// The server's answer becomes the new working copy, so a later save starts from
				// what the server holds.
				user = new UserPojo();
				updatedUser.copyTo(user);
				
				// Local broadcast so other parts of the app listening for user-state changes can
				// refresh.
				LocalBroadcastManager.getInstance(SubmitInfoPage.this).sendBroadcast(new Intent("local.USER_STATE_CHANGE_ACTION"));
				
				// Results go through the handler so that the toasts, dialog and finish() run in
				// handleMessage rather than in the callback.
				Message msg = new Message();
				msg.what = msgSubmitResult;
				msg.arg1 = resultSuccess;
				handler.sendMessage(msg);
			}
			
			@Override
			public void onError(Exception ex) {
				CrashLogger.logError("data change server error:" + ex.getMessage());

	            Message msg = new Message();
	            msg.what = msgSubmitResult;
	      		msg.arg1 = resultFailure;
	      		// The exception rides along in obj so handleMessage can tell a server-reported
	      		// StatusException from a network failure.
	      		msg.obj = ex;
	      		handler.sendMessage(msg);
			}
		});
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case msgFileMissing: {
                break;
            }
            case msgAvatarSet:
                if (msg.obj != null) {
                    headImageView.setImageBitmap((Bitmap) msg.obj);
                }
                break;
            // The progress dialog is hidden after either outcome; only success closes the page.
            case msgSubmitResult: {
            	switch (msg.arg1) {
                case resultSuccess:
                	Toast.makeText(SubmitInfoPage.this, getText(R.string.state_send_message_success), Toast.LENGTH_SHORT).show();
                    finish();
                    break;
                case resultFailure:
                	// A StatusException shows the server's own message; any other error shows
                	// network-unavailable when there is no connection and server-is-down when
                	// there is one.
                	if (msg.obj != null && msg.obj instanceof StatusException) {
                		//服务器返回错误
                		Toast.makeText(SubmitInfoPage.this, ((Exception)msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
                	} else {
	                	if (!DeviceUtil.isNetworkAvailable()) {
		                	Toast.makeText(SubmitInfoPage.this, getText(R.string.state_network_unavailable), Toast.LENGTH_SHORT).show();
	                	} else {
		                	Toast.makeText(SubmitInfoPage.this, getText(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
	                	}
                	}
                    break;
                default:
                    break;
            	}
            	hideProgressDialog();
            	break;
            }
            // Second step of the avatar path. On success the profile update is chained and the
            // progress dialog stays open until its result arrives; clearing avatarChanged means a
            // retry after a failed profile update does not upload again, since headIconId is
            // already set. On failure the dialog is hidden and no profile update is sent.
            case msgUploadResult:
            	switch (msg.arg1) {
                case resultSuccess: {
                	uploadUserInfo();
                	
                	Toast.makeText(SubmitInfoPage.this, getText(R.string.pic_upload_success), Toast.LENGTH_SHORT).show();
                	avatarChanged = false;
                    break;
                }
                case resultFailure: {
                	hideProgressDialog();
                	Toast.makeText(SubmitInfoPage.this, getText(R.string.pic_upload_fail), Toast.LENGTH_SHORT).show();
                    break;
                }
            	}
            	break;
            default:
                break;
        }

        return super.handleMessage(msg);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picker, camera and crop results are ignored.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 7: 选取图片; 1337: 对话框拍摄的照片; 11/12: 裁剪返回
        if (requestCode != 7
                && requestCode != 1337
                && requestCode != 11
                && requestCode != 12) {
            return;
        }
        switch (requestCode) {
            case 7: {
                try {

                    // Decodes the picked image once just to measure it: if both sides exceed 200
                    // it goes to the cropper, for example 640x480; otherwise, for example 150x800,
                    // the stream is opened and decoded again and that second bitmap becomes the
                    // avatar as is.
                    InputStream streamTemp = getContentResolver()
                            .openInputStream(data.getData());
                    Bitmap bitmapTemp = BitmapFactory.decodeStream(streamTemp);
                    if (bitmapTemp == null) {
                        break;
                    }

                    if (bitmapTemp.getWidth() > 200 && bitmapTemp.getHeight() > 200){
                        startCrop(requestCode, data.getData());
                    } else {
                        InputStream stream = getContentResolver()
                                .openInputStream(data.getData());
                        Bitmap bitmap = BitmapFactory.decodeStream(stream);
                        if (bitmap != null) {
                            avatarBitmap = bitmap;
                            headImageView.setImageBitmap(BitmapUtil.toRoundedCorners(avatarBitmap, 10));
                        }
                        avatarChanged = true;
                        if (cropUri != null && requestCode == 12){
                            FileStore.deleteFilePath(cropUri.getPath());
                        }
                    }
                    // Only the measuring bitmap is recycled; in the small-image path avatarBitmap
                    // is a separate decode, so it stays usable.
                    if (!bitmapTemp.isRecycled()) {
                        bitmapTemp.recycle();
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Camera result: the photo written to the dialog's URI is sent to the cropper.
            case 1337: {
                try {
                    startCrop(requestCode, photoDialog.getPhotoUri());
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                }
                break;
            }
            // Crop results carry the bitmap in the "data" extra because startCrop asks for
            // return-data; it is scaled to a thumbnail before use.
            case 11:
            case 12: {
                Bundle extras = data.getExtras();
                Bitmap bitmap = null;
                if (extras != null) {
                    bitmap = extras.getParcelable("data");
                    bitmap = BitmapUtil.scaleToThumbnail(bitmap);
                    if (bitmap != null) {
                        avatarBitmap = bitmap;
                        headImageView.setImageBitmap(BitmapUtil.toRoundedCorners(avatarBitmap, 10));
                    }
                    // Set even when no bitmap came back; if avatarBitmap is still null at save,
                    // onClick stops with a toast instead of uploading.
                    avatarChanged = true;
                    // Code 12 marks a crop of a camera photo, so the temporary photo file is
                    // removed once its crop is in hand.
                    if (cropUri != null && requestCode == 12){
                        FileStore.deleteFilePath(cropUri.getPath());
                    }
                }
                break;
            }
        }
    }

    /**
     * Looks for activities that handle the crop action. If none exist it shows a toast and, for a
     * camera photo, deletes the photo file. Otherwise it remembers the URI in cropUri and starts a
     * 1:1 crop. A camera source maps to result code 12 and anything else to 11, which tells
     * onActivityResult whether a temporary photo must be deleted.
     */
    private void startCrop(int requestCode, Uri uri) throws FileNotFoundException{
        if (uri == null)
            return;
        // 查找可处理裁剪的应用
        Intent cropIntent = new Intent("com.android.camera.action.CROP");
        cropIntent.setType("image/*");
        List<ResolveInfo> resolveInfos = getPackageManager().queryIntentActivities( cropIntent, 0 );
        if( resolveInfos.size() == 0 ){
            Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_none_crop_app), Toast.LENGTH_SHORT).show();
            if (requestCode == 1337){
                 FileStore.deleteFilePath(uri.getPath());
            }
            return;
        }
        cropUri = uri;
        cropIntent.setData(uri);
        // Requests a square 200x200 crop returned as a bitmap in the result intent rather than
        // written to a file.
        cropIntent.putExtra("crop", "true");
        cropIntent.putExtra("outputX", 200);
        cropIntent.putExtra("outputY", 200);
        cropIntent.putExtra("aspectX",1);
        cropIntent.putExtra("aspectY",1);
        cropIntent.putExtra("scale",true);
        cropIntent.putExtra("scale_enlarge", true);
        cropIntent.putExtra("return-data", true);
        cropIntent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        cropIntent.putExtra("noFaceDetection", true);

        // The first matching activity is targeted directly, so no chooser is shown.
        ResolveInfo wildCardResolveInfo = resolveInfos.get( 0 );
        cropIntent.setComponent(new ComponentName(wildCardResolveInfo.activityInfo.packageName, wildCardResolveInfo.activityInfo.name ));
        if (requestCode == 1337){
            startActivityForResult(cropIntent, 12);
        }else {
            startActivityForResult(cropIntent, 11);
        }
    }

    @Override
    public void onClick(View v) {
        // Save validates in order: a nickname empty after trimming puts an error on that field;
        // otherwise a missing gender choice shows a toast. Only when both pass are the fields
        // written to the working copy.
        boolean valid = true;
        switch (v.getId()) {
            case R.id.second_mixed_btn: {
                String nickname = nicknameEdit.getText().toString().trim();
                String mood = stateWordEdit.getText().toString();
                if (TextUtils.isEmpty(nickname)) {
                    nicknameEdit.requestFocus();
                    nicknameEdit.setError(getText(R.string.error_nickname_null));
                    valid = false;
                } else if (genderGroup.getCheckedRadioButtonId() == -1) {
                    Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.account_gender_null), Toast.LENGTH_SHORT).show();
                    valid = false;
                } else {
                    user.nickName = nicknameEdit.getText().toString();
                    user.mood = mood;
                    int gender;
                    // Maps the checked radio button to a gender constant; any other checked id
                    // counts as other.
                    switch (genderGroup.getCheckedRadioButtonId()) {
                        case R.id.male_radio:
                            gender = UserPojo.GENDER_MALE;
                            break;
                        case R.id.female_radio:
                            gender = UserPojo.GENDER_FEMALE;
                            break;
                        default:
                            gender = UserPojo.GENDER_OTHER;
                            break;
                    }
                    user.gender = gender;
                }
                if (valid) {
                    MobclickAgent.onEvent(this, "register_infosubmit");
                    // The progress dialog shown here is hidden in handleMessage, or right below if
                    // no avatar bitmap is available.
                    showDownloadProgress(false);
                    if (avatarChanged) {
                        if (avatarBitmap == null) {
                            Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_select_none), Toast.LENGTH_SHORT).show();
                            hideProgressDialog();
                            break;
                        }
                        // 先上传头像，成功后再提交用户信息
                        new UploadFileRequest(user.uid, user.sid, user.uid + ".jpeg")
                                .upload(BitmapUtil.bitmapToInputStream(avatarBitmap), new Callback() {
                                    // The uploaded file's id is stored on the working copy before
                                    // the message is posted, so the following uploadUserInfo sends
                                    // it.
                                    @Override
                                    public void onSuccess(BasePojo pojo) {
                                        FileRef fileRef = (FileRef) pojo;
                                        user.headIconId = fileRef.fileId;
                                        Message msg = new Message();
                                        msg.what = msgUploadResult;
                                        msg.arg1 = resultSuccess;
                                        handler.sendMessage(msg);
                                    }

                                    @Override
                                    public void onError(Exception ex) {
                                        Message msg = new Message();
                                        msg.what = msgUploadResult;
                                        msg.arg1 = resultFailure;
                                        handler.sendMessage(msg);
                                    }
                                });
                        // Skips the direct profile update below; on the avatar path it is sent
                        // from handleMessage after the upload succeeds.
                        break;
                    }
                    uploadUserInfo();
                }
                break;
            }
            case R.id.head_image_iv:
                // The picture dialog is not shown once the activity is finishing.
                if (!isFinishing()) {
                    MobclickAgent.onEvent(this, "register_avatar");
                    photoDialog.show();
                }
                break;
            default:
                break;
        }
    }
}
