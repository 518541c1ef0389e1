/*
 * Asks /api/user.deleteAlbum to remove album pictures whose ids are carried in a DeleteAlbumParam.
 * The param is created in the constructor and reached through getRequestParam. No response type is
 * declared and none is preloaded.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.ApiRequest;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.param.UserParams;

import java.util.ArrayList;

import org.codehaus.jackson.type.TypeReference;

public final class DeleteAlbumRequest extends ApiRequest {
    public DeleteAlbumRequest() {
        super(new DeleteAlbumParam());
    }

    public final DeleteAlbumParam getRequestParam() {
        return (DeleteAlbumParam) param;
    }

    @Override
    protected final String getApiPath() {
        return "/api/user.deleteAlbum";
    }

    @Override
    public final Params getParam() {
        return (DeleteAlbumParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        // Returns null, so no response type is supplied to the base for this endpoint.
        return null;
    }

    public static final class DeleteAlbumParam extends UserParams {
        ArrayList<Integer> picIds;

        /**
         * Stores the caller's list reference as given. Later changes to that list show up in this
         * param, and picIds stays null if this is never called.
         */
        public final void setPicIds(ArrayList<Integer> picIds) {
            this.picIds = picIds;
        }
    }
}
