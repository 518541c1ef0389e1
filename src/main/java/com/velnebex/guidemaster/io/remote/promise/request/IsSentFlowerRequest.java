/*
 * Asks whether a flower was already sent, posting a UserParams subclass with an ouid field and
 * decoding the data part of a successful reply as a SendStatus. Callers fill ouid through
 * getTypedParam and then call send.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.SendStatus;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 检测是否送过对方花
 */
public final class IsSentFlowerRequest extends ApiRequest {
    private static final TypeReference subPojoType;

    static {
        // Shared by all instances; preloaded into JsonUtil once when the class loads.
        subPojoType = new TypeReference<DataResponse<SendStatus>>() {
        };
        JsonUtil.preload(subPojoType);
    }

    public IsSentFlowerRequest() {
        super(new IsSentFlowerParam());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return subPojoType;
    }

    /**
     * Casts the stored parameter back to IsSentFlowerParam; safe because the only constructor
     * stores one.
     */
    public final IsSentFlowerParam getTypedParam() {
        return (IsSentFlowerParam) this.param;
    }

    @Override
    public final Params getParam() {
        return (IsSentFlowerParam) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.isSentFlower";
    }

    public static final class IsSentFlowerParam extends UserParams {
        /**
         * Stays 0 unless setOuid is called before send.
         */
        int ouid;

        public final void setOuid(int ouid) {
            this.ouid = ouid;
        }
    }
}
