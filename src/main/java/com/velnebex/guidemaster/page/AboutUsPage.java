/*
 * Shows an about screen with a version line, a collapsible introduction and two tappable link
 * texts that open addresses taken from string resources. onCreate binds the views and registers
 * this activity as the click listener for four of them, and onClick dispatches by view id.
 * toggleIntroduction flips the introduction between a two-line view and its full line count, and
 * sets the label in moreText to match the new state held in introductionExpanded.
 */
package com.velnebex.guidemaster.page;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.util.AppInfo;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class AboutUsPage extends BaseActivity {

    private TextView messageText;

    private TextView introductionText;

    private TextView moreText;

    private TextView weiboContentText;

    private TextView baiduContentText;

    /**
     * Starts false and is flipped only by toggleIntroduction, which sets the matching moreText
     * label each time it flips it.
     */
    private boolean introductionExpanded;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.first_mixed_btn:
            finish();
            break;

        case R.id.weibo_content_text:
            // The address comes from a string resource and is opened with ACTION_VIEW, so the
            // system picks the app that handles it.
            Uri uiri = Uri.parse(GuideMasterApp.getInstance().getResources()
                    .getString(R.string.about_us_weibo_address));
            startActivity(new Intent(Intent.ACTION_VIEW, uiri));
            break;

        case R.id.baidu_content_text:
            Uri baiduUri = Uri.parse(GuideMasterApp.getInstance().getResources()
                    .getString(R.string.about_us_baidu_address));
            startActivity(new Intent(Intent.ACTION_VIEW, baiduUri));
            break;
            
        // Tapping the introduction itself or the label under it runs the same toggle, so both stay
        // in step with one flag.
        case R.id.introduction_text:
            toggleIntroduction();
            break;
            
        case R.id.more_text:
            toggleIntroduction();
            break;
            
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(getText(R.string.page_title_about_us).toString(),
                R.layout.main_about_us, new int[] { R.drawable.go_back_selector });

        messageText = (TextView) findViewById(R.id.message_text);

        introductionText = (TextView) findViewById(R.id.introduction_text);

        moreText = (TextView) findViewById(R.id.more_text);

        weiboContentText = (TextView) findViewById(R.id.weibo_content_text);

        baiduContentText = (TextView) findViewById(R.id.baidu_content_text);

        StringBuilder message = new StringBuilder();

        // Date-only pattern, so the second line shows year, month and day with no time part.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");

        Calendar calendar = Calendar.getInstance();
        // A fixed instant rather than the current time, so the shown date is the same on every
        // launch.
        calendar.setTimeInMillis(1427177342580L);
        Date date = calendar.getTime();

        // Builds two lines: "V" followed by the version name, then a newline and the formatted
        // date.
        message.append("V").append(AppInfo.getVersionName()).append("\n")
                .append(formatter.format(date));

        messageText.setText(message);

        introductionText.setOnClickListener(this);
        
        moreText.setOnClickListener(this);
        
        weiboContentText.setOnClickListener(this);

        baiduContentText.setOnClickListener(this);
    }
    
    private void toggleIntroduction() {
        if (!introductionExpanded) {
            // getLineCount is the line count of the laid-out full text, so using it as the limit
            // shows every line of the introduction.
            introductionText.setMaxLines(introductionText.getLineCount());
            moreText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_merge));
            introductionExpanded = true;
        } else {
            // Collapsing always returns to two lines, whatever the full length was.
            introductionText.setMaxLines(2);
            moreText.setText(GuideMasterApp.getInstance().getResources().getString(R.string.control_more));
            introductionExpanded = false;
        }
    }
}
