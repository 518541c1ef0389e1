/*
 * Pairs an imageId with an imageUrl; Jackson fills both through the annotated constructor, while
 * the empty one leaves them null until the public fields are assigned.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 图片的一些摘要. <br>
 */
public final class ImageRef extends BasePojo {
    public Integer imageId;
    public String imageUrl;

    public ImageRef(){

    }

    public ImageRef(
            @JsonProperty("imageId") Integer imageId,
            @JsonProperty("imageUrl") String imageUrl
    ) throws JsonException, IllegalAccessException {
        this.imageId = imageId;
        this.imageUrl = imageUrl;
        checkMissing();
    }
}
