/*
 * Requests a list of video resolve results for a given type and address, decoding the data part of
 * a successful reply into a PagedResult of AudioFilePojo. Its parameter implements Params directly
 * instead of extending UserParams, so it carries only type and url, and its setters return the
 * parameter so calls can be chained.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.AudioFilePojo;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 根据类型和地址获取视频解析信息列表
 */
public final class ResolvedInfoListRequest extends ApiRequest {
    private static final TypeReference subPojoType;

    /**
     * Example: new ResolvedInfoListRequest().getTypedParam().setType(t).setUrl(u) fills both
     * fields before send.
     */
    public final ResolvedInfoParam getTypedParam() {
        return (ResolvedInfoParam) this.param;
    }

    public final static class ResolvedInfoParam implements Params {
        /**
         * Both fields stay null until their setters run.
         */
        String type;
        String url;

        public final ResolvedInfoParam setType(String type) {
            this.type = type;
            return this;
        }

        public final ResolvedInfoParam setUrl(String url) {
            this.url = url;
            return this;
        }
    }

    static {
        // Runs after the declarations above it but before any constructor, so subPojoType is set
        // before the first instance exists.
        subPojoType = new TypeReference<DataResponse<PagedResult<AudioFilePojo>>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public ResolvedInfoListRequest() {
        super(new ResolvedInfoParam());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    @Override
    public final Params getParam() {
        return (ResolvedInfoParam) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/video.getResolvedInfoList";
    }

}
