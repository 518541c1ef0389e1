/*
 * Turns a list of gift records into ListView rows. Each row shows a banner sized from the screen
 * width, a title, and the gift code with the first ten characters of its valid time, plus a button
 * that copies the code to the clipboard. When the list is empty, getCount reports one row and
 * getView returns a single cached empty page. Its icon shows lost network, then a load failure,
 * then no data. setGifts swaps the data and refreshes, setLoadFailed arms a flag that the next
 * empty-page build consumes, and setItemCount tells bindView which row is last.
 */
package com.velnebex.guidemaster.page.adapter;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.GiftPojo;
import com.velnebex.guidemaster.ui.widget.ScaleRadioButton;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.DisplayUtil;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;

/**
 * 礼物列表适配器
 * 
 */
public final class GiftListAdapter extends BaseAdapter {

    /**
     * Width-to-height ratio of the banner: bindView divides the usable screen width by it. A 1080
     * px screen with 36 px subtracted gives (1080 - 36) / 2.897436 ≈ 360.3, cast to 360 px.
     */
    private float bannerRatio = 2.897436F;

    LayoutInflater inflater;
    Context context;
    /**
     * Must be non-null: getCount, getItemViewType and every bind call size() or get() on it.
     */
    ArrayList<GiftPojo> gifts;

    /** 数据源加载失败标识 */
    private boolean loadFailed;

    private RelativeLayout emptyView;

    /** 列表项的个数 */
    private int itemCount;
    /**
     * Maps -1 to the first gift. Any other out-of-range position, including 0 on an empty list,
     * makes ArrayList.get throw IndexOutOfBoundsException.
     */
    public final GiftPojo getGift(int location) {
        if(location == -1){
            location = 0;
        }
        return gifts.get(location);
    }

    public GiftListAdapter(final Context context, final ArrayList<GiftPojo> gifts) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.gifts = gifts;
    }

    /** 设置数据源加载失败标识 */
    public final void setLoadFailed() {
        // Read in buildEmptyView only while the network is available, and cleared there after the
        // failure icon is shown once.
        loadFailed = true;
    }

    public final void setGifts(final ArrayList<GiftPojo> gifts) {
        this.gifts = gifts;
        this.notifyDataSetChanged();
    }

    /**
     * Reports one row for an empty list so the empty page has a slot: 0 gifts gives 1, 5 gifts
     * gives 5.
     */
    public final int getCount() {
        return gifts.size() == 0 ? 1 : gifts.size();
    }

    /**
     * Same -1 mapping as getGift; on an empty list position 0 still throws even though getCount is
     * 1.
     */
    public final Object getItem(final int position) {
        final int location = position == -1 ? 0 : position;
        return gifts.get(location);
    }

    public final long getItemId(final int position) {
        return position;
    }

    /** 整个列表类型包含礼物和空页面两种 */
    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    /** 礼物列表项类型、空依次为0,1 */
    @Override
    public final int getItemViewType(final int position) {
        // Depends only on whether the list is empty, not on position, so all rows of one data set
        // share a type.
        return gifts.size() == 0 ? 1 : 0;
    }

    @Override
    public final View getView(final int position, final View convertView, final ViewGroup parent) {
        final int type = this.getItemViewType(position);

        View result;
        // A fresh gift row is inflated, its children are looked up once into a holder and bound,
        // and the holder is stored as the tag so recycled rows skip the lookups.
        if (convertView == null) {
            switch (type) {
            case 0:
                final GiftViewHolder holder = new GiftViewHolder();
                result = inflater.inflate(R.layout.item_store_gift, null);
                holder.banner = (ImageView)result.findViewById(R.id.banner_image);
                holder.title = (TextView)result.findViewById(R.id.title_textView);
                holder.giftCode = (TextView)result.findViewById(R.id.gift_code_text);
                holder.copyButton = (Button)result.findViewById(R.id.get_button);
                bindView(position, result, holder);

                result.setTag(holder);
                break;
            case 1: // 空页面
                result = this.buildEmptyView();
                // The empty page takes the parent's measured height so it fills the list area.
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent
                        .getMeasuredHeight()));
                break;
            default:
                result = null;
                break;
            }
        } else {
            switch (type) {
            case 0:
                bindView(position, convertView, (GiftViewHolder)convertView.getTag());
                result = convertView;
                break;
            case 1: // 空页面
                result = this.buildEmptyView();
                result.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, parent
                        .getMeasuredHeight()));
                break;
            default:
                result = convertView;
                break;
            }
        }
        return result;
    }

    /* 设置列表项的个数 */
    public final void setItemCount(final int count) {
        this.itemCount = count;
    }

    private void bindView(final int position, final View view, final GiftViewHolder holder) {
        // The cast requires the banner's layout params to be LinearLayout.LayoutParams; the height
        // is rewritten on every bind.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)holder.banner.getLayoutParams();
        params.height = (int)((context.getResources().getDisplayMetrics().widthPixels - DisplayUtil.dpToPx(context,12)) / bannerRatio);
        // The top padding is reused for left, right and top. Only the row at itemCount - 1 gets a
        // 45 dp bottom padding, and other rows reset it to 0 because a recycled view may still
        // carry it. With itemCount left at 0, the check matches only position -1.
        int padding = view.getPaddingTop();
        if(position == itemCount - 1){
            view.setPadding(padding, padding, padding, DisplayUtil.dpToPx(context,45));
        }else{
            view.setPadding(padding, padding, padding, 0);
        }
        int location = position == -1 ? 0 : position;
        final GiftPojo gift = gifts.get(location);
        ImageLoader.getInstance().display(gift.bannerUrl, holder.banner);

        holder.title.setText(gift.title);
        
        // validTime must have at least ten characters or substring throws
        // StringIndexOutOfBoundsException; the code and that prefix fill the gift_gift_code format
        // string.
        holder.giftCode.setText(context.getString(R.string.gift_gift_code,gift.giftCode,gift.validTime.substring(0,10)));
        holder.copyButton.setText(context.getString(R.string.gift_copy));
        // A new listener is set on each bind so a recycled button copies the code for its current
        // position; the gift is read from gifts at click time.
        holder.copyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MobclickAgent.onEvent(context,"savebox_copy");
                // From Honeycomb on, the android.content ClipboardManager takes a plain-text
                // ClipData; older versions use the android.text ClipboardManager and its setText.
                if (DeviceUtil.getSdkVersion() >= android.os.Build.VERSION_CODES.HONEYCOMB) {
                    // Gets a handle to the clipboard service.
                    ClipboardManager clipboard = (ClipboardManager)context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    // Creates a new text clip to put on the clipboard
                    ClipData clip = ClipData.newPlainText("label", gifts.get(position).giftCode);
                    // Set the clipboard's primary clip.
                    clipboard.setPrimaryClip(clip);
                } else {
                    // Gets a handle to the clipboard service.
                    android.text.ClipboardManager clipboard = (android.text.ClipboardManager)context
                            .getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboard.setText(gifts.get(position).giftCode);
                }
                Toast.makeText(context, context.getText(R.string.gift_send_to_clipboard_success), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /* 创建空页面 */
    private RelativeLayout buildEmptyView() {
        if (emptyView == null) {
            emptyView = (RelativeLayout)inflater.inflate(R.layout.item_error_page, null);
        }

        // No network wins even when loadFailed is set, then a pending failure, then the no-data
        // icon.
        if (!DeviceUtil.isNetworkAvailable()) {
            ((ScaleRadioButton)emptyView.getChildAt(0)).setCompoundDrawables(null, context.getResources()
                    .getDrawable(R.drawable.network_not_available), null, null);
        } else if (loadFailed) {
            ((ScaleRadioButton)emptyView.getChildAt(0)).setCompoundDrawables(null,
                    context.getResources().getDrawable(R.drawable.loaded_error), null, null);
            // After this, a later rebuild with the network up shows the no-data icon unless
            // setLoadFailed is called again.
            loadFailed = false;
        } else {
            ((ScaleRadioButton)emptyView.getChildAt(0)).setCompoundDrawables(null,
                    context.getResources().getDrawable(R.drawable.no_data_icon), null, null);
        }
        return emptyView;
    }

    /*
     * 此类描述Store列表项ViewHolder. <br/>
     */
    static final class GiftViewHolder {
        ImageView banner;
        TextView  title;
        TextView  giftCode;
        Button    copyButton;
    }

}
