/*
 * Sends the user.bindUserMobile request carrying a mobile number, pwdEncrypt, a verification code
 * and a type. It declares DataResponse<UserPojo> as the response type, preloaded once through
 * JsonUtil in the static block. Parameters are set on the BindUserMobileParam from getRequestParam
 * before the request is sent.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.type.TypeReference;

/** 绑定手机 */
public final class BindUserMobileRequest extends ApiRequest {

    /**
     * Setters return void, so they are called one per statement. type defaults to 0 and the
     * strings to null when not set. pwdEncrypt is stored exactly as passed, with no transformation
     * in this class.
     */
    public static final class BindUserMobileParam extends UserParams {
        String mobile;
        String pwdEncrypt;
        String verificationCode;
        int type;

        public final void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public final void setPwdEncrypt(String pwdEncrypt) {
            this.pwdEncrypt = pwdEncrypt;
        }

        public final void setType(int type) {
            this.type = type;
        }

        public final void setVerificationCode(String verificationCode) {
            this.verificationCode = verificationCode;
        }
    }

    /** 返回 */
    private static final TypeReference responseType = new TypeReference<DataResponse<UserPojo>>() {};
    static {
        JsonUtil.preload(responseType);
    }

    public BindUserMobileRequest() {
        super(new BindUserMobileParam());
    }

    public final BindUserMobileParam getRequestParam() {
        return (BindUserMobileParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.bindUserMobile";
    }

    @Override
    public final Params getParam() {
        return (BindUserMobileParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }
}
