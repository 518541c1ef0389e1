/*
 * Asks for an email address and requests a password reset for that account. onCreate wires both
 * buttons and creates a LoadingDialog. onClick validates the address, shows the loading dialog,
 * sends FindUserPinRequest and then falls through to close itself. The request's callbacks later
 * run on the main thread to dismiss the loading dialog and show a success or error toast.
 */
package com.velnebex.guidemaster.page.dialog;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.callback.StatusException;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.request.FindUserPinRequest;
import com.velnebex.guidemaster.ui.widget.ContentDialog;
import com.velnebex.guidemaster.ui.widget.EmailAutoCompleteTextView;
import com.velnebex.guidemaster.util.DeviceUtil;
import com.velnebex.guidemaster.util.ThreadUtil;

/**
 * 根据邮件找回密码Dialog
 */
public final class FindPasswordDialog extends ContentDialog implements View.OnClickListener {

    /**
     * Kept so the LoadingDialog built in onCreate uses the caller's context.
     */
    private final Context context;
    private EmailAutoCompleteTextView emailInput;
    /**
     * Created with noTimeout false, so LoadingDialog's 60-second timeout applies while the request
     * is pending. Both callbacks dismiss it.
     */
    LoadingDialog loadingDialog;

    public FindPasswordDialog(Context context) {
        super(context, R.layout.dialog_find_back_pwd, false);
        this.context = context;
    }

    @Override
    public final void onClick(View v) {
        switch (v.getId()) {
        case R.id.confirm_btn:
            // An invalid address sets an inline error and breaks before the fall-through, so the
            // dialog stays open for correction.
            if (emailInput.isInvalidEmail()) {
                emailInput.setError(getContext().getString(
                        R.string.error_email_format_not_match));
                emailInput.requestFocus();
                break;
            } else {
                loadingDialog.show();
                final FindUserPinRequest findUserPinRequest = new FindUserPinRequest();
                // The typed email is sent as the account name.
                findUserPinRequest.getRequestParam().setAccountName(
                        emailInput.getText().toString());
                findUserPinRequest.send(new Callback() {
                    @Override
                    public void onSuccess(BasePojo response) {
                        // Both callbacks post their work through ThreadUtil.runOnMain because they
                        // touch dialogs and toasts.
                        ThreadUtil.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(
                                        getContext(),
                                        getContext().getString(
                                                R.string.account_find_pin_success),
                                        Toast.LENGTH_SHORT).show();
                                loadingDialog.dismiss();
                            }
                        });
                    }

                    @Override
                    public void onError(final Exception e) {
                        ThreadUtil.runOnMain(new Runnable() {
                            @Override
                            public void run() {
                                loadingDialog.dismiss();
                                String msg;
                                // Picks a default message from connectivity: the
                                // network-unavailable text when there is no network, otherwise the
                                // server-down text.
                                if (!DeviceUtil.isNetworkAvailable()) {
                                    msg = getContext().getString(
                                            R.string.state_network_unavailable);
                                } else {
                                    msg = getContext().getString(
                                            R.string.state_server_is_down);
                                }
                                // A StatusException replaces that default with its own message.
                                if (e instanceof StatusException) {
                                    msg = e.getMessage();
                                }
                                Toast.makeText(getContext(), msg,
                                        Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
            }
            // once the request is sent, this dialog closes like on cancel
        case R.id.cancel_btn:
            dismiss();
            break;
        default:
            break;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        emailInput = (EmailAutoCompleteTextView) this
                .findViewById(R.id.binded_email);
        this.findViewById(R.id.confirm_btn).setOnClickListener(this);
        this.findViewById(R.id.cancel_btn).setOnClickListener(this);
        // Created once here and reused by every confirm click.
        loadingDialog = new LoadingDialog(context, false);
    }

}
