package com.velnebex.guidemaster.io.remote;

/**
 * 参数解析器
 */
public interface ParamResolver {

    /**
     * 解析参数值
     */
    String resolve(String pKey);
}
