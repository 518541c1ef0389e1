package com.velnebex.guidemaster.page;

import com.velnebex.guidemaster.webview.bridge.JsCallback;

/**
 * JS监听器的注册接口
 */
public interface BridgeListenerRegistry {

    /**
     * 添加JS监听器
     */
    void addListener(JsCallback callback);

    /**
     * 删除JS监听器
     */
    void removeListener(JsCallback callback);

    /**
     * 通知进度发生变化
     */
    void notifyProgress(int status, long progress);
}
