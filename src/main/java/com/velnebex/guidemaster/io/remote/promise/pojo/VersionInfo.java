/*
 * Holds five nullable values bound by key through the annotated constructor, which runs
 * checkMissing only after all five are assigned; there is no empty constructor.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 版本信息. <br>
 */
public final class VersionInfo extends BasePojo {

    public Integer existNew;
    public Integer version;
    public String imageUrl;
    /**
     * effectTime and invalidTime are Long rather than Integer, so values past the int range are
     * kept intact; both stay null when the key is missing.
     */
    public Long effectTime;
    public Long invalidTime;

    public VersionInfo(
            @JsonProperty("existNew") Integer existNew,
            @JsonProperty("version") Integer version,
            @JsonProperty("imageUrl") String imageUrl,
            @JsonProperty("effectTime") Long effectTime,
            @JsonProperty("invalidTime") Long invalidTime
    ) throws IllegalAccessException, JsonException {
        this.existNew = existNew;
        this.version = version;
        this.imageUrl = imageUrl;
        this.effectTime = effectTime;
        this.invalidTime = invalidTime;
        checkMissing();
    }
}
