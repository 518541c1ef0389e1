/*
 * Runs the screen for creating a topic group: the user enters a title, introduction and notice,
 * picks a type from a popup, optionally links a game, and can add a cropped logo. On submit the
 * fields are checked, a picked logo is uploaded first, CreateGroupRequest creates the topic, and
 * GetCreateResultRequest is polled until the group exists, which then opens its chat. The fields
 * topicId, createFailed, topicChanged, logoPicked and uploadedLogoId decide whether a later submit
 * creates the topic again, only polls the existing one, or uploads the logo again. UI work from
 * network callbacks is posted through handler.
 */
package com.velnebex.guidemaster.page;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.StringId;
import com.velnebex.guidemaster.io.remote.promise.pojo.TopicGroup;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.CreateGroupRequest;
import com.velnebex.guidemaster.io.remote.promise.request.GetCreateResultRequest;
import com.velnebex.guidemaster.io.remote.promise.request.SearchRequest;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.PicMethodDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.util.AppPackages;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.KeyboardUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.List;

public class AddTopicPage extends BaseActivity {

    /**
     * Request code for GetRelateGamePage. Its result is accepted only with result code 200, not
     * RESULT_OK.
     */
    private static final int PICK_RELATE_GAME_REQUEST = 100;
    /**
     * Stays 0 until a game is picked, then takes the "gameId" extra, which falls back to -1 when
     * that extra is missing.
     */
    private int gameId;
    EditText titleEdit;
    private EditText introduceEdit;
    private ImageView typeImage;
    private ImageView relateGameImage;
    private ImageView logoImage;
    private PopupWindow typePopup;
    private View popupView;
    /**
     * Type code 1 to 5, matching the five popup items in onClick. It defaults to 1, the show_pic
     * item, when the user never opens the popup.
     */
    private int topicType = 1;

    RelativeLayout similarTopicLayout;
    Button similarTopicButton;
    private EditText noticeEdit;
    /**
     * Null until createTopic succeeds. Once set, a later submit with unchanged text skips creation
     * and only asks for the result of this id.
     */
    Integer topicId;
    /**
     * Set by the title and introduction watchers only after a created topic has failed to return a
     * result. It makes the next submit call createTopic again.
     */
    boolean topicChanged;
    /**
     * Set only when fetchCreateResult fails with a code other than the retry code. A failure
     * inside createTopic itself leaves it false.
     */
    boolean createFailed;

    /**
     * Offers the ways to obtain a logo picture. For request 1337 it also supplies the photo URI
     * that gets cropped.
     */
    private PicMethodDialog loadingDialog;
    /**
     * True once a cropped image has arrived, and false again after a successful upload, so a
     * resubmit reuses uploadedLogoId instead of uploading again.
     */
    boolean logoPicked;
    /**
     * Id of the last uploaded logo, or -1 if nothing was uploaded; that -1 is sent as the logo id
     * when no logo was chosen.
     */
    private int uploadedLogoId = -1;
    private Bitmap logoBitmap;
    /**
     * URI handed to the crop activity. Its path string names the uploaded file, and for request 12
     * the file at that path is deleted after cropping.
     */
    private Uri cropUri;

    /**
     * Sends the form as a new group and stores the returned topicId. It then starts polling from
     * inside the callback, without going through handler.
     */
    private void createTopic(final int logoId) {
        CreateGroupRequest cgr = new CreateGroupRequest();
        cgr.getRequestParam().setType(topicType);
        cgr.getRequestParam().setIntroduction(introduceEdit.getText().toString());
        // The title is trimmed to match the blank check in onClick. The introduction and notice
        // are sent exactly as typed.
        cgr.getRequestParam().setTitle(titleEdit.getText().toString().trim());
        cgr.getRequestParam().setGameId(gameId);
        cgr.getRequestParam().setLogoId(logoId);
        cgr.getRequestParam().setNotice(noticeEdit.getText().toString());
        cgr.send(new Callback() {
            @Override
            public void onSuccess(BasePojo e) {
                TopicGroup tg = (TopicGroup) e;
                // Stored before polling, so that if the result later fails, a resubmit can poll
                // this same id instead of creating a duplicate topic.
                topicId = tg.topicId;
                fetchCreateResult(tg.topicId);
            }

            @Override
            public void onError(final Exception exception) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        // A status error shows the server message only for code 5000101. Any other
                        // status code just closes the progress dialog without a toast.
                        if (exception instanceof StatusException) {
                            long errorCode = ((StatusException) exception).getStatusCode();
                            if (errorCode == 5000101) {
                                Toast.makeText(AddTopicPage.this, exception.getMessage(), Toast.LENGTH_SHORT).show();
                            }
                        } else if (!DeviceUtil.isNetworkAvailable()) {
                            Toast.makeText(AddTopicPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(AddTopicPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        });
    }

    /**
     * Asks the server whether the topic with this id has produced its group. On success it follows
     * the group locally, closes this page and opens the group chat. Status 5003031 schedules the
     * same query again, and any other error marks the creation as failed.
     */
    private void fetchCreateResult(final int requestedTopicId) {
        GetCreateResultRequest cgr = new GetCreateResultRequest();
        cgr.getRequestParam().setTopicId(requestedTopicId);
        cgr.send(new Callback() {
            @Override
            public void onSuccess(BasePojo e) {
                final TopicGroup tg = (TopicGroup) e;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        hideProgressDialog();
                        // addFollowGroup takes a StringId, so the returned groupId is wrapped in
                        // one first.
                        StringId group = new StringId();
                        group.id = tg.groupId;
                        GuideMasterApp.getInstance().addFollowGroup(group);
                        Toast.makeText(AddTopicPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_create_group_success), Toast.LENGTH_SHORT).show();
                        // finish() only marks the activity as finishing, so this still works as
                        // the context that starts the chat with groupId and the stored topicId.
                        finish();
                        PageNavigator.openGroupChat(AddTopicPage.this, tg.groupId, topicId);
                    }
                });
            }

            @Override
            public void onError(final Exception e1) {
                // The progress dialog stays visible while retrying. The loop repeats every 3000 ms
                // for as long as the server keeps returning this code.
                if (e1 instanceof StatusException && ((StatusException) e1).getStatusCode() == 5003031) {
                    // Ask again for the result after 3 seconds
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            fetchCreateResult(requestedTopicId);
                        }
                    }, 3000L);
                } else {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Recorded before hiding the dialog so the text watchers can start
                            // flagging edits as topicChanged.
                            createFailed = true;
                            hideProgressDialog();
                            if (!DeviceUtil.isNetworkAvailable()) {
                                Toast.makeText(AddTopicPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast.LENGTH_SHORT).show();
                            } else {
                                Toast.makeText(AddTopicPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down), Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * A null URI does nothing. Otherwise the method looks for activities handling the crop action,
     * and the first one found is targeted explicitly, with no chooser. It asks for a 200 by 200
     * JPEG at 1:1 aspect, returned inline in the "data" extra. Source 1337 maps to request 12 and
     * 7 maps to 11, so onActivityResult knows which source file may be deleted.
     */
    private void cropImage(int requestCode, Uri imageUri) {
        if (imageUri != null) {
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setType("image/*");
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(intent, 0);
            // With no crop app, the image from 1337 is deleted right away, because it will never
            // reach the crop step that deletes it otherwise.
            if (list.size() == 0) {
                Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_none_crop_app), Toast.LENGTH_SHORT).show();
                if (requestCode == 1337) {
                    FileStore.deleteFilePath(imageUri.getPath());
                }
            } else {
                // Remembered only when a crop app exists. This is the path later used for the
                // upload file name and for deletion.
                cropUri = imageUri;
                intent.setData(imageUri);
                intent.putExtra("outputX", 200);
                intent.putExtra("outputY", 200);
                intent.putExtra("aspectX", 1);
                intent.putExtra("aspectY", 1);
                intent.putExtra("scale_enlarge", true);
                intent.putExtra("return-data", true);
                intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
                intent.putExtra("noFaceDetection", true);
                ResolveInfo res = list.get(0);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                if (requestCode == 1337) {
                    startActivityForResult(intent, 12);
                } else {
                    startActivityForResult(intent, 11);
                }
            }
        }
    }

    /**
     * Each type item in onClick calls this while the popup is open, so choosing a type also closes
     * it. Clicking type_image opens or closes it.
     */
    private void toggleTypePopup() {
        if (typePopup.isShowing()) {
            typePopup.dismiss();
        } else {
            // The dropdown is anchored under typeImage and shifted 296 dp left and 4 dp down, with
            // both offsets converted to pixels for the screen.
            typePopup.showAsDropDown(typeImage, DisplayUtil.dpToPx(this, -296.0F), DisplayUtil.dpToPx(this, 4.0F));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 7 and 1337 deliver a picked or captured image, 11 and 12 the cropped one
        if (requestCode == 7 || requestCode == 1337 || requestCode == 11 || requestCode == 12) {
            if (resultCode == RESULT_OK) {
                switch (requestCode) {
                    case 11:
                    case 12:
                        // logoPicked turns true whenever extras exist, even if no bitmap came
                        // back. In that case submit shows pic_select_none unless an earlier
                        // logoBitmap remains. Example flow: 1337, then cropImage, then crop
                        // request 12, then the bitmap is shown and the file at cropUri is deleted.
                        Bundle extras = data.getExtras();
                        if (extras != null) {
                            Bitmap bitmap = extras.getParcelable("data");
                            if (bitmap != null) {
                                logoBitmap = bitmap;
                                logoImage.setImageBitmap(bitmap);
                            }
                            logoPicked = true;
                            if (cropUri != null && requestCode == 12) {
                                FileStore.deleteFilePath(cropUri.getPath());
                            }
                        }
                        break;
                    case 7:
                        // The image URI comes from the result intent for 7, but from the dialog
                        // for 1337, whose result intent is not read.
                        Uri imageUri = data.getData();
                        cropImage(requestCode, imageUri);
                        break;
                    case 1337:
                        Uri photoUri = loadingDialog.getPhotoUri();
                        cropImage(requestCode, photoUri);
                        break;
                }
            }
        }
        // The game picker signals success with 200, and data must then carry "pkgName" for the
        // icon and "gameId".
        if (requestCode == PICK_RELATE_GAME_REQUEST && resultCode == 200) {
            String pkgName = data.getStringExtra("pkgName");
            Drawable drawable = AppPackages.getAppIcon(pkgName, this);
            relateGameImage.setImageDrawable(drawable);
            gameId = data.getIntExtra("gameId", -1);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.show_pic:
                // Each type item stores its code (show_pic 1, discuss 2, game 3, chat 4, society
                // 5) and swaps in that type's selected icon.
                topicType = 1;
                typeImage.setImageResource(R.drawable.show_pic_icon_selected);
                toggleTypePopup();
                break;
            case R.id.discuss:
                topicType = 2;
                typeImage.setImageResource(R.drawable.discuss_icon_selected);
                toggleTypePopup();
                break;
            case R.id.game:
                topicType = 3;
                typeImage.setImageResource(R.drawable.game_icon_selected);
                toggleTypePopup();
                break;
            case R.id.chat:
                topicType = 4;
                typeImage.setImageResource(R.drawable.chat_icon_selected);
                toggleTypePopup();
                break;
            case R.id.society:
                topicType = 5;
                typeImage.setImageResource(R.drawable.society_icon_selected);
                toggleTypePopup();
                break;
            case R.id.type_image:
                toggleTypePopup();
                break;
            case R.id.relate_game_image:
                // The game picker returns through onActivityResult with PICK_RELATE_GAME_REQUEST.
                Intent intent = new Intent(this, GetRelateGamePage.class);
                startActivityForResult(intent, PICK_RELATE_GAME_REQUEST);
                break;
            case R.id.logo_image:
                loadingDialog.show();
                break;
            case R.id.first_mixed_btn:
                // The keyboard is hidden before leaving so it does not stay open over the previous
                // screen.
                KeyboardUtil.hideKeyboard(this);
                finish();
                break;
            case R.id.second_mixed_btn:
                boolean cancel = false;
                // Checks run in a fixed order, and only the first failing field gets an error and
                // focus. The length limit uses the raw text, spaces included. The blank check
                // trims first, so "   " passes the first check (3 ≤ 15) but fails the second.
                if (titleEdit.getText().length() > 15) {
                    titleEdit.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_title_too_long));
                    // 获取焦点
                    titleEdit.requestFocus();
                    cancel = true;
                } else if (TextUtils.isEmpty(titleEdit.getText().toString().trim())) {
                    titleEdit.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_title_null));
                    // 获取焦点
                    titleEdit.requestFocus();
                    cancel = true;
                } else if (introduceEdit.getText().length() > 60) {
                    introduceEdit.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_introduction_too_long));
                    // 获取焦点
                    introduceEdit.requestFocus();
                    cancel = true;
                }
                if (!cancel) {
                    // Shown before any request. The error paths of the upload, createTopic and
                    // fetchCreateResult, and the null-bitmap return, hide it again.
                    showDownloadProgress(false);
                    // With a logo, the upload must finish first because createTopic needs the
                    // returned fileId. Without one, the id of an earlier upload, or else -1, is sent as the logo id.
                    if (logoPicked) {
                        // A picked logo whose bitmap never arrived closes the just-shown progress
                        // dialog and stops the submit.
                        if (logoBitmap == null) {
                            Toast.makeText(this, GuideMasterApp.getInstance().getResources().getString(R.string.pic_select_none), Toast.LENGTH_SHORT).show();
                            hideProgressDialog();
                            return;
                        }
                        UserPojo currentUser = GuideMasterApp.getInstance().getCurrentUser();
                        // The file name is the hash of cropUri's path plus ".jpeg". That hash may
                        // be negative, giving a name like "-42.jpeg", and the same path always
                        // gives the same name.
                        UploadFileRequest ufr = new UploadFileRequest(currentUser.uid, currentUser.sid, cropUri.getPath().hashCode() + ".jpeg");
                        ufr.upload(BitmapUtil.bitmapToInputStream(logoBitmap), new Callback() {
                            @Override
                            public void onSuccess(BasePojo e) {
                                FileRef ref = (FileRef) e;
                                uploadedLogoId = ref.fileId;
                                // Cleared so that if creation fails later, the next submit does
                                // not upload the same bitmap again.
                                logoPicked = false;
                                // An existing, unedited topic is only polled again. Otherwise a
                                // new topic is created with the id just returned.
                                if (topicId != null && topicId != 0 && !topicChanged) {
                                    fetchCreateResult(topicId);
                                } else {
                                    createTopic(ref.fileId);
                                }
                            }

                            @Override
                            public void onError(Exception e) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        hideProgressDialog();
                                        if (!DeviceUtil.isNetworkAvailable()) {
                                            Toast.makeText(AddTopicPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.network_unavailable), Toast
                                                    .LENGTH_SHORT).show();
                                        } else {
                                            Toast.makeText(AddTopicPage.this, GuideMasterApp.getInstance().getResources().getString(R.string.state_server_is_down),
                                                    Toast.LENGTH_SHORT).show();
                                        }
                                    }
                                });
                            }
                        });
                    } else {
                        // Same choice as after an upload. Without a new logo, createTopic gets the
                        // remembered uploadedLogoId.
                        if (topicId != null && topicId != 0 && !topicChanged) {
                            fetchCreateResult(topicId);
                        } else {
                            createTopic(uploadedLogoId);
                        }
                    }
                }
                break;
            case R.id.similar_topic_btn:
                // Records an analytics event, then opens the topic search with the untrimmed title
                // as "search_word" and no transition animation.
                MobclickAgent.onEvent(this, "addtopic_same");
                String searchWord = titleEdit.getText().toString();
                Intent intent2 = new Intent(this, TopicSearchPage.class);
                intent2.putExtra("search_word", searchWord);
                intent2.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                startActivity(intent2);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets the page title and layout and passes the header a back drawable and a submit label.
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources().getString(R.string.page_title_topic), R.layout.main_add_topic, new int[]{R.drawable
                .go_back_selector, R.string
                .control_submit});
        titleEdit = (EditText) findViewById(R.id.title_edit);
        introduceEdit = (EditText) findViewById(R.id.introduce_edit);
        typeImage = (ImageView) findViewById(R.id.type_image);
        relateGameImage = (ImageView) findViewById(R.id.relate_game_image);
        logoImage = (ImageView) findViewById(R.id.logo_image);
        similarTopicLayout = (RelativeLayout) findViewById(R.id.similar_topic_layout);
        similarTopicButton = (Button) findViewById(R.id.similar_topic_btn);
        noticeEdit = (EditText) findViewById(R.id.notice_edit);
        titleEdit.setOnClickListener(this);
        titleEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // On leaving the title, asks the server how many topic (type 5) matches exist. One
                // result on page 1 is enough, because only totalCount is shown.
                if (!hasFocus) {
                    SearchRequest sTopicRequest = new SearchRequest();
                    sTopicRequest.typedParam().setKeyword(titleEdit.getText().toString());
                    sTopicRequest.typedParam().setType(5);
                    sTopicRequest.getPage().setCount(1);
                    sTopicRequest.getPage().setIndex(1);
                    sTopicRequest.send(new Callback() {
                        @Override
                        public void onSuccess(BasePojo e) {
                            final PagedResult result = (PagedResult) e;
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A nonzero count shows the hint, with the count formatted
                                    // into topic_similar_topic. A zero count, or any failure,
                                    // hides it.
                                    if (result.page.totalCount.intValue() != 0) {
                                        similarTopicLayout.setVisibility(View.VISIBLE);
                                        similarTopicButton.setText(getString(R.string.topic_similar_topic, result.page.totalCount));
                                    } else {
                                        if (similarTopicLayout.getVisibility() == View.VISIBLE) {
                                            similarTopicLayout.setVisibility(View.GONE);
                                        }
                                    }
                                }
                            });
                        }

                        @Override
                        public void onError(Exception e) {
                            CrashLogger.logError("search error:" + e.getMessage());
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (similarTopicLayout.getVisibility() == View.VISIBLE) {
                                        similarTopicLayout.setVisibility(View.GONE);
                                    }
                                }
                            });
                        }
                    });
                    if (titleEdit.getText().length() > 15) {
                        titleEdit.setError(GuideMasterApp.getInstance().getResources().getString(R.string.error_title_too_long));
                    }
                }
            }
        });
        titleEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Edits count as a change only once a topic id exists and its result has failed.
                // Edits made before that do not matter, because the next submit creates the topic
                // anyway.
                if (topicId != null && topicId != 0 && createFailed) {
                    topicChanged = true;
                }
                // The hint is hidden on every title edit and only comes back after the next blur
                // search.
                similarTopicLayout.setVisibility(View.GONE);
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        introduceEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Same rule for the introduction. noticeEdit has no watcher, so editing only the
                // notice leaves topicChanged false.
                if (topicId != null && topicId != 0 && createFailed) {
                    topicChanged = true;
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        typeImage.setOnClickListener(this);
        relateGameImage.setOnClickListener(this);
        logoImage.setOnClickListener(this);
        similarTopicButton.setOnClickListener(this);

        LayoutInflater layoutInflater = getLayoutInflater();
        popupView = layoutInflater.inflate(R.layout.popupwindow_select_type, null, true);
        popupView.findViewById(R.id.show_pic).setOnClickListener(this);
        popupView.findViewById(R.id.discuss).setOnClickListener(this);
        popupView.findViewById(R.id.society).setOnClickListener(this);
        popupView.findViewById(R.id.chat).setOnClickListener(this);
        popupView.findViewById(R.id.game).setOnClickListener(this);
        // The popup is 332 by 61 dp and focusable. Giving it a background drawable and making it
        // outside-touchable lets a tap outside the popup dismiss it.
        typePopup = new PopupWindow(popupView, DisplayUtil.dpToPx(this, 332.0F), DisplayUtil.dpToPx(this, 61.0F), true);
        typePopup.setBackgroundDrawable(new BitmapDrawable());
        typePopup.setOutsideTouchable(true);
        typePopup.setAnimationStyle(R.style.PopupAnimationRight);

        // Built once here, so the logo_image click and request 1337 always use this same dialog
        // instance.
        loadingDialog = new PicMethodDialog(this);
        loadingDialog.setShowScreenshot(false);
        loadingDialog.disableInAppPicker();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The dialog is dismissed and the reference dropped so it is not left attached to a
        // destroyed window.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        // The bitmap is recycled unless it already was, to free its memory.
        if (logoBitmap != null && !logoBitmap.isRecycled()) {
            logoBitmap.recycle();
        }
    }

}
