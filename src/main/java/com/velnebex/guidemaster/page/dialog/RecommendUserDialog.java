/*
 * Shows a grid of recommended users, one tile per user with avatar, nickname and a check button
 * that starts checked. Tapping anywhere on a tile toggles its check. getSelectedUids maps grid
 * child i back to users.get(i), which works because onCreate adds tiles in list order and nothing
 * else adds children. Cancel dismisses and then notifies its listener. Confirm only calls the
 * confirm listener with this dialog and the button id and does not dismiss, so the caller can read
 * getSelectedUids before closing it.
 */
package com.velnebex.guidemaster.page.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.image.ImageLoader;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.ui.gridlayout.GridLayout;
import com.velnebex.guidemaster.ui.widget.ContentDialog;
import com.velnebex.guidemaster.ui.widget.ScaleCheckButton;
import com.velnebex.guidemaster.util.DisplayUtil;

import java.util.ArrayList;

public final class RecommendUserDialog extends ContentDialog implements View.OnClickListener {

    private LinearLayout cancelButton;
    private LinearLayout confirmButton;

    private GridLayout userGrid;
    /**
     * Kept by reference; grid child index i must match list index i for getSelectedUids.
     */
    private ArrayList<UserPojo> users;

    public RecommendUserDialog(Context context, ArrayList<UserPojo> userList) {
        super(context, R.layout.dialog_recommend_user, false);
        this.users = userList;
    }

    private DialogInterface.OnClickListener confirmListener;

    public final RecommendUserDialog setConfirmListener(DialogInterface.OnClickListener onClickListener) {
        this.confirmListener = onClickListener;
        return this;
    }

    private View.OnClickListener cancelListener;

    public final RecommendUserDialog setCancelListener(View.OnClickListener onClickListener) {
        this.cancelListener = onClickListener;
        return this;
    }

    /**
     * userGrid is assigned only in onCreate, so this is valid only after the dialog has been
     * shown; with all tiles left checked it returns every uid in list order.
     */
    public final ArrayList<Integer> getSelectedUids() {
        ArrayList<Integer> selectedUids = new ArrayList<Integer>();
        for (int i = 0; i < userGrid.getChildCount(); i++) {
            View child = userGrid.getChildAt(i);
            // The check button is found by the tag set in onCreate, not by its id.
            ScaleCheckButton checkBox = (ScaleCheckButton) child.findViewWithTag("check_box_tag");
            if (checkBox.isChecked()) {
                selectedUids.add(users.get(i).uid);
            }
        }
        return selectedUids;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
            case R.id.cancel_btn:
                // The dialog is dismissed before the cancel listener runs.
                dismiss();
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
                break;
            case R.id.confirm_btn:
                // No dismiss here; closing after confirm is left to the listener.
                if (confirmListener != null) {
                    confirmListener.onClick(this, R.id.confirm_btn);
                }
                break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cancelButton = (LinearLayout) findViewById(R.id.cancel_btn);
        confirmButton = (LinearLayout) findViewById(R.id.confirm_btn);
        userGrid = (GridLayout) findViewById(R.id.grid_layout);

        cancelButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);

        int itemCount = users.size();
        int columnCount = userGrid.getColumnCount();
        for (int i = 0; i < itemCount; i++) {
            UserPojo user = users.get(i);

            RelativeLayout itemLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.item_recommend_user, userGrid, false);
            GridLayout.LayoutParams itemLp = (GridLayout.LayoutParams) itemLayout.getLayoutParams();
            // Screen width minus 25dp on each side, split across columns, minus 2px. Example:
            // 1080px wide at density 3 gives 1080 − 150 = 930, and 930 / 3 columns = 310, so each
            // tile is 308px; integer division drops any remainder.
            int explicitItemWidth = (getContext().getResources().getDisplayMetrics().widthPixels - DisplayUtil.dpToPx(getContext(), 25f) * 2)
                    / columnCount - 2;
            itemLp.width = explicitItemWidth;

            TextView userNameText = (TextView) itemLayout.findViewById(R.id.name_text);
            userNameText.setText(user.nickName);
            final ScaleCheckButton checkButton = (ScaleCheckButton) itemLayout.findViewById(R.id.select_check);
            // Every user starts selected, so confirming untouched returns all uids.
            checkButton.setChecked(true);
            int size = (int) getContext().getResources().getDimension(R.dimen.my_game_icon_width);
            ImageLoader.getInstance().displayWithFallback(user.headIcon, (ImageView) itemLayout.findViewById(R.id.icon_image), size, size,
                    R.drawable.user_default_pic, R.drawable.user_default_pic);
            checkButton.setTag("check_box_tag");

            // i < columnCount is true only for tiles in the first row, and only those get the top
            // and bottom margin.
            if (i < columnCount) {
                int offset = (int) getContext().getResources().getDimension(R.dimen.floatwin_plugin_bottom_offset);
                itemLp.setMargins(0, offset, 0, offset);
            }

            itemLayout.setLayoutParams(itemLp);
            // The whole tile acts as the toggle, not just the check button.
            itemLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (checkButton.isChecked()) {
                        checkButton.setChecked(false);
                    } else {
                        checkButton.setChecked(true);
                    }
                }
            });

            userGrid.addView(itemLayout);
        }
    }
}
