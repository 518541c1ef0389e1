/*
 * Posts to the add-blacklist endpoint with a UserParams subclass carrying an ouid field, and
 * reports success with an empty BasePojo because there is no data type to decode.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import org.codehaus.jackson.type.TypeReference;

/**
 * @Des 加入黑名单
 */
public final class AddBlackListRequest extends ApiRequest {

    public AddBlackListRequest() {
        super(new AddBlackListParam());
    }

    @Override
    protected final TypeReference getSubPojoType() {
        // Null makes doPost skip data decoding and pass a new BasePojo to onSuccess.
        return null;
    }

    /**
     * Callers set ouid through this typed view before calling send.
     */
    public final AddBlackListParam getTypedParam() {
        return (AddBlackListParam) this.param;
    }

    @Override
    public final Params getParam() {
        return (AddBlackListParam) this.param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.addBlackList";
    }

    public static final class AddBlackListParam extends UserParams {
        /**
         * Stays 0 unless setOuid is called before send.
         */
        int ouid;

        public final void setOuid(int ouid) {
            this.ouid = ouid;
        }
    }
}
