/*
 * Sends the sys.suggest.submitSuggest request with a suggestion text, a uid and contact and device
 * fields (email, phone number, imei, model). No response type is declared, as getSubPojoType
 * returns null.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;

import org.codehaus.jackson.type.TypeReference;

/** 提交意见反馈 */
public final class SubmitSuggestRequest extends ApiRequest {

    /**
     * Implements Params directly rather than extending UserParams, so uid is an ordinary field
     * that is set through setUid and defaults to 0. The setter for the suggestion field is named
     * setSuggest.
     */
    public static final class SubmitSuggestParam implements Params {
        int uid;
        String email;
        String suggestion;
        String phoneNumber;
        String imei;
        String model;

        public final void setEmail(String email) {
            this.email = email;
        }

        public final void setImei(String imei) {
            this.imei = imei;
        }

        public final void setModel(String model) {
            this.model = model;
        }

        public final void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        public final void setSuggest(String suggestion) {
            this.suggestion = suggestion;
        }

        public final void setUid(int uid) {
            this.uid = uid;
        }
    }

    public SubmitSuggestRequest() {
        super(new SubmitSuggestParam());
    }

    public final SubmitSuggestParam getRequestParam() {
        return (SubmitSuggestParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/sys.suggest.submitSuggest";
    }

    @Override
    public final Params getParam() {
        return (SubmitSuggestParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
