/*
 * Describes the gallery list call for PageApiRequest: its API path, an empty parameter object and
 * the Jackson type a reply is parsed into.
 */
package com.velnebex.guidemaster.io.remote.promise.request;

import com.velnebex.guidemaster.io.remote.promise.PageApiRequest;
import com.velnebex.guidemaster.io.remote.promise.callback.JsonUtil;
import com.velnebex.guidemaster.io.remote.promise.param.Params;
import com.velnebex.guidemaster.io.remote.promise.pojo.DataResponse;
import com.velnebex.guidemaster.io.remote.promise.pojo.ImageEntry;
import com.velnebex.guidemaster.io.remote.promise.pojo.PagedResult;

import org.codehaus.jackson.type.TypeReference;

/**
 * The gallery's image groups, a page at a time; each item is an ImageEntry.
 */
public final class ImageListRequest extends PageApiRequest {
    /**
     * One shared TypeReference for the nested generic reply type; a generic type cannot be named
     * by a class literal, hence the anonymous subclass.
     */
    private static final TypeReference responseType = new TypeReference<DataResponse<PagedResult<ImageEntry>>>() {};

    static {
        // Runs once, when the class is first used, before any reply of this type is parsed.
        JsonUtil.preload(responseType);
    }

    public ImageListRequest() {
        super(new ImageListParam());
    }

    @Override
    protected final String getApiPath() {
        return "/api/forum.gallery.getImageList";
    }

    @Override
    public final Params getParam() {
        return (ImageListParam) param;
    }

    @Override
    protected final TypeReference getSubPojoType() {
        return responseType;
    }

    /**
     * Has no fields: only the page is sent.
     */
    public static final class ImageListParam implements Params {
    }
}
