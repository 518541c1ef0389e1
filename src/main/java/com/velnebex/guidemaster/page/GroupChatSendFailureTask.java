/*
 * Explains a failed send with a short toast and then closes the chat page.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

import com.easemob.exceptions.EaseMobException;
import com.velnebex.guidemaster.util.DeviceUtil;

final class GroupChatSendFailureTask implements Runnable {
	final GroupChatPage page;
	final EaseMobException exception;

	GroupChatSendFailureTask(GroupChatPage page, EaseMobException exception) {
		this.page = page;
		this.exception = exception;
	}

	@Override
	public void run() {
		// Error code -1018 always gets its own tip, whatever the network state. Any other code
		// falls through to the network check, which picks the no-network or the general tip.
		if (exception.getErrorCode() == -1018) {
			Toast.makeText(page, GroupChatPage.sendRejectedTip(), Toast.LENGTH_SHORT).show();
		} else {
			if (!DeviceUtil.isNetworkAvailable()) {
				Toast.makeText(page, GroupChatPage.sendNoNetworkTip(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(page, GroupChatPage.sendFailedTip(), Toast.LENGTH_SHORT).show();
			}
		}
		// The page closes in all three cases.
		page.finish();
	}
}
