/*
 * Sends the sys.update.updateSplashInfo request carrying the caller's local version number. It
 * declares DataResponse<VersionInfo> as the response type, preloaded through JsonUtil when the
 * class initializes.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.VersionInfo;

import org.codehaus.jackson.type.TypeReference;

/** 更新splash */
public final class UpdateSplashInfoRequest extends ApiRequest {

    /** 返回 */
    private static final TypeReference responseType = new TypeReference<DataResponse<VersionInfo>>() {};
    static {
        JsonUtil.preload(responseType);
    }

    /**
     * Implements Params directly, so no UserParams fields come with it; localVersion holds 0 if
     * setLocalVersion is not called.
     */
    public static final class UpdateSplashInfoParam implements Params {
        int localVersion;

        public final void setLocalVersion(int localVersion) {
            this.localVersion = localVersion;
        }
    }

    public UpdateSplashInfoRequest() {
        super(new UpdateSplashInfoParam());
    }

    public final UpdateSplashInfoParam getRequestParam() {
        return (UpdateSplashInfoParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/sys.update.updateSplashInfo";
    }

    @Override
    public final Params getParam() {
        return (UpdateSplashInfoParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }
}
