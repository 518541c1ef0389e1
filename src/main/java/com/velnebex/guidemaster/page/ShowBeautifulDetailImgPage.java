/*
 * Full-screen viewer for one group of server images, loaded page by page, with pinch zoom,
 * panning, double-tap zoom, swiping and saving the current picture. onCreate wires the views and
 * puts one touch listener on the pager; that listener feeds a tap/scroll detector, a scale
 * detector and the pager itself, and then the first page is requested. Each request callback
 * stores the response and posts message 3, whose handler appends the images and creates or
 * refreshes ImagePagerAdapter. Page selection updates the progress text and may request the next
 * page. The scaling and paging flags and the adapter's primaryView are shared by every gesture
 * handler to decide which one gets an event.
 */
package com.velnebex.guidemaster.page;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.util.ArrayMap;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImageInfo;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.io.remote.promise.request.GetBeautifulDetailListRequest;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.beautifulLayout.ImageViewTouch;
import com.velnebex.guidemaster.ui.beautifulLayout.ScaleDetector;
import com.velnebex.guidemaster.ui.beautifulLayout.TouchDetector;
import com.velnebex.guidemaster.ui.beautifulLayout.ViewPager;
import com.velnebex.guidemaster.ui.beautifulLayout.ViewPagerAdapterBase;
import com.velnebex.guidemaster.ui.widget.SlideOutAnimator;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.TextUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class ShowBeautifulDetailImgPage extends BaseActivity {

	private TextView progressText;
	//移动动画
	private SlideOutAnimator slideController;
	//标记缩放中
	boolean scaling;
	//真正意义的上一页和下一页滚动
	boolean paging;
	//标记最后一页数据ID
	private int pageIndex;	
	/**
	 * Pager position last selected. loadNextPage also uses it as the key that stops a second
	 * request from the same position.
	 */
	private int currentIndex;
	//已经加载列表的大小
	private int loadedCount;
	/**
	 * One-based position shown in the progress text.
	 */
	private int position;
	//分组ID
	private int groupId;
	//总个数
	private int totalCount;
	
	private final int pageLimit = 3;
	private final int columnCount = 4;
	private final int rowCount = 5;
	
	//根据数据层返回的数据进行ImgPager的初始化和刷新
	private PagedResult<ImageInfo> response;
	
	private LinkedList<ImageInfo> imageList;
	
	/**
	 * Pager positions whose page request has succeeded; each key and its value are the same index.
	 */
	private Map<Integer, Integer> loadedPages;
	
	ViewPager viewPager;
	ImagePagerAdapter pagerAdapter;
	private ImageLoader imageLoader;
	TouchDetector touchDetector;
	ScaleDetector scaleDetector;
	
	//下载按钮
	private RelativeLayout downloadButton;
	private ImageView closeButton;
	//标题文本
	private TextView titleText;
	private LinearLayout imageLayout;
	//是否已停止
	private boolean stopped;
	//用于启动消息
	private final int firstPageSize = 5;
	//描述文字
	private String despWord;

	/**
	 * Number of images asked for per request. The group's total must exceed it before any further
	 * page is requested.
	 */
	private final int preloadThreshold = 10;
	//首次加载
	private boolean firstLoad = true;
	
	public ShowBeautifulDetailImgPage() {

	}
	
	//异步数据图片数据请求
	private void loadNextPage() {
		
		// Captured before the asynchronous send, so the callback records the position that issued
		// the request even if the user swipes on meanwhile.
		final int index = currentIndex;
		if (loadedPages.containsKey(index))
			return;
		
		GetBeautifulDetailListRequest request = new GetBeautifulDetailListRequest();
		// pageIndex starts at 0, so the first request asks for page 1. onError decrements it, so a
		// failed page is asked for again next time.
		request.getPage().setIndex(++pageIndex);
		request.getPage().setCount(this.preloadThreshold);
		request.getRequestParam().setGroupId(groupId);
		
		request.send(new Callback() {
			
			@Override
			public void onSuccess(BasePojo result) {
				// The callback only stores the result and posts message 3; appending and adapter
				// work happen later in handleMessage.
				response = (PagedResult<ImageInfo>) result;
				loadedPages.put(index, index);
				
				totalCount = response.page.totalCount;
				
				handler.sendEmptyMessage(3);
			}

			@Override
			public void onError(Exception reason) {
				// The page number is rolled back and message 4 shows the server-down toast.
				pageIndex--;
				handler.sendEmptyMessage(4);
			}
		});
	}
	
	private void updateProgress(int position, int total) {
		this.position = position;
		
		// The view is looked up on first use and kept.
		if (progressText == null)
			progressText = (TextView) findViewById(R.id.progress);
		// For example, position 3 of 27 shows "3/27".
		progressText.setText(position + "/" + total);
	}
	
	//request数据相应response处理（向list填充对象）
	private void appendImages(List<ImageInfo> list) {
		if (list == null) {
			return;
		}
		if (imageList == null) {
			imageList = new LinkedList<ImageInfo>();
		}
		for (ImageInfo info : list) {
			imageList.addLast(info);
		}
		// loadedCount feeds the preload check in onPageSelected.
		loadedCount = imageList.size();
		// The first batch creates the adapter and attaches the page listener; later batches only
		// notify the existing adapter.
		if (pagerAdapter == null) {
			pagerAdapter = new ImagePagerAdapter();
			viewPager.setAdapter(pagerAdapter);
			viewPager.setOnPageChangeListener(pageChangeListener);
		} else {
			pagerAdapter.notifyDataSetChanged();
		}
		handler.sendEmptyMessage(1);
		// Progress is written here only once, for the first batch, using the current position
		// field; after that onPageSelected keeps it up to date.
		if (firstLoad) {
			updateProgress(position, totalCount);
			firstLoad = false;
		}
	}
	
	/**
	 * Single-finger gestures from TouchDetector. onScroll and onDoubleTap act only on the pager's
	 * current view, and they do nothing when there is none.
	 */
	private final class GestureListener extends TouchDetector.TouchListener {
		@Override
		public boolean onSingleTap() {
			
			// A tap toggles the caption panel. When visible it slides out; when gone it is made
			// visible and slides up from one parent height below over 500 ms.
			if (imageLayout.getVisibility() == View.VISIBLE) {
				slideController.slideOut(imageLayout);
			} else if (imageLayout.getVisibility() == View.GONE) {
				//从底部滑入
				Animation animation = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f,
						Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_PARENT, 1f,
						Animation.RELATIVE_TO_PARENT, 0f);
				animation.setDuration(500);
				animation.setStartOffset(0);
				imageLayout.setVisibility(View.VISIBLE);
				imageLayout.startAnimation(animation);
			}
			
			return true;
		}
		
		@Override
		public boolean onScroll(float distanceX, float distanceY) {

			// Panning is skipped while a pinch is active, and scrolls are refused once the
			// activity has stopped.
			if (!scaling) {
				if (stopped) {
					return false;
				}
				ImageViewTouch v = pagerAdapter != null? pagerAdapter.primaryView : null;
				if (v != null) {
					// Distances are negated so the image moves with the finger.
					v.panBy(-distanceX, -distanceY);
					v.center();
					v.center();
				}
			}
			return true;
		}
		
		@Override
		public boolean onDoubleTap(MotionEvent motionEvent) {

			if (stopped)
				return false;
			ImageViewTouch v = pagerAdapter != null? pagerAdapter.primaryView : null;
			if (v == null) {
				return true;
			}
			
			// If baseScale is below 1, a scale above 2 resets to 1 and anything else zooms to 3 at
			// the tap point. Otherwise a scale above the midpoint of minZoom and maxZoom drops to
			// twice minZoom, and a lower one zooms to maxZoom at the tap. With minZoom 1 and
			// maxZoom 4 the midpoint is 2.5, so scale 3 goes to 2 and scale 1.5 goes to 4.
			if (v.baseScale < 1f) {
				if (v.getScale() > 2) {
					v.zoomTo(1f);
				} else {
					v.zoomTo(3f, motionEvent.getX(), motionEvent.getY());
				}
			} else if (v.getScale() > (v.minZoom + v.maxZoom)/2f ) {
				v.zoomTo(v.minZoom * 2);
			} else {
				v.zoomTo(v.maxZoom, motionEvent.getX(), motionEvent.getY());
			}
			
			return true;
		}
	}

	/**
	 * Pinch handling. It keeps scaling set so that the touch listener's single-finger handling and
	 * pager forwarding stand aside.
	 */
	private final class ScaleGestureListener extends ScaleDetector.ScaleListener {
		
		/**
		 * Last target scale and focus point from onScale, kept so onScaleEnd can clamp and settle
		 * at the same point.
		 */
		float scale;
		float focusX;
		float focusY;
		
		@Override
		public boolean onScaleBegin() {

			scaling = true;
			return true;
		}
		
		@Override
		public boolean onScale(ScaleDetector detector, float focusX, float focusY) {

			ImageViewTouch v = pagerAdapter != null? pagerAdapter.primaryView : null;
			if (v == null) {
				return true;
			}
			
			// The target is the view's current scale times the detector's step factor, for example
			// 2.0 × 1.1 = 2.2.
			scale = v.getScale() * detector.getScaleFactor();
			this.focusX = focusX;
			this.focusY = focusY;
			if (detector.isInProgress()) {
				v.setScale(scale, focusX, focusY);
			}
			return true;
		}

		@Override
		public void onScaleEnd() {
			
			ImageViewTouch v = pagerAdapter != null? pagerAdapter.primaryView : null;
			if (v == null) {
				return;
			}
			
			// Results out of range are animated back and clamped. With maxZoom 4, a pinch to 5
			// animates from factor 1.25 and ends at 4; below minZoom the zoom animates from the
			// pinched scale up to minZoom.
			if (scale > v.maxZoom) {
				v.animateZoom(scale / v.maxZoom, 1f, focusX, focusY);
				scale = v.maxZoom;
				v.setScale(scale, focusX, focusY);
			} else if (scale < v.minZoom) {
				v.animateZoom(scale, v.minZoom, focusX, focusY);
				scale = v.minZoom;
				v.setScale(scale, focusX, focusY);
			} else {
				v.setScale(scale, focusX, focusY);
			}
			
			v.center();
			// scaling is cleared only after 300 ms, so fingers lifting at the end of a pinch are
			// not taken as a scroll or a pager swipe.
			v.postDelayed(new Runnable() {
				@Override
				public void run() {
					scaling = false;
				}
			}, 300);
		}
	}
	
	ViewPager.PageChangeListener pageChangeListener = new ViewPager.PageChangeListener() {

		@Override
		public void onPageScrollStarted() {
			paging = true;
		}
		
		@Override
		public void onPageSelected(int position) {
			
			// Pager positions are zero-based, while the progress text is one-based.
			updateProgress(position+1, totalCount);
			
			ImageViewTouch v = pagerAdapter != null? pagerAdapter.primaryView : null;
			if (v != null) {
				v.setImageBitmapResetBase(v.bitmapDisplayed.getBitmap(), true, R.drawable.beautiful_deafult_image);
			}
			
			// Recorded before the preload check, which reads it and also uses it as loadNextPage's
			// key.
			currentIndex = position;
			// More images are fetched only for groups larger than one request, when the fifth
			// image or the last loaded one is reached. With 27 images and 10 loaded, selecting
			// index 4 requests page 2 (20 loaded), and then index 19 requests page 3.
			if (totalCount > preloadThreshold
					&& ((currentIndex + 1 == firstPageSize) || (currentIndex + 1 == loadedCount))) {
				loadNextPage();
			}
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			
			// State 1 sets paging; every other state clears it, which lets the touch detector and
			// the scale detector receive events again.
			if (state == 1) {
				paging = true;
			} else if (state == 2) {
				paging = false;
			} else {
				paging = false;
			}
		}
	};

	//图片分页适配器
	private final class ImagePagerAdapter extends ViewPagerAdapterBase {
		
		/**
		 * View the pager currently treats as primary, set through setPrimaryItem. Every gesture
		 * handler reads it and must allow for null before the first page is set.
		 */
		ImageViewTouch primaryView;
		
		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public Object instantiateItem(View view, int position) {
			
			// A new ImageViewTouch is built for every position, and destroyItem frees its bitmap.
			ImageViewTouch imageView = new ImageViewTouch(ShowBeautifulDetailImgPage.this);
			imageView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));
			imageView.setFocusableInTouchMode(true);
			((ViewPager) view).addView(imageView);
			
			// The loader shows the image first. Then a background thread downloads the bitmap at
			// the listed width and height and posts it to the view, so the view is updated on the
			// UI thread.
			imageLoader.display(imageList.get(position).downUrl,
					imageView, imageList.get(position).width, imageList.get(position).height);
			//显示BitMap大图
			final ImageViewTouch target = imageView;
			final ImageInfo info = imageList.get(position);
			new Thread() {
				public void run() {
					final Bitmap bitmap = imageLoader.downloadBitmap(info.downUrl, info.width, info.height);
					target.post(new Runnable() {
						@Override
						public void run() {
							target.setImageBitmapResetBase(bitmap, true, R.drawable.beautiful_deafult_image);
						}
					});
				}
			}.start();
			
			return imageView;
		}
		
		@Override
		public void destroyItem(View container, Object object) {
			
			ImageViewTouch view = (ImageViewTouch) object;
			// The displayed bitmap is recycled before the view is detached from the pager.
			view.bitmapDisplayed.recycle();
			view.clear();
			((ViewPager) container).removeView(view);
		}
		
		@Override
		public void setPrimaryItem(Object object) {
			primaryView = (ImageViewTouch) object;
		}
		
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == ((ImageViewTouch)object);
		}

	}
	
	@Override
	public void onClick(View arg0) {
		switch (arg0.getId()) {
			case R.id.download_button:
				MobclickAgent.onEvent(this, "image_down");
				// Download and file writing run on a worker thread. Results come back through the
				// handler: message 2 carries the saved path, and message 5 means external storage
				// is not mounted.
				new Thread() {
					public void run() {
						super.run();
						// The item is read inside the thread, so the saved image is whichever one
						// is current when the thread runs.
						int position = viewPager.getCurrentItem();
						if (imageList != null && imageList.size() > 0 && imageList.get(position) != null) {
							Bitmap bitmap = imageLoader.downloadBitmap(imageList.get(position).downUrl,
									imageList.get(position).width, imageList.get(position).height);
							String fileName = TextUtil.getFileNameFromUrl(imageList.get(position).downUrl);
							if (bitmap != null) {
								if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
									if (BitmapUtil.saveBitmapToFile(bitmap, FileStore.baseDir + "BeautifulImage/", fileName,
											getApplicationContext())) {
										Message message = new Message();
										message.what = 2;
										message.obj = FileStore.baseDir + "BeautifulImage/" + fileName;
										handler.sendMessage(message);
									}
								} else {
									Message message = new Message();
									message.what = 5;
									handler.sendMessage(message);
								}
								
								// This bitmap was downloaded only for saving, so it is recycled
								// once it has been handled.
								if (bitmap != null && !bitmap.isRecycled()) {
									bitmap.recycle();
								}
							}
						}
					};
				}.start();
				break;
			case R.id.close_btn:
				finish();
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Releases the bitmap of the primary view before the activity is destroyed.
		ImageViewTouch v = pagerAdapter != null? pagerAdapter.primaryView : null;
		if (v != null) {
			v.bitmapDisplayed.recycle();
			v.clear();
		}
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_beautiful_image_detail_img);
		slideController = new SlideOutAnimator();
		imageLayout = (LinearLayout)findViewById(R.id.beatuiful_image_layout);
		imageLayout.setVisibility(View.VISIBLE);
		
		final Intent intent = getIntent();
		// The group id comes from the int extra "imgs", or 0 if that extra is absent, and is sent
		// with each page request.
		groupId = intent.getIntExtra("imgs", 0);
		despWord = intent.getStringExtra("despWord");
		
		downloadButton = (RelativeLayout)findViewById(R.id.download_button);
		downloadButton.setOnClickListener(this);
		
		closeButton = (ImageView)findViewById(R.id.close_btn);
		closeButton.setOnClickListener(this);
		
		viewPager = (ViewPager)findViewById(R.id.viewPager);
		
		titleText = (TextView)findViewById(R.id.title_text);
		
		titleText.setText(despWord);
		
		imageLoader = ImageLoader.getInstance();
		
		final View view = viewPager;
		final float density = getResources().getDisplayMetrics().density;
		// Sets a 40 dp page margin converted to pixels with rounding: at density 2.0 this gives
		// 80.5, which casts to 80.
		viewPager.setPageMargin((int) (40 * density + 0.5f));
		viewPager.setPageMarginDrawable(new ColorDrawable(0xFF000000));
		// ScaleDetector is created only from API 7 (ECLAIR_MR1) upward, and the touch listener
		// checks the same version before using it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
			scaleDetector = new ScaleDetector(this, new ScaleGestureListener());
		}
		touchDetector = new TouchDetector(this, new GestureListener());
		
		view.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				try {
					// TouchDetector sees events only when neither pinching nor swiping, and the
					// scale detector is skipped during a swipe.
					if (!scaling && !paging) {
						touchDetector.onTouchEvent(event);
					}
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ECLAIR_MR1) {
						if (!paging) scaleDetector.onTouchEvent(event);
					}
					ImageViewTouch v = pagerAdapter != null? pagerAdapter.primaryView : null;
					
					//当前图片横向最大距离超过控件宽度时
					if (v != null && !scaling && v.bitmapDisplayed != null && v.bitmapDisplayed.getBitmap() != null) {
						final Matrix m = v.getImageViewMatrix();
						final RectF rect = new RectF(0, 0,
								v.bitmapDisplayed.getBitmap().getWidth(), v.bitmapDisplayed.getBitmap().getHeight());
						m.mapRect(rect);
						//横向未同时超出两边时交给viewPager滑动
						if (!(rect.right > v.getWidth() + 0.1 && rect.left < -0.1)) {
							try {
								viewPager.onTouchEvent(event);
							} catch (ArrayIndexOutOfBoundsException e) {
								//忽略ViewPager触摸时的越界异常
							}
						}
					}
					
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				}
				// Every touch is consumed here, so the pager receives events only through the
				// forwarding above.
				return true;
			}
		});
		// Must exist before loadNextPage runs, because that method checks it.
		loadedPages = new ArrayMap<Integer, Integer>();
		currentIndex = 0;
		loadNextPage();
		
		// The progress text starts at 1.
		position = 1;
		// Starts at the first item; the adapter itself is attached later, when the first page
		// arrives.
		viewPager.setCurrentItem(currentIndex, false);
	}

	@Override
	public void onStart() {
		super.onStart();
		stopped = false;
	}
	
	@Override
	public void onStop() {
		super.onStop();
		// While stopped, dispatchTouchEvent swallows every touch and the gesture handlers return
		// early.
		stopped = true;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {

		if (stopped)
			return true;
		return super.dispatchTouchEvent(ev);
	}
	
	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
			case 3:
				 // Message 3 appends the stored response if it has items; an empty or missing list
				 // changes nothing.
				 if (response != null && response.list != null && response.list.size() != 0) {
					 appendImages(response.list);
				 }
				 break;
			case 2:
				// Message 2 carries the saved file path in obj, and that path is shown in the
				// toast.
				String path = (String)msg.obj;
				Toast.makeText(this, getApplicationContext().getString(R.string.pic_save_success) + "（" + path + ")",
						Toast.LENGTH_SHORT).show();
				break;
			case 4:
				Toast.makeText(this, R.string.state_server_is_down, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(this, "没有SD卡,暂不能下载", Toast.LENGTH_SHORT).show();
				break;
		}
		// Every message is also passed on to the base class after the cases above.
		return super.handleMessage(msg);
	}
	
}
