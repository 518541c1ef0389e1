/*
 * Posts a plain UserParams with no fields of its own to the HX user-info endpoint and decodes the
 * data part of a successful reply as an HxAccountPojo. There is no typed parameter getter, since
 * the parameter adds nothing to set.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.HxAccountPojo;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 获取HX用户信息
 */
public final class HxUserInfoRequest extends ApiRequest {
    private static final TypeReference subPojoType;

    static {
        // Captures the full generic type DataResponse<HxAccountPojo>, which doPost needs to decode
        // data into the right class; preloading runs once, when the class is first loaded.
        subPojoType = new TypeReference<DataResponse<HxAccountPojo>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public HxUserInfoRequest() {
        super(new UserParams());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    @Override
    protected final Params getParam() {
        return (UserParams) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.getHXUserInfo";
    }

}
