/*
 * Sends the user.sendVerificationCode request with a mobile number and an integer type. No
 * response type is declared, because getSubPojoType returns null.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

/** 发送验证码 */
public final class SendVerificationCodeRequest extends ApiRequest {

    /**
     * Extends UserParams, unlike CheckVerificationCodeParam, which carries the same mobile field
     * directly on Params. type stays 0 if setType is not called.
     */
    public static final class SendVerificationCodeParam extends UserParams {
        String mobile;
        int type;

        public final void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public final void setType(int type) {
            this.type = type;
        }
    }

    public SendVerificationCodeRequest() {
        super(new SendVerificationCodeParam());
    }

    public final SendVerificationCodeParam getRequestParam() {
        return (SendVerificationCodeParam) param;
    }


    @Override
    protected final String getApiPath() {
        return "/api/user.sendVerificationCode";
    }

    @Override
    public final Params getParam() {
        return (SendVerificationCodeParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
