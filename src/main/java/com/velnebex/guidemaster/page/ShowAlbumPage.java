/*
 * Shows a swipeable full-screen gallery of image URLs from the launching intent, opening at a
 * chosen position. onCreate reads the list and the start index and binds them through AlbumAdapter
 * to the ViewFlow, which is linked to the circle indicator. The adapter reuses item views through
 * a ViewHolder tag, loads each URL into a zoomable PhotoView, and closes the page when the picture
 * is tapped.
 */
package com.velnebex.guidemaster.page;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.photoview.PhotoView;
import com.velnebex.guidemaster.ui.photoview.PhotoViewAttacher;
import com.velnebex.guidemaster.ui.viewflow.CircleFlowIndicator;
import com.velnebex.guidemaster.ui.viewflow.ViewFlow;

import java.util.ArrayList;

public class ShowAlbumPage extends BaseActivity {

	private ViewFlow viewFlow;
	private CircleFlowIndicator circleIndicator;
	
	@Override
	public void onClick(View view) {
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.main_show_img);
		
		Intent intent = getIntent();
		// The list is handed to the adapter as it is, and getCount calls size() on it, so the
		// launching intent is expected to supply the "imgs" extra.
		ArrayList<String> imgs = intent.getStringArrayListExtra("imgs");
		// With no "index" extra, the gallery opens on the first image.
		int index = intent.getIntExtra("index", 0);
		
		viewFlow = (ViewFlow)findViewById(R.id.img_viewFlow);
        circleIndicator = (CircleFlowIndicator) findViewById(R.id.flowIndicator);
        
        AlbumAdapter imgAdapter = new AlbumAdapter(this, imgs);
        viewFlow.setAdapter(imgAdapter, index);
        viewFlow.setFlowIndicator(circleIndicator);
		
	}
	
	@Override
	protected void onStop(){
		super.onStop();
	}
	
	final class AlbumAdapter extends BaseAdapter {
		
		private LayoutInflater inflater;
		private ArrayList<String> imgUrls;
		private ImageLoader imageLoader;
		private Context context;
		
		/**
		 * 构造函数
		 * @param context
		 * @param imgUrls
		 */
		public AlbumAdapter( Context context, ArrayList<String> imgUrls) {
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
			String url = imgUrls.get(position);
			return url;
		}
		
		@Override
		public final long getItemId(int position) {
			return position;
		}
		
		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {
			
			final ViewHolder holder;
			// A recycled view already carries its ViewHolder in its tag, so only new views pay for
			// inflation and findViewById.
			if (convertView == null) {
				
				holder = new ViewHolder();
				convertView = inflater.inflate(R.layout.item_pic_viewflow, null);
				
				holder.photoView = (PhotoView)convertView.findViewById(R.id.pic_imageView);
				
				convertView.setTag(holder);
				
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			
			// Screen size is read on every bind and then halved for the load request.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			int widthPixels = dm.widthPixels;
			int heightPixels = dm.heightPixels;
			
			holder.photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// The request size is half the screen, so a 1080x1920 display asks for 540x960, and
			// the loader's placeholder shows until the image arrives.
			imageLoader.displayWithBeautifulPlaceholder(imgUrls.get(position),
					holder.photoView, widthPixels / 2, heightPixels / 2);
			
			// A new listener is set on each bind and replaces the one from the view's earlier
			// position. The cast works because onCreate passes the activity itself as the context.
			holder.photoView.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener(){

				@Override
				public void onViewTap() {
					((Activity)AlbumAdapter.this.context).finish();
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
