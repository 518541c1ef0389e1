/*
 * Turns one page of server chat history into chat SDK messages for GroupChatPage. onSuccess notes
 * when no newer pages remain, then converts each entry into a text or image message according to
 * its first body type. For each message it copies the sender, receiver, group attributes, id and
 * time, and schedules a save task on the UI thread. After the last entry it schedules one show
 * task with every converted message, while an empty page and an error each post their own task
 * through the page's handler. The page's flags, handler and app are shared with those tasks.
 */
package com.velnebex.guidemaster.page;

import android.text.TextUtils;

import com.easemob.chat.EMMessage;
import com.easemob.chat.ImageMessageBody;
import com.easemob.chat.TextMessageBody;
import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.ChatMessage;
import com.velnebex.guidemaster.io.remote.promise.pojo.GroupInfoExt;
import com.velnebex.guidemaster.io.remote.promise.pojo.MessageBody;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;
import com.velnebex.guidemaster.util.ImagePathUtil;

import java.io.File;
import java.util.ArrayList;

/**
 * Handles one page of server chat history. scrollToBottom picks where the list lands afterwards.
 */
final class GroupChatHistoryCallback implements Callback {
	final GroupChatPage page;
	final boolean scrollToBottom;

	/**
	 * The page and the flag are kept for the posted tasks, which each receive this callback.
	 */
	GroupChatHistoryCallback(GroupChatPage o, boolean toBottom) {
		super();
		page = o;
		scrollToBottom = toBottom;
	}

	/**
	 * The result must be a PagedResult of ChatMessage; any other shape fails at the casts.
	 */
	@Override
	public final void onSuccess(BasePojo result) {
		// load message history from server
		final PagedResult pagedResult = (PagedResult) result;

		// Once the current page reaches the total, for example page 3 of 3, no further pages
		// exist.
		if (pagedResult.page.totalPage.intValue() <= pagedResult.page.currPage.intValue()) {
			// The flag only drops to false here; a page short of the total leaves it unchanged.
			page.canLoadNewer = false;
		}

		if (pagedResult.list.size() == 0) {
			// Nothing is converted or saved; the page only hears of the empty result.
			page.handler.post(new GroupChatHistoryEmptyTask(this));
		} else {
			ArrayList copy = new ArrayList();
			// The signed-in user's id as a string, compared with each entry's from to choose
			// between a sent and a received message.
			String currUserId = String.valueOf(page.app.getCurrentUser().uid);

			// Walks the page from last to first, so copy holds the messages in reverse server
			// order.
			for (int i = pagedResult.list.size() - 1; i >= 0; --i) {
				// to chat message
				final ChatMessage chatMessage = (ChatMessage) pagedResult.list.get(i);

				// bodies
				ArrayList bodies = new ArrayList();
				// Only the first body is read. An empty bodies list throws here.
				bodies.addAll(chatMessage.payload.bodies);
				// get messageBody
				MessageBody messageBody = (MessageBody) bodies.get(0);
				// body type
				String type = messageBody.type;
				// to hx message
				EMMessage message = null;

				// Each type branch makes a send or a receive message by comparing from with the
				// current user.
				if ("txt".equals(type)) {
					if (chatMessage.from.equals(currUserId)) {
						message = EMMessage.createSendMessage(EMMessage.Type.TXT);
					} else {
						message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
					}

					// A literal backslash-n becomes a real line break. The next line turns a
					// backslash before a line break back into backslash-n, so a doubled backslash
					// before n ends as one backslash and n.
					messageBody.msg = messageBody.msg.replaceAll("\\\\n", System
							.getProperty("line.separator"));
					messageBody.msg = messageBody.msg.replaceAll("\\\\\n", "\\\\n");
					message.addBody(new TextMessageBody(messageBody.msg));
					// Marked done at once: a text message has nothing left to fetch.
					message.status = EMMessage.Status.SUCCESS;
				} else if ("img".equals(type)) {
					if (chatMessage.from.equals(currUserId)) {
						message = EMMessage.createSendMessage(EMMessage.Type.IMAGE);
					} else {
						message = EMMessage.createReceiveMessage(EMMessage.Type.IMAGE);
					}

					// Built from the server's fields: url, secret and filename for the full image,
					// and thumb and thumb_secret for the thumbnail.
					ImageMessageBody imageMessageBody = new ImageMessageBody();
					imageMessageBody.setThumbnailSecret(messageBody.thumb_secret);
					imageMessageBody.setThumbnailUrl(messageBody.thumb);
					imageMessageBody.setFileName(messageBody.filename);
					imageMessageBody.setSecret(messageBody.secret);
					imageMessageBody.setRemoteUrl(messageBody.url);
					// set local path
					imageMessageBody.setLocalUrl(ImagePathUtil.buildImageFilePath(messageBody.url));
					// add body to message
					message.addBody(imageMessageBody);

					// set status
					String thumbnailPath = ImagePathUtil.buildThumbnailPath(messageBody.thumb);
					// The thumbnail path is derived from the thumb url, so a file saved under that
					// path earlier is found again here.
					File file = new File(thumbnailPath);

					// The status tracks only the thumbnail file. The full image is not checked.
					if (file.exists()) {
						// thumbnail already downloaded
						message.status = EMMessage.Status.SUCCESS;
					} else {
						// thumbnail file has not been downloaded yet
						message.status = EMMessage.Status.INPROGRESS;
					}
				} else if ("video".equals(type)) {
					// video is shown as a text placeholder
					if (chatMessage.from.equals(currUserId)) {
						message = EMMessage.createSendMessage(EMMessage.Type.TXT);
					} else {
						message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
					}

					// Video and audio entries become plain text with a placeholder, so the SDK
					// never holds their media.
					String cancel = GroupChatPage.getVideoPlaceholderText();

					message.addBody(new TextMessageBody(cancel));
					message.status = EMMessage.Status.SUCCESS;
				} else if ("audio".equals(type)) {
					// audio
					if (chatMessage.from.equals(currUserId)) {
						message = EMMessage.createSendMessage(EMMessage.Type.TXT);
					} else {
						message = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
					}

					String cancel = GroupChatPage.getAudioPlaceholderText();

					message.addBody(new TextMessageBody(cancel));
					message.status = EMMessage.Status.SUCCESS;
				}

				// Types other than txt, img, video and audio leave message null and are dropped.
				if (message != null) {
					// if is send message
					if (chatMessage.from.equals(String.valueOf(page.app.getCurrentUser().uid))) {
						// to hx
						message.setReceipt(chatMessage.to);
					} else {
						// to me
						message.setFrom(chatMessage.from);
					}

					// ext
					GroupInfoExt groupInfoExt = chatMessage.payload.ext;

					// Extra attributes need a non-empty nickname. topicId must then be non-null.
					if (groupInfoExt != null && !TextUtils.isEmpty(groupInfoExt.nickname)) {
						message.setAttribute("nickname", groupInfoExt.nickname);
						message.setAttribute("headUrl", groupInfoExt.headUrl);
						message.setAttribute("groupLogo", groupInfoExt.groupLogo);
						message.setAttribute("groupName", groupInfoExt.groupName);
						message.setAttribute("groupId", groupInfoExt.groupId);
						message.setAttribute("topicId", groupInfoExt.topicId.intValue());
					}

					// other properties
					message.setMsgId(chatMessage.msg_id);
					// The server's id and timestamp replace whatever the message was created with.
					message.setMsgTime(chatMessage.timestamp);
					// only for group chat
					message.setChatType(EMMessage.ChatType.GroupChat);

					// Set for both directions, so from ends up as the sender id even for a sent
					// message, after the branch above.
					message.setFrom(chatMessage.from);
					// The receiver is set on every message, whether or not setReceipt ran.
					message.setTo(chatMessage.to);

					// These tasks run in call order, so every message is in the conversation
					// before the sort posted at i == 0.
					page.runOnUiThread(new GroupChatHistorySaveTask(this, message));

					// The same message object goes to the save task and into copy, so both refer
					// to one instance.
					copy.add(message);
				}

				// last iteration: hand the collected messages to the view
				if (i == 0) {
					// Runs whether or not this last entry was skipped, so the view update happens
					// even if copy is empty.
					page.runOnUiThread(new GroupChatHistoryShowTask(this, copy, pagedResult));
				}
			}
		}
	}

	@Override
	public final void onError(Exception e) {
		// Nothing is converted and canLoadNewer stays as it was; the page only learns of the
		// failure.
		page.handler.post(new GroupChatHistoryErrorTask(this));
	}
}
