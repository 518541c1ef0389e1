/*
 * Full-screen viewer for a poster's tag images. loadTagImages shows the dialog, resets it to a
 * loading state and requests the list. The network callback stores the result in tagImagesByPoster
 * under the poster id and posts message 1. handleMessage then runs on the handler's looper thread
 * and either fills the adapter and ViewFlow at the requested start page or shows a failure text.
 * The description bar follows swipes through the switch listener and slides in or out when an
 * image is tapped. Images with replyVisible 1 show a placeholder unless the logged-in owner is
 * viewing.
 */
package com.velnebex.guidemaster.page.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImagePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.TagImgListRequest;
import com.velnebex.guidemaster.ui.viewflow.CircleFlowIndicator;
import com.velnebex.guidemaster.ui.viewflow.ViewFlow;
import com.velnebex.guidemaster.ui.widget.ContentDialog;
import com.velnebex.guidemaster.ui.widget.DetectImageView;
import com.velnebex.guidemaster.util.DeviceUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 查看图片对话框
 */
public final class ViewImageDialog extends ContentDialog implements Handler.Callback, View.OnClickListener {
    private final int layoutMode;
    private long posterId;
    private int initialPosition;
    private int imageWidth;
    private int gameId;
    private long primaryId;
    private int ownerId;
    /**
     * Bound to the looper of the thread that constructs the dialog; network callbacks post to it
     * so view updates run on that thread.
     */
    final Handler handler;
    /**
     * Keyed by poster id and overwritten only by a successful non-null load, so after a failed
     * reload the earlier list for that poster is still found and shown.
     */
    HashMap<Long, List<ImagePojo>> tagImagesByPoster;
    private TextView loadingText;
    private UserPojo currentUser;

    private ViewFlow viewFlow;
    private CircleFlowIndicator flowIndicator;
    private TextView descText;
    private TagImageAdapter adapter;
    private Animation slideInAnim;
    private Animation slideOutAnim;
    private GuideMasterApp app;

    private View.OnClickListener toggleListener;

    public ViewImageDialog(Context context, int gameId, long primaryId, int ownerId) {
        super(context, R.layout.dialog_view_tagimage, true);

        handler = new Handler(this);

        layoutMode = 1;
        getWindow().setBackgroundDrawableResource(R.color.view_image_dialog_bg_color);

        // Screen width is passed as the display width for every image.
        imageWidth = DeviceUtil.getScreenWidth((Activity) context);

        tagImagesByPoster = new HashMap<Long, List<ImagePojo>>();

        this.gameId = gameId;
        this.primaryId = primaryId;
        this.ownerId = ownerId;
        app = GuideMasterApp.getInstance(); //查看图片权限判断
        // The current user is copied once here; logging in or out while the dialog exists does not
        // change the owner check.
        if (app.isLoggedIn()) {
            currentUser = new UserPojo();
            app.getCurrentUser().copyTo(currentUser);
        }
    }

    public final void loadTagImages(final int type, final long posterId, final int initialPosition) {
        // Dismissing first makes a repeat call re-show the dialog instead of stacking a second
        // show.
        if (isShowing()) {
            dismiss();
        }
        super.show();
        // Puts back the loading text and empties the pager so the previous poster's images are not
        // visible while the new list loads.
        if (loadingText != null) {
            loadingText.setText(getContext().getText(R.string.xlistview_header_hint_loading));
            loadingText.setVisibility(View.VISIBLE);
            adapter.clearImages();
            viewFlow.setAdapter(adapter);
        }
        // Both fields are read when the message is handled, not when the request is sent, so if
        // this is called again before a response arrives, the later poster and position are used.
        this.initialPosition = initialPosition;
        this.posterId = posterId;
        final TagImgListRequest request = new TagImgListRequest();
        request.getTypedParam().setGameId(this.gameId).setPosterId(this.posterId).setPrimaryId(this.primaryId).setType(type);
        request.send(new Callback() {
            @Override
            public void onSuccess(BasePojo response) {
                // A null result or null list leaves the cache as it was; message 1 is still sent.
                PagedResult result = (PagedResult) response;
                if (result != null && result.list != null) {
                    tagImagesByPoster.put(posterId, result.list);
                }
                handler.sendEmptyMessage(1);
            }

            @Override
            public void onError(Exception ex) {
                // Errors post the same message, and handleMessage decides success or failure from
                // the cache alone.
                handler.sendEmptyMessage(1);
            }
        });
    }

    @Override
    public final boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 1:
                List<ImagePojo> tagList = tagImagesByPoster.get(posterId);
                // A missing or empty list keeps the loading text visible with the failure message
                // in it.
                if (tagList == null || tagList.size() == 0) {
                    loadingText.setText(getContext().getString(R.string.data_load_failed));
                } else {
                    loadingText.setVisibility(View.GONE);
                    adapter.setImages(tagList);
                    // Example: with 5 images and initialPosition 2, the pager opens on the third
                    // image and the bar shows that image's description.
                    viewFlow.setAdapter(adapter, initialPosition);
                    viewFlow.setFlowIndicator(flowIndicator);
                    adapter.showDescriptionAt(initialPosition);
                }
                break;
        }
        return false;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.close_btn:
                dismiss();
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        viewFlow = (ViewFlow) findViewById(R.id.main_viewflow);
        flowIndicator = (CircleFlowIndicator) findViewById(R.id.bottom_indicator);
        descText = (TextView) findViewById(R.id.botm_desp_text);
        loadingText = (TextView) findViewById(R.id.loading_text);

        findViewById(R.id.close_btn).setOnClickListener(this);

        slideInAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_menu_slide_in);
        slideOutAnim = AnimationUtils.loadAnimation(getContext(), R.anim.bottom_menu_slide_out);

        // The animation starts before the visibility change, and both run on every tap on an image
        // or its item view.
        toggleListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (descText.getVisibility() == View.VISIBLE) {
                    descText.startAnimation(ViewImageDialog.this.slideOutAnim);
                    descText.setVisibility(View.GONE);
                } else {
                    descText.startAnimation(ViewImageDialog.this.slideInAnim);
                    descText.setVisibility(View.VISIBLE);
                }
            }
        };

        adapter = new TagImageAdapter();
        // Keeps the description bar in step with the page the user swipes to.
        viewFlow.setOnViewSwitchListener(new ViewFlow.ViewSwitchListener() {
            @Override
            public void onSwitched(int position) {
                adapter.showDescriptionAt(position);
            }
        });
    }

    final class TagImageAdapter extends BaseAdapter {
        public List<ImagePojo> tagImages;

        public TagImageAdapter() {
            super();
            tagImages = new ArrayList<ImagePojo>();
        }

        /**
         * notifyDataSetChanged is called only when something was actually removed.
         */
        public final void clearImages() {
            int count = tagImages.size();
            tagImages.clear();
            if (count > 0) {
                notifyDataSetChanged();
            }
        }

        /**
         * An out-of-range index leaves the text unchanged; a null image or an empty description
         * clears it.
         */
        public final void showDescriptionAt(int i) {
            if (i < tagImages.size() && i >= 0) {
                ImagePojo image = tagImages.get(i);
                if (image != null && !TextUtils.isEmpty(image.despWord)) {
                    descText.setText(image.despWord);
                } else {
                    descText.setText("");
                }
            }
        }

        /**
         * Copies the elements so the adapter keeps its own list, separate from the cached list
         * object. It does not notify; handleMessage re-attaches the adapter to the pager
         * afterwards.
         */
        public final void setImages(List<ImagePojo> imagePojos) {
            tagImages.clear();
            for (ImagePojo image : imagePojos) {
                tagImages.add(image);
            }
        }

        @Override
        public final int getCount() {
            return this.tagImages.size();
        }

        @Override
        public final Object getItem(int i) {
            return this.tagImages.get(i);
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int i, View view, ViewGroup viewGroup) {
            // A recycled view is reused only when its tag equals the current posterId. The Long
            // tag is unboxed for the comparison, so a view built for another poster is always
            // rebuilt.
            if (view == null || (Long) view.getTag() != posterId) {
                View itemView;
                if (i < tagImages.size() && i >= 0) {
                    itemView = ViewImageDialog.this.getLayoutInflater().inflate(R.layout.item_view_tagimg, null);

                    ImagePojo topic = tagImages.get(i);
                    if (topic == null) {
                        itemView = null;
                    } else {
                        ImageLoader imageLoader = ImageLoader.getInstance();
                        final ProgressBar progressBar = (ProgressBar) itemView.findViewById(R.id.loading_progress);
                        final DetectImageView imageView = (DetectImageView) itemView.findViewById(R.id.main_image);
                        // Any image with a description makes the bar visible again, even if a tap
                        // had hidden it.
                        if (!TextUtils.isEmpty(topic.despWord)) {
                            descText.setVisibility(View.VISIBLE);
                        }
                        imageView.setOnClickListener(toggleListener);
                        itemView.setOnClickListener(toggleListener);
                        imageView.setImageChangeListener(new DetectImageView.OnImageChangedListener() {
                            @Override
                            public void onImageChanged() {
                                progressBar.setVisibility(View.GONE);
                            }
                        }); //查看图片权限判断
                        // The real image loads when the viewer is logged in as the owner, or when
                        // replyVisible is anything other than 1; every other case gets the
                        // placeholder.
                        if ((currentUser != null && ownerId == currentUser.uid) || topic.replyVisible != 1) {
                            imageLoader.display(topic.imgUrl, imageView, imageWidth);
                        } else {
                            imageView.setImageResource(R.drawable.replay_display);
                        }
                    }
                } else {
                    itemView = null;
                }
                // The poster id tag is what the reuse check compares on later calls.
                itemView.setTag(posterId);
                view = itemView;
            }
            return view;
        }
    }
}
