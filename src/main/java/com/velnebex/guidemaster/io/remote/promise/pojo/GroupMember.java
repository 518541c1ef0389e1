/*
 * Holds one group member as six nullable fields, filled by Jackson through the annotated
 * constructor or left all null by the empty one.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 群成员. <br>
 */
public final class GroupMember extends BasePojo {
    public Integer uid;
    public String nickName;
    public String headIcon;
    /**
     * isRemove, isShutUp and isOwner are Integer, not boolean, so a missing key gives null, and
     * unboxing that null throws NullPointerException.
     */
    public Integer isRemove;
    public Integer isShutUp;
    public Integer isOwner;

    public GroupMember() {

    }

    public GroupMember(@JsonProperty("uid") Integer uid, @JsonProperty("nickName") String nickName,
                       @JsonProperty("headIcon") String headIcon,
                       @JsonProperty("isRemove") Integer isRemove,
                       @JsonProperty("isShutUp") Integer isShutUp,
                       @JsonProperty("isOwner") Integer isOwner) throws IllegalAccessException, JsonException {
        this.uid = uid;
        this.nickName = nickName;
        this.headIcon = headIcon;
        this.isRemove = isRemove;
        this.isShutUp = isShutUp;
        this.isOwner = isOwner;
        checkMissing();
    }
}
