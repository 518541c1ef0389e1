/*
 * Carries a blacklist-removal result back to BlacklistAdapter as a Message on its handler, so the
 * list is changed on the handler's thread. The what and arg1 values match the adapter's REMOVE_
 * constants, and on success arg2 carries the row position.
 */
package com.velnebex.guidemaster.page.adapter;

import android.os.Message;

import com.velnebex.guidemaster.io.remote.promise.callback.Callback;
import com.velnebex.guidemaster.io.remote.promise.pojo.BasePojo;

final class BlacklistRemoveCallback implements Callback {
    final int position;
    final BlacklistAdapter adapter;


    BlacklistRemoveCallback(BlacklistAdapter adapter, int position) {
        this.adapter = adapter;
        this.position = position;
    }

    @Override
    public final void onSuccess(BasePojo rs) {
        Message msg = new Message();
        msg.what = 11;
        msg.arg1 = 15;
        msg.arg2 = this.position;
        adapter.handler.sendMessage(msg);
    }

    @Override
    public final void onError(Exception err) {
        Message msg = new Message();
        msg.what = 11;
        msg.arg1 = 16;
        adapter.handler.sendMessage(msg);
    }
}
