/*
 * Sends the user.submitAlbum request with a list of picture ids, and declares no response type,
 * since getSubPojoType returns null.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

/** 提交相册 */
public final class SubmitAlbumRequest extends ApiRequest {

    /**
     * setPicIds keeps the caller's list itself, so changing that list after the call changes what
     * this object holds. picIds stays null until set.
     */
    public static final class SubmitAlbumParam extends UserParams {
        ArrayList<Integer> picIds;

        public final void setPicIds(ArrayList<Integer> picIds) {
            this.picIds = picIds;
        }
    }

    public SubmitAlbumRequest() {
        super(new SubmitAlbumParam());
    }

    public final SubmitAlbumParam getRequestParam() {
        return (SubmitAlbumParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.submitAlbum";
    }

    @Override
    public final Params getParam() {
        return (SubmitAlbumParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return null;
    }
}
