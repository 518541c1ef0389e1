/*
 * Builds a bottom comment-input bar from a fixed layout, finds its child views and attaches focus,
 * touch, text, key and click handlers to them. Subclasses supply onInputFocused and set
 * clickListener, which receives send taps only when the user is logged in; otherwise a login
 * dialog is requested. Both constructors call findViews before bindListeners because the listeners
 * are attached to the views found there. reset clears the text and drops bridgeHandler and
 * clickListener.
 */
package com.velnebex.guidemaster.page.section;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.page.base.BaseView;
import com.velnebex.guidemaster.page.guard.PageNavigator;
import com.velnebex.guidemaster.ui.widget.ExpandableHeightGridView;
import com.velnebex.guidemaster.webview.bridge.JsCallback;

import java.util.Timer;
import java.util.TimerTask;

public abstract class InputSection extends BaseView {

    protected final int defaultMode = 2;
    protected final int maxImages = 3;
    protected final int maxLines = 3;

    protected final Context context;
    protected EditText commentEdit;
    protected Button sendButton;
    protected ImageView imageButton;
    protected RelativeLayout imageLayout;
    protected ExpandableHeightGridView resultGrid;
    protected InputMethodManager inputMethodManager;
    protected ImageView backImage;
    protected String defaultText = "";
    public JsCallback bridgeHandler;
    protected CommitSuccessListener commitListener;
    protected View.OnClickListener clickListener;
    
    private boolean showBackImage;

    public InputSection(Context context, ViewGroup parentView) {
        super(context, R.layout.item_bottom_comment, parentView);
        this.context = context;
        findViews();
        bindListeners();
    }
    
    
    /**
     * showBackImage is assigned before findViews because findViews reads it to decide whether
     * back_image is made visible; the two-argument constructor leaves it false.
     */
    public InputSection(Context context, ViewGroup parentView,boolean showBackImage) {
        super(context, R.layout.item_bottom_comment, parentView);
        this.context = context;
        this.showBackImage = showBackImage;
        findViews();
        bindListeners();
    }

    private void findViews() {
        inputMethodManager = (InputMethodManager) getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        commentEdit = (EditText) getContentView().findViewById(R.id.comment_text);
        sendButton = (Button) getContentView().findViewById(R.id.send_btn);
        imageButton = (ImageView) getContentView().findViewById(R.id.image_btn);
        imageLayout = (RelativeLayout) getContentView().findViewById(R.id.image_layout);
        resultGrid = (ExpandableHeightGridView) getContentView().findViewById(R.id.eidt_result_gridview);
        backImage = (ImageView) getContentView().findViewById(R.id.back_image);
        // Only ever makes the back image visible; when the flag is false the visibility set by the
        // layout is left unchanged.
        if (showBackImage) {
			backImage.setVisibility(View.VISIBLE);
		}
    }

    private void bindListeners() {
        backImage.setOnClickListener(this);
        sendButton.setOnClickListener(this);

        commentEdit.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {
                // Losing focus hides the soft keyboard for this window; gaining focus hands
                // control to the subclass hook.
                if (!hasFocus) {
                    inputMethodManager.hideSoftInputFromWindow(
                            commentEdit.getWindowToken(), 0);
                } else {
                    onInputFocused();
                }

            }
        });

        commentEdit.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // When a logged-out user lifts a finger, the login dialog is requested and true
                // consumes the event, so the edit field does not take that tap; any other event
                // returns false and is handled normally.
                if (event.getAction() == MotionEvent.ACTION_UP && !GuideMasterApp.getInstance().isLoggedIn()) {
                    PageNavigator.showLoginDialogIfNeeded(context);
                    return true;
                }

                return false;
            }
        });

        commentEdit.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String commText = s.toString().trim();
                // Uses the active send-button style once the trimmed text has at least 3
                // characters: "ab " trims to "ab" (2) and gets the faded style, while "abc" gets
                // the active one. This only changes the look; onClick does not check length.
                if (commText.length() >= 3 && commentEdit.getText().toString().trim().length() > 1) {
                    sendButton.setBackgroundResource(R.drawable.post_topic_selector);
                    sendButton.setTextColor(getContext().getResources().getColorStateList(R.drawable.title_text_color_blue_selector));
                } else {
                    sendButton.setBackgroundResource(R.drawable.post_topic_fade);
                    sendButton.setTextColor(getContext().getResources().getColor(R.color.common_fade_text_color));
                }
            }
        });

        commentEdit.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // A delete key-down while the text equals defaultText clears the whole field at
                // once; returning false still passes the key on to the edit field.
                if (keyCode == KeyEvent.KEYCODE_DEL && event.getAction() == KeyEvent.ACTION_DOWN && commentEdit.getText().toString().equals(defaultText)) {
                    commentEdit.setText("");
                }
                return false;
            }
        });
    }

    /**
     * Returns true for text of 3 or more untrimmed characters; for null, empty or shorter text it
     * shows the state_not_enough toast and returns false.
     */
    public final boolean isLongEnough(String cmt) {
        if (!TextUtils.isEmpty(cmt) && cmt.length() >= 3) {
            return true;
        } else {
            Toast.makeText(getContext(), getContext().getText(R.string.state_not_enough), Toast.LENGTH_SHORT).show();
        }

        return false;
    }

    protected abstract void onInputFocused();

    /**
     * Clearing focus also fires the focus listener, which hides the keyboard. With clickListener
     * dropped, later send taps do nothing until a new one is set.
     */
    protected void reset() {
        commentEdit.setText("");
        commentEdit.clearFocus();
        if (bridgeHandler != null) {
        	bridgeHandler = null;
        }
        if (clickListener != null) {
			clickListener = null;
		}
    }

    /**
     * Counts taps on the send button; repeated taps are throttled and the
     * counter is reset shortly afterwards.
     */
    int sendCount = 0;
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.send_btn :
        	
        	// Trace: the first tap reads 0 and leaves sendCount at 1, then resets it to 0 only if
        	// the listener actually ran. If the user was logged out, the next tap reads 1 and
        	// schedules a reset, and further taps before that reset read 2 or more and fall to the
        	// default case.
        	switch (sendCount++) {
			case 0:
				
				boolean notLoggedIn = false;
		        if (!GuideMasterApp.getInstance().isLoggedIn()) {
		            PageNavigator.showLoginDialogIfNeeded(getContext());
		            notLoggedIn = true;
		        }

		        if (!notLoggedIn && clickListener != null) {
					clickListener.onClick(v);
					sendCount=0;
				}
				break;

			case 1:
				// Resets the counter 500 ms later on the Timer's own background thread, which
				// reopens the first-tap path.
				Timer timer = new Timer();
				timer.schedule(new TimerTask() {
					
					@Override
					public void run() {
						sendCount = 0;
						
					}
				}, 500);
				break;
				
			default:
				// Taps that arrive before the scheduled reset only show a short toast and do not
				// send.
				Toast.makeText(context, "别慌嘛!", Toast.LENGTH_SHORT).show();
				break;
			}
        	
			break;

		default:
			break;
		}
    	// The superclass receives every click after this handling, including back_image taps.
    	super.onClick(v);
    }


	public interface TextEditListener{
        public void onTextEdited(Editable editable);
    }


	public interface CommitSuccessListener {
        public void onCommitSuccess();
    }

	public void setOnCommitSuccessListener(CommitSuccessListener commitListener) {
		this.commitListener = commitListener;
	}
}
