/*
 * Shows the signed-in user's album as a grid of up to 16 pictures, where child 0 of the grid is
 * the add tile and every later child is one picture tile tagged with its image id. Network
 * callbacks only build Messages or post Runnables, so the grid, picCount and the "n/16" counter
 * change on the handler's thread in handleMessage. Adding a picture runs from the popup, through
 * startActivityForResult and onActivityResult, to an upload and then a submit, which ends as
 * msgAdd. Deleting collects the checked tiles in select mode and ends as msgDelete. previewReady
 * decides whether picUrls must be fetched again before the preview opens.
 */
package com.velnebex.guidemaster.page;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImageRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.DeleteAlbumRequest;
import com.velnebex.guidemaster.io.remote.promise.request.SubmitAlbumRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UserAlbumRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.gridlayout.GridLayout;
import com.velnebex.guidemaster.ui.widget.ScaleCheckButton;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.StreamUtils;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;

public class MyAlbumPage extends BaseActivity {

	/**
	 * Bottom sheet holding the album, take-photo and cancel buttons; togglePopup shows or hides
	 * it, and its dismiss listener undoes the window dimming.
	 */
	private PopupWindow popupWindow;
	private View popupView;
	/**
	 * Child 0 is the add tile, so every loop over pictures starts at index 1, and a tap's preview
	 * position is its child index minus one.
	 */
	GridLayout gridLayout;
	private RelativeLayout addRelative;
	/**
	 * File the camera writes into through EXTRA_OUTPUT; it is saved and restored with the instance
	 * state so it survives the activity being recreated while the camera app runs.
	 */
	private Uri cameraUri;
	/**
	 * Shows picCount followed by "/16".
	 */
	private TextView msgText;

	/**
	 * Shown for 1.5 s when the add tile is tapped with a full album.
	 */
	private TextView noticeText;
	/**
	 * 相册应该选择图片的请求Code
	 */
	public final int albumRequestCode = 7;
	/**
	 * 使用相机拍照的请求Code
	 */
	public final int cameraRequestCode = 1337;
	/**
	 * 读取的消息
	 */
	private final int msgLoad = 1;
	/**
	 * 添加一张图片后的消息
	 */
	private final int msgAdd = 2;
	/**
	 * 删除若干图片后的消息
	 */
	private final int msgDelete = 3;
	/**
	 * 成功
	 */
	private final int resultOk = 10;
	/**
	 * 失败
	 */
	private final int resultFailed = 11;

	/**
	 * Mirrors the number of picture tiles: set from the loaded list, incremented per added picture
	 * and decremented per removed tile, so the add check caps it at 16.
	 */
	private int picCount;

	/**
	 * True while check boxes are shown; tiles built while it is true start with their box visible.
	 */
	private boolean selectMode;

	/**
	 * Pixel bound for the decoded picture before upload: the sample size targets 1080 x 1080 and
	 * the decode scales to 1080.
	 */
	private final int maxImageSize = 1080;

	/**
	 * Receives each successfully loaded page; deletes remove tiles but not entries here.
	 */
	ArrayList<ImageRef> albumPics = new ArrayList<ImageRef>();

	/**
	 * True means picUrls is out of date and must be fetched again before a preview; it is set
	 * false after a fetch and true after any add or delete.
	 */
	boolean previewReady = true;
	/**
	 * Image URLs in server order, passed with a tile's position to the preview page.
	 */
	ArrayList<String> picUrls = new ArrayList<String>();

	/**
	 * Resolves the file path used to read EXIF rotation by querying the MediaStore DATA column,
	 * and falls back to the Uri's own path when there is no cursor.
	 */
	private String getRealPath(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, proj, null, null, null);
		// No provider answers for the camera's file:// Uri: its path is the file itself.
		if (cursor == null) {
			return uri.getPath();
		}
		int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		// A missing column or an empty result also falls back to the Uri path.
		if (column_index < 0 || !cursor.moveToFirst()) {
			return uri.getPath();
		}
		return cursor.getString(column_index);
	}

	/**
	 * Chooses the toast by cause: no network at all, or a reachable network with the server
	 * failing.
	 */
	final void showNetworkError() {
		if (!DeviceUtil.isNetworkAvailable()) {
			Toast.makeText(
					this,
					GuideMasterApp.getInstance().getResources()
							.getString(R.string.network_unavailable),
					Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(
					this,
					GuideMasterApp.getInstance().getResources()
							.getString(R.string.state_server_is_down),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Handles only the album and camera request codes with RESULT_OK, so cancelled picks do
	 * nothing. It decodes the picture, uploads it, and leaves the rest to the callbacks.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		try {
			// 返回成功
			if ((requestCode == albumRequestCode || requestCode == cameraRequestCode)
					&& resultCode == RESULT_OK) {
				Uri imgUri = null;
				// 携带来的文件链接
				if (requestCode == cameraRequestCode) {
					// The camera gets no Uri back because it wrote into the file given as
					// EXTRA_OUTPUT.
					imgUri = cameraUri;
				} else {
					imgUri = data.getData();
					// Without a content Uri the picker returned only a bitmap in the extras, which
					// is inserted into MediaStore to get a Uri the later steps can read.
					if (imgUri == null) {
						Bitmap bitmap = (Bitmap) data.getExtras().get("data");
						imgUri = Uri.parse(MediaStore.Images.Media.insertImage(
								this.getContentResolver(), bitmap, null, null));
					}
				}

				// 上传这张图片
				final Uri dataUri = imgUri;
				UserPojo currentUser = GuideMasterApp.getInstance().getCurrentUser();
				Integer uid = currentUser.uid;
				String sid = currentUser.sid;

				// Upload file name from the path plus "/0", hashed: the same path always gives the
				// same name, and a negative hash gives a name such as "-42.jpeg".
				String fileEntityId = imgUri.getPath() + "/0";
				final UploadFileRequest albumPostPojo = new UploadFileRequest(
						uid, sid, fileEntityId.hashCode() + ".jpeg");

				// The bytes are read once: the bounds pass chooses the sample size, then the same
				// bytes are decoded, rotated by EXIF and scaled.
				ByteArrayOutputStream minStream = StreamUtils.readUriToBytes(this, imgUri);
		    			BitmapFactory.Options options = BitmapUtil.readBounds(minStream);

				options.inSampleSize = BitmapUtil.calculateInSampleSize(options,
						maxImageSize, maxImageSize);

				Bitmap bitmap = BitmapUtil.decodeAndScale(minStream, options,
						BitmapUtil.readExifRotation(getRealPath(imgUri)),
						maxImageSize);
				// The stream is built from the bitmap before the bitmap is recycled.
				InputStream is = BitmapUtil.bitmapToInputStream(bitmap);
				if (null != bitmap) {
					bitmap.recycle();
				}

				// Two server steps: the upload returns a FileRef, whose fileId is then submitted
				// to the album. On success msgAdd carries the fileId in arg2 and the local Uri in
				// obj, so the new tile is decoded from the local file.
				albumPostPojo.upload(is, new Callback() {
					public void onSuccess(BasePojo resultPojo) {
						final FileRef result = (FileRef) resultPojo;

						SubmitAlbumRequest submitAlbumRequest = new SubmitAlbumRequest();
						ArrayList<Integer> picIds = new ArrayList<Integer>();
						picIds.add(result.fileId);
						submitAlbumRequest.getRequestParam().setPicIds(picIds);
						submitAlbumRequest.send(new Callback() {

							@Override
							public void onSuccess(BasePojo resultPojo) {
								Message msg = new Message();
								msg.what = msgAdd;
								msg.arg1 = resultOk;
								msg.arg2 = result.fileId;
								msg.obj = dataUri;
								handler.sendMessage(msg);
							}

							@Override
							public void onError(Exception e) {
								Message msg = new Message();
								msg.what = msgAdd;
								msg.arg1 = resultFailed;
								msg.obj = e;
								handler.sendMessage(msg);
							}
						});
					}

					// An upload failure never reaches msgAdd; it hides the progress dialog and
					// shows the error on the handler's thread.
					@Override
					public void onError(Exception e) {
						handler.post(new Runnable() {

							@Override
							public void run() {
								hideProgressDialog();
								showNetworkError();
							}
						});
					}
				});
				// The progress dialog is hidden again by the msgAdd handler or by the upload error
				// runnable.
				showDownloadProgress(false);
			}
		} catch (OutOfMemoryError e) {
			CrashLogger.logError("out of memory while image rendering");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("cameraUri", cameraUri);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Restores the camera file so a result arriving after recreation still finds it.
		if (savedInstanceState != null) {
			cameraUri = savedInstanceState.getParcelable("cameraUri");
		}
		String pageHeaderName = GuideMasterApp.getInstance().getResources()
				.getString(R.string.page_title_my_album);
		showPageWithLayoutId(pageHeaderName, R.layout.main_my_album,
				new int[] { R.drawable.go_back_selector, R.string.control_delete });

		/*
		 * 布局的初始化
		 */
		gridLayout = (GridLayout) this.findViewById(R.id.grid_layout);
		noticeText = (TextView) this.findViewById(R.id.notice_text);
		addRelative = (RelativeLayout) this.findViewById(R.id.add_Relative);
		// 根据列数确定图片View的大小
		int columnNum = gridLayout.getColumnCount();
		// Tile side = (screen width − 5 gaps of 2.5 dp) / columns; e.g. 1080 px with 7 px gaps and
		// 4 columns gives (1080 − 35) / 4 = 261 px.
		int totalWidth = getResources().getDisplayMetrics().widthPixels
				- DisplayUtil.dpToPx(this, 2.5f) * 5;
		GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) addRelative
				.getLayoutParams();
		layoutParams.width = totalWidth / columnNum;
		layoutParams.height = layoutParams.width;
		addRelative.setOnClickListener(this);

		msgText = (TextView) this.findViewById(R.id.msg_text);

		/*
		 * 跳出层的初始化
		 */
		popupView = getLayoutInflater().inflate(
				R.layout.popupwindow_select_pic, null, true);
		popupView.findViewById(R.id.album_btn).setOnClickListener(this);
		popupView.findViewById(R.id.take_photo_btn).setOnClickListener(this);
		popupView.findViewById(R.id.cancel_btn).setOnClickListener(this);
		// Focusable popup as wide as the screen; clicks on its three buttons go to onClick.
		popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setAnimationStyle(R.style.PopupAnimationSlideBottom);
		// A background of value zero, fully transparent.
		ColorDrawable dw = new ColorDrawable(0000000000);
		popupWindow.setBackgroundDrawable(dw);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				// Resets window alpha to 1, undoing the 0.4 set by togglePopup.
				WindowManager.LayoutParams params = getWindow().getAttributes();
				params.alpha = 1f;
				getWindow().setAttributes(params);
			}
		});

		/*
		 * 获取相册信息
		 */
		showDownloadProgress(false);
		// Initial album load; both outcomes become msgLoad messages with arg1 set to resultOk or
		// resultFailed.
		UserAlbumRequest userAlbumRequest = new UserAlbumRequest();
		userAlbumRequest.send(new Callback() {

			@Override
			public void onSuccess(BasePojo resultPojo) {

				PagedResult result = (PagedResult) resultPojo;
				Message msg = new Message();
				msg.what = msgLoad;
				msg.arg1 = resultOk;
				msg.obj = result;
				handler.sendMessage(msg);
			}

			@Override
			public void onError(Exception e) {
				Message msg = new Message();
				msg.what = msgLoad;
				msg.arg1 = resultFailed;
				msg.obj = e;
				handler.sendMessage(msg);
			}
		});

	}

	/**
	 * Dispatches on what (load, add, delete) and then on arg1 (ok or failed); each case hides the
	 * progress dialog first, and super is called every time.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case msgLoad:
			hideProgressDialog();
			switch (msg.arg1) {
			case resultOk:
				PagedResult pagedResult = (PagedResult) msg.obj;
				// Loaded pictures are appended after the add tile in server order, so child i + 1
				// holds list entry i.
				albumPics.addAll(pagedResult.list);
				final ArrayList<ImageRef> _albumPics = albumPics;
				picCount = _albumPics.size();
				msgText.setText(picCount + "/16");
				// 更新本页面
				for (int i = 0; i < _albumPics.size(); i++) {
					ImageRef pic = _albumPics.get(i);
					RelativeLayout imageNode = (RelativeLayout) getLayoutInflater()
							.inflate(R.layout.item_user_album, gridLayout,
									false);
					final ImageView picImage = (ImageView) imageNode
							.findViewById(R.id.pic_image);
					final ScaleCheckButton checkButton = (ScaleCheckButton) imageNode
							.findViewById(R.id.select_check);
					final ImageView checkImage = (ImageView) imageNode
							.findViewById(R.id.check_image);
					if (selectMode) {
						checkButton.setVisibility(View.VISIBLE);
					} else {
						checkButton.setVisibility(View.GONE);
					}
					// This tag is how setCheckMode, removeCheckedViews and the delete loop find
					// each tile's check box.
					checkButton.setTag("check_box_tag");

					// 根据列数确定图片View的大小
					int columnNum = gridLayout.getColumnCount();
					GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) imageNode
							.getLayoutParams();
					int widthPixels = getResources().getDisplayMetrics().widthPixels;
					int heightPixels = getResources().getDisplayMetrics().heightPixels;
					layoutParams.width = (widthPixels - DisplayUtil
							.dpToPx(this, 2.5f) * 5) / columnNum;
					layoutParams.height = layoutParams.width;

					// Requested at screen size divided by 2.5; e.g. 1080 x 1920 asks for 432 x
					// 768.
					ImageLoader.getInstance().display(pic.imageUrl, picImage,
							(int) (widthPixels / 2.5),
							(int) (heightPixels / 2.5));
					
					picImage.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// The tapped picture's place in the grid gives its position. Child 0
							// is the add tile, so position = child index - 1, and that is the
							// index passed to the preview.
							// 与桩节点无关
							final int position = gridLayout.indexOfChild((View) v.getParent()) - 1;

							// With previewReady false, picUrls already matches the grid; otherwise
							// the whole album is fetched again, picUrls is rebuilt from it, and
							// the preview opens at the same position.
							if (!previewReady) {
								PageNavigator.openAlbum(MyAlbumPage.this, picUrls, position);
							} else {
								showDownloadProgress(false);
								UserAlbumRequest userAlbumRequest = new UserAlbumRequest();
								userAlbumRequest.send(new Callback() {

									@Override
									public void onSuccess(BasePojo resultPojo) {
										final PagedResult<ImageRef> result = (PagedResult<ImageRef>) resultPojo;
										handler.post(new Runnable() {

											@Override
											public void run() {
												hideProgressDialog();
												previewReady = false;
												picUrls.clear();
												for (ImageRef imageRef : result.list) {
													picUrls.add(imageRef.imageUrl);
												}
												PageNavigator.openAlbum(MyAlbumPage.this, picUrls, position);
											}
										});
									}

									@Override
									public void onError(Exception e) {
										// A failed refetch goes through the load-failure path,
										// which also disables the add tile.
										Message msg = new Message();
										msg.what = msgLoad;
										msg.arg1 = resultFailed;
										msg.obj = e;
										handler.sendMessage(msg);
									}
								});
							}
						}
					});
					checkButton
							.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

								@Override
								public void onCheckedChanged(
										CompoundButton buttonView,
										boolean isChecked) {
									if (isChecked) {
										checkImage.setVisibility(View.VISIBLE);
									} else {
										checkImage.setVisibility(View.GONE);
									}
								}
							});
					// Image id read back by the delete loop in onClick.
					imageNode.setTag(R.id.tag_first, pic.imageId);
					layoutParams = (GridLayout.LayoutParams) imageNode.getLayoutParams();
					layoutParams.leftMargin = layoutParams.topMargin = DisplayUtil
							.dpToPx(this, 2.5f);
					gridLayout.addView(imageNode);
				}
				break;
			// After a failed load the add tile is disabled, so nothing can be added to an album
			// that was never shown.
			case resultFailed:
				showNetworkError();
				addRelative.setEnabled(false);
				break;
			}
			break;
		case msgAdd:
			hideProgressDialog();
			// msgAdd results: ok builds a tile from the local Uri, failed shows the network error.
			switch (msg.arg1) {
			case resultOk:
				int imageId = msg.arg2;
				Uri dataUri = (Uri) msg.obj;
				RelativeLayout imageNode = (RelativeLayout) getLayoutInflater()
						.inflate(R.layout.item_user_album, gridLayout, false);
				final ImageView picImage = (ImageView) imageNode
						.findViewById(R.id.pic_image);
				final ScaleCheckButton checkButton = (ScaleCheckButton) imageNode
						.findViewById(R.id.select_check);
				final ImageView checkImage = (ImageView) imageNode
						.findViewById(R.id.check_image);
				if (selectMode) {
					checkButton.setVisibility(View.VISIBLE);
				} else {
					checkButton.setVisibility(View.GONE);
				}
				checkButton.setTag("check_box_tag");

				// 根据列数确定图片View的大小
				int columnNum = gridLayout.getColumnCount();
				GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) imageNode.getLayoutParams();
				int width = getResources().getDisplayMetrics().widthPixels
						- DisplayUtil.dpToPx(this, 2.5f) * 5;
				layoutParams.width = width / columnNum;
				layoutParams.height = layoutParams.width;

			    	// Decodes from the local Uri with a sample size bounded by 1080 wide and 1
			    	// high, applies EXIF rotation, and scales to 1080.
			    	ByteArrayOutputStream maxStream = StreamUtils.readUriToBytes(this, dataUri);
			    		BitmapFactory.Options maxOptions = BitmapUtil.readBounds(maxStream);

					maxOptions.inSampleSize = BitmapUtil.calculateInSampleSize(maxOptions,
							1080,
							1);
					
					// 读取对应的EXIF信息
					int rotationDegrees = BitmapUtil.readExifRotation(getRealPath(dataUri));
					Bitmap decodeBitmap = BitmapUtil.decodeAndScale(maxStream, maxOptions,
							rotationDegrees, 1080);
					
					picImage.setImageBitmap(decodeBitmap);
				
				picImage.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// 与桩节点无关
						final int position = gridLayout.indexOfChild((View) v.getParent()) - 1;
						if (!previewReady) {
							PageNavigator.openAlbum(MyAlbumPage.this, picUrls, position);
						} else {
							showDownloadProgress(false);
							UserAlbumRequest userAlbumRequest = new UserAlbumRequest();
							userAlbumRequest.send(new Callback() {

								@Override
								public void onSuccess(BasePojo resultPojo) {

									final PagedResult<ImageRef> result = (PagedResult<ImageRef>) resultPojo;
									handler.post(new Runnable() {

										@Override
										public void run() {
											hideProgressDialog();
											previewReady = false;
											picUrls.clear();
											for (ImageRef imageRef : result.list) {
												picUrls.add(imageRef.imageUrl);
											}
											PageNavigator.openAlbum(MyAlbumPage.this, picUrls, position);
										}
									});
								}

								@Override
								public void onError(Exception e) {

									Message msg = new Message();
									msg.what = msgLoad;
									msg.arg1 = resultFailed;
									msg.obj = e;
									handler.sendMessage(msg);
								}
							});
						}
					}
				});
				checkButton
						.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

							@Override
							public void onCheckedChanged(
									CompoundButton buttonView, boolean isChecked) {
								if (isChecked) {
									checkImage.setVisibility(View.VISIBLE);
								} else {
									checkImage.setVisibility(View.GONE);
								}
							}
						});
				imageNode.setTag(R.id.tag_first, imageId);
				// Index 1 puts the new picture first, right after the add tile, shifting every
				// other tile's position by one. Margins are then redone for all children and
				// previewReady forces picUrls to be fetched again.
				gridLayout.addView(imageNode, 1);
				relayoutGrid();
				picCount++;
				msgText.setText(picCount + "/16");
				previewReady = true;
				break;
			case resultFailed:
				showNetworkError();
				break;
			}
			break;
		case msgDelete:
			hideProgressDialog();
			switch (msg.arg1) {
			case resultOk:
				// Removes the checked tiles, which also lowers picCount, before the margins and
				// counter are refreshed.
				removeCheckedViews();
				relayoutGrid();
				msgText.setText(picCount + "/16");
				previewReady = true;
				break;
			case resultFailed:
				showNetworkError();
				break;
			}
			// onClick set selectMode to false before this queued message runs, so this hides and
			// unchecks every box whether the delete succeeded or failed.
			setCheckMode(selectMode);
			break;
		}
		return super.handleMessage(msg);
	}

	@Override
	public void onClick(View view) {
		// Routes the header buttons, the add tile and the popup buttons.
		switch (view.getId()) {
		case R.id.first_mixed_btn:
			this.finish();
			break;
		case R.id.add_Relative:
			// Opens the popup only while picCount is at most 15, so the 16th picture is the last
			// one allowed.
			if (picCount <= 15) {
				togglePopup();
			} else {
				noticeText.setVisibility(View.VISIBLE);
				handler.postDelayed(new Runnable() {

					@Override
					public void run() {
						noticeText.setVisibility(View.GONE);
					}
				}, 1500);
			}
			break;
		// Opens a chooser for any image type; the result arrives in onActivityResult under
		// albumRequestCode, and the popup is closed.
		case R.id.album_btn:
			Intent intentPhoto = new Intent();
			intentPhoto.setType("image/*");
			intentPhoto.setAction(Intent.ACTION_GET_CONTENT);
			Intent choosePhoto = Intent.createChooser(intentPhoto,
					getString(R.string.pic_choose_title));
			startActivityForResult(choosePhoto, albumRequestCode);
			togglePopup();
			break;
		case R.id.take_photo_btn:
			// 新建文件用于存储拍照结果
			try {
				// A new transit file for each shot; its Uri is kept in cameraUri for
				// onActivityResult.
				cameraUri = Uri.fromFile(FileStore.createTransitFile("camtmp",
						".jpg"));
			} catch (Exception ex) {
				CrashLogger.logError("Can't create file to take picture!");
				Toast.makeText(this,
						"Please check SD card! Image shot is impossible!",
						Toast.LENGTH_SHORT).show();
			}
			// The camera starts only if a file Uri exists.
			if (cameraUri != null) {
				Intent intentCamera = new Intent(
						MediaStore.ACTION_IMAGE_CAPTURE);
				intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
				intentCamera.putExtra("return-data", true);
				startActivityForResult(intentCamera, cameraRequestCode);
				togglePopup();
			}
			break;
		case R.id.cancel_btn:
			togglePopup();
			break;
		case R.id.second_mixed_btn:
			// Leaving select mode: the button label goes back to delete, the ids of the checked
			// tiles are collected and sent for deletion, or the boxes are simply hidden when
			// nothing is checked. Entering select mode sets the label to complete and shows the
			// boxes.
			if (selectMode) {
				int[] buttonResIds = { R.drawable.go_back_selector,
						R.string.control_delete };
				setImageButtons(buttonResIds);
				// 提交给服务器
				ArrayList<Integer> picIds = new ArrayList<Integer>();
				// Starts at 1 to skip the add tile, which has no check box.
				for (int iter = 1; iter < gridLayout.getChildCount(); iter++) {
					if (((ScaleCheckButton) gridLayout.getChildAt(iter)
							.findViewWithTag("check_box_tag")).isChecked()) {
						picIds.add((Integer) gridLayout.getChildAt(iter)
								.getTag(R.id.tag_first));
					}
				}
				if (picIds.size() != 0) {
					showDownloadProgress(false);
					DeleteAlbumRequest deleteAlbumPostPojo = new DeleteAlbumRequest();
					deleteAlbumPostPojo.getRequestParam().setPicIds(picIds);
					deleteAlbumPostPojo.send(new Callback() {
						public void onSuccess(BasePojo resultPojo) {
							Message msg = new Message();
							msg.what = msgDelete;
							msg.arg1 = resultOk;
							handler.sendMessage(msg);
						}

						@Override
						public void onError(Exception e) {
							Message msg = new Message();
							msg.what = msgDelete;
							msg.arg1 = resultFailed;
							handler.sendMessage(msg);
						}
					});
				} else {
					setCheckMode(false);
				}
				selectMode = false;
			} else {
				int[] buttonResIds = { R.drawable.go_back_selector,
						R.string.control_complete };
				setImageButtons(buttonResIds);
				selectMode = true;
				setCheckMode(selectMode);
			}
			break;
		}
	}

	/**
	 * Showing the popup dims the window to alpha 0.4 after 450 ms; dismissing it lets the dismiss
	 * listener restore alpha 1.
	 */
	private void togglePopup() {
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			popupWindow.showAtLocation(gridLayout, Gravity.BOTTOM, 0, 0);
			handler.postDelayed(new Runnable() {

				@Override
				public void run() {
					WindowManager.LayoutParams params = getWindow()
							.getAttributes();
					params.alpha = 0.4f;
					getWindow().setAttributes(params);
				}
			}, 450);
		}
	}

	/**
	 * Hiding also unchecks each box, so old selections are not carried into the next delete.
	 */
	private void setCheckMode(boolean checkMode) {
		for (int iter = 1; iter < gridLayout.getChildCount(); iter++) {
			if (gridLayout.getChildAt(iter) instanceof RelativeLayout) {
				ScaleCheckButton button = ((ScaleCheckButton) gridLayout
						.getChildAt(iter).findViewWithTag("check_box_tag"));
				if (checkMode) {
					button.setVisibility(View.VISIBLE);
				} else {
					button.setChecked(false);
					button.setVisibility(View.GONE);
				}
			}
		}
	}

	private void removeCheckedViews() {
		// Walks backwards so removeViewAt does not shift the indices still to visit, and stops
		// above 0 to keep the add tile.
		for (int iter = gridLayout.getChildCount() - 1; iter > 0; iter--) {
			if (((ScaleCheckButton) gridLayout.getChildAt(iter).findViewWithTag(
					"check_box_tag")).isChecked()) {
				gridLayout.removeViewAt(iter);
				picCount--;
			}
		}
	}

	/**
	 * Gives every child, the add tile included, 2.5 dp left and top margins.
	 */
	private void relayoutGrid() {
		for (int iter = 0; iter < gridLayout.getChildCount(); iter++) {
			final View view = gridLayout.getChildAt(iter);

			GridLayout.LayoutParams layoutParams = (GridLayout.LayoutParams) view
					.getLayoutParams();
			int margin = DisplayUtil.dpToPx(this, 2.5f);
			layoutParams.setMargins(margin, margin, 0, 0);
			// Every fourth child (iter 3, 7, 11, 15) also gets a right margin, closing off a row
			// of four: for iter 3, (3 + 1) % 4 == 0.
			if ((iter + 1) % 4 == 0 && iter != 0) {
				layoutParams.rightMargin = margin;
			}
		}
	}
}
