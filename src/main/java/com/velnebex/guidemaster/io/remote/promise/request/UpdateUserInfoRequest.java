/*
 * Sends the user.updateUserInfo request with profile fields: nick name, gender, bind phone, QQ and
 * Sina bind flags, mood and head image id. It declares DataResponse<UserPojo> as its response
 * type, preloaded once through JsonUtil. Callers obtain the UpdateUserInfoParam from
 * getRequestParam and chain its setters, and getParam returns the same object as Params.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.type.TypeReference;

/** 设置用户信息 */
public final class UpdateUserInfoRequest extends ApiRequest {

    /** 返回 */
    private static final TypeReference responseType = new TypeReference<DataResponse<UserPojo>>() {};
    static {
        JsonUtil.preload(responseType);
    }

    /**
     * Every field has a value even if its setter is never called: gender, isBindQQ, isBindSina and
     * headImageId are 0, and the strings are null. So the object holds all seven fields, and an
     * unset int cannot be told apart from an explicit 0.
     */
    public static final class UpdateUserInfoParam extends UserParams {

        String nickName;
        int gender;
        String bindPhone;
        int isBindQQ;
        int isBindSina;
        String mood;
        int headImageId;

        public final UpdateUserInfoParam setBindPhone(String bindPhone) {
            this.bindPhone = bindPhone;
            return this;
        }

        /**
         * Writes the isBindQQ field; setBindSina likewise writes isBindSina. Each setter returns
         * this, as in setNickName(n).setGender(1).setHeadImageId(12).
         */
        public final UpdateUserInfoParam setBindQQ(int isBindQQ) {
            this.isBindQQ = isBindQQ;
            return this;
        }

        public final UpdateUserInfoParam setBindSina(int isBindSina) {
            this.isBindSina = isBindSina;
            return this;
        }

        public final UpdateUserInfoParam setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public final UpdateUserInfoParam setHeadImageId(int headImageId) {
            this.headImageId = headImageId;
            return this;
        }

        public final UpdateUserInfoParam setMood(String mood) {
            this.mood = mood;
            return this;
        }

        public final UpdateUserInfoParam setNickName(String nickName) {
            this.nickName = nickName;
            return this;
        }
    }

    public UpdateUserInfoRequest() {
        super(new UpdateUserInfoParam());
    }

    public final UpdateUserInfoParam getRequestParam() {
        return (UpdateUserInfoParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.updateUserInfo";
    }

    @Override
    public final Params getParam() {
        return (UpdateUserInfoParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }
}
