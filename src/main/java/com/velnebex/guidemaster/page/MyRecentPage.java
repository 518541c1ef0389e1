/*
 * Shows the recent-activity layout with a back button and, when notifyResult is called, a revise
 * input in the bottom area. notifyResult puts the ReviseSection view in place and forwards the
 * issue type, issue id, question id and JS callback. When a commit succeeds, the listener set in
 * onCreate clears the bottom view, which closes the input.
 */
package com.velnebex.guidemaster.page;

import android.os.Bundle;
import android.view.View;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseActivity;
import com.velnebex.guidemaster.page.section.InputSection;
import com.velnebex.guidemaster.page.section.ReviseSection;
import com.velnebex.guidemaster.page.section.ResultCallback;
import com.velnebex.guidemaster.webview.bridge.JsCallback;

public class MyRecentPage extends BaseActivity implements ResultCallback {
    private ReviseSection reviseSection;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showPageWithLayoutId(GuideMasterApp.getInstance().getResources()
                .getString(R.string.page_title_my_recent), R.layout.main_my_recent,
                new int[]{R.drawable.go_back_selector});
        reviseSection = new ReviseSection(this, getBottomContent(), null);
        // Without this listener, the revise input would stay in the bottom area after a successful
        // commit.
        reviseSection.setOnCommitSuccessListener(new InputSection.CommitSuccessListener() {
            @Override
            public final void onCommitSuccess() {
                setBottomContentView(null);
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.first_mixed_btn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public final void notifyResult(int issueType, long issueId,
                                   long questionId, JsCallback call) {
        // The section's view is shown before the call is forwarded, so the input is in place when
        // the section receives the ids.
        setBottomContentView(reviseSection.getContentView());
        reviseSection.notifyResult(issueType, issueId, questionId, call);
    }

}
