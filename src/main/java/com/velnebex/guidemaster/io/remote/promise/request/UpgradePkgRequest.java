/*
 * Sends the sys.update.upgradePkg request with an empty parameter object. It declares
 * DataResponse<UpgradePojo> as the response type, preloaded once through JsonUtil in the static
 * block.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.UpgradePojo;

import org.codehaus.jackson.type.TypeReference;

/** 更新安装包 */
public final class UpgradePkgRequest extends ApiRequest {

    /** 返回 */
    private static final TypeReference responseType = new TypeReference<DataResponse<UpgradePojo>>() {};
    static {
        JsonUtil.preload(responseType);
    }

    /**
     * Has no fields, and this request offers no getRequestParam, so callers set nothing; the
     * instance only fills the constructor's Params argument.
     */
    public static final class UpgradePkgParam implements Params {
    }

    public UpgradePkgRequest() {
        super(new UpgradePkgParam());
    }

    @Override
    protected final String getApiPath() {
        return "/api/sys.update.upgradePkg";
    }

    @Override
    public final Params getParam() {
        return (UpgradePkgParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }
}
