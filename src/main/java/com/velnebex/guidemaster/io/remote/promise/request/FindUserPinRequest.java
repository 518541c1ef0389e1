/*
 * Starts password recovery at /api/user.findUserPin for an account name. The name is held in a
 * FindUserPinParam created in the constructor. Callers fill it through getRequestParam. No
 * response type is declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;

import org.codehaus.jackson.type.TypeReference;

/**
 * 找回密码
 */
public final class FindUserPinRequest extends ApiRequest {
    public FindUserPinRequest() {
        super(new FindUserPinParam());
    }

    public final FindUserPinParam getRequestParam() {
        return (FindUserPinParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.findUserPin";
    }

    @Override
    public final Params getParam() {
        return (FindUserPinParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        // Returns null, so this request supplies no response type to the base.
        return null;
    }

    /**
     * Implements Params directly rather than extending UserParams, unlike the request params that
     * act for a user.
     */
    public static final class FindUserPinParam implements Params {
        String accountName;

        /**
         * Returns this so the setter can be chained. accountName stays null unless it is called.
         */
        public final FindUserPinParam setAccountName(String accountName) {
            this.accountName = accountName;
            return this;
        }
    }
}
