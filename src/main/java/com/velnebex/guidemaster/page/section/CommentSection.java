/*
 * Collects comment text and up to nine pictures and posts them, or sends text alone as a reply to
 * a post or comment. The send listener built in initViews picks the path by showImageButton. On
 * the picture path, a background task uploads each picture that has no id yet and stores the
 * returned ids in uploadedImageIds. findViews runs once, after the last pending key is released;
 * it sends the post and reports through handler as message 1, 2 or 3. The text path sends a
 * CommentIssueRequest and reports to uiHandler as 301 or 302. The submitting flag blocks
 * overlapping sends, and the reply prefix in defaultText is stripped before checks and sending.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.CommentRequest;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.PositionedText;
import com.velnebex.guidemaster.io.remote.promise.pojo.SuccessPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddForumPosterRequest;
import com.velnebex.guidemaster.io.remote.promise.request.AddForumPosterRequest.AddForumPosterParam;
import com.velnebex.guidemaster.io.remote.promise.request.AddForumPosterRequest.ForumPosterTagImage;
import com.velnebex.guidemaster.io.remote.promise.request.CommentIssueRequest;
import com.velnebex.guidemaster.io.remote.promise.request.CommentIssueRequest.CommentIssueParam;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.GuideDetailPage;
import com.velnebex.guidemaster.page.ImageEditorPage.EditDataWrapper;
import com.velnebex.guidemaster.page.ImageEditorPage.FloatTagData;
import com.velnebex.guidemaster.page.ReplyDetailPage;
import com.velnebex.guidemaster.page.adapter.ImageEditAdapter;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.LoadingDialog;
import com.velnebex.guidemaster.page.dialog.PicMethodDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.StreamUtils;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.velnebex.guidemaster.webview.bridge.JsCallback;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Comment input widget: text box + picture grid + submit button.
 * <p/>
 * 1) show image grid and add/delete/edit action
 * 2) send content together with images to server.
 */
public class CommentSection extends InputSection {

	private int issueType;// 评论帖子的时候issueType为0,评论评论的时候issueType为1
	public long issueId;
	public long topicId;
    int gameId;
	long questionId;

	Handler uiHandler;

	AddForumPosterRequest uploadRequest;

	private View.OnClickListener backClickListener;

	private Callback responseListener;

	private LoadingDialog loadingDialog;

    /**
     * Starts as a comment on a post (issueType 0) for the given game and question, using the
     * three-argument parent constructor; no uiHandler is stored here.
     */
    public CommentSection(Context context, ViewGroup root, int gameId, long questionId) {
        super(context, root, true);

        this.issueType = 0;
        this.gameId = gameId;
        this.questionId = questionId;
        initViews();
    }

    /**
     * The questionId argument is stored in topicId, which the text path sends as the issue id when
     * issueType is 0.
     */
    public CommentSection(Context context, ViewGroup root, int issueType, long questionId, int gameId, Handler uiHandler) {
		super(context, root);
		this.issueType = issueType;
		this.topicId = questionId;
        this.gameId = gameId;

		this.uiHandler = uiHandler;
		initViews();
	}

	/**
	 * Fixes issueType to 1, and the arguments cross over: the questionId argument lands in
	 * topicId, which the issueType 1 text request sends as the question id, and the topicId
	 * argument lands in questionId, which the picture post sends as its primary id.
	 */
	public CommentSection(Context context, ViewGroup root, long questionId, long topicId, Handler uiHandler) {
		super(context, root);
		this.issueType = 1;
		this.topicId = questionId;
		this.questionId = topicId;

		this.uiHandler = uiHandler;
		initViews();
	}

	/**
	 * topicId starts at 0 and issueId at its default of 0 until setData stores real values.
	 */
	public CommentSection(Context context, ViewGroup root, Handler uiHandler) {
		super(context, root);
		this.issueType = 1; // 1 means comment other guys' comment
		this.topicId = 0; // no issue id

		this.uiHandler = uiHandler;
		initViews();
	}

	/**
	 * Tracks whether the picture grid is shown, so the image button can toggle it and setHide and
	 * bindListeners close it only when it is open.
	 */
	private boolean panelVisible = false;
	private boolean showImageButton = true; // 是否展示添加图片按钮
	private ImageEditAdapter imageAdapter;
	ConcurrentHashMap<String, Integer> uploadedImageIds; // key is the image key, value is the uploaded file id
	ArrayList<String> removedImageKeys; // images that are removed from the list
	public PicMethodDialog photoDialog;

	/**
	 * Wires the image button, the text box touch handling, the picture dialog and grid, and builds
	 * the send listener; it reads commentEdit, resultGrid, imageButton and sendButton, so each
	 * constructor calls it after super().
	 */
	private void initViews() {
		imageButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Logged-in users get the keyboard hidden and the grid toggled; guests only see
				// the login prompt and the grid stays as it is.
				if (GuideMasterApp.getInstance().isLoggedIn()) {
					InputMethodManager immd = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					// The flag 2 is InputMethodManager.HIDE_NOT_ALWAYS, so a keyboard the user
					// forced open is not closed.
					immd.hideSoftInputFromWindow(commentEdit.getWindowToken(), 2);
					if (panelVisible) {
						resultGrid.setVisibility(View.GONE);
						panelVisible = false;
					} else {
						resultGrid.setVisibility(View.VISIBLE);
						panelVisible = true;
					}
				} else {
					PageNavigator.showLoginDialogIfNeeded(getContext());
				}
			}
		});

		commentEdit.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Stops a scrolling parent from taking the gesture so the box can scroll its own
				// text; the block is lifted on ACTION_UP only for logged-in users.
				v.getParent().requestDisallowInterceptTouchEvent(true);
				switch (event.getAction() & MotionEvent.ACTION_MASK) {
					case MotionEvent.ACTION_DOWN:
						break;
					case MotionEvent.ACTION_MOVE:
						break;

					// A finished tap closes the picture grid for logged-in users; guests get the
					// login prompt instead.
					case MotionEvent.ACTION_UP:
						if (GuideMasterApp.getInstance().isLoggedIn()) {
							setHide();
							v.getParent().requestDisallowInterceptTouchEvent(false);
						} else {
							PageNavigator.showLoginDialogIfNeeded(getContext());
						}
						break;
				}
				// 监听到了，但是没有处理完整个事件，所以返回false，以便将事件下发
				return false;
			}
		});

		photoDialog = new PicMethodDialog(context, 2);
		photoDialog.setShowScreenshot(false);
        photoDialog.disableInAppPicker();

		resultGrid.setExpanded(true);
		imageAdapter = new ImageEditAdapter(context);
		resultGrid.setAdapter(imageAdapter);

		// Runs before the id maps exist, which is fine because updateImageButton reads only the
		// adapter and the button.
		updateImageButton();

		// These collections must exist before any picture is deleted, replaced or sent, since
		// those paths read them.
		uploadedImageIds = new ConcurrentHashMap<String, Integer>();
		pendingUploadKeys = new Vector<String>();
		removedImageKeys = new ArrayList<String>();
		imageAdapter.setPicClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The tag holds the cell position and the last cell is the add icon, so count - 1
				// is the number of pictures. With nine pictures count is 10; tapping position 9
				// gives 9 >= 9 and shows the limit toast instead of the dialog.
				int index = ((Integer) v.getTag()).intValue();
				int count = imageAdapter.getCount();

				if (index == count - 1) { // add icon
					if (count - 1 >= 9) {
						Toast.makeText(getContext(), getContext().getString(R.string.editor_max_images_tip), Toast.LENGTH_SHORT)
								.show();
					} else {
						photoDialog.show();
						HashMap<String, String> maps = new HashMap<String, String>();
						maps.put("type", "add");
						MobclickAgent.onEvent(context, "reply_addphoto", maps);
					}
				}
			}
		});
		imageAdapter.setDeleteListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				showConfirmDialog(context.getString(R.string.editor_page_title),
						context.getString(R.string.editor_delete_image_tip),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The picture's uploaded id, if any, is queued for invalidation
								// before the entry leaves the adapter, because its path is read
								// from that entry.
								int index = ((Integer) v.getTag()).intValue();
								markImageRemoved(imageAdapter.getWrapper(index).imagePath);
								imageAdapter.remove(index);
								imageAdapter.notifyDataSetChanged();

								MobclickAgent.onEvent(context, "reply_delphoto");
								dialog.dismiss();

								// Switches the button icon back to the plain one once no pictures
								// remain.
								updateImageButton();
							}
						});
			}
		});

		clickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!GuideMasterApp.getInstance().isLoggedIn()) {// 没有登录
					PageNavigator.showLoginDialogIfNeeded(getContext());
					return;
				}
				// Disabled only while this handler runs and re-enabled at its end, even when a
				// background upload is still going; the submitting flag is what blocks a second
				// send.
				sendButton.setEnabled(false);

				String currentText = commentEdit.getText().toString().trim();
				// The reply prefix from setReplyOtherType is not part of the comment, so it is cut
				// off before the length check; with no prefix, "ok" has length 2 < 3 and shows the
				// empty-content toast.
				if (!TextUtils.isEmpty(currentText) && currentText.startsWith(defaultText)) {
					currentText = currentText.substring(defaultText.length());
				}
				if (TextUtils.isEmpty(currentText) || currentText.length() < 3) {
					Toast.makeText(getContext(), getContext().getString(R.string.pic_none_add), Toast.LENGTH_SHORT).show();
				} else {
					MobclickAgent.onEvent(context, "topic_reply");

					// true posts a forum entry with pictures via AddForumPosterRequest; false
					// sends a text-only CommentIssueRequest.
					if (showImageButton) {
						GuideMasterApp app = GuideMasterApp.getInstance();
						if (!app.isLoggedIn()) {
							PageNavigator.openLogin(context, false);
						} else {
							final UserPojo user = app.getCurrentUser();
							final ArrayList<EditDataWrapper> images = imageAdapter.getItems();

							// trimmedText and commentText are fields so the background task can
							// read them; commentText is the untrimmed text with the prefix
							// removed, and it is what gets posted.
							trimmedText = commentEdit.getText().toString().trim();
							if (!TextUtils.isEmpty(trimmedText) && trimmedText.startsWith(defaultText)) {
								trimmedText = trimmedText.substring(defaultText.length());
							}
							if (TextUtils.isEmpty(trimmedText) && images.size() <= 0) {
								Toast.makeText(getContext(), getContext().getString(R.string.pic_none_add), Toast.LENGTH_SHORT).show();
							} else {
								commentText = commentEdit.getText().toString();
								if (!TextUtils.isEmpty(commentText) && commentText.startsWith(defaultText)) {
									commentText = commentText.substring(defaultText.length());
								}

								// Only one submission starts at a time; submitting stays true
								// until a callback of an upload or of the final send clears it.
								if (!submitting) {
									submitting = true;
									if (loadingDialog == null) {
										loadingDialog = new LoadingDialog(context, true, (byte) 0);
									}
									loadingDialog.show();
									// Decoding, scaling and queuing uploads happen off the main
									// thread, so findViews may be called from this thread or from
									// an upload callback.
									ThreadUtil.runInBackground(new Runnable() {
										public void run() {
											uploadRequest = null;
											uploadRequest = new AddForumPosterRequest();
											AddForumPosterParam param = uploadRequest.getRequestParam();
											param.setContent(commentText);

											param.setPrimaryId(questionId);
											param.setGameId(gameId);

											final ArrayList<ForumPosterTagImage> imglist = new ArrayList<ForumPosterTagImage>();

											// The list is handed to the param while still empty
											// and filled by the loop below.
											param.setTagImageList(imglist);
											// The pass key goes in first so the pending list
											// cannot become empty, and trigger findViews, while
											// later pictures are still being queued.
											pendingUploadKeys.clear();
											pendingUploadKeys.add(SUBMIT_PASS_KEY);
											for (EditDataWrapper item : images) {
												final String key = item.imagePath;

												ForumPosterTagImage img = new ForumPosterTagImage();
												Integer imgId = uploadedImageIds.get(key);
												// A path with no recorded id is uploaded now under
												// the placeholder id -1; findViews replaces it with
												// the stored id once the upload succeeds.
												if (imgId == null) {
													img.setImgId(-1); // use -1 as not uploaded id
													pendingUploadKeys.add(key);

													// upload the image
													ByteArrayOutputStream baos = StreamUtils.readUriToBytes(context, item.imageUri);
													BitmapFactory.Options options = new BitmapFactory.Options();
													options.outWidth = item.originalWidth;
													options.outHeight = item.originalHeight;
													// The sample size is picked for an 800-pixel target
													// and the decode is scaled to 800, the same bound
													// the tag ratio below assumes for width.
													options.inSampleSize = BitmapUtil.calculateInSampleSize(options, 800, 1);
													Bitmap orig = BitmapUtil.decodeAndScale(baos, options, item.sourceId, 800);
													InputStream is = BitmapUtil.bitmapToInputStream(orig);
													if (orig != null) {
														orig.recycle();
													}

													// The file name is derived from the path's hashCode;
													// the post refers to the picture by the returned
													// fileId.
													String fileName = key.hashCode() + ".jpeg";
													UploadFileRequest ufr = new UploadFileRequest(user.uid, user.sid, fileName);
													ufr.upload(is, new Callback() {

														@Override
														public void onSuccess(BasePojo result) {
															FileRef resource = (FileRef) result;
															// The id is stored before the key is released so
															// that findViews, if this was the last pending
															// upload, finds it.
															uploadedImageIds.put(key, resource.fileId);
															if (releasePendingKey(key)) {
																findViews();
															}
															submitting = false;
														}

														@Override
														public void onError(Exception e) {
															CrashLogger.logError("upload image failed" + key);
															if (releasePendingKey(key)) {
																findViews();
															}
															submitting = false;
														}
													});

												} else {
													// Uploaded in an earlier attempt: the stored id is
													// reused and the path leaves removedImageKeys, since
													// a picture removed and added again is back in the
													// post.
													img.setImgId(imgId.intValue());
													int idx = removedImageKeys.indexOf(key);
													if (idx >= 0) {
														removedImageKeys.remove(idx); // as the result is now part of the request
													}
												}
												img.setImgKey(key);
												img.setDespWord(item.description);

												// scale the tag positions to the uploaded image size
												float ratio = 800 >= item.originalWidth ? 1.0f : 800.0f / item.originalWidth; // bitmap created width
												ratio = ratio / item.scaleRatio; // screen density
												ArrayList<PositionedText> tags = new ArrayList<PositionedText>();
												for (FloatTagData tag : item.tagList) {
													PositionedText pt = new PositionedText((int) (tag.positionX * ratio),
															(int) (tag.positionY * ratio), tag.content);
													tags.add(pt);
												}

												img.setFloatTagList(tags);

												imglist.add(img);

											}

											// ids of uploaded images that were removed

											int rmnum = removedImageKeys.size();
											int rmids[] = new int[rmnum];
											for (int i = 0; i < rmnum; i++) {
												rmids[i] = uploadedImageIds.get(removedImageKeys.get(i));
											}
											param.setInvalidIds(rmids);

											// The pass key is released only after every image is
											// queued, so findViews() runs once, either here or from
											// the last upload callback.
											if (releasePendingKey(SUBMIT_PASS_KEY)) {
												findViews();
											}

										};
									});
								}
							}
						}
					} else {
						// Text-only path: the prefix is stripped without trimming, and
						// isLongEnough decides the minimum length.
						String currentText2 = commentEdit.getText().toString();
						if (!TextUtils.isEmpty(currentText2) && currentText2.startsWith(defaultText)) {
							currentText2 = currentText2.substring(defaultText.length());
						}

						if (isLongEnough(currentText2) && !submitting) {
							submitting = true;

							if (loadingDialog == null) {
								loadingDialog = new LoadingDialog(context, true, (byte) 0);
							}
							loadingDialog.show();

							final String comment = currentText2;

							CommentIssueRequest request = new CommentIssueRequest();
							CommentIssueParam param = request.getRequestParam();
							// For a comment on a comment (issueType 1), issueId names the target
							// and topicId goes as the question id; for a post comment, topicId is
							// the issue id and gameId and questionId are added.
							if (issueType == 1) {

								param.setIssueType(issueType).setIssueId(issueId).setQuestionId(topicId).setComment(currentText2);
							} else {

								param.setIssueType(issueType).setIssueId(topicId).setGameId(gameId).setQuestionId(questionId)
										.setComment(currentText2);
							}

							request.send(new Callback() {

								@Override
								public void onSuccess(BasePojo result) {
									CommentRequest reply = (CommentRequest) result;
									submitting = false;
									Message msg = new Message();
									// The owner of uiHandler receives 301 with the reply, its
									// content set to the text just sent, or 302 with the
									// exception.
									msg.what = 301;
									reply.content = comment;
									msg.obj = reply;
									uiHandler.sendMessage(msg);
									dismissLoading();
									// The prefix is cleared after either outcome so an old reply
									// prefix is not stripped from the next comment.
									defaultText = ""; // Reset
								}

								@Override
								public void onError(Exception e) {
									submitting = false;

									Message msg = new Message();
									msg.what = 302;
									msg.obj = e;
									uiHandler.sendMessage(msg);
									dismissLoading();
									defaultText = ""; // Reset
								}
							});
						}
					}

				}
				sendButton.setEnabled(true);

			}
		};
	}
	public void setJsCallBack(JsCallback bridgeHandler) {
		this.bridgeHandler = bridgeHandler;
	}

	/**
	 * handleMessage case 1 passes the successful post result to this listener.
	 */
	public void setOnResponseListener(Callback responseListener) {
		this.responseListener = responseListener;
	}

	/**
	 * insert the (edited) image
	 */
	public void setImageEditor(EditDataWrapper data) {
		if (data == null) {
			return;
		}

		// An editId below 0 marks a new picture; otherwise it is the adapter position being
		// replaced. If the edit switched to a different source, the old upload is queued for
		// invalidation; the same sourceId keeps the old path's id in use.
		if (data.editId < 0) { // new image added
			imageAdapter.add(data);
		} else {
			EditDataWrapper old = imageAdapter.getWrapper(data.editId);
			if (old.sourceId != data.sourceId) {
				markImageRemoved(old.imagePath);
			}
			imageAdapter.update(data);
		}

		updateImageButton();
	}

	/**
	 * Records a path only if it has an uploaded id and is not listed yet, so the invalid-id array
	 * gets no duplicates and no missing ids.
	 */
	private void markImageRemoved(String key) {
		if (uploadedImageIds.get(key) != null && removedImageKeys.indexOf(key) < 0) {
			removedImageKeys.add(key);
		}
	}

	protected final void showConfirmDialog(String title, String message, DialogInterface.OnClickListener listener) {
		ConfirmDialog dlg = new ConfirmDialog(context);
		dlg.setTitleText(title).setContentText(message).setConfirmListener(listener).show();
	}

	@Override
	public void onClick(View v) {
		// super runs first; the back icon then clears the prefix and the text before handing off,
		// but only when a back listener is set.
		super.onClick(v);
		int id = v.getId();
		switch (id) {
			case R.id.back_image: {
				if (backClickListener != null) {
					defaultText = "";
					commentEdit.setText("");
					backClickListener.onClick(v);
				}
				break;
			}
		}
	}

	public void setBackClickListener(android.view.View.OnClickListener backClickListener) {
		this.backClickListener = backClickListener;
	}

	/**
	 * The second argument is stored in topicId and the third in issueId; with issueType 1 the text
	 * path then sends the third as the issue id and the second as the question id.
	 */
	public void setData(int issueType, long issueId, long topidId) {
		this.issueType = issueType;
		this.issueId = topidId;
		this.topicId = issueId;
	}

	/**
	 * Only closes the grid; unlike the image button it never opens it.
	 */
	public void setHide() {
		if (panelVisible) {
			resultGrid.setVisibility(View.GONE);
			panelVisible = false;
		}
	}

	public void setReply() {
		imageButton.setVisibility(View.VISIBLE);
		imageLayout.setVisibility(View.VISIBLE);
	}

	/**
	 * display the reply prefix at the beginning of the input; minimum length limit
	 * 3 letters
	 */
	public void setReplyOtherType(String string, final TextEditListener listener) {
		// Builds the reply prefix from a format string and puts it in as editable text with the
		// cursor after it; the send button starts faded.
		defaultText = String
				.format(getResources().getString(R.string.game_reply_sb), string);

		commentEdit.requestFocus();
		commentEdit.setText(defaultText);
		sendButton.setBackgroundResource(R.drawable.post_topic_fade);
		sendButton.setTextColor(this.getResources().getColor(R.color.common_fade_text_color));
		InputMethodManager inputManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.showSoftInput(commentEdit, 0);
		commentEdit.setSelection(defaultText.length());
		commentEdit.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// Faded while fewer than three characters follow the prefix or the trimmed text
				// has at most one character. Example: a 10-character prefix plus "ab" is length
				// 12, and 12 - 10 = 2 < 3, so the button stays faded.
				if (s.length() - defaultText.length() < 3 || commentEdit.getText().toString().trim().length() <= 1) {
					sendButton.setBackgroundResource(R.drawable.post_topic_fade);
					sendButton.setTextColor(getContext().getResources().getColor(R.color.common_fade_text_color));
				} else {
					sendButton.setBackgroundResource(R.drawable.post_topic_selector);
					sendButton.setTextColor(getContext().getResources().getColorStateList(R.drawable.title_text_color_blue_selector));
				}
				// Erasing everything, prefix included, drops the reply target only when a listener
				// was given: defaultText is cleared and the listener is told.
				if (s.length() == 0) {
					if (listener != null) {
						defaultText = "";
						listener.onTextEdited(s);
					}
				}
			}
		});
	}

	@Override
	protected final void onInputFocused() {
		// Logs a focus event named after the hosting page; other hosts log nothing.
		HashMap<String, String> maps = new HashMap<String, String>();
		if (getContext() instanceof ReplyDetailPage) {
			maps.put("type", "input");
			MobclickAgent.onEvent(getContext(), "replydetail_comment", maps);
		}

		if (getContext() instanceof GuideDetailPage) {
			maps.put("type", "input");
			MobclickAgent.onEvent(getContext(), "guidedetail_comment", maps);
		}
	}

	@Override
	protected final void reset() {
		commentEdit.setText("");
		commentEdit.clearFocus();
	}

	/**
	 * Clears the text and pictures, refreshes the button icon and closes the grid; handleMessage
	 * calls it after a successful picture post.
	 */
	public final void bindListeners() {
		if (commentEdit != null) {
			commentEdit.setText("");
		}
		if (imageAdapter != null) {
			imageAdapter.clear();
			imageAdapter.notifyDataSetChanged();
		}

		updateImageButton();

		if (panelVisible) {
			resultGrid.setVisibility(View.GONE);
			panelVisible = false;
		}

	}

	/**
	 * Does nothing when no dialog was ever created or it is already closed.
	 */
	public final void dismissLoading() {
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}

	/**
	 * whether there is text (besides the reply prefix) or any image in the input
	 */
	public final boolean hasUnsentContent() {
		if (commentEdit == null) {
			return false;
		}
		String text = commentEdit.getText().toString().trim();
		if (!TextUtils.isEmpty(text) && text.startsWith(defaultText)) {
			text = text.substring(defaultText.length());
		}
		// The adapter's last item is the add cell, so a count above 1 means at least one picture.
		return imageAdapter.getCount() > 1 || !TextUtils.isEmpty(text);
	}
	/**
	 * Blocks overlapping sends; it is set when a send starts and cleared by upload and send
	 * callbacks.
	 */
	boolean submitting = false;
	/**
	 * Written on the main thread by the send listener and read by the background upload task.
	 */
	String commentText;
	private String trimmedText;

	@Override
	public boolean handleMessage(Message msg) {
		// Messages 1 to 3 come from findViews and its callbacks through handler; each message then
		// also goes to the parent's handleMessage.
		switch (msg.what) {
			case 1: {
				SuccessPojo result = (SuccessPojo) msg.obj;
				Toast.makeText(getContext(), getContext().getString(R.string.game_commit_success), Toast.LENGTH_SHORT).show();
				bindListeners();
				responseListener.onSuccess(result);
				break;
			}

			case 2: {
				if (msg.obj instanceof StatusException) {

					Toast.makeText(getContext(), ((StatusException) msg.obj).getMessage(), Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getContext(), R.string.state_send_data_fail, Toast.LENGTH_SHORT).show();
				}
				break;
			}

			// Message 3 means at least one picture has no uploaded id; the post is not sent and
			// the loading dialog closes, while ids already stored are reused by the next attempt.
			case 3: {
				Toast.makeText(getContext(), GuideMasterApp.getInstance().getResources().getString(R.string.pic_upload_part), Toast.LENGTH_SHORT).show();
				if (loadingDialog != null && loadingDialog.isShowing()) {
					loadingDialog.dismiss();
				}
				break;
			}

			default:
				break;
		}
		return super.handleMessage(msg);
	}
	/*********************** image upload begin *****************************/
	/*********************** image upload begin *****************************/
	/*********************** image upload begin *****************************/

	Vector<String> pendingUploadKeys;

	/**
	 * Held in pendingUploadKeys while the submit task queues uploads, and released by that task
	 * after the loop.
	 */
	private static final String SUBMIT_PASS_KEY = "#submit-pass";

	/**
	 * Returns true only for the call that removes a present key and leaves the list empty, so only
	 * one caller runs findViews. With uploads a and b: [pass, a, b]; a done gives [pass, b],
	 * false; task end gives [b], false; b done gives [], true. The lock makes remove and isEmpty
	 * one step.
	 */
	private boolean releasePendingKey(String key) {
		synchronized (pendingUploadKeys) {
			return pendingUploadKeys.remove(key) && pendingUploadKeys.isEmpty();
		}
	}

	/**
	 * Copies stored ids into each image entry and sends the post only if every picture has one,
	 * stopping at the first picture without an id.
	 */
	public final void findViews() {
		AddForumPosterParam param = uploadRequest.getRequestParam();

		// check whether need to send the request
		ArrayList<ForumPosterTagImage> imgs = param.getTagImageList();
		int imgsize = imgs.size();
		int idx = 0;
		for (; idx < imgsize; idx++) {
			ForumPosterTagImage item = imgs.get(idx);
			Integer found = uploadedImageIds.get(item.getImgKey());
			if (found == null)
				break;
			item.setImgId(found.intValue());
		}

		if (idx < imgsize) {
			// A missing id means an upload failed; message 3 reports it instead of posting an
			// incomplete set.
			handler.sendEmptyMessage(3);
		} else {
			// Outcomes go to handler as message 1 with the SuccessPojo or 2 with the exception,
			// and the loading dialog is closed either way.
			uploadRequest.send(new Callback() {
				@Override
				public void onSuccess(BasePojo result) {
					SuccessPojo data = (SuccessPojo) result;
					submitting = false;
					// send the message
					Message msg = new Message();
					msg.what = 1;

					msg.obj = data;
					handler.sendMessage(msg);

					dismissLoading();
				}

				@Override
				public void onError(Exception e) {
					submitting = false;

					// send the message
					Message msg = new Message();
					msg.what = 2;

					msg.obj = e;
					handler.sendMessage(msg);
					dismissLoading();
				}
			});

		}
	}

	/**
	 * Only a visible button is updated; the blue selector shows that at least one picture is
	 * attached.
	 */
	private void updateImageButton() {
		if (this.imageButton.getVisibility() == View.VISIBLE) {
			if (imageAdapter.getCount() > 1) {
				this.imageButton.setImageResource(R.drawable.image_sel_btn_blue_selector);
			} else {
				this.imageButton.setImageResource(R.drawable.image_sel_btn_selector);
			}
		}

	}

	/**
	 * Besides showing or hiding the button, this flag decides in the send listener whether a
	 * picture post or a text-only comment is sent.
	 */
	public void setIsShowImageBtn(boolean isShow) {
		showImageButton = isShow;
		if (isShow) {
			imageButton.setVisibility(View.VISIBLE);
		} else {
			imageButton.setVisibility(View.GONE);
		}
	}
	/*********************** image upload end *****************************/
	/*********************** image upload end*****************************/
	/*********************** image upload end *****************************/
}
