/*
 * Sends the user.bindOpenPlatform request with a platform name and a map of platform-specific
 * values. It declares DataResponse<UserPojo> as the response type, which is preloaded through
 * JsonUtil when the class initializes. Callers fill the BindOpenPlatformParam from
 * getRequestParam, and getParam returns the same object as Params.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import java.util.Map;

import org.codehaus.jackson.type.TypeReference;

public final class BindOpenPlatformRequest extends ApiRequest {

    public static final class BindOpenPlatformParam extends UserParams{
        /** 平台名 */
        String platformName;
        /** 平台需要上传的数据 */
        Map<String, Object> platformInfo;

        /**
         * Stores the caller's map itself, so later changes to that map are visible through this
         * parameter object; a null map leaves platformInfo null.
         */
        public final void setPlatformInfo(Map<String, Object> platformInfo) {
            this.platformInfo = platformInfo;
        }

        public final void setPlatformName(String platformName) {
            this.platformName = platformName;
        }
    }

    /** 返回 */
    private static final TypeReference responseType = new TypeReference<DataResponse<UserPojo>>() {};
    static {
        JsonUtil.preload(responseType);
    }

    public BindOpenPlatformRequest(){
        super(new BindOpenPlatformParam());
    }

    public final BindOpenPlatformParam getRequestParam() {
        return (BindOpenPlatformParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.bindOpenPlatform";
    }

    @Override
    public final Params getParam() {
        return (BindOpenPlatformParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType(){
        return responseType;
    }
}
