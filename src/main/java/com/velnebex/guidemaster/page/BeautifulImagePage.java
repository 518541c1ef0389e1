/*
 * Shows a paged, pull-to-refresh list of image entries from the server, and tapping a picture
 * opens its detail page. onRefresh and onLoadMore go through loadPage, which requests the next
 * page index. The request callback only stores the result and posts a message, so all list and
 * adapter changes happen later in handleMessage on the handler's thread. The fields currentPage,
 * loadType and response carry state from the request to that message. The adapter is attached to
 * the list once, when the first page with rows arrives.
 */
package com.velnebex.guidemaster.page;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.request.ImageListRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImageEntry;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.ui.morelist.BeautifulImageXListView;
import com.velnebex.guidemaster.ui.widget.ScaleImageView;

import java.util.LinkedList;
import java.util.List;

public class BeautifulImagePage extends BaseActivity implements BeautifulImageXListView.XListViewListener {

	/**
	 * 每页条数
	 */
	private final int pageSize = 10;

	private BeautifulImageXListView listView = null;
	private ImageAdapter adapter = null;
	/**
	 * 0: 没有加载，1：下拉刷新，2：加载更多
	 */
	public int loadType;

	/**
	 * 已加载的页数，用于传给列表接口的pageIndex参数
	 */
	private int currentPage;
	/**
	 * Written by the request callback and read by the next dataLoadedWhat message; only the latest
	 * page is kept.
	 */
	private PagedResult<ImageEntry> response;
	/**
	 * Being final ints with constant initializers, these two are compile-time constants, which
	 * lets handleMessage use them as case labels.
	 */
	private final int dataLoadedWhat = 1;
	private final int errorWhat = 2;
	private boolean firstLoad = true;
	private ImageLoader imageLoader;

	/**
	 * Created during construction on the UI thread, so its messages are handled there, through
	 * this activity's handleMessage.
	 */
	private final Handler handler = new Handler(this);

	/**
	 * 加载页数
	 * 
	 * @param loadType
	 *            0: 没有加载，1：下拉刷新，2：加载更多
	 */
	private void loadPage(final int loadType) {
		// Stored before the request goes out so that the reply is applied as the right kind of
		// load.
		this.loadType = loadType;
		ImageListRequest request = new ImageListRequest();
		// The index is advanced before sending. A refresh first resets it to 0, so it asks for
		// page 1, and each load more then asks for 2, 3 and so on; a failed request steps it back
		// in handleMessage.
		currentPage++;
		request.getPage().setIndex(currentPage);
		request.getPage().setCount(pageSize);
		request.send(new Callback() {

			@Override
			public void onSuccess(BasePojo response) {
				// Only the page is stored here and a message posted; no view is touched until
				// handleMessage runs.
				PagedResult<ImageEntry> r = (PagedResult<ImageEntry>) response;
				BeautifulImagePage.this.response = r;
				handler.sendEmptyMessage(dataLoadedWhat);
			}

			@Override
			public void onError(Exception e) {
				handler.sendEmptyMessage(errorWhat);
			}

		});
	}

	@Override
	public void onRefresh() {
		// A refresh is skipped while a load more is pending, since it would reset currentPage
		// under that append.
		if (!listView.isLoadingMore()) {
			currentPage = 0;
			loadPage(1);
		}
	}

	@Override
	public void onLoadMore() {
		loadPage(2);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case dataLoadedWhat: {
			// A null or empty page changes no rows, but it still stops the list's loading
			// indicators and resets loadType.
			if (response == null || response.list == null || response.list.size() == 0) {
				if (listView != null) {
					listView.stopRefresh();
					listView.stopLoadMore();
				}
				loadType = 0;
				break;
			}
			if (listView != null) {
				// A refresh replaces every row and turns pull-to-load back on, in case an earlier
				// last page turned it off; a load more only appends.
				if (loadType == 1) {
					listView.stopRefresh();
					listView.stopLoadMore();
					adapter.replaceItems(response.list);
					listView.setPullLoadEnable(true);
				} else if (loadType == 2) {
					listView.stopLoadMore();
					adapter.appendItems(response.list);
				}
			}
			// The page numbers are compared by value. For example, with totalPage 3 and currPage 3
			// the last page has arrived and loading more is switched off.
			if (response.page.totalPage.equals(response.page.currPage)) {
				listView.setPullLoadEnable(false);
			}
			// The adapter is attached on the first page with rows, after that page has been put
			// into it.
			if (firstLoad) {
				listView.setAdapter(adapter);
				firstLoad = false;
			}
			adapter.notifyDataSetChanged();
			loadType = 0;
			break;
		}
		case errorWhat: {
			Toast.makeText(BeautifulImagePage.this,
					R.string.state_server_is_down, Toast.LENGTH_SHORT).show();
			if (listView != null) {
				listView.stopRefresh();
				listView.stopLoadMore();
			}
			// Undoes the increment from loadPage so the next request asks for the same page. For
			// example, a load more for page 3 that fails leaves currentPage at 2, and the retry
			// asks for 3 again.
			currentPage--;
			loadType = 0;
			break;
		}
		}
		// Returning false lets the Handler's own handleMessage run as well, as Handler.Callback
		// defines.
		return false;
	}

	public final class ImageAdapter extends BaseAdapter {
		private LinkedList<ImageEntry> items = new LinkedList<ImageEntry>();

		public final void appendItems(List<ImageEntry> items) {
			for (ImageEntry item : items) {
				this.items.addLast(item);
			}
		}

		public final void replaceItems(List<ImageEntry> items) {
			this.items.clear();
			this.items.addAll(items);
		}

		@Override
		public final int getCount() {
			return items.size();
		}

		@Override
		public final Object getItem(int i) {
			return items.get(i);
		}

		@Override
		public final long getItemId(int i) {
			// The position doubles as the row id, so an id follows the row's place and not its
			// entry across a refresh.
			return i;
		}

		@Override
		public final View getView(int i, View view, ViewGroup viewgroup) {
			final ImageEntry item = items.get(i);
			ViewHolder holder = null;
			// Rows are inflated once and then recycled; the ViewHolder kept in the tag spares
			// repeated findViewById lookups.
			if (view == null) {
				view = LayoutInflater.from(viewgroup.getContext()).inflate(
						R.layout.item_beautiful_image_list, null);
				holder = new ViewHolder();
				holder.image = (ScaleImageView) view
						.findViewById(R.id.news_pic);
				holder.text = (TextView) view
						.findViewById(R.id.beatuiful_image_text);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			holder.text.setText(item.despWord);
			// The entry's width and height are set on the image view and also passed to
			// imageLoader.display below.
			holder.image.setImageWidth(item.frontWidth);
			holder.image.setImageHeight(item.frontHeight);
			// A new listener is set on every bind, so a recycled row opens the entry it now shows
			// and not the one it was created for.
			holder.image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					int noodleGroupId = item.groupId;
					String despWord = item.despWord;
					Context context = BeautifulImagePage.this;
					Intent intent = new Intent(context, ShowBeautifulDetailImgPage.class);
					// The detail page gets the entry's groupId under the key "imgs" and its text
					// under "despWord".
					intent.putExtra("imgs", noodleGroupId);
					intent.putExtra("despWord", despWord);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); 
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					context.startActivity(intent);
				}
			});
			imageLoader.display(item.frontUrl, holder.image, item.frontWidth, item.frontHeight);
			return view;
		}

		final class ViewHolder {
			ScaleImageView image;
			TextView text;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.first_mixed_btn:
				finish();
				break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String pageTitle = this.getText(R.string.page_title_beautiful).toString();
		showPageWithLayoutId(pageTitle, R.layout.main_beautiful_image, new int[] {
				R.drawable.go_back_selector});
		imageLoader =ImageLoader.getInstance();
		listView = (BeautifulImageXListView) findViewById(R.id.list);
		listView.setXListViewListener(this);
		listView.setPullLoadEnable(true);
		// The adapter is created after startRefresh. This holds because pages reach the adapter
		// only through posted messages, which run after onCreate returns.
		listView.startRefresh();
		adapter = new ImageAdapter();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Redraws the rows when the page comes back into view, once the adapter exists.
		if (adapter != null)
			adapter.notifyDataSetChanged();
	}
}
