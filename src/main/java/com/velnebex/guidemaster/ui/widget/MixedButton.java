/*
 * Builds its view tree once in the constructor and afterwards only switches which content is
 * visible. The text frame starts GONE, so a new button shows just the image view, which stays
 * empty until an image is set. setButtonRes and setTextBtnText each leave exactly one of the image
 * and the text frame visible. setTextBtnRes, setTextSize, setBtnBackground and setGravityBottom
 * change the look without touching visibility. Drawable states pass down a chain: the container
 * copies the button, the image and the text frame copy the container, and the text copies its
 * frame.
 */
package com.velnebex.guidemaster.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

/**
 * Header button that shows either an image or a text. Child 0 is a RelativeLayout holding the
 * image (its child 0) and textButton, the frame around textView. setButtonRes takes a drawable
 * or a string resource, telling them apart by resource type, or a plain text; either makes the
 * button visible. The children share the button's pressed state, so selectors follow taps.
 */
public class MixedButton extends RelativeLayout {
    private static final String RES_STRING = "string";

    public final TextView textView;
    public final LinearLayout textButton;
    private final RelativeLayout container;
    private final ImageView imageView;

    public MixedButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        container = new RelativeLayout(context);
        container.setGravity(Gravity.CENTER);
        container.setDuplicateParentStateEnabled(true);
        // The container is as tall as the button and centres its content, which is what lets
        // setGravityBottom move the content to the bottom edge.
        LayoutParams containerParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
        containerParams.addRule(CENTER_IN_PARENT);
        addView(container, 0, containerParams);

        imageView = new ImageView(context);
        imageView.setDuplicateParentStateEnabled(true);
        container.addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        textButton = new LinearLayout(context);
        textButton.setGravity(Gravity.CENTER);
        textButton.setDuplicateParentStateEnabled(true);
        // Hidden until a text is set; after any setter, the image and the text are never shown
        // together.
        textButton.setVisibility(View.GONE);
        container.addView(textButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));

        textView = new TextView(context);
        textView.setSingleLine();
        textView.setGravity(Gravity.CENTER);
        textView.setDuplicateParentStateEnabled(true);
        textButton.addView(textView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * A string resource shows its text; any other resource is shown as the image.
     */
    public void setButtonRes(int resId) {
        // Tells the kinds apart by the resource's type name: a string id becomes text, and a
        // drawable or any other kind of id is set as the image.
        if (RES_STRING.equals(getResources().getResourceTypeName(resId))) {
            setButtonRes(getResources().getString(resId));
        } else {
            imageView.setImageResource(resId);
            imageView.setVisibility(View.VISIBLE);
            textButton.setVisibility(View.GONE);
            setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the text through setTextBtnText, which also hides the image, then makes the button
     * itself visible.
     */
    public void setButtonRes(String text) {
        setTextBtnText(text);
        setVisibility(View.VISIBLE);
    }

    /**
     * @param colorSelector color state list for the text
     * @param backgroundRes background of the text frame, or -1 to keep the current one
     */
    public void setTextBtnRes(int colorSelector, int backgroundRes) {
        textView.setTextColor(getResources().getColorStateList(colorSelector));
        // -1 is the sentinel for leaving the frame's background alone; any other id replaces it.
        if (backgroundRes != -1) {
            textButton.setBackgroundResource(backgroundRes);
        }
    }

    public void setTextBtnText(String text) {
        textView.setText(text);
        textButton.setVisibility(View.VISIBLE);
        imageView.setVisibility(View.GONE);
    }

    public void setBtnBackground(int resId) {
        setBackgroundResource(resId);
    }

    /**
     * Moves the image or text to the bottom edge of the button.
     */
    public void setGravityBottom() {
        container.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    /**
     * @param unit a TypedValue complex unit, e.g. TypedValue.COMPLEX_UNIT_SP
     */
    public void setTextSize(int unit, float size) {
        textView.setTextSize(unit, size);
    }
}
