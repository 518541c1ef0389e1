/*
 * Runs the screen for writing a new forum post: a title, a body, a list of images each with its
 * own description, and a section chosen from a slide-down selector bar. Images arrive from camera
 * or gallery results, from a screenshot broadcast, or back from the image editor through
 * onNewIntent, and loadImage turns each into a thumbnail row in imageAdapter. On submit, a
 * background thread builds the image list for topicData and uploads any image that has no cached
 * server ID. The upload callbacks share uploadQueue and queueingUploads so that message 10 is sent
 * once; handleMessage then calls uploadTopic, whose request reports back as messages 11 or 12.
 * uploadedImageIds caches server IDs by image key across attempts, and invalidImageKeys holds keys
 * of uploaded images that were later deleted or changed, which are sent as invalid IDs.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.PagerAdapter;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import com.umeng.analytics.MobclickAgent;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.FileRef;
import com.velnebex.guidemaster.io.remote.promise.pojo.SuccessPojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.remote.promise.request.AddForumPosterRequest;
import com.velnebex.guidemaster.io.remote.promise.request.AddForumPosterRequest.ForumPosterTagImage;
import com.velnebex.guidemaster.io.remote.promise.request.UploadFileRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.page.adapter.ImageEditAdapter;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.base.TabSectionCallback;
import com.velnebex.guidemaster.page.dialog.ConfirmDialog;
import com.velnebex.guidemaster.page.dialog.PicMethodDialog;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.anim.Flip3DAnimation;
import com.velnebex.guidemaster.ui.widget.CustomEditText;
import com.velnebex.guidemaster.ui.widget.ExpandableHeightListView;
import com.velnebex.guidemaster.ui.widget.TrackHorTabView;
import com.velnebex.guidemaster.ui.widget.ScaleCheckButton;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.StreamUtils;
import com.velnebex.guidemaster.util.ThreadUtil;
import com.velnebex.guidemaster.webview.HeaderBrowserLayer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;

/** 
 * "发帖页面"，用于在各板块发布帖子
 */
public class PostNewTopicPage extends BaseActivity {
    /** 主题输入框 */
    private EditText titleEditText; 
     /** 内容输入框 */
     CustomEditText contentEditText;
     /** 图片编辑列表，使用了"可扩展高度的ListView" **/
     ExpandableHeightListView imageListView;
     /** 图片编辑列表的适配器Adapter */
     ImageEditAdapter imageAdapter;
     /** 对话框，用于从相册/捕获相机/截屏来等方式选择图片 */
     PicMethodDialog imageChooserDialog;
     
     //=====================================================
     /** 类型 图片 */
     protected final int typeImage = 1;
     /** 类型 文字 */
     protected final int typeText = 2;
     /** 当前板块ID */
     private int forumId;
     /** 板块个数上限 */
     private int tabLimit = 3;
     /** 类型常量 */
     private final int typeOne = 1;
     private final int typeTwo = 2;
     private final int typeThree = 3;
     private final int typeFour = 4;
     private final int typeFive = 5;
     /** 类型上限 */
     protected final int typeMax = 5; 
     /** 当前标签下标 */
     private int tabIndex;
     /** 标签页个数 */
     private int tabCount;
     /** 请求编码 =3001 */
     private int imageRequestCode = 3001;
     /**
      * Slides the selector bar into view by animating its topMargin from minus its height up to 0;
      * toggleSelector starts it when the bar is hidden.
      */
     private Animation showAnimation;
     /**
      * Slides the selector bar out by animating its topMargin from 0 down to minus its height,
      * leaving it above the visible area.
      */
     private Animation hideAnimation;
     
     /** ScrollView */
     private ScrollView scrollView;
     /** 选择框布局 */
     private LinearLayout selectorLayout;
     /** 图片上传结果Map */
     ConcurrentHashMap<String, Integer> uploadedImageIds;
     /** 待上传的图片队列 */
     Vector<String> uploadQueue;
     /** 已上传但被删除的图片，发帖时作为无效ID提交 */
     ArrayList<String> invalidImageKeys;
     /** 发帖线程仍在向上传队列加入图片时为true，此时上传回调不发送消息10 */
     private volatile boolean queueingUploads;
     /** 板块名字数组 */
     private ArrayList<String> forumNames;
     /** 所被选择板块的id*/
     private int selectedForumId;
     /** 板块标签控件 */
     protected TabSectionCallback tabView;
     /** 重要参数，记录选择了哪个板块的index，默认是0*/
     private int selectedIndex;
     /** 被选择板块的名字 */
     private String selectedForum;
     /** 板块名字和板块ID的map，重要参数 */
     private Map<String, Integer[]> forumMap;
     /** 发帖请求 */
     private AddForumPosterRequest topicRequest;
     /**
      * Parameter object owned by topicRequest. onCreate fills in the game and primary IDs, the
      * submit handler sets title, content, type, image list and invalid IDs, and uploadTopic reads
      * the image list back before sending.
      */
     AddForumPosterRequest.AddForumPosterParam topicData;
     /** 板块选择栏是否已展开 */
     private boolean selectorOpen;
     /** 翻转动画中是否仍需切换标题栏 */
     private boolean animationPending = true;
     
     /**
      * Receives the messages posted through handler by the submit thread, the upload callbacks and
      * uploadTopic: 10 sends the post, 11 is a successful post, 12 is a failed post and 13 means
      * some image has no server ID. It returns false for every message.
      */
     @Override
     public boolean handleMessage(Message message) {
         switch (message.what) {
         case 10:
             uploadTopic();
             break;

         // After a successful post, the IDs just sent as invalid are dropped from the cache and
         // the invalid list is emptied, so they are not carried into any later state.
         case 11:
             // 上传成功
             for (String key:invalidImageKeys){
                uploadedImageIds.remove(key); 
             }
             invalidImageKeys.clear();
             hideProgressDialog();
             // 发表成功
             Toast.makeText(PostNewTopicPage.this, getString(R.string.pic_edit_post_success),Toast.LENGTH_SHORT).show();
             // Tells other pages in the same process, by local broadcast, that a post was added to
             // the section named in "type", then closes this page.
             Intent broadCastintent =new Intent();
             broadCastintent.putExtra("type",selectedForum);
             broadCastintent.setAction("local.UPDATE_QUESTION_PAGE_ACTION");
             LocalBroadcastManager.getInstance(PostNewTopicPage.this).sendBroadcast(broadCastintent);
             finish();
             break;

         // A StatusException carries a message worth showing as it is; any other exception gets
         // the generic send-failure text.
         case 12:
             // 上传出错
             hideProgressDialog();
             if (message.obj instanceof StatusException) {
                 StatusException statusException = (StatusException) message.obj;
                 Toast.makeText(PostNewTopicPage.this, statusException.getMessage(), Toast.LENGTH_SHORT).show();
             } else {
                 Toast.makeText(PostNewTopicPage.this, getString(R.string.state_send_data_fail), Toast.LENGTH_SHORT).show();
             }
             break;
         // Sent by uploadTopic when at least one image has no server ID. The page stays open, and
         // IDs already cached are kept, so a later submit uploads only the images still missing.
         case 13:
            // 部分图片未上传成功
            Toast.makeText(PostNewTopicPage.this, getString(R.string.pic_upload_part), Toast.LENGTH_SHORT).show();
            hideProgressDialog();
            break;
         default:
            break;
         }
         return false;
     }
     
    /**
     * Hands the section names to tabView as an array in list order. An empty list only logs an
     * error and installs no tabs. The checked-change listener turns the checked button's child
     * position back into a name from the same list, looks up its ID at index 0 of the forumMap
     * entry, and then collapses the selector bar.
     */
    private void setupTabs(final List<String> tab) {
         if (tab.size() == 0) {
             CrashLogger.logError("tab count does not match viewpager child count");
         }else{
             tabCount = tab.size();
             tabIndex = 0;
             String[] rt_tabs = new String[tabCount]; 
             for(int i = 0; i < tabCount;i++){
                 rt_tabs[i] = tab.get(i);
             }
             tabView.setTabs(rt_tabs,new android.widget.RadioGroup.OnCheckedChangeListener() {
                 @Override
                 public void onCheckedChanged(RadioGroup group, int checkedId) {
                     View rButton = group.findViewById(checkedId);
                     selectedIndex = group.indexOfChild(rButton);
                     selectedForum = tab.get(selectedIndex);
                     Integer[] intArray = forumMap.get(selectedForum);
                     selectedForumId = intArray[0];
                     toggleSelector();
                 }
             });
         }
    }

     /**
      * Pager adapter over a fixed array of pages. instantiateItem returns the page view itself as
      * the key, which is why isViewFromObject can compare by identity, and destroyItem removes
      * that same view again.
      */
     protected class TabViewAdapter extends PagerAdapter {
             
        /** view of children */
         private View[] views;
     
         @Override
         public boolean isViewFromObject(View arg0, Object arg1) {
             return arg0 == arg1;
         }
     
         @Override
         public int getCount() {
             return views.length;
         }
     
         @Override
         public void destroyItem(ViewGroup container, int position, Object object) {
             container.removeView(views[position]);
         }
     
         @Override
         public Object instantiateItem(ViewGroup container, int position) {
             container.addView(views[position]);
             return views[position];
         }
     }

    /**
     * Dismisses the picture-method dialog when the page is destroyed, so no dialog window outlives
     * its activity.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if(imageChooserDialog != null){
            imageChooserDialog.dismiss();
        }
    }

    /**
     * Takes the result of the image editor. setIntent makes later getIntent calls see this intent.
     * A negative editId marks a new image, which is appended. Otherwise editId is the adapter
     * position. If the sample size changed, the old image is marked invalid before update replaces
     * the wrapper, so the old imagePath is the key that gets marked. markInvalidImage only acts on
     * keys that already have a server ID.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        ImageEditorPage.EditDataWrapper editResult = (ImageEditorPage.EditDataWrapper) intent.getParcelableExtra("edit_result");
        if (editResult != null) {
            if (editResult.editId < 0) {
                // 新增的图片
                imageAdapter.add(editResult);
            } else {
                // 编辑过的图片，若发生变化则原图已上传的记录作废
                int position = editResult.editId;
                ImageEditorPage.EditDataWrapper wrapper = imageAdapter.getWrapper(position);
                if (wrapper.sampleSize != editResult.sampleSize) {
                    markInvalidImage(wrapper.imagePath);
                }
                imageAdapter.update(editResult);
            }
        }
    }
     
    /**
     * Keeps the camera photo Uri across recreation. If the activity is rebuilt while the camera is
     * open, onCreate restores it into the dialog and the camera branch of onActivityResult can
     * still find the file.
     */
    @Override
     protected void onSaveInstanceState(Bundle outState) {
         super.onSaveInstanceState(outState);
         outState.putParcelable("photoUri", imageChooserDialog.getPhotoUri());
     }

     /**
      * Builds the page in order: selector animations, tab view, section filtering from the
      * intent's map, the default section, upload state and request, the picture dialog, and the
      * text and image list widgets with their listeners. It ends by styling the title bar and
      * registering for screenshot broadcasts.
      */
     @Override
     public void onCreate(Bundle savedInstanceState) {
         super.onCreate(savedInstanceState);
         /** 1.初始化界面 */
         initPage(R.layout.main_post_topic, getString(R.string.popupwindow_guide_area_hot),
                 new int[]{R.drawable.go_back_selector,R.string.control_submit}); 
         /**
          * 板块选择栏的显示/隐藏动画
          */ 
         selectorLayout = (LinearLayout) findViewById(R.id.sel_layout);
         // The margin is height × (t − 1). With a height of 120, t = 0 gives −120 (hidden), t =
         // 0.5 gives −60 and t = 1 gives 0 (fully shown).
         showAnimation = new Animation() {

             @Override
             protected void applyTransformation(float interpolatedTime, Transformation t) {
                 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectorLayout
                         .getLayoutParams();
                 int distance = (int) (params.height * (interpolatedTime - 1));
                 params.topMargin = distance;
                 selectorLayout.setLayoutParams(params);
             }
         };
         // The margin is −height × t. With a height of 120, t = 0.5 gives −60 and the animation
         // ends at −120, fully hidden above the layout.
         hideAnimation = new Animation() {
             @Override
             protected void applyTransformation(float interpolatedTime, Transformation t) {
                 RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectorLayout
                         .getLayoutParams();
                 int distance = (int) -(params.height * interpolatedTime);
                 params.topMargin = distance;
                 selectorLayout.setLayoutParams(params);
             }
         };
      
         // Both slides last 250 ms.
         showAnimation.setDuration(250L);
         hideAnimation.setDuration(250L);
      
         tabView = (TabSectionCallback)findViewById(R.id.light_tabview);
         tabView.setVisiblity(View.VISIBLE);
         /** 2.从引用页的Param中取得所需参数*/
         UserPojo userPojo = GuideMasterApp.getInstance().getCurrentUser();
         // 取出板块ID
         Intent intent = getIntent();
         // A missing "forum_id" extra falls back to 0. The value becomes the request's game ID at
         // setGameId below.
         Serializable result = intent.getSerializableExtra("forum_id");
         forumId = (result == null)? 0: (Integer)result;
         // 取出map重要参数
         Bundle bundle =intent.getBundleExtra("froum_map");
         // Each map value is an Integer array in which index 0 is the section ID and index 1 equal
         // to 1 marks a section limited to managers.
         HeaderBrowserLayer.TypeMapHolder mapParam = (HeaderBrowserLayer.TypeMapHolder)bundle.get("froum_map");
         forumMap = mapParam.getMap();
         Map<String, Integer[]> map_1 = forumMap;
         Map<String, Integer> map_2 = new HashMap<String, Integer>(); 
         Integer[] intArray;
         forumNames = new ArrayList<String>();        
         /** 非管理员时，去掉仅限管理员的板块 */
         for (Map.Entry<String, Integer[]> entry : map_1.entrySet()) {  
             intArray = entry.getValue();
             if(intArray[1] == 1){
                 if(userPojo.management == 1){
                     map_2.put(entry.getKey(), intArray[0]);
                     forumNames.add(entry.getKey());                         
                 }
             } else {
                 map_2.put(entry.getKey(), intArray[0]);
                 forumNames.add(entry.getKey());
             } 
         }
         // 默认选中第一个板块
         setTitleButtonText(forumNames.get(0));
         selectedForum = forumNames.get(0);
         selectedForumId = forumMap.get(selectedForum)[0];
      
         // 画tab 
         setupTabs(forumNames);
         resetTitleBackground();
         
         /** 图片相关变量 */
         uploadedImageIds = new ConcurrentHashMap<String, Integer>();
         uploadQueue = new Vector<String>();
         invalidImageKeys = new ArrayList<String>();
         /** 创建request */
         topicRequest = new AddForumPosterRequest();
         topicData = topicRequest.getRequestParam();  
         topicData.setGameId(forumId);
         topicData.setPrimaryId(0L);   
         /** 选择照相、相册或截屏的对话框 */
         imageChooserDialog = new PicMethodDialog(this, 1);
         imageChooserDialog.setShowScreenshot(true);
         imageChooserDialog.disableInAppPicker();
         if (savedInstanceState != null) {
             imageChooserDialog.setPhotoUri((Uri) savedInstanceState.getParcelable("photoUri"));
         }
         
         /** 界面上的文字编辑框以及图片列表控件 */
         this.titleEditText = (EditText)findViewById(R.id.title_editText);
         this.contentEditText = (CustomEditText) findViewById(R.id.content_editText);  
         this.imageListView = (ExpandableHeightListView) findViewById(R.id.eidt_result_gridview);    
         this.scrollView = (ScrollView)findViewById(R.id.scroll_view);
         
         /** 内容输入框可滚动时，阻止外层ScrollView拦截触摸事件，抬起手指后恢复 */
         this.contentEditText.setOnTouchListener(new View.OnTouchListener() {            
             @Override
             public boolean onTouch(View view, MotionEvent event) {
                 if(contentEditText.canScrollVertically(-1) || 
                    contentEditText.canScrollVertically(1)){
                     view.getParent().requestDisallowInterceptTouchEvent(true);
                     switch (event.getAction() & MotionEvent.ACTION_MASK) {
                     case MotionEvent.ACTION_UP:
                          view.getParent().requestDisallowInterceptTouchEvent(false);
                          break;
                     default:
                          break;
                     }
                 }
                 return false;                 

             }
         });
         
         // 展开列表高度，使其不自行滚动
         imageListView.setExpanded(true);
         
         /** 放入图片。通过 "ImageEditAdapter" 实现的放图片 */
         this.imageAdapter = new ImageEditAdapter(this, (byte) 0);
         imageListView.setAdapter(imageAdapter);
         
         /** 适配器加监听器Listener */
         imageAdapter.setPicClickListener(new View.OnClickListener() {
             @Override
             public void onClick(View v) {
                 int position = (Integer) ((ImageView) v).getTag();
                 int size = imageAdapter.getCount();
                 if(position == size - 1){
                     // 新增图片
                     if(size - 1 >= 9){
                         Toast.makeText(PostNewTopicPage.this,String.format(
                                 GuideMasterApp.getInstance().getResources().getString(R.string.editor_max_images_tip), 9), 
                                 Toast.LENGTH_SHORT).show();
                     } else {
                         // Showing a dialog on a finishing activity has no valid window to attach
                         // to, so the chooser and its analytics event are skipped in that case.
                         if (!PostNewTopicPage.this.isFinishing()) {
                             imageChooserDialog.show();
                             // 埋点
                             HashMap<String, String> event = new HashMap<String, String>();
                             event.put("type", "add");
                             MobclickAgent.onEvent(PostNewTopicPage.this,"reply_addphoto", event);
                         }
                     }
                 }
             }
         });
         /** 删除图片的设定 */
         imageAdapter.setDeleteListener(new View.OnClickListener() {
             @Override
             public void onClick(final View v) {
                 // 添加提示框
                 PostNewTopicPage postNewTopicPage = PostNewTopicPage.this;
                 String title = GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title);
                 String contentTip = GuideMasterApp.getInstance().getResources().getString(R.string.editor_delete_image_tip);
                 new ConfirmDialog(postNewTopicPage)
                             .setTitleText(title)
                             .setContentText(contentTip)
                             .setConfirmListener(new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     int position = (Integer) v.getTag();
                                     
                                     // 记录无效图片
                                     ImageEditorPage.EditDataWrapper deletedPojo = imageAdapter.getWrapper(position);
                                     markInvalidImage(deletedPojo.imagePath);
                                     
                                     // 移除无效图片
                                     dialog.dismiss();
                                     int size = imageAdapter.getCount();
                                     for(int i = position + 1; i < size; i++){
                                         ExpandableHeightListView listView = PostNewTopicPage.this.imageListView;
                                         EditText earlierEditText = (EditText) listView.getChildAt(i - 1).findViewById(R.id.content_editText);
                                         EditText laterEditText = (EditText) listView.getChildAt(i).findViewById(R.id.content_editText);
                                         earlierEditText.setText(laterEditText.getText().toString());
                                     }
                                     EditText imageEditText = (EditText) imageListView.getChildAt(size - 1).findViewById(R.id.content_editText);
                                     imageEditText.setText("");
                                     imageAdapter.remove(position);
                                     imageAdapter.notifyDataSetChanged();
                                     
                                     MobclickAgent.onEvent(PostNewTopicPage.this, "reply_delphoto");
                                 }
                             }).show();
             }
         });
         // Shows the chosen section name plus the post header in the collapsed title-bar style, on
         // a white background.
         setTitleAndRefresh(forumNames.get(selectedIndex)+ getString(R.string.header_post), false, 
                 new int[]{R.drawable.go_back_blue_selector,R.string.control_submit});     
         setTopNavBackground(R.color.white);
         registerUiReceiver("com.velnebex.guidemaster.action.SCREEN_IMAGE_ACTION");
     }
     
     @Override
     public void onConfigurationChanged(Configuration newConfig){
         // tabView must be a TrackHorTabView for this cast to work.
         super.onConfigurationChanged(newConfig);
         ((TrackHorTabView)tabView).refreshLayout();
     }
     
     /**
      * Loads a screenshot image only when the broadcast's "type" equals typeImage and its action
      * is the screenshot action registered in onCreate.
      */
     @Override
     protected void handleBroadcast(final Context context, Intent intent) {
         super.handleBroadcast(context, intent);
         intent.getAction();
         int type = intent.getIntExtra("type", 0);
         if (type == typeImage && intent.getAction().equals("com.velnebex.guidemaster.action.SCREEN_IMAGE_ACTION")) {
             Uri imageUri = Uri.parse(intent.getStringExtra("imageuri"));
             loadImage(imageUri);
         }
     }

    /**
     * Request 1337 is handled as the camera, whose file Uri is held by the picture dialog, and
     * request 7 as the gallery. A gallery result without a data Uri carries a bitmap under "data",
     * which is saved to the MediaStore so a Uri can be parsed from the returned string. An
     * OutOfMemoryError while loading is logged rather than allowed to end the activity.
     */
    @Override    
     protected void onActivityResult(int requestCode, int resultCode, Intent intent) {        
        // can only process result of Camera and Gallery
         super.onActivityResult(requestCode, resultCode, intent);
         try {
             if ((requestCode == 7 || requestCode == 1337) && resultCode == RESULT_OK) {
                 Uri imageUri = null;
                 if (requestCode == 1337) {
                     // 相机返回
                     imageUri = imageChooserDialog.getPhotoUri();
                 } else {
                     // 相册返回
                     imageUri = intent.getData();
                     if (imageUri == null) {
                         // 定制返回
                         Bundle extras = intent.getExtras();
                         Bitmap photo = (Bitmap) extras.get("data");
                         String uri = MediaStore.Images.Media.insertImage(getContentResolver(), photo, null, null);
                         imageUri = Uri.parse(uri);
                     }
                 }
                 // 载入图片
                 loadImage(imageUri);
             }
         } catch (OutOfMemoryError oom) {
             CrashLogger.logError("out of memory while image rendering");
         }
     }
     
     /**
      * The title button opens or closes the section selector. The back button closes the page at
      * once when nothing has been entered, and otherwise asks for confirmation first. The submit
      * button posts.
      */
     @Override    
     public void onClick(View v) {    
         switch (v.getId()) {
         case R.id.title_mixed_btn:
             toggleSelector();
             break;
         case R.id.first_mixed_btn: {
             // 退出
             String title = titleEditText.getText().toString();
             String content = contentEditText.getText().toString();
             int imageCount = imageAdapter.getDataCount();
                  // With needUpload false, validatePost returns true when any title, content or
                  // image is present, so true here means there is input that would be lost.
                  boolean valid = validatePost(false, title, content, imageCount);
                  if(!valid){
                      finish();
                  }else{
                         // 弹出提示框
                         String dialogTitle = GuideMasterApp.getInstance().getResources().getString(R.string.editor_page_title);
                         String dialogContent = GuideMasterApp.getInstance().getResources()
                                                 .getString(R.string.editor_page_finish_tip);
                         new ConfirmDialog(this).setTitleText(dialogTitle)
                             .setContentText(dialogContent)
                             .setConfirmListener(new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int which) {
                                     // 结束当前页
                                     finish();
                                 }
                             }).show();
              }
              break;
         }
              
         // Posting requires a logged-in user; otherwise only the login dialog is shown. Each row's
         // description text and toggle state are first copied into its wrapper. The title must be
         // non-blank and a section ID non-zero, and validatePost must pass. Only then are the
         // fields copied into topicData, a progress dialog shown, and image work moved to a
         // background thread.
         case R.id.second_mixed_btn: {
             boolean needLogin = false;
             if(!GuideMasterApp.getInstance().isLoggedIn()) {
                 needLogin = true;
                 // 登录对话框
                 PageNavigator.showLoginDialogIfNeeded(this);
             }
             /** 已登录时发帖 **/
             if (!needLogin) {                 
                 final UserPojo userPojo = GuideMasterApp.getInstance().getCurrentUser();
                 final ArrayList<ImageEditorPage.EditDataWrapper> list = imageAdapter.getItems();
                 for(int i = 0; i < list.size(); i++){
                     String text = ((EditText) imageListView.getChildAt(i).findViewById(R.id.content_editText))
                             .getText().toString().trim();
                     ScaleCheckButton button = (ScaleCheckButton) imageListView.getChildAt(i).findViewById(R.id.notice_toggle);
                     // The toggle on row 0 is ignored, so the first image's state is always 0;
                     // later rows take 1 when their toggle is checked.
                     if(i != 0 && button.isChecked()){
                         list.get(i).setState(1);
                     }else {
                         list.get(i).setState(0);
                     }
                     list.get(i).setDescription(text);
                 }
              
                 final String title = titleEditText.getText().toString().trim();
                 String titlefor_check = titleEditText.getText().toString();
                 final String content = contentEditText.getText().toString();

                 if (title.length() == 0) {
                     Toast.makeText(this, getString(R.string.error_not_enough_trim_to_post), Toast.LENGTH_SHORT).show();
                     break;
                 }
                 if (selectedForumId  == 0) {
                     Toast.makeText(this, getString(R.string.error_not_type_to_post), Toast.LENGTH_SHORT).show();
                     break;
                 }
                 // 校验
                 boolean valid = validatePost(true, titlefor_check, content, list.size());
                 if (valid) {
                     // 开始上传
                     topicData.setTitle(titlefor_check);
                     topicData.setContent(content);
                     topicData.setType(selectedForumId);
                     
                     showDownloadProgress(false);
                     // Runs on a background thread. It rebuilds the image list in adapter order
                     // and starts one upload per image key that has no cached ID and is not
                     // already queued. queueingUploads stays true while uploads are still being
                     // queued, so callbacks do not send message 10 too early. For example, if the
                     // first of two uploads finishes before the second is queued, the queue is
                     // empty but the flag suppresses the message.
                     ThreadUtil.runInBackground(new Runnable() {
                         public void run() {
                             ArrayList<ForumPosterTagImage> imageList = 
                                     new ArrayList<ForumPosterTagImage>();
                             topicData.setTagImageList(imageList);
                             uploadQueue.clear();
                             queueingUploads = true;
                             // 循环遍历所有图片
                             boolean uploading = false;
                             for(final ImageEditorPage.EditDataWrapper pojo: list){
                                 final String imageKey = pojo.imagePath;
                                 ForumPosterTagImage tagImage = new ForumPosterTagImage();
                                 imageList.add(tagImage);
                                 // 图片初始化
                                 tagImage.setImgKey(imageKey);
                                 tagImage.setDespWord(pojo.getDescription());
                                 tagImage.setReplyVisible(pojo.getState());
                                 tagImage.setFloatTagList(pojo.tagList);
                                 // 检查是否已经上传过
                                 Integer uploadedId = uploadedImageIds.get(imageKey);
                                 // An ID of −1 is a placeholder; uploadTopic replaces it from the
                                 // cache once the upload has finished.
                                 if(uploadedId == null) {
                                     tagImage.setImgId(-1);
                                     // A key that appears twice in one post is uploaded only once;
                                     // the second entry picks up the same cached ID in
                                     // uploadTopic.
                                     if (!uploadQueue.contains(imageKey)) {
                                         // 发起请求
                                         uploading = true;
                                         uploadQueue.add(imageKey);
                                         // 裁剪和压缩
                                         ByteArrayOutputStream osOrigin = StreamUtils.readUriToBytes(PostNewTopicPage.this,pojo.imageUri);
                                         BitmapFactory.Options options = new BitmapFactory.Options();                                         
                                         options.outWidth = pojo.originalWidth;
                                         options.outHeight = pojo.originalHeight;
                                         options.inSampleSize = BitmapUtil.calculateInSampleSize(options,800, 1);
                                         Bitmap scaled = BitmapUtil.decodeAndScale(osOrigin, options, pojo.sampleSize, 800);
                                         InputStream is = BitmapUtil.bitmapToInputStream(scaled);
                                         if (scaled != null) {
                                            // can recycle
                                            scaled.recycle();
                                         }
                                         // The server file name is the image key's hash code with
                                         // ".jpeg" appended.
                                         UploadFileRequest request = new UploadFileRequest(userPojo.uid, userPojo.sid, 
                                                                                              imageKey.hashCode() + ".jpeg"); 
                                         request.upload(is,new Callback() {
                                             @Override
                                             public void onSuccess(BasePojo result) {
                                                 FileRef fileRefPojo = (FileRef) result;
                                                 uploadedImageIds.put(imageKey,fileRefPojo.fileId);
                                                 // The last upload to finish after queuing is done,
                                                 // whether it succeeded or not, sends message 10.
                                                 // uploadTopic then checks whether every image has an ID.
                                                 synchronized (uploadQueue) {
                                                     uploadQueue.remove(imageKey);
                                                     if (uploadQueue.size() == 0 && !queueingUploads) {
                                                         handler.sendEmptyMessage(10);
                                                     }
                                                 }
                                             }
                                             @Override
                                             public void onError(Exception e) {    
                                                 CrashLogger.logError("upload image failed" + imageKey);
                                                 synchronized (uploadQueue) {
                                                     uploadQueue.remove(imageKey);
                                                     if (uploadQueue.size() == 0 && !queueingUploads) {
                                                         handler.sendEmptyMessage(10);
                                                     }
                                                 }
                                             }
                                         });
                                     } else {
                                         // 已经在等待上传中
                                     }
                                 }else {
                                     // An image already uploaded reuses its ID. If the same key
                                     // had been marked invalid earlier, for example deleted and
                                     // then added again, it is in use again and is taken off the
                                     // invalid list.
                                     tagImage.setImgId(uploadedId);
                                     int invalidIndex = invalidImageKeys.indexOf(imageKey);
                                     if(invalidIndex >= 0){
                                         invalidImageKeys.remove(invalidIndex);
                                     }
                                 }
                             }
                             // 组装
                             int size = invalidImageKeys.size();
                             int[] invalidIds = new int[size];
                             for (int i = 0; i < size; i++) {
                                 String key = invalidImageKeys.get(i);
                                 Integer invalidId = uploadedImageIds.get(key);
                                 invalidIds[i] = invalidId;
                             }
                             topicData.setInvalidIds(invalidIds);
                             // With nothing to upload, the post is sent straight from this thread.
                             // Otherwise the flag is cleared under the queue lock, and if every
                             // upload has already finished, this thread sends message 10 itself,
                             // because those callbacks skipped it while the flag was set.
                             if (!uploading) {
                                uploadTopic();
                             } else {
                                synchronized (uploadQueue) {
                                    queueingUploads = false;
                                    if (uploadQueue.size() == 0) {
                                        handler.sendEmptyMessage(10);
                                    }
                                }
                             }
                         }
                     });
                 }
             }
             break;
         }
         default:
             break;
         }
     }
      
    /** 校验输入；needUpload为false时判断是否有已填写的内容 */
     private boolean validatePost(boolean needUpload, String title, String content, int imageCount) {
         if (needUpload) {
             // 校验发布数据
             if ((TextUtils.isEmpty(title)|| title.trim().length() < 5)) {
                 Toast.makeText(this, getString(R.string.error_not_enough_to_title), Toast.LENGTH_SHORT).show();
             } else if (TextUtils.isEmpty(content) || (content.trim().length() < 5)) {
                 Toast.makeText(this, getString(R.string.error_not_enough_to_post_image), Toast.LENGTH_SHORT).show();
             } else {
                 return true;
             }
             return false;
         } else {
             return (!TextUtils.isEmpty(title) || !TextUtils.isEmpty(content))
                     || imageCount > 0;
         }
     }
     
     /** 做无效图片记录的 */
     private void markInvalidImage(String imageKey) {
         Integer cacheImageId = uploadedImageIds.get(imageKey);
         if (cacheImageId != null) {
             int index = invalidImageKeys.indexOf(imageKey);
             if (index < 0) {
                 invalidImageKeys.add(imageKey);
             }
         }
     }

     /**
      * Builds a wrapper for a picked image. Its key is the Uri path plus "/0". The original
      * dimensions are stored, and a thumbnail is decoded with a sample size aimed at 300×300. When
      * the bounds cannot be read or decoding yields no bitmap, a toast asks the user to pick again
      * and nothing is added to the list.
      */
     private void loadImage(Uri imageUri) {
         if (imageUri == null) {
             Toast.makeText(this,"请重新选择",Toast.LENGTH_SHORT).show();
         } else {
             // 图片包装类初始化
             ImageEditorPage.EditDataWrapper wrapper = new ImageEditorPage.EditDataWrapper();
             // 图片Uri
             wrapper.imageUri = imageUri;
             // 标记0
             wrapper.imagePath = imageUri.getPath() + "/0";
             // 获取字节流
             ByteArrayOutputStream osOrigin = StreamUtils.readUriToBytes(this, imageUri);
             // 获得图片原稿大小
             BitmapFactory.Options options = BitmapUtil.readBounds(osOrigin);
             // 存放长宽信息
             if(options != null){
                 wrapper.originalWidth = options.outWidth;
                 wrapper.originalHeight = options.outHeight;
             }
             // 设置包装类的图片
             Bitmap thumbnail = null;
             if (options != null) {                
                 options.inSampleSize = BitmapUtil.calculateInSampleSize(options, 300, 300);                 
                 options.inJustDecodeBounds = false;
                 ByteArrayInputStream isThumbnail = new ByteArrayInputStream(osOrigin.toByteArray());
                 thumbnail = BitmapFactory.decodeStream(isThumbnail, null, options);
                 StreamUtils.closeQuietly(osOrigin);
                 StreamUtils.closeQuietly(isThumbnail);
             }
             wrapper.bitmap = thumbnail;
             // 创建列表
             wrapper.tagList = new ArrayList<>();
             wrapper.sourceId = 0;
             // 缩放率
             wrapper.scaleRatio = 1.0f;
             if (wrapper.bitmap == null) {
                 Toast.makeText(this, "请重新选择", Toast.LENGTH_SHORT).show();
             } else {
                 imageAdapter.add(wrapper);
             }
         }
     }
     
     /**
      * Opens or closes the section selector. The direction comes from the current topMargin: a
      * negative margin means hidden, so it slides in and the scroll view returns to the top;
      * otherwise it slides out. The flip listener swaps the title-bar style and background once
      * the flip passes halfway, then flips selectorOpen. animationPending makes that swap happen
      * once per toggle.
      */
     public void toggleSelector() {
         // start animation
         animationPending = true;
         selectorLayout.clearAnimation();
         Flip3DAnimation.Flip3DListener flipListener = new Flip3DAnimation.Flip3DListener() {
             @Override
             public void onFlip(float flipInPercentage) {
                 if (animationPending && flipInPercentage > 0.5F) {
                     if (!selectorOpen) {
                         // 翻转过半时切换背景
                         setTitleAndRefresh(forumNames.get(selectedIndex) + getString(R.string.header_post), 
                                 !selectorOpen,new int[] { 
                                 R.drawable.go_back_selector,R.string.control_submit});
                         setTopNavBackground(R.color.top_nav_bg_color);
                         selectorOpen = true;
                     } else {
                         setTitleAndRefresh(forumNames.get(selectedIndex)+ getString(R.string.header_post), 
                                 !selectorOpen,new int[] {
                                 R.drawable.go_back_blue_selector,R.string.control_submit});
                         setTopNavBackground(R.color.white);
                         selectorOpen = false;
                     }
                     animationPending = false;
                 }
             }
         };
         RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) selectorLayout
                 .getLayoutParams();
         if (params.topMargin < 0) {
             setRefreshCallback(true,flipListener);
             selectorLayout.startAnimation(showAnimation);
             selectorLayout.requestLayout();
             scrollView.scrollTo(0, 0);
         } else {
             setRefreshCallback(false,flipListener);
             selectorLayout.startAnimation(hideAnimation);
         }
     }
     
     /** 所有图片都已上传时发送发帖请求，否则提示部分图片上传失败 */
     final void uploadTopic() {
         int uploadedCount = 0;
         ArrayList<ForumPosterTagImage> imageList = topicData.getTagImageList();
         int listSize = imageList.size();
         for(int i = 0; i < listSize; i++){
             ForumPosterTagImage tagImage = imageList.get(i);
             Integer uploadId = uploadedImageIds.get(tagImage.getImgKey());
             if(uploadId != null){
                 tagImage.setImgId(uploadId); 
                 uploadedCount++;
             } else {
                 break;
             }
         }
 
         if (uploadedCount < listSize) {
             handler.sendEmptyMessage(13);
         }else{
             topicRequest.send(new Callback() {
                 @Override
                 public void onSuccess(BasePojo result) {
                     // 上传成功
                     SuccessPojo successPojo = (SuccessPojo)result;
                     Message message = new Message();
                     message.what = 11;
                     message.obj = successPojo;
                     handler.sendMessage(message);
                 }
                 
                @Override
                 public void onError(Exception e) {
                     // 上传出错
                     Message message = new Message();
                     message.what = 12;
                     message.obj = e;
                     handler.sendMessage(message);
                 }
             });
         }
     }

}
