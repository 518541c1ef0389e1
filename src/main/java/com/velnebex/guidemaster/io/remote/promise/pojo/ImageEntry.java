/*
 * Carries one gallery group from a JSON reply, with each field taken by its key and passed to
 * checkMissing once all are set.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * One image group of the gallery list: its caption and its front image with that image's size.
 * groupId opens the group's images (GetBeautifulDetailListRequest).
 */
public final class ImageEntry extends BasePojo {
    public Integer groupId;
    public String despWord;
    public String frontUrl;
    public Integer frontWidth;
    public Integer frontHeight;

    public ImageEntry(@JsonProperty("groupId") Integer groupId,
                      @JsonProperty("despWord") String despWord,
                      @JsonProperty("frontUrl") String frontUrl,
                      @JsonProperty("frontWidth") Integer frontWidth,
                      @JsonProperty("frontHeight") Integer frontHeight) throws IllegalAccessException, JsonException {
        this.groupId = groupId;
        this.despWord = despWord;
        this.frontUrl = frontUrl;
        this.frontWidth = frontWidth;
        this.frontHeight = frontHeight;
        // Called after all five assignments, so whatever it inspects sees the final values.
        checkMissing();
    }
}
