/*
 * Pairs a packageName with an Integer flag; Jackson uses the annotated constructor, which runs
 * checkMissing after both fields are set, while the empty one leaves both null and skips that
 * call.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 包标签. <br>
 */
public final class PackageFlag extends BasePojo {
    public String packageName;
    public Integer flag;

    public PackageFlag() {}

    public PackageFlag(@JsonProperty("packageName") String packageName, @JsonProperty("flag") Integer flag) throws JsonException, IllegalAccessException {
        this.packageName = packageName;
        this.flag = flag;
        checkMissing();
    }
}
