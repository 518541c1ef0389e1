/*
 * Provides a paging bar from the section_paging layout, with previous and next images, a
 * page-number text and a post button. Every click goes through onClick, which calls the listener
 * the caller set for that view, if any. Previous and next clicks also log a topic_page analytics
 * event, and only when their listener is set.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseView;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PagingSection extends BaseView {
    private ImageView prevImage;
    private ImageView nextImage;
    private Button postButton;

    private TextView pageText;

    private OnClickListener nextListener;
    private OnClickListener prevListener;
    private OnClickListener pageListener;
    private OnClickListener postListener;

    /**
     * Every constructor binds the views, so section_paging must contain all four ids.
     */
    public PagingSection(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.section_paging);
        bindViews();
    }

    public PagingSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, R.layout.section_paging, defStyle);
        bindViews();
    }

    public PagingSection(Context context, ViewGroup parent) {
        super(context, R.layout.section_paging, parent);
        bindViews();
    }

    private void bindViews() {
        prevImage = (ImageView) getContentView().findViewById(R.id.previous_image);
        nextImage = (ImageView) getContentView().findViewById(R.id.next_image);
        postButton = (Button) getContentView().findViewById(R.id.post_btn);
        pageText = (TextView) getContentView().findViewById(R.id.page_text);

        prevImage.setOnClickListener(this);
        nextImage.setOnClickListener(this);
        postButton.setOnClickListener(this);
        pageText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The base click handling runs first for every view.
        super.onClick(v);
        // A fresh map is made on each click, and only the previous and next cases fill it.
        Map<String, String> map=new HashMap<String, String>();
        switch (v.getId()) {
            case R.id.previous_image:
                if (prevListener != null) {
                    prevListener.onClick(v);
                    // Previous is logged with type down and next with type up, both after the
                    // caller's listener has run.
                    map.put("type", "down");
                    MobclickAgent.onEvent(getContext(), "topic_page", map);
                }
                break;
            case R.id.next_image:
                if (nextListener != null) {
                    nextListener.onClick(v);
                    map.put("type", "up");
                    MobclickAgent.onEvent(getContext(), "topic_page", map);
                }
                break;
            case R.id.page_text:
                if (pageListener != null) {
                    pageListener.onClick(v);
                }
                break;

            case R.id.post_btn:
                if (postListener != null) {
                    postListener.onClick(v);
                }
                break;

            default:
                break;
        }
    }

    /**
     * The setters only store listeners; with a null listener, the matching click does nothing
     * beyond the base onClick.
     */
    public void setNextClickListener(OnClickListener nextListener) {
        this.nextListener = nextListener;
    }

    /**
     * Replaces both the icon and the background of the next image in one call.
     */
    public void setNextImageRes(int imgResId, int bgResId) {
        nextImage.setImageResource(imgResId);
        nextImage.setBackgroundResource(bgResId);
    }

    public void setPageClickListener(OnClickListener pageListener) {
        this.pageListener = pageListener;
    }
    
    /**
     * Shows the numbers as current/total, e.g. 3 and 10 give 3/10; there is no range check, so 0/0
     * or 12/10 appear as given.
     */
    public void setPageText(int currentNum, int total){
    	pageText.setText(currentNum + "/" + total);
    }

    public void setPostClickListener(OnClickListener postListener) {
        this.postListener = postListener;
    }

    public void setPreviousClickListener(OnClickListener prevListener) {
        this.prevListener = prevListener;
    }

    public void setPreviousImageRes(int imgResId, int bgResId) {
        prevImage.setImageResource(imgResId);
        prevImage.setBackgroundResource(bgResId);
    }

}
