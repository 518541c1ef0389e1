/*
 * Runs a screen where a logged-in user writes a forum post with a title, content, a post type
 * chosen from a popup, and images picked from the camera or gallery. On submit, the text is
 * checked first. A background task then builds the tag image list and uploads each image that has
 * no server id yet, storing the returned ids in uploadedImageIds. The shared uploadingKeys set
 * decides when every upload has answered; at that point message 10 runs submitPost through the
 * page handler. submitPost copies the ids into the request and sends it, and replies come back as
 * messages 11 to 13, which close the page or show a toast.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.StreamUtils;
import com.velnebex.guidemaster.io.remote.promise.request.AddForumPosterRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.SuccessPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.page.ImageEditorPage.EditDataWrapper;
import com.velnebex.guidemaster.page.adapter.ImageEditAdapter;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.PicMethodDialog;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.CenterRadioButton;
import com.velnebex.guidemaster.ui.widget.ExpandableHeightGridView;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 我的问题页面
 */
public class AddMyQuestionPage extends BaseActivity {
	/**
	 * Read from the "game_id" extra in onCreate, falling back to 0 when the extra is absent, and
	 * sent as the post's game id.
	 */
	private int gameId;
	private EditText titleEdit;
	private TextView gameNameView;
	private EditText contentEdit;
	private TextView typeText;
	private Button submitButton;

	private PopupWindow typePopup;
	private View popupView;
	private CenterRadioButton questionRadio;
	private CenterRadioButton activityRadio;
	private CenterRadioButton synthesisRadio;

	/**
	 * Post type codes; postType starts as synthesis, changes when a radio button in the popup is
	 * tapped, and is copied into the request only in submitPost.
	 */
	private final int typeQuestion = 1;
	private final int typeActivity = 2;
	private final int typeSynthesis = 3;
	private int postType = typeSynthesis;

	private ExpandableHeightGridView imageGrid;
	ImageEditAdapter imageAdapter;
	// image caches
	ConcurrentHashMap<String, Integer> uploadedImageIds;
	/**
	 * Keys of deleted images that already had server ids; a key leaves this list if the image
	 * appears again in a submit, and the list is sent as invalid ids and then cleared after a
	 * successful post.
	 */
	ArrayList<String> pendingRemoveKeys;
	/**
	 * Keys of uploads still awaiting a reply, plus the loop key while the submit loop runs; a
	 * Vector locked in removeUploadKey because upload callbacks and the loop both change it.
	 */
	Vector<String> uploadingKeys;
	// held in uploadingKeys while the submit loop still registers uploads; image keys end with "/0"
	private static final String uploadLoopKey = "";

	/**
	 * The request object and its parameter holder; the holder is filled in onCreate, the submit
	 * click, the background loop and submitPost before send is called.
	 */
	private AddForumPosterRequest postApi;
	AddForumPosterRequest.AddForumPosterParam postRequest;

	PicMethodDialog imageChooser;
	protected final int maxTitleLines = 5;

	/**
	 * In strict mode both title and content need at least 5 characters after trimming, e.g. title
	 * "  ab  " trims to 2 and fails. In loose mode the result is true when anything was entered: a
	 * title, content or at least one image, so the leave button knows whether to ask first.
	 */
	private static boolean isValidInput(boolean checkType, String title, String content, int imageCount) {
		if (checkType) {
			return (!TextUtils.isEmpty(title) && title.trim().length() >= 5 && !TextUtils.isEmpty(content)
					&& content.trim().length() >= 5);
		} else {
			return !(TextUtils.isEmpty(title) && TextUtils.isEmpty(content) && imageCount <= 0
					&& TextUtils.isEmpty(content) && imageCount <= 0);
		}
	}

	/**
	 * Removal and the empty check run under one lock, so among racing callers only the one whose
	 * removal empties the set gets true; removing an absent key returns false and never reports
	 * empty.
	 */
	private boolean removeUploadKey(String key) {
		synchronized (uploadingKeys) {
			return uploadingKeys.remove(key) && uploadingKeys.isEmpty();
		}
	}

	/**
	 * Shows the type popup below typeText, offset by two dimension resources, or closes it if it
	 * is already open.
	 */
	private void togglePopup() {
		if (typePopup.isShowing()) {
			typePopup.dismiss();
		} else {
			typePopup.showAsDropDown(
					typeText,
					(int) getResources().getDimension(R.dimen.popupwindow_question_x_offset),
					(int) getResources().getDimension(R.dimen.common_child_offset));
		}
	}

	/**
	 * Walks the tag images in list order, copying each cached id, and stops at the first key with
	 * no id. Example: with three images where the second upload failed, index stops at 1, which is
	 * below 3, so message 13 is sent and nothing is posted.
	 */
	final void submitPost() {
		ArrayList<AddForumPosterRequest.ForumPosterTagImage> imageList = postRequest.getTagImageList();
		int index = 0;
		int imageCount = imageList.size();
		while (index < imageCount) {
			AddForumPosterRequest.ForumPosterTagImage item = imageList.get(index);
			Integer imageId = uploadedImageIds.get(item.getImgKey());
			if (imageId == null) {
				break;
			} else {
				item.setImgId(imageId);
			}
			index++;
		}

		if (index < imageCount) {
			// uh, don't allow not-uploaded image
			handler.sendEmptyMessage(13);
		} else {
			// The type is read here rather than at click time, so a type picked while uploads are
			// still running is still applied.
			postRequest.setType(postType);
			// Both callbacks only forward the outcome to the handler as message 11 or 12, so the
			// toasts and finish run inside handleMessage.
			postApi.send(new Callback() {
				@Override
				public void onSuccess(BasePojo response) {
					SuccessPojo posResponse = (SuccessPojo) response;
					Message msg = new Message();
					msg.what = 11;
					msg.obj = posResponse;
					handler.sendMessage(msg);
				}

				@Override
				public void onError(Exception e) {
					Message msg = new Message();
					msg.what = 12;
					msg.obj = e;
					handler.sendMessage(msg);
				}

			});
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		// Message 10 starts the send, 11 is success, 12 is a failed send, and 13 means an image
		// has no id.
		switch (msg.what) {
		// post has not been sended yet
		case 10:
			submitPost();
			break;
		// post sent
		case 11:
			// The server has now been given these ids as invalid, so they are dropped from the
			// cache together with their pending keys.
			for (String invalidKey : pendingRemoveKeys) {
				uploadedImageIds.remove(invalidKey);
			}
			pendingRemoveKeys.clear();

			hideProgressDialog();
			Toast.makeText(this, getString(R.string.pic_edit_post_success), Toast.LENGTH_SHORT).show();
			Intent intent = new Intent();
			// Notifies local broadcast receivers registered for this action that a new post
			// exists, before the page closes.
			intent.setAction("local.UPDATE_QUESTION_PAGE_ACTION");
			LocalBroadcastManager.getInstance(AddMyQuestionPage.this).sendBroadcast(intent);
			finish();
			break;
		// post failed
		case 12:
			hideProgressDialog();
			// A StatusException shows its own message; any other error gets the generic
			// send-failure text.
			if (msg.obj instanceof StatusException) {
				Toast.makeText(this, ((StatusException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(this, getString(R.string.state_send_data_fail), Toast.LENGTH_SHORT).show();
			}
			break;
		// some images have no id
		case 13:
			hideProgressDialog();
			Toast.makeText(this, getString(R.string.pic_upload_part), Toast.LENGTH_SHORT).show();
			break;
		}

		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Builds an edit entry for the chosen image and adds it to the grid adapter.
		Uri imageUri = null;

		// Request code 1337 is the camera result, read from the chooser's saved URI. Code 7 is a
		// picked image, taken from the intent data.
		if ((requestCode == 7 || requestCode == 1337)
				&& resultCode == RESULT_OK) {
			try {
				if (requestCode == 1337) {
					imageUri = imageChooser.getPhotoUri();
				} else {
					imageUri = data.getData();
				}

				EditDataWrapper w = new EditDataWrapper();
				w.imageUri = imageUri;
				// The uri path plus "/0" is the image key used by uploadedImageIds, uploadingKeys
				// and pendingRemoveKeys, and as the tag image key sent with the post.
				w.imagePath = imageUri.getPath() + "/0";

				// The bytes are read once and used twice, first for a bounds-only pass and then
				// for the real decode.
				ByteArrayOutputStream baos = StreamUtils.readUriToBytes(this, imageUri);
				Options options = BitmapUtil.readBounds(baos);

				// The full-size dimensions are kept so the upload step can compute its sample size
				// without another bounds pass.
				w.originalWidth = options.outWidth;
				w.originalHeight = options.outHeight;

				// calculate sample size
				options.inSampleSize = BitmapUtil.calculateInSampleSize(options, 300, 300);

				// decode bitmap with inSampleSize set
				options.inJustDecodeBounds = false;
				ByteArrayInputStream fdData = new ByteArrayInputStream(baos.toByteArray());

				w.bitmap = BitmapFactory.decodeStream(fdData, null, options);
				StreamUtils.closeQuietly(baos);
				StreamUtils.closeQuietly(fdData);

				w.tagList = new ArrayList<>();
				w.sourceId = 0;
				w.scaleRatio = 1f;

				imageAdapter.add(w);
			} catch (OutOfMemoryError e) {
				CrashLogger.logError("out of memory while image rendering");
			}

			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.type_text:
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(contentEdit.getWindowToken(),
					InputMethodManager.HIDE_NOT_ALWAYS);
			
			// The popup toggle runs 300 ms after the keyboard hide request.
			handler.postDelayed(new Runnable() {	               
	            public void run() {	                
	            	togglePopup();
	            }	        
	        }, 300); 
			
			break;

		case R.id.submit_button:
			// turns;
			// 1.check user login status;
			// 2.check text contents
			// 3.check pictures (upload first)
			// 4.post
			int nextStepMessage = 0;

			// 1.check user login status;
			if (!GuideMasterApp.getInstance().isLoggedIn()) {
				// Opens login and skips the remaining steps, so the user has to tap submit again
				// after logging in.
				PageNavigator.openLogin(this, false);
				nextStepMessage = 1;
			}

			if (nextStepMessage == 0) {
				// 2.check contents is valid
				UserPojo session = GuideMasterApp.getInstance().getCurrentUser();
				ArrayList<EditDataWrapper> images = imageAdapter.getItems();
				String title = titleEdit.getText().toString();
				String sentence = contentEdit.getText().toString();
				// Strict validation runs on the UI thread; on failure no progress dialog is shown
				// and no request state changes.
				if (!isValidInput(true, title, sentence, images.size())) {
					Toast.makeText(this, getString(R.string.error_not_enough_to_post),
							Toast.LENGTH_SHORT).show();
					return;
				}

				postRequest.setTitle(title);
				postRequest.setContent(sentence);

				// progress bar
				showDownloadProgress(false);

				// 3.process pictures
				ThreadUtil.runInBackground(new Runnable() {
					public void run() {
						// Each submit run creates a fresh list and replaces the request's list, so
						// entries from an earlier failed attempt are not reused.
						ArrayList<AddForumPosterRequest.ForumPosterTagImage> uploadImageList = new ArrayList<AddForumPosterRequest.ForumPosterTagImage>();
						postRequest.setTagImageList(uploadImageList);
						boolean didUploading = false;
						// Upload keys start with only the loop key for each submit run. Whichever
						// empties the set last, an upload callback or the end of this loop,
						// triggers submitPost through message 10.
						uploadingKeys.clear();
						uploadingKeys.add(uploadLoopKey);
						// Every image gets a tag entry in grid order, whether or not it still
						// needs uploading, so submitPost can match ids by position.
						for (EditDataWrapper item : images) {
							String uriString = item.imagePath;
							String imageTag = uriString;
							AddForumPosterRequest.ForumPosterTagImage tag = new AddForumPosterRequest.ForumPosterTagImage();
							uploadImageList.add(tag);
							tag.setImgKey(uriString);
							tag.setDespWord(item.description);
							tag.setFloatTagList(item.tagList);

							// Images uploaded in an earlier attempt already have a cached id and
							// are not uploaded again.
							Integer imageId = uploadedImageIds.get(imageTag);

							if (imageId == null) {
								// -1 is a placeholder until submitPost fills in the cached id; if
								// no id ever arrives, submitPost reports message 13.
								tag.setImgId(-1);
								// upload image who has no image id
								// avoid duplicated uploading request
								if (!uploadingKeys.contains(imageTag)) {
									// upload image first
									uploadingKeys.add(imageTag);
									ByteArrayOutputStream baos = StreamUtils.readUriToBytes(
											AddMyQuestionPage.this, item.imageUri);
									Options options = new Options();
									// Only the stored dimensions are set, because no bounds pass
									// is made here; the sample size is computed from them.
									options.outWidth = item.originalWidth;
									options.outHeight = item.originalHeight;
									// avoid too large image shapes
									options.inSampleSize = BitmapUtil.calculateInSampleSize(options,
											800, 1);
									InputStream stream = BitmapUtil.bitmapToInputStream(BitmapUtil
											.decodeAndScale(baos, options, item.sampleSize,
													800));
									// The upload file name is the key's hashCode followed by
									// ".jpeg"; session must be non-null, which the earlier login
									// check is meant to ensure.
									new UploadFileRequest(session.uid, session.sid, imageTag
											.hashCode() + ".jpeg").upload(stream,
											new Callback() {
												@Override
												public void onSuccess(BasePojo response) {
													FileRef uploadResponse = (FileRef) response;
													new StringBuilder("upload image success:").append(imageTag);

													// The id is stored before the key is removed, so a
													// submitPost triggered by this removal can already
													// see it.
													uploadedImageIds.put(imageTag,
															uploadResponse.fileId);

													if (removeUploadKey(imageTag)) {
														handler.sendEmptyMessage(10);
													}
												}

												@Override
												public void onError(Exception e) {
													CrashLogger.logError("upload image failed" + imageTag);

													// A failed upload stores no id; the key is still
													// removed so the post step is reached, and that step
													// then reports message 13.
													if (removeUploadKey(imageTag)) {
														handler.sendEmptyMessage(10);
													}
												}
											});

									// Once set, submitPost is left to whichever empties the upload
									// set last, so the post is not sent twice.
									didUploading = true;
								} else {
									new StringBuilder("image uri(").append(uriString)
											.append(") already in wait-upload-response queue");
								}

								// Images without an id skip the pending-removal step below.
								continue;
							}

							// image id already existed
							tag.setImgId(imageId);

							// this image will be kept now
							// remove from pending removed list
							int pendingRemoveKeyIndex = pendingRemoveKeys.indexOf(uriString);
							// An image that is kept must not have its id sent as invalid, so its
							// key leaves the pending list.
							if (pendingRemoveKeyIndex >= 0) {
								pendingRemoveKeys.remove(pendingRemoveKeyIndex);
							}
						}

						// Builds the invalid id array from the pending keys in order; e.g. two
						// deleted images with ids 41 and 57 give {41, 57}.
						int validImageIdCount = pendingRemoveKeys.size();
						int[] invalidIds = new int[validImageIdCount];
						for (int i = 0; i < validImageIdCount; i++) {
							invalidIds[i] = uploadedImageIds.get(pendingRemoveKeys.get(i));
						}
						postRequest.setInvalidIds(invalidIds);
						// The loop key is removed last; true means no upload is still waiting for
						// a reply.
						boolean uploadsDone = removeUploadKey(uploadLoopKey);

						// With no uploads, submitPost runs right here on the background thread. If
						// uploads were started and all have already replied, this loop sends
						// message 10; otherwise the last callback sends it.
						if (!didUploading) {
							// 4.if no image uploading, post directly
							submitPost();
						} else if (uploadsDone) {
							handler.sendEmptyMessage(10);
						}
					}
				});

			}
			break;
		// Each radio button sets postType, updates the label text and colour, and closes the
		// popup.
		case R.id.question_radio:
			postType = typeQuestion;
			typeText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.popupwindow_question_question));
			typeText.setTextColor(getResources().getColor(R.color.popupwindow_question_question_text_color));
			togglePopup();
			break;
		case R.id.activity_radio:
			postType = typeActivity;
			typeText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.popupwindow_question_activity));
			typeText.setTextColor(getResources().getColor(R.color.popupwindow_question_activity_text_color));
			togglePopup();
			break;
		case R.id.synthesis_radio:
			postType = typeSynthesis;
			typeText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.popupwindow_question_synthesis));
			typeText.setTextColor(getResources().getColor(R.color.popupwindow_question_synthesis_text_color));
			togglePopup();
			break;
		// Leaves at once when nothing was entered; otherwise asks for confirmation before
		// finishing.
		case R.id.first_mixed_btn:
			if (!isValidInput(false, titleEdit.getText().toString(), contentEdit.getText().toString(), imageAdapter.getDataCount())) {
				finish();
				return;
			}
			String title = GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title);
			String tip = GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_finish_tip);
			new ConfirmDialog(this).setTitleText(title).setContentText(tip)
					.setConfirmListener(new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					}).show();
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera target uri is saved so a camera result that arrives after the page is
		// recreated can still be read; onCreate restores it.
		outState.putParcelable("photoUri", imageChooser.getPhotoUri());
	}

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_question),
				R.layout.main_my_question, new int[] {
					R.drawable.go_back_selector
				});

		Serializable gameIdObj = getIntent().getSerializableExtra("game_id");
		gameId = gameIdObj == null ? 0 : (Integer) gameIdObj;
		uploadedImageIds = new ConcurrentHashMap<String, Integer>();
		uploadingKeys = new Vector<String>();
		pendingRemoveKeys = new ArrayList<String>();

		// prepare api
		postApi = new AddForumPosterRequest();
		postRequest = postApi.getRequestParam();
		postRequest.setGameId(gameId);
		// The primary id is always 0 for a new post from this page.
		postRequest.setPrimaryId(0);

		// image chooser
		imageChooser = new PicMethodDialog(this);
		imageChooser.disableInAppPicker();
		if (savedInstanceState != null) {
			// Restores the camera target uri saved in onSaveInstanceState.
			imageChooser.setPhotoUri((Uri) savedInstanceState.getParcelable("photoUri"));
		}

		titleEdit = (EditText) findViewById(R.id.title_editText);

		gameNameView = (TextView) findViewById(R.id.game_name_textView);
		contentEdit = (EditText) findViewById(R.id.content_editText);
		typeText = (TextView) findViewById(R.id.type_text);
		submitButton = (Button) findViewById(R.id.submit_button);
		imageGrid = (ExpandableHeightGridView) findViewById(R.id.eidt_result_gridview);
		gameNameView.setText(getIntent().getStringExtra("game_name"));
		typeText.setTextColor(getResources().getColor(
				R.color.popupwindow_question_synthesis_text_color));
		typeText.setOnClickListener(this);
		submitButton.setOnClickListener(this);

		popupView = getLayoutInflater().inflate(R.layout.popupwindow_question, null, true);
		questionRadio = (CenterRadioButton) popupView.findViewById(R.id.question_radio);
		activityRadio = (CenterRadioButton) popupView.findViewById(R.id.activity_radio);
		synthesisRadio = (CenterRadioButton) popupView.findViewById(R.id.synthesis_radio);
		questionRadio.setOnClickListener(this);
		activityRadio.setOnClickListener(this);
		synthesisRadio.setOnClickListener(this);
		typePopup = new PopupWindow(popupView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				(int) getResources().getDimension(R.dimen.popup_question_height), true);
		// The background drawable, together with outside touchable, lets a touch outside the popup
		// close it.
		typePopup.setBackgroundDrawable(new BitmapDrawable());
		typePopup.setOutsideTouchable(true);
		typePopup.setAnimationStyle(R.style.PopupAnimation);
		submitButton.setOnClickListener(this);

		// keep parents from intercepting touches while the content field is touched
		contentEdit.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(true);

				switch (event.getAction() & MotionEvent.ACTION_MASK) {
				case MotionEvent.ACTION_UP:
					// The parent may intercept again once the finger lifts; returning false keeps
					// the EditText's normal touch handling.
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}

				return false;
			}
		});

		imageGrid.setExpanded(true);
		imageAdapter = new ImageEditAdapter(this);
		imageGrid.setAdapter(imageAdapter);
		imageAdapter.setPicClickListener(new View.OnClickListener() {
			// choose new image
			public void onClick(View v) {
				// Only a tap on the last grid cell opens the chooser; taps on other cells do
				// nothing here.
				int pos = (Integer) v.getTag();
				int imageCount = imageAdapter.getCount();
				if (pos == imageCount - 1) {
					// The chooser is refused once nine cells come before the last one.
					if (imageCount - 1 >= 9) {
						Toast.makeText(
								AddMyQuestionPage.this,
								String.format(
										GuideMasterApp.getInstance().getResources()
												.getString(R.string.editor_max_images_tip), 9),
								Toast.LENGTH_SHORT).show();
						return;
					}

					if (!AddMyQuestionPage.this.isFinishing()) {
						imageChooser.show();
						// Records an analytics event for each time the chooser opens.
						HashMap<String, String> map = new HashMap<String, String>();
						map.put("type", "add");
						MobclickAgent.onEvent(AddMyQuestionPage.this, "reply_addphoto", map);
					}
				}
			}
		});
		imageAdapter.setDeleteListener(new View.OnClickListener() {
			public void onClick(View v) {
				String title = GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title);
				String tip = GuideMasterApp.getInstance().getResources().getString(
						R.string.editor_delete_image_tip);
				new ConfirmDialog(AddMyQuestionPage.this).setTitleText(title).setContentText(tip)
						.setConfirmListener(new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								// The position is read from the view tag only when the user
								// confirms.
								int pos = (Integer) v.getTag();
								EditDataWrapper w = imageAdapter.getWrapper(pos);
								String key = w.imagePath;
								Integer imageId = uploadedImageIds.get(key);
								// Only images with a cached id are queued, and each key is queued
								// at most once, so it is sent as an invalid id a single time.
								if (imageId != null && pendingRemoveKeys.indexOf(key) < 0) {
									pendingRemoveKeys.add(key);
								}

								imageAdapter.remove(pos);
								imageAdapter.notifyDataSetChanged();
								MobclickAgent.onEvent(AddMyQuestionPage.this,
										"reply_delphoto");
								dialog.dismiss();
							}
						}).show();
			}
		});
	}

	/**
	 * Dismisses the chooser dialog if one was created, so it is not left attached to the destroyed
	 * page.
	 */
	protected void onDestroy() {
		super.onDestroy();
		if (this.imageChooser != null) {
			this.imageChooser.dismiss();
		}
	}
}
