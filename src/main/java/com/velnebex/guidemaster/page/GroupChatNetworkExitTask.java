/*
 * Shows a toast after leaving the chat goes wrong and then closes the page. It picks a no-network
 * tip when the device is offline and a general failure tip otherwise.
 */
package com.velnebex.guidemaster.page;

import android.widget.Toast;

import com.velnebex.guidemaster.util.DeviceUtil;

final class GroupChatNetworkExitTask implements Runnable {
	final GroupChatPage page;

	GroupChatNetworkExitTask(GroupChatPage page) {
		this.page = page;
	}

	@Override
	public void run() {
		if (!DeviceUtil.isNetworkAvailable()) {
			Toast.makeText(page, GroupChatPage.exitNoNetworkTip(), Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(page, GroupChatPage.exitFailedTip(), Toast.LENGTH_SHORT).show();
		}
		page.finish();
	}
}
