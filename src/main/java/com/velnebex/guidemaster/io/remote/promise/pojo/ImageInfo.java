/*
 * Describes an image by id, width, height and downUrl, exposed both as public fields and through
 * getter and setter pairs that read and write those same fields, so either path sees the other's
 * changes.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import java.io.Serializable;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 图片信息. <br>
 */
public final class ImageInfo extends BasePojo implements Serializable {

    /**
     * Java serialization writes these four fields, and since BasePojo is not Serializable, reading
     * an object back runs BasePojo's no-argument constructor instead of either constructor here,
     * so checkMissing is not called.
     */
    public Integer id;
    public Integer width;
    public Integer height;
    public String downUrl;

    public ImageInfo(){

    }

    public ImageInfo(
           @JsonProperty("id") Integer id,
               @JsonProperty("width") Integer width,
               @JsonProperty("height") Integer height,
               @JsonProperty("downUrl") String downUrl
    ) throws IllegalAccessException, JsonException {
        this.id = id;
        this.width = width;
        this.height = height;
        this.downUrl = downUrl;
        checkMissing();
    }

    public final String getDownUrl() {
        return downUrl;
    }

    public final Integer getHeight() {
        return height;
    }

    public final Integer getId() {
        return id;
    }

    public final Integer getWidth() {
        return width;
    }


    public final void setDownUrl(String downUrl) {
        this.downUrl = downUrl;
    }

    public final void setHeight(Integer height) {
        this.height = height;
    }

    public final void setId(Integer id) {
        this.id = id;
    }

    public final void setWidth(Integer width) {
        this.width = width;
    }
}
