package com.velnebex.guidemaster.page;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.easemob.chat.EMChatManager;
import com.easemob.chat.EMMessage;
import com.easemob.chat.TextMessageBody;
import com.velnebex.guidemaster.AppTestCase;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.junit.Test;

public class ChatJobsTest extends AppTestCase {

    @Test
    public void oneToOneChat() throws Exception {
        signIn("lena@example.com", "lena1234");
        UserPojo marco = new UserPojo();
        marco.uid = 10002;
        marco.nickName = "Marco";
        marco.isFollow = 1;
        Intent intent = new Intent(app(), ChatPage.class).putExtra("chatType", 1).putExtra("userPojo", marco);
        final ChatPage page = open(ChatPage.class, intent);
        waitUntil(() -> page.messageAdapter != null && page.messageAdapter.getCount() == 2);
        System.out.println("history " + text(page.messageAdapter.getMessage(0)) + " / " + text(page.messageAdapter.getMessage(1)));
        ((EditText) page.findViewById(R.id.et_sendmessage)).setText("hello");
        page.findViewById(R.id.btn_send).performClick();
        waitUntil(() -> EMChatManager.getInstance().getConversation("10002").getLastMessage().status == EMMessage.Status.SUCCESS);
        EMMessage reply = EMMessage.createSendMessage(EMMessage.Type.TXT);
        reply.setFrom("10002");
        reply.setTo("10001");
        reply.addBody(new TextMessageBody("see you"));
        EMChatManager.getInstance().sendMessage(reply);
        waitUntil(() -> page.messageAdapter.getCount() == 4);
        assertEquals("see you", text(page.messageAdapter.getMessage(3)));
    }

    private static String text(EMMessage message) {
        return ((TextMessageBody) message.getBody()).getMessage();
    }
}
