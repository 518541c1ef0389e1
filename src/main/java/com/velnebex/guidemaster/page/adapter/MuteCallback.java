/*
 * Relays the outcome of a mute-toggle request to GroupMemberAdapter's handler as what 2. arg1 is
 * 10 for success or 11 for failure, and arg2 is the row position from when the request was sent.
 */
package com.velnebex.guidemaster.page.adapter;

import android.os.Message;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

final class MuteCallback implements Callback {
        final GroupMemberAdapter adapter;
        final int position;

        MuteCallback(GroupMemberAdapter owner, int pos) {
            adapter = owner;
            position = pos;
        }

        @Override
        public void onSuccess(BasePojo pojo) {
            Message message = new Message();
            message.what = 2;
            message.arg1 = 10;
            message.arg2 = position;
            adapter.handler.sendMessage(message);
        }

        @Override
        public void onError(Exception e) {
            Message message = new Message();
            message.what = 2;
            message.arg1 = 11;
            message.arg2 = position;
            // The exception travels in obj so the handler can check it for a StatusException code.
            message.obj = e;
            adapter.handler.sendMessage(message);
        }
    }
