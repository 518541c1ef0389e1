/*
 * Runs an image-annotation screen. It gets an image from the gallery picker, the camera, an
 * incoming URI or a saved EditDataWrapper, decodes it on a background thread at a sample size
 * bounded by screen width, and posts the bitmap to the handler for display. Numbered FloatButton
 * tags sit on an overlay above the image; tapping the image toggles the bottom menu, and
 * long-pressing a restored tag offers to delete it. Saving renders the overlay into a thumbnail,
 * turns each tag into FloatTagData, packs it all into an EditDataWrapper and passes it as the
 * "edit_result" extra to one of three pages, chosen by the launch type.
 */
package com.velnebex.guidemaster.page;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.ui.widget.FloatButton;
import com.velnebex.guidemaster.ui.widget.OverAbsLayout;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.velnebex.guidemaster.util.StreamUtils;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.umeng.analytics.MobclickAgent;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;

public class ImageEditorPage extends BaseActivity implements View.OnTouchListener {

    /**
     * Carries one edit result between pages. It holds the image source, the decode parameters
     * needed to rebuild the same bitmap, a thumbnail, the tags and the description. The
     * "recover_data" path in onCreate reads originalWidth, originalHeight, sampleSize and sourceId
     * back, so the image decodes at the scale the tag positions were recorded for.
     */
    public static class EditDataWrapper implements Parcelable {
        public String description;
        public Uri imageUri;
        public int sourceId;
        public String imagePath;
        public Bitmap bitmap;
        public ArrayList<FloatTagData> tagList;
        public int originalWidth;
        public int originalHeight;
        /**
         * Displayed bitmap width divided by the source width, set on save. For example, a
         * 1080-pixel-wide bitmap from a 4000-pixel-wide source gives 0.27.
         */
        public float scaleRatio;
        public int sampleSize;
        public int state;
        /**
         * Stays -1 until something sets it; recovery copies the saved id into the new wrapper so
         * it is carried forward on the next save.
         */
        public int editId = -1;

        public final int getState() {
            return state;
        }

        public final void setState(int state) {
            this.state = state;
        }

        public EditDataWrapper() {

        }

        public final void setImageUri(Uri imageUri) {
            this.imageUri = imageUri;
        }

        public final void setDescription(String description) {
            this.description = description;
        }

        public final String getDescription() {
            return description;
        }

        public final void setEditId(int editId) {
            this.editId = editId;
        }

        @Override
        public String toString() {
            // Reports only the state number, so log output shows nothing of the image or tags.
            return "" + state;
        }

        public final Bitmap getBitmap() {
            return bitmap;
        }

        public final int getEditId() {
            return editId;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Adding, removing or
         * reordering a field on one side without the other shifts every later read.
         */
        public static final Parcelable.Creator<EditDataWrapper> CREATOR = new Creator() {

            @Override
            public EditDataWrapper createFromParcel(Parcel source) {
                EditDataWrapper ewrapper = new EditDataWrapper();
                ewrapper.editId = source.readInt();
                ewrapper.description = source.readString();
                ewrapper.imageUri = source.readParcelable(null);
                ewrapper.sourceId = source.readInt();
                ewrapper.imagePath = source.readString();
                ewrapper.bitmap = source.readParcelable(null);
                ewrapper.originalWidth = source.readInt();
                ewrapper.originalHeight = source.readInt();
                ewrapper.scaleRatio = source.readFloat();
                ewrapper.sampleSize = source.readInt();
                // The tag list is read with this creator's class loader so the FloatTagData
                // elements can be rebuilt.
                ewrapper.tagList = source.readArrayList(getClass().getClassLoader());
                ewrapper.state = source.readInt();
                return ewrapper;
            }

            @Override
            public EditDataWrapper[] newArray(int size) {

                return new EditDataWrapper[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        /**
         * Writes fields in the order the CREATOR reads them. The bitmap is parcelled whole, so its
         * size counts toward the Intent extra it travels in.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(editId);
            dest.writeString(description);
            dest.writeParcelable(imageUri, 0);
            dest.writeInt(sourceId);
            // The string slot the reader stores as imagePath is built here from imageUri's path
            // plus "/" plus sourceId. imageUri must therefore be non-null when parcelling, or
            // getPath throws a NullPointerException.
            dest.writeString(imageUri.getPath() + "/" + sourceId);
            dest.writeParcelable(bitmap, 0);
            dest.writeInt(originalWidth);
            dest.writeInt(originalHeight);
            dest.writeFloat(scaleRatio);
            dest.writeInt(sampleSize);
            dest.writeList(tagList);
            dest.writeInt(state);
        }
    }

    /**
     * One tag on the image: its label text, the comment the user typed, and its overlay
     * coordinates. collectTags takes the coordinates from FloatButton.getPosX/getPosY, and
     * handleMessage case 3 passes them back into the FloatButton constructor.
     */
    public static class FloatTagData implements Parcelable {
        public int positionX;
        public int positionY;
        public String text;
        public String content;

        public FloatTagData() {

        }

        /**
         * The read order text, x, y, content must match writeToParcel below.
         */
        public static final Parcelable.Creator<FloatTagData> CREATOR = new Creator() {
            @Override
            public FloatTagData createFromParcel(Parcel source) {
                FloatTagData info = new FloatTagData();
                info.text = source.readString();
                info.positionX = source.readInt();
                info.positionY = source.readInt();
                info.content = source.readString();

                return info;
            }

            @Override
            public FloatTagData[] newArray(int size) {
                return new FloatTagData[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(text);
            dest.writeInt(positionX);
            dest.writeInt(positionY);
            dest.writeString(content);
        }
    }

    RelativeLayout mainLayout;
    ImageView imageView;
    OverAbsLayout overLayout;

    /**
     * Bounds of the source image plus the chosen sample size. A background decode fills it, and
     * the save handler reads it for originalWidth, originalHeight, sampleSize and scaleRatio.
     */
    BitmapFactory.Options decodeOptions;
    EditText descriptionEdit;
    LinearLayout bottomMenu;
    ScrollView scrollView;
    /**
     * Live tag buttons in label order. Deletion relabels them by their index in this list.
     */
    ArrayList<FloatButton> buttons;
    /**
     * File the camera writes into; it stays null if the transit file could not be created, and
     * camera launch then closes the page.
     */
    Uri cameraUri;
    /**
     * Longest side allowed when decoding, set to the screen width in onCreate.
     */
    int maxSize;

    Animation slideInAnimation;
    Animation slideOutAnimation;

    /**
     * The page's single result object, filled during loading and completed on save.
     */
    EditDataWrapper editData;
    private Button saveButton;

    /**
     * Set up the bitmap. the good thing is if the bmp fails to be created the
     * application is able to avoid doing other things.
     * 
     * @param bmp the new bitmap to show
     * 
     * @return if operation succeed
     */
    private boolean showBitmap(Bitmap bmp) {
        // A bitmap over 4096 pixels tall triggers finish, which only schedules the close. The
        // method still swaps in the bitmap and returns true.
        boolean showSucceed = false;
        if (null == bmp) {
            CrashLogger.logError("the new bmp for changing is null");
            Toast.makeText(this,
                    GuideMasterApp.getInstance().getResources().getString(R.string.editor_operate_failed),
                    Toast.LENGTH_SHORT).show();
        } else {
            if (bmp.getHeight() > 4096) {
                finish();
                Toast.makeText(this,
                        GuideMasterApp.getInstance().getResources().getString(R.string.state_image_too_long),
                        Toast.LENGTH_SHORT).show();
            }
            // The previous bitmap is recycled before being replaced, because this page owns it and
            // it is no longer shown.
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            bitmap = bmp;
            imageView.setImageBitmap(bitmap);

            showSucceed = true;
        }
        return showSucceed;
    }

    /**
     * Walks the buttons in order and appends one FloatTagData per button. It stops at the first
     * button whose comment is empty, activates that button, shows a toast naming its label and
     * returns false. Tags already added before that point stay in the list.
     */
    private boolean collectTags(ArrayList<FloatTagData> tagList) {
        for (FloatButton button : buttons) {
            String content = button.getContent();
            String tag = button.getText().toString();
            if (TextUtils.isEmpty(content)) {
                button.activate();
                Toast.makeText(
                        this,
                        String.format(
                                GuideMasterApp.getInstance().getResources()
                                        .getString(R.string.editor_comment_null), tag), Toast.LENGTH_SHORT)
                        .show();
                return false;
            }
            FloatTagData data = new FloatTagData();
            data.text = tag;
            data.content = content;
            data.positionX = button.getPosX();
            data.positionY = button.getPosY();
            tagList.add(data);
        }

        return true;
    }

    /**
     * Passed to decodeScaledBitmap and stored with the result; recovery overwrites it from the
     * saved wrapper.
     */
    int sourceId = 0;
    /**
     * Chooses the save destination: 1 and 2 have their own pages, and any other value, including
     * the default 0, goes to AddMyReplyPage.
     */
    private int launchType = 0;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK, such as a cancelled picker or camera, closes the page, since
        // there is no image to edit.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // Gallery pick: the chosen image arrives as the result Intent's data URI.
                case 1:
                    final Uri selectedImage = data.getData();
                    ThreadUtil.runInBackground(new Runnable() {

                        @Override
                        public void run() {
                            editData.setImageUri(selectedImage);
                            String[] filePathColumn = new String[] { MediaStore.Images.Media.DATA };

                            Cursor cursor = managedQuery(selectedImage, filePathColumn, null, null, null);
                            if (cursor != null) {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                cursor.moveToFirst();
                                cursor.getString(columnIndex);
                            }

                            // The whole image is read into memory once, so the same bytes can be
                            // read twice: first for bounds, then for the scaled decode.
                            ByteArrayOutputStream bytestream = StreamUtils.readUriToBytes(ImageEditorPage.this,
                                    selectedImage);
                            decodeOptions = BitmapUtil.readBounds(bytestream);
                            decodeOptions.inSampleSize = BitmapUtil.calculateInSampleSize(decodeOptions, maxSize, 1);
                            // A fresh Options carries only the sample size into the decode.
                            // decodeOptions keeps the bounds read from the source, which save
                            // later stores as originalWidth and originalHeight.
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inSampleSize = decodeOptions.inSampleSize;
                            Bitmap bmp = BitmapUtil.decodeScaledBitmap(bytestream, opt, sourceId, maxSize);

                            // Decoding runs off the main thread, so the result is handed to the
                            // handler as message 1. There it is shown, and the listeners and save
                            // button are enabled.
                            Message m = new Message();
                            m.what = 1;
                            m.obj = bmp;
                            handler.sendMessage(m);
                        }
                    });
                    break;
                // Camera shot: the image is read from cameraUri, the file given as EXTRA_OUTPUT,
                // and the result Intent is not read.
                case 1337:
                    final Uri cur = cameraUri;
                    ThreadUtil.runInBackground(new Runnable() {

                        @Override
                        public void run() {
                            editData.setImageUri(cur);
                            String[] filePathColumn = new String[] { MediaStore.Images.Media.DATA };
                            Cursor cursor = managedQuery(cur, filePathColumn, null, null, null);
                            if (cursor != null) {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                cursor.moveToFirst();
                                cursor.getString(columnIndex);
                            }

                            ByteArrayOutputStream bytestream = StreamUtils.readUriToBytes(ImageEditorPage.this, cur);
                            decodeOptions = BitmapUtil.readBounds(bytestream);
                            decodeOptions.inSampleSize = BitmapUtil.calculateInSampleSize(decodeOptions, maxSize, 1);
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inSampleSize = decodeOptions.inSampleSize;
                            Bitmap bmp = BitmapUtil.decodeScaledBitmap(bytestream, opt, sourceId, maxSize);
                            Message m = new Message();
                            m.what = 1;
                            m.obj = bmp;
                            handler.sendMessage(m);

                        }
                    });
                    break;
                default:
                    break;
            }

        } else {
            finish();
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        showPageWithLayoutId(
                GuideMasterApp.getInstance().getResources().getString(R.string.page_title_img_edit),
                R.layout.main_image_editor, new int[] { R.drawable.go_back_selector });

        // editData and buttons must exist before any background decode starts below, because those
        // runnables write into editData.
        editData = new EditDataWrapper();
        buttons = new ArrayList<FloatButton>();

        // Screen width becomes the decode bound, so a decoded image is sized for the display
        // rather than its full source resolution.
        maxSize = DeviceUtil.getScreenWidth(this);

        mainLayout = (RelativeLayout) findViewById(R.id.main_layout);
        imageView = (ImageView) findViewById(R.id.main_image);
        overLayout = (OverAbsLayout) findViewById(R.id.over_abslayout);
        descriptionEdit = (EditText) findViewById(R.id.image_desp_edit);
        bottomMenu = (LinearLayout) findViewById(R.id.bottom_menu);
        scrollView = (ScrollView) findViewById(R.id.scroll_view);
        saveButton = (Button) findViewById(R.id.save_btn);

        findViewById(R.id.bottom_menu).setOnClickListener(this);
        saveButton.setOnClickListener(this);

        // Saving stays off until setupListeners runs after a bitmap is shown, because save reads
        // bitmap and decodeOptions.
        saveButton.setEnabled(false);

        // The camera output file is created up front; on failure cameraUri stays null and a toast
        // warns about storage.
        try {
            cameraUri = Uri.fromFile(FileStore.createTransitFile("camtmp", ".jpg"));
        } catch (Exception e) {
            CrashLogger.logError("Can't create file to take picture!");
            Toast.makeText(ImageEditorPage.this, "Please check SD card! Image shot is impossible!",
                    5000).show();
        }

        // img_src_type selects the source: 1 gallery picker, 2 camera, 3 the Intent's own data
        // URI, 4 a saved EditDataWrapper. Any other value starts nothing, and no image is ever
        // loaded.
        switch (getIntent().getIntExtra("img_src_type", 0)) {
            case 1:
                launchType = getIntent().getIntExtra("type", 0);
                Intent intent = new Intent();
                intent.setType("image/*");
                intent.setAction(Intent.ACTION_GET_CONTENT);
                startActivityForResult(
                        Intent.createChooser(
                                intent,
                                GuideMasterApp.getInstance().getResources()
                                        .getString(R.string.pic_choose_title)), 1);
                break;
            case 2:
                launchType = getIntent().getIntExtra("type", 0);
                if (cameraUri != null) {
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, cameraUri);
                    intentCamera.putExtra("return-data", true);
                    startActivityForResult(intentCamera, 1337);
                } else {
                    finish();
                }

                break;
            // An image URI handed in directly is decoded the same way as a gallery pick, and a
            // missing URI closes the page.
            case 3: {
                launchType = getIntent().getIntExtra("type", 0);
                Uri uri = getIntent().getData();
                if (uri != null) {
                    final Uri selectedImageUri = uri;
                    ThreadUtil.runInBackground(new Runnable() {

                        @Override
                        public void run() {
                            editData.setImageUri(selectedImageUri);
                            String[] filePathColumn = new String[] { MediaStore.Images.Media.DATA };

                            Cursor cursor = managedQuery(selectedImageUri, filePathColumn, null, null, null);
                            if (cursor != null) {
                                int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                                cursor.moveToFirst();
                                cursor.getString(columnIndex);
                            }

                            ByteArrayOutputStream bytestream = StreamUtils.readUriToBytes(ImageEditorPage.this,
                                    selectedImageUri);
                            decodeOptions = BitmapUtil.readBounds(bytestream);
                            decodeOptions.inSampleSize = BitmapUtil.calculateInSampleSize(decodeOptions, maxSize, 1);
                            BitmapFactory.Options opt = new BitmapFactory.Options();
                            opt.inSampleSize = decodeOptions.inSampleSize;
                            Bitmap bmp = BitmapUtil.decodeScaledBitmap(bytestream, opt, sourceId, maxSize);

                            Message m = new Message();
                            m.what = 1;
                            m.obj = bmp;
                            handler.sendMessage(m);
                        }
                    });
                } else {
                    finish();
                }
                break;
            }
            // Restores an earlier edit. launchType is not read here, so it stays 0 and the later
            // save goes to AddMyReplyPage.
            case 4: {
                final EditDataWrapper wrapper = getIntent().getParcelableExtra("recover_data");
                editData.editId = wrapper.editId;
                descriptionEdit.setText(wrapper.description);
                final Uri selectedImageUri = wrapper.imageUri;
                ThreadUtil.runInBackground(new Runnable() {

                    @Override
                    public void run() {
                        editData.setImageUri(selectedImageUri);
                        ByteArrayOutputStream bytestream = StreamUtils.readUriToBytes(ImageEditorPage.this,
                                selectedImageUri);
                        // Bounds and sample size come from the saved wrapper instead of being
                        // re-read, so the rebuilt bitmap has the same scale the saved tag
                        // positions were taken at.
                        decodeOptions = new BitmapFactory.Options();
                        decodeOptions.outWidth = wrapper.originalWidth;
                        decodeOptions.outHeight = wrapper.originalHeight;
                        decodeOptions.inSampleSize = wrapper.sampleSize;
                        sourceId = wrapper.sourceId;
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inSampleSize = decodeOptions.inSampleSize;
                        Bitmap bmp = BitmapUtil.decodeScaledBitmap(bytestream, opt, sourceId, maxSize);

                        Message m = new Message();
                        m.what = 2;
                        m.obj = bmp;
                        // tagDataList is assigned before sendMessage, so the main thread sees it
                        // when message 3 later builds the buttons from it.
                        tagDataList = wrapper.tagList;

                        handler.sendMessage(m);
                    }
                });

                break;
            }
            default:
                break;
        }
    }

    ArrayList<FloatTagData> tagDataList;
    View.OnLongClickListener longPressListener;

    /**
     * Runs once a bitmap is on screen. It loads the menu slide animations that onClick needs,
     * enables tap-to-toggle, and enables saving.
     */
    private void setupListeners() {
        slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_in);
        slideOutAnimation = AnimationUtils.loadAnimation(this, R.anim.bottom_menu_slide_out);

        imageView.setOnClickListener(this);
        mainLayout.setOnClickListener(this);

        saveButton.setEnabled(true);
    }

    /**
     * Message codes: 0 shows a bitmap and sizes the overlay to it; 1 shows a freshly loaded image;
     * 2 shows a recovered image and waits for the overlay's first load; 3 rebuilds the saved tags.
     */
    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 0:

                Bitmap bmp = (Bitmap) msg.obj;
                showBitmap(bmp);
                // Reads the bitmap field rather than bmp, so a null message object makes
                // showBitmap report failure and this line throws.
                overLayout.setImageSize(bitmap.getWidth(), bitmap.getHeight());

                break;
            case 1:

                bmp = (Bitmap) msg.obj;
                if (showBitmap(bmp)) {
                    setupListeners();
                }

                break;
            case 2:

                // The tags are rebuilt only after the overlay reports its first load, so their
                // saved positions are placed on a laid-out overlay.
                overLayout.setFirstLoadedListener(new OverAbsLayout.OnFirstLoadedListener() {

                    @Override
                    public final void onFirstLoaded() {
                        handler.sendEmptyMessage(3);
                    }
                });

                bmp = (Bitmap) msg.obj;
                if (showBitmap(bmp)) {
                    setupListeners();
                }

                break;
            case 3:

                // One long-press listener is shared by every rebuilt tag and is created on first
                // use.
                if (longPressListener == null) {
                    longPressListener = new View.OnLongClickListener() {

                        @Override
                        public boolean onLongClick(final View v) {
                            final FloatButton button = (FloatButton) v;

                            new ConfirmDialog(ImageEditorPage.this)
                                    .setTitleText(
                                            GuideMasterApp.getInstance().getResources()
                                                    .getString(R.string.editor_page_title))
                                    .setContentText(
                                            String.format(
                                                    GuideMasterApp.getInstance().getResources()
                                                            .getString(R.string.editor_delete_content),
                                                    button.getText()))
                                    .setConfirmListener(new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            HashMap<String, String> hashMap = new HashMap<String, String>();
                                            hashMap.put("type", "del");
                                            MobclickAgent.onEvent(ImageEditorPage.this, "reply_note", hashMap);
                                            // Removes the tag, then relabels the rest by position.
                                            // For example, deleting "2" from "1","2","3" leaves
                                            // "1","2".
                                            buttons.remove(v);
                                            button.detachViews();

                                            for (int i = 0; i < buttons.size(); i++) {
                                                FloatButton b = buttons.get(i);
                                                b.setText(String.valueOf(i + 1));
                                            }
                                        }
                                    }).show();

                            return true;
                        }
                    };
                }

                // Case 3 continues into default, which only breaks, so nothing else runs after the
                // buttons are built.
                for (FloatTagData info : tagDataList) {
                    FloatButton button = new FloatButton(this, overLayout, scrollView, info.positionX,
                            info.positionY);
                    button.setText(info.text);
                    button.setContent(info.content);
                    button.setOnLongPressedListener(longPressListener);
                    buttons.add(button);
                }
            default:
                break;

        }

        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                String title = GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title);
                String content = GuideMasterApp.getInstance().getResources()
                        .getString(R.string.editor_page_finish_tip);
                // Asks for confirmation before leaving, so edits are not lost by one tap.
                new ConfirmDialog(ImageEditorPage.this).setTitleText(title).setContentText(content)
                        .setConfirmListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        }).show();
                break;
            case R.id.main_layout:
            case R.id.main_image:
                // Tapping the image or background slides the bottom menu out if it is shown and in
                // otherwise. The animations exist only after setupListeners.
                if (bottomMenu.getVisibility() == View.VISIBLE) {
                    bottomMenu.startAnimation(slideOutAnimation);
                    bottomMenu.setVisibility(View.GONE);
                } else {
                    bottomMenu.startAnimation(slideInAnimation);
                    bottomMenu.setVisibility(View.VISIBLE);
                }
                break;

            case R.id.save_btn:
                MobclickAgent.onEvent(ImageEditorPage.this, "reply_savephoto");

                // The local copy shadows the field for the branch below.
                int launchType = this.launchType;
                editData.description = descriptionEdit.getText().toString();
                editData.sourceId = sourceId;

                EditDataWrapper resultData = editData;
                // Thumbnail width is 90 dp converted to pixels for this screen.
                int thumbailSize = DisplayUtil.dpToPx(this, 90.0F);
                // The rendered overlay is capped at 2000 pixels tall. For example, an overlay
                // measured at 3000 gives a 3000-wide-by-2000 canvas, and anything below row 2000
                // is cut off.
                int maxHeight = 2000;
                int height = overLayout.getMeasuredHeight();
                if (height > maxHeight) {
                    height = maxHeight;
                }

                Bitmap canvasBitmap = Bitmap.createBitmap(overLayout.getMeasuredWidth(), height,
                        Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(canvasBitmap);
                // The overlay is laid out at its full measured size before drawing, so it draws at
                // the position and size its measure gave it.
                overLayout.layout(0, 0, overLayout.getMeasuredWidth(), overLayout.getMeasuredHeight());
                overLayout.draw(canvas);
                resultData.bitmap = BitmapUtil.scaleToWidth(canvasBitmap, thumbailSize);
                resultData.tagList = new ArrayList<ImageEditorPage.FloatTagData>();

                // A tag without a comment keeps the page open. The thumbnail and partial tag list
                // already set on resultData are replaced on the next save attempt.
                if (!collectTags(resultData.tagList)) {
                    break;
                }
                resultData.originalWidth = decodeOptions.outWidth;
                resultData.originalHeight = decodeOptions.outHeight;
                resultData.sampleSize = decodeOptions.inSampleSize;
                // Displayed width over source width. For example, 1080 / 4000 = 0.27, the factor
                // relating bitmap pixels to source pixels.
                resultData.scaleRatio = (float) bitmap.getWidth() / decodeOptions.outWidth;

                if (launchType == 1) {
                    Intent intent = new Intent(this, PostNewTopicPage.class);
                    intent.putExtra("edit_result", resultData);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } else if (launchType == 2) {
                    Intent intent = new Intent(this, QuestionDetailPage.class);
                    intent.putExtra("edit_result", resultData);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, AddMyReplyPage.class);
                    intent.putExtra("edit_result", resultData);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(intent);
                }

                // The editor closes after handing off, so the destination page becomes the one
                // shown.
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The page owns the displayed bitmap and recycles it when it is destroyed.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back asks for confirmation and returns true, so the system does not close the page on
        // its own.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            String title = GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title);
            String content = GuideMasterApp.getInstance().getResources()
                    .getString(R.string.editor_page_finish_tip);
            new ConfirmDialog(ImageEditorPage.this).setTitleText(title)
                    .setContentText(content).setConfirmListener(new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();

                        }
                    })
                    .show();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    Bitmap bitmap;

    /**
     * Returns false, so touches are never consumed here and pass on to the normal handling.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {

        return false;
    }

}
