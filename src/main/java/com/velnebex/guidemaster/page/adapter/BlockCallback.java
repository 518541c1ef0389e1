/*
 * Turns the result of a blacklist-removal request into a message for GroupBlacklistAdapter's
 * handler. The message has what 1, arg1 set to recoverCode on success or fallCode on error, and
 * arg2 set to the row position captured when the request was sent.
 */
package com.velnebex.guidemaster.page.adapter;

import android.os.Message;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

final class BlockCallback implements Callback {
        /**
         * These values must match the case labels in the adapter's handler, which reads them
         * directly.
         */
        static final int recoverCode = 10;
        static final int fallCode = 11;
        final GroupBlacklistAdapter adapter;
        final int position;

        BlockCallback(GroupBlacklistAdapter owner, int pos) {
            adapter = owner;
            position = pos;
        }

        @Override
        public void onSuccess(BasePojo basePojo) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = recoverCode;
            message.arg2 = position;
            adapter.handler.sendMessage(message);
        }

        @Override
        public void onError(Exception e) {
            Message message = new Message();
            message.what = 1;
            message.arg1 = fallCode;
            message.arg2 = position;
            adapter.handler.sendMessage(message);
        }
    }
