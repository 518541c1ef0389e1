/*
 * Lets a logged-in user write a reply to a question with text and up to nine edited images, then
 * uploads the images and posts the reply. Images are added or changed through ImageEditorPage, and
 * its result comes back through onNewIntent into the adapter. On submit, a background thread
 * builds an AddGuideImageReplyRequest and starts an upload for each image with no cached id;
 * uploadingKeys tracks the open uploads plus a guard entry, and whichever thread empties it calls
 * submitReply, either directly or through message 0. Upload ids are cached across attempts, and
 * the ids of images later deleted or replaced go with the post as invalid ids.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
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
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.PositionedText;
import com.velnebex.guidemaster.io.remote.promise.pojo.ReplyPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddGuideImageReplyRequest;
import com.velnebex.guidemaster.io.remote.promise.request.AddGuideImageReplyRequest.AddGuideImageReplyParam;
import com.velnebex.guidemaster.io.remote.promise.request.AddGuideImageReplyRequest.GuideImageReplyTagImage;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.ImageEditorPage.EditDataWrapper;
import com.velnebex.guidemaster.page.ImageEditorPage.FloatTagData;
import com.velnebex.guidemaster.page.adapter.ImageEditAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.PicMethodDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.ExpandableHeightGridView;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.StreamUtils;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.velnebex.guidemaster.window.FloatWindowManager;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

public class AddMyReplyPage extends BaseActivity {

    /**
     * Reads the image into memory, picks an inSampleSize from the size recorded by the editor
     * against an 800 target, decodes and scales to 800, then encodes the bitmap back to a stream.
     * The bitmap is recycled once encoded because only the encoded bytes are uploaded. It runs on
     * the submit thread, once per image, inside the loop.
     */
    private static InputStream readUploadStream(AddMyReplyPage activity, EditDataWrapper wrapper) {
        //read image to memory
        ByteArrayOutputStream os = StreamUtils.readUriToBytes(activity, wrapper.imageUri);

        //downscale
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.outWidth = wrapper.originalWidth;
        options.outHeight = wrapper.originalHeight;
        int scale = BitmapUtil.calculateInSampleSize(options, 800, 1);
        options.inSampleSize = scale;
        Bitmap bitmap = BitmapUtil.decodeAndScale(os, options, wrapper.sourceId, 800);
        //encode
        InputStream is = BitmapUtil.bitmapToInputStream(bitmap);
        if (bitmap != null) bitmap.recycle();
        return is;
    }

    /**
     * Maps each tag position from the editor's coordinates to the uploaded image by multiplying by
     * drawedScale / scaleRatio and truncating to int. Example: width 1600 and scaleRatio 0.5 give
     * drawedScale 0.5 and offsetScale 1.0, so a tag at (100, 40) stays (100, 40); width 600 with
     * the same ratio keeps drawedScale at 1, so offsetScale is 2 and the tag moves to (200, 80).
     */
    private static ArrayList toFloatTags(EditDataWrapper wrapper) {
        float drawedScale = 1.0f;
        float dstWidth = 800;
        // Images no wider than 800 keep a scale of 1; this uses the same 800 limit as
        // readUploadStream.
        if (dstWidth < wrapper.originalWidth) {
            drawedScale = dstWidth / wrapper.originalWidth;
        }
        float offsetScale = drawedScale / wrapper.scaleRatio;
        ArrayList new_tag_list = new ArrayList();
        for (FloatTagData tagData : wrapper.tagList) {
            PositionedText posTag = new PositionedText(//
                    (int)(tagData.positionX * offsetScale),//
                    (int)(tagData.positionY * offsetScale),//
                    tagData.content);
            new_tag_list.add(posTag);
        }
        return new_tag_list;
    }

    //input
    private String questionTitle;

    private String gameName;

    /**
     * Read from the launch intent; it is 0 when the extra is absent.
     */
    int gameId;

    long questionId;

    //cached
    ConcurrentHashMap<String, Integer> uploadedImageIds;

    /**
     * Paths whose cached upload id must be sent as invalid with the next post, because the image
     * was deleted or its source changed. The list and those cache entries are cleared only after a
     * successful post.
     */
    ArrayList<String> invalidImageKeys;

    /**
     * Paths of uploads still running, plus the guard entry while the request is being built. The
     * result of removeUploadingKey decides which thread calls submitReply.
     */
    Vector<String> uploadingKeys;

    /**
     * Held in uploadingKeys while the request is still being built, so no callback can empty it
     * early.
     */
    private static final String UPLOAD_GUARD_KEY = "";

    /**
     * Rebuilt by the background thread on each submit, then read by submitReply, which fills in
     * the image ids before sending.
     */
    AddGuideImageReplyRequest replyRequest;

    //control
    PicMethodDialog loadingDialog;

    //view
    private TextView titleTextView;

    private EditText contentEditText;

    private Button submitButton;

    private ExpandableHeightGridView imageGridView;

    ImageEditAdapter imageAdapter;

    /**
     * Only an image that already has a cached upload id needs reporting; an image that was never
     * uploaded is simply dropped. The indexOf check keeps duplicates out of the list, so each id
     * is reported once.
     */
    private void invalidateImage(String key) {
        //check if already uploaded
        if (uploadedImageIds.get(key) == null) return;

        //add to invalid list
        if (invalidImageKeys.indexOf(key) < 0) {
            invalidImageKeys.add(key);
        }
    }

    /**
     * Removes a key and reports, as one step, whether no key remains.
     */
    private boolean removeUploadingKey(String key) {
        // Removal and the size check run under one lock, so only the caller whose removal empties
        // the list gets true and triggers the submit.
        synchronized (uploadingKeys) {
            uploadingKeys.remove(key);
            return uploadingKeys.size() == 0;
        }
    }

    /**
     * Copies cached upload ids into the request's image entries in order, and stops at the first
     * image with no id, which is one whose upload failed. In that case message 3 reports a partial
     * upload and nothing is posted. Otherwise it sends the request and forwards the outcome as
     * message 1 on success or message 2 on error. It is called from the background thread or,
     * through message 0, from the handler.
     */
    final void submitReply() {
        //filed uploaded image ids
        ArrayList<GuideImageReplyTagImage> tag_image_list = this.replyRequest.getRequestParam().getTagImageList();
        final int image_count = tag_image_list.size();
        int index = 0;

        //check if image uploaded
        for (; index < image_count; index++) {
            GuideImageReplyTagImage tag_image = tag_image_list.get(index);
            Integer imageId = uploadedImageIds.get(tag_image.getImgKey());
            if (imageId == null) break;
            tag_image.setImgId(imageId);
        }

        // index is below image_count only when the loop broke early on a missing id.
        if (index < image_count) {
            handler.sendEmptyMessage(3);
            return;
        }

        //actual post
        this.replyRequest.send(new Callback() {

            @Override
            public final void onSuccess(BasePojo response) {
                ReplyPojo reply = (ReplyPojo)response;
                Message msg = new Message();
                msg.what = 1;
                msg.obj = reply;
                handler.sendMessage(msg);
            }

            @Override
            public final void onError(Exception error) {
                Message msg = new Message();
                msg.what = 2;
                msg.obj = error;
                handler.sendMessage(msg);

            }

        });

    }

    //handler
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
        case 0: {
            //doing actual submit
            submitReply();
        }
            break;
        // The post has reported the invalid ids, so their cache entries and the list are dropped;
        // ids of images still in the reply stay cached.
        case 1: {
            //clear useless cache
            for (String imageKey : this.invalidImageKeys) {
                this.uploadedImageIds.remove(imageKey);
            }
            invalidImageKeys.clear();
            hideProgressDialog();
            Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_edit_post_success), Toast.LENGTH_SHORT).show();
            finish();
        }
            break;

        // A StatusException carries a message that is shown as is; any other error gets the
        // generic send-failure text.
        case 2: {
            hideProgressDialog();
            if (msg.obj instanceof StatusException) {
                StatusException error = (StatusException)msg.obj;
                Toast.makeText(this, error.getMessage(), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(this, R.string.state_send_data_fail, Toast.LENGTH_SHORT).show();
            }
        }
            break;

        // Partial upload: ids from the uploads that worked stay in uploadedImageIds, so pressing
        // submit again uploads only the images that are missing.
        case 3: {
            Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_upload_part), Toast.LENGTH_SHORT).show();
            hideProgressDialog();
        }
            break;

        default:
            break;
        }
        return false;
    }

    /**
     * Finishes at once when there is no text and no image; otherwise it asks for confirmation
     * before the draft is thrown away.
     */
    private void confirmExit() {
        if (TextUtils.isEmpty(this.contentEditText.getText().toString()) && (this.imageAdapter.getItems().size() <= 0)) {
            finish();
        } else {
            String title = GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title);
            String message =  GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_finish_tip);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    finish();
                }
            };
            new ConfirmDialog(AddMyReplyPage.this).setTitleText(title).setContentText(message).setConfirmListener(listener).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.first_mixed_btn:
            confirmExit();
            break;
        case R.id.submit_btn: {
            // Logged before the login check, so the event counts taps even when the user is sent
            // to log in.
            MobclickAgent.onEvent(this, "reply_upload");
            //check if login
            GuideMasterApp app = GuideMasterApp.getInstance();
            if (!app.isLoggedIn()) {
                PageNavigator.openLogin(this, false);
                return;
            }
            final UserPojo user = app.getCurrentUser();
            final ArrayList<EditDataWrapper> wrappers = this.imageAdapter.getItems();
            final String text = this.contentEditText.getText().toString();
            // Empty text is refused only when no image is attached either; text alone or images
            // alone are enough.
            if (TextUtils.isEmpty(text)) {
                if (wrappers.size() <= 0) {
                    Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_none_add), Toast.LENGTH_SHORT).show();
                    return;
                }
            }

            // The progress dialog shown here is hidden by handler messages 1, 2 or 3, whichever
            // ends the attempt.
            showDownloadProgress(false);

            // Reading and encoding images and building the request run off the UI thread.
            ThreadUtil.runInBackground(new Runnable() {

                @Override
                final public void run() {
                    replyRequest = null;
                    replyRequest = new AddGuideImageReplyRequest();
                    AddGuideImageReplyParam param = replyRequest.getRequestParam();
                    param.setLeadWord(text);
                    param.setQuestionId(questionId);
                    param.setGameId(gameId);

                    ArrayList<GuideImageReplyTagImage> replyImages = new ArrayList<GuideImageReplyTagImage>();
                    param.setTagImageList(replyImages);

                    //submit each images
                    uploadingKeys.clear();
                    // The guard keeps the list non-empty while uploads are still being started.
                    // Example: with new images A and B the list holds the guard, A and B; if both
                    // uploads finish before the loop ends, only the guard is left, and its removal
                    // after the loop triggers the submit.
                    uploadingKeys.add(UPLOAD_GUARD_KEY);
                    for (final EditDataWrapper wrapper : wrappers) {
                        final String imageKey = wrapper.imagePath;
                        GuideImageReplyTagImage replyImage = new GuideImageReplyTagImage();

                        //upload
                        Integer imageId = uploadedImageIds.get(imageKey);
                        // A cached id means an earlier attempt already uploaded this path, so the
                        // upload is skipped and that id is reused.
                        if (imageId == null) {//check if image uploaded
                            //set id
                            replyImage.setImgId(-1);

                            //record
                            uploadingKeys.add(imageKey);

                            //begin upload
                            UploadFileRequest uploader = new UploadFileRequest(user.uid, user.sid, imageKey.hashCode() + ".jpeg");
                            uploader.upload(readUploadStream(AddMyReplyPage.this, wrapper), new Callback() {
                                @Override
                                public void onSuccess(BasePojo response) {
                                    FileRef refer = (FileRef)response;

                                    uploadedImageIds.put(imageKey, refer.fileId);

                                    //remove key and send finish event
                                    if (removeUploadingKey(imageKey)) {
                                        handler.sendEmptyMessage(0);
                                    }
                                }

                                @Override
                                public void onError(Exception error) {
                                    // A failed upload leaves no cache entry; submitReply then
                                    // finds the gap and reports a partial upload instead of
                                    // posting.
                                    CrashLogger.logError("upload image failed" + imageKey);

                                    //remove key and send finish event
                                    if (removeUploadingKey(imageKey)) {
                                        handler.sendEmptyMessage(0);
                                    }
                                }
                            });
                        } else {
                            //set id
                            replyImage.setImgId(imageId);
                            //remove from invalids
                            int indexOf = invalidImageKeys.indexOf(imageKey);
                            if (indexOf >= 0) {
                                invalidImageKeys.remove(indexOf);
                            }
                        }
                        //set key
                        replyImage.setImgKey(imageKey);

                        replyImage.setDespWord(wrapper.description);
                        replyImage.setFloatTagList(toFloatTags(wrapper));

                        replyImages.add(replyImage);
                    }

                    //prepare invalid ids
                    int invalid_count = invalidImageKeys.size();
                    int[] invalid_ids = new int[invalid_count];
                    for (int i = 0; i < invalid_count; i++) {
                        invalid_ids[i] = uploadedImageIds.get(invalidImageKeys.get(i));
                    }
                    param.setInvalidIds(invalid_ids);

                    // When no upload is still running once the list is built, the post is sent
                    // straight from this background thread. Otherwise the last upload callback
                    // triggers it through message 0.
                    if (removeUploadingKey(UPLOAD_GUARD_KEY)) {
                        submitReply();
                    }
                }
            });

            break;
        }
        default:
            break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (null != loadingDialog) {
            loadingDialog.dismiss();
        }
        FloatWindowManager.removeScreenshotButton();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(getString(R.string.page_title_reply), R.layout.main_add_image_reply,
                new int[] { R.drawable.go_back_selector });

        //input
        Intent intent = getIntent();
        this.questionTitle = intent.getStringExtra("question_title");
        // Extras are read as boxed values, so a missing one arrives as null and becomes 0 instead
        // of failing.
        Long long_question_id = (Long)intent.getSerializableExtra("question_id");
        this.questionId = (null == long_question_id) ? 0 : long_question_id;

        Integer int_game_id = (Integer)intent.getSerializableExtra("game_id");
        this.gameId = (null == int_game_id) ? 0 : int_game_id;

        this.gameName = intent.getStringExtra("game_name");

        //cached
        this.uploadedImageIds = new ConcurrentHashMap<String, Integer>();
        this.uploadingKeys = new Vector<String>();
        this.invalidImageKeys = new ArrayList<String>();

        //control
        this.loadingDialog = new PicMethodDialog(this);
        this.loadingDialog.setShowScreenshot(true);

        //view
        this.titleTextView = (TextView)findViewById(R.id.title_textView);
        this.titleTextView.setText(this.questionTitle);
        this.contentEditText = (EditText)findViewById(R.id.content_editText);
        this.submitButton = (Button)findViewById(R.id.submit_btn);
        this.imageGridView = (ExpandableHeightGridView)findViewById(R.id.eidt_result_gridview);

        this.submitButton.setOnClickListener(this);

        // While a finger is down, the parent may not intercept touches, so the field scrolls its
        // own text and not the page. ACTION_UP hands scrolling back, and returning false lets the
        // field handle the event as usual.
        this.contentEditText.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_UP:
                    v.getParent().requestDisallowInterceptTouchEvent(false);
                    break;
                }
                return false;
            }
        });

        this.imageGridView.setExpanded(true);
        this.imageAdapter = new ImageEditAdapter(this);
        this.imageGridView.setAdapter(imageAdapter);

        this.imageAdapter.setPicClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The tag holds the cell position. The last cell is the add tile, so size - 1 is
                // the number of images, and nine is the limit.
                final int position = (Integer)v.getTag();
                int size = imageAdapter.getCount();
                if (position == (size - 1)) {
                    if (size - 1 >= 9) {
                        Toast.makeText(AddMyReplyPage.this, String.format(GuideMasterApp.getInstance().getResources().getString(R.string.editor_max_images_tip), 9),
                                Toast.LENGTH_SHORT).show();
                    } else {
                        if (!isFinishing()) {
                            loadingDialog.show();
                            HashMap<String, String> map = new HashMap<String, String>();
                            map.put("type", "add");
                            MobclickAgent.onEvent(AddMyReplyPage.this, "reply_addphoto", map);
                        }
                    }
                    return;
                }
                EditDataWrapper wrapper = imageAdapter.getWrapper(position);
                // The position travels inside the wrapper as editId; the edited copy comes back
                // through onNewIntent carrying it, so the right cell is replaced.
                wrapper.setEditId(position);

                Context context = AddMyReplyPage.this;
                Intent intent = new Intent(context, ImageEditorPage.class);
                intent.putExtra("img_src_type", 4);
                intent.putExtra("recover_data", wrapper);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                context.startActivity(intent);

            }
        });
        this.imageAdapter.setDeleteListener(new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                new ConfirmDialog(AddMyReplyPage.this).setTitleText(GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title))
                        .setContentText(GuideMasterApp.getInstance().getResources().getString(R.string.editor_delete_image_tip))
                        .setConfirmListener(new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Invalidates before removing, while the position still points at
                                // the wrapper being deleted.
                                int position = (Integer)view.getTag();
                                invalidateImage(imageAdapter.getWrapper(position).imagePath);
                                imageAdapter.remove(position);
                                imageAdapter.notifyDataSetChanged();
                                MobclickAgent.onEvent(AddMyReplyPage.this, "reply_delphoto");
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            confirmExit();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        this.setIntent(intent);

        EditDataWrapper intentResult = (EditDataWrapper) intent.getParcelableExtra("edit_result");
        if (intentResult != null) {
            // An editId below 0 marks a new image to append; any other value is the grid position
            // to replace.
            if (intentResult.editId < 0) {
                imageAdapter.add(intentResult);
            } else {
                EditDataWrapper editedWrapper = intentResult;
                int updatePostion = editedWrapper.editId;
                EditDataWrapper oldWrapper = imageAdapter.getWrapper(updatePostion);
                // A different sourceId means a different picture, so the old path's cached upload
                // id is marked invalid.
                if (oldWrapper.sourceId != editedWrapper.sourceId) {
                    invalidateImage(oldWrapper.imagePath);
                }
                imageAdapter.update(editedWrapper);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        imageGridView.requestFocus();
    }
}
