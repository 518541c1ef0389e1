/*
 * Sends the user.sendFlower request, whose only own parameter is ouid, set through
 * getRequestParam().setOuid before sending. getSubPojoType returns null, so no response type is
 * declared.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

/** 送花 */
public final class SendFlowerRequest extends ApiRequest {

    /**
     * ouid is an int that stays 0 when setOuid is never called.
     */
    public static final class SendFlowerParam extends UserParams {
        int ouid;

        public final void setOuid(int ouid) {
            this.ouid = ouid;
        }
    }

    public SendFlowerRequest() {
        super(new SendFlowerParam());
    }

    public final SendFlowerParam getRequestParam() {
        return (SendFlowerParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.sendFlower";
    }

    @Override
    public final Params getParam() {
        return (SendFlowerParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
