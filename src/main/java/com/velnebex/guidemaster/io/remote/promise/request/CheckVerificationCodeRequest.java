/*
 * Sends the user.checkVerificationCode request with a mobile number and a verification code, and
 * declares no response type, since getSubPojoType returns null.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;

import org.codehaus.jackson.type.TypeReference;

/** 校验验证码 */
public final class CheckVerificationCodeRequest extends ApiRequest {

    /**
     * Implements Params directly instead of extending UserParams as SendVerificationCodeParam
     * does, so it carries only mobile and verificationCode. Both stay null until set.
     */
    public static final class CheckVerificationCodeParam implements Params {
        String mobile;
        String verificationCode;

        public final void setMobile(String mobile) {
            this.mobile = mobile;
        }

        public final void setVerificationCode(String verificationCode) {
            this.verificationCode = verificationCode;
        }
    }

    public CheckVerificationCodeRequest() {
        super(new CheckVerificationCodeParam());
    }

    public final CheckVerificationCodeParam getRequestParam() {
        return (CheckVerificationCodeParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.checkVerificationCode";
    }

    @Override
    public final Params getParam() {
        return (CheckVerificationCodeParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
