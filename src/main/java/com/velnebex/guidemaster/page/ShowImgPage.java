/*
 * Shows the image URLs from the launching intent in a swipeable ViewFlow with a circle indicator,
 * starting at the given index. ImgAdapter reuses item views through a ViewHolder tag. It loads
 * each URL into a PhotoView with the loader's blurred display at full screen width, using a
 * default drawable, and tapping the photo closes the page.
 */
package com.velnebex.guidemaster.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.photoview.PhotoView;
import com.velnebex.guidemaster.ui.photoview.PhotoViewAttacher;
import com.velnebex.guidemaster.ui.viewflow.CircleFlowIndicator;
import com.velnebex.guidemaster.ui.viewflow.ViewFlow;

import java.util.ArrayList;

public class ShowImgPage extends BaseActivity {

	private ViewFlow viewFlow;
	private CircleFlowIndicator circleIndicator;
	
	@Override
	public void onClick(View view) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_show_img);
		
		final Intent intent = getIntent();
		// The list goes to the adapter as it is, and getCount calls size() on it, so the launching
		// intent is expected to supply the "imgs" extra.
		final ArrayList<String> imgs = intent.getStringArrayListExtra("imgs");
		// With no "index" extra, the viewer opens on the first image.
		int index = intent.getIntExtra("index", 0);

		//请求viewflow控件
		viewFlow = (ViewFlow) findViewById(R.id.img_viewFlow);
        circleIndicator = (CircleFlowIndicator) findViewById(R.id.flowIndicator);
        
        final ImgAdapter imgAdapter = new ImgAdapter(this, imgs);
        // The index selects which item ViewFlow shows first.
        viewFlow.setAdapter(imgAdapter, index);
        viewFlow.setFlowIndicator(circleIndicator);
		
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	final class ImgAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private ArrayList<String> imgUrls;
		private ImageLoader imageLoader;
		private Context context;
		
		/**
		 * 构造函数
		 * @param context
		 * @param imgUrls
		 */
		public ImgAdapter( Context context, ArrayList<String> imgUrls) {
			inflater = LayoutInflater.from(context);
			this.imgUrls = imgUrls;
			imageLoader = ImageLoader.getInstance();
			this.context = context;
		}
		
		@Override
		public final int getCount() {
			return imgUrls.size();
		}
		
		@Override
		public final Object getItem(int position) {
			final String url = imgUrls.get(position);
			return url;
		}
		
		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			// A recycled view already holds its ViewHolder in its tag, so only new views are
			// inflated and searched.
			if (convertView == null) {
				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_pic_viewflow, null);
				
				holder.photoView = (PhotoView)convertView.findViewById(R.id.pic_imageView);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Only the width is passed to the loader; on a 1080-pixel-wide screen that is 1080.
			int widthPixels = context.getResources().getDisplayMetrics().widthPixels;
			// The default drawable comes from the enclosing activity's resources, the same
			// activity that context refers to when the adapter is built in onCreate.
			imageLoader.displayBlurred(imgUrls.get(position),
					holder.photoView, widthPixels, getResources().getDrawable(R.drawable.beautiful_deafult_image));
			
			// A photo-tap listener closes the page and replaces the one from the view's earlier
			// position. The cast works because the adapter's context is the activity.
			holder.photoView.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener(){

				@Override
				public void onPhotoTap() {
					((Activity)ImgAdapter.this.context).finish();
				}
				
			});
			return convertView;
		}
		
		/**
		 * 存放列表项控件句柄
		 */
		final class ViewHolder {
			PhotoView photoView;
		}
		
	}
}
